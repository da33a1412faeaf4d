/*
 * Implements the "mdp" or "mdps" socket protocol: it registers on connect, runs a heartbeat, reads
 * framed messages, routes them, and writes requests and responses. A frame is a MessageHeader
 * followed by contentLength body bytes. Responses complete the pending request keyed by cmdHandle,
 * while requests and control messages go to ServiceManager. Outgoing requests for a process
 * registered in this JVM are handed back to the connection instead of the socket. A service-name
 * table is filled from naming responses, a fixed entry and configured services, and is used to
 * resolve named request paths. readPDU and writePDU use register and socketChannel, which exist
 * only after handleConnected succeeds.
 */
package com.beldatra.base.rpc.mdp;

import com.beldatra.base.framework.FrameInformationManager;
import com.beldatra.base.rpc.Compress;
import com.beldatra.base.rpc.RpcUtil;
import com.beldatra.base.rpc.nio.ISocketPDU;
import com.beldatra.base.rpc.nio.ISocketProtocol;
import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.external.dsf.base.rpc.mdp.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketProtocolMDP implements ISocketProtocol {
    private static Log log = LogFactory.getLog(SocketProtocolMDP.class);
    private static final Object lock = new Object();

    private static final String MDP = "mdp";
    private static final String MDPS = "mdps";

    /**
     * Passed to Timer.schedule as both the initial delay and the period, in milliseconds.
     */
    private static final int SAHKE_HAND_INTERVAL = 30000;

    private static final char DEFAULT_LOCAL_PID = 9999;

    private static final char MDP_DESKTOP_ID = 0;

    /**
     * One static Timer serves every instance, so all heartbeat tasks run on its single background
     * thread.
     */
    private static Timer timer = new Timer();

    private boolean isSSL = false;

    /**
     * Keyed by the cmdHandle a response carries. Entries leave when their response arrives, and
     * close clears the rest.
     */
    private Map<Character, MDPPendingRequest> pendingRequests = new ConcurrentHashMap<Character, MDPPendingRequest>();

    private MDPRegister register;
    private char localPID;

    private TimerTask shakeHandTask;

    private SocketChannel socketChannel;
    private OutputStream outputStream;

    /**
     * Maps service name to its ids. The map also serves as the monitor through which getNaming
     * waits and updateNaming notifies.
     */
    private Map<String, MDPName> naming = new ConcurrentHashMap<String, MDPName>();

    private SocketConnection connection;

    /**
     * Refreshed only on connect and on heartbeat answers; ShakeHandTask closes the connection when
     * it grows too old.
     */
    private long lastReadTime = System.currentTimeMillis();

    private static final String MDP_NAMING_KEY = "MDP naming";

    SocketProtocolMDP(boolean isSSL) {
        this.isSSL = isSSL;
        localPID = getProcID();
    }

    /**
     * The first path segment is the local pid: "/120/x" gives 120. Any parse failure becomes an
     * IllegalArgumentException.
     */
    SocketProtocolMDP(URI uri, boolean isSSL) {
        try {
            this.isSSL = isSSL;
            localPID = parsePID(uri.getPath());
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Invalid MDP connector, local PID not found: " + uri);
        }
    }

    /**
     * The cast keeps the low 16 bits. A missing or invalid property yields 9999.
     */
    private char getProcID() {
        try {
            String procID = System.getProperty("procID");
            return (char) Integer.parseInt(procID);
        } catch (Exception e) {
            return DEFAULT_LOCAL_PID;
        }
    }


    /**
     * For "/120/3", end is 4 and the result is 120. For "/120" there is no second slash, so end is
     * the path length.
     */
    char parsePID(String path) {
        int end = path.indexOf('/', 1);
        if (end == -1) {
            end = path.length();
        }
        return (char) Integer.parseInt(path.substring(1, end));
    }

    /**
     * Accepts "/pid/module/cmd" or "/serviceName/cmd". "/120/3/7" splits into "", "120", "3", "7"
     * and sets pid 120, module 3, command 7. "/Svc/7" fails the number parse, looks up Svc and
     * sets command 7. A null or empty path leaves the header untouched.
     */
    void setCdrRequestReceiver(String path, MessageHeader header) {
        if (path == null || path.length() == 0) {
            return;
        }

        // Cleared first, so a service name missing from the table leaves receiver pid and module
        // at 0 instead of earlier values.
        header.receiverProcID = 0;
        header.receiverModule = 0;
        header.cmdCode = 0;

        String[] ids = path.split("/");
        try {
            header.receiverProcID = (char) Integer.parseInt(ids[1]);
        } catch (NumberFormatException e) {
            // the path names a service instead of a numeric process id
            MDPName name = getNaming(ids[1]);
            if (name != null) {
                header.receiverProcID = name.pid;
                header.receiverModule = name.mid;
                header.receiverProcHandle = name.handleId;
            }

            header.cmdCode = Integer.parseInt(ids[2]);
            return;
        }
        header.receiverModule = (byte) Integer.parseInt(ids[2]);
        header.cmdCode = Integer.parseInt(ids[3]);
    }

    /**
     * Builds the path from the receiver fields, for PDUs read from the socket.
     */
    private String headerToPath(MessageHeader header) {
        return "/" + (int) header.receiverProcID +
                "/" + header.receiverModule + "/" +
                header.cmdCode;
    }

    public String getSchema() {
        if (isSSL) {
            return MDPS;
        }
        return MDP;
    }

    public String getPrefixPath() {
        return '/' + String.valueOf((int) localPID);
    }

    public boolean willHandleConnected() {
        return true;
    }

    /**
     * A failed registration fails the connect: register is reset so the next connect rebuilds it,
     * and no heartbeat is scheduled. Each successful connect schedules a new heartbeat task, which
     * close cancels.
     */
    public synchronized void handleConnected(SocketConnection conn)
            throws IOException {
        try {
            // Created only when null. close and a failed registration both null it, so a new
            // connection's streams are picked up.
            if (register == null) {
                register = new MDPRegister(conn.getSocketChannel(),
                        conn.getInputStream(),
                        conn.getOutputStream(),
                        MDP_DESKTOP_ID,
                        localPID);
            }
            register.doRegister();
            socketChannel = conn.getSocketChannel();
            outputStream = conn.getOutputStream();
            connection = conn;
            // Reset so the read timeout is measured from this connect, not from reads on an
            // earlier connection.
            lastReadTime = System.currentTimeMillis();
            shakeHandTask = new ShakeHandTask();
            timer.schedule(shakeHandTask, SAHKE_HAND_INTERVAL, SAHKE_HAND_INTERVAL);
        } catch (Exception e) {
            register = null;
            throw new IOException("MDP register failed", e);
        }
    }

    /**
     * Sends a header-only type 10 request. It locks on socketChannel, as frame writes do, which is
     * set only after handleConnected succeeds.
     */
    void sendNamingRequest(SocketChannel socketChannel, OutputStream outputStream) throws IOException {
        // Only the header is written; the request has no body.
        MessageHeader header = new MessageHeader();
        header.msgType = MessageType.MSG_GETRESOURCE;
        log.info("send naming request,type is" + header.msgType);

        synchronized (socketChannel) {
            header.writeTo(new DataOutputStream(outputStream));
            outputStream.flush();
        }
    }

    /**
     * Cancels all pending requests so their waiters are released, and stops the heartbeat. It
     * nulls register so the next connect registers afresh.
     */
    public void close(SocketConnection conn) {
        for (MDPPendingRequest request : pendingRequests.values()) {
            request.cancel();
        }
        pendingRequests.clear();

        if (shakeHandTask != null) {
            shakeHandTask.cancel();
            shakeHandTask = null;
        }
        register = null;
    }

    /**
     * Returns a PDU only for the six data-carrying types. Heartbeat answers, naming responses and
     * unknown types consume their body and yield null.
     */
    public final ISocketPDU readPDU(SocketConnection conn) throws Exception {
        DataInputStream input = new DataInputStream(conn.getInputStream());

        MessageHeader header = new MessageHeader();
        header.readFrom(input);
        if (header.msgType == MessageType.RESPONSENOTBROADCAST
                || header.msgType == MessageType.MSG_DISPFAIL_RSP
                || header.msgType == MessageType.REQUESTNOTBROADCAST
                || header.msgType == MessageType.REQUESTBROADCAST
                || header.msgType == MessageType.QUERY_STATE
                || header.msgType == MessageType.EXIT) {
            // Checked before allocating the buffer, so an oversized length fails with IOException
            // instead of allocating it.
            if (header.contentLength > register.getMaxMessageLength()) {
                throw new IOException(
                        "MDP content length "
                                + header.contentLength
                                + " larger than registered " + register.getMaxMessageLength());
            }

            byte[] data = new byte[header.contentLength];
            input.readFully(data);
            if (header.isCompressData()) {
                data = Compress.uncompressMsgDate(data);
            }

            return new MDPSocketPDU(headerToPath(header), header, data);
        } else {
            if (header.msgType == MessageType.SENDANSWERFRAME) {
                lastReadTime = System.currentTimeMillis();
                // The body of a heartbeat answer is discarded; only the arrival time matters.
                input.skip(header.contentLength);
                return null;
            } else if (header.msgType == MessageType.MSG_GETRESOURCE) {
                if (header.contentLength > register.getMaxMessageLength()) {
                    throw new IOException(
                            "MDP content length "
                                    + header.contentLength
                                    + " larger than registered " + register.getMaxMessageLength());
                }

                byte[] data = new byte[header.contentLength];
                input.readFully(data);
                if (header.isCompressData()) {
                    data = Compress.decompress(data);
                }

                updateNaming(data);

                return null;
            } else {
                input.skip(header.contentLength);
                log.warn("MDP message ignored, type:" + header.msgType);
            }
        }

        return null;
    }

    /**
     * Each record holds a char pid, a char handle, a char whose low byte is the module, then a
     * short length with the type bytes and a short length with the name bytes. Records repeat
     * until no bytes remain, and the strings use the platform default charset. The table is
     * cleared first. The finally block adds configured services and wakes getNaming waiters even
     * when parsing throws.
     */
    private void updateNaming(byte[] data) throws IOException {
        DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
        char procID = 0;
        char handleID = 0;
        byte moduleID = 0;
        String serviceType = null;
        String serviceName = null;
        synchronized (naming) {
            naming.clear();
            try {
                StringBuilder strbuf = new StringBuilder();
                while (dataIn.available() > 0) {
                    procID = dataIn.readChar();
                    handleID = dataIn.readChar();
                    moduleID = (byte) dataIn.readChar();
                    short typelength = dataIn.readShort();
                    byte[] typebuf = new byte[typelength];
                    dataIn.readFully(typebuf);
                    serviceType = new String(typebuf);
                    short serviceNamelength = dataIn.readShort();
                    byte[] namebuf = new byte[serviceNamelength];
                    dataIn.readFully(namebuf);
                    serviceName = new String(namebuf);

                    naming.put(serviceName, new MDPName(procID,
                            handleID,
                            moduleID,
                            serviceType));
                    strbuf.append("pid = ").append((int) procID).append(", mid = ").
                            append(moduleID).append(", handleID = ").append((int) handleID).
                            append(", servicename = ").append(serviceName).
                            append(", servicetype = ").append(serviceType).append("\n");
                }

                // Put after the parsed records, so this fixed entry replaces a parsed one of the
                // same name. addService then runs last, so configured services override both.
                addSysdService();
                log.warn("naming:" + strbuf.toString());
            } finally {
                addService();
                naming.notifyAll();
            }
        }
    }

    private void addSysdService() {
        char sysdProcID = 65;
        byte sysdModuleID = -9;
        char sysdHandleID = 1;
        naming.put("SystemAgent0101", new MDPName(sysdProcID,
                sysdHandleID,
                sysdModuleID,
                "SystemAgent"));
    }

    private void addService() {
        Map<String, MDPName> tmpNaming = getService();
        for (Map.Entry<String, MDPName> entry : tmpNaming.entrySet()) {
            naming.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Services configured in the imap.ds.mrb.service system property.
     */
    public static Map<String, MDPName> getService() {
        // The property holds comma-separated "name:pid:module:type" items: "Svc:120:3:T" gives pid
        // 120, handle 0, module 3. Fewer than four fields throw ArrayIndexOutOfBoundsException,
        // and non-numeric ids throw NumberFormatException. An unset property gives an empty map,
        // and each call builds a new map.
        Map<String, MDPName> tmpNaming = new ConcurrentHashMap<String, MDPName>();
        char procID = 0;
        char handleID = 0;
        byte moduleID = 0;
        String serviceType = null;
        String serviceName = null;
        String mrbservices = System.getProperty("imap.ds.mrb.service");
        if (null != mrbservices) {
            String[] services = mrbservices.split(",");
            for (int i = 0; i < services.length; i++) {
                String[] item = services[i].split(":");
                for (int j = 0; j < item.length; j++) {
                    serviceName = item[0];
                    procID = (char) Integer.parseInt(item[1]);
                    handleID = 0;
                    moduleID = (byte) Integer.parseInt(item[2]);
                    serviceType = item[3];

                    tmpNaming.put(serviceName, new MDPName(procID,
                            handleID,
                            moduleID,
                            serviceType));
                }
            }
        }
        return tmpNaming;
    }

    public Map<String, MDPName> getNaming() {
        return naming;
    }

    /**
     * While the table is empty, it makes up to three attempts: each sends a naming request and
     * waits up to 60 seconds. wait releases the monitor so updateNaming can fill the table and
     * notify. If the table is still empty after three attempts, the JVM exits. Once the table is
     * non-empty, an unknown name returns null.
     */
    private MDPName getNaming(String serviceName) {
        int tryCount = 3;
        synchronized (naming) {
            while (naming.isEmpty() && tryCount > 0) {
                tryCount--;

                try {
                    sendNamingRequest(socketChannel, outputStream);
                    naming.wait(60000);
                    log.info("getnaming result,the count is" + naming.size());
                } catch (InterruptedException e) {
                } catch (IOException e) {
                    log.info("Send query name resource request error on times " + tryCount);
                } catch (Exception e) {
                    log.error(tryCount, e);
                }
            }
            if (naming.isEmpty() && tryCount <= 0) {
                log.error("Query MDP naming failed. System must exit.");
                FrameInformationManager.getInstance().record(MDP_NAMING_KEY, "Checking whether MDP naming is standby", false);
                FrameInformationManager.printInfo();
                System.exit(-1);
            }
            return naming.get(serviceName);
        }
    }


    /**
     * Responses complete pending requests. Exit and query-state go to ServiceManager.handleMDP,
     * and broadcast responses are dropped. Requests without an appendix go to handleMSG when ASN
     * or handleMDP when CDR, and a request that is neither is dropped without a log.
     */
    public void handlePDU(SocketConnection conn, ISocketPDU socketPDU)
            throws Exception
    {
        MDPSocketPDU pdu = (MDPSocketPDU) socketPDU;
        MessageHeader header = pdu.getHeader();

        if (header.msgType == MessageType.RESPONSENOTBROADCAST
                || header.msgType == MessageType.MSG_DISPFAIL_RSP) {
            char mid = header.cmdHandle;
            // Removed rather than read, so each response completes at most one waiter; late or
            // duplicate responses are only logged.
            MDPPendingRequest pendingRequest = pendingRequests.remove(Character.valueOf(mid));
            if (pendingRequest != null) {
                pendingRequest.setResponse(pdu);
            } else {
                log.warn("Response ignored: " + pdu + ", mid=" + mid);
            }
        } else if (header.msgType == MessageType.EXIT
                || header.msgType == MessageType.QUERY_STATE) {
            ServiceManager.handleMDP(conn, pdu);
        } else if (header.msgType == MessageType.RESPONSEBROADCAST) {
            return;
        } else if (header.msgType != MessageType.REQUESTNOTBROADCAST && header.msgType != MessageType.REQUESTBROADCAST) {
            log.warn("Unexpected MDP message type :" + header.msgType);
            return;
        } else {
            if (header.hasAppendix) {
                log.warn("Ignored MDP PDU, pdu has Appendix(token) :" + pdu);
                return;
            } else {
                if (
                        header.isAsnRequest()) {
                    ServiceManager.handleMSG(conn, pdu);
                } else if (header.isCdrRequest()) {
                    ServiceManager.handleMDP(conn, pdu);
                }
            }
        }
    }

    public void handleAccepted(SocketConnection conn) throws IOException {
        // do nothing
    }

    public void handleError(SocketConnection conn, ISocketPDU socketPDU,
                            int errorCode) throws Exception {
        log.error("mdp error, may be queue is full");
    }

    public final void writePDU(SocketConnection conn, ISocketPDU socketPDU)
            throws IOException {

        MDPSocketPDU pdu = (MDPSocketPDU) socketPDU;
        MessageHeader header = pdu.getHeader();
        if (log.isDebugEnabled()) {
            log.debug("msgType: " + header.msgType);
        }
        // Every outgoing frame takes its sender ids from register, which must come from a
        // successful connect.
        header.senderProcID = register.getProcessID();
        header.senderDeskID = register.getDesktopID();
        header.senderProcHandle = register.getInstanceID();

        // Receiver fields come from the request header that ServiceManager.convertPDU attached.
        if (header.msgType == MessageType.RESPONSENOTBROADCAST) {
            MessageHeader reqHeader = (MessageHeader) pdu.getAttachment();

            header.receiverProcID = reqHeader.senderProcID;
            header.receiverModule = reqHeader.senderModule;
            header.receiverDeskID = reqHeader.senderDeskID;
            header.receiverProcHandle = reqHeader.senderProcHandle;

            header.cmdCode = reqHeader.cmdCode;
            header.cmdHandle = reqHeader.senderCmdHandle;
            byte[] body = pdu.getMessage();
            header.contentLength = body.length;
            // Frames are written under the socketChannel monitor, the same one sendNamingRequest
            // uses, so frames from different threads do not interleave.
            synchronized (socketChannel) {
                DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                header.writeTo(output);
                output.write(body);
                output.flush();
            }
        } else {
            //sending request message
            setCdrRequestReceiver(pdu.getPath(), header);
            byte[] body = pdu.getMessage();
            header.contentLength = body.length;
            int procID = header.receiverProcID;
            // For a target with a local handler, the flagged copy goes to conn.handlePDU.
            // MDPSocketHandler then sees localMrbFlag and returns its reply the same way, and
            // exceptions are only logged.
            boolean isContained = ServiceManager.isContainProcid(procID);
            if (isContained) {
                header.localMrbFlag = true;
                try {
                    conn.handlePDU(new MDPSocketPDU(pdu.getPath(), header, body));
                } catch (Exception e) {
                    log.warn("handle mdp data Exception", e);
                }

            } else {
                synchronized (socketChannel) {
                    OutputStream os = conn.getOutputStream();
                    DataOutputStream output = new DataOutputStream(os);
                    header.writeTo(output);
                    output.write(body);
                    os.flush();
                }
            }
        }
    }


    /**
     * Returns the live map, not a copy.
     */
    public Map<Character, MDPPendingRequest> getRequsetPendings() {
        return pendingRequests;
    }

    public boolean willHandleAccepted() {
        return false;
    }

    public String toString() {
        return getSchema();
    }

    /**
     * Holds the ids for one service; the serviceType argument is not stored.
     */
    public static class MDPName {
        char pid;
        byte mid;
        char handleId;

        MDPName(char pid, char hid, byte mid, String serviceType) {
            this.pid = pid;
            this.mid = mid;
            this.handleId = hid;
        }
    }

    /**
     * On each tick, a connected link with no heartbeat answer within RpcUtil.getMRBReadTimeOut is
     * closed. Otherwise a heartbeat is sent, and any exception closes the connection.
     */
    class ShakeHandTask extends TimerTask {
        public void run() {
            try {
                if (connection.isConnected()
                        && (System.currentTimeMillis() - lastReadTime) > RpcUtil.getMRBReadTimeOut()) {
                    connection.close(new IOException("MDP read timeout"));
                    return;
                }

                // register is null after close or a failed registration, and then no heartbeat is
                // sent.
                if (register != null) {
                    ISocketPDU pdu = register.getHeartBeatPDU();
                    connection.writePDU(pdu);
                }
            } catch (Exception e) {
                log.error("send MDP shake hand failed.", e);
                try {
                    connection.close(new IOException("MDP shake hand failed"));
                } catch (Exception ee) {
                    log.error("", ee);
                }
            }
        }
    }
}
