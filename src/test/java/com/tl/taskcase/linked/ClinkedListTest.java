/*
 * Tests ClinkedList's static helpers: copying data into a queue, decoding lists and JSON, checking
 * queue size, block points, splitting lists and the keyed sleep. clFeed has one worker that puts
 * each raw item into GOT, so tests decode it themselves; clHeld has no worker, so what is added
 * stays there. Both queues are registered once for the class.
 */
package com.tl.taskcase.linked;

import com.tl.taskcase.SystemInitHandler;
import com.tl.taskcase.pojo.Task;
import com.tl.taskcase.thread.RunnableTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class ClinkedListTest {

    /**
     * Raw items from the clFeed worker, left undecoded for the tests.
     */
    static final BlockingQueue<Object> GOT = new LinkedBlockingQueue<>();

    public static class Item {
        private String name;

        static Item of(String name) {
            Item item = new Item();
            item.name = name;
            return item;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class Keep extends RunnableTask {
        @Override
        protected String doCanFinish(Object obj) {
            GOT.add(obj);
            return null;
        }

        @Override
        protected void cacheException(Object obj, Exception e) {
        }
    }

    /**
     * clFeed有一个worker，clHeld没有worker，数据留在队列里
     */
    @BeforeClass
    public static void init() {
        // Registered once because the queue table is static; registering them in every test would
        // repeat the same queues.
        new SystemInitHandler(Arrays.asList(new Task().queue("clFeed").runnable(Keep.class.getName()).threads(1),
                new Task().queue("clHeld").runnable(Keep.class.getName()).threads(0))).init();
    }

    @Test
    public void feedsWorkersAndReadsTheirData() throws Exception {
        Item item = Item.of("a");
        // addUseCopy must hand the worker a different object that still holds "a".
        ClinkedList.ts("clFeed").addUseCopy(item);
        Object copied = GOT.poll(10, TimeUnit.SECONDS);
        assertNotSame(item, ClinkedList.getObject(copied, Item.class));
        assertEquals("a", ClinkedList.getObject(copied, Item.class).getName());

        // The two-item list arrives as one data element; getDataList decodes it in order, so index
        // 1 is "c".
        ClinkedList.ts("clFeed").addDataList(Arrays.asList(Item.of("b"), Item.of("c")));
        List<Item> list = ClinkedList.getDataList(GOT.poll(10, TimeUnit.SECONDS), Item.class);
        assertEquals("c", list.get(1).getName());
    }

    @Test
    public void readsListsAndJson() {
        String json = ClinkedList.objectToJson(Collections.singletonList(Item.of("j")));
        // A JSON list decodes to its element as an Item.
        assertEquals("j", ClinkedList.getObject(json, Item.class).getName());
        // A JSON list whose element is itself JSON text decodes through both levels, whether given
        // as a string or as a decoded List<String>.
        String jsonOfJson = ClinkedList.objectToJson(Collections.singletonList(ClinkedList.objectToJson(Item.of("s"))));
        assertEquals("s", ClinkedList.getObject(jsonOfJson, Item.class).getName());
        assertEquals("s", ClinkedList.getObject(ClinkedList.jsonToList(jsonOfJson, String.class), Item.class).getName());
        // With no target type, a plain list yields its element as it is.
        assertEquals("x", ClinkedList.getObject(Collections.singletonList("x"), null));
        assertEquals(Arrays.asList("x", "y"), ClinkedList.getDataList("[\"x\",\"y\"]", null));
    }

    @Test
    public void watchesAndThrottlesQueues() throws Exception {
        // peek is true while clHeld is empty and false once two items are in it.
        assertTrue(ClinkedList.peek("clHeld"));
        ClinkedList.ts("clHeld").addUseImpl("a");
        ClinkedList.ts("clHeld").addUseImpl("b");
        assertFalse(ClinkedList.peek("clHeld"));
        // With two items, overSize(3) holds and overSize(2) does not.
        assertTrue(ClinkedList.ts("clHeld").overSize(3));
        assertFalse(ClinkedList.ts("clHeld").overSize(2));
        assertTrue(ClinkedList.blockPoint("clHeld", 2));
        assertTrue(ClinkedList.blockPointCas("clHeld", 3));

        long start = System.currentTimeMillis();
        // The three-argument form must wait at least 200 ms before returning false.
        assertFalse(ClinkedList.blockPointCas("clHeld", 2, 200));
        assertTrue(System.currentTimeMillis() - start >= 200);

        // Splitting five items into chunks of two gives [1,2], [3,4] and [5]; a chunk size of zero
        // gives an empty list.
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Collections.singletonList(5)),
                ClinkedList.splitList(Arrays.asList(1, 2, 3, 4, 5), 2));
        assertTrue(ClinkedList.splitList(Arrays.asList(1, 2), 0).isEmpty());
    }

    /**
     * 同一线程连续两次传入相同key时才休眠
     */
    @Test
    public void sleepsOnTheSameKeyTwiceInARow() throws Exception {
        long start = System.currentTimeMillis();
        // "k", then "j", then "k": no call repeats the key just before it, so none of them sleeps
        // and less than 500 ms passes.
        ClinkedList.sleep("k", 500L);
        ClinkedList.sleep("j", 500L);
        ClinkedList.sleep("k", 500L);
        assertTrue(System.currentTimeMillis() - start < 500);
        // Repeating "k" straight after "k" sleeps the 500 ms.
        ClinkedList.sleep("k", 500L);
        assertTrue(System.currentTimeMillis() - start >= 500);
    }
}
