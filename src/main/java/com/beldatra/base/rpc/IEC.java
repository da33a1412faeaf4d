/*
 * Defines internal error codes as fixed offsets plus small numbers, grouped by source, and maps
 * each code to a description. The description map is built once, on first use, inside a
 * synchronized method. getErrorDesc calls that method before reading the field, so the map is
 * always built by then. getInternalErrorCode moves an RpcError code into the RPC range.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.RpcError;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal error codes: RPC errors are offset by OFFSET_RPC (0x0C000000),
 * DSF errors by OFFSET_DSF (0x0C002000).
 *
 */
public class IEC {
	
	public static class RPC{
		/**
		 * 0x0C000000 is 201326592, so for example RPC_OTHER_ERROR is 201326692.
		 */
		private static final int OFFSET_RPC = 0x0C000000;
		
		//rpc
		public static final int RPC_OTHER_ERROR = OFFSET_RPC + 100;
		public static final int RPC_SOCKET_INTERRUPT = OFFSET_RPC + 101;
		public static final int RPC_TIME_OUT = OFFSET_RPC + 102;
		public static final int RPC_METHOD_NOT_FOUND = OFFSET_RPC + 103;
		public static final int RPC_NAME_NOT_FOUND = OFFSET_RPC + 104;
		public static final int RPC_SECURITY_ERROR = OFFSET_RPC + 105;
		public static final int RPC_SERVER_BUSY = OFFSET_RPC + 106;
		public static final int RPC_MET_MAX = OFFSET_RPC + 107;
		
		//mdp
		public static final int MDP_CONN_ERROR = OFFSET_RPC + 115;
		public static final int MDP_TIMEOUT = OFFSET_RPC + 112;
		public static final int MDP_DISP_ERROR = OFFSET_RPC + 113;
		public static final int MDP_TMGR_DISP_ERROR = OFFSET_RPC + 114;
		public static final int MDP_OTHER_ERROR = OFFSET_RPC + 111;
		public static final int MDP_UNKNOW_ERROR = OFFSET_RPC + 116;	
		
		//certificate
		public static final int CERTIFICATE_ERROR = OFFSET_RPC + 188;
	}
	
	public static class DSF{
		/**
		 * 8192 above OFFSET_RPC, so DSF codes, at offsets 1 to 7, cannot collide with RPC codes,
		 * which go up to 188.
		 */
		private static final int OFFSET_DSF = 0x0C002000;
		
		//dsf
		public static final int FAILED_GET_IP_MAP = OFFSET_DSF + 0x01;
		public static final int NULL_MRB_ADDR = OFFSET_DSF + 0x02;
		public static final int NULL_NS_ADDR = OFFSET_DSF + 0x03;
		public static final int NULL_EM_ADD = OFFSET_DSF + 0x04;
		public static final int FAILED_GET_OS = OFFSET_DSF + 0x05;
		public static final int FAILED_GET_HEDEX_ADDR = OFFSET_DSF + 0x06;
		public static final int FAILED_GET_TIMEZONE = OFFSET_DSF + 0x07;
		
	}


	/**
	 * Codes with no entry, including any shifted RpcError code not listed, give an empty string
	 * rather than null.
	 */
	public static String getErrorDesc(int code){
		if(getErrorMap().containsKey(code))
			return errorMap.get(code);
		else
			return "";
	}
	
	/**
	 * Adds the RPC offset to the raw code, e.g. RpcError code 102 becomes 201326694, which is
	 * RPC_TIME_OUT, so getErrorDesc returns "Rpc time out.".
	 */
	public static int getInternalErrorCode(RpcError rpcErr){
		return rpcErr.getErrorCode()+RPC.OFFSET_RPC;
	}
	
	private static Map<Integer,String> errorMap;
	
	/**
	 * Built under the class lock and never changed after this block, so callers of this method
	 * always see a complete map.
	 */
	private static synchronized Map<Integer,String> getErrorMap(){
		if(errorMap == null){
			errorMap = new HashMap<Integer,String>();
			//RPC
			errorMap.put(RPC.RPC_OTHER_ERROR, "Rpc unkown error.");		
			errorMap.put(RPC.RPC_SOCKET_INTERRUPT, "Rpc socket interrupt.");
			errorMap.put(RPC.RPC_TIME_OUT, "Rpc time out.");
			errorMap.put(RPC.RPC_METHOD_NOT_FOUND, "Rpc method not found.");
			errorMap.put(RPC.RPC_NAME_NOT_FOUND, "Rpc name not found");
			errorMap.put(RPC.RPC_SECURITY_ERROR, "Rpc security error");
			errorMap.put(RPC.RPC_SERVER_BUSY, "Rpc server busy");
			errorMap.put(RPC.RPC_MET_MAX, "DS meet max connetions");			
			
			//MDP
			errorMap.put(RPC.MDP_CONN_ERROR, "MDP connection interrupt.");
			errorMap.put(RPC.MDP_TIMEOUT, "Connect to MDP time out");
			errorMap.put(RPC.MDP_DISP_ERROR, "MDP dispatch message failed.");
			errorMap.put(RPC.MDP_TMGR_DISP_ERROR, "MDP Task manager dispatch message failed");
			errorMap.put(RPC.MDP_OTHER_ERROR, "MDP Other error.");			
			errorMap.put(RPC.MDP_UNKNOW_ERROR, "MDP Unknown error.");	
			
			//certificate
			errorMap.put(RPC.CERTIFICATE_ERROR,"certificate error");
			
			
			//DSF
			errorMap.put(DSF.FAILED_GET_IP_MAP, "Failed to get the IP Map from AS.");
			errorMap.put(DSF.NULL_MRB_ADDR, "MRB address and port is null.");
			errorMap.put(DSF.NULL_NS_ADDR, "AS naming server address is null.");
			errorMap.put(DSF.NULL_EM_ADD, "EM address is null.");
			errorMap.put(DSF.FAILED_GET_OS, "Failed to get as OS information.");
			errorMap.put(DSF.FAILED_GET_HEDEX_ADDR, "Failed to get HEdex IP&Port.");
			errorMap.put(DSF.FAILED_GET_TIMEZONE, "Failed to get AS time zone.");
		}
		return errorMap;
	}

	


	
}
