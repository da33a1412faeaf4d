/*
 * Routes incoming MDP requests to handlers registered by process id, and incoming messages to
 * listeners registered by command code. Both registries are static concurrent maps, so every
 * ServiceManager instance shares them, including the short-lived ones the static dispatch methods
 * create. handleMDP queues an MDPSocketHandler on the server task pool. That handler looks up the
 * receiver's handler, runs it and builds a reply with sender and receiver swapped, then either
 * feeds the reply back into the connection or writes it to the socket. handleMSG copies the
 * listener set under its lock and queues one MSGHandler per listener on the message pool.
 */
package com.beldatra.base.rpc.mdp;

import com.beldatra.base.rpc.msg.IMSGListener;
import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.base.rpc.nio.ThreadPoolManager;
import com.beldatra.external.dsf.base.rpc.mdp.ErrorCode;
import com.beldatra.external.dsf.base.rpc.mdp.MessageHeader;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceManager {
    /**
     * Every instantiation re-reads the procID system property into the static DEFAULT_LOCAL_PID,
     * including the instances made for each dispatched task. If the property is missing or not an
     * integer, the error is logged and the previous value stays, which is initially 9999.
     */
    public ServiceManager() {
        try {
            String procID = System.getProperty("procID");
            DEFAULT_LOCAL_PID = Integer.parseInt(procID);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private static Log log = LogFactory.getLog(ServiceManager.class);

    private static int DEFAULT_TIMEOUT = 30000;
    /**
     * Keyed by process id. Static, so handlers registered through any instance are visible to all
     * of them.
     */
    private static Map<Integer, IMDPHandle> serviceHandlerMap = new ConcurrentHashMap<Integer, IMDPHandle>();
    /**
     * Keyed by command code. The inner sets are plain HashSets, so they are read and changed only
     * while holding the msgListenerMap monitor.
     */
    private static Map<Integer, Set<IMSGListener>> msgListenerMap = new ConcurrentHashMap<Integer, Set<IMSGListener>>();
    private static int DEFAULT_LOCAL_PID = 9999;

    public Map<Integer, IMDPHandle> getServiceHandlerMap() {
        return serviceHandlerMap;
    }

    public Map<Integer, Set<IMSGListener>> getMsgListenerMap() {
        return msgListenerMap;
    }

    /**
     * The path is registered before the handler is stored, so if registerService throws, no
     * handler is recorded.
     */
    public void register(MDP mdp, int procid, IMDPHandle mdphandler)
            throws Exception {
        registerService(mdp, procid);
        synchronized (serviceHandlerMap) {
            serviceHandlerMap.put(procid, mdphandler);
        }
    }

    /**
     * The path is "/" plus the id: procid 120 gives "/120".
     */
    protected synchronized void registerService(MDP mdp, int procid)
            throws Exception {
        String registerPath = "/" + procid;
        mdp.registerService(registerPath, DEFAULT_TIMEOUT);
    }


    /**
     * When registerService is false, the default local pid path is registered with mdp first; when
     * true, no path is registered here. The set ignores a listener already present for the same
     * command code.
     */
    public void registerMSGListener(MDP mdp, int cmdCode, IMSGListener msgListener, boolean registerService)
            throws Exception {
        if (!registerService) {
            registerService(mdp, DEFAULT_LOCAL_PID);
        }
        synchronized (msgListenerMap) {
            if (msgListenerMap.containsKey(cmdCode)) {
                Set<IMSGListener> msgListenerSet = msgListenerMap.get(cmdCode);
                if (!msgListenerSet.contains(msgListener)) {
                    msgListenerSet.add(msgListener);
                }
            } else {
                Set<IMSGListener> msgListenerSet = new HashSet<IMSGListener>();
                msgListenerSet.add(msgListener);
                msgListenerMap.put(cmdCode, msgListenerSet);
            }
        }
    }

    /**
     * An unknown command code does nothing, and an emptied set stays in the map.
     */
    public void unRegisterMSGListener(int cmdCode, IMSGListener msgListener) {
        synchronized (msgListenerMap) {
            if (msgListenerMap.containsKey(cmdCode)) {
                Set<IMSGListener> msgListenerSet = msgListenerMap.get(cmdCode);
                msgListenerSet.remove(msgListener);
            }
        }
    }


    /**
     * The name is resolved only against the configured services from SocketProtocolMDP.getService,
     * not the naming table received over the connection. An unknown name throws.
     */
    public void register(MDP mdp, String serviceName, IMDPHandle mdphandler)
            throws Exception {
        int procid = 0;
        SocketProtocolMDP.MDPName name = SocketProtocolMDP.getService().get(serviceName);
        if (name != null) {
            procid = name.pid;
            register(mdp, procid, mdphandler);
        } else {
            throw new Exception("register " + serviceName
                    + " failed, please check the imap.ds.mrb.service item in the instance cfg file.");
        }
    }

    /**
     * Process id 0 is ignored. The path is unregistered before the handler is removed, so if
     * unRegisterService throws, the handler stays.
     */
    public void unRegister(MDP mdp, int procid) throws Exception {
        if (0 != procid) {
            String registerPath = "/" + procid;
            mdp.unRegisterService(registerPath);
            synchronized (serviceHandlerMap) {
                serviceHandlerMap.remove(procid);
            }
        }
    }

    /**
     * An unknown name is only logged as a warning; nothing is thrown.
     */
    public void unRegister(MDP mdp, String serviceName) throws Exception {

        int procid = 0;
        SocketProtocolMDP.MDPName name = SocketProtocolMDP.getService().get(serviceName);
        if (name != null) {
            procid = name.pid;
            if (procid != 0) {
                unRegister(mdp, procid);
            }
        } else {
            log.warn("register "
                    + serviceName
                    + " failed",
                    new Exception(
                            " please check the imap.ds.mrb.service item in the instance cfg file."));
        }
    }

    /**
     * If the pool refuses the task, the request is dropped with only a log entry and no reply is
     * sent.
     */
    static void handleMDP(SocketConnection conn, MDPSocketPDU pdu)
            throws Exception {
        if (!ThreadPoolManager.getInstance().getMrbServerTaskThreadPool().dispatch(new ServiceManager().new MDPSocketHandler(
                conn, pdu))) {
            log.error("em error, may be queue is full");
        }
    }

    /**
     * The set is copied inside the lock, so listeners are dispatched outside it and concurrent
     * register or unregister calls cannot disturb the iteration. With no listeners nothing
     * happens, and refused dispatches are not reported.
     */
    static void handleMSG(SocketConnection conn, MDPSocketPDU pdu)
            throws Exception {
        MessageHeader header = pdu.getHeader();
        int cmdCode = header.cmdCode;
        Set<IMSGListener> msgListenerSet = null;
        synchronized (msgListenerMap) {
            msgListenerSet = msgListenerMap.get(cmdCode);
            if (msgListenerSet != null) {
                msgListenerSet = new HashSet<IMSGListener>(msgListenerSet);
            }
        }
        if (msgListenerSet != null) {
            for (IMSGListener msgListener : msgListenerSet) {
                ThreadPoolManager.getInstance().getMSGTaskThreadPool().dispatch(new ServiceManager().new MSGHandler(
                        msgListener, pdu));
            }
        }
    }

    /**
     * Used by SocketProtocolMDP.writePDU to decide whether a request is delivered inside this
     * process.
     */
    static boolean isContainProcid(int procid) {
        return serviceHandlerMap.containsKey(procid);
    }

    /**
     * cmdHandle takes the request's senderCmdHandle, which SocketProtocolMDP.handlePDU uses as the
     * pendingRequests key on the requesting side. errCode comes from the request header, where
     * handle() records failures. The request header is attached so writePDU can read the original
     * sender.
     */
    private MDPSocketPDU convertPDU(byte[] data,
                                    MessageHeader requestHeader) {

        MessageHeader header = new MessageHeader();
        header.msgType = MessageType.RESPONSENOTBROADCAST;

        header.senderProcID = requestHeader.receiverProcID;
        header.senderModule = requestHeader.receiverModule;
        header.senderDeskID = requestHeader.receiverDeskID;
        header.senderProcHandle = requestHeader.receiverProcHandle;

        header.receiverProcID = requestHeader.senderProcID;
        header.receiverModule = requestHeader.senderModule;
        header.receiverDeskID = requestHeader.senderDeskID;
        header.receiverProcHandle = requestHeader.senderProcHandle;

        header.cmdCode = requestHeader.cmdCode;
        header.cmdHandle = requestHeader.senderCmdHandle;
        header.errCode = requestHeader.errCode;
        header.reserved = requestHeader.reserved;


        // Built from the request's sender: sender 120, module 3, command 7 gives "/120/3/7".
        String path = headerToPath(requestHeader);

        MDPSocketPDU pdu = new MDPSocketPDU(path, header, data);
        pdu.attach(requestHeader);

        return pdu;
    }

    private String headerToPath(MessageHeader header) {
        return "/" + (int) header.senderProcID +
                "/" + header.senderModule + "/" +
                header.cmdCode;
    }

    /**
     * Processes one request on a pool thread; run logs any exception from handle.
     */
    class MDPSocketHandler implements Runnable {
        private SocketConnection conn;
        private MDPSocketPDU pdu;

        MDPSocketHandler(SocketConnection conn, MDPSocketPDU pdu) {
            this.conn = conn;
            this.pdu = pdu;
        }

        public void run() {
            try {
                handle();
            } catch (Exception e) {
                log.error("", e);
            }
        }

        /**
         * Types 9 and 21 pass the type as the command code with null arguments. Other types are
         * handed to the MSG listeners, unanswered, when addressed to the default local pid. Otherwise a reply is
         * always sent: empty body with errCode 3 when no handler exists, or errCode 4 when the
         * handler throws. errCode is set on the request header before convertPDU copies it.
         */
        public void handle() throws Exception {
            MessageHeader header = pdu.getHeader();
            int cmdCode = 0;
            int procid = header.receiverProcID;
            byte[] inArgs = null;
            // message types 9 and 21 are dispatched by their type instead of a command code
            if (header.msgType == MessageType.EXIT || header.msgType == MessageType.QUERY_STATE) {
                cmdCode = header.msgType;
            } else {
                cmdCode = header.cmdCode;
                if (procid == DEFAULT_LOCAL_PID) {
                    handleMSG(conn, pdu); // the MSG pid (registerMSGListener): MRB sets the CDR flag on the shared client
                    return;
                }
                inArgs = pdu.getMessage();
            }
            // writePDU sets this flag when the target process has a handler in this JVM, so the
            // reply goes back through conn.handlePDU instead of the socket.
            boolean localMrbFlag = header.localMrbFlag;
            IMDPHandle mdphandle = null;
            synchronized (serviceHandlerMap) {
                mdphandle = serviceHandlerMap.get(procid);
            }
            // Starts as an empty body so an error reply still carries a zero-length body.
            byte[] data = new byte[]{};
            if (mdphandle != null) {
                try {
                    data = mdphandle.handleMDP(cmdCode, inArgs);
                } catch (Exception e) {
                    header.errCode = ErrorCode.IMAP_TMGR_DISP_ERROR;
                    log.error("", e);
                }
            } else {
                header.errCode = ErrorCode.IMAP_MDP_DISP_ERROR;
                log.warn("procid " + procid + " don't register ");
            }
            MDPSocketPDU response = convertPDU(data, header);
            if (localMrbFlag) {
                conn.handlePDU(response);
            } else {
                conn.writePDU(response);
            }
        }
    }

    /**
     * Delivers one message to one listener on a pool thread. A null listener is skipped, and
     * exceptions are logged.
     */
    class MSGHandler implements Runnable {
        private IMSGListener msgListener;
        private MDPSocketPDU mdpSocketPDU;

        MSGHandler(IMSGListener msgListener, MDPSocketPDU mdpSocketPDU) {
            this.msgListener = msgListener;
            this.mdpSocketPDU = mdpSocketPDU;
        }

        public void run() {
            try {
                handle();
            } catch (Exception e) {
                log.error("", e);
            }
        }

        public void handle() throws Exception {
            if (msgListener != null) {
                msgListener.handleMSG(mdpSocketPDU);
            }
        }
    }

}
