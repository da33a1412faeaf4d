/*
 * Queues RPC events for one handler and feeds them, in arrival order, to a single task run on the
 * event pool, so pending events cost list memory rather than pool tasks. recevice appends under
 * the list's lock and hands the proxy to the shared dispatcher only when it is idle with an empty
 * list. run then drains the list until it is empty and marks itself idle under the same lock. The
 * list and the isRunning flag together decide whether a new event needs a fresh dispatch.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.RpcEvent;

import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 事件处理类代理类，阻塞多余事件，避免将所有推送来的事件全部放在任务队列中，而导致内存占用越来越高
 */
class RpcEventHandlerProxy implements Runnable
{
    private static Log log = LogFactory.getLog(RpcEventHandlerProxy.class);

    /** events owner. */
    private String target;

    /** 分发器. */
    private RpcEventDispatcher dispatcher;

    /** 事件处理器. */
    private RpcEventHandler handler;

    /** 积压事件个数的告警门限. */
    private static final int EVENT_STACK_NUMBER = 20;
    /**
     * Spaces backlog warnings: after a warning, the counter must climb past this value before the
     * next one, giving one warning per 12 oversized arrivals in steady state. Because the counter
     * starts at 10, the second warning comes just two arrivals after the first.
     */
    private static final int EVENT_NUMBER_INTERVAL = 10;

    /** 日志提示的开关 */
    private boolean traceFlag = true;

    /** 日志提示的间隔事件数*/
    private int intervalNumberCount = EVENT_NUMBER_INTERVAL;

    /** 事件列表. */
    private LinkedList<RpcEvent> eventlist = new LinkedList<RpcEvent>();

    /** 是否允许取消积压的事件. */
    private boolean enableCancel = false;

    /** 积压多少事件后将其取消. */
    private static final int EVENT_CANCEL_NUMBER = 200;

    /** 缓存中消息最大数目(内存够大). */
    private static final int MAX_CACHE_SIZE_MEMORY_HIGH = Integer.MAX_VALUE;

    /** 缓存中消息最大数目(内存不够大). */
    private static final int MAX_CACHE_SIZE_MEMORY_LOW = 5000;

    /**
     * 构造函数，在初始化类的过程中初始化dispatcher实例
     * @param target EM事件源
     * @param handler 事件处理方法，这个方法由外部实现，方法通用，上层自行设定owner
     */
    RpcEventHandlerProxy(final String target, final RpcEventHandler handler)
    {
        this.target = target;
        this.handler = handler;
        this.dispatcher = RpcEventDispatcher.getInstance();

        // Copied once, so a later change to the handler's flag does not affect this proxy.
        this.enableCancel = handler.enableCancel;
    }

    /**
     * 获取handler名称
     * @return handler名称
     */
    public String getHandlerName()
    {
        return handler.getName();
    }

    /**
     * 接收推送过来的事件
     * @param event RPC事件
     */
    void recevice(final RpcEvent event)
    {
        synchronized (eventlist)
        {

            // 当一些event received接收到太多事件后如果超出一个门槛就清空
            if (enableCancel && eventlist.size() >= EVENT_CANCEL_NUMBER)
            {
                // With cancel enabled, a backlog of 200 or more is dropped before the new event is
                // added, so the 201st pending event arrives to an empty list.
                log.warn("Event proxy | cancel the " //$NON-NLS-1$
                         + "event type = " + target); //$NON-NLS-1$
                eventlist.clear();
            }

            // While a run is active or events are waiting, the event is only queued and the
            // already-dispatched run picks it up.
            if (isRunning || !eventlist.isEmpty())
            {
                // RpcUtil.checkQueue receives both limits; a false result clears the backlog
                // before the new event goes in.
                if (!RpcUtil.checkQueue(eventlist, MAX_CACHE_SIZE_MEMORY_HIGH, MAX_CACHE_SIZE_MEMORY_LOW))
                {
                    log.warn("Event proxy | clear the event type = " + target); //$NON-NLS-1$
                    eventlist.clear();
                }
                eventlist.offer(event);

                // 内存紧张时，事件队列中的消息数目限制不能超过5000
                int size = eventlist.size();

                // consider some consumer process time
                if (size > EVENT_STACK_NUMBER)
                {

                    // A warning is logged only while traceFlag is set; oversized arrivals in
                    // between advance the counter that re-arms it.
                    if (traceFlag)
                    {
                        log.warn("Event proxy | target = " + target + " | " + " | block number " + size); //$NON-NLS-1$

                        traceFlag = false;
                    }
                    else
                    {
                        intervalNumberCount++;
                        if (intervalNumberCount > EVENT_NUMBER_INTERVAL)
                        {
                            intervalNumberCount = 0;
                            traceFlag = true;
                        }
                    }
                }
            }
            else
            {
                eventlist.offer(event);
                // Registration happens only when no run is active and nothing is queued. The proxy
                // counts as running from here, so an event after clear() does not queue it twice.
                isRunning = true;
                dispatcher.registerProxy(this);
            }
        }
    }

    /** 代理是否正在运行. */
    private boolean isRunning = false;

    /**
     * 消息运行
     */
    @Override
    public void run()
    {
        isRunning = true;
        RpcEvent event;
// consider eventlist and isRunning as state varibles, need synchronize them together
        while (true)
        {
                synchronized (eventlist)
                {
                    // Each poll and the later emptiness check take the lock separately, and the
                    // handler runs outside the lock, so a slow handler does not block recevice.
                    event = eventlist.poll();
                }
                // poll returns null if clear() emptied the list after dispatch, and handleEvent
                // skips null.
                handleEvent(event);

                synchronized (eventlist)
                {
                    // Clearing isRunning and leaving happen under the same lock as recevice's
                    // check, so an event arriving after this point finds the proxy idle and empty
                    // and dispatches it again, while one arriving before is drained by this loop.
                    if (eventlist.isEmpty())
                    {
                        isRunning = false;
                        break;
                    }
                }
        }
    }

    /**
     * 事件处理转发
     * @param event 具体事件
     */
    private void handleEvent(final RpcEvent event)
    {
        if (event != null)
        {
            try
            {
                handler.handleEvent(event);
            }
            catch (Exception e)
            {
                // Failures here are logged only at debug level; RpcEventHandler already logs its
                // own invocation errors at error level.
                log.debug("handle event failed", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * 获取事件列表
     * @return 返回事件队列
     */
    public LinkedList<RpcEvent> getEvenList()
    {
        // Returns the live list, which the methods here guard with the list's own monitor.
        return eventlist;
    }

    /**
     * 清空事件列表
     */
    public void clear()
    {
        // isRunning is left untouched, so a run already dispatched polls null, finds the list
        // empty and stops.
        synchronized (eventlist)
        {
            eventlist.clear();
        }
    }
}
