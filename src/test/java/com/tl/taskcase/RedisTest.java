/*
 * Tests the reader that moves Redis lists into local task queues, and the caller-supplied
 * TaskToRedis path, each against its own local redis-server process. The worker Keep records every
 * item it receives in the shared GOT map, keyed by queue name, and returns the item with "!"
 * appended. The RELEASE latch holds the first rdQ item so the test can watch how much the reader
 * takes. Every started server is kept in SERVERS and killed after the class. Tasks are registered
 * with SystemInitHandler before readers start or data is pushed.
 */
package com.tl.taskcase;

import com.tl.taskcase.linked.ClinkedList;
import com.tl.taskcase.multi.pojo.JedisManager;
import com.tl.taskcase.multi.service.MultipleData;
import com.tl.taskcase.pojo.Task;
import com.tl.taskcase.redis.TaskToRedis;
import com.tl.taskcase.serialize.MineSerialize;
import com.tl.taskcase.thread.RunnableTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import static org.junit.Assert.assertEquals;

/**
 * 两个redis任务：读取线程和redis队列，各自在自己启动的redis-server上
 */
public class RedisTest {

    /**
     * Holds each started redis-server process so stopRedis can destroy all of them once every test
     * has run.
     */
    static final List<Process> SERVERS = new ArrayList<>();
    /**
     * Keyed by queue name; workers add to it on their own threads while the test thread polls, so
     * it must be a concurrent map.
     */
    static final Map<String, BlockingQueue<Object>> GOT = new ConcurrentHashMap<>();
    /**
     * One-shot latch: once counted down it stays open, so only the rdQ item "0" that arrives
     * before the release ever waits on it.
     */
    static final CountDownLatch RELEASE = new CountDownLatch(1);

    /**
     * Creates the per-queue inbox on first use, so the worker and the test get the same queue
     * whichever of them touches it first.
     */
    static BlockingQueue<Object> got(String queue) {
        return GOT.computeIfAbsent(queue, q -> new LinkedBlockingQueue<>());
    }

    /**
     * 记录收到的数据，rdQ的第一条阻塞到测试放行
     */
    public static class Keep extends RunnableTask {
        @Override
        protected String doCanFinish(Object obj) throws Exception {
            // List input is unwrapped through ClinkedList.getObject with no target type; any other
            // object, such as a deserialized value, is recorded as it is.
            Object item = obj instanceof List ? ClinkedList.getObject(obj, null) : obj;
            got(getQueues()).add(item);
            // Holding "0" keeps the single rdQ worker busy, so the test can check how many entries
            // the reader left in Redis.
            if ("0".equals(item) && "rdQ".equals(getQueues())) {
                RELEASE.await();
            }
            // The result is a one-element list holding the item plus "!", so "x" becomes "x!",
            // which is what the TaskToRedis test expects on the next queue.
            return ClinkedList.objectToJson(Collections.singletonList(item + "!"));
        }

        @Override
        protected void cacheException(Object obj, Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain Java object serialization; its class name is given to the second reader so it can
     * decode the bytes pushed to serQ.
     */
    public static class JavaSerialize implements MineSerialize {
        @Override
        public byte[] serialize(Object data) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the stream before toByteArray flushes its buffered bytes; reading the array
            // inside the block could return truncated data.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(data);
            }
            return bytes.toByteArray();
        }

