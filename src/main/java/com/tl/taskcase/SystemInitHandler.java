/*
 * Builds and starts the worker tasks described by a list of Task objects. For each one it loads
 * the named RunnableTask class by reflection and fills its @AutoInsert fields. It then records the
 * queue's settings in the registries inherited from FieldFactory and submits the instance to a
 * thread pool once per configured thread. init must run first: it stores this instance in the
 * static field that addTask and removeTask use, builds a pool from ThreadPoolUtils when none was
 * given, and starts one ChildThread. removeTask clears a queue's registry entries, lowers the core
 * pool size and unparks the threads recorded as sleeping on that queue.
 */
package com.tl.taskcase;

import com.tl.taskcase.pojo.Task;
import com.tl.taskcase.serialize.MineSerialize;
import com.tl.taskcase.thread.ChildThread;
import com.tl.taskcase.thread.RunnableTask;
import com.tl.taskcase.thread.intface.FieldFactory;
import com.tl.taskcase.utils.ThreadPoolUtils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInitHandler extends FieldFactory {
    Logger logger = LoggerFactory.getLogger(SystemInitHandler.class);
    /**
     * Set only by init. Before init, addTask and removeTask hit a NullPointerException here, which
     * their catch blocks turn into false.
     */
    private static SystemInitHandler systemInitHandler;

    /**
     * Passed to the ChildThread constructor in created. Only the four-argument constructor and the
     * setter change it from false.
     */
    private boolean fullSpeedRun;

    public List<Task> getTask() {
        return task;
    }

    public void setTask(List<Task> task) {
        this.task = task;
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    public void setThreadPoolExecutor(ThreadPoolExecutor threadPoolExecutor) {
        this.threadPoolExecutor = threadPoolExecutor;
    }

    public boolean isFullSpeedRun() {
        return fullSpeedRun;
    }

    public void setFullSpeedRun(boolean fullSpeedRun) {
        this.fullSpeedRun = fullSpeedRun;
    }

    public Map<Object, Object> getMapzz() {
        return mapzz;
    }

    public void setMapzz(Map<Object, Object> mapzz) {
        this.mapzz = mapzz;
    }

    private List<Task> task;
    private ThreadPoolExecutor threadPoolExecutor;
    /**
     * Handler-wide values. create uses them when a task's own map has no entry for a field name,
     * and taskAdd reads its "taskToRedis" entry.
     */
    private Map<Object, Object> mapzz;

    public SystemInitHandler(){}

    public SystemInitHandler(boolean fullSpeedRun, List<Task> task, ThreadPoolExecutor threadPoolExecutor, Map<Object, Object> mapzz) {
        this.fullSpeedRun = fullSpeedRun;
        this.task = task;
        this.threadPoolExecutor = threadPoolExecutor;
        this.mapzz = mapzz;
    }

    /**
     * 使用线程池和完整任务集合启动
     *
     * @param task
     * @param threadPoolExecutor
     * @param mapzz
     */
    public SystemInitHandler(List<Task> task, ThreadPoolExecutor threadPoolExecutor, Map<Object, Object> mapzz) {
        this.task = task;
        this.threadPoolExecutor = threadPoolExecutor;
        this.mapzz = mapzz;
    }

    /**
     * 使用完整任务集合启动
     *
     * @param task
     */
    public SystemInitHandler(List<Task> task) {
        this.task = task;
    }

    /**
     * 使用完整任务集合和参数集合启动
     *
     * @param task
     * @param mapzz
     */
    public SystemInitHandler(List<Task> task, Map<Object, Object> mapzz) {
        this.task = task;
        this.mapzz = mapzz;
    }

    /**
     * Call once before addTask or removeTask. Those static methods reach this instance only
     * through the field assigned here.
     */
    public void init() {
        logger.info("=====================Program Initialization Begins！=====================");
        systemInitHandler = this;
        created(task);
    }

    /**
     * 启动
     *
     * @param task
     */
    protected void created(List<Task> task) {
        logger.info("Initialization Task List");
        ChildThread childThread = new ChildThread(fullSpeedRun);
        if(threadPoolExecutor==null||"".equals(threadPoolExecutor)){
            threadPoolExecutor = new ThreadPoolUtils().getDefaultThreadPool(2);
        }
        // Any failure is rethrown as an Error, which stops initialisation. The remaining tasks are
        // not added and the ChildThread is never started.
        for (Task ts : task) {
            try {
                taskAdd(ts);
            } catch (Exception e) {
               throw new Error(e);
            }
        }
        /**********************************子线程*************************************/
        create(ChildThread.class, childThread, null);
        new Thread(childThread).start();

        /**********************************子线程end*************************************/

        logger.info("=====================Program initialization completed！=====================");
    }


    /**
     * 属性赋值
     *
     * @param clazz
     * @param obj
     * @param prvMap
     */
    private void create(Class clazz, Object obj, Map<Object, Object> prvMap) {
        // getDeclaredFields excludes inherited fields. That is why taskAdd calls create twice:
        // once for the concrete class and once for RunnableTask.
        Field[] fields = clazz.getDeclaredFields();
        if (fields != null && fields.length != 0) {
            for (Field field : fields) {
                try {
                    if (field.isAnnotationPresent(AutoInsert.class)) {
                        Object object = null;
                        // Precedence for each @AutoInsert field, looked up by field name: the
                        // task's own map, then mapzz, then the annotation default.
                        if (prvMap != null && prvMap.size() != 0) {
                            object = prvMap.get(field.getName());
                        }
                        if (object == null && mapzz != null && mapzz.size() != 0) {
                            object = mapzz.get(field.getName());
                        }
                        // The default is picked by field type. Any other type leaves object null.
                        // For an unlisted primitive such as long, set(null) throws, the catch only
                        // prints it, and the field keeps its value.
                        if (object == null) {
                            AutoInsert annotation = field.getAnnotation(AutoInsert.class);
                            if (String.class.isAssignableFrom(field.getType())) {
                                object = annotation.defaultString();
                            } else if (int.class.isAssignableFrom(field.getType())) {
                                object = annotation.defaultInt();
                            } else if (boolean.class.isAssignableFrom(field.getType())) {
                                object = annotation.defaultBoolean();
                            } else if (float.class.isAssignableFrom(field.getType())) {
                                object = annotation.defaultFloat();
                            } else if (double.class.isAssignableFrom(field.getType())) {
                                object = annotation.defaultDouble();
                            }
                        }
                        field.setAccessible(true);
                        field.set(obj, object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 任务加入
     *
     * @param ts
     * @return
     */
    private boolean taskAdd(Task ts) throws Exception{
        // The key is the runnable class name plus suffix plus queue name. Submitting the same
        // runnable/queue pair again returns false before anything is created.
        if (queueMap.get(ts.getRunnable() + suffix + ts.getQueue()) != null) {
            return false;
        }
        Map<Object, Object> prvMap = ts.getMapzz();
        Class clazz = Class.forName(ts.getRunnable());

        // Needs a public no-argument constructor and a RunnableTask subtype. Otherwise the
        // exception reaches addTask (false) or created (Error).
        RunnableTask obj = (RunnableTask) clazz.newInstance();
        /**
         * 自定义属性赋值
         */
        obj.setQueues(ts.getQueue());
        create(clazz, obj, prvMap);
        Object object = null;
        if (prvMap != null && prvMap.size() != 0) {
            object = prvMap.get("taskToRedis");
        }
        if (object == null && mapzz != null) {
            object = mapzz.get("taskToRedis");
        }
        // The object is stored under the queue name. ClinkedList later casts it to TaskToRedis for
        // queues marked as Redis-backed.
        if (object != null) {
            maps.put(ts.getQueue(), object);
        }
        String sendQueue = null;
        if (ts.getSendTask() != null && !"".equals(ts.getSendTask())) {
            sendQueue = ts.getSendTask();
        }
        // Only in-memory queues get a LinkedBlockingQueue, and an unbounded one is created when
        // the Task supplies none. Redis-backed queues get no entry in linkedMap.
        if (!ts.isRedisOn()) {
            LinkedBlockingQueue linked = ts.getLinked();
            if (linked == null || "".equals(linked)) {
                linked = new LinkedBlockingQueue();
            }
            linkedMap.put(ts.getQueue(), linked);
        }
        /**
         * 默认属性赋值
         */
        create(RunnableTask.class, obj, prvMap);
        if (sendQueue != null && !"".equals(sendQueue)) {
            // The "send" prefix marks forwarding entries. HttpHandlerShow skips keys with this
            // prefix.
            queueMap.put("send" + ts.getRunnable() + suffix + ts.getQueue(), sendQueue);
        }
        isRedis.put(ts.getQueue(), ts.isRedisOn());
        if (!ts.isUnDbmonitor()) {
            queueList.add(ts.getQueue());
        }
        pipelineConfig.put(ts.getQueue(), ts.getPipeline());
        queueMap.put(ts.getRunnable() + suffix + ts.getQueue(), ts.getQueue());
        String serialize = ts.getSerialize();
        if (serialize != null && !"".equals(serialize)) {
            MineSerialize ser = (MineSerialize) Class.forName(serialize).newInstance();
            serializeMap.put(ts.getQueue(), ser);
        }
        // Holds the threads counted as sleeping on this queue. taskRemove unparks them, and
        // HttpHandlerShow lists them.
        map.put(ts.getQueue(), Collections.synchronizedSet(new HashSet<>()));
        /**
         * 加入线程池
         */
        int threads = ts.getThreads();
        logger.info(ts.getRunnable() + suffix + ts.getQueue() + ":Join runnable pool size:" + threads);
        // Counts add up per queue. Tasks with 3 and 2 threads on the same queue give 5, which
        // taskRemove subtracts from the core pool size in one step.
        Integer count = threadCount.get(ts.getQueue());
        if (count != null) {
            threadCount.put(ts.getQueue(), threads + count);
        } else {
            threadCount.put(ts.getQueue(), threads);
        }
        // Each submission raises the core size by one so the runnable gets its own worker instead
        // of waiting in the pool's work queue. The maximum is raised first so it never falls below
        // the new core size. Example: core 2 and max 2 become max 3, then core 3. The same obj
        // instance is submitted every time, so all its threads share its fields.
        for (int i = 0; i < threads; i++) {
            int corePoolSize = threadPoolExecutor.getCorePoolSize();
            threadPoolExecutor.setMaximumPoolSize(Math.max(corePoolSize + 1, threadPoolExecutor.getMaximumPoolSize()));
            threadPoolExecutor.setCorePoolSize(corePoolSize + 1);
            threadPoolExecutor.execute(obj);
        }
        return true;
    }

    /**
     * Drops every queueMap key ending in suffix plus queueName, including "send" keys, and then
     * every entry whose value is that queue name.
     */
    private boolean taskRemove(String queueName) {
        queueMap.keySet().removeIf(key -> key.endsWith(suffix + queueName));
        queueMap.values().removeIf(queueName::equals);
        linkedMap.remove(queueName);
        isRedis.remove(queueName);
        pipelineConfig.remove(queueName);
        maps.remove(queueName);
        serializeMap.remove(queueName);
        queueList.remove(queueName);
        // Lowering the core size does not stop runnables already submitted. Pool threads above the
        // new core size end only once they become idle.
        threadPoolExecutor.setCorePoolSize(threadPoolExecutor.getCorePoolSize() - threadCount.remove(queueName));
        // The set is removed from map at the same time, so HttpHandlerShow stops listing this
        // queue.
        for (Thread thread : map.remove(queueName)) {
            LockSupport.unpark(thread);
        }
        return true;
    }

    /**
     * 动态加入任务
     *
     * @param task
     * @return
     */
    public static boolean addTask(Task task) throws Exception {
        try {
            return systemInitHandler.taskAdd(task);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 动态移除任务
     *
     * @param queueName
     * @return
     */
    public static boolean removeTask(String queueName) {
        // Any exception raised during removal is printed and gives false. Entries cleared before
        // the failure stay removed.
        try {
            systemInitHandler.taskRemove(queueName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
