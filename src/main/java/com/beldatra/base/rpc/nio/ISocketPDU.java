/*
 * Marks a socket message, giving its id and a byte flag for concurrent handling.
 */
package com.beldatra.base.rpc.nio;

/**
 * 标记Socket Message的接口
 *
 */
public interface ISocketPDU {

    int getId();

    byte supportConcurrent();
    
}
