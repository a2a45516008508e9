/*
 * Carries the configuration of one task: its thread count and the blocking queue that task classes
 * store data in. It also holds Redis pipeline and serializer options, class names for the worker
 * and the dispatcher, an instance map and a monitoring switch. It can be filled three ways: the
 * all-argument constructor, the JavaBean setters, or the chained builder methods that each set one
 * field and return the same Task. No method validates or copies its input.
 */
package com.tl.taskcase.pojo;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class Task {
    /**
     * List队列任务的长度
     * 获取队列任务的个数
     */
    private int threads;

    /**
     * 阻塞队列
     * 所有任务类都要把数据储存到这里
     */
    private LinkedBlockingQueue<Object> linked;
    /**
     * 是否开启redis储存
     */
    private boolean redisOn;
    /**
     * redis管道数
     * 开启redis的情况下用
     */
    private Integer pipeline;
    /**
     * 工作的对象
     */
    private String runnable;

    /**
     * 任务key
     */
    private String queue;
    /**
     * 任务分发的对象
     */
    private String sendTask;
    /**
     * 接口实例
     */
    private Map<Object,Object> mapzz;

    /**
     * 序列化类型
     * 如果有值则用序列化
     */
    private String serialize;

    /*
        是否关闭 db 监控
     */
    private boolean unDbmonitor;

    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public LinkedBlockingQueue<Object> getLinked() {
        return linked;
    }

    public void setLinked(LinkedBlockingQueue<Object> linked) {
        this.linked = linked;
    }

    public boolean isRedisOn() {
        return redisOn;
    }

    public void setRedisOn(boolean redisOn) {
        this.redisOn = redisOn;
    }

    public Integer getPipeline() {
        return pipeline;
    }

    public void setPipeline(Integer pipeline) {
        this.pipeline = pipeline;
    }

    public String getRunnable() {
        return runnable;
    }

    public void setRunnable(String runnable) {
        this.runnable = runnable;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getSendTask() {
        return sendTask;
    }

    public void setSendTask(String sendTask) {
        this.sendTask = sendTask;
    }

    public Map<Object, Object> getMapzz() {
        return mapzz;
    }

    public void setMapzz(Map<Object, Object> mapzz) {
        this.mapzz = mapzz;
    }

    public String getSerialize() {
        return serialize;
    }

    public void setSerialize(String serialize) {
        this.serialize = serialize;
    }

    public boolean isUnDbmonitor() {
        return unDbmonitor;
    }

    public void setUnDbmonitor(boolean unDbmonitor) {
        this.unDbmonitor = unDbmonitor;
    }

    /**
     * Arguments are assigned in declaration order; the two booleans, redisOn third and unDbmonitor
     * last, are easy to swap.
     */
    public Task(int threads, LinkedBlockingQueue<Object> linked, boolean redisOn, Integer pipeline, String runnable, String queue, String sendTask, Map<Object, Object> mapzz, String serialize,boolean unDbmonitor) {
        this.threads = threads;
        this.linked = linked;
        this.redisOn = redisOn;
        this.pipeline = pipeline;
        this.runnable = runnable;
        this.queue = queue;
        this.sendTask = sendTask;
        this.mapzz = mapzz;
        this.serialize = serialize;
        this.unDbmonitor=unDbmonitor;
    }

    /**
     * Leaves threads at 0, both flags false and every reference null, for use with the setters or
     * builder methods.
     */
    public Task() {
    }

    /**
     * 构建器
     */
    public Task threads(int threads){
        // Each builder method returns this so calls chain, e.g. new
        // Task().threads(4).queue(name).redisOn(true).
        this.threads=threads;
        return this;
    }

    /**
     * Stores the given queue itself, so whoever built it and this Task share the same instance.
     */
    public Task linked(LinkedBlockingQueue<Object> linked) {
        this.linked = linked;
        return this;
    }

    public Task redisOn(boolean redisOn) {
        this.redisOn = redisOn;
        return this;
    }

    /**
     * Boxed, so it can stay null, and callers that unbox it must check first.
     */
    public Task pipeline(Integer pipeline) {
        this.pipeline = pipeline;
        return this;
    }

    /**
     * Holds a class name as text, not an instance.
     */
    public Task runnable(String runnable) {
        this.runnable = runnable;
        return this;
    }

    public Task queue(String queue) {
        this.queue = queue;
        return this;
    }

    public Task sendTask(String sendTask) {
        this.sendTask = sendTask;
        return this;
    }

    /**
     * The map reference is kept as is; later changes to it show through getMapzz.
     */
    public Task mapzz(Map<Object, Object> mapzz) {
        this.mapzz = mapzz;
        return this;
    }

    public Task serialize(String serialize) {
        this.serialize = serialize;
        return this;
    }

    public Task unDbmonitor(boolean unDbmonitor) {
        this.unDbmonitor = unDbmonitor;
        return this;
    }
}
