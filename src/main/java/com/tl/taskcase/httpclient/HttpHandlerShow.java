/*
 * Answers an HTTP request with a plain-text report built from the registries inherited from
 * FieldFactory. It lists the backlog of each queue: in-memory queues are read from linkedMap, and
 * Redis-backed queues through TaskToRedis.size when a TaskToRedis was supplied. It then lists, per
 * queue, how many threads are recorded as sleeping, with each thread's id and description.
 */
package com.tl.taskcase.httpclient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.tl.taskcase.redis.TaskToRedis;
import com.tl.taskcase.thread.intface.FieldFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HttpHandlerShow extends FieldFactory implements HttpHandler {

    private TaskToRedis taskToRedis;

    public HttpHandlerShow(TaskToRedis taskToRedis) {
        this.taskToRedis = taskToRedis;
    }


    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        /********************************等待队列********************************/
        Map<String, Object> queueSize = new HashMap<String, Object>(16);
        // Keys starting with "send" are skipped so only work queues are reported.
        Set<String> set = linkedMap.keySet();
        if (!set.isEmpty()) {
            for (String s : set) {
                if (s.startsWith("send")) {
                    continue;
                }
                queueSize.put(s, linkedMap.get(s).size());
            }
        }
        // Keys here are runnable plus suffix plus queue and values are queue names. Several
        // runnables on one queue therefore just rewrite the same entry, and in-memory queues are
        // skipped by the isRedis check.
        Set<String> redis = queueMap.keySet();
        if (!redis.isEmpty() && taskToRedis != null) {
            for (String r : redis) {
                if (r.startsWith("send")) {
                    continue;
                }
                String queue = queueMap.get(r);
                if (!isRedis.get(queue)) {
                    continue;
                }
                queueSize.put(queue, taskToRedis.size(queue));
            }
        }

        /******************************睡眠线程******************************/


        httpExchange.sendResponseHeaders(200, 0);  // response code and length
        // The length of 0 passed to sendResponseHeaders means a chunked body. It ends when the
        // stream is closed below.
        OutputStream os = httpExchange.getResponseBody();
        for (Map.Entry<String, Object> entry : queueSize.entrySet()) {
            String ps = "dataLinked size:" + entry.getKey() + ":" + entry.getValue() + "\n";
            os.write(ps.getBytes());
        }
        os.write("==================\n".getBytes());
        // One block per queue in map: the sleeping-thread count, then one line per thread with its
        // id and toString.
        for (Map.Entry<String, Set<Thread>> entry : map.entrySet()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Sleep Thread:");
            sb.append(entry.getKey());
            sb.append(":");
            sb.append(entry.getValue().size());
            sb.append("\n");
            sb.append("---------------Sleep details :"+entry.getKey()+"---------------");
            sb.append("\n");
            for (Thread th : entry.getValue()) {
                sb.append("\n");
                sb.append(th.getId() + ":" + th);
                sb.append("\n");
            }
            os.write(sb.toString().getBytes());
        }
        os.close();


    }

}
