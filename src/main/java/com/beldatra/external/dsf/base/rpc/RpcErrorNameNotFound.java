/*
 * RpcError coded RPC_NAME_NOT_FOUND (104); the given name is the message.
 */
package com.beldatra.external.dsf.base.rpc;

public class RpcErrorNameNotFound extends RpcError {
	public RpcErrorNameNotFound(String name) {
		super(name);
		setErrorCode(RpcErrorCode.RPC_NAME_NOT_FOUND);
	}

}
