/*
 * Describes a connector endpoint by its URI and port, and reports whether only certain hosts may
 * connect.
 */
package com.beldatra.base.rpc.nio;

import java.net.URI;

/**
 * 连接器，如socket
 *
 */
public interface IConnector {

    /**
     * 限制Host，只支持指定的某几台机器连接
     *
     * @return
     */
    boolean isRestricted();

    /**
     * 返回URI地址
     *
     * @return
     */
    URI getURI() throws java.lang.Exception;

    int getPort();

}
