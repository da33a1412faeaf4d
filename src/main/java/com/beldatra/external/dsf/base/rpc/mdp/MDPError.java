/*
 * Exception carrying an MDP status code, either built from a code with a fixed message or wrapping
 * another throwable.
 */
package com.beldatra.external.dsf.base.rpc.mdp;

public class MDPError extends Exception {
	private static final long serialVersionUID = 1L;

	private int errorCode = 0;

	/**
	 * Each known code maps to its own message; any other value, including 0, gets a generic
	 * message but keeps the given code. The code is assigned after construction because the String
	 * constructor sets it to IMAP_OTHER_ERROR.
	 */
	public static MDPError getError(int errorCode) {
		MDPError error = null;
		if (errorCode == ErrorCode.IMAP_MDP_CONN_ERROR) {
			error = new MDPError("MDP connect interrupt");
		} else if (errorCode == ErrorCode.IMAP_TIMEOUT) {
			error = new MDPError("MDP socket timeout");
		} else if (errorCode == ErrorCode.IMAP_MDP_DISP_ERROR) {
			error = new MDPError("MDP dispatch failed");
		} else if (errorCode == ErrorCode.IMAP_TMGR_DISP_ERROR) {
			error = new MDPError("MDP TASKMGR dispatch failed");
		} else if (errorCode == ErrorCode.IMAP_OTHER_ERROR) {
			error = new MDPError("MDP cancel");
		} else {
			error = new MDPError("Unkonw error code");
		}
		error.errorCode = errorCode;
		return error;
	}

	public MDPError(String message) {
		super(message);
		this.errorCode = ErrorCode.IMAP_OTHER_ERROR;
	}

	/**
	 * Copies the cause's stack trace so this error points at the original failure site.
	 */
	public MDPError(Throwable e) {
		super(e);
		this.setStackTrace(e.getStackTrace());
		this.errorCode = ErrorCode.IMAP_OTHER_ERROR;
	}

	public MDPError(Throwable e, int errorCode) {
		super(e);
		this.setStackTrace(e.getStackTrace());
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return this.getMessage();
	}

}
