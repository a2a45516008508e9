/*
 * Gives producers and consumers access to a named queue. An instance uses isRedis to choose
 * between the in-memory LinkedBlockingQueue in linkedMap and the TaskToRedis object in maps, and
 * adds lists to it, sending them to Redis as JSON. Static helpers turn a received List or JSON
 * string back into typed objects with Jackson, split lists into chunks, and test whether a queue
 * is empty or below a limit. Other helpers throttle the calling thread with per-thread markers in
 * lastExecutorTime; blockPointCas waits until a queue drops below a limit or a timeout passes.
 */
package com.tl.taskcase.linked;

import com.tl.taskcase.redis.TaskToRedis;
import com.tl.taskcase.thread.intface.FieldFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;
import org.springframework.beans.BeanUtils;

public class ClinkedList extends FieldFactory {

    private TaskToRedis taskToRedis;

    private String linkedName;

    /**
     * The name must already be registered by SystemInitHandler.taskAdd. For an unknown name
     * isRedis.get returns null and unboxing it throws NullPointerException.
     */
    public ClinkedList(String linkedName) {
        this.linkedName = linkedName;
        if (isRedis.get(linkedName)) {
            taskToRedis = (TaskToRedis) maps.get(linkedName);
        }
    }

    public static ClinkedList ts(String linkedName) {
        return new ClinkedList(linkedName);
    }

