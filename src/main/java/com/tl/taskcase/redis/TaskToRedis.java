/*
 * Declares a Redis client facade by command: string keys, counters and expiry, hash fields, and
 * list operations, all keyed and valued by String.
 */
package com.tl.taskcase.redis;

import java.util.List;

public interface TaskToRedis {


    String set(String key, String value);

    String get(String key);

    Boolean exists(String key);

    Long expire(String key, int seconds);

    Long ttl(String key);

    Long incr(String key);

    Long hset(String key, String field, String value);

    String hget(String key, String field);

    Long hdel(String key, String... field);

    Boolean hexists(String key, String field);

    List<String> hvals(String key);

    Long del(String key);

    void lPush(String key, String obj);

    void RPush(String key, String value) throws Exception;

    void lPushAll(String key, List<String> value);

    /**
     * Overload of set distinguished by the int index, separate from the key-value set above.
     */
    void set(String key, int index, String value);

    void insert(String key, String pivot, String value);

    void getValueByIndex(String key, int index);

    Long size(String key);

    void remove(String key, long count, String value);

    void trim(String key, int start, int end);

    /**
     * lpop returns Object, unlike the void Rpop, so it is the only pop here that hands back the
     * removed element.
     */
    Object lpop(String key);

    void Rpop(String key);

    void lrange(String key, int start, int end);

    void rightPopAndLeftPush(String srckey, String dstKey);
}
