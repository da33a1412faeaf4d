/*
 * Holds the protocol version text and a marker value: checkVersion accepts only the exact
 * "xRPC-1.1" string, and isProtocalAfterR3 matches only 0xFF.
 */
package com.beldatra.base.rpc;

public class VersionUtil {
	public static final long R3_FLAG = 0xFF;

	public static final String CUR_VERSION = "xRPC-1.1";
	public static final String UNKNOW_VERSION = "xRPC-unknown";

	public static boolean checkVersion(String ver) {
		if (CUR_VERSION.equals(ver)) {
			return true;
		}
		return false;
	}


	public static boolean isProtocalAfterR3(long r3Flag) {
		return R3_FLAG == r3Flag;
	}

}