    /**
     * 向管道加入任务
     *
     * @param dataList
     */
    public boolean addDataList(List<?> dataList) {
        try {
            if (null == taskToRedis) {
                // The whole list goes in as one element, so one take returns the list. Redis
                // instead receives it as a single JSON array string pushed to the right end.
                linkedMap.get(linkedName).put(dataList);
            } else {
                taskToRedis.RPush(linkedName, objectToJson(dataList));
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void addUseCopy(Object obj) {
        Object object = null;
        try {
            Class<?> clazz = obj.getClass();
            // Makes a new instance with the no-argument constructor and copies bean properties
            // into it. Later setter calls on obj do not reach the queued copy, but referenced
            // objects are shared.
            object = clazz.newInstance();
            BeanUtils.copyProperties(obj, object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (object == null) {
            throw new RuntimeException("类复制异常！");
        }
        addDataList(Collections.singletonList(object));
    }

    public void addUseImpl(Object obj) {
        addDataList(Collections.singletonList(obj));
    }

    /***********************取出array************************/

    /**
     * 共用取出方法
     *
     * @param object
     * @param tClass
     * @param <T>
     * @return
     */
    public static <T> T getObject(Object object, Class<T> tClass) {
        // Returns only the first element. A String element is parsed as JSON into tClass unless
        // tClass is null.
        List<T> objectList = getDataList(object, tClass);
        if (objectList == null || objectList.size() == 0) {
            return null;
        }
        T result = objectList.get(0);
        if (result instanceof String) {
            if (tClass == null) {
                return result;
            }
            return jsonToPojo((String) result, tClass);
        }
        return result;
    }


    /**
     * 取出数据集合
     *
     * @param object
     * @param tClass
     * @param <T>
     * @return
     */
    public static <T> List<T> getDataList(Object object, Class<T> tClass) {
        // With a class, a JSON string is read as a list of tClass. If that fails, it is read as a
        // list of strings and only the first one is parsed as a tClass, for arrays of JSON strings
        // such as ["{...}"]. A List is returned as is, without checking its element types.
        if (null != tClass) {
            if (object instanceof String) {
                String string = (String) object;
                try {
                    return jsonToList(string, tClass);
                } catch (Exception e) {
                    List<String> list = jsonToList(string, String.class);
                    string = list.get(0);
                    return Collections.singletonList(jsonToPojo(string, tClass));
                }
            } else if (object instanceof List) {
                return (List<T>) object;
            }
            throw new RuntimeException("无法解析");
        } else {
            // Without a class, a List passes through and a JSON string becomes a list of strings.
            if (object instanceof List) {
                return (List<T>) object;
            } else if (object instanceof String) {
                return (List<T>) jsonToList((String) object, String.class);
            }
            throw new RuntimeException("无法解析");
        }
    }



    /**********************处理json************************/

    private static final ObjectMapper MAPPER = new ObjectMapper();


    public static String objectToJson(Object data) {
        try {
            return MAPPER.writeValueAsString(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T jsonToPojo(String jsonData, Class<T> beanType) {
        try {
            return MAPPER.readValue(jsonData, beanType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> List<T> jsonToList(String jsonData, Class<T> beanType) {
        // Builds the List-of-beanType type so Jackson creates beanType elements rather than maps.
        JavaType javaType = MAPPER.getTypeFactory().constructParametricType(List.class, beanType);
        try {
            return MAPPER.readValue(jsonData, javaType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * 监控队列
     *
     * @param linkedName 队列名称
     * @return 队列为空返回true
     */
    public static boolean peek(String linkedName) {
        return ClinkedList.ts(linkedName).pk();
    }

    private boolean pk() {
        boolean isTrue;
        if (isRedis.get(linkedName)) {
            isTrue = taskToRedis.size(linkedName) == 0;
        } else {
            isTrue = linkedMap.get(linkedName).peek() == null;
        }
        return isTrue;
    }

    /**
     * 切割集合
     *
     * @param list   数据集合
     * @param splitSize 切割数量
     * @param <T>
     * @return
     */
    public static <T> List<List<T>> splitList(List<T> list, int splitSize) {
        if (list == null || list.isEmpty() || splitSize < 1) {
            return Collections.emptyList();
        }
        List<List<T>> result = new ArrayList<>();
        int size = list.size();
        // Ceiling division. For size 10 and splitSize 3, count is 4 with chunks [0,3), [3,6),
        // [6,9) and [9,10). The chunks are subList views backed by the original list.
        int count = (size + splitSize - 1) / splitSize;
        for (int i = 0; i < count; i++) {
            List<T> subList = list.subList(i * splitSize, ((i + 1) * splitSize > size ? size : splitSize * (i + 1)));
            result.add(subList);
        }
        return result;
    }

    /**
     * 判断队列大小是否小于最大值
     * 返回true表示可继续向队列添加数据
     *
     * @param overSize
     * @return
     */
    public boolean overSize(Integer overSize) {
        // A null limit means no limit, so adding is always allowed.
        if (overSize == null)
            return true;
        if (isRedis.get(linkedName)) {
            return taskToRedis.size(linkedName) < overSize;
        } else {
            return linkedMap.get(linkedName).size() < overSize;
        }
    }


    /**********************************睡眠工具**********************************/

    /**
     * 同一线程连续两次传入相同key时休眠，
     * 之后清除该线程记录的key
     *
     * @param unique
     * @param sleepTime 休眠时长
     * @throws InterruptedException
     */
    public static void sleep(String unique, Long sleepTime) throws InterruptedException {
        // Works in two-call rounds per thread. The first call records the key and returns; the
        // second sleeps if the key is unchanged and then clears the record. So "a","a" sleeps
        // once, while "a","b" does not sleep and starts over.
        long threadId = Thread.currentThread().getId();
        Object uniqueV = lastExecutorTime.get(threadId);
        if (uniqueV == null) {
            lastExecutorTime.put(threadId, unique);
            return;
        }
        //检验状态是否变化
        if (unique == uniqueV || uniqueV.equals(unique)) {
            Thread.sleep(sleepTime);
        }
        lastExecutorTime.remove(threadId);
    }

    /**
     * 按线程计数，计数超过splitSize后休眠并重置计数
     *
     * @param splitSize 休眠大小单位:一个队列取数据时将该值加一
     * @param sleepTime
     * @throws InterruptedException
     */
    public static void sleep(int splitSize, Long sleepTime) throws InterruptedException {
        // The "ST" prefix keeps this counter apart from the thread-id keys used by the other
        // sleep. With splitSize 1000, the first call stores 0 and the next 1001 calls raise it to
        // 1001. The call after that sleeps and resets to 0, so it sleeps once every 1002 calls.
        String st = "ST" + (Thread.currentThread().getId());
        Object orderCount = lastExecutorTime.get(st);
        if (orderCount == null) {
            lastExecutorTime.put(st, 0L);
            return;
        }
        // Converts the stored Object back to a Long through its string form.
        Long nowSize = Long.valueOf(String.valueOf(orderCount));
        if (nowSize > splitSize) {
            nowSize = 0L;
            Thread.sleep(sleepTime);
        } else {
            nowSize++;
        }
        lastExecutorTime.put(st, nowSize);
    }

    /**
     * 每取1000条数据 休眠1ms
     *
     * @throws InterruptedException
     */
    public static void defaultSleep() throws InterruptedException {
        ClinkedList.sleep(1000, 1L);
    }

    /**
     * 阻塞命令
     *
     * @param queue       队列
     * @param permits     阻塞大小
     * @return
     */
    public static boolean blockPoint(String queue, int permits) {
        // Returns true when the queue holds at least permits items, meaning the caller should
        // wait.
        boolean canAdd = ClinkedList.ts(queue).overSize(permits);
        if (canAdd) {
            return false;
        }
        return true;
    }

    public static boolean blockPointCas(String queue, int permits, int timeOut) {
        long time = System.currentTimeMillis();
        // Loops while the queue is full and returns true once there is room. A timeOut of 0 or
        // less waits without limit; otherwise the method returns false after more than timeOut
        // milliseconds. sleep(10, 1L) uses this thread's shared counter, so most iterations spin
        // and only every twelfth sleeps 1 ms.
        while (ClinkedList.blockPoint(queue, permits)) {
            try {
                if (timeOut > 0) {
                    long l = System.currentTimeMillis() - time;
                    if (l > timeOut) {
                        return false;
                    }
                }
                ClinkedList.sleep(10, 1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public static boolean blockPointCas(String queue, int permits) {
        return blockPointCas(queue, permits, 0);
    }

}
