/*
 * Tests the task engine: chaining results between queues, sending errors to cacheException,
 * @AutoInsert field injection, producer workers, adding and removing tasks at run time, the status
 * page, and idle workers going to sleep. Every worker records what it receives in the shared GOT
 * map under its queue name, and errors under the queue name plus "-error". Collect's static latch
 * and semaphore let a test block workers and count how many have stopped. The status page is read
 * by starting a short-lived HTTP server on HttpHandlerShow.
 */
package com.tl.taskcase;

import com.sun.net.httpserver.HttpServer;
import com.tl.taskcase.httpclient.HttpHandlerShow;
import com.tl.taskcase.linked.ClinkedList;
import com.tl.taskcase.pojo.Task;
import com.tl.taskcase.thread.RunnableTask;
import com.tl.taskcase.thread.TaskStartRunner;
import com.tl.taskcase.utils.ThreadPoolUtils;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * 任务引擎：每个测试用各自的队列名，因为队列表是静态的
 */
public class SystemInitHandlerTest {

    /**
     * 每个队列的worker收到的数据
     */
    static final Map<String, BlockingQueue<Object>> GOT = new ConcurrentHashMap<>();

    /**
     * Creates the per-queue inbox on first use, so the worker and the test get the same queue
     * whichever touches it first.
     */
    static BlockingQueue<Object> got(String queue) {
        return GOT.computeIfAbsent(queue, q -> new LinkedBlockingQueue<>());
    }

    /**
     * 记录收到的数据，"boom"抛出异常，"block"阻塞到测试结束
     */
    public static class Collect extends RunnableTask {
        /**
         * Holds every "block" item; counted down only at the end of the idle test.
         */
        static final CountDownLatch RELEASE = new CountDownLatch(1);
        /**
         * Gains one permit each time a Collect worker's run returns, so a test can count stopped
         * workers.
         */
        static final Semaphore RETURNED = new Semaphore(0);

        @Override
        public void run() {
            // The permit is released only after the worker loop in super.run has ended.
            super.run();
            RETURNED.release();
        }

        @Override
        protected String doCanFinish(Object obj) throws Exception {
            Object item = obj instanceof List ? ClinkedList.getObject(obj, null) : obj;
            // "boom" is thrown before being recorded, so it appears only in the "-error" inbox.
            if ("boom".equals(item)) {
                throw new IllegalStateException("boom");
            }
            if ("block".equals(item)) {
                RELEASE.await();
            }
            got(getQueues()).add(item);
            // "hello" becomes "HELLO", which the chained test expects on the next queue.
            return String.valueOf(item).toUpperCase();
        }

        @Override
        protected void cacheException(Object obj, Exception e) {
            // Records the message, so "boom" lands in "chainA-error".
            got(getQueues() + "-error").add(e.getMessage());
        }
    }

    /**
     * Each field takes its value by name from the task's mapzz, then the handler map, then the
     * annotation default, as the injection test asserts.
     */
    public static class Injected extends Collect {
        @AutoInsert
        private String name;
        @AutoInsert
        private String owner;
        @AutoInsert(defaultInt = 7)
        private int count;

        @Override
        protected String doCanFinish(Object obj) {
            // Records one string such as "task,handler,7" so a single poll shows all three values.
            got(getQueues()).add(name + "," + owner + "," + count);
            return null;
        }
    }

    /**
     * A worker on prodSelf that the test expects to keep being called although no data is ever
     * added to that queue.
     */
    public static class Producer extends TaskStartRunner {
        static final CountDownLatch RETURNED = new CountDownLatch(1);
        /**
         * Counts items produced; only the first three calls push, and later ones just sleep.
         */
        private int next;

        @Override
        public void run() {
            super.run();
            RETURNED.countDown();
        }

        @Override
        protected String doCanFinish(Object obj) throws Exception {
            if (next < 3) {
                // The post-increment makes the items "p0", "p1" and "p2".
                ClinkedList.ts("prodOut").addUseImpl("p" + next++);
            }
            // The short sleep keeps the repeated calls from spinning.
            Thread.sleep(10);
            return null;
        }

        @Override
        protected void cacheException(Object obj, Exception e) {
        }
    }

    private static Task task(String queue, Class<?> runnable, int threads) {
        return new Task().queue(queue).runnable(runnable.getName()).threads(threads);
    }

