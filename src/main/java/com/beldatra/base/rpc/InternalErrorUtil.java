/*
 * Logs internal errors at error level as module name, code and description. The values are passed
 * in directly or taken from an RpcResponse, AppError or RpcError. Every overload ends in the
 * three-argument method, so the log format is defined in one place.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.framework.AppError;
import com.beldatra.external.dsf.base.rpc.RpcError;
import com.beldatra.external.dsf.base.rpc.RpcResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InternalErrorUtil {
	public final static String INTERNAL_ERROR_CODE = "com.beldatra.base.rpc.internal.error.code";
	public final static String INTERNAL_ERROR_DESC = "com.beldatra.base.rpc.internal.error.DESC";
	private static Log log = LogFactory.getLog(InternalErrorUtil.class);

	public static void printInternalError(String moduleName, int errorCode, String errorDesc) {

		log.error("errorprint: "+moduleName + ": " + errorCode + ", " + errorDesc);
	}

	public static void printInternalError(String moduleName, RpcResponse rsp) {

		int errorCode = rsp.getInternalErrorCode();
		String errorDesc = rsp.getInternalErrorDesc();
		printInternalError(moduleName, errorCode, errorDesc);
	}
	
	public static void printInternalError(String moduleName, AppError err) {

		int errorCode = err.getInternalErrorCode();
		String errorDesc = err.getInternalErrorDesc();
		printInternalError(moduleName, errorCode, errorDesc);
	}

	public static void printInternalError(String moduleName, RpcError err) {

		// The RpcError code is shifted into the RPC range by IEC and then looked up; codes IEC
		// does not list are logged with an empty description.
		int errorCode = IEC.getInternalErrorCode(err);
		String errorDesc = IEC.getErrorDesc(errorCode);
		printInternalError(moduleName, errorCode, errorDesc);
	}
	
}
