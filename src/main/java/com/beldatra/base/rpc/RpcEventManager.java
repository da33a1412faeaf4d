/*
 * Registers and removes handler methods for named events, choosing for each event type whether the
 * subscription stays in this process or is sent out. Subscribing finds a public method on the
 * service that takes one RpcEvent, builds a subscriber path from the service's Rpc name or class
 * name, records it as a local subscriber or sends a sub request, and then registers the handler
 * with RpcEventReceiver. Remote requests go through the EM client when the looked-up event service
 * URL starts with "em", and through a plain RPC call otherwise. Subscriptions that could not be
 * made can be queued; they are retried when the reconnect event arrives.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.em.EMRequest;
import com.beldatra.external.dsf.base.rpc.Rpc;
import com.beldatra.external.dsf.base.rpc.RpcEvent;
import com.beldatra.external.dsf.base.rpc.RpcNaming;
import com.beldatra.external.dsf.base.rpc.RpcRequest;
import com.beldatra.external.dsf.base.rpc.em.EventClassType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcEventManager {
    private static Log log = LogFactory.getLog(RpcEventManager.class);

    public static final String EVENT_SERVICE_NAME = "imap.event";
    public static final String SUB_EVENT_METHOD = "sub";
    public static final String UNSUB_EVENT_METHOD = "unsub";

    public static final String EM_RECONNECT_EVENT = "local.em.reconnect";
    
    /**
     * Static fields initialize in textual order, so log is already set when this constructor runs
     * and subscribes handleReconnect.
     */
    private static final RpcEventManager DEFAULT_INSTANCE = new RpcEventManager();
    
    /**
     * Every static lookup goes through this field, so a replaced instance affects all later
     * callers of instance().
     */
    private static RpcEventManager instance = DEFAULT_INSTANCE;

    /**
     * Queued subscriptions waiting for a reconnect retry; adding and retrying both lock on this
     * list itself.
     */
    private List<PendingSubcription> pendingSubscribes;
    
    protected RpcEventManager() {
    	pendingSubscribes = new ArrayList<PendingSubcription>();
    	
    	// Every manager, including subclasses and replacement instances, subscribes its own
    	// handleReconnect here. A failure is only logged, so construction still succeeds.
    	subscribeEmReconnect();
    }

    private void subscribeEmReconnect() {
        try {
            subscribeEvent(EM_RECONNECT_EVENT, this, "handleReconnect");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    
    /**
     * 传入一个非空的值来使用该指定的instance，传入null恢复为默认实现
     * 
     * @param mock
     */
    public static void setInstance(RpcEventManager mock) {
        if (mock == null) {
            instance = DEFAULT_INSTANCE;
        } else {
            instance = mock;
        }
    }
    
    public static RpcEventManager instance() {
        return instance;
    }

    public RpcEvent createEvent(String eventType) {
        return new RpcEvent(eventType);
    }
    
    public void subscribeEvent(String eventType, Object service,
            String methodName) throws Exception {
        // String types are converted with EventClassType.createByEventType and subscribed with
        // enableCancel false.
        subscribeEvent(EventClassType.createByEventType(eventType), service, methodName, false);
    }

    public void subscribeEvent(EventClassType eventType, Object service,
            String methodName, boolean enableCancel) throws Exception {
        log.warn("subscribeEvent eventType=" + eventType
                + ", service=" + service + ", methodName=" + methodName);

        // getMethod finds only public methods, inherited ones included, that take exactly one
        // RpcEvent. Otherwise NoSuchMethodException is thrown before any subscription state
        // changes.
        Method method = service.getClass().getMethod(methodName,
                RpcEvent.class);
        String subscriber = getHandleEventMethodPath(service, methodName);

        // Local types touch only the receiver's local map. Other types send a sub request first,
        // so if that request throws, no handler is registered.
        if (eventType.isLocalEvent()) {
        	RpcEventReceiver.instance.addLocalSubscriber(eventType, subscriber);
        } else {
        	sendRequest(SUB_EVENT_METHOD, eventType, subscriber);
        }
        // Handlers are keyed by subscriber path, so subscribing the same service and method again
        // replaces the earlier handler.
        RpcEventReceiver.instance.addHandler(subscriber, service, method, enableCancel);
    }
    
    public void subscribeSyncEvent(String eventType, Object service,
            String methodName) throws Exception {
        // TODO 同步消息处理暂未实现(响应(同意/拒绝),请求远程同步，仅EM)
        subscribeEvent(eventType, service, methodName);
    }

    public void unsubscribeEvent(String eventType, Object service,
            String methodName) throws Exception {
        unsubscribeEvent(EventClassType.createByEventType(eventType), service, methodName);
    }

    public void unsubscribeEvent(EventClassType eventType, Object service,
            String methodName) throws Exception {
        log.warn("unsubscribeEvent eventType=" + eventType
                + ", service=" + service + ", methodName=" + methodName);

        // Unsubscribing does not look the method up. It rebuilds the same path as subscribeEvent
        // so that the keys match.
        String subscriber = getHandleEventMethodPath(service, methodName);
        if (eventType.isLocalEvent()) {
        	RpcEventReceiver.instance.removeLocalSubscriber(eventType, subscriber);
        } else {
        	sendRequest(UNSUB_EVENT_METHOD, eventType, subscriber);
        }
        // Reached for remote types only if the unsub request did not throw. A path with no
        // registered handler is ignored by removeHandler.
        RpcEventReceiver.instance.removeHandler(subscriber);
    }

    /**
     * Example: a class annotated Rpc(name = "a.b") with method onEvent gives a/b/onEvent. Without
     * a non-empty name, class x.y.Svc gives x/y/Svc/onEvent.
     */
    private static String getHandleEventMethodPath(Object service,
            String methodName) {
        Rpc ann = service.getClass().getAnnotation(Rpc.class);
        if (ann != null && ann.name().length() > 0) {
            return ann.name().replace('.', '/') + '/' + methodName;
        } else {
            return service.getClass().getName().replace('.', '/') + '/'
                    + methodName;
        }
    }

    /**
     * In the EM branch, any method string other than SUB_EVENT_METHOD is treated as an
     * unsubscribe. In the other branch the string is used directly as the remote method name.
     */
    void sendRequest(String method, EventClassType eventType, String subscriber) throws Exception {
        String serviceURL = RpcNaming.instance().lookup(EVENT_SERVICE_NAME);
        boolean sub = method.equals(SUB_EVENT_METHOD);
        if (serviceURL.startsWith("em")) {
            EMRequest req = EMRequest.getDefault();
            if (sub) {
            	// RpcEMHandler decides whether the EM itself must be asked. The subscriber is
            	// recorded in RpcEMHandler whether or not a request was sent.
            	if (RpcEMHandler.instance.needRequestEM(sub, eventType)) {
            		req.subscribe(eventType);
            	}
            	RpcEMHandler.instance.addSubscriber(eventType, subscriber);
            } else {
            	if (RpcEMHandler.instance.needRequestEM(sub, eventType)) {
            		req.unSubscribe(eventType);
            	}
            	RpcEMHandler.instance.removeSubscriber(eventType, subscriber);
            }
            log.warn("EM: request=/" + method + ", eventType=" + eventType + ", subscriber=" + subscriber);
        } else {
            // The remote service receives the event type string, this process's local URL and the
            // subscriber path, so it knows where and to whom to deliver.
            RpcRequest req = RpcRequest.create(serviceURL, method);
            req.addArgument("type", eventType.getStringEventType());
            req.addArgument("loc", RpcNaming.instance().getLocalURL());
            req.addArgument("target", subscriber);
            req.invoke();
        }
    }
    
    /**
     * Only queues the subscription; nothing is attempted until handleReconnect runs. Identical
     * entries are not merged.
     */
    public void addPendingSubscribe(String eventType, Object service, String methodName, Runnable notifier) {
    	synchronized (pendingSubscribes) {
			PendingSubcription ps = new PendingSubcription(eventType, service, methodName, notifier);
			pendingSubscribes.add(ps);
		}
    }
    
    /**
     * 处理连接EM，看是否有失败订阅再次订阅
     * 
     * @param e
     */
    public void handleReconnect(RpcEvent e) {
    	// The list lock is held for the whole retry pass, so addPendingSubscribe callers wait
    	// until it ends. Entries that fail stay queued for the next reconnect.
    	synchronized (pendingSubscribes) {
    		log.warn("handleReconnect: " + pendingSubscribes.size());
    		Iterator<PendingSubcription> iter = pendingSubscribes.iterator();
    		while (iter.hasNext()) {
    			if (trySubscribe(iter.next())) {
    				iter.remove();
    			}
    		}
		}
    }
    /**
     * A notifier that throws makes this return false. Its entry then stays queued and is
     * subscribed again on the next reconnect.
     */
    private boolean trySubscribe(PendingSubcription ps) {
        try {
            subscribeEvent(ps.eventType, ps.service, ps.methodName);
            log.warn("PendingRequest resubscribe success: " + ps);
            if (null != ps.notifier) {
                ps.notifier.run();
            }
            return true;
        } catch (Exception ex) {
            log.error("Could not resubscribe pending em subscribe", ex);
            return false;
        }
    }
    
    /**
     * Holds the arguments of one deferred subscribeEvent call, plus an optional callback that runs
     * after the subscription succeeds.
     */
    class PendingSubcription {
    	private String eventType;
    	private Object service;
    	private String methodName;
        private Runnable notifier;
    	
    	PendingSubcription(String eventType, Object service, String methodName, Runnable notifier) {
    		this.eventType = eventType;
    		this.service = service;
    		this.methodName = methodName;
            this.notifier = notifier;
    	}

        @Override
        public String toString() {
            return this.eventType + ":" + this.service.getClass() + ":" + this.methodName;
        }
    }

    /**
     * @return 延迟订阅的列表
     */
    public List<PendingSubcription> getPendingSubcription() {
        // Returns the live list, not a copy. It is the same object that add and retry lock on.
        return this.pendingSubscribes;
    }
}
