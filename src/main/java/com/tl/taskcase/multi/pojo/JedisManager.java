/*
 * Holds the settings that RunThread reads when it drains Redis lists: pipeline batch size, buffer
 * limit, retry count, pool configuration and an optional serializer class name. It is a plain bean
 * with getters and setters and no checks, so any field may be null until set.
 */
package com.tl.taskcase.multi.pojo;

import redis.clients.jedis.JedisPoolConfig;

public class JedisManager {

    private boolean isWrite; // 是否是读取 1写 0读

    private Integer dataSize;

    private Integer threadCount;

    /**
     * Number of LPOP commands RunThread queues in one pipeline batch for each list.
     */
    private Integer pipeline;

    /**
     * 获取新连接失败的次数阈值
     */
    private Integer retry;

    private JedisPoolConfig jedisPoolConfig;

    /**
     * 序列化类型
     */
    private String mineSerialize;

    /**
     * Fully qualified class name that RunThread instantiates reflectively; null or empty means
     * values are read as plain strings.
     */
    public String getMineSerialize() {
        return mineSerialize;
    }

    public void setMineSerialize(String mineSerialize) {
        this.mineSerialize = mineSerialize;
    }

    public boolean isWrite() {
        return isWrite;
    }

    public void setWrite(boolean write) {
        isWrite = write;
    }

    public Integer getRetry() {
        return retry;
    }

    public void setRetry(Integer retry) {
        this.retry = retry;
    }


    public Integer getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(Integer threadCount) {
        this.threadCount = threadCount;
    }

    public Integer getPipeline() {
        return pipeline;
    }

    public void setPipeline(Integer pipeline) {
        this.pipeline = pipeline;
    }

    public JedisPoolConfig getJedisPoolConfig() {
        return jedisPoolConfig;
    }

    public void setJedisPoolConfig(JedisPoolConfig jedisPoolConfig) {
        this.jedisPoolConfig = jedisPoolConfig;
    }

    public Integer getDataSize() {
        return dataSize;
    }

    public void setDataSize(Integer dataSize) {
        this.dataSize = dataSize;
    }
}
