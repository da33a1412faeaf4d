/*
 * Wraps a returned RpcMessage, either parsed from an HTTP body or passed in directly. A message of
 * type "exception" is turned into a thrown exception during construction.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.base.rpc.BinHelper;

import java.io.InputStream;

/**
 * 表示RPC的返回
 */
public class RpcResponse {
	private RpcMessage message;

	RpcResponse(InputStream in) throws Exception {
		message = BinHelper.parseMessage(in);
		checkError(message);
	}
	
	public RpcResponse(RpcMessage message) throws Exception {
		checkError(message);
		this.message = message;
	}
	
	/**
	 * Because of this check, any response that constructs successfully is not an exception
	 * message.
	 */
	private void checkError(RpcMessage message) throws Exception {
		if(message.getType().equals("exception")){
		    throw message.toException();
		}
	}
	
	/**
	 * 获取响应中的数据
	 * @return 响应中的数据
	 */
	public RpcMessage getMessage() {
		return this.message;
	}
	/**
	 * 获取内部错误码，这种错误是当底层middleware出错时，会将错误码以参数形式返回，在此处获取。
	 * @return errorCode，当internal error code为0时，表示没有错误
	 */
	public int getInternalErrorCode(){
		// getString serves as a presence test; without the key the result is 0.
		if(null != getMessage().getString("com.beldatra.base.rpc.internal.error.code"))
			return getMessage().getInt("com.beldatra.base.rpc.internal.error.code");
		return 0;
	}
	public String getInternalErrorDesc(){
		return getMessage().getString("com.beldatra.base.rpc.internal.error.DESC");
	}
}
