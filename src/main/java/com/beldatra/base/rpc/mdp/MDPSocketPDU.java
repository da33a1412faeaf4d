/*
 * Request or response unit pairing an MDP message header with a body and a path. The path is the
 * string form, the header's cmdHandle is the ID, and an optional attachment can ride along.
 */
package com.beldatra.base.rpc.mdp;

import com.beldatra.base.rpc.nio.ISocketPDU;
import com.beldatra.external.dsf.base.rpc.mdp.MessageHeader;

/*
 * MDP Socket请求数据单元
 */
public class MDPSocketPDU implements ISocketPDU {
	private String path;
	private MessageHeader header;
	private byte[] data;
	private Object attachment;
	// 并发读操作
	public static final byte MRBREADER = 7;

	public MDPSocketPDU(String path, MessageHeader header, byte[] data) {
		this.header = header;
		this.path = path;
		this.data = data;
	}

	String getPath() {
		return path;
	}

	/*
	 * @see com.beldatra.base.rpc.nio.ISocketPDU#supportConcurrent()
	 */
	public byte supportConcurrent() {
		// Every instance reports the same concurrency mode, MRBREADER (7).
		return MRBREADER;
	}

	void setMessage(byte[] data) {
		this.data = data;
	}

	public byte[] getMessage() {
		return data;
	}

	void setHeader(MessageHeader head) {
		this.header = head;
	}

	public MessageHeader getHeader() {
		return header;
	}

	/**
	 * MDPPendingRequest treats a non-zero value here as a failure of the call.
	 */
	char getErrorCode() {
		return header.errCode;
	}

	Object getAttachment() {
		return attachment;
	}

	void attach(Object obj) {
		attachment = obj;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return path;
	}

	/*
	 * @see com.beldatra.base.rpc.nio.ISocketPDU#getId()
	 */
	public int getId() {
		return header.cmdHandle;
	}
}