    /**
     * Starts a server on a free port, reads the whole response body, and stops the server even if
     * reading fails.
     */
    private static String page() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandlerShow(null));
        server.start();
        try (InputStream in = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/").openStream()) {
            // "\\A" matches only the start of input, so next returns the whole stream as one
            // token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void resultsGoOnToTheNextQueueAndErrorsToCacheException() throws Exception {
        // chainA sends each result on to chainB.
        new SystemInitHandler(Arrays.asList(task("chainA", Collect.class, 1).sendTask("chainB"),
                task("chainB", Collect.class, 1))).init();
        ClinkedList.ts("chainA").addUseImpl("hello");
        ClinkedList.ts("chainA").addUseImpl("boom");

        assertEquals("HELLO", got("chainB").poll(10, TimeUnit.SECONDS));
        assertEquals("boom", got("chainA-error").poll(10, TimeUnit.SECONDS));
        // Checked only after "HELLO" arrived, so chainB had handled its one item without error.
        assertTrue(got("chainB-error").isEmpty());
    }

    @Test
    public void autoInsertTakesTaskMapzzThenHandlerMapzzThenDefault() throws Exception {
        // The handler map supplies name and owner, the task map only name, and neither has count,
        // so the expected result is "task,handler,7".
        Map<Object, Object> handlerMap = new ConcurrentHashMap<>();
        handlerMap.put("name", "handler");
        handlerMap.put("owner", "handler");
        Task task = task("inject", Injected.class, 1).mapzz(Collections.singletonMap("name", "task"));
        new SystemInitHandler(Collections.singletonList(task), handlerMap).init();
        ClinkedList.ts("inject").addUseImpl("x");

        assertEquals("task,handler,7", got("inject").poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void producerFeedsQueuesUntilRemoved() throws Exception {
        new SystemInitHandler(Arrays.asList(task("prodOut", Collect.class, 1), task("prodSelf", Producer.class, 1))).init();

        for (int i = 0; i < 3; i++) {
            assertEquals("p" + i, got("prodOut").poll(10, TimeUnit.SECONDS));
        }
        // Removing a registered queue returns true, and the producer's run must then return.
        assertTrue(SystemInitHandler.removeTask("prodSelf"));
        assertTrue(Producer.RETURNED.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void tasksAreAddedAndRemovedAtRunTime() throws Exception {
        // A pool of two, passed to the handler so the test can watch its core size.
        ThreadPoolExecutor pool = new ThreadPoolUtils().getDefaultThreadPool(2);
        new SystemInitHandler(Collections.singletonList(task("rtBase", Collect.class, 1)), pool, null).init();
        Task task = task("rtAdded", Collect.class, 2).sendTask("rtBase");
        assertTrue(SystemInitHandler.addTask(task));
        // Adding the same queue again is refused, as is a task whose runnable class cannot be
        // found.
        assertFalse(SystemInitHandler.addTask(task));
        assertFalse(SystemInitHandler.addTask(new Task().queue("rtBad").runnable("no.such.Worker").threads(1)));
        ClinkedList.ts("rtAdded").addUseImpl("a");
        assertEquals("a", got("rtAdded").poll(10, TimeUnit.SECONDS));
        // rtAdded forwards to rtBase, so "a" comes back as "A" there.
        assertEquals("A", got("rtBase").poll(10, TimeUnit.SECONDS));

        int core = pool.getCorePoolSize();
        // Clears permits from workers that stopped earlier, so only the two rtAdded workers are
        // counted.
        Collect.RETURNED.drainPermits();
        assertTrue(SystemInitHandler.removeTask("rtAdded"));
        assertTrue(Collect.RETURNED.tryAcquire(2, 10, TimeUnit.SECONDS));
        // Removing a task with two threads must lower the core pool size by two.
        assertEquals(core - 2, pool.getCorePoolSize());
        assertFalse(page().contains("rtAdded"));
        // A second removal of the same queue returns false.
        assertFalse(SystemInitHandler.removeTask("rtAdded"));

        // The same Task object can be added again once removed.
        assertTrue(SystemInitHandler.addTask(task));
        ClinkedList.ts("rtAdded").addUseImpl("b");
        assertEquals("b", got("rtAdded").poll(10, TimeUnit.SECONDS));
        // 线程池关闭时worker结束
        pool.shutdownNow();
        // The pool must finish within ten seconds, so every worker has left its loop.
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void statusPageShowsQueueSizesAndSleepingWorkers() throws Exception {
        // Zero threads means nothing takes data, so both items stay and the page shows 2 items and
        // 0 sleeping workers.
        new SystemInitHandler(Collections.singletonList(task("showQ", Collect.class, 0))).init();
        ClinkedList.ts("showQ").addUseImpl("a");
        ClinkedList.ts("showQ").addUseImpl("b");

        String page = page();
        assertTrue(page, page.contains("dataLinked size:showQ:2\n"));
        assertTrue(page, page.contains("Sleep Thread:showQ:0\n"));
    }

    /**
     * 空闲120秒后worker休眠：队列的worker全部休眠，或数据超过100时被唤醒
     */
    @Test
    public void idleWorkersSleepAndWakeWhenTheirQueueHasData() throws Exception {
        // idleAll has one worker; idleSome has two, and "block" ties one of them up so only the
        // other can sleep.
        new SystemInitHandler(Arrays.asList(task("idleAll", Collect.class, 1), task("idleSome", Collect.class, 2))).init();
        ClinkedList.ts("idleSome").addUseImpl("block");
        long deadline = System.currentTimeMillis() + 200_000;
        String page = page();
        // Reads the page every second until each queue shows one sleeping worker, failing after
        // 200 seconds.
        while (!(page.contains("Sleep Thread:idleAll:1\n") && page.contains("Sleep Thread:idleSome:1\n"))) {
            assertTrue(page, System.currentTimeMillis() < deadline);
            Thread.sleep(1000);
            page = page();
        }

        // idleAll's only worker is asleep, so every worker of that queue sleeps and "x" wakes it.
        ClinkedList.ts("idleAll").addUseImpl("x");
        assertEquals("x", got("idleAll").poll(10, TimeUnit.SECONDS));
        ClinkedList.ts("idleSome").addUseImpl("y");
        // idleSome still has a blocked worker, so not all its workers sleep, and one item is not
        // enough to wake the other.
        assertNull(got("idleSome").poll(3, TimeUnit.SECONDS));
        // One hundred more makes 101 items, above the limit, so the sleeping worker wakes and
        // takes "y" first.
        for (int i = 0; i < 100; i++) {
            ClinkedList.ts("idleSome").addUseImpl("y" + i);
        }
        assertEquals("y", got("idleSome").poll(10, TimeUnit.SECONDS));
        Collect.RELEASE.countDown();
    }
}
