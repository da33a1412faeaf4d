/*
 * Holds the outcome of one outgoing call that waits for its reply. The constructor registers it in
 * a shared map under its message ID, another thread fills it through setResponse or cancel, and
 * the caller blocks in getResponse, then calls close to drop the entry.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.RpcError;
import com.beldatra.external.dsf.base.rpc.RpcErrorTimeout;
import com.beldatra.external.dsf.base.rpc.RpcMessage;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcPendingRequest {
	private static Log log = LogFactory.getLog(RpcPendingRequest.class);
	
	private int mid;
	private Map<Integer, RpcPendingRequest>map;
	
	private String error;
	private RpcMessage response;
	
	public RpcPendingRequest(int mid, Map<Integer, RpcPendingRequest> map) {
		this.mid = mid;
		this.map = map;
		this.map.put(mid, this);
	}
	
	RpcMessage getResponse(long timeout) throws Exception {
		synchronized (this) {
			if(response == null && error == null) {
				// Waits once, for at most timeout milliseconds (zero means no limit); if nothing
				// has arrived by then, the timeout error below is thrown.
				wait(timeout);
			}			
			if (error != null) {
				RpcError rpcError = new RpcError(error);
				if(log.isInfoEnabled())
					log.info("error:", rpcError);
				throw rpcError;
			}				
			if(response == null) {
				RpcErrorTimeout rpcErrorTimeout = new RpcErrorTimeout();
				if(log.isInfoEnabled())
					log.info("rpcErrorTimeout:", rpcErrorTimeout);
				throw rpcErrorTimeout;
			}
			return response;
		}		
	}

	void setResponse(RpcMessage message) {
		synchronized (this) {
			// A reply of type "unknown" carrying an "error" parameter becomes an RpcError for the
			// waiter; because error is checked first, it wins over any response.
			if(message.getType().equals("unknown") && message.hasParameter("error")) {
				error = message.getString("error");
			} else {
				response = message;
			}
			notify();
		}
	}

	void cancel() {
		synchronized (this) {
			error = "Cancelled";
			notify();
		}
	}

	void close() {
		map.remove(mid);
	}
}
