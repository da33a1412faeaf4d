/*
 * HttpClient secure socket factory that builds every socket from the framework's SSLContext,
 * fetched anew on each call. While that context is null, every create method fails with
 * IOException.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.framework.Framework;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * https sockets for HttpClient, made from the framework's SSL context.
 */
public class HttpsSocketFactory implements SecureProtocolSocketFactory {

	private SSLSocketFactory getFactory() throws IOException {
		SSLContext context = Framework.getSSLcontext();
		if (context == null) {
			throw new IOException("https is disabled, because SSLContext is null.");
		}
		return context.getSocketFactory();
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return getFactory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException, UnknownHostException {
		return getFactory().createSocket(host, port, localAddress, localPort);
	}

	/**
	 * A connection timeout of 0 connects without limit.
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		// With a positive timeout, an unconnected TLS socket is bound to the local address and
		// then connected within the limit.
		int timeout = params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		Socket socket = getFactory().createSocket();
		try {
			socket.bind(new InetSocketAddress(localAddress, localPort));
			socket.connect(new InetSocketAddress(host, port), timeout);
		} catch (java.net.SocketTimeoutException e) {
			socket.close();
			throw new ConnectTimeoutException("connect to " + host + ":" + port + " timed out");
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	/**
	 * Layers TLS over an already connected socket; with autoClose true, closing the TLS socket
	 * also closes the underlying one.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		return getFactory().createSocket(socket, host, port, autoClose);
	}
}
