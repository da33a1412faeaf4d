/*
 * Sends events and subscription requests for EMRequest: each call obtains a connection keyed by
 * scheme, host and port, with a new SocketProtocolEM whose SSL flag follows whether an SSLContext
 * is given. The URI path travels in the EMSocketPDU, and sendRequest blocks on an EMPendingRequest
 * registered in the protocol's pending map.
 */
package com.beldatra.base.rpc.em;

import com.beldatra.base.rpc.nio.SocketClient;
import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.external.dsf.base.rpc.cdr.CdrEvent;

import java.net.URI;

import javax.net.ssl.SSLContext;

public class EMSocketClient extends SocketClient {

	/**
	 * Static, so the limit passed to getConnection applies to every client; the default is
	 * effectively unlimited.
	 */
	private static int reconnectCount = Integer.MAX_VALUE;

	EMSocketClient() {
	}

	public static void setReconnectCount(int count) {
		reconnectCount = count;
	}

	void sendOneway(URI uri, CdrEvent event, SSLContext sslContext,
			IEMListener EMlistener, int timeout) throws Exception {

		SocketConnection c = null;

		// Path, query and fragment are dropped so the connection key holds only scheme, host and
		// port.
		URI u = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(),
				null, null, null);

		if (sslContext == null) {
			c = getConnection(sslContext, new SocketProtocolEM(
					 EMlistener, false), u, timeout,
					reconnectCount);

		} else {
			c = getConnection(sslContext, new SocketProtocolEM(
					 EMlistener, true), u, timeout,
					reconnectCount);
		}

		EMSocketPDU pdu = new EMSocketPDU(EMSocketPDU.EVENT, uri.getPath(),
				event);
		c.writePDU(pdu);
	}

	public EMSocketPDU sendRequest(URI uri, CdrEvent event,
			SSLContext sslContext, IEMListener EMlistener, int timeout)
			throws Exception {
		SocketConnection c = null;
		URI u = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(),
				null, null, null);

		if (sslContext == null) {
			c = getConnection(sslContext, new SocketProtocolEM(
					 EMlistener, false), u, timeout,
					reconnectCount);
		} else {
			c = getConnection(sslContext, new SocketProtocolEM(
					EMlistener, true), u, timeout,
					reconnectCount);

		}
		
		 // The pending map comes from the protocol bound to this connection, so closing that
		 // protocol cancels this request.
		 SocketProtocolEM socketProtocol = (SocketProtocolEM) c.getConnector()
               .getProtocol();
		
		EMSocketPDU pdu = new EMSocketPDU(EMSocketPDU.REQUEST, uri.getPath(),
				event);
		int mid = newMID();
		pdu.setMessageId(mid);
		EMPendingRequest pending = new EMPendingRequest(mid,
				 socketProtocol.getRequsetPendings());
		try {
			pdu.addPendingRequest(pending);
			c.writePDU(pdu);
			return pending.getResponse(timeout);
		} finally {
			// Removes the map entry on every outcome.
			pending.close();
		}
	}
}
