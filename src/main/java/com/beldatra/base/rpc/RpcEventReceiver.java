/*
 * Delivers incoming events to registered handler proxies and keeps the two subscription tables
 * that decide who receives them. An event arrives through the recv RPC entry or a direct receive
 * call, is recorded in PrintEventTypes, and is then dispatched. Local events take their targets
 * from localSubscriberMap, which addLocalSubscriber fills. Other events carry their targets in the
 * message's _to table. Each target tag is looked up in handlers, which addHandler fills, and the
 * matching proxy receives the event. start and stop only manage the shared RpcEventDispatcher;
 * dispatching does not check whether the receiver is started.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.DataRecord;
import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.Rpc;
import com.beldatra.external.dsf.base.rpc.RpcContext;
import com.beldatra.external.dsf.base.rpc.RpcEvent;
import com.beldatra.external.dsf.base.rpc.RpcMessage;
import com.beldatra.external.dsf.base.rpc.em.EventClassType;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Rpc(name = "event")
class RpcEventReceiver {
    private static Log log = LogFactory.getLog(RpcEventReceiver.class);

    private RpcEventDispatcher dispatcher; // 事件分发处理器

    /**
     * RpcEventManager and RpcEventSender reach the receiver directly through this field.
     */
    static final RpcEventReceiver instance = new RpcEventReceiver(); // 单例
    
    /** key是订阅者唯一标志(subscriber), 是主订阅关系管理的map, 即RPC订阅事件 */
    private Map<String, RpcEventHandlerProxy> handlers = new ConcurrentHashMap<String, RpcEventHandlerProxy>();
    
    /** 本地订阅关系管理容器 */
    private final Map<EventClassType, Set<String>> localSubscriberMap = new HashMap<EventClassType, Set<String>>();
    
    public void start() {
        synchronized (this) {
            // The dispatcher is taken and started unless already started; later calls only log.
            if (dispatcher == null) {
                dispatcher = RpcEventDispatcher.getInstance();
                dispatcher.start();
            }

            log.warn("Event receiver started.");
        }
    }
    
    public void stop() {
        synchronized (this) {
            if (dispatcher != null) {
                dispatcher.stop();
                // Clearing the field lets a later start fetch and start the dispatcher again.
                dispatcher = null;
            }

            log.warn("Event receiver stoppd.");
        }
    }
    
    boolean isStarted() {
        synchronized (this) {
            return dispatcher != null;
        }
    }
    
    public static RpcEventReceiver getInstance() {
        return instance;
    }

    @Rpc(name = "recv")
    public void receive(RpcContext ctx) {
        // The context only supplies the message; handling is then identical to a direct
        // receive(RpcMessage) call such as RpcEventSender makes for local events.
        receive(ctx.getMessage());
    }

    /**
     * 接收调用生产消息
     * 
     * @param message
     */
    public void receive(RpcMessage message) {
        RpcEvent event = new RpcEvent(message);
        String eventType = event.getType();
        // Every received type is recorded before dispatch, including types that have no
        // subscribers.
        PrintEventTypes.getInstance().record(eventType);
        dispatchEvent(event);
    }

    /**
     * 事件分发给订阅者
     * 
     * @param event
     */
    void dispatchEvent(RpcEvent event) {
        DataTable targetTable = null;
        // Local events never read a _to table. Their targets come from the local map at the moment
        // of dispatch.
        if (event.isLocal()) {
            targetTable = getLocalTargetTable(event.getType());
        } else {
            targetTable = event.getMessage().getTable("_to");
        }

        // A null table, as for a local type with no subscribers, means no one receives the event
        // and nothing is logged.
        if (targetTable != null) {
            for (DataRecord target : targetTable) {
                // Only the first column is used as the subscriber tag; rows whose tag is null are
                // skipped.
                String tag = target.get(0);
                if (tag == null) {
                    continue;
                }

                RpcEventHandlerProxy proxy = handlers.get(tag);
                if (proxy != null) {
                    // Proxies are called in table order. For local events that order comes from a
                    // HashSet and is not fixed.
                    proxy.recevice(event);
                } else {
                    log.warn("event handler proxy not found: " + tag);
                }
            }
        }
    }

    void addHandler(String target, Object service, Method method, boolean enableCancel) {
        RpcEventHandlerProxy proxy = new RpcEventHandlerProxy(target,
                new RpcEventHandler(service, method, enableCancel));
        // A second registration for the same target replaces the earlier proxy without clearing
        // it, unlike removeHandler.
        synchronized (handlers) {
            handlers.put(target, proxy);
        }
    }

    void removeHandler(String target) {
        RpcEventHandlerProxy proxy = handlers.remove(target);
        if (proxy != null) {
            // The removed proxy is cleared, and later events for this tag are logged as not found.
            proxy.clear();
        }
    }
    
    /**
     * 添加本地订阅
     * 
     * @param eventType 订阅事件类型
     * @param subscriber 订阅者唯一标志
     */
    void addLocalSubscriber(EventClassType eventType, String subscriber) {
        // Null arguments are ignored without an exception.
        if (eventType == null || subscriber == null) {
			return;
		}
        synchronized (localSubscriberMap) {
            Set<String> targets = localSubscriberMap.get(eventType);
            if (null == targets) {
                targets = new HashSet<String>();
                localSubscriberMap.put(eventType, targets);
            }
            // Because targets is a set, subscribing the same tag to one type twice keeps a single
            // entry.
            targets.add(subscriber);
        }
    }
    
    /**
     * 移除本地订阅
     * 
     * @param eventType 订阅事件类型
     * @param subscriber 订阅者唯一标志
     */
    void removeLocalSubscriber(EventClassType eventType, String subscriber) {
        if (eventType == null || subscriber == null) {
            return;
        }
        synchronized (localSubscriberMap) {
            Set<String> targets = localSubscriberMap.get(eventType);
            if (null != targets) {
                targets.remove(subscriber);
                // Empty sets are dropped, so getLocalTargetTable returns null for that type
                // instead of an empty table.
                if (targets.isEmpty()) {
                    localSubscriberMap.remove(eventType);
                }
            }
        }
    }
    
    private DataTable getLocalTargetTable(String eventType) {
        // The lookup matches only if createByEventType yields an EventClassType equal to the key
        // stored at subscribe time.
        EventClassType eventClassType = EventClassType.createByEventType(eventType);
        synchronized (localSubscriberMap) {
            Set<String> targets = localSubscriberMap.get(eventClassType);
            if (null == targets) {
                return null;
            }
            // A snapshot built under the lock with one tag column, shaped like a remote _to table
            // so that dispatchEvent handles both cases alike.
            DataTable table = new DataTable("_to");
            table.setColumns("tag");
            for (String tag : targets) {
                table.add(tag);
            }
            return table;
        }
    }
    
    /**
     * 获取订阅者处理器代理容器
     * 
     * @return 以订阅者唯一标志为key的处理器代理容器
     */
    public Map<String, RpcEventHandlerProxy> getEventHandlers() {
        return handlers;
    }

    /**
     * 获取本地订阅关系管理容器
     * 
     * @return 本地订阅关系管理容器
     */
    public Map<EventClassType, Set<String>> getLocalSubscriber() {
        // Returns the live map that add and remove lock on, not a copy.
        return localSubscriberMap;
    }
}
