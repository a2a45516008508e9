/*
 * Keeps a static map from names to thread lists, wrapped per instance in an AtomicStampedReference
 * that starts at stamp 0. At class load it finds the field offset of Base.threads through Unsafe.
 * The main method is a self-contained demo of concurrent appends to a synchronized list.
 */
package com.tl.taskcase.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicStampedReference;

import sun.misc.Unsafe;

public class AtomicThreadMap {

    private static Map<String, List<Thread>> baseMap = new HashMap<>();
    AtomicStampedReference<Map<String, List<Thread>>> asr = new AtomicStampedReference(baseMap, 0);

    private static final Unsafe unsafe = UnsafeInstance.unsafeBuilder();
    private static final long valueOffset;

    static {
        try {
            // If the threads field cannot be resolved, the Error aborts class initialisation and
            // the class cannot be used.
            valueOffset = unsafe.objectFieldOffset(Base.class.getDeclaredField("threads"));
        } catch (Exception ex) {
            throw new Error(ex);
        }
    }

    public static Map<String, List<Thread>> getBaseMap() {
        return baseMap;
    }

    public static void main(String[] args) {
        // Two threads append 50,000 and 5,000 strings to one synchronized list. A latch of 2 holds
        // main until both have counted down, and then the zz entries are printed.
        List<String> list = Collections.synchronizedList(new ArrayList<String>());
        list.add("1");
        hashMap.put("test", list);
        CountDownLatch cd = new CountDownLatch(2);

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 50000; i++) {
                    hashMap.get("test").add("zz" + i);
                }
                cd.countDown();
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 5000; i++) {
                    hashMap.get("test").add("jj" + i);
                }
                cd.countDown();
            }
        }).start();

        try {
            cd.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        for (String test : hashMap.get("test")) {
            if (test != null && test.startsWith("zz")) {
                System.out.println(test);
            }
        }
        Vector<Thread> ts = new Vector<>();
        ts.add(Thread.currentThread());
        System.out.println(ts.get(0) + "    ccd");
        ts.remove(Thread.currentThread());
        System.out.println(ts.get(0));
    }

    /**
     * A plain static map that the demo threads only read through get, after main has filled it.
     */
    static Map<String, List<String>> hashMap = new HashMap<>();

}
