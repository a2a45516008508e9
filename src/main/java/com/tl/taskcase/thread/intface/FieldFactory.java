/*
 * Static registries shared by every worker and by the watcher thread. They map input keys to queue
 * names, and queue names to their in-memory queue, storage mode, parked threads and thread count.
 */
package com.tl.taskcase.thread.intface;

import com.tl.taskcase.serialize.MineSerialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

public class FieldFactory {

    /**
     * Joins a class name and a queues string into a queueMap key: class com.a.Job with queues
     * orders gives com.a.Job#orders.
     */
    protected static String suffix = "#";
    /**
     * 所有的队列,key为队列名，即queueMap里面的value
     */
    protected static ConcurrentMap<String, LinkedBlockingQueue<Object>> linkedMap = new ConcurrentHashMap<String, LinkedBlockingQueue<Object>>(16);

    /**
     * key=外部取数据的标示，以Class.getName()做前缀，也可以自己设置；
     * value=queueName;
     */
    protected static ConcurrentMap<String, String> queueMap = new ConcurrentHashMap<>(16);

    /**
     * 是否启动缓存队列
     */
    protected static ConcurrentMap<String, Boolean> isRedis = new ConcurrentHashMap<String, Boolean>(16);

    /**
     * 处理队列，管道数
     */
    protected static Map<String, Integer> pipelineConfig = new HashMap<String, Integer>(16);

    /**
     * 存储 队列名-阻塞线程的 map
     */
    protected static Map<String, Set<Thread>> map = new HashMap<>(16);

    protected static Map<Object, Object> maps = new HashMap<>(16);

    protected static Map<Object, MineSerialize> serializeMap = new HashMap<>(16);

    protected static List<String> queueList = new ArrayList<>();
    protected static ConcurrentHashMap<Object, Object> lastExecutorTime = new ConcurrentHashMap<>();
    /**
     * Kept per queue name. ChildThread compares it with the size of the parked set to tell when
     * every worker of the queue is idle.
     */
    protected static Map<String, Integer> threadCount = new HashMap<>();
}
