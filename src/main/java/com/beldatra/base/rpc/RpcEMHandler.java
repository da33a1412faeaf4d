/*
 * Turns CDR events from the event manager into RPC event messages addressed to local subscribers.
 * handlePDU converts each event, either through a parser registered for its source class or by
 * wrapping the raw event. It then appends a _to table of subscriber tags built by getTargetTable
 * and hands the message to the event receiver. Subscriptions map an event class type to a set of
 * instance IDs, and adding, removing, lookup and needRequestEM all lock the map itself.
 * needRequestEM tells callers whether a subscribe or unsubscribe should also be sent to the event
 * manager.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.em.IEMListener;
import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.RpcEvent;
import com.beldatra.external.dsf.base.rpc.RpcMessage;
import com.beldatra.external.dsf.base.rpc.cdr.CdrEvent;
import com.beldatra.external.dsf.base.rpc.em.EventClassType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * EM消息处理器
 * 
 */
public final class RpcEMHandler implements IEMListener
{
    private static Log log = LogFactory.getLog(RpcEMHandler.class);

    /** 事件上送路径. */
    private static final String EVENT_RECEIVER_PATH = "/event/recv";

    /** RPC事件处理器实例 */
    static final RpcEMHandler instance = new RpcEMHandler();

    /** 事件订阅者列表. */
    private final Map<EventClassType, Set<String>> subscriberMap = new ConcurrentHashMap<EventClassType, Set<String>>();

    /** 事件解析器列表. */
    private Map<String, RpcEvent.IEventParser> parserMap = new ConcurrentHashMap<String, RpcEvent.IEventParser>();

    /** RPC事件处理器构造方法. */
    private RpcEMHandler()
    {
    }

    /**
     * RPC事件处理器实例.
     * 
     * @return 事件处理器实例
     */
    public static RpcEMHandler getInstance()
    {
        return instance;
    }

    /**
     * 增加事件解析器
     * 
     * @param sourceClass 事件源类型
     * @param parser 事件解析器
     */
    public void addEventParser(final String sourceClass, final RpcEvent.IEventParser parser)
    {
        // Null arguments are ignored; a second parser for the same source class replaces the
        // first.
        if (sourceClass == null || parser == null)
        {
            return;
        }
        parserMap.put(sourceClass, parser);
    }

    /**
     * 移除事件解析器
     * 
     * @param sourceClass 事件源类型
     */
    public void removeEventParser(final String sourceClass)
    {
        if (sourceClass == null)
        {
            return;
        }
        parserMap.remove(sourceClass);
    }

    /**
     * @param conn 连接
     * @param event CDR事件
     * @see com.beldatra.base.rpc.em.IEMListener#handlePDU(com.beldatra.base.rpc.nio.SocketConnection,
     *      com.beldatra.external.dsf.base.rpc.cdr.CdrEvent)
     */
    @Override
    public void handlePDU(final SocketConnection conn, final CdrEvent event) throws Exception
    {
        // A null event is ignored without logging.
        if (event != null)
        {
            // RpcEvent -> RpcMessage
            RpcEvent.IEventParser parser = parserMap.get(event.getSourceClass());

            RpcMessage message = new RpcMessage("event");

            // A parser that returns null causes the event to be logged and dropped; otherwise the
            // parsed event's message replaces the plain "event" message.
            if (parser != null)
            {
                RpcEvent e = parser.parse(event);
                if (e == null)
                {
                    log.error(parser + " parser return null, discard " + event.getEventClassType() + " CdrEvent.");
                    return;
                }
                message = e.getMessage();
            }
            else
            {
                // Without a parser, the raw CDR event travels as extension data and its class type
                // is copied onto the message.
                message.setExtData(event);
                EventClassType eventClassType = event.getEventClassType();
                EventClassTypeUtil.setCdrEventClassType2RpcEventMessage(eventClassType, message);
            }

            // The target table is appended in both branches, just before the message is handed on.
            message.addTable(getTargetTable(event.getEventClassType()));
            RpcEventReceiver.instance.receive(message);
        }
    }

