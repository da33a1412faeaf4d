/*
 * Buffers events for one server-push handler and delivers them in arrival order on the
 * dispatcher's pool. receive appends each event under the list lock. When the proxy is idle and
 * its list empty, receive also marks it running and hands it to RpcServerPushDispatcher, so the
 * proxy is not queued again while a drain is pending. run drains the list and clears the flag
 * under the same lock once the list is empty.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.RpcEvent;
import com.beldatra.external.dsf.base.rpc.RpcServerPushHandler;

import java.util.Arrays;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcServerPushHandlerProxy implements Runnable {
    private static Log log = LogFactory.getLog(RpcServerPushHandlerProxy.class);
    private String[] eventType;
    private RpcServerPushDispatcher dispatcher;
    private RpcServerPushHandler serverPushHandler;
    private static final int EVENT_STACK_NUMBER = 20;
    private static final int EVENT_NUMBER_INTERVAL = 10;
    private int intervalNumberCount = EVENT_NUMBER_INTERVAL;
 
    private boolean traceFlag = true;
    private LinkedList<RpcEvent> eventlist = new LinkedList<RpcEvent>();
    public RpcServerPushHandlerProxy(String eventType, RpcServerPushHandler serverPushHandler) {
        this.eventType = new String[1];
        this.eventType[0] = eventType;
        this.serverPushHandler = serverPushHandler;
        this.dispatcher = RpcServerPushDispatcher.getInstance();
    }
    public RpcServerPushHandlerProxy(String[] eventType, RpcServerPushHandler serverPushHandler) {
        this.eventType = eventType;
        this.serverPushHandler = serverPushHandler;
        this.dispatcher = RpcServerPushDispatcher.getInstance();
    }
    public RpcServerPushHandler getRpcServerPushHandler() {
        return serverPushHandler;
    }
    public void receive(RpcEvent event) {
        synchronized (eventlist) {
            if (isRunning || !eventlist.isEmpty()) {
                eventlist.offer(event);
                int size = eventlist.size();
                // Above 20 buffered events a warning is logged and then suppressed. The counter
                // starts at 10, so the second over-limit event pushes it to 11 and re-arms, and
                // the third warns. After that the counter restarts from 0, so every 12th
                // over-limit event warns.
                if (size > EVENT_STACK_NUMBER) {
                    if (traceFlag) {
                        log.warn("Push proxy | Type = " + Arrays.toString(eventType) + " | " + serverPushHandler.getClass().getSimpleName() + " | block number " + size);
                        traceFlag = false;
                    } else {
                        intervalNumberCount++;
                        if (intervalNumberCount > EVENT_NUMBER_INTERVAL) {
                            intervalNumberCount = 0;
                            traceFlag = true;
                        }
                    }
                }
            } else {
                eventlist.offer(event);
                // Counts as running from here, so an event after clear() does not queue it twice.
                isRunning = true;
                dispatcher.registerProxy(this);
            }
        }
    }
    public int getEventListSize() {
        synchronized(eventlist) {
            return eventlist.size();
        }
    }
    /**
     * True from the proxy's queueing until run, draining the list, finds it empty; cleared under
     * the list lock.
     */
    private boolean isRunning = false;
    /**
     * Polls under the lock but calls the handler outside it, so receive is not blocked while an
     * event is handled. A null poll, possible after clear() has emptied the list, is skipped.
     */
    public void run() {
        isRunning = true;
        RpcEvent event = null;
        while (true) {
            synchronized(eventlist) {
                event = eventlist.poll();
            }
            handleServerPush(event);
            synchronized(eventlist) {
                if (eventlist.isEmpty()) {
                    isRunning = false;
                    break;
                }
            }
        }
    }
    /**
     * Handler exceptions are logged at debug level and swallowed, so one failing event does not
     * end the drain.
     */
    private void handleServerPush(RpcEvent event) {
        if (event != null) {
            try {
                PrintEventTypes.getInstance().record(event.getType());
                serverPushHandler.handleServerPush(event);
            } catch (Exception e) {
                log.debug("handle event failed", e);
            }
        }
    }
    /**
     * Drops buffered events without touching isRunning; a pending run then polls nothing and exits
     * on the empty list.
     */
    public void clear() {
        synchronized(eventlist) {
            eventlist.clear();
        }
    }
}
