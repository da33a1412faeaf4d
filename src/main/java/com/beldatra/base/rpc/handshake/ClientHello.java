package com.beldatra.base.rpc.handshake;

import com.beldatra.base.rpc.RpcSocketClient;
import com.beldatra.base.rpc.VersionUtil;

import java.io.Serializable;

/**
 * The client's half of the handshake, answered by ServerHello. Serializable, so serialVersionUID
 * must stay fixed.
 */
public class ClientHello implements Serializable {
	private static final long serialVersionUID = 1L;

	private String version = VersionUtil.CUR_VERSION;
	private long clientId = RpcSocketClient.getClientID();

	public String getVersion() {
		return version;
	}

	public long getClientId() {
		return clientId;
	}
}
