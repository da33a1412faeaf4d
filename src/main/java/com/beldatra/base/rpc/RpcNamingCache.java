/*
 * Serves as the RPC service named "naming". It holds a name-to-location map reachable through the
 * static instance, and offers a call that tells clients whether their connection limit is exceeded
 * and which configured server URLs they may use. put and get are synchronized over a concurrent
 * map, and stop and clearCache empty it.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.nio.Client;
import com.beldatra.base.rpc.nio.Clients;
import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.external.dsf.base.rpc.Rpc;
import com.beldatra.external.dsf.base.rpc.RpcContext;

import java.net.InetAddress;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Rpc(name = "naming")
public class RpcNamingCache {	
	private static Log log = LogFactory.getLog(RpcNamingCache.class);
	public static RpcNamingCache instance = new RpcNamingCache();
	private Map<String, String> namingCache = new ConcurrentHashMap<String, String>();
	public synchronized void stop() {
		namingCache.clear();
	}
	@Rpc
	public synchronized void clearCache(RpcContext ctx) {
		namingCache.clear();
	}

	@Rpc(args = { "clientID" }, export = true)
	public synchronized void initClientProperties(RpcContext ctx, long clientID) {
	}

   @Rpc(export = true)
   public synchronized void getConnectionInfor(RpcContext ctx) {
   		try {
   			// Any failure here, such as no socket connection for the context's ID, lands in the
   			// catch below and reports isMetMax as false.
   			long clientID = Clients.getSocketConnection(ctx.getConnectionID()).getClientID();
   			Client client = Clients.getClient (clientID);
   			int  connectionNumber = 0;
   			if (client != null) {
   				connectionNumber = client.getConnectionNumber();
   			}
   			// The test is strictly greater, so a client at exactly the maximum count still gets
   			// false.
   			if (connectionNumber > RpcUtil.getMaxClientCount()) {
                ctx.returnParameter("isMetMax", true);
	   		} else {
	   			ctx.returnParameter("isMetMax", false);
       		}
   		} catch (Exception e) {
   			log.error("", e);
   			ctx.returnParameter("isMetMax", false);
   		}
   		
		String[] ips = RpcUtil.getAvailableIP();
		String schema = null;
        SocketConnection socketConn = Clients.getSocketConnection(ctx.getConnectionID());
        HttpServletRequest servletRequest = ctx.getServletRequest();
		// The scheme comes from the HTTP request when there is one, otherwise from the socket
		// connector's protocol; with neither, an empty array is returned and the URL scan is
		// skipped.
		if(servletRequest != null) {
			schema = servletRequest.getScheme();
		}else {
			if(socketConn == null) {
				ctx.returnParameter("availableDS", new String[0]);
				return;
			}
			schema = socketConn.getConnector().getProtocol().getSchema();
		} 
		Set<String> availableURISet = new HashSet<String>();
		for (int i = 0; i < ips.length; i++) {
			// Each configured entry may hold several comma-separated URLs; they are trimmed for
			// parsing, but the untrimmed text is what gets returned.
			String[] urls = ips[i].split(",");
			for (String url : urls) {
				try {					
					URI uri = null;
					InetAddress inetAddress = null;
					try{
						 uri = new URI(url.trim());
						 inetAddress = InetAddress.getByName(uri.getHost());
					}catch (Exception e) {
						if(uri != null) {
							log.info("can't get  InetAddress from "+uri.getHost());
						}
						// URLs that cannot be parsed or whose host cannot be resolved are skipped.
						continue;
					}
                    if(uri != null&&schema.equalsIgnoreCase(uri.getScheme().toLowerCase())){
						  // A URL is kept if its port is not one this server has open, or, on a
						  // shared port, if its host is neither loopback nor a local address; with
						  // open port 8080, an entry on 9090 is kept outright and one on 8080 only
						  // when its host is remote.
						  if (!hasSamePort(uri.getPort())) {
                               availableURISet.add(url);
                              continue;
                          } else if (inetAddress != null
                               && !inetAddress.isLoopbackAddress()
                               && !RpcUtil.getLocalIPAddressSet().contains(
                                        uri.getHost())) {
                              availableURISet.add(url);
                              continue;
                           }
				        }
				} catch (Exception e) {
				   log.debug("target DS inactive",e);
				}
			}
		}
		ctx.returnParameter("availableDS", availableURISet.toArray(new String[0]));
	}

	private boolean hasSamePort(int port) {
		List<Integer> ports = RpcServer.getInstance().getOpenPorts();
		for (Integer integer : ports) {
			int onePort = integer.intValue();
			if(onePort == port) {
				return true;
			}
		}
		return false;
	}

	public synchronized void put(String name, String location) {
		namingCache.put(name, location);
	}

	public synchronized String get(String name) {
		return namingCache.get(name);
	}

	/**
	 * Returns the backing map itself, not a copy.
	 */
	public Map<String, String> getNamingCache() {
		return namingCache;
	}
}
