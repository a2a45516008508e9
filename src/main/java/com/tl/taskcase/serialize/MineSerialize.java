/*
 * Contract for turning an object into bytes and back again.
 */
package com.tl.taskcase.serialize;

public interface MineSerialize {
    byte[] serialize(Object data) throws Exception;
    Object deSerialize(byte[] data)throws Exception;
}
