/*
 * RpcError coded RPC_SECURITY_ERROR (105) with the given text as its message.
 */
package com.beldatra.external.dsf.base.rpc;

public class RpcErrorSecurity extends RpcError {
	public RpcErrorSecurity(String msg) {
		super(msg);
		setErrorCode(RpcErrorCode.RPC_SECURITY_ERROR);
	}
}
