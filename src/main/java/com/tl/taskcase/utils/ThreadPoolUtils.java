/*
 * Builds a fixed-size thread pool whose unbounded queue keeps tasks instead of rejecting them
 * while the pool runs.
 */
package com.tl.taskcase.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtils {

    public ThreadPoolExecutor getDefaultThreadPool(int corePoolSize) {
        return new ThreadPoolExecutor(corePoolSize, corePoolSize, 3, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    public static void main(String[] args) throws InterruptedException {
        long now = System.currentTimeMillis();
        Thread.sleep(2000);
        long flag = System.currentTimeMillis();
        // now is read before flag, so the difference is about -2000 ms, or -20 after division, and
        // false is printed.
        System.out.println((now - flag) / 100 > 1200);
    }

}
