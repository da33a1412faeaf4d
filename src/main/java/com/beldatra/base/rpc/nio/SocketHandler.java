/*
 * Wraps one decoded PDU and its connection as a Runnable so that a pool thread can pass the PDU to
 * the connection's handlePDU. Any exception is logged and dropped, so the worker thread keeps
 * running.
 */
package com.beldatra.base.rpc.nio;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketHandler implements Runnable
{
    private static Log log = LogFactory.getLog(SocketHandler.class);
    private SocketConnection connection;
    private ISocketPDU pdu;

    SocketHandler(SocketConnection connection, ISocketPDU pdu)
    {
        this.connection = connection;
        this.pdu = pdu;
    }

    public ISocketPDU getSocketPDU()
    {
        return pdu;
    }

    public void run()
    {
        try
        {
            connection.handlePDU(pdu);
        }
        catch (Exception e)
        {
            log.error("",e);
        }

    }
}
