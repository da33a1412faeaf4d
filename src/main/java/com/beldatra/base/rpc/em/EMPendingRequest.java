/*
 * Holds one outstanding request's outcome: the constructor registers it in a shared map under its
 * message id, a caller blocks in getResponse until a response, error or cancellation arrives, and
 * close removes the entry.
 */
package com.beldatra.base.rpc.em;

import java.util.Map;

class EMPendingRequest {
	
	private int mid;
	private Map<Integer, EMPendingRequest> map;
	private String error;
	private EMSocketPDU response;
	
	
	EMPendingRequest(int mid, Map<Integer, EMPendingRequest> map) {
		this.mid = mid;
		this.map = map;
		this.map.put(Integer.valueOf(mid), this);
	}
	
	void setResponse(EMSocketPDU response) {
		synchronized (this) {
			if (response.getErrorMessage() != null) {
				error = response.getErrorMessage();
			} else {
				this.response = response;
			}
			notify();
		}
	}
	
	EMSocketPDU getResponse(int timeout) throws Exception {
		synchronized (this) {
			if (response == null && error == null) {
				// Waits only once; a timeout of 0 waits until notified, and a wakeup with no
				// result is reported as a timeout.
				wait(timeout);
			}
			if (error != null) {
				throw new Exception(error);
			}
			if (response == null) {
				throw new Exception("timeout");
			}
			return response;
		}
	}
	
	void cancel() {
		synchronized (this) {
			error = "Cancelled";
			notify();
		}
	}
	
	void close() {
		map.remove(Integer.valueOf(mid));
	}
}
