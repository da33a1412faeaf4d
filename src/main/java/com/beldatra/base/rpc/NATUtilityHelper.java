/*
 * Client-side NAT helpers. They resolve a host to raw address bytes, fetch the IP map lines from
 * the natService RPC, and read the "ipusage" setting from ipusage.cfg.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.framework.FileUtil;
import com.beldatra.external.dsf.base.rpc.RpcError;
import com.beldatra.external.dsf.base.rpc.RpcMessage;
import com.beldatra.external.dsf.base.rpc.RpcNaming;
import com.beldatra.external.dsf.base.rpc.RpcRequest;
import com.beldatra.external.dsf.base.rpc.RpcResponse;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NATUtilityHelper implements INATUtillityHelper {

	private static Log log = LogFactory.getLog(NATUtilityHelper.class);

	@Override
	public byte[] convertHost2ByteArray(String host) throws UnknownHostException {
		// Returns 4 bytes for an IPv4 address and 16 for IPv6, in network byte order. A literal
		// address is parsed without a name lookup.
		InetAddress ip = InetAddress.getByName(host);
		return ip.getAddress();
	}

	@Override
	public List<String> getIPMapLines(URI dsURI) {
		List<String> ipMapLines = new Vector<String>();

		try {
			RpcRequest request = null;
			if (dsURI == null) {
				request = RpcRequest.byName("naming.natService.getIPAddressArray");
			}
			else {
				request = RpcRequest.create(
						dsURI.getScheme() + "://" + dsURI.getHost() + ":" + dsURI.getPort() + "/naming/natService/getIPAddressArray",
						RpcNaming.getSSLContext());
			}
			RpcResponse rsp = request.invoke();
			RpcMessage msg = rsp.getMessage();
			String[] ipMapLinesArray = msg.getStringArray("content");
			ipMapLines.addAll(Arrays.asList(ipMapLinesArray));
		}
		catch (RpcError e) {
			InternalErrorUtil.printInternalError("DSF", e);
		}
		catch (Exception e) {
			log.error("Error while getting ipArray:-", e);
		}
		finally {
			log.warn("getIPMapLines end: ipArray=" + Arrays.toString(ipMapLines.toArray()));
		}
		return ipMapLines;
	}

	@Override
	public String getUsage() {
		Properties prop = FileUtil.loadProperties("ipusage.cfg");
		String usage = prop.getProperty("ipusage");
		// A missing key yields an empty string rather than null.
		usage = (usage == null) ? "" : usage;
		log.warn("getUsage:" + usage);
		return usage;
	}

}
