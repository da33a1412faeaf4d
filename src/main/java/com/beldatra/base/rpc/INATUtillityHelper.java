/*
 * Helper contract: reads IP map lines from a URI, converts a host to bytes, and supplies usage
 * text.
 */
package com.beldatra.base.rpc;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;

public interface INATUtillityHelper {

	List<String> getIPMapLines(URI url);

	byte[] convertHost2ByteArray(String host) throws UnknownHostException;

	
	String getUsage();
}
