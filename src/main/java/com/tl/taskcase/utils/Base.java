/*
 * Pairs a queue name with a volatile list of blocked threads, and AtomicThreadMap reads the offset
 * of that list's field.
 */
package com.tl.taskcase.utils;

import java.util.List;

public class Base {
    private String queueName;                        //队列名称
    private volatile List<Thread> threads;           //阻塞的线程队列

    public Base(String queueName, List<Thread> threads) {
        this.queueName = queueName;
        this.threads = threads;
    }
}
