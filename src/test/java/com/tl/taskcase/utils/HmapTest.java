/*
 * Tests Hmap, which stores each value under an outer and an inner key, so its key set, values and
 * entries describe the outer level and each value is an inner map.
 */
package com.tl.taskcase.utils;

import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HmapTest {

    @Test
    public void keepsValuesUnderTwoKeys() {
        Hmap<String, String, Integer> hmap = new HmapImpl<>();
        assertTrue(hmap.isEmpty());
        // "a" holds two inner keys and "b" one, so there are two outer keys in all.
        hmap.hput("a", "x", 1);
        hmap.hput("a", "y", 2);
        hmap.hput("b", "x", 3);

        assertFalse(hmap.isEmpty());
        assertTrue(hmap.containsKey("a", "y"));
        // "b" exists but has no "y", and "c" has no entry at all; both must be false.
        assertFalse(hmap.containsKey("b", "y"));
        assertFalse(hmap.containsKey("c", "x"));
        assertTrue(hmap.containsValue(3));
        assertFalse(hmap.containsValue(4));
        assertEquals(2, hmap.keySet().size());
        assertTrue(hmap.keySet().contains("b"));
        // The values are the inner maps; "b" maps to {x=3}.
        assertTrue(hmap.values().contains(Collections.singletonMap("x", 3)));
        // Two outer entries, not three values.
        assertEquals(2, hmap.entrySet().size());
        hmap.clear();
        assertTrue(hmap.isEmpty());
    }
}
