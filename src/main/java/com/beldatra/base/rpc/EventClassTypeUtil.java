/*
 * Stores an event's type and class type in an RpcMessage as reserved parameters (_type,
 * __sourceclass, __eventtype), reads them back with fallbacks, and removes them again.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.RpcMessage;
import com.beldatra.external.dsf.base.rpc.RpcParameter;
import com.beldatra.external.dsf.base.rpc.em.EventClassType;

public class EventClassTypeUtil {
	/**
	 * The argument must be non-null, because getStringEventType is called before the null check in
	 * setEventClassType.
	 */
	public static void setCdrEventClassType2RpcEventMessage(EventClassType eventClassTypeFromCdrEvent , RpcMessage message){
		 
		setEventType(eventClassTypeFromCdrEvent.getStringEventType(), message);
		
		setEventClassType(eventClassTypeFromCdrEvent, message);
	}
	
	
	public static void setEventType(String eventType , RpcMessage message){
		message.addParameter("_type", eventType);
	}
	
	public static String getEventType(RpcMessage message){
		
		String eventType = message.getString("_type");
		
		if(eventType==null){
			eventType = "UnknownEventType";
		}
		
		return eventType;
	}
	
	
	public static void setEventClassType(EventClassType eventClassType , RpcMessage message ){
		if(eventClassType!=null){
			message.addParameter("__sourceclass", eventClassType.getSourceClass());
			message.addParameter("__eventtype", eventClassType.getEventType());
		}
	}
	
	public static EventClassType getEventClassType(RpcMessage message ){
		
		
		String sourceClass = message.getString("__sourceclass");
		String eventType = message.getString("__eventtype");
		
		// If either value is missing only the event type is replaced, so the source class may stay
		// null; e.g. source class X with no event type yields (X, UnknownEventType).
		if(sourceClass==null || eventType==null){
			
			eventType = "UnknownEventType";
		}
		
		return new EventClassType(sourceClass, eventType);
	}
	
	public static void remove_EventType_EventClassType(RpcMessage rpcMessage){
		
		// Each parameter is held in both the map and the list, so it is removed from both to keep
		// them in step.
		RpcParameter para = rpcMessage.getParameterMap().remove("_type");	
		rpcMessage.getParameters().remove(para);

		para = rpcMessage.getParameterMap().remove("__sourceclass");	
		rpcMessage.getParameters().remove(para);
		
		
		para = rpcMessage.getParameterMap().remove("__eventtype");	
		rpcMessage.getParameters().remove(para);
	}
	
	
	
}
