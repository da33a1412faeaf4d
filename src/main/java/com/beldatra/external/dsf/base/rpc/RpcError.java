/*
 * Checked RPC exception with a numeric RpcErrorCode, defaulting to RPC_OTHER_ERROR (100);
 * subclasses set specific codes.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.external.dsf.base.rpc.mdp.MDPError;

public class RpcError extends Exception {
	private int errorCode = RpcErrorCode.RPC_OTHER_ERROR;

	public RpcError(String message) {
		super(message);
	}

	public RpcError(Throwable e) {
		super(e);
		setStackTrace(e.getStackTrace());
		// Only MDPError causes get a mapped code; any other cause keeps 100.
		if (e instanceof MDPError) {
			int error = ((MDPError) e).getErrorCode();
			setErrorCode(RpcErrorCode.convertMDPErrorCode2(error));
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
