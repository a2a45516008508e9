/*
 * Runnable demo of a two-step chain: A on qa uppercases each word and sends it to qb, where B
 * prints it and counts down. main pushes three words, waits up to ten seconds for B to have
 * handled them, then serves the status page once on a free port, prints it and exits.
 */
package com.tl.taskcase.example;

import com.sun.net.httpserver.HttpServer;
import com.tl.taskcase.SystemInitHandler;
import com.tl.taskcase.httpclient.HttpHandlerShow;
import com.tl.taskcase.linked.ClinkedList;
import com.tl.taskcase.pojo.Task;
import com.tl.taskcase.thread.RunnableTask;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 示例：qa的A把数据转成大写交给qb的B，状态页读取一次后退出
 * 运行：mvn -B -q test-compile exec:java
 */
public class Example {

    public static class A extends RunnableTask {
        @Override
        protected String doCanFinish(Object obj) {
            // Takes the word out of the list form the worker receives; no target type is given.
            String word = ClinkedList.getObject(obj, null);
            System.out.println("A got " + word);
            return word.toUpperCase();
        }

        @Override
        protected void cacheException(Object obj, Exception e) {
            e.printStackTrace();
        }
    }

    public static class B extends RunnableTask {
        /**
         * Counts down once per word; three matches the three words pushed.
         */
        static final CountDownLatch DONE = new CountDownLatch(3);

        @Override
        protected String doCanFinish(Object obj) {
            System.out.println("B got " + obj);
            DONE.countDown();
            return null;
        }

        @Override
        protected void cacheException(Object obj, Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        new SystemInitHandler(Arrays.asList(
                new Task().queue("qa").runnable(A.class.getName()).threads(1).sendTask("qb"),
                new Task().queue("qb").runnable(B.class.getName()).threads(1))).init();
        for (String word : new String[]{"hello", "task", "case"}) {
            ClinkedList.ts("qa").addUseImpl(word);
        }
        // The await result is ignored, so the page is printed even if B has not finished in time.
        B.DONE.await(10, TimeUnit.SECONDS);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandlerShow(null));
        server.start();
        try (InputStream in = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/").openStream()) {
            // "\\A" matches only the start of input, so next returns the whole page.
            System.out.println(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        server.stop(0);
        // Ends the JVM whether or not any worker threads are still running.
        System.exit(0);
    }
}
