/*
 * Drains one connection's write queue onto its socket, running as a task. When the client supports
 * compression and the protocol is TCP, the whole queue is taken at once. Each PDU is serialized
 * with BinTranslator, the bytes are gzipped, and they are sent as a single COMPRESS PDU that
 * SocketReader.originalPDU2PDUList unpacks. Otherwise PDUs are polled and written one by one until
 * the queue is empty.
 */
package com.beldatra.base.rpc.nio;

import com.beldatra.base.rpc.BinHelper;
import com.beldatra.base.rpc.BinTranslator;
import com.beldatra.base.rpc.Compress;
import com.beldatra.base.rpc.RpcSocketPDU;
import com.beldatra.base.rpc.RpcSocketProtocolTCP;
import com.beldatra.base.rpc.RpcUtil;
import com.beldatra.external.dsf.base.rpc.RpcMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.ClosedChannelException;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketWriter implements Runnable
{
	private static Log log = LogFactory.getLog(SocketWriter.class);
	private SocketConnection connection;

	SocketWriter(SocketConnection connection)
	{
		this.connection = connection;
	}

	public void run()
	{
		try
		{
			doWrite();
		}
		catch (Exception e)
		{
			log.error("", e);
		}
	}

	private void doWrite() throws Exception
	{
		LinkedList<ISocketPDU> queue = connection.getWriteQueue();
		boolean isEmpty = false;
		ISocketPDU pdu = null;
		try
		{
			// Compression needs both the client flag and the TCP protocol. Every queued PDU must
			// then be an RpcSocketPDU, because getPDUList casts each one.
			boolean isCompress = connection.isClientSupportCompress()
			    && connection.getConnector().getProtocol() instanceof RpcSocketProtocolTCP;
			while (true)
			{
				if(isCompress)
				{
				    LinkedList<RpcSocketPDU> rpcSocketPDUList = getPDUList(queue);
				    boolean isSupportCompress = isNeedCompress(rpcSocketPDUList);
				    if(isSupportCompress)
				    {
				        writePDU(encapCompressPDU(rpcSocketPDUList,connection.isUseOldProtocal()));
				    }
				    else
				    {
				        for(RpcSocketPDU rpcSocktPDU: rpcSocketPDUList)
				            writePDU(rpcSocktPDU);
				    }

				    if (queue.isEmpty())
	                    isEmpty = true;

					if(isEmpty)
					    return;
				}
				else
				{
    				// The poll and the emptiness test happen together under the queue's lock, so
    				// the loop stops only after the poll that emptied the queue. An empty queue at
    				// the start yields a null PDU, which writePDU ignores.
    				synchronized (queue)
    				{
    					pdu = queue.poll();

    					if (queue.isEmpty())
    						isEmpty = true;
    				}

    				writePDU(pdu);

    				if(isEmpty)
                        return;
				}
			}
		}
		catch (ClosedChannelException e)
		{
			log.error("", e);
		}
		catch (Exception ioe)
		{
			connection.close(ioe);
		}
	}

	private boolean isNeedCompress(LinkedList<RpcSocketPDU> rpcSocketPDUList)
	{
	    // batches are always compressed
	    return true;
	}


	private boolean isLargerThanLimiter(LinkedList<RpcSocketPDU> rpcSocketPDUList) {
	      int result = 0;
	      for(RpcSocketPDU pdu : rpcSocketPDUList) {
	          result += BinHelper.getPDUSize(pdu);
	          if(result > RpcUtil.compressSize)
	              return true;
	      }
	      return false;
    }

	private void writePDU(ISocketPDU pdu) throws IOException
	{
		if (pdu != null)
		{
			// Locking the connection keeps one PDU's encoded bytes and its flush from interleaving
			// with other code that also locks the connection while using its stream.
			synchronized (connection)
			{
				OutputStream out = connection.getOutputStream();
				connection.getConnector().getProtocol().writePDU(connection, pdu);
				out.flush();
			}
		}
	}

	private LinkedList<RpcSocketPDU> getPDUList(LinkedList<ISocketPDU> queue)
	{
        ISocketPDU nextPDU = null;
        LinkedList<RpcSocketPDU> seriatePDUList = new LinkedList<RpcSocketPDU>();
		synchronized (queue)
		{
			// Takes every PDU queued at this moment under a single lock, so the batch keeps queue
			// order. PDUs added later wait for the next pass of the loop.
			while (!queue.isEmpty())
            {
                nextPDU = queue.poll();
                seriatePDUList.add((RpcSocketPDU)nextPDU);
            }
		}
		return seriatePDUList;
	}

	private RpcSocketPDU encapCompressPDU(LinkedList<RpcSocketPDU> queue,boolean isUseOldProtocal) throws IOException
	{
	    byte[] bytes = getBytes(queue,isUseOldProtocal);
	    return compressAnd2PDU(bytes);
	}

	private byte[] getBytes(LinkedList<RpcSocketPDU> seriatePDU,boolean isUseOldProtocal) throws IOException
	{
	    ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        for(RpcSocketPDU pdu : seriatePDU)
        {
            // isUseOldProtocal selects the serialization used by BinTranslator, and the PDU images
            // are concatenated back to back.
            byte[] pdubyte = BinTranslator.transPDU(pdu,isUseOldProtocal);
            out.write(pdubyte);
        }
        return out.toByteArray();
	}

	private RpcSocketPDU compressAnd2PDU(byte[] bytes) throws IOException
	{
	    bytes = Compress.gzipCompress(bytes);
	    // The wrapper is a COMPRESS PDU that carries the gzip bytes as an attachment of a request
	    // message.
	    RpcSocketPDU pdu = new RpcSocketPDU(RpcSocketPDU.COMPRESS);
        RpcMessage message = new RpcMessage("request");
        message.addAttachment(RpcSocketPDU.COMPRESSED_BYTES,bytes);
        pdu.setMessage(message);
        return pdu;
	}
}
