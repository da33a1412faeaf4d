/*
 * Builds and publishes asynchronous events: each instance holds an RpcMessage of type "event"
 * whose event type is stored through EventClassTypeUtil, and callers add parameters, tables and
 * attachments before send(). Sending passes a wrapper that shares the filled message to
 * RpcEventSender, then reset() gives this object a fresh message with the same types, so one
 * instance can be filled and sent repeatedly. CDR events travel as the message's extra data, and
 * the static subscribe methods pass service and method names on to RpcEventManager.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.base.rpc.BinHelper;
import com.beldatra.base.rpc.DefaultEventParser;
import com.beldatra.base.rpc.EventClassTypeUtil;
import com.beldatra.base.rpc.RpcEventManager;
import com.beldatra.base.rpc.RpcEventSender;
import com.beldatra.external.dsf.base.rpc.cdr.CdrEvent;
import com.beldatra.external.dsf.base.rpc.em.EventClassType;

import java.io.ByteArrayInputStream;

/**
 * Rpc生产/消费者. 用于推送异步事件
 * 
 */
public class RpcEvent {
	/**
	 * 本地事件前缀
	 */
	public static final String LOCAL_EVENT_PREFIX = "local.";
	
	/**
	 * 参数名：Event类型
	 */
	public static final String PARA_NAME_TYPE = "_type";
	
	/**
	 * 未知Event类型约束定义值
	 */
	public static final String UNKNOWN_EVENT_TYPE = "UnknownEventType";
	
	private RpcMessage message;
	


	public static RpcEvent create(String eventType) {
		return new RpcEvent(eventType);
	}
	/**
	 * Sets the event class type rather than a plain event type, as the static send(CdrEvent)
	 * needs.
	 */
	static private RpcEvent createByCdrEventType(EventClassType eventType) {
		RpcEvent event = new RpcEvent();
		event.message = new RpcMessage("event");
		EventClassTypeUtil.setCdrEventClassType2RpcEventMessage(eventType, event.message);
		return event;
	}
	
	/**
	 * Shares the other event's message instead of copying it; send() relies on this before reset()
	 * swaps in a new message.
	 */
	private RpcEvent(RpcEvent event) {
		message = event.message;
	}

	public RpcEvent(String type) {
		message = new RpcMessage("event");
		EventClassTypeUtil.setEventType(type, message);
	}
	
	protected RpcEvent() {
		message = new RpcMessage("event");
	}
	
	protected RpcEvent(byte[] byteArray) {
		ByteArrayInputStream input = new ByteArrayInputStream(byteArray);
		message = BinHelper.parseMessage(input);
	}
	
	/**
	 * Changes the given message's type to "event" in place.
	 */
	public RpcEvent(RpcMessage message) {
		this.message = message;
		this.message.setType("event");
	}
	
	public RpcMessage getMessage() {
		return message;
	}

	/**
	 * The parameter map and list are copied, but tables and extra data are shared with this event,
	 * so changes to them show in both; the copied type entries are then cleared through
	 * EventClassTypeUtil and the new event type set.
	 */
	RpcEvent copy(String eventType) {
		RpcMessage rpcMessage = new RpcMessage("event");
		rpcMessage.parameterMap.putAll(this.message.getParameterMap());
		rpcMessage.parameters.addAll(this.message.parameters);
		rpcMessage.tables = this.message.tables;
		rpcMessage.extData = this.message.extData;
		
		EventClassTypeUtil.remove_EventType_EventClassType(rpcMessage);
		EventClassTypeUtil.setEventType(eventType, rpcMessage);
		return new RpcEvent(rpcMessage);
	}
	
	public String getType() {
		return EventClassTypeUtil.getEventType(message);
	}

	public boolean isLocal() {
		// Local events are those whose type begins with "local.".
		return getType().startsWith(LOCAL_EVENT_PREFIX);
	}
	
	public void setType(String type) {
		EventClassTypeUtil.setEventType(type, message);
	}
	
	public void addParameter(String name, Object value) {
		message.addParameter(name, value);
	}
	public void addTable(DataTable table) {
		message.addTable(table);
	}
	public void addAttachment(String name, byte[] data) {
		message.addAttachment(name, data);
	}
	
	public void send() {
		// The sent event keeps the filled message; reset() then leaves this object empty but with
		// its type, ready to be filled again.
		RpcEvent event = new RpcEvent(this);
		RpcEventSender.instance.send(event);
		this.reset();
	}

	
	/**
	 * 推送标准事件
	 * 
	 * @param event
	 */
	static public void send(CdrEvent event) {
		RpcEvent e = createByCdrEventType(event.getEventClassType());
		e.message.setExtData(event);
		e.send();
	}
	
	public boolean isCdrEvent() {
		Object extData = message.getExtData();
		return (extData != null && (extData instanceof CdrEvent));
	}
	
	public CdrEvent asCdrEvent() {
		if (isCdrEvent()) {
			return (CdrEvent)message.getExtData();
		} else {
			return null;
		}
	}
	
	public void reset() {
		// Both types are read before the message is replaced, since the new message carries
		// neither until they are written back.
		String eventType = EventClassTypeUtil.getEventType(message);
		EventClassType eventClassType = EventClassTypeUtil.getEventClassType(message);
		message = new RpcMessage("event");
		EventClassTypeUtil.setEventType(eventType, message);
		EventClassTypeUtil.setEventClassType(eventClassType, message);
	}
	
	
	/**
	 * 订阅事件
	 * 
	 * @param eventType
	 *            事件名
	 * @param service
	 *            服务对象
	 * @param methodName
	 *            方法名
	 * @throws Exception
	 */
	static public void subscribe(String eventType, Object service, String methodName) throws Exception {
		// Cancelling is off in this form; the overload with enableCancel sets it.
		RpcEventManager.instance().subscribeEvent(EventClassType.createByEventType(eventType), service, methodName, false);
	}

	static public void subscribe(String sourceClass, String eventType, Object service, String methodName) throws Exception {
		// Matches on a source class as well as the event type.
		RpcEventManager.instance().subscribeEvent(EventClassType.createBySourceType(sourceClass, eventType), service, methodName, false);		
	}

	static public void subscribe(String eventType, Object service, String methodName, boolean enableCancel) throws Exception {

		RpcEventManager.instance().subscribeEvent(EventClassType.createByEventType(eventType), service, methodName, enableCancel);
	}

	static public void subscribeSync(String eventType, Object service, String methodName) throws Exception {
		RpcEventManager.instance().subscribeSyncEvent(eventType, service, methodName);
	}
	
	static public void addPendingSubscribe(String eventType, Object service, String methodName, Runnable notifier) {
		RpcEventManager.instance().addPendingSubscribe(eventType, service, methodName, notifier);
	}

	/**
	 * 解除订阅事件
	 * 
	 * @param eventType
	 *            :事件名
	 * @param service
	 *            :服务对象
	 * @param methodName
	 *            :方法名
	 * @throws Exception
	 */
	static public void unsubscribe(String eventType, Object service, String methodName) throws Exception {
		RpcEventManager.instance().unsubscribeEvent(eventType, service, methodName);
	}

	/**
	 * CDR事件解析器
	 */
	public static interface IEventParser {
		RpcEvent parse(CdrEvent cdrEvent);	
	}
	


	private static DefaultEventParser parser;

	public static DefaultEventParser getDefaultEventParser() {
		// Created on first call and then shared by every caller.
		if (parser == null) {
			parser = new DefaultEventParser();
		}
		return parser;
	}

}
