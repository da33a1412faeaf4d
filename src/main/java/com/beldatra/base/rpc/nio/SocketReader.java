/*
 * Runs on the read pool for one readable selection key: it decodes every complete PDU available on
 * the key's connection and sends each to a thread pool chosen by the PDU's kind. The constructor
 * removes OP_READ from the key's interest set, so the selector thread does not start a second
 * reader for the same channel. doRead restores OP_READ and wakes the selector when it finishes
 * normally; on failure the key is cancelled instead.
 */
package com.beldatra.base.rpc.nio;

import com.beldatra.base.rpc.BinTranslator;
import com.beldatra.base.rpc.Compress;
import com.beldatra.base.rpc.RpcAssistPoolManager;
import com.beldatra.base.rpc.RpcSocketPDU;
import com.beldatra.base.rpc.RpcUtil;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketReader implements Runnable
{
    private static Log    log                  = LogFactory.getLog(SocketReader.class);

    private QueuedThreadPool taskThreadPool;
    private SelectionKey key;
    private boolean isFirst = true;
    public static final byte EVENT      = 4;
    public static final byte MRBREADER  = 7;
    public static final boolean enableAssistPool = RpcUtil.enableAssistPool();

    SocketReader(QueuedThreadPool taskThreadPool,SelectionKey key)
    {
        this.key = key;
        this.taskThreadPool = taskThreadPool;
        key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
    }

    public void run()
    {
        try
        {
            doRead();
        }
        catch (Exception e)
        {
            log.error("",e);
        }
    }

    /**
     * For an SSL connection, pulls in any available SSL records first. A result of -1 means the
     * input was closed. Any other result of zero or less means no data yet, so reading is re-armed
     * and decoding is skipped.
     */
    private boolean readSSL(SocketConnection conn) throws Exception {
        // read SSL records if immediately available
        if(conn.isSSLConnection() && isFirst)
        {
            SSLSocketInputStream input = (SSLSocketInputStream)conn.getInputStream();
            int retVal = input.doRead();
            if(retVal <= 0)
            {
                if(retVal == -1)
                    throw new IOException("input closed");
                key.interestOps(key.interestOps()|SelectionKey.OP_READ);
                key.selector().wakeup();
                return false;
            }
        }
        return true;
    }

    private void handlePDU(SocketConnection conn) throws Exception
    {
        ISocketPDU pdu = conn.readPDU();
        if(pdu != null)
        {
            // EVENT and MRBREADER PDUs go to their own dedicated pools rather than the shared task
            // pool. A compressed batch is unpacked, and each inner PDU is dispatched like an
            // ordinary one.
            if(pdu.supportConcurrent() == EVENT)
            {
                ThreadPoolManager.getInstance().getSingleThreadPool().execute(new SocketHandler(conn,pdu));
            }
            else if(pdu.supportConcurrent() == MRBREADER)
            {
                ThreadPoolManager.getInstance().getMrbReadSingleThreadPool().execute(new SocketHandler(conn,pdu));
            }
            else if(pdu instanceof RpcSocketPDU && ((RpcSocketPDU)pdu).getType() == RpcSocketPDU.COMPRESS)
            {
                List<ISocketPDU> list = originalPDU2PDUList(conn,(RpcSocketPDU)pdu);
                for(ISocketPDU tempPDU:list)
                executeTask(conn, tempPDU);
            }
            else
            {
                executeTask(conn, pdu);
            }
        }
    }

    void doRead() throws Exception
    {
        SocketConnection conn = (SocketConnection) key.attachment();
        try
        {
            if(!readSSL(conn))
                return ;

            // A null PDU dispatches nothing. The loop keeps decoding while the connection reports
            // more bytes, so several PDUs read together are all dispatched before reading is
            // re-armed.
            handlePDU(conn);

            while (conn.hasMoreBytes())
            {
                handlePDU(conn);
            }

            key.interestOps(key.interestOps()|SelectionKey.OP_READ);
            key.selector().wakeup();
        }
        catch (ClosedChannelException e)
        {
            key.cancel();
        }
        catch (Exception ioe)
        {
            log.error("",ioe);
            key.cancel();

            conn.close(ioe);
        }
    }

    /**
     * Reverses SocketWriter's batching: the gzip bytes in the COMPRESSED_BYTES attachment are
     * decompressed and parsed back into the individual PDUs. A PDU of any other type is returned
     * alone in a one-element list.
     */
    public static List<ISocketPDU> originalPDU2PDUList(SocketConnection conn,RpcSocketPDU pdu) throws Exception
    {
        List<ISocketPDU> list = new LinkedList<ISocketPDU>();
        if(pdu.getType() == RpcSocketPDU.COMPRESS)
        {
            byte[] bytes = pdu.getMessage().getAttachment(RpcSocketPDU.COMPRESSED_BYTES);
            bytes = Compress.gzipDecompress(bytes);
            list = BinTranslator.readBytes2PDUList(conn,bytes);
        }
        else
        {
            list.add(pdu);
        }
        return list;
    }

    private void executeTask(SocketConnection conn,ISocketPDU pdu)
    {
        Runnable runnable = new SocketHandler(conn,pdu);
        // The assist pool, when enabled, may claim the task first; otherwise the shared task pool
        // runs it. If that pool refuses, a RejectedHandler for the PDU is queued on the assist
        // pool instead.
        if(enableAssistPool
                && RpcAssistPoolManager.getInstance().dispatch(pdu, runnable))
        {
            return;
        }

        if(!taskThreadPool.dispatch(runnable))
         {
            ThreadPoolManager.getInstance().getAssistPool().dispatch(new RejectedHandler(conn,pdu));
         }
    }
}
