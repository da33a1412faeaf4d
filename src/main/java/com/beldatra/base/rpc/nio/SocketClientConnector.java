/*
 * Opens and keeps one outbound client connection, and reconnects it after a break.
 * connect(timeout) may first probe the peer with blocking sockets, then opens a non-blocking
 * channel and waits for the connect through a selector. It then builds a SocketConnection, runs
 * the protocol's connected hook and adds the connection to the list, all under mutex. When the
 * connection reports a break, handleConnectionBroken tells the client and, while auto-reconnect is
 * on, starts a ReconnectThread. That thread retries connect() with random pauses until it succeeds
 * or close() stops it.
 */
package com.beldatra.base.rpc.nio;

import com.beldatra.base.rpc.RpcSocketProtocolTCP;
import com.beldatra.base.rpc.RpcUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Random;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketClientConnector extends SocketConnector
{

    private static Log log = LogFactory.getLog(SocketClientConnector.class);

    /**
     * Connect timeout in milliseconds used by connect() with no argument. It is passed to
     * selector.select and read once when the class loads.
     */
    private static final long DEFAULT_CONNECT_TIMEOUT = RpcUtil.getRPCTimeout();
    private static final int RECONNECT_TIME = 200;

    /**
     * Name of the system property that holds the local IP for TCP RPC connects to bind to;
     * connect() both reads and writes it.
     */
    private static final String LOCAL_CONNECT_IP = "USED_LOCAL_IP_ENV";

    /**
     * Fallback reconnect time-out, so large that the elapsed-time test in ReconnectThread never
     * passes in practice.
     */
    private static final long DEFAULT_TIMEOUT_TIME = Long.MAX_VALUE;
    private static final String key = "RPC_RECONNECT_TIME";
    /**
     * Shared by all instances: set to true by the first connect() that uses the TCP RPC protocol,
     * and never reset here.
     */
    private static boolean rpcSocketClient = false;

    public static boolean isRpcSocketClient()
    {
        return rpcSocketClient;
    }

    /**
     * Reads the reconnect time-out in milliseconds from the RPC_RECONNECT_TIME property. A missing
     * value yields Long.MAX_VALUE; an unparsable one is logged and also yields Long.MAX_VALUE.
     */
    private static long getTimeOutTime()
    {
        String reconnectTime = System.getProperty(key);
        if (reconnectTime != null)
        {
            try
            {
                return Long.parseLong(reconnectTime);
            }
            catch (Exception e)
            {
                log.error("", e);
                return DEFAULT_TIMEOUT_TIME;
            }
        }
        return DEFAULT_TIMEOUT_TIME;
    }

    /**
     * Background retry loop started by handleConnectionBroken; it runs until one connect()
     * succeeds or close() clears running.
     */
    class ReconnectThread extends Thread
    {
        ReconnectThread()
        {
            super("ReconnectThread");
        }

        /**
         * Cleared by close() so the loop ends after the current attempt.
         */
        boolean running = true;
        /**
         * True from creation until a connect succeeds or the loop ends; handleConnectionBroken
         * reads it so it does not start a second thread.
         */
        private volatile boolean isReconnecting = true;

        @Override
        public void run()
        {
            int retry = 0;
            long start = System.currentTimeMillis();
            long current = 0;

            long rpcReconnectOutTime = getTimeOutTime();
            boolean notifyCountout = true;

            Random rand = new Random();
            while (running)
            {
                try
                {
                    current = System.currentTimeMillis();
                    // The count-out notice fires at most once per thread. Because && binds tighter
                    // than ||, it fires when a tcp schema has passed the time-out, or when retries
                    // exceed reconnectCount. With reconnectCount 0, the first pass sees retry 0
                    // and does not fire, while the second pass sees 1 and does.
                    if (notifyCountout && (current - start > rpcReconnectOutTime
                            && getProtocol().getSchema().startsWith("tcp") || retry > reconnectCount))
                    {
                        notifyCountout = false;
                        if (client != null)
                        {
                            client.notifyCountout(SocketClientConnector.this);
                        }
                    }
                    retry++;
                    // Holds the mutex across both connect and the flag update, so isReconnecting
                    // turns false only once the new connection is stored.
                    synchronized (mutex)
                    {
                        connect();
                        isReconnecting = false;
                    }
                    log.warn(SocketClientConnector.this + " reconnected.");
                    try
                    {
                        // close() may have run while this thread was connecting; in that case the
                        // new connection is closed instead of reported.
                        if (!running)
                        {
                            SocketClientConnector.this.close();
                            log.warn(SocketClientConnector.this + " close connection in ReconnectThread.");
                        }
                        else if (client != null)
                        {
                            // Tells the client the link is back and whether the peer restarted, as
                            // recorded on the new connection.
                            client.nodifyConnectionResume(SocketClientConnector.this, connection.isPeerRestart());
                        }
                    }
                    catch (Exception e)
                    {
                        log.error("notify reconnection meet error", e);
                    }
                    break;
                }
                catch (Exception e)
                {
                    log.error("reconnection meet error", e);
                    try
                    {
                        // Waits a random 1 to 9 seconds before the next try. An interrupt from
                        // close() cuts the wait short, and the loop then rechecks running.
                        Thread.sleep(1000 * (rand.nextInt(9) + 1));
                    }
                    catch (Exception e1)
                    {
                        log.error("", e1);
                    }
                }
            }
            // Also cleared when close() stops the loop, so a later break can start a new thread.
            isReconnecting = false;
        }

        void close()
        {
            this.running = false;
        }
    }

    /**
     * Turned off by close(), after which breaks no longer start reconnect threads.
     */
    private boolean autoReconnect = true;
    /**
     * Number of retries after which ReconnectThread sends the count-out notice; 0 means after the
     * first failed retry.
     */
    private int reconnectCount = 0;
    /**
     * Guards the connection field and lets only one connect run at a time.
     */
    private final Object mutex = new Object();
    private SocketConnection connection;
    private volatile ReconnectThread reconnectThread;
    private SocketClient client;

    public SocketClientConnector(SSLContext sslcontext, ISocketProtocol protocol, String host, int port,
            boolean restricted)
    {
        super(sslcontext, protocol, host, port, restricted);
    }

    void setAutoReconnect(boolean b)
    {
        this.autoReconnect = b;
    }

    void setReconnectCount(int count)
    {
        this.reconnectCount = count;
    }

    boolean isAutoReconnect()
    {
        return autoReconnect;
    }

    /**
     * Runs under mutex, so concurrent connects cannot overlap while replacing connection. Because
     * the channel is non-blocking, connect may return before the TCP handshake ends;
     * waitConnectFinished then waits up to timeout ms, and a timeout or failure closes the channel
     * and throws.
     */
    public void connect(long timeout) throws IOException
    {
        synchronized (mutex)
        {
            // Optional blocking probe; it only waits and retries, and it never makes this call
            // fail.
            tryToConnect();
            SocketChannel socket = SocketChannel.open();
            try
            {
                // Non-blocking mode is set before connecting so the selector wait below can bound
                // the time.
                socket.configureBlocking(false);
                // Disables Nagle's algorithm so small PDUs are sent without delay.
                socket.socket().setTcpNoDelay(true);

                if (getProtocol() instanceof RpcSocketProtocolTCP)
                {
                    rpcSocketClient = true;
                    String localIp = System.getProperty(LOCAL_CONNECT_IP);
                    if (localIp != null && !localIp.trim().isEmpty())
                    {
                        log.warn("connect with localIp:" + localIp);
                        // Port 0 lets the system pick any free local port while fixing the source
                        // IP.
                        socket.socket().bind(new InetSocketAddress(localIp, 0));
                    }

                }

                if (!socket.connect(new InetSocketAddress(host, port)))
                {
                    waitConnectFinished(socket, timeout);
                }
            }
            catch (IOException | RuntimeException e)
            {
                // A failed bind or connect closes the channel it opened.
                socket.close();
                throw e;
            }
            // If the protocol's connected hook fails, the channel is closed and the connection is
            // never added to the list.
            connection = newConnection(socket);
            try
            {
                connection.onConnected();
            }
            catch (IOException e)
            {
                socket.close();
                throw e;
            }
            addConnection(connection);

            if (getProtocol() instanceof RpcSocketProtocolTCP && !socket.socket().getLocalAddress().isLoopbackAddress())
            {
                // Stores the local address actually used, so later TCP RPC connects in this JVM
                // bind to the same source IP. A loopback address is not stored, as it reaches no
                // other host.
                System.setProperty(LOCAL_CONNECT_IP, socket.socket().getLocalAddress().getHostAddress());
            }
            log.error(
                    "connect to " + host + ":" + port + " ,using localport " + socket.socket().getLocalPort());
        }
        // Registration with the server runs outside the mutex, after the new connection is in
        // place.
        if (server != null)
        {
            server.registerConnector(this);
        }
    }

    /**
     * Probes the peer with blocking sockets when the ConnectTime property (ms) is set. It makes up
     * to ConnectTime / 200 tries, each with a 10 ms connect timeout, and returns on the first
     * success. For example, ConnectTime=1000 gives 5 tries, while unset or below 200 gives none.
     * Failures are swallowed, so the real connect still runs afterwards.
     */
    private void tryToConnect() throws IOException
    {
        int times = 0;
        Socket socket = null;
        Exception lastException = null;
        if (null == Integer.getInteger("ConnectTime"))
        {
            times = 0;
        }
        else
        {
            times = Integer.getInteger("ConnectTime") / RECONNECT_TIME;
        }


        for (int i = 0; i < times; i++)
        {
            try
            {
                log.warn("Connection attempt : " + (i + 1) + "to " + host + ":" + port);
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 10);
                if (socket.isConnected())
                {
                    socket.close();
                    return;
                }

                Thread.sleep(RECONNECT_TIME);
            }
            catch (Exception e)
            {
                lastException = e;
            }
            finally
            {
                // Closes each probe socket, including one already closed on success; a second
                // close has no effect.
                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (Exception e)
                    {
                        log.error("", e);
                    }
                }
            }
        }
    }

    public void connect() throws IOException
    {
        connect(DEFAULT_CONNECT_TIMEOUT);
    }

    @Override
    public void close() throws Exception
    {
        // Auto-reconnect is switched off first, so a break reported during or after close starts
        // no new reconnect thread.
        this.autoReconnect = false;
        if (reconnectThread != null)
        {
            reconnectThread.close();
            // The interrupt cuts short a pause between retries.
            reconnectThread.interrupt();
            reconnectThread = null;
        }
        super.close();
    }

    /**
     * Blocks on a temporary selector until the channel is ready to finish connecting. A select
     * result of 0 means the timeout passed and raises SocketTimeoutException, and a timeout of 0
     * makes select wait with no limit. finishConnect throws if the connect itself failed.
     */
    private void waitConnectFinished(SocketChannel socket, long timeout) throws IOException
    {
        Selector selector = null;
        try
        {
            selector = Selector.open();
            socket.register(selector, SelectionKey.OP_CONNECT);
            if (selector.select(timeout) == 0)
            {
                throw new SocketTimeoutException("connect timeout");
            }
            socket.finishConnect();
        }
        finally
        {
            if (selector != null)
            {
                selector.close();
            }
            // Closes the channel on any failure path; the caller's later close on the same channel
            // then has no further effect.
            if (!socket.isConnected())
            {
                socket.close();
            }
        }
    }

    /**
     * Called when a connection closes with an error. An IOException whose message is readTimeout
     * is reported to the client as a read timeout, and any other cause as a break. A reconnect
     * thread then starts unless one is still reconnecting.
     */
    void handleConnectionBroken(SocketConnection connection, Exception e)
    {
        if (client != null)
        {
            if (e instanceof IOException && "readTimeout".equals(((IOException) e).getMessage()))
            {
                client.nofityReadTimeout(this);
            }
            else
            {
                client.notifyBreak(this);
            }
        }
        if (this.autoReconnect)
        {
            // A second thread is skipped while the first has not yet connected, so several breaks
            // lead to a single reconnect loop.
            if (null != reconnectThread && reconnectThread.isReconnecting)
            {
                log.warn("A reconnect thread is already reconnecting:" + host + ":" + port);
                return;
            }
            reconnectThread = new ReconnectThread();
            reconnectThread.start();
        }
    }

    @Override
    SelectableChannel getChannel()
    {
        synchronized (mutex)
        {
            return connection.getSocketChannel();
        }
    }

    @Override
    public SocketConnection getConnection()
    {
        synchronized (mutex)
        {
            return connection;
        }
    }

    @Override
    int getSelectionOps()
    {
        return SelectionKey.OP_READ;
    }

    public void setClient(SocketClient client)
    {
        this.client = client;
    }

    /**
     * Client connectors report unrestricted whatever flag the constructor was given.
     */
    @Override
    public boolean isRestricted()
    {
        return false;
    }

    /**
     * Built from the remote address and port of the connected socket rather than the configured
     * host. It is cached in uri after the first call.
     */
    @Override
    public URI getURI() throws Exception
    {
        if (uri != null)
        {
            return uri;
        }
        String sapHost = getConnection().getSocketChannel().socket().getInetAddress().getHostAddress();
        int port = getConnection().getSocketChannel().socket().getPort();
        uri = new URI(protocol.getSchema(), null, sapHost, port, protocol.getPrefixPath(), null, null);
        return uri;
    }
}
