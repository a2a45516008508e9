/*
 * Implements the two-level map as a HashMap of HashMaps and creates an inner map on the first hput
 * for an outer key. Lookups through a missing outer key return null or 0 instead of failing.
 * hgetAll and the collection views return the stored maps themselves, not copies.
 */
package com.tl.taskcase.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HmapImpl<HK, K, V> extends Hmap<HK, K, V> {

    private Map<HK, Map<K, V>> hmap;
    private Map<K, V> map;

    /**
     * The size sets the initial capacity of the outer map, while inner maps start at the HashMap
     * default.
     */
    public HmapImpl(int size) {
        map = new HashMap<>(size);
        hmap = new HashMap<>(size);
    }

    public HmapImpl() {
        this(16);
    }

    @Override
    public int size() {
        return hmap.size();
    }

    @Override
    public int hsize(HK hKey) {
        Map<K, V> map = hmap.get(hKey);
        if (null == map) return 0;
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return hmap.isEmpty();
    }

    @Override
    public boolean containsHKey(HK key) {
        return hmap.containsKey(key);
    }

    @Override
    public boolean containsKey(HK hKey, K key) {
        // The outer key is tested first, so a missing one gives false instead of a
        // NullPointerException.
        return hmap.containsKey(hKey) && hmap.get(hKey).containsKey(key);
    }

    @Override
    public boolean containsValue(V value) {
        return hmap.values().stream().anyMatch(map -> map.containsValue(value));
    }

    @Override
    public V hget(HK hKey, K key) {
        Map<K, V> map = hmap.get(hKey);
        if (null == map) {
            return null;
        }

        return map.get(key);
    }

    @Override
    public Map<K, V> hgetAll(HK key) {
        return hmap.get(key);
    }

    /**
     * After hput(a, x, 1), hput(a, y, 2) and hput(b, x, 3), size() is 2 and hsize(a) is 2. The
     * return value is null in every case.
     */
    @Override
    public V hput(HK hKey, K key, V value) {
        // 每个hKey使用各自的map
        Map<K, V> map = hmap.get(hKey);
        if (null == map) {
            map = new HashMap<>();
            hmap.put(hKey, map);
        }
        map.put(key, value);
        return null;
    }

    @Override
    public V remove(HK hKey, K key) {
        Map<K, V> map = hmap.get(hKey);
        if (null == map) {
            return null;
        }

        return map.remove(key);
    }

    @Override
    public Map<K, V> removeAll(HK hKey) {
        return hmap.remove(hKey);
    }

    @Override
    public void hputAll(Map<? extends K, ? extends V> m) {

    }

    @Override
    public void clear() {
        map.clear();
        hmap.clear();
    }

    @Override
    public Set<HK> keySet() {
        return hmap.keySet();
    }

    @Override
    public Collection<Map<K, V>> values() {
        return hmap.values();
    }

    @Override
    public Set<Map.Entry<HK, Map<K, V>>> entrySet() {
        return hmap.entrySet();
    }
}
