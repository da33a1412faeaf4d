/*
 * Base for client and server connectors. It keeps the endpoint (host, port, protocol and optional
 * SSL context), a key string, a cached URI and the list of live SocketConnections. Subclasses
 * supply the selectable channel and the interest ops. newConnection builds connections in SSL
 * client mode unless isServerConnector is overridden to return true. close shuts every listed
 * connection without a cause, so none reports a break, then closes the channel and leaves the
 * server.
 */
package com.beldatra.base.rpc.nio;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SocketConnector implements IConnector
{
    private static Log log = LogFactory.getLog(SocketConnector.class);
    protected String host;
    protected int port;
    protected URI uri;

    protected SocketServer server;
    protected SSLContext sslcontext;
    protected ISocketProtocol protocol;
    private boolean restricted;
    /**
     * The protocol's string form plus host:port and, when present, the prefix path; fixed at
     * construction.
     */
    private String key;

    /**
     * Guarded by its own monitor in addConnection, removeConnection and close.
     */
    private final List<SocketConnection> connections = new ArrayList<SocketConnection>();

    abstract SelectableChannel getChannel();

    abstract int getSelectionOps();

    public SocketConnector(SSLContext sslcontext, ISocketProtocol protocol, String host, int port, boolean restricted)
    {
        this.sslcontext = sslcontext;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.restricted = restricted;

        if (protocol.getPrefixPath() != null)
        {
            key = protocol + "://" + host + ':' + port + protocol.getPrefixPath();
        }
        else
        {
            key = protocol + "://" + host + ':' + port;
        }
    }

    protected boolean isServerConnector()
    {
        return false;
    }

    void setServer(SocketServer server)
    {
        this.server = server;
    }

    public ISocketProtocol getProtocol()
    {
        return protocol;
    }

    public String getKey()
    {
        return key;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public SSLContext getSSLContext()
    {
        return sslcontext;
    }

    public boolean isRestricted()
    {
        return restricted;
    }

    /**
     * Returns null here; SocketClientConnector overrides it.
     */
    SocketConnection getConnection()
    {
        return null;
    }

    /**
     * Built from the configured host and port and cached after the first call.
     */
    public URI getURI() throws Exception
    {
        if (uri != null)
        {
            return uri;
        }

        String sapHost = getHost();
        uri = new URI(protocol.getSchema(), null, sapHost, port, protocol.getPrefixPath(), null, null);
        return uri;
    }

    SocketConnection newConnection(SocketChannel socketChannel)
    {
        // SSL client mode is the negation of isServerConnector, which is false here, so
        // connections are client-side unless a subclass overrides it.
        return new SocketConnection(sslcontext, this, socketChannel, !isServerConnector());
    }

    void addConnection(SocketConnection connection)
    {
        synchronized (connections)
        {
            connections.add(connection);
        }
    }

    void removeConnection(SocketConnection connection)
    {
        synchronized (connections)
        {
            connections.remove(connection);
        }
    }

    /**
     * Returns the live list, not a copy; iterate it under its monitor.
     */
    public Collection<SocketConnection> getConnections()
    {
        return connections;
    }

    /**
     * Does nothing here; SocketClientConnector overrides it to notify the client and reconnect.
     */
    void handleConnectionBroken(SocketConnection connection, Exception e)
    {
    }

    public void open() throws IOException
    {
    }

    public void close() throws Exception
    {
        synchronized (connections)
        {
            // Copies the list first because each connection.close calls removeConnection, which
            // changes the list while the loop runs. The same thread already holds the lock, so the
            // nested lock does not block.
            SocketConnection[] array = new SocketConnection[connections.size()];
            connections.toArray(array);
            for (SocketConnection connection : array)
            {
                connection.close(null);
            }
        }
        getChannel().close();

        server.removeConnector(this);
    }

    public String toString()
    {
        URI uri = null;
        try
        {
            uri = getURI();
        }
        catch (Exception e)
        {
            log.error("toString exception:" + host + ":" + port, e);
        }
        // If the URI cannot be built, the failure is logged and the text shows null.
        return getClass().getSimpleName() + ' ' + uri;
    }

}
