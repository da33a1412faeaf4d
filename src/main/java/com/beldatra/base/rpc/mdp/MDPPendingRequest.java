/*
 * Tracks one outstanding request by command handle. The constructor registers it in the shared
 * map, one thread blocks in getResponse, another completes it through setResponse or cancel, and
 * close removes the entry.
 */
package com.beldatra.base.rpc.mdp;

import com.beldatra.external.dsf.base.rpc.mdp.ErrorCode;
import com.beldatra.external.dsf.base.rpc.mdp.MDPError;

import java.util.Map;

/*
 * MDP待处理的请求
 */
public class MDPPendingRequest {
	private char cmdHandle;
	private Map<Character, MDPPendingRequest> map;
	private int error = 0;
	private MDPSocketPDU response;

	MDPPendingRequest(char cmdHandle, Map<Character, MDPPendingRequest> map) {
		this.cmdHandle = cmdHandle;
		this.map = map;
		this.map.put(Character.valueOf(cmdHandle), this);
	}

	MDPSocketPDU getResponse(long timeout) throws Exception {
		synchronized (this) {
			if (response == null && error == 0) {
				// Waits only once, so a timeout or spurious wakeup leaves response null and yields
				// the timeout error.
				wait(timeout);
			}
			if (error != 0) {
				throw MDPError.getError(error);
			}
			if (response == null) {
				throw MDPError.getError(ErrorCode.IMAP_TIMEOUT);
			} else {
				return response;
			}

		}
	}

	void setResponse(MDPSocketPDU message) {
		synchronized (this) {
			response = message;
			// The error comes from the response header, so a non-zero code makes getResponse throw
			// even though a response arrived.
			error = response.getErrorCode();
			notify();
		}
	}

	void cancel() {
		synchronized (this) {
			error = ErrorCode.IMAP_OTHER_ERROR;
			notify();
		}
	}

	void close() {
		map.remove(Character.valueOf(cmdHandle));
	}
}
