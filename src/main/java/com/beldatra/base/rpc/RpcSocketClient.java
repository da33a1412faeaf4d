/*
 * Sends RPC messages over connections obtained from SocketClient. sendRequest writes a REQUEST PDU
 * and waits on an RpcPendingRequest for the reply, sending a CANCEL PDU if it times out;
 * sendOneway writes a ONEWAY PDU and returns. Connections use the SSL protocol when an SSLContext
 * is given and plain TCP otherwise. Each instance schedules a PipeCleaner on a shared static
 * timer, which every minute closes connections idle for more than ten minutes and sends a
 * heartbeat on the others.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.nio.SocketClient;
import com.beldatra.base.rpc.nio.SocketClientConnector;
import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.external.dsf.base.rpc.RpcErrorTimeout;
import com.beldatra.external.dsf.base.rpc.RpcMessage;
import com.beldatra.external.dsf.base.rpc.RpcServerPush;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RPC socket client<br>
 * 
 * RPC SOCKET底层通讯类
 */
public class RpcSocketClient extends SocketClient {
    private static Log log = LogFactory.getLog(RpcSocketClient.class);
    /**
     * Static, so setReconnectCount changes the count passed to every later getConnection call from
     * any instance.
     */
    private static int reconnectCount = Integer.MAX_VALUE;
    
    // server push client ID
    private static long clientID = 0;
    private static Timer timer = new Timer();

    private static final int AUTO_INTERVAL = 1 * 60 * 1000; // 60s
    
    public RpcSocketClient() {
        // The receiver is fetched only for its side effects; the result is discarded.
        RpcServerPush.getReceiver();
        // 定时清理通道
        timer.schedule(new PipeCleaner(), AUTO_INTERVAL, AUTO_INTERVAL);
    }
    
    public static void setReconnectCount(int count) {
        reconnectCount = count;
    }
    
    public static void setClientID(long id) {
        clientID = id;
    }
    
    public static long getClientID() {
        if(clientID == 0) {
            clientID = createClientID();
        }
        return clientID;
    }

    // ip + pid number as clientID
    static long createClientID() {
        long clientID = 0;

        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        String jvm = bean.getName();

        try {

            String pid = jvm.substring(0, jvm.indexOf("@"));
            clientID = Long.parseLong(RpcUtil.convertIp2Num(4) + pid);
            log.warn("createClientID:" + clientID);
        } catch (Exception e) {

            clientID = Long.parseLong(RpcUtil.convertIp2Num(3)
                    + RpcUtil.getSystemTime(), 2);
        }

        return clientID;
    }

    /**
     * 同步发送
     * 
     * @throws Exception
     */
    public RpcMessage sendRequest(URI uri, RpcMessage message, long timeout,
            SSLContext sslContext) throws Exception {

        RpcSocketProtocolTCP socketProtocol = null;
        SocketConnection conn = null;
        // Only scheme, host and port reach getConnection, so every path on one endpoint gives it
        // the same URI; the path travels in the PDU instead.
        URI tempUri = new URI(uri.getScheme(), null, uri.getHost(),
                uri.getPort(), null, null, null);
        if (sslContext != null) {
            conn = getConnection(sslContext, new RpcSocketProtocolTCPSsl(),
                    tempUri, timeout, reconnectCount);
            // The casts rely on the connector holding the protocol that matches the SSL choice;
            // the assignment shows RpcSocketProtocolTCPSsl is a subtype of RpcSocketProtocolTCP.
            socketProtocol = (RpcSocketProtocolTCPSsl) conn.getConnector()
                    .getProtocol();
        } else {
            conn = getConnection(sslContext, new RpcSocketProtocolTCP(),
                    tempUri, timeout, reconnectCount);
            socketProtocol = (RpcSocketProtocolTCP) conn.getConnector()
                    .getProtocol();
        }

        // A fresh id overwrites any id the caller set and ties the reply to this call.
        int mid = newMID();
        message.setMessageId(mid);
        // Attached to the PDU before the write and closed in finally on every exit, including
        // timeouts.
        RpcPendingRequest pending = new RpcPendingRequest(mid,
                socketProtocol.getRequsetPendings());
        try {
            RpcSocketPDU pdu = new RpcSocketPDU(RpcSocketPDU.REQUEST, uri
                    .getPath(), message);
            pdu.attach(pending);
            // The timeout rides inside the message as a parameter; see RpcSocketPDU.setTimeout.
            pdu.setTimeout(timeout);
            conn.writePDU(pdu);

            RpcMessage rsp = null;
            try {
                rsp = pending.getResponse(timeout);
            } catch (RpcErrorTimeout ex) {
                RpcMessage cancel = new RpcMessage("request");
                cancel.setMessageId(pdu.getMessage().getMessageId());
                pdu = new RpcSocketPDU(RpcSocketPDU.CANCEL, "", cancel);
                conn.writePDU(pdu);
                throw ex;
            }
            return rsp;
        } finally {
            pending.close();
        }
    }

