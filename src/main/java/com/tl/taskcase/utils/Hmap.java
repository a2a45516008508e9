/*
 * Declares a two-level map in which an outer key HK selects an inner map from K to V. One
 * structure holds many small keyed maps, with size, lookup, put and removal at either level.
 */
package com.tl.taskcase.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class Hmap<HK, K, V> {

    public abstract int size();

    public abstract int hsize(HK hKey);

    public abstract boolean isEmpty();

    public abstract boolean containsHKey(HK key);

    public abstract boolean containsKey(HK hKey, K key);

    public abstract boolean containsValue(V value);

    public abstract V hget(HK hKey, K key);

    public abstract Map<K, V> hgetAll(HK hKey);

    public abstract V hput(HK hKey, K key, V value);

    public abstract V remove(HK hKey, K key);

    public abstract Map<K, V> removeAll(HK hKey);

    public abstract void hputAll(Map<? extends K, ? extends V> m);

    public abstract void clear();

    public abstract Set<HK> keySet();

    public abstract Collection<Map<K, V>> values();

    public abstract Set<Map.Entry<HK, Map<K, V>>> entrySet();
}
