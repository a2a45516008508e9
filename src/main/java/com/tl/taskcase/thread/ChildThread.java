/*
 * Runs a watcher loop that, once a second, checks every input queue for pending work and unparks a
 * worker parked on it. Sizes come from the in-memory queues in linkedMap and, through taskToRedis,
 * from the queues named in queueMap, skipping names that start with send. Parked threads are found
 * in the shared map from queue name to thread set, which RunnableTask workers join before parking.
 * The fullSpeedRun flag decides whether any backlog wakes a worker or only a large one.
 */
package com.tl.taskcase.thread;

import com.tl.taskcase.AutoInsert;
import com.tl.taskcase.redis.TaskToRedis;
import com.tl.taskcase.thread.intface.FieldFactory;

import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChildThread extends FieldFactory implements Runnable {
    private static Logger log = LoggerFactory.getLogger(ChildThread.class);
    private boolean fullSpeedRun;

    @AutoInsert
    private TaskToRedis taskToRedis;

    public ChildThread(boolean fullSpeedRun) {
        this.fullSpeedRun = fullSpeedRun;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("watch-rannable");
        log.info("---------------------Data Queue Daemon Thread Start---------------------");
        // Any exception ends only the current sweep, and the finally block spaces sweeps 1000 ms
        // apart.
        while (true) {
            try {
                Set<String> set = linkedMap.keySet();
                if (!set.isEmpty()) {
                    int size;
                    for (String s : set) {
                        if (s.startsWith("send")) continue;
                        size = linkedMap.get(s).size();
                        if (size == 0) continue;
                        wakeUp(s, (long) size);
                    }
                }
                //唤醒从redis中获取任务的队列
                Set<String> redis = queueMap.keySet();
                if (!redis.isEmpty() && taskToRedis != null) {
                    //从redis获取数据
                    for (String r : redis) {
                        if (r.startsWith("send")) continue;
                        String queue = queueMap.get(r);
                        Long size = taskToRedis.size(queue);
                        if (null != size && size > 0) {
                            wakeUp(queue, size);
                        }
                    }
                }

            } catch (Exception e) {
                //出错后由finally等待1秒再继续
            } finally {
                try {
                    Thread.sleep(1000);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Unparks at most one thread per call and removes it from the parked set, so a later sweep
     * does not wake it again. Without fullSpeedRun a thread is woken only when size exceeds 100 or
     * every counted thread of the queue is parked. With threadCount 4 and size 50, four parked
     * threads wake one, but three parked threads wake none. A queue with no registered set makes
     * this throw, and the caller's catch skips the rest of that sweep.
     */
    private boolean wakeUp(String queue, Long size) {
        Set<Thread> threads = map.get(queue);
        Thread thread = null;
        int j = threads.size();
        for (int i = 0; i < j; i++) {
            if (!fullSpeedRun) {
                if (size > 100 || threads.size() == threadCount.get(queue)) {
                    thread = threads.iterator().next();
                    LockSupport.unpark(thread);
                    log.info("Thread： " + thread.getName() + "  Wake-up queue name： " + queue);
                    break;
                }
            } else {
                thread = threads.iterator().next();
                LockSupport.unpark(thread);
                log.info("Thread： " + thread.getName() + "  Wake-up queue name： " + queue);
                break;
            }
        }
        threads.remove(thread);
        return false;
    }
}
