/*
 * Collects RPC requests and sends them together through RpcInvoker, which returns an
 * RpcResponseGroup.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.RpcMessage;
import com.beldatra.external.dsf.base.rpc.RpcRequest;

import java.util.ArrayList;
import java.util.List;

public class RpcRequestGroup {
	private List<RpcRequest> requests = new ArrayList<RpcRequest>();
		
	public RpcRequestGroup(RpcRequest... requests) {
		for(RpcRequest request : requests) {
			this.requests.add(request);
		}
	}
	
	/**
	 * Builds one request per target by appending "/" and the method to it; every request shares
	 * the same message object.
	 */
	RpcRequestGroup(String[] targets, String method, RpcMessage message) {
		for(String target : targets) {
			add(target + '/' + method, message);
		}
	}
	
	public RpcRequestGroup(String[] targets, RpcRequest request) {
		// The request's URL is used as the method part, so it is appended after each target.
		this (targets, request.getURL(), request.getMessage());
	}
	
	
	public void add(RpcRequest request) {
		requests.add(request);		
	}
	
	public void add(String targetURL, RpcMessage message) {
		RpcRequest request = RpcRequest.create(targetURL);
		request.setMessage(message);
		requests.add(request);		
	}
	
	public RpcResponseGroup invoke() throws Exception {
		return RpcInvoker.instance.invokeGroup(requests);
	}
	
	public int size() {
		return requests.size();
	}

}
