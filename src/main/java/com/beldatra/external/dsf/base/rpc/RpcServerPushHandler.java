/*
 * Callback contract through which pushed RpcEvents reach application code.
 */
package com.beldatra.external.dsf.base.rpc;

public interface RpcServerPushHandler {
	public void handleServerPush(RpcEvent event);
}
