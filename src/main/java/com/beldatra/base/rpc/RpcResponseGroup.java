/*
 * Turns the futures of a group call into a list of results in request order, each either a reply
 * message or the error that call ended with.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.framework.AppError;
import com.beldatra.external.dsf.base.rpc.RpcError;
import com.beldatra.external.dsf.base.rpc.RpcMessage;
import com.beldatra.external.dsf.base.rpc.RpcResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class RpcResponseGroup {
	private List<Object> results = new ArrayList<Object>();
	
	@SuppressWarnings("unchecked")
	RpcResponseGroup(List<Future<RpcResponse>> futureList) {
		for(Future<RpcResponse> future : futureList) {
			try {
				// get() blocks until each call finishes, one after another.
				results.add(future.get().getMessage()); 
			} catch (ExecutionException ee) {
				Throwable cause = ee.getCause(); 
				// OutOfMemoryError is rethrown at once; AppError and RpcError are kept as they
				// are, and any other cause is wrapped in an RpcError.
				if (cause instanceof OutOfMemoryError) throw (OutOfMemoryError)cause;
				if (cause instanceof AppError) results.add(cause);
				else if (cause instanceof RpcError) results.add(cause);
				else results.add(new RpcError(ee.getCause()));
			} catch (Exception e) {
				results.add(new RpcError(e));
			}
		}
	}
	
	public RpcMessage getMessage(int index) throws Exception {
		Object obj = results.get(index);
		if(obj instanceof RpcMessage) {
			return (RpcMessage)obj;
		} else {
			// Stored errors are thrown here, so a failed call surfaces only when its index is
			// read.
			throw (Exception)obj;
		}
	}
	
	public int size() {
		return results.size();
	}
}
