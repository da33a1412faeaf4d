/*
 * RpcError with code RPC_MET_MAX (107) that also carries a list of URIs, stored as given and
 * possibly null.
 */
package com.beldatra.external.dsf.base.rpc;

import java.net.URI;
import java.util.ArrayList;

public class RpcErrorMetMax extends RpcError {

	ArrayList<URI> validIps = null;
	public RpcErrorMetMax(String message, ArrayList<URI> validIps) {
		super(message);
		setErrorCode(RpcErrorCode.RPC_MET_MAX);
		this.validIps = validIps;
	}
	
	public ArrayList<URI> getValidIps()
	{
		return validIps;
	}

}
