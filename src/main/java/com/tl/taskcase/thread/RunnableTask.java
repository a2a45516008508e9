/*
 * Base worker that drains one input queue, passes each item to the subclass's doCanFinish and
 * forwards any non-empty result to an output queue. The queue name is found in queueMap under the
 * class name plus # plus queues, and the loop runs until that key is removed or the thread is
 * interrupted. Items come from taskToRedis when isRedis marks the queue and the field is set,
 * otherwise from linkedMap. An idle worker adds itself to map and parks until ChildThread unparks
 * it.
 */
package com.tl.taskcase.thread;

import com.tl.taskcase.AutoInsert;
import com.tl.taskcase.linked.ClinkedList;
import com.tl.taskcase.redis.TaskToRedis;
import com.tl.taskcase.thread.intface.FieldFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RunnableTask extends FieldFactory implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(RunnableTask.class);
    /**
     * Shared by all subclasses, so thread-name numbers start at 1 and keep rising across every
     * worker.
     */
    private static AtomicInteger atom = new AtomicInteger(1);

    private String queues;
    @AutoInsert
    private TaskToRedis taskToRedis;

    public String getQueues() {
        return queues;
    }

    public void setQueues(String queues) {
        this.queues = queues;
    }

    @Override
    public void run() {
        String clazz = getClassType().getName();
        String key = clazz + suffix + queues;
        String queue = queueMap.get(key);
        Thread.currentThread().setName("pool-" + queue + "-" + atom.getAndIncrement());
        //上次成功获取数据的时间
        long flag = System.currentTimeMillis();
        Object obj = null;
        while (!Thread.currentThread().isInterrupted() && null != queueMap.get(key)) {
            try {
                while (!Thread.currentThread().isInterrupted() && null != queueMap.get(key)) {
                    boolean isCache = isRedis.get(queue);
                    if (taskToRedis != null && isCache) {
                        obj = taskToRedis.lpop(queue);
                    } else {
                        obj = linkedMap.get(queue).poll();
                    }
                    if (obj == null) {
                        long now = System.currentTimeMillis();
                        // Dividing by 100 gives tenths of a second, so parking starts only when
                        // idle time reaches 120,100 ms. At 120,000 ms the value is 1200 and
                        // polling goes on; at 120,100 ms it is 1201 and the thread parks.
                        if ((now - flag) / 100 > 1200) {
                            log.info("Thread \"" + Thread.currentThread().getName() + ":" + clazz + "\"No data was obtained for more than 20 seconds," +
                                    "Enter 24-hour dormancy");
                            boolean success = true;
                            // The add is retried every millisecond until it succeeds, so
                            // ChildThread can find the thread before it parks.
                            do {
                                try {
                                    success = true;
                                    map.get(queue).add(Thread.currentThread());
                                } catch (Exception e) {
                                    success = false;
                                    Thread.sleep(1l);
                                    e.printStackTrace();
                                }
                            } while (!success);
                            LockSupport.park();
                            flag = System.currentTimeMillis();
                        }
                        ClinkedList.defaultSleep();
                        continue;
                    }
                    flag = System.currentTimeMillis();
                    if (isCache) {
                        // Cached entries are expected as lists, and other values are skipped. Each
                        // element is routed on its own, so a failing element goes to
                        // cacheException without stopping the rest.
                        if (!(obj instanceof List)) {
                            continue;
                        }
                        List<Object> ojList = (List<Object>) obj;
                        for (Object oj : ojList) {
                            try {
                                routerNext(clazz, oj);
                            } catch (Exception e) {
                                cacheException(oj, e);
                            }
                        }
                    } else {
                        routerNext(clazz, obj);
                    }
                }
            } catch (Exception e) {
                try {
                    // An interrupt is set again so the loop conditions see it and the worker
                    // exits. Other failures go to cacheException with the last item fetched.
                    if (!(e instanceof InterruptedException))
                        cacheException(obj, e);
                    else
                        Thread.currentThread().interrupt();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 推送到下一个队列
     */
    private void routerNext(String clazz, Object obj) throws Exception {
        // A null or empty result ends the chain. Otherwise the output queue is looked up under
        // send plus the input key, and without such an entry the result is dropped.
        String data = doCanFinish(obj);
        if (null == data || "".equals(data)) return;
        String send = queueMap.get("send" + clazz + suffix + queues);
        if (null != send) {
            if (isRedis.get(send) && taskToRedis != null) {
                taskToRedis.RPush(send, data);
            } else {
                linkedMap.get(send).add(data);
            }
        }
    }

    /**
     * Defaults to the runtime class. An override changes both the queueMap key and the thread
     * name.
     */
    protected Class getClassType() {
        return getClass();
    }

    /**
     * 执行一个操作，返回需要推送到下一个队列的数据，否则返回空
     */
    abstract protected String doCanFinish(Object obj) throws Exception;

    abstract protected void cacheException(Object obj, Exception e);
}
