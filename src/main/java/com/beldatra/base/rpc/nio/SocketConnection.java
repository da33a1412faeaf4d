/*
 * Wraps one connected socket channel for the RPC layer. It lazily creates plain or SSL streams on
 * the channel, hands reads and PDU handling to the connector's protocol, and queues outgoing PDUs
 * for the shared SocketWriterDispatcher. writePDU registers the connection with the dispatcher
 * when the queue goes from empty to non-empty. On the server side it also closes the connection
 * once the queue exceeds the limit set by SocketConnectionHelper. close runs only once; with a
 * cause, it also reports the break to the connector, which lets client connectors reconnect.
 */
package com.beldatra.base.rpc.nio;

import com.beldatra.base.rpc.RpcSocketPDU;
import com.beldatra.base.rpc.mdp.MDPSocketPDU;
import com.beldatra.base.rpc.mdp.MessageType;
import com.beldatra.external.sf.ssl.CipherMapping;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketConnection
{
    /**
     * Total PDUs accepted by writePDU, updated and read under the writeQueue lock; it wraps to 0
     * at Long.MAX_VALUE.
     */
    private long writePduCount = 0;

    private static final int READ_BUFFER_SIZE = 1024;
    private static final int WRITE_BUFFER_SIZE = 1024;

    private static Log log = LogFactory.getLog(SocketConnection.class);
    /**
     * Read by SocketClientConnector after a reconnect and passed to the client as the peer-restart
     * flag.
     */
    private boolean isPeerRestart = false;
    /**
     * 0 means not yet assigned; see setClientID.
     */
    private long clientID = 0;
    private int connectionID;
    private String remoteAddress;
    private int remotePort;

    private InputStream inputStream;

    private OutputStream outputStream;

    private SocketConnector connector;
    private SocketChannel socketChannel;

    private long lastReadTime = System.currentTimeMillis();

    protected SSLEngine sslEngine;
    private SocketWriterDispatcher dispatcher;

    /**
     * Guarded by closeLock; once true, writePDU rejects new PDUs and close returns at once.
     */
    private Boolean closed = false;
    private Object closeLock = new Object();

    /**
     * Outgoing PDUs waiting for the dispatcher; every access in this class holds its monitor.
     */
    private LinkedList<ISocketPDU> writeQueue = new LinkedList<ISocketPDU>();
    private boolean isClientSupportCompress = false;

    /**
     * Fixed at construction: true when the connector is a SocketServerConnector, which turns on
     * the queue-size limit in writePDU.
     */
    private boolean isRpcServerSide = false;
    private boolean useOldProtocal = false;

    SocketConnection()
    {
    }

    /**
     * clientMode picks the SSL handshake role. An SSL engine is created only when sslContext is
     * non-null; otherwise the connection stays plain.
     */
    SocketConnection(SSLContext sslContext, SocketConnector connector, SocketChannel socketChannel,
            boolean clientMode)
    {
        this.connector = connector;
        this.socketChannel = socketChannel;
        this.remoteAddress = socketChannel.socket().getInetAddress().getHostAddress();
        this.remotePort = socketChannel.socket().getPort();
        this.dispatcher = SocketWriterDispatcher.getInstance();
        if (sslContext != null)
        {
            sslEngine = sslContext.createSSLEngine(remoteAddress, remotePort);
            sslEngine.setUseClientMode(clientMode);

            // Unless imap.ssl.version is SSLv23, only the context's own protocol is enabled.
            boolean isSSLv23 = "SSLv23".equalsIgnoreCase(System.getProperty("imap.ssl.version"));
            if (!isSSLv23)
            {
                sslEngine.setEnabledProtocols(new String[] { sslContext.getProtocol() });
            }

            // An empty or absent encryption level falls back to high before the cipher list is
            // chosen.
            String encryptLevel = System.getProperty("imap.ssl.encryptLevel", "high");
            if ("".equals(encryptLevel))
            {
                encryptLevel = "high";
            }

            boolean isLoadDH = "true".equals(System.getProperty("imap.ssl.loadDH", "false"));
            sslEngine.setEnabledCipherSuites(CipherMapping.getCipherList(encryptLevel, isLoadDH));

            // Only the exact value true makes the engine require the peer to present a
            // certificate.
            String auth = System.getProperty("imap.ssl.authPeer");
            if ("true".equals(auth))
            {
                sslEngine.setNeedClientAuth(true);
            }
        }

        isRpcServerSide = SocketConnectionHelper.isServerSide(connector);
    }

    /**
     * Only the first non-zero id sticks. For example, setClientID(5) then setClientID(7) leaves 5,
     * while setClientID(0) leaves the id unassigned.
     */
    public void setClientID(long id)
    {
        if (clientID == 0)
        {
            clientID = id;
        }
    }

    public long getClientID()
    {
        return clientID;
    }

    void setConnectionID(int id)
    {
        this.connectionID = id;
    }

    public int getConnectionID()
    {
        return connectionID;
    }

    public boolean isSSLConnection()
    {
        return sslEngine != null;
    }

    public boolean isPeerRestart()
    {
        return isPeerRestart;
    }

    public void setPeerRestart(boolean b)
    {
        isPeerRestart = b;
    }

    /**
     * Applies only when the input stream is a SocketInputStream; otherwise the call does nothing.
     */
    public void setSoTimeout(int timeout)
    {
        if (getInputStream() instanceof SocketInputStream)
        {
            ((SocketInputStream) getInputStream()).setSoTimeout(timeout);
        }
    }

    public SocketConnector getConnector()
    {
        return connector;
    }

    public SocketChannel getSocketChannel()
    {
        return socketChannel;
    }

    /**
     * The SSL input and output streams reference each other. The field is assigned before
     * getOutputStream is called, so when that call asks for the input stream it gets this instance
     * instead of recursing; getOutputStream relies on the same order.
     */
    public InputStream getInputStream()
    {
        if (inputStream == null)
        {
            if (sslEngine != null)
            {
                inputStream = new SSLSocketInputStream(sslEngine, socketChannel, READ_BUFFER_SIZE);
                ((SSLSocketInputStream) inputStream).setSSLOutputStream((SSLSocketOutputStream) getOutputStream());
            }
            else
            {
                inputStream = new SocketInputStream(socketChannel, READ_BUFFER_SIZE);
            }
        }
        return inputStream;
    }

    public OutputStream getOutputStream()
    {
        if (outputStream == null)
        {
            if (sslEngine != null)
            {
                outputStream = new SSLSocketOutputStream(sslEngine, socketChannel, WRITE_BUFFER_SIZE);
                ((SSLSocketOutputStream) outputStream).setSSLInputStream((SSLSocketInputStream) getInputStream());
            }
            else
            {
                outputStream = new SocketOutputStream(socketChannel, READ_BUFFER_SIZE);
            }
        }
        return outputStream;
    }

    public boolean isConnected()
    {
        // False before a channel exists and after its socket is closed.
        return socketChannel != null && socketChannel.isConnected() && !socketChannel.socket().isClosed();
    }

    public boolean hasMoreBytes() throws IOException
    {
        return getInputStream().available() > 0;
    }

    /**
     * Determine if the connection is restricted.
     */
    public boolean isRestricted()
    {
        return connector.isRestricted();
    }

    /**
     * Idempotent: the closed flag is checked and set under closeLock, so only the first caller
     * runs the cleanup. Passing null gives a quiet close. A non-null cause is logged and, in the
     * finally block, passed to connector.handleConnectionBroken, even when closing a stream fails.
     */
    public void close(Exception e) throws Exception
    {
        synchronized (closeLock)
        {
            if (closed)
            {
                return;
            }
            else
            {
                closed = true;
            }
        }

        // Removed from the dispatcher and the connector before teardown begins.
        SocketWriterDispatcher.getInstance().removeQueuedThreadPool(this);
        connector.removeConnection(this);

        String msg =
                "Connection closed " + this + ": " + this.hashCode() + ", total = " + connector.getConnections().size();
        if (e != null)
        {
            log.warn(msg, e);
        }
        else
        {
            log.warn(msg);
        }
        connector.getProtocol().close(this);
        try
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                    // A stream field is nulled only if its close succeeds.
                    inputStream = null;
                }
                catch (IOException ex)
                {
                    log.warn("", ex);
                }
            }
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                    outputStream = null;
                }
                catch (IOException ex)
                {
                    log.warn("", ex);
                }
            }
            if (socketChannel != null)
            {
                try
                {
                    socketChannel.close();
                }
                catch (IOException ex)
                {
                    log.warn("", ex);
                }
            }
        }
        finally
        {
            // Queued PDUs are dropped, not sent.
            synchronized (writeQueue)
            {
                writeQueue.clear();
            }
            if (e != null)
            {
                connector.handleConnectionBroken(this, e);
            }
        }
    }

    /**
     * Runs the protocol's connected hook if it has one; an IOException propagates, so
     * SocketClientConnector can close the channel.
     */
    void onConnected() throws IOException
    {
        if (connector.getProtocol().willHandleConnected())
        {
            connector.getProtocol().handleConnected(this);
        }
    }

    /**
     * Accept-side counterpart. If the accept hook fails, the channel is closed, the streams are
     * dropped and the error is rethrown, so only accepted connections are added to the connector.
     */
    void onAccepted() throws IOException
    {
        if (connector.getProtocol().willHandleAccepted())
        {
            try
            {
                connector.getProtocol().handleAccepted(this);
            }
            catch (IOException e)
            {
                log.warn("turn down a new connection." + socketChannel.socket().getRemoteSocketAddress(), e);
                socketChannel.close();
                inputStream = null;
                outputStream = null;
                throw e;
            }
        }
        connector.addConnection(this);
        log.warn(
                "New TCP connection accepted " + this + ", total = " + connector.getConnections().size());
    }

    public void updateLastReadTime()
    {
        this.lastReadTime = System.currentTimeMillis();
    }

    /**
     * Marks the read time before delegating, so lastReadTime is updated even if the protocol read
     * fails.
     */
    public ISocketPDU readPDU() throws Exception
    {
        this.lastReadTime = System.currentTimeMillis();
        return connector.getProtocol().readPDU(this);
    }

    public long getTotalPduSize()
    {
        synchronized (writeQueue)
        {
            return this.writePduCount;
        }
    }

    private void countWritePDU()
    {
        writePduCount++;
        if (writePduCount == Long.MAX_VALUE)
        {
            // 达到最大值 从0开始从新开始计算，应该不会存在这个情况
            log.warn("total wirte pdu size is up to the max long value!");
            writePduCount = 0;
        }
    }

    /**
     * Rejects writes after close. A PDU put into an empty queue registers the connection with the
     * dispatcher; if registration fails, the queue is cleared and the error rethrown.
     */
    public void writePDU(ISocketPDU pdu) throws Exception
    {
        synchronized (closeLock)
        {
            if (closed)
            {
                throw new Exception("Connection closed !");
            }
        }
        synchronized (writeQueue)
        {
            if (writeQueue.isEmpty())
            {
                writeQueue.offer(pdu);
                countWritePDU();
                try
                {
                    dispatcher.regisgerConnection(this);
                }
                catch (Exception e)
                {
                    log.error("", e);
                    writeQueue.clear();
                    throw e;
                }
            }
            else
            {
                // PDUs of these types are put at the head of the queue
                if (pdu instanceof RpcSocketPDU && ((RpcSocketPDU) pdu).getType() == RpcSocketPDU.HEARTBEAT)
                {
                    writeQueue.addFirst(pdu);
                }
                else if (pdu instanceof MDPSocketPDU && ((MDPSocketPDU) pdu).getHeader().msgType == MessageType.SHAKEHAND)
                {
                    writeQueue.addFirst(pdu);
                }
                else
                {
                    writeQueue.offer(pdu);
                }
                countWritePDU();
            }
        }

        // On the server side, an over-limit queue is emptied under the lock, and the connection is
        // then closed with a cause, which reports the break to the connector. For example, with 85
        // percent old memory used the limit is 200, so a 201st queued PDU closes the connection.
        int queueSize = 0;
        synchronized (writeQueue)
        {
            if (isRpcServerSide && !SocketConnectionHelper.checkWriteQueue(writeQueue))
            {
                queueSize = writeQueue.size();
                writeQueue.clear();
            }
        }
        if (queueSize > 0)
        {
            close(new Exception("write quene size is too long, size = " + queueSize));
        }
    }

    public void handlePDU(ISocketPDU pdu) throws Exception
    {
        getConnector().getProtocol().handlePDU(this, pdu);
    }

    public void handleError(ISocketPDU pdu, int errorCode) throws Exception
    {
        getConnector().getProtocol().handleError(this, pdu, errorCode);
    }

    /**
     * Returns an empty string if the connector cannot build its URI.
     */
    public String toString()
    {
        URI uri = null;
        try
        {
            uri = connector.getURI();
            return new StringBuilder().append(uri).append(" [").append(socketChannel.socket().getRemoteSocketAddress())
                    .append(']').append(" connectionID=").append(connectionID).toString();
        }
        catch (Exception e)
        {
            return "";
        }

    }

    public String getRemoteAddress()
    {
        return remoteAddress;
    }

    public int getRemotePort()
    {
        return remotePort;
    }

    public long getLastReadTime()
    {
        return lastReadTime;
    }

    /**
     * Returns the live queue, not a copy; callers should hold its monitor, as this class does.
     */
    public LinkedList<ISocketPDU> getWriteQueue()
    {
        return this.writeQueue;
    }

    public void setClientSupportCompress(boolean isClientSupportCompress)
    {
        this.isClientSupportCompress = isClientSupportCompress;
    }

    boolean isClientSupportCompress()
    {
        return isClientSupportCompress;
    }

    public boolean isRpcServerSide()
    {
        return isRpcServerSide;
    }

    public boolean isUseOldProtocal()
    {
        return useOldProtocal;
    }

    public void setUseOldProtocal(boolean useOldProtocal)
    {
        this.useOldProtocal = useOldProtocal;
    }
}
