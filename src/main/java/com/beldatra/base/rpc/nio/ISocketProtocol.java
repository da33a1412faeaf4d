/*
 * Plug-in contract for a socket protocol. It names its schema and default path, reads and writes
 * PDUs on a SocketConnection, and handles each PDU and any error code for it. It may also act when
 * a connection is accepted or connected, as the matching willHandle methods report.
 */
package com.beldatra.base.rpc.nio;

import java.io.IOException;

/**
 * Socket协议接口
 *
 */
public interface ISocketProtocol {

    /**
     * 获取继承类协议的名称
     *
     * @return
     */
    String getSchema();

    /**
     * 获得此协议中的默认的path路径，以便定位到具体的请求路径。
     *
     * @return
     */
    String getPrefixPath();

    boolean willHandleAccepted();
    /**
     * 在连接建立时处理相应的业务逻辑
     *
     * @param connection
     */
    void handleAccepted(SocketConnection connection) throws IOException;

    boolean willHandleConnected();

    void handleConnected(SocketConnection connection) throws IOException;

    void writePDU(SocketConnection connection, ISocketPDU pdu) throws IOException;

    ISocketPDU readPDU(SocketConnection connection) throws Exception;

    void handlePDU(SocketConnection connection, ISocketPDU pdu) throws Exception;

    void handleError(SocketConnection connection, ISocketPDU pdu, int errorCode) throws Exception;

    /**
     * 用于处理在重新登陆等状态时，踢掉等待在调度队列中的PDU
     *
     * @param connection
     */
    void close(SocketConnection connection);

}
