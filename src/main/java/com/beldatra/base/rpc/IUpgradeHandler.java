/*
 * Supplies a ServerHello.RpcUpgradeInfo through its single method.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.handshake.ServerHello;

public interface IUpgradeHandler {

	public abstract ServerHello.RpcUpgradeInfo getUpgradeInfo();

}