        @Override
        public Object deSerialize(byte[] data) throws Exception {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                return in.readObject();
            }
        }
    }

    /**
     * 在空闲的本地端口启动redis-server，不写磁盘
     */
    static int startRedis() throws Exception {
        int port;
        // Binding port 0 makes the OS choose a free port; the socket is closed so redis-server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // An empty --save and appendonly off keep the server from writing data files; its output
        // goes to target/redis-<port>.log, so the target directory must exist.
        SERVERS.add(new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectErrorStream(true)
                .redirectOutput(new File("target/redis-" + port + ".log")).start());
        // Retries PING every 100 ms and rethrows the last error once i exceeds 100, that is after
        // 102 failed tries and about ten seconds.
        for (int i = 0; ; i++) {
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                jedis.ping();
                return port;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopRedis() throws Exception {
        for (Process server : SERVERS) {
            // Waiting after destroy ensures each process has actually exited before the next one
            // is stopped.
            server.destroy();
            server.waitFor();
        }
    }

    /**
     * Runs one reader thread against the given port; a null mineSerialize leaves values as plain
     * strings, and a class name selects the serializer used to decode them.
     */
    static void startReader(JedisPoolConfig config, int port, int pipeline, int dataSize, String mineSerialize) throws Exception {
        JedisManager jedisManager = new JedisManager();
        jedisManager.setJedisPoolConfig(config);
        jedisManager.setThreadCount(1);
        jedisManager.setPipeline(pipeline);
        jedisManager.setDataSize(dataSize);
        jedisManager.setMineSerialize(mineSerialize);
        new MultipleData().start(jedisManager, "127.0.0.1", String.valueOf(port));
    }

    @Test
    public void readerMovesRedisListsIntoLocalQueuesPipelineAtATime() throws Exception {
        // Registers the local queues rdQ and serQ, one Keep worker each.
        new SystemInitHandler(Arrays.asList(new Task().queue("rdQ").runnable(Keep.class.getName()).threads(1),
                new Task().queue("serQ").runnable(Keep.class.getName()).threads(1))).init();
        int plain = startRedis();
        int serialized = startRedis();
        // The plain reader takes three entries per pipeline and keeps two locally; the serialized
        // one reads one entry at a time and uses JavaSerialize.
        startReader(new JedisPoolConfig(), plain, 3, 2, null);
        startReader(new JedisPoolConfig(), serialized, 1, 10, JavaSerialize.class.getName());
        try (Jedis jedis = new Jedis("127.0.0.1", plain)) {
            jedis.rpush("rdQ", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
            assertEquals("0", got("rdQ").poll(10, TimeUnit.SECONDS));
            // Gives the reader a second to take more entries if it would; with ten pushed and one
            // pipeline of three taken, seven must remain.
            Thread.sleep(1000);
            // 取了一个管道(3条)后，本地队列保持dataSize(2)条，不再读取
            assertEquals(Long.valueOf(7), jedis.llen("rdQ"));
            // Unblocks the rdQ worker; the rest must then arrive in push order, "1" through "9".
            RELEASE.countDown();
            for (int i = 1; i < 10; i++) {
                assertEquals(String.valueOf(i), got("rdQ").poll(10, TimeUnit.SECONDS));
            }
        }
        try (Jedis jedis = new Jedis("127.0.0.1", serialized)) {
            // The raw bytes are stored under a byte key; the reader decodes them back to the
            // Integer 42, which assertEquals compares boxed.
            jedis.rpush("serQ".getBytes(), new JavaSerialize().serialize(42));
            assertEquals(42, got("serQ").poll(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void readerGoesOnAfterFailedPings() throws Exception {
        new SystemInitHandler(Collections.singletonList(new Task().queue("pwQ").runnable(Keep.class.getName()).threads(1))).init();
        int port = startRedis();
        try (Jedis jedis = new Jedis("127.0.0.1", port)) {
            // From here a new connection without the password fails, so the reader's pings fail
            // while the password is set.
            jedis.configSet("requirepass", "pw");
            JedisPoolConfig config = new JedisPoolConfig();
            // One connection in the pool means a single connection that is not returned would
            // stall the reader for good.
            config.setMaxTotal(1);
            startReader(config, port, 1, 10, null);
            // ping失败的连接要还回连接池，否则唯一的连接用尽后读取线程一直等待
            Thread.sleep(3000);
            // Clearing the password lets the reader connect again; "a" arriving proves it
            // recovered after the failed pings.
            jedis.configSet("requirepass", "");
            jedis.rpush("pwQ", "a");
            assertEquals("a", got("pwQ").poll(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void redisQueuesGoThroughTheCallersTaskToRedis() throws Exception {
        // The proxy routes every TaskToRedis call through this pool; each call borrows a
        // connection and closes it afterwards.
        JedisPool pool = new JedisPool("127.0.0.1", startRedis());
        TaskToRedis taskToRedis = (TaskToRedis) Proxy.newProxyInstance(TaskToRedis.class.getClassLoader(),
                new Class[]{TaskToRedis.class}, (proxy, method, args) -> {
                    try (Jedis jedis = pool.getResource()) {
                        // Every handled method takes the Redis key as its first argument.
                        String key = (String) args[0];
                        switch (method.getName()) {
                            case "RPush":
                                jedis.rpush(key, (String) args[1]);
                                return null;
                            case "size":
                                return jedis.llen(key);
                            case "lpop":
                                String json = jedis.lpop(key);
                                // The stored string is decoded from JSON into a list of objects;
                                // an empty or missing list gives null.
                                return null == json ? null : ClinkedList.jsonToList(json, Object.class);
                            default:
                                throw new UnsupportedOperationException(method.getName());
                        }
                    }
                });
        // Both queues use Redis through the proxy passed under the key "taskToRedis"; rsA forwards
        // its results to rsB.
        new SystemInitHandler(Arrays.asList(
                new Task().queue("rsA").runnable(Keep.class.getName()).threads(1).redisOn(true).unDbmonitor(true).sendTask("rsB"),
                new Task().queue("rsB").runnable(Keep.class.getName()).threads(1).redisOn(true).unDbmonitor(true)),
                Collections.<Object, Object>singletonMap("taskToRedis", taskToRedis)).init();
        try {
            ClinkedList.ts("rsA").addUseImpl("x");
            assertEquals("x", got("rsA").poll(10, TimeUnit.SECONDS));
            // "x" reaching rsB as "x!" shows Keep's result went through Redis on its way to the
            // next queue.
            assertEquals("x!", got("rsB").poll(10, TimeUnit.SECONDS));
        } finally {
            // 停止worker，redis关闭后不再取数据
            SystemInitHandler.removeTask("rsA");
            SystemInitHandler.removeTask("rsB");
        }
    }
}
