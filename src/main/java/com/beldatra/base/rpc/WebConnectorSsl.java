/*
 * TLS counterpart of WebConnector: the supplied SslContextFactory sets up encryption, while the
 * single acceptor, the buffer sizes taken from WebConnector's constants and the restricted flag
 * follow the same rules, and its URI uses the https scheme.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.nio.IConnector;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

class WebConnectorSsl extends SslSelectChannelConnector implements
		IConnector {
	/**
	 * Logs under WebConnector's logger category rather than one of its own.
	 */
	private static Log log = LogFactory.getLog(WebConnector.class);
	private boolean isRestricted; // 是否严格

	WebConnectorSsl(String host, int port, boolean isRestricted,
			SslContextFactory mySslContextFactory) throws Exception {
		super(mySslContextFactory);
		this.isRestricted = isRestricted;
		this.setHost(host);
		this.setPort(port);
		setResponseBufferSize(WebConnector.MAX_CHUNK_SIZE);
		setAcceptors(1);
	}

	@Override
	protected void configure(Socket socket) throws IOException {
		super.configure(socket);
		try {
			socket.setSendBufferSize(WebConnector.BUFFER_SIZE);
			socket.setReceiveBufferSize(WebConnector.BUFFER_SIZE);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	@Override
	public boolean isRestricted() {
		return isRestricted;
	}

	@Override
	public URI getURI() throws Exception {
		String host = getHost();
		return new URI("https", null, host, getPort(), "/api", null, null);
	}
}
