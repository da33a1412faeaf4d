/*
 * Numeric error codes in three bands: RPC errors 100 to 107, MDP errors 111 to 116 and EM errors
 * 121 to 123, plus the mapping from MDP ErrorCode values into the MDP band.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.external.dsf.base.rpc.mdp.ErrorCode;

public class RpcErrorCode {
	public static final int RPC_OTHER_ERROR = 100;
	public static final int RPC_SOCKET_INTERRUPT = 101;
	public static final int RPC_TIME_OUT = 102;
	public static final int RPC_METHOD_NOT_FOUND =103;
	public static final int RPC_NAME_NOT_FOUND =104;
	public static final int RPC_SECURITY_ERROR =105;
	public static final int RPC_SERVER_BUSY    =106;
	public static final int RPC_MET_MAX        =107;

	/**
	 * Each MDP code is this base plus 1 to 6, so MDP_CONN_ERROR is 115.
	 */
	static final int MDP_BASE = 110;
	public static final int MDP_OTHER_ERROR = (MDP_BASE+1);
	public static final int MDP_TIMEOUT = (MDP_BASE+2);
	public static final int MDP_DISP_ERROR = (MDP_BASE+3);
	public static final int MDP_TMGR_DISP_ERROR = (MDP_BASE+4);
	public static final int MDP_CONN_ERROR = (MDP_BASE+5);
	public static final int MDP_UNKNOW_ERROR = (MDP_BASE+6);

	static final int EM_BASE = 120;
	public static final int EM_OTHER_ERROR = (EM_BASE+1);
	public static final int EM_TIMEOUT = (EM_BASE+2);
	public static final int EM_CONN_ERROR = (EM_BASE+3);
	
	/**
	 * 将MDP错误码转换为Rpc错误码
	 */
	public static final int convertMDPErrorCode2(int mdpcode) {
		if (mdpcode == ErrorCode.IMAP_MDP_CONN_ERROR) return MDP_CONN_ERROR;
		if (mdpcode == ErrorCode.IMAP_MDP_DISP_ERROR) return MDP_DISP_ERROR;
		if (mdpcode == ErrorCode.IMAP_OTHER_ERROR) return MDP_OTHER_ERROR;
		if (mdpcode == ErrorCode.IMAP_TIMEOUT) return MDP_TIMEOUT;
		if (mdpcode == ErrorCode.IMAP_TMGR_DISP_ERROR) return MDP_TMGR_DISP_ERROR;
		return MDP_UNKNOW_ERROR;
	}
}
