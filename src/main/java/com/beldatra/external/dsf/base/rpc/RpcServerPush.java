/*
 * Sends events from this server to connected clients and dispatches incoming events to registered
 * handlers. push addresses clients by client ID, or by session ID mapped to a client ID first. It
 * wraps the event in an EVENT PDU for the /ServerPush/push path and hands it to ServerPush;
 * broadcast also delivers locally. One lazily created Receiver, registered as the ServerPush RPC
 * service, keeps handler proxies per event type plus a set for all-event handlers.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.base.rpc.RpcRegister;
import com.beldatra.base.rpc.RpcServerPushDispatcher;
import com.beldatra.base.rpc.RpcServerPushHandlerProxy;
import com.beldatra.base.rpc.RpcSessionClientIDPairs;
import com.beldatra.base.rpc.RpcSocketPDU;
import com.beldatra.base.rpc.nio.Client;
import com.beldatra.base.rpc.nio.Clients;
import com.beldatra.base.rpc.nio.ServerPush;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcServerPush {
	private static Log log = LogFactory.getLog(RpcServerPush.class);
	private static final String SERVICE_NAME = "ServerPush";
	private static final String METHOD_NAME = "push";
	private static final String SERVICE_PATH =
		"/" + SERVICE_NAME + "/" + METHOD_NAME;
	public static final String ALL_EVENT = "";

	public static class ClientNotFound extends Exception {
		private long clientID;
		public ClientNotFound(long clientID) {
			super("client id = " + clientID);
			this.clientID = clientID;
		}
		public ClientNotFound(String message) {
			// This constructor leaves clientID at 0.
			super(message);
		}

		public long getClientID() {
			return clientID;
		}
	}

	/**
	 * The service name here, combined with METHOD_NAME on receivePushEvent, matches SERVICE_PATH,
	 * so pushed events land in receivePushEvent.
	 */
	@Rpc(name = SERVICE_NAME)
	public static class Receiver {
		// 事件类型 -> 处理器代理集合
		private final Map<String, Set<RpcServerPushHandlerProxy>> handlers =
				new ConcurrentHashMap<String, Set<RpcServerPushHandlerProxy>>();

		/**
		 * Holds proxies for handlers registered with a null or ALL_EVENT type. It is guarded by
		 * locking on the set itself, since HashSet is not thread-safe.
		 */
		private final Set<RpcServerPushHandlerProxy> HandlersForAll =
			new HashSet<RpcServerPushHandlerProxy>();

		private RpcServerPushDispatcher dispatcher;

		// 用于跟踪ServerPushHandler的数量
		// 如果注册过多, 则是异常行为
		private AtomicInteger count = new AtomicInteger();

		/**
		 * stop() drops the dispatcher, so calling start() after stop() starts it again.
		 */
		public void start() {
			if (dispatcher == null) {
				dispatcher = RpcServerPushDispatcher.getInstance();
				dispatcher.start();
			}
		}
		public void stop() {
			if (dispatcher != null) {
				dispatcher.stop();
				dispatcher = null;
			}
		}


		@Rpc(name = METHOD_NAME)
		public void receivePushEvent(RpcContext ctx) {
			// Type-specific handlers run first, then the all-event handlers; an event type with no
			// entry reaches only the latter.
			RpcEvent event = new RpcEvent(ctx.getMessage());
			Set<RpcServerPushHandlerProxy> typeHandlers =
					handlers.get(event.getType());
			if (typeHandlers != null) {
				dispatchEvent(event, typeHandlers);
			}

			dispatchEvent(event, HandlersForAll);

		}
		private void dispatchEvent(RpcEvent event, Set<RpcServerPushHandlerProxy> handlers) {
			// Holds the set's lock for the whole loop, so adding to or removing from that set
			// waits until every proxy has received the event.
			synchronized (handlers) {
				for (RpcServerPushHandlerProxy proxy: handlers) {
					proxy.receive(event);
				}
			}
		}

		void addHandler(String eventType, RpcServerPushHandler handler) {
			addHandler(new String[] {eventType}, handler);
		}

		void addHandler(String[] eventType, RpcServerPushHandler handler) {
			boolean isAll = false;

			// If any listed type is null or ALL_EVENT, the handler becomes one all-event proxy and
			// is not added under any listed type. For example, {"a", ALL_EVENT} yields nothing
			// under "a".
			for(String type : eventType){
				if( type == null || type.equals(ALL_EVENT)){
					// 如果接收所有事件, 则使用HandlersForAll管理,
					// 接收某一类事件的处理器通过Map来管理

					synchronized (HandlersForAll) {
						HandlersForAll.add(new RpcServerPushHandlerProxy(eventType, handler));
						isAll = true;
					}
					break;
				}
			}

			if(!isAll){
				synchronized (handlers) {
					// One proxy is added under every listed type, and a type's set is created on
					// first use. The outer lock keeps two callers from creating two sets for the
					// same type.
					RpcServerPushHandlerProxy proxy = new RpcServerPushHandlerProxy(eventType,handler);
					for(String type : eventType){
						Set<RpcServerPushHandlerProxy> val = handlers.get(type);
						if (val == null) {
							val = new HashSet<RpcServerPushHandlerProxy>();
							handlers.put(type, val);
						}
						synchronized (val) {
							val.add(proxy);
						}
					}
				}
			}

			// The counter is only incremented here, once per add call including repeats, so the
			// warning past 50 reflects total registrations.
			int size = count.incrementAndGet();
			if (size > 50) {
				// 当超过50个时, 需要小心内存泄露
				log.warn("ServerPush handler 50 too much {" +this.toString()+"}");
			}

		}
		/**
		 * Removes every proxy wrapping an equal handler, from both the all-event set and every
		 * type set, and clears each removed proxy; emptied type sets stay in the map.
		 */
		void removeHandler(RpcServerPushHandler handler) {
			synchronized (HandlersForAll) {
				RpcServerPushHandlerProxy proxy = null;
				Iterator<RpcServerPushHandlerProxy> it = HandlersForAll.iterator();
				while(it.hasNext()){
					proxy = it.next();
					if ( proxy.getRpcServerPushHandler().equals(handler)) {
						it.remove();
						if(proxy != null) proxy.clear();
					}
				}
			}

			Collection<Set<RpcServerPushHandlerProxy>> sets = handlers.values();
			synchronized (sets) {
				RpcServerPushHandlerProxy proxy = null;
				Iterator<RpcServerPushHandlerProxy> it = null;
				for (Set<RpcServerPushHandlerProxy> proxys : sets) {
					synchronized (proxys) {
						it = proxys.iterator();
						while(it.hasNext()){
							proxy = it.next();
							if ( proxy.getRpcServerPushHandler().equals(handler)) {
								it.remove();
								if(proxy != null) proxy.clear();
							}
						}
					}
				}
			}
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			synchronized (handlers) {
				RpcServerPushHandlerProxy proxy = null;
				Iterator<RpcServerPushHandlerProxy> it = null;
				for (Set<RpcServerPushHandlerProxy> proxys : handlers.values()) {
					it = proxys.iterator();
					while(it.hasNext()){
						proxy = it.next();
						buf.append(proxy.getRpcServerPushHandler().getClass()).append('=');
						buf.append(proxy.getEventListSize()).append(';');
					}
				}
			}
			synchronized (HandlersForAll) {
				RpcServerPushHandlerProxy proxy = null;
				Iterator<RpcServerPushHandlerProxy> it = HandlersForAll.iterator();
				while(it.hasNext()){
					proxy = it.next();
					buf.append(proxy.getRpcServerPushHandler().getClass()).append('=');
					buf.append(proxy.getEventListSize()).append(';');
				}
			}
			return buf.toString();
		}
	}

	/**
	 * Looks up the live client by ID; a missing client is logged and thrown as ClientNotFound
	 * before anything is sent.
	 */
	public static void push(long clientID, RpcEvent event) throws ClientNotFound {
		Client client = Clients.getClient(clientID);
		if (client == null) {
			ClientNotFound notFound = new ClientNotFound(clientID);
			log.warn(notFound);
			throw notFound;
		}

		RpcSocketPDU pdu = new RpcSocketPDU(
				RpcSocketPDU.EVENT, SERVICE_PATH, event.getMessage());
		ServerPush.push(client, pdu);
	}

	public static void push(long[] clients, RpcEvent event) throws RpcError{
		StringBuilder failClientIds = new StringBuilder();
		// Keeps going past missing clients and then throws one RpcError naming them all; for
		// clients 1, 2, 3 with 2 missing, the message ends "fail push[2,]".
		for(long clientID : clients){
			try {
				push(clientID, event);
			} catch (ClientNotFound e) {
				failClientIds.append(clientID).append(",");
			}
		}
		if(failClientIds.length() > 0){
			throw new RpcError("Not all push event success., " +
					"eventType="+event.getType()+", fail push" +
							"["+failClientIds.toString()+"]");
		}
	}

	public static void push(Iterable<Long> clients, RpcEvent event) throws RpcError{
		StringBuilder failClientIds = new StringBuilder();
		// Unlike the array form, any exception from a single push counts as a failure here, not
		// only ClientNotFound.
		for(long clientID : clients ){
			try {
				push(clientID, event);
			} catch (Exception e) {
				failClientIds.append(clientID).append(",");
			}
		}
		if(failClientIds.length() > 0){
			throw new RpcError("Not all push event success., " +
					"eventType="+event.getType()+", fail push" +
							"["+failClientIds.toString()+"]");
		}
	}
	public static void push(int sessionID, RpcEvent event) throws ClientNotFound{
		// With no mapping for the session, ClientNotFound is thrown without a client ID.
		Long clientID = RpcSessionClientIDPairs.getClientID(sessionID);
		if(clientID == null)
			throw new ClientNotFound("can't found matching clientID");
		push(clientID.longValue(),event);
	}

	public static void push(Integer[] sessions, RpcEvent event) throws RpcError{
		StringBuilder failSessionIds = new StringBuilder();
		// A null entry fails on intValue and is recorded as "null" in the failure list.
		for(Integer sessionID : sessions ){
			try {
				push(sessionID.intValue(), event);
			} catch (Exception e) {
				failSessionIds.append(sessionID).append(",");
			}
		}
		if(failSessionIds.length() > 0){
			throw new RpcError("Not all push event success., " +
					"eventType="+event.getType()+", fail push sessionIds " +
					"["+failSessionIds.toString()+"]");
		}
	}
	/**
	 * Sends to all connected clients, then runs the local receiver with a context holding only the
	 * event message, so handlers on this server also fire.
	 */
	public static void broadcast(RpcEvent event) {
		RpcSocketPDU pdu = new RpcSocketPDU(
				RpcSocketPDU.EVENT, SERVICE_PATH, event.getMessage());
		ServerPush.broadcast(pdu);

		// 如果当前Server本身也有对该事件的监听, 那么应该在本地做一次触发, 否则监听则失效
		getReceiver().receivePushEvent( new RpcContext(null, null, event.getMessage()) );
	}

	public static void addHandler(String eventType, RpcServerPushHandler handler) {
		if (handler != null) {
			getReceiver().addHandler(eventType, handler);
		}
	}
	public static void addHandler(String[] eventType, RpcServerPushHandler handler) {
		if (handler != null) {
			getReceiver().addHandler(eventType, handler);
		}
	}
	public static void removeHandler(RpcServerPushHandler handler) {
		if (handler != null) {
			getReceiver().removeHandler(handler);
		}
	}

	private static Receiver receiver;
	/**
	 * Created and registered once under the class lock. If registration fails, the error is logged
	 * and the unregistered receiver is still cached and returned, so registration is not retried.
	 */
	public synchronized static Receiver getReceiver() {
		if (receiver == null) {
			receiver = new Receiver();
			try {
				RpcRegister.add(receiver);
			} catch (Exception e) {
				log.fatal("Init Server Push Receiver failed!", e);
			}
		}
		return receiver;
	}

}
