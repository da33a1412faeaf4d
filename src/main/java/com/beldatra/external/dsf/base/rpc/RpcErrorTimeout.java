/*
 * RpcError coded RPC_TIME_OUT (102), either with the message "timeout" or wrapping a cause.
 */
package com.beldatra.external.dsf.base.rpc;

public class RpcErrorTimeout extends RpcError {
	public RpcErrorTimeout() {
		super("timeout");
		setErrorCode(RpcErrorCode.RPC_TIME_OUT);
	}
	public RpcErrorTimeout(Throwable e) {
		super(e);
		setErrorCode(RpcErrorCode.RPC_TIME_OUT);
		
	}
}
