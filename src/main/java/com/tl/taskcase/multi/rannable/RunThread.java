/*
 * Worker that loops forever moving items from the Redis lists named in FieldFactory.queueList into
 * their ClinkedList buffers. Each pass borrows a ping-checked Jedis through getJedis and opens one
 * pipeline. For each queue, read queues pipelin LPOPs, syncs them and adds the non-empty replies
 * to the buffer, deserializing them first when a serializer is configured. It skips a queue
 * whenever cl.overSize(dataSize) returns false. The connection is closed after every pass, and
 * exceptions are printed without stopping the loop.
 */
package com.tl.taskcase.multi.rannable;

import com.tl.taskcase.linked.ClinkedList;
import com.tl.taskcase.multi.pojo.JedisManager;
import com.tl.taskcase.multi.service.MultipleData;
import com.tl.taskcase.serialize.MineSerialize;
import com.tl.taskcase.thread.intface.FieldFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;

/**
 *
 * 解析数据
 *
 */
public class RunThread extends MultipleData implements Runnable{
    private JedisPool jedisPool; // redis连接
    private String[] con;
    private Integer pipelin; // 管道数
    private MineSerialize mineSerialize;
    private Integer dataSize; // 线程池单阻塞队列的最大长度
    private List<String> queueList;
    /**
     * Shared by every instance, so each started thread gets a distinct number suffix.
     */
    private static AtomicInteger atom=new AtomicInteger(1);

    /**
     * The serializer class must have a public no-arg constructor; a bad name throws here rather
     * than in run.
     */
    public RunThread(JedisPool jedisPool, JedisManager jedisManager, String... con) throws Exception {
        this.jedisPool = jedisPool;
        this.con = con;
        this.pipelin = jedisManager.getPipeline();
        this.dataSize = jedisManager.getDataSize();
        this.queueList = FieldFactory.queueList;
        String mineSerialize = jedisManager.getMineSerialize();
        if (mineSerialize != null && !"".equals(mineSerialize)) {
            this.mineSerialize= (MineSerialize) Class.forName(mineSerialize).newInstance();
        }
    }

    @Override
    public void run() {
        // con must hold at least one element, since con[0] is read for the name.
        Thread.currentThread().setName("multiple-"+con[0]+"-"+atom.getAndIncrement());
        if (queueList.size() == 0) {
            throw new RuntimeException("The length of the queuelist is zero");
        }
        Jedis jedis;
        while (true) {
            jedis = null;
            try {
                jedis = getJedis();
                // After the retry budget is used up the loop simply starts again, so the thread
                // keeps trying without end.
                if (jedis == null) {
                    continue;
                }
                Pipeline pipeline = jedis.pipelined();
                for (String queue : queueList) {
                    read(pipeline, queue);
                    ClinkedList.defaultSleep();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                try {
                    if (jedis!=null) {
                        jedis.close();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void read(Pipeline pipeline, String queue){
        try {
            ClinkedList cl = ClinkedList.ts(queue);
            if (!cl.overSize(dataSize))
                return;
            if (mineSerialize != null) {
                for (int i = 0; i < pipelin; i++) {
                    pipeline.lpop(queue.getBytes());
                }
            } else {
                for (int i = 0; i < pipelin; i++) {
                    pipeline.lpop(queue);
                }
            }
            // One reply per queued LPOP: a list with 3 items and pipelin of 10 yields 3 values and
            // 7 nulls, which the loops below skip.
            List<Object> objList = pipeline.syncAndReturnAll();
            if (mineSerialize == null) {
                for (Object obj : objList) {
                    if (obj != null && !"".equals(obj)) {
                        cl.addUseImpl(obj);
                    }
                }
            }else {
                for (Object obj : objList) {
                    if (obj != null && !"".equals(obj)) {
                        // The cast holds because this branch popped by byte key, which returns raw
                        // bytes.
                        obj = mineSerialize.deSerialize((byte[])obj);
                        cl.addUseImpl(obj);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses the inherited retry field and sets it to 5 when null; a retry of 0 returns null without
     * trying.
     */
    private Jedis getJedis() throws Exception {
        int count = 0;
        if (retry == null){
            retry = 5;
        }

        while (count != retry) {
            Jedis jedis = null;
            try {
                jedis = jedisPool.getResource();
                // ping proves the connection works; on failure it is closed and the thread sleeps
                // 1 second, so 5 retries wait about 5 seconds before returning null.
                jedis.ping();
                return jedis;
            } catch (Exception e) {
                if (null != jedis) {
                    jedis.close();
                }
                Thread.sleep(1000);
                count++;
            }
        }
        return null;
    }
}
