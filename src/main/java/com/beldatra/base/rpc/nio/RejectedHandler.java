/*
 * A Runnable that reports a PDU to its connection's error handling with code -1, logging any
 * exception thrown there instead of passing it on to the thread that runs it.
 */
package com.beldatra.base.rpc.nio;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 以错误码-1将PDU交给连接的错误处理
 */
public class RejectedHandler implements Runnable{
    private static Log log = LogFactory.getLog(RejectedHandler.class);

    private SocketConnection connection;
    private ISocketPDU pdu;

    RejectedHandler(SocketConnection connection, ISocketPDU pdu) {
        this.connection = connection;
        this.pdu = pdu;
    }

    public ISocketPDU getSocketPDU() {
        return pdu;
    }

    public void run() {
        try {
            connection.handleError(pdu, -1);
        }
        catch (Exception e) {
        	log.error("", e);
        }
    }
}
