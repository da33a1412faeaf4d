/*
 * RPC service annotated as test.trace that pushes copies of traced RPC messages as events to the
 * client that launched it. launch records the caller's client id and, for non-servlet calls, turns
 * on realtime mode, which RpcSocketProtocolTCP.sendTrace reads. getInstance starts a cached thread
 * pool if none exists, and push submits RpcPusher tasks. Each task adds a _trace table and sends
 * an imap.trace.rpc event through RpcServerPush. suspend turns realtime off and shuts the pool
 * down. All this state is static, so a later launch replaces the earlier monitor.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.base.rpc.nio.SocketConnector;
import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.Rpc;
import com.beldatra.external.dsf.base.rpc.RpcContext;
import com.beldatra.external.dsf.base.rpc.RpcEvent;
import com.beldatra.external.dsf.base.rpc.RpcMessage;
import com.beldatra.external.dsf.base.rpc.RpcServerPush;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Rpc(name = "test.trace", export = true)
class RpcTrace {

    private static Log log = LogFactory.getLog(RpcTrace.class);
    /**
     * Read by each pusher when it runs, not when it is created, so events follow the most recent
     * launch.
     */
    private static long monitorID = 0;
    public static boolean isRealtime = false;
    static RpcTrace instance = new RpcTrace();

    private static String newline = "\n";
    /**
     * SimpleDateFormat keeps mutable state, so each pusher formats with its own clone of this
     * shared instance.
     */
    private static SimpleDateFormat formater = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss,SSS");
    private static ExecutorService pool = null;

    static void setLog(Log mock) {
        log = mock;
    }

    public void launch(RpcContext ctx) {
        monitorID = ctx.getClientID();
        // Only a call without a servlet request switches realtime on; a servlet caller just
        // becomes the monitor.
        if (ctx.getServletRequest() == null) {
            isRealtime = true;
        }
    }

    public void suspend(RpcContext ctx) {
        if (ctx.getServletRequest() == null) {
            isRealtime = false;
        }
        // The pool is shut down for every caller; the next getInstance creates a new one.
        closePool();
    }

    /**
     * Synchronized so that concurrent getInstance calls create at most one pool.
     */
    synchronized void startPool() {
        if (pool == null) {
            pool = Executors.newCachedThreadPool();
            log.warn("RpcTrace startPool");
        }
    }

    synchronized void closePool() {
        if (pool != null) {
            pool.shutdown();
            pool = null;
            log.warn("RpcTrace closePool");
        }
    }

    /**
     * The Future from submit is discarded; failures are logged inside RpcPusher.call.
     */
    protected void push(HttpServletRequest req, RpcMessage msg, boolean isRequest) {
        pool.submit(new RpcPusher(req,  msg, isRequest));
    }

    protected void push(SocketConnection connection, RpcSocketPDU msg, boolean isRequest) {
        pool.submit(new RpcPusher(connection,  msg, isRequest));
    }
    
    public static RpcTrace getInstance() {
        if (instance == null) {
            instance = new RpcTrace();
        }
        instance.startPool();
        return instance;
    }

    static void log(HttpServletRequest request, RpcMessage message, boolean isRequest) {
    }

    static void log(SocketConnection conn, RpcSocketPDU pdu, boolean isRequest) {
    }
    
    /**
     * Example: an attachment "a" of 10 bytes yields <attachment name="a" size =10 /> plus a
     * newline. Entries named monitor.rpc.message are skipped.
     */
    static String calcAttachment(RpcMessage msg){
        
        String attachment =  "";
        StringBuilder result = new StringBuilder();

        for (Map.Entry<String, byte[]> entry : msg.getAttachments().entrySet()){
            if (entry.getKey().compareTo("monitor.rpc.message") == 0)
                continue;
            attachment = "<"+"attachment"+" name=\"" + entry.getKey() + "\" size =" + 
                    entry.getValue().length + " />"+newline;
            result.append(attachment);
        }
        return result.toString();
    }
    
    class RpcPusher implements Callable {
        HttpServletRequest request = null;
        RpcMessage message;
        String path = "";
        SocketConnection connection = null;
        /**
         * The timestamp is taken when push builds the task, not when the pool runs it.
         */
        String time = ((SimpleDateFormat) formater.clone()).format(new Date());

        RpcPusher(HttpServletRequest req, RpcMessage msg, boolean isRequest) {
            this.request = req;
            this.message = msg;
        }

        RpcPusher(SocketConnection conn, RpcSocketPDU pdu, boolean isRequest) {
            this.connection = conn;
            // The message is changed in place by wrapMessage; RpcSocketProtocolTCP passes clones,
            // so sent messages stay untouched.
            this.message = pdu.getMessage();
            this.path = pdu.getPath();
        }

        public Object call() {
            try {
                wrapMessage(message);
                RpcEvent event = new RpcEvent(message);
                event.setType("imap.trace.rpc");
                RpcServerPush.push(monitorID, event);
            } catch (Exception e) {
                log.error("", e);
            }
            return null;
        }

        /**
         * An existing _trace table is reused. For socket traffic, the target is the connector URI
         * plus the PDU path and the source is the remote address; for servlet traffic, both come
         * from the request.
         */
        void wrapMessage(RpcMessage message) {

            DataTable info = message.getTable("_trace");
            if (info == null) {
                info = new DataTable("_trace");
            }
            
            info.addParameter("date", time);
            info.addParameter("type", message.getType());
            if (this.request == null) {
                info.addParameter("target", getURI(this.connection) + this.path);
                info.addParameter("source", getRemoteSocketAddress(this.connection));
            } else {
                info.addParameter("target", this.request.getRequestURL().toString());
                info.addParameter("source", this.request.getRemoteHost() + ':'
                        + this.request.getRemotePort());
            }

            message.addTable(info);
        }
    }
    
    static String getRemoteSocketAddress(SocketConnection conn) {
        SocketConnector connector = conn.getConnector();
        String host = conn.getSocketChannel().socket().getRemoteSocketAddress().toString();
        // The remote address text is prefixed with the protocol schema and ":/".
        return connector.getProtocol().getSchema() + ":/" + host;
    }
    
    static String getURI(SocketConnection conn) {
        try {
            // Any failure while building the URI yields an empty string, so the target becomes
            // just the path.
            return conn.getConnector().getURI().toString();
        }catch(Exception e) {
        }
        return "";
    }
}
