/*
 * Implements the TCP RPC wire protocol for both ends of a socket connection. It covers the
 * handshake that picks old or new framing and learns the peer's start time, PDU reading and
 * writing through BinTranslator, and dispatch of incoming PDUs. A connecting side runs
 * handleConnected: it sends a version tag and a flag, then swaps hello objects. An accepting side
 * runs handleAccepted: it reads the tag and branches into the hello exchange, an old-client reply,
 * or a magic-word path that counts connections per client IP. Responses reach waiting callers
 * through pendingRequests keyed by message id; requests are looked up in RpcRegister and run by
 * RequestHandler, which turns caught failures into error responses.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.handshake.ClientHello;
import com.beldatra.base.rpc.handshake.ServerHello;
import com.beldatra.base.rpc.nio.ISocketPDU;
import com.beldatra.base.rpc.nio.ISocketProtocol;
import com.beldatra.base.rpc.nio.NioTool;
import com.beldatra.base.rpc.nio.SSLSocketInputStream;
import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.external.dsf.base.framework.AppError;
import com.beldatra.external.dsf.base.rpc.RpcContext;
import com.beldatra.external.dsf.base.rpc.RpcError;
import com.beldatra.external.dsf.base.rpc.RpcErrorCode;
import com.beldatra.external.dsf.base.rpc.RpcErrorMethodNotFound;
import com.beldatra.external.dsf.base.rpc.RpcErrorSecurity;
import com.beldatra.external.dsf.base.rpc.RpcMessage;
import com.beldatra.external.dsf.base.rpc.mdp.MDPError;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcSocketProtocolTCP implements ISocketProtocol {
    private static Log log = LogFactory.getLog(RpcSocketProtocolTCP.class);

    public static final String TCP = "tcp";
    protected static final int MAX_PATH_LENGTH = 1024;
    /**
     * Static map from client IP to the number of connections admitted on the magic-word path,
     * shared by every protocol instance. Both readers, verifyConnectionCount and close, hold the
     * map's monitor so that read, change and write stay together.
     */
    private static final Map<String, Integer> clientManeger = new ConcurrentHashMap<String, Integer>();
    /**
     * handleAccepted compares the first int a client sends against these four tags; any other
     * value is taken as the byte length of a magic word.
     */
    private static final int VERSIONX_TAG = 233433; // x is for old, 0xx means
                                                    // normal client
    private static final int VERSIONXX_TAG = 2046; // x is for old, xx means
                                                   // compress client
    private static final int VERSIONY_TAG = 24523; // y is for normal new,
                                                   // yy means for compress
    private static final int VERSIONYY_TAG = 24524; // y is for normal new, yy
                                                    // means for compress
    public static final String TIMEOUT = "dsf_rpc_timeout";
    /** The classes that a ClientHello or ServerHello stream names; a peer's stream may name no other. */
    private static final Set<String> HELLO_CLASSES = new HashSet<String>(Arrays.asList(
            ClientHello.class.getName(), ServerHello.class.getName(),
            ServerHello.RpcUpgradeInfo.class.getName(), String[].class.getName(), byte[].class.getName()));

    /**
     * Waiting callers keyed by message id, per protocol instance; handlePDU removes an entry when
     * its response arrives, and close cancels and clears whatever remains.
     */
    private Map<Integer, RpcPendingRequest> pendingRequests = new ConcurrentHashMap<Integer, RpcPendingRequest>();
    /**
     * Last peer start time seen by this instance; it starts at 0, so the first handshake with a
     * nonzero start time reports a peer restart.
     */
    private long restart = 0;

    @Override
    public String getSchema() {
        return TCP;
    }

    @Override
    public ISocketPDU readPDU(SocketConnection conn) throws Exception {
        return BinTranslator.readPDU(conn, conn.getInputStream());
    }

    @Override
    public void writePDU(SocketConnection conn, ISocketPDU socketPDU) throws IOException {
        // Only RpcSocketPDU is accepted; any other ISocketPDU fails this cast with
        // ClassCastException.
        RpcSocketPDU pdu = (RpcSocketPDU) socketPDU;
        // A PDU already past its time limit is logged and dropped, so nothing reaches the stream.
        if (pdu.isTimeout()) {
            log.error(String.format("write pdu, rpc pdu timeout path=%s", pdu.getPath()));
            return;
        }
        // The framing depends on the old-protocol flag that the handshake set on this connection.
        BinTranslator.writeToStream(pdu, conn.getOutputStream(), conn.isUseOldProtocal());
    }

    /**
     * Cancelling the pending requests first stops callers from waiting for responses that can no
     * longer arrive on this socket; the per-IP count is then lowered.
     */
    @Override
    public void close(SocketConnection conn) {
        // 连接断开了，关闭所有挂起的请求
        Iterator<RpcPendingRequest> iterator = pendingRequests.values().iterator();
        while (iterator.hasNext()) {
            RpcPendingRequest r = iterator.next();
            r.cancel();
        }
        pendingRequests.clear();

        String clientIP = conn.getRemoteAddress();
        Integer count = 0;
        synchronized (clientManeger) {
            // A missing entry is left alone; for example, a count of 3 is stored as 2, while a
            // count of 1 drops to 0 and removes the key, so the next connection from that IP
            // counts as the first.
            if (clientManeger.get(clientIP) != null) {
                count = clientManeger.get(clientIP);
                count--;

                if (count > 0) {
                    clientManeger.put(clientIP, count);
                } else {
                    clientManeger.remove(clientIP);
                }
            }
        }
    }

    @Override
    public String getPrefixPath() {
        return null;
    }

    /**
     * Client side of the handshake, and the mirror of handleAccepted and handleAcceptYTag on the
     * server.
     */
    @Override
    public void handleConnected(SocketConnection conn) throws IOException {
        // 连接建立发送1.1标识
        OutputStream os = conn.getOutputStream();
        DataOutputStream output = new DataOutputStream(os);

        // The YY tag tells the server this client supports compression; the Y tag does not.
        if (RpcUtil.enableCompress) {
            output.writeInt(VERSIONYY_TAG);
            output.flush();
        } else {
            output.writeInt(VERSIONY_TAG);
            output.flush();
        }

        // The server reads this flag in handleAcceptYTag to choose between the hello exchange and
        // the old reply.
        output.writeLong(VersionUtil.R3_FLAG);
        output.flush();

        // For SSL, doRead is polled until it returns a positive value, meaning data is ready; -1
        // means the peer closed, and 0 simply loops again.
        if (conn.isSSLConnection()) {
            int retVal;
            boolean waiting = true;
            while (waiting) {
                SSLSocketInputStream inputStream = (SSLSocketInputStream)conn.getInputStream();
                retVal = inputStream.doRead();
                if (retVal > 0) {
                    waiting = false;
                } else if (retVal == -1) {
                    throw new IOException("input closed");
                }
            }
        }
        InputStream is = conn.getInputStream();
        DataInputStream input = new DataInputStream(is);
        // A new server echoes the R3 flag, while an old one writes its start time here instead, so
        // a value that isProtocalAfterR3 rejects is treated as the server start time.
        long serverR3Flag = input.readLong();
        if (!VersionUtil.isProtocalAfterR3(serverR3Flag)) {
            handleOldServerHello(conn, serverR3Flag);
            return;
        }

        handleServerHello(conn);
    }

    /**
     * The long read in place of the flag is the old server's start time; it is used for restart
     * detection, and old framing stays on.
     */
    private void handleOldServerHello(SocketConnection conn, long serverStartTime) {
        log.warn("handle old server Hello, communicate with old protocol");
        conn.setUseOldProtocal(true);
        updateRestartTime(conn, serverStartTime);
        conn.setSoTimeout(RpcUtil.getRPCTimeout());
    }

    /**
     * The hello objects follow the raw handshake. HelloInputStream refuses any class outside
     * HELLO_CLASSES with InvalidClassException, which is an IOException and so propagates from
     * here unchanged.
     */
    private void handleServerHello(SocketConnection conn) throws IOException {
        ObjectOutputStream output = new ObjectOutputStream(conn.getOutputStream());
        ClientHello clientHello = new ClientHello();
        output.writeObject(clientHello);
        output.flush();

        ObjectInputStream input = new HelloInputStream(conn.getInputStream());
        ServerHello serverHello;

        try {
            serverHello = (ServerHello) input.readObject();
        } catch (ClassNotFoundException e) {
            // Only a class that cannot be found is reported as a version mismatch; the server's
            // upgrade info is not available in this case.
            throw new RpcErrorVerUnMatch("RPC protocol unmatch, please update manually", null);
        }

        // A failed version check throws an error carrying the server's upgrade info, so the
        // connection does not switch to the new framing.
        if (!VersionUtil.checkVersion(serverHello.getVersion())) {
            throw new RpcErrorVerUnMatch("RPC protocol unmatch client: xRPC-1.1, server: "
                    + serverHello.getVersion(), serverHello.getUpgradeInfo());
        }

        conn.setUseOldProtocal(false);
        updateRestartTime(conn, serverHello.getStartTime());
        // The handshake is done, so later reads on this connection wait up to the RPC timeout.
        conn.setSoTimeout(RpcUtil.getRPCTimeout());
    }

    /**
     * Example: with restart at 0 and a start time of 1000, restart becomes 1000 and the peer is
     * flagged as restarted; a later handshake that again reports 1000 clears the flag.
     */
    private void updateRestartTime(SocketConnection conn, long startTime) {
        if (restart != startTime) {
            restart = startTime;
            conn.setPeerRestart(true);
        } else {
            conn.setPeerRestart(false);
        }
    }

    @Override
    public void handlePDU(SocketConnection conn, ISocketPDU socketPDU) throws Exception {
        RpcSocketPDU pdu = (RpcSocketPDU) socketPDU;
        // The remove call means each response completes at most one waiter. A response whose id
        // has no entry, because it was already cancelled or is a duplicate, is only logged.
        if (pdu.getType() == RpcSocketPDU.RESPONSE) {
            RpcMessage message = pdu.getMessage();
            int mid = message.getMessageId();
            RpcPendingRequest pendingRequest = pendingRequests
                    .remove(mid);
            if (pendingRequest != null) {
                pendingRequest.setResponse(message);
            } else {
                log.warn("Response ignored: " + message);
            }
        } else {
            // A request past its time limit is dropped without any reply to the caller.
            if (pdu.isTimeout()) {
                log.error(String.format("handle pdu, rpc pdu timeout path=%s", pdu.getPath()));
                return;
            }
            RequestHandler handler = new RequestHandler(conn, pdu);
            try {
                handler.handleRequest();
            } finally {
                if (log.isDebugEnabled() && handler.rsp != null) {
                    long end = System.currentTimeMillis();
                    RpcSocketPDU trace = new RpcSocketPDU(RpcSocketPDU.RESPONSE,
                            pdu.getPath(), handler.rsp.getMessage().clone());
                    trace.getMessage().addParameter("time-consume", end - handler.begin);
                    sendTrace(trace, conn, false);
                }
            }
        }
    }

    @Override
    public void handleError(SocketConnection conn, ISocketPDU socketPDU, int errorCode)
            throws Exception {
        RpcSocketPDU pdu = (RpcSocketPDU) socketPDU;
        if (pdu.getType() == RpcSocketPDU.REQUEST) {
            RequestHandler handler = new RequestHandler(conn, pdu);
            RpcError e = new RpcError("task rejected , server is busy.");
            e.setErrorCode(RpcErrorCode.RPC_SERVER_BUSY);
            handler.responseException(e);
        } else {
            log.warn("task rejected , may be request queue is full.");
        }
    }

    @Override
    public boolean willHandleAccepted() {
        return true;
    }

    @Override
    public boolean willHandleConnected() {
        return true;
    }

    public Map<Integer, RpcPendingRequest> getRequsetPendings() {
        return pendingRequests;
    }

    /**
     * Each call builds a new RpcPendingRequest tied to this instance's map for message id mid.
     */
    public RpcPendingRequest getPendingRequest(int mid) {
        return new RpcPendingRequest(mid, pendingRequests);
    }

    /**
     * Traces the PDU unless its path is an event or naming path.
     */
    protected void sendTrace(RpcSocketPDU trace, SocketConnection conn, boolean isRequest) {
        if (!trace.getPath().startsWith("/event/")
                && !trace.getPath().startsWith("/naming/")) {
            // isRealtime, set by RpcTrace.launch and cleared by RpcTrace.suspend, chooses between
            // pushing to the trace pool and the static log call.
            if (RpcTrace.isRealtime)
                RpcTrace.getInstance().push(conn, trace, isRequest);
            else
                RpcTrace.log(conn,trace, isRequest);
        }
    }

    @Override
    public String toString() {
        return getSchema();
    }

    /**
     * One handler per incoming request. It carries the start time and the written response back to
     * handlePDU for tracing.
     */
    class RequestHandler {
        private SocketConnection conn;
        private RpcSocketPDU pdu;
        private long begin;
        /**
         * Stays null when no response is written: for ONEWAY or EVENT PDUs, a timed-out PDU, or a
         * failed write.
         */
        private RpcSocketPDU rsp = null;

        RequestHandler(SocketConnection conn, RpcSocketPDU pdu) {
            this.conn = conn;
            this.pdu = pdu;
        }

        /**
         * The steps run in order: optional trace, registry lookup, export check, execution. Each
         * refusal sends an error response and returns early.
         */
        public void handleRequest() throws Exception {
            String path = this.pdu.getPath();
            RpcMessage message = this.pdu.getMessage();
            try {
                if (log.isDebugEnabled()) {
                    this.begin = System.currentTimeMillis();
                    RpcSocketPDU trace = new RpcSocketPDU(pdu.getType(),
                            this.pdu.getPath(), this.pdu.getMessage().clone());
                    sendTrace(trace, conn, true);
                }

                // The registry item is found by the path together with the request's parameter
                // names, not by the path alone.
                RpcRegisterItem call = RpcRegister.instance()
                        .getItem(path, message.getParameterNames());
                if (call == null) {
                    responseException(new RpcErrorMethodNotFound(path));
                    if (log.isInfoEnabled()) {
                        // Builds a text such as "/a/b?x,y," from the path and the parameter names
                        // for the warning below.
                        StringBuilder sb = new StringBuilder(path + '?');
                        Set<String> names = message.getParameterNames();
                        for (String name : names) {
                            sb.append(name).append(",");
                        }
                        log.warn("rpc method not found: " + sb.toString());
                    }
                    return;
                }

                // A method that is not exported is refused only when it is called over a
                // restricted connector.
                if (call.notExported() && conn.getConnector().isRestricted()) {
                    responseException(new RpcErrorSecurity("RPC method not exported"));
                    log.warn("Method not exported: " + path);
                    return;
                }

                executeCall(call, path, message);
            } catch (InvocationTargetException ite) {
                Throwable cause = ite.getCause();
                if (cause instanceof OutOfMemoryError) {
                    throw (OutOfMemoryError) cause;
                } else if (cause instanceof AppError || cause instanceof RpcError) {
                    responseException(cause);
                } else if (cause != null) {
                    responseException(new RpcError(cause));
                } else {
                    responseException(new RpcError(ite));
                }
            } catch (RpcError e) {
                responseException(e);
            } catch (MDPError e) {
                responseException(e);
            } catch (Exception e) {
                // Any other exception becomes a generic RpcError, so the caller still gets a
                // reply.
                responseException(new RpcError(e));
            }
        }

        /**
         * The security check runs only on restricted connectors that have a registered checker. A
         * rejection throws and reaches handleRequest's catch blocks, and the context is closed
         * whether invoke succeeds or throws.
         */
        protected void executeCall(RpcRegisterItem call, String path, RpcMessage message)
                throws Exception {
            RpcContext rpcContext = new RpcContext(call.getMethod(), path, message);
            rpcContext.setClientID(conn.getClientID());
            rpcContext.setConnectionID(conn.getConnectionID());
            rpcContext.setClientAddress(conn.getRemoteAddress());
            try {
                if (conn.getConnector().isRestricted()
                        && RpcRegister.instance().hasSecurityChecker()) {
                    RpcRegister.instance().getSecurityChecker()
                            .checkSecurity(rpcContext);
                }

                call.invoke(message.getParameterMap(), rpcContext);
                // The method's result is read from the context after invoke; it is not a return
                // value.
                writeResponse(rpcContext.getResponseMessage());
            } finally {
                rpcContext.close();
            }
        }

        /**
         * Logs the error, then sends it as an error message to the caller.
         */
        void responseException(Throwable e) throws Exception {
            if (e instanceof AppError) {
                RpcSocketProtocolTCP.log.warn("", e);
            } else if (e instanceof RpcErrorMethodNotFound
                    && e.getMessage().startsWith("/balance/getFreeDS")) {
                RpcSocketProtocolTCP.log.warn("RpcErrorMethodNotFound : /balance/getFreeDS");
            } else {
                RpcSocketProtocolTCP.log.warn("Call RPC method failed", e);
            }
            RpcMessage exception = RpcMessage.getErrorMessage(e);
            RpcMessage message = this.pdu.getMessage();
            // Copying the request's message id lets the caller's handlePDU find its pending entry;
            // without an id the caller can match nothing.
            if (message != null && message.hasMessageId()) {
                exception.setMessageId(message.getMessageId());
            }
            writeResponse(exception);
        }

        void writeResponse(RpcMessage message) throws Exception {
            // ONEWAY and EVENT requests expect no reply, so both results and errors are discarded.
            if (pdu.getType() == RpcSocketPDU.ONEWAY
                    || pdu.getType() == RpcSocketPDU.EVENT)
                return;

            RpcSocketPDU responsePDU = new RpcSocketPDU(RpcSocketPDU.RESPONSE, "",
                    message);
            responsePDU.attach(pdu.getAttachment());
            // The timeout is checked after building the response, so a request that expired while
            // running is logged and gets no reply.
            if (pdu.isTimeout()) {
                log.error(String.format("reponse pdu, rpc pdu timeout path=%s", pdu.getPath()));
                return;
            }
            responsePDU.setCancelTime(pdu.getCancelTime());
            responsePDU.setPath(pdu.getPath());
            conn.writePDU(responsePDU);
            // rsp is set only after writePDU returns, so a write that throws leaves it null.
            rsp = responsePDU;
        }
    }

    /**
     * Example with a limit of 2: the first connection stores 1 and the second stores 2, both
     * accepted; the third computes 3, is refused, and the stored count stays 2.
     */
    boolean verifyConnectionCount(String clientIp) {
        Integer clientCount = 0;
        synchronized (clientManeger) {
            clientCount = clientManeger.get(clientIp);
            if (clientCount == null) {
                clientCount = 1;
                clientManeger.put(clientIp, clientCount);
                return true;
            }

            clientCount++;
            if (clientCount <= RpcUtil.getMaxClientCount()) {
                clientManeger.put(clientIp, clientCount);
                return true;
            }
            return false;
        }
    }

    public Map<String, Integer> getClientManeger() {
        return clientManeger;
    }

    @Override
    public void handleAccepted(SocketConnection conn) throws IOException {
        log.warn(String.format("rpc handleAccepted start from address(%s:%s)",
                conn.getRemoteAddress(), conn.getRemotePort()));
        // The accept timeout applies only during the handshake; each successful branch switches to
        // the RPC timeout.
        conn.setSoTimeout(RpcUtil.getAcceptTimeout());
        if (conn.isSSLConnection()) {
            int retVal;
            boolean waiting = true;
            while (waiting) {
                SSLSocketInputStream inputStream = (SSLSocketInputStream)conn.getInputStream();
                retVal = inputStream.doRead();
                if (retVal > 0) {
                    waiting = false;
                } else if (retVal == -1) {
                    throw new IOException("input closed");
                }
            }
        }
        DataInputStream input = new DataInputStream(conn.getInputStream());
        DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        
        // The first int is either a version tag or the length of the magic word that follows.
        int len = input.readInt();
        if (len == VERSIONYY_TAG) { // new client
            conn.setClientSupportCompress(true);
            handleAcceptYTag(conn, input, output);
            return;
        } else if (len == VERSIONY_TAG) {
            handleAcceptYTag(conn, input, output);
            return;
        }

        // Old framing is set before the remaining tags are checked, so the magic-word path also
        // uses it.
        conn.setUseOldProtocal(true);
        if (len == VERSIONXX_TAG) { // old compress client.
            conn.setClientSupportCompress(true);
            // An old client expects only the server start time back, and the handshake ends there.
            output.writeLong(NioTool.getStartTime());
            closeIOStream(input, output);
            conn.setSoTimeout(RpcUtil.getRPCTimeout());
            log.warn(String.format(
                    "rpc handleAccepted end from address(%s:%s)",
                    conn.getRemoteAddress(), conn.getRemotePort()));
            return;
        } else if (len == VERSIONX_TAG) { // old version 0xx
            output.writeLong(NioTool.getStartTime());
            closeIOStream(input, output);
            conn.setSoTimeout(RpcUtil.getRPCTimeout());
            log.warn(String.format(
                    "rpc handleAccepted end from address(%s:%s)",
                    conn.getRemoteAddress(), conn.getRemotePort()));
            return;
        } else if (len > MAX_PATH_LENGTH) {
            throw new IOException(
                    "Invalid connection, magic word too long.");
        }

        byte[] buffer = new byte[len];
        input.readFully(buffer);
        // The bytes are decoded with the platform default charset before being compared with the
        // fixed verification string.
        String magic = new String(buffer);
        Socket socket = conn.getSocketChannel().socket();
        
        String clientIp = socket.getInetAddress()
                .getHostAddress();
        String verification = "magic:iMAP";
        if (verification.equals(magic)) {
            // Only connections with the matching magic word are counted; a refusal throws, so the
            // connection fails its handshake.
            if (!verifyConnectionCount(clientIp)) {
                log.error(clientIp + " connection count has been exceed the max limit "
                        + RpcUtil.getMaxClientCount());
                throw new IOException(
                        "exceed max connection limit");
            } else {
                // The client sends its id next; the server echoes it and then sends its start
                // time, both as longs.
                long clientID = input.readLong();
                conn.setClientID(clientID);

                conn.setSoTimeout(RpcUtil.getRPCTimeout());
                /*
                 * Send client ID and server start time back to the client
                 */
                output.writeLong(clientID);
                output.writeLong(NioTool.getStartTime());
                output.flush();
                // DataInputStream and DataOutputStream close calls also close the streams they
                // wrap, which here are the connection's streams.
                closeIOStream(input, output);
                log.warn(String.format(
                        "rpc handleAccepted end from address(%s:%s)",
                        conn.getRemoteAddress(), conn.getRemotePort()));
                return;
            }
        } else {
            log.error("unknow magic word, closing connection from "
                    + clientIp);
            throw new IOException(
                    "unknow magic word");
        }
    }

    /**
     * The long after a Y tag is either the R3 flag, for a new client, or the client id, for an old
     * one. New clients get the flag echoed back, which handleConnected checks before the hello
     * exchange.
     */
    private void handleAcceptYTag(SocketConnection conn,
            DataInputStream input, DataOutputStream output) throws IOException {
        long clientR3Flag = input.readLong();
        if (!VersionUtil.isProtocalAfterR3(clientR3Flag)) {
            handleOldClientHello(conn, output, clientR3Flag);
        } else {
            output.writeLong(VersionUtil.R3_FLAG);
            output.flush();
            handleClientHello(conn);
        }
        closeIOStream(input, output);
        conn.setSoTimeout(RpcUtil.getRPCTimeout());
        log.warn(String.format("rpc handleAccepted end from address(%s:%s)",
                conn.getRemoteAddress(), conn.getRemotePort()));
    }

    /**
     * An old client gets only the server start time; its id came in place of the flag.
     */
    private void handleOldClientHello(SocketConnection conn,
            DataOutputStream output, long clientId) throws IOException {
        log.warn("handle old client hello, communicate with old protocol."
                + conn);
        conn.setUseOldProtocal(true);
        
        conn.setClientID(clientId);
        output.writeLong(NioTool.getStartTime());
        output.flush();
    }

    /**
     * The server opens the object input first because that constructor blocks until the client's
     * stream header arrives with the client's flushed hello. A class not in the allowed set raises
     * InvalidClassException, which propagates; a class that cannot be found becomes an
     * IOException.
     */
    private void handleClientHello(SocketConnection conn) throws IOException {
        ObjectInputStream input = new HelloInputStream(conn.getInputStream());
        ObjectOutputStream output = new ObjectOutputStream(conn.getOutputStream());
        ClientHello clientHello = null;
        try {
            clientHello = ((ClientHello) input.readObject());
        } catch (ClassNotFoundException e) {
            log.error("read client hello fail" + conn);
            throw new IOException("read client hello fail");
        }

        ServerHello serverHello = new ServerHello();
        // On a version mismatch the server still replies, but it attaches upgrade info; the client
        // then throws RpcErrorVerUnMatch on its own check.
        if (!VersionUtil.checkVersion(clientHello.getVersion())) {
            log.warn("peer version unmatch, set the upgrade info." + conn);
            serverHello.setUpgradeInfo(RpcRegister.instance().getRpcUpgradeHandler().getUpgradeInfo());
        }
        output.writeObject(serverHello);
        output.flush();

        conn.setUseOldProtocal(false);
        conn.setClientID(clientHello.getClientId());
    }

    /**
     * Each stream is closed on its own; a failure is logged and not thrown, and null streams are
     * skipped.
     */
    private void closeIOStream(DataInputStream input, DataOutputStream output)
            throws IOException {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                log.error("", e);
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                log.error("", e);
            }
        }
    }

    /** Reads a peer's hello: a class outside HELLO_CLASSES ends the read before it is built. */
    private static class HelloInputStream extends ObjectInputStream {
        HelloInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // desc.getName() uses the same form as Class.getName(), array names included, so the
            // set's entries match directly.
            if (!HELLO_CLASSES.contains(desc.getName())) {
                throw new InvalidClassException(desc.getName(), "not a handshake class");
            }
            return super.resolveClass(desc);
        }
    }
}