    /**
     * 添加订阅者.
     * 
     * @param eventType 事件类型
     * @param insid 订阅者实例ID
     */
    void addSubscriber(EventClassType eventType, String insid)
    {
        // Null arguments are ignored.
        if (eventType == null || insid == null)
        {
            return;
        }

        // Get and put happen under one lock so that two concurrent adds for a new type share one
        // set instead of one overwriting the other.
        synchronized (subscriberMap)
        {
            Set<String> targets = subscriberMap.get(eventType);
            if (targets == null)
            {
                targets = new HashSet<String>();
                subscriberMap.put(eventType, targets);
            }
            targets.add(insid);
        }
    }

    /**
     * 删除订阅者.
     * 
     * @param eventType 事件类型
     * @param insid 订阅者实例ID
     */
    void removeSubscriber(EventClassType eventType, String insid)
    {
        if (eventType == null || insid == null)
        {
            return;
        }

        synchronized (subscriberMap)
        {
            Set<String> targets = subscriberMap.get(eventType);
            if (targets == null)
            {
                return;
            }
            targets.remove(insid);
            // An emptied set is removed so that needRequestEM(true, type) reports true again for
            // the next subscriber.
            if (targets.isEmpty())
            {
                subscriberMap.remove(eventType);
            }
        }
    }

    /**
     * 根据CDR事件的类型生成消息的目标实例表.
     * 
     * @param eventType CDR事件类型
     * @return 消息中的目标实例表
     */
    private DataTable getTargetTable(final EventClassType eventType)
    {
        // Collects tags from up to four keys in this order: the exact type, then (source, *), then
        // (*, *), then (*, type). For an event (alarm, raise) with A subscribed to (alarm, raise)
        // and B to (*, *), the rows are A then B. Matching the wildcard keys relies on equals and
        // hashCode of EventClassType.
        DataTable table;
        synchronized (subscriberMap)
        {
            Set<String> targets = subscriberMap.get(eventType);
            if (targets == null)
            {
                targets = new HashSet<String>();
            }
            table = new DataTable("_to");
            table.setColumns("tag");
            for (String tag : targets)
            {
                table.add(tag);
            }

            String sourceClass = eventType.getSourceClass();
            // forward source class subscribers
            Set<String> regex = subscriberMap.get(new EventClassType(
                                                                         sourceClass,
                                                                         "*"));
            if (regex != null)
            {
                for (String tag : regex)
                {
                    table.add(tag);
                }
            }
            // forward all subscribers
            regex = subscriberMap.get(new EventClassType(
                                                                         "*",
                                                                         "*"));
            if (regex != null)
            {
                for (String tag : regex)
                {
                    table.add(tag);
                }
            }

            // forward event type subscribers
            String type = eventType.getEventType();
            regex = subscriberMap.get(new EventClassType(
                                                                         "*",
                                                                         type));
            if (regex != null)
            {
                for (String tag : regex)
                {
                    table.add(tag);
                }
            }
        }

        return table;
    }

    /**
     * 检查CDR事件类型的订阅者是否可以向EM订阅或解约.
     * 
     * @param sub true为判断是否要向EM订阅，false为判断是否可以向EM解约
     * @param eventType CDR事件类型
     * @return 可以EM订阅或解约
     */
    boolean needRequestEM(final boolean sub, final EventClassType eventType)
    {
        // For a subscribe, the request goes out only when no one holds the type yet, so call this
        // before addSubscriber. For an unsubscribe, it goes out only when exactly one ID remains,
        // so call this before removeSubscriber; afterwards the set is gone and this returns false.
        synchronized (subscriberMap)
        {
            if (sub)
            {
                return !subscriberMap.containsKey(eventType);
            }
            else
            {
                Set<String> targets = subscriberMap.get(eventType);
                return targets != null && targets.size() == 1;
            }
        }
    }

    /**
     * 获取订阅域
     * 
     * @return subscriberMap
     */
    Map<EventClassType, Set<String>> GetSubscribers()
    {
        // Returns the live map, whose inner sets are plain HashSets that the methods here touch
        // only while holding the map's lock.
        return subscriberMap;
    }

    /**
     * get the list of parser
     * 
     * @return parserMap
     */
    Map<String, RpcEvent.IEventParser> getParserMap()
    {
        return parserMap;
    }
}
