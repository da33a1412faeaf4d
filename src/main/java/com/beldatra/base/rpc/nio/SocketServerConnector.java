/*
 * Listening connector for the NIO server. open binds a non-blocking ServerSocketChannel to host
 * and port; SocketServer then registers it for OP_ACCEPT and runs an AcceptJob for each new
 * client. Connections added or removed are mirrored into Clients alongside the base connector's
 * own bookkeeping.
 */
package com.beldatra.base.rpc.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

import javax.net.ssl.SSLContext;

public class SocketServerConnector extends SocketConnector
{
	private ServerSocketChannel serverSocketChannel;

	public SocketServerConnector(SSLContext sslContext,ISocketProtocol protocol, String host, int port, boolean restricted)
	{
		super(sslContext,protocol,host, port, restricted);
	}

	@Override
	public void open() throws IOException
	{
		serverSocketChannel = ServerSocketChannel.open();

		serverSocketChannel.socket().bind(new InetSocketAddress(host,port));
		serverSocketChannel.configureBlocking(false);

		// Reads back the bound port, so a requested port of 0 becomes the ephemeral port the
		// system chose.
		port = serverSocketChannel.socket().getLocalPort();
	}

	@Override
    SelectableChannel getChannel()
	{
		return serverSocketChannel;
	}

	@Override
	int getSelectionOps()
	{
		return SelectionKey.OP_ACCEPT;
	}

	@Override
    protected boolean isServerConnector()
	{
		return true;
	}

	@Override
	void addConnection(SocketConnection connection)
	{
		super.addConnection(connection);
		Clients.add(connection);
	}

	@Override
	void removeConnection(SocketConnection connection)
	{
		Clients.remove(connection);
		super.removeConnection(connection);
	}
}
