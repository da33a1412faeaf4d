/*
 * Jetty non-blocking HTTP connector for a given host and port, with one acceptor thread, a 16 KiB
 * response buffer and 32 KiB socket buffers. It reports, through IConnector, the restricted flag
 * fixed at construction and the /api endpoint URI.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.nio.IConnector;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.nio.SelectChannelConnector;

/**
 * 描述 ：接受外部连接请求
 */
public class WebConnector extends SelectChannelConnector implements
		IConnector {
	public static final int MAX_CHUNK_SIZE = 16 * 1024;
	public static final int BUFFER_SIZE = 32 * 1024;//接收连接请求缓冲区大小

	private static Log log = LogFactory.getLog(WebConnector.class);
	private boolean isRestricted; // 是否严格

	/**
	 * 默认构造函数
	 * 
	 * @param host
	 *            host地址
	 * @param port
	 *            端口号
	 * @param isRestricted
	 *            是否严格
	 */
	WebConnector(String host, int port, boolean isRestricted) throws Exception {
		this.isRestricted = isRestricted;
		this.setHost(host);
		this.setPort(port);
		setResponseBufferSize(MAX_CHUNK_SIZE);
		setAcceptors(1);
	}

	@Override
	protected void configure(Socket socket) throws IOException {
		// Jetty's own socket setup runs first and the buffer sizes are set after it; a failure to
		// set them is logged and the connection is kept with its existing buffers.
		super.configure(socket);
		try {
			socket.setSendBufferSize(BUFFER_SIZE);
			socket.setReceiveBufferSize(BUFFER_SIZE);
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
		return new URI("http", null, host, getPort(), "/api", null, null);
	}
}
