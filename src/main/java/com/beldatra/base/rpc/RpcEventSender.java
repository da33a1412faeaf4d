/*
 * Queues outgoing events on one background thread and hands each one to its destination. send
 * starts the executor on first use and submits a SenderExecutor. Local events are passed straight
 * to RpcEventReceiver on that thread. Other events go to the EM, and only if the imap.rpc.em
 * system property, read at start, begins with "em". Because a single-thread executor runs the
 * tasks, events submitted in order are handled in that order. targetCache maps event types to
 * resolved targets; stop and the clearCache RPC both empty it.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.em.EMRequest;
import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.Rpc;
import com.beldatra.external.dsf.base.rpc.RpcContext;
import com.beldatra.external.dsf.base.rpc.RpcEvent;
import com.beldatra.external.dsf.base.rpc.RpcNaming;
import com.beldatra.external.dsf.base.rpc.RpcRequest;
import com.beldatra.external.dsf.base.rpc.RpcResponse;
import com.beldatra.external.dsf.base.rpc.cdr.CdrEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Rpc(name = "event")
public class RpcEventSender {
    private static Log log = LogFactory.getLog(RpcEventSender.class);
    public static final RpcEventSender instance = new RpcEventSender();

    private Map<String, RpcEventTarget> targetCache;
    private ExecutorService executor;
    /**
     * Stays null unless the property starts with "em". Non-local events then fail in the worker
     * with an exception that is only logged.
     */
    String emURL = null;

    public RpcEventSender() {
        targetCache = new ConcurrentHashMap<String, RpcEventTarget>();
    }

    public void start() {
        synchronized (this) {
            if (executor == null) {
                // Read only when the executor is created, so later changes to the property take
                // effect only after stop and a new start.
                String em = System.getProperty("imap.rpc.em");
                if (em != null && em.startsWith("em")) {
                    emURL = em;
                }

                executor = Executors.newSingleThreadExecutor();
            }
        }
    }

    public void stop() {
        synchronized (this) {
            if (executor != null) {
                // shutdown lets events already queued finish but refuses new ones. A later send
                // creates a new executor through start.
                executor.shutdown();
                executor = null;
                targetCache.clear();

                log.warn("Event sender stopped.");
            }
        }
    }

    @Rpc()
    public void clearCache(RpcContext ctx) throws Exception {
        // Targets are fetched again the next time each type is looked up.
        targetCache.clear();
    }

    /**
     * 事件发送
     * 
     * 注意：此方法调用后事件不一定马上发送。请处理好事件的生命周期逻辑。
     * 
     * @param event
     */
    public void send(RpcEvent event) {
        // Locks on this, the same monitor that start (re-entered here) and stop use, so stop
        // cannot null the executor between the check and execute.
        synchronized (this) {
            if (executor == null) {
                start();
            }

            executor.execute(new SenderExecutor(event));
        }
    }

    class SenderExecutor implements Runnable {
        private static final String EVENT_RECV_URL = "/event/recv";

        private RpcEvent event;

        SenderExecutor(RpcEvent event) {
            this.event = event;
        }

        public void run() {
            // A null event is skipped without logging.
            if (event == null) {
                return;
            }

            try {
                sendEvent();
            } catch (Exception e) {
                // Failures are logged and dropped; the caller of send has already returned and is
                // never told.
                log.error("send event failed", e);
            }
        }

        protected void sendEvent() throws Exception {
            if (event.isLocal()) {
                sendLocally();
            } else {
                if (emURL == null) {
                    throw new Exception("'imap.rpc.em' not set, cannot use EM.");
                } else {
                    sendToEM();
                }
            }
        }

        protected void sendLocally() throws Exception {
            // Runs the receiver's full receive path, so dispatching to local handlers starts on
            // this sender thread.
            RpcEventReceiver.instance.receive(event.getMessage());
        }

        protected void sendDirectlly() throws Exception {
            RpcEventTarget targets = targetCache.get(event.getType());
            if (targets == null) {
                RpcRequest req = RpcNaming.createRequest("imap.event.get");
                req.addArgument("sender", RpcNaming.instance().getLocalURL());
                req.addArgument("type", event.getType());
                RpcResponse rsp = req.invoke();

                targets = new RpcEventTarget(rsp.getMessage().getTable(
                        "result"));
                targetCache.put(event.getType(), targets);
            }

            String location = null;
            DataTable toTable = null;
            RpcRequest sender = null;
            for (Map.Entry<String, DataTable> entry : targets) {
                location = entry.getKey();
                toTable = entry.getValue();

                sender = RpcRequest.create(location + EVENT_RECV_URL);
                sender.setMessage(event.getMessage());
                sender.addTable(toTable);
                sender.invokeOneway();
            }
        }

        protected void sendToEM() throws Exception {
            EMRequest req = EMRequest.getDefault();
            // TODO:: 事件的详细类型:目前仅支持CDR
            Object cdrEvent = event.getMessage().getExtData();
            // Only a CdrEvent found in the message's ext data is sent. Anything else is logged and
            // dropped without an exception.
            if (cdrEvent instanceof CdrEvent) {
                req.sendEM((CdrEvent) cdrEvent);
            } else {
                log.warn("Wrong event type, Reject sending, just surpport CDR event");
            }
        }
    }
}