    /**
     * 异步发送
     * 
     * @throws Exception
     */
    public void sendOneway(URI uri, RpcMessage message, long timeout,
            SSLContext sslContext) throws Exception {

        SocketConnection conn = null;
        URI tempUri = new URI(uri.getScheme(), null, uri.getHost(),
                uri.getPort(), null, null, null);
        if (sslContext != null) {
            conn = getConnection(sslContext, new RpcSocketProtocolTCPSsl(),
                    tempUri, timeout, reconnectCount);
        } else {
            conn = getConnection(sslContext, new RpcSocketProtocolTCP(),
                    tempUri, timeout, reconnectCount);
        }

        // No message id or pending request is set up and nothing waits for a reply; here the
        // timeout is used only by getConnection.
        RpcSocketPDU pdu = new RpcSocketPDU(RpcSocketPDU.ONEWAY, uri.getPath(),
                message);
        conn.writePDU(pdu);
    }

    /**
     * Only acts while threadPool is null; that call also passes the executor to the server push
     * dispatcher and RpcInvoker, and later calls change nothing.
     */
    public static void setThreadPool(ExecutorService executor) {
        if(threadPool == null) {
            threadPool = executor;
            RpcServerPushDispatcher.getInstance().setServerPushThreadPool(executor);
            RpcInvoker.instance.setThreadPool(executor);
        }
    }
    
    /**
     * Unlike setThreadPool, this replaces the executor on every call.
     */
    public static void setSingleThread(ExecutorService executor) {
        singleThread = executor;
    }
    
    class PipeCleaner extends TimerTask {
        /**
         * Ten minutes without a read marks a connection as idle.
         */
        private static final long TIME_LIMITED = 10 * 60 * 1000; 
        private long interval = 0;

        @Override
        public void run() {
            try {
                // An exception escaping doTask ends this run for the remaining connectors; the
                // next run starts over.
                for (final SocketClientConnector connector : getClientConnectors()) {
                    doTask(connector);
                }
            } catch (Exception e) {
                log.warn("");
            }
        }
        
        void doTask(SocketClientConnector connector) {
            RpcMessage message = new RpcMessage("request");
            // Only TCP-protocol connectors, including the SSL subtype, are checked; a connector
            // without a connection is skipped.
            if (connector.getProtocol() instanceof RpcSocketProtocolTCP) {
                SocketConnection conn = connector.getConnection();

                if (conn == null) {
                    return;
                }

                // Example: a last read at 0 and a clock at 660000 gives 660000 > 600000, so the
                // connection is closed; at 300000 a heartbeat is sent instead.
                interval = System.currentTimeMillis() - conn.getLastReadTime();

                if (conn.isConnected() && interval > TIME_LIMITED) {
                    //关闭空闲链接
                    try {
                        conn.close(new IOException());
                    } catch (Exception e) {
                        log.warn("cloes pipeline connection failed.", e);
                    }
                } else if (conn.isConnected()) {
                    //发送心跳包
                    int mid = newMID();
                    message.setMessageId(mid);
                    RpcPendingRequest pending = new RpcPendingRequest(mid, ((RpcSocketProtocolTCP) connector.getProtocol())
                                .getRequsetPendings());
                    try {
                        URI uri = new URI(connector.getKey());
                        RpcSocketPDU pdu = new RpcSocketPDU(RpcSocketPDU.HEARTBEAT, uri.getPath(), message);
                        pdu.attach(pending);

                        conn.writePDU(pdu);

                        pending.getResponse(10000L);
                    } catch (Exception e) {
                        log.warn("send heart beat to " 
                                + conn.getRemoteAddress() + ":" 
                                + conn.getRemotePort() + "(" + conn.getClientID()
                                + ")" + " failed.", e);
                    } finally {
                        pending.close();
                    }
                }
            }
        }
    }
}
