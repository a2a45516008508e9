/*
 * Starts reader threads that all share one Jedis pool built from the manager's pool config and the
 * host and port in con. Each thread runs its own RunThread holding the pool, manager and
 * connection strings, plus the manager's retry threshold.
 */
package com.tl.taskcase.multi.service;

import com.tl.taskcase.multi.pojo.JedisManager;
import com.tl.taskcase.multi.rannable.RunThread;
import com.tl.taskcase.thread.intface.FieldFactory;

import redis.clients.jedis.JedisPool;

/**
 * 从redis读取数据到同名的本地队列
 */
public class MultipleData extends FieldFactory {

    /**
     * 获取新连接失败的次数阈值
     */
    protected Integer retry;

    /**
     * 启动读取线程
     *
     * @param jedisManager 连接池配置、线程数、管道数、队列长度、重试次数、序列化类型
     * @param con          con[0]为redis地址，con[1]为端口
     * @throws Exception
     */
    public void start(JedisManager jedisManager, String... con) throws Exception {
        // con needs at least two entries, and a non-numeric port throws NumberFormatException
        // before any thread starts.
        JedisPool jedisPool = new JedisPool(jedisManager.getJedisPoolConfig(), con[0], Integer.parseInt(con[1]));
        for (int i = 0; i < jedisManager.getThreadCount(); i++) {
            RunThread runThread = new RunThread(jedisPool, jedisManager, con);
            // Set before start() so the thread sees the threshold from its first run.
            runThread.retry = jedisManager.getRetry();
            new Thread(runThread).start();
        }
    }
}
