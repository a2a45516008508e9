/*
 * Worker for a task that produces work instead of taking items from a queue. While its queueMap
 * key stays registered it calls doCanFinish(null) again and again and ignores the result. A
 * failure goes to cacheException with a null item, then ClinkedList.defaultSleep runs before the
 * loop resumes.
 */
package com.tl.taskcase.thread;

import com.tl.taskcase.linked.ClinkedList;

public abstract class TaskStartRunner extends RunnableTask {

    @Override
    abstract protected String doCanFinish(Object obj) throws Exception;

    @Override
    public void run() {
        String key = getClassType().getName() + suffix + getQueues();
        while (null != queueMap.get(key)) {
            try {
                while (null != queueMap.get(key)) {
                    doCanFinish(null);
                }
            } catch (Exception e) {
                cacheException(null, e);
                try {
                    ClinkedList.defaultSleep();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

}
