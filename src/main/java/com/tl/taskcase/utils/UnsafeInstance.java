/*
 * Returns the JVM's Unsafe singleton by reading its private static theUnsafe field reflectively.
 */
package com.tl.taskcase.utils;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public class UnsafeInstance {

    /**
     * 反射获取Unsafe实例
     *
     * @return
     */
    public static Unsafe unsafeBuilder() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (Exception e) {
            // Reflection failures surface as an unchecked Error, so callers need no checked
            // handling.
            throw new Error(e);
        }
    }
}
