/*
 * Holds one socket protocol data unit: a type byte from the constants below, a path, an RpcMessage
 * and an attachment such as a pending request. setTimeout stores the timeout in the message as
 * 'dsf_rpc_timeout'. setCancelTime() later turns it into an absolute cancel time and strips the
 * parameter, and isTimeout compares the clock against that time.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.nio.ISocketPDU;
import com.beldatra.external.dsf.base.rpc.RpcMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcSocketPDU implements ISocketPDU {
	private static Log log = LogFactory.getLog(RpcSocketPDU.class);
	public static final byte REQUEST = 1;
	public static final byte RESPONSE = 2;
	public static final byte ONEWAY = 3;
	public static final byte EVENT = 4;
	public static final byte HEARTBEAT = 5;
	public static final byte CANCEL = 6;
	public static final byte MRBREADER = 7;
	public static final byte COMPRESS = 8;
	
	public static final String COMPRESSED_BYTES = "COMPRESSEDBYTES";
	
	private byte type;
	private String path;
	private RpcMessage message;
	private Object attachment;
	/**
	 * Long.MAX_VALUE means no deadline, so isTimeout stays false until setCancelTime sets one.
	 */
	private Long cancelTime = Long.MAX_VALUE;
	
	public boolean isTimeout(){
		return (System.currentTimeMillis() > cancelTime);
	}
	
	public void setTimeout(Long timeout){
		if (message != null) {
			message.addParameter("dsf_rpc_timeout",timeout);
		}
	}
	
	/**
	 * Example: a 30000 ms timeout read at 1000000 gives a cancelTime of 1030000. Since the
	 * parameter is then removed, a second call finds none and leaves the time unchanged.
	 */
	public void setCancelTime(){
		if (message != null){
			if ( !message.hasParameter("dsf_rpc_timeout"))
				return;
			long timeout = message.getLong("dsf_rpc_timeout");
			cancelTime = System.currentTimeMillis() + timeout;
			
			if ( log.isInfoEnabled()){
				// Logged in seconds; cancelTime minus timeout equals the current time.
				log.info(String.format("=========timeout=%s, current=%s, cancelTime=%s",timeout/1000,(cancelTime - timeout )/1000,cancelTime/1000));
			}
			
			message.getParameterMap().remove("dsf_rpc_timeout");
		}
	}
	
	public void setCancelTime(long cancelTime){
		this.cancelTime = cancelTime;
	}
	
	public long getCancelTime(){
		return this.cancelTime;
	}
	
	/**
	 * Starts with an empty 'request' message; type and path are filled through the setters.
	 */
	RpcSocketPDU() {
		message = new RpcMessage("request");
	}
	
	public RpcSocketPDU(byte type, String path, RpcMessage message) {
		this.type = type;
		this.path = path;
		this.message = message;
	}
	
	public RpcSocketPDU(byte type) {
		this.type = type;
	}
	
	final void setType(byte type) {
		this.type = type;
	}

	final void setPath(String path) {
		this.path = path;
	}

	public final void setMessage(RpcMessage message) {
		this.message = message;
	}

	public final byte getType() {
		return type;
	}

	public final String getPath() {
		return path;
	}

	public final RpcMessage getMessage() {
		return message;
	}
	
	public void attach(Object obj) {
		attachment = obj;
	}
	
	Object getAttachment() {
		return attachment;
	}
	
	@Override
	public String toString() {
		return "type=" + type + ", path=" + path + ", msg=" + message;
	}

	/**
	 * Returns the PDU type byte itself as the concurrency value.
	 */
	@Override
	public byte supportConcurrent() {
		return type;
	}
	
	@Override
    public int getId() {
    	return message.getMessageId();
    }
}
