/*
 * RpcError coded RPC_METHOD_NOT_FOUND (103); the method name is the message.
 */
package com.beldatra.external.dsf.base.rpc;

public class RpcErrorMethodNotFound extends RpcError {
	public RpcErrorMethodNotFound(String methodName) {
		super(methodName);
		setErrorCode(RpcErrorCode.RPC_METHOD_NOT_FOUND);
	}

}
