/*
 * Converts RPC PDUs to and from a binary frame: a type byte, an int path length, the UTF-8 path,
 * then the message body written or parsed by BinHelper. Outside the old protocol, an int content
 * length sits between the path and the body. readBytes2PDUList splits a received byte array into
 * PDUs by calling readPDU until the array is used up. readPDU answers a heartbeat on the same
 * connection and handles a cancel by dropping matching pending handlers from the task pool queue;
 * both give null, so neither reaches the returned list.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.nio.ISocketPDU;
import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.base.rpc.nio.SocketHandler;
import com.beldatra.base.rpc.nio.ThreadPoolManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BinTranslator
{
	private static Log log = LogFactory.getLog(BinTranslator.class);
	static final String PATH_CHARSET = "UTF-8";
	static final int MAX_PATH_LENGTH = 1024;// 1 k bytes

	/**
	 * Going over this limit only logs an error after the frame has been written; nothing is
	 * rejected.
	 */
	private static final long MAX_PDU_SIZE = 1024 * 1024 * 2; // 2M bytes

	public static byte[] transPDU(RpcSocketPDU socketPDU, boolean isUseOldProtocal) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeToStream(socketPDU, baos, isUseOldProtocal);
		return baos.toByteArray();
	}

	public static void writeToStream(RpcSocketPDU socketPDU, OutputStream out, boolean isUseOldProtocal) throws IOException
	{
		DataOutputStream dos = new DataOutputStream(out);

		dos.writeByte(socketPDU.getType());

		String path = socketPDU.getPath();
		// A null path is sent as length 0, and readPDU reads it back as an empty string, not null.
		byte[] buf = ((path == null) ? new byte[0] : path.getBytes(PATH_CHARSET));
		dos.writeInt(buf.length);
		dos.write(buf);
		int contentLength = 0;
		BinHelper helper = new BinHelper();
		if (isUseOldProtocal)
		{
			helper.doWrite(dos, socketPDU.getMessage());
			// dos.size() counts every byte written through dos, so the header is included: a
			// 3-byte path adds 1 + 4 + 3 = 8 bytes to the body size.
			contentLength = dos.size();
		}
		else
		{
			// The body goes into its own buffer first because its length has to be written before
			// it.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			DataOutputStream bodyOut = new DataOutputStream(bos);
			helper.doWrite(bodyOut, socketPDU.getMessage());

			// content length is written ahead of the message body
			contentLength = bodyOut.size();
			dos.writeInt(contentLength);

			bos.writeTo(dos);
		}
		if (contentLength > MAX_PDU_SIZE)
		{
			log.error(String.format("there is a very big pdu, size=%s, path=%s", contentLength, socketPDU.getPath()));
		}
	}

	public static List<ISocketPDU> readBytes2PDUList(SocketConnection conn, byte[] bytes) throws Exception
	{
		List<ISocketPDU> list = new Vector<ISocketPDU>();

		InputStream inputStream = new ByteArrayInputStream(bytes);
		RpcSocketPDU pdu = null;

		// The loop runs to the end of the data; a heartbeat or a cancel PDU gives null and is not
		// listed.
		while (!isInputStreamOver(inputStream))
		{
			if ((pdu = readPDU(conn, inputStream)) != null)
			{
				list.add(pdu);
			}
		}

		return list;
	}

	// transfer bytes to pdu and handle custom defined pdu;
	static RpcSocketPDU readPDU(SocketConnection connection, InputStream inputStream) throws Exception
	{
		if (isInputStreamOver(inputStream))
		{
			return null;
		}
		RpcSocketPDU pdu = new RpcSocketPDU();
		DataInputStream input = new DataInputStream(inputStream);

		// byte type = control type
		pdu.setType(input.readByte());
		int len = input.readInt();

		// Both bounds are checked before the buffer is allocated, so a corrupt length gives an
		// IOException rather than a huge or negative array.
		if (len > MAX_PATH_LENGTH)
		{
			throw new IOException("Invalid protocol, path too long.");
		}

		if (len < 0)
		{
			throw new IOException("Invalid protocol, negative path length.");
		}

		// path
		byte[] buffer = new byte[len];
		input.readFully(buffer, 0, len);
		pdu.setPath(new String(buffer, 0, len, PATH_CHARSET));
		// The content length must be consumed to keep the stream aligned with the body. It is
		// checked only on the server side and is not passed to doParse.
		if (!connection.isUseOldProtocal())
		{

			int contentLength = input.readInt();// 内容的长度
			if (log.isInfoEnabled())
			{
				log.info("pdu content length :" + contentLength);
			}
			if (connection.isRpcServerSide() && contentLength > RpcUtil.MAX_CONTENT_LEN)
			{
				throw new IOException("pdu's content out of length. " + contentLength);
			}
		}

		// message
		BinHelper helper = new BinHelper();
		pdu.setMessage(helper.doParse(input));
		pdu.setCancelTime();

		// The decoded heartbeat object is reused as the reply: its type becomes RESPONSE and it is
		// written back. Returning null keeps it from being dispatched.
		if (RpcSocketPDU.HEARTBEAT == pdu.getType())
		{
			// heart beat
			connection.updateLastReadTime();
			// send the same pdu back as the heart beat response
			pdu.setType(RpcSocketPDU.RESPONSE);
			log.info("begin response heart beat from " + connection + " in message id" + pdu.getId());
			connection.writePDU(pdu);
			log.info("response heart beat successful from " + connection + " in message id" +pdu.getId());
			return null;
		}
		else if (RpcSocketPDU.CANCEL == pdu.getType())
		{
			// cancel
			List<Runnable> queue = ThreadPoolManager.getInstance().getTaskThreadPool().getQueue();

			return removeCancelPduHandler(pdu, queue);
		}

		return pdu;
	}

	/**
	 * Copies the queue under its lock, compares ids outside the lock, then locks again to remove
	 * each SocketHandler whose PDU id equals the cancel message's message id. If a worker took a
	 * handler in the meantime, remove returns false and that handler is skipped. Returns null on
	 * every path.
	 */
	static RpcSocketPDU removeCancelPduHandler(RpcSocketPDU pdu, List<Runnable> queue)
	{
		Runnable[] array = null;
		synchronized (queue)
		{
			if (queue.size() <= 0)
				return null;
			array = new Runnable[queue.size()];
			queue.toArray(array);
		}
		for (Runnable runnable : array)
		{
			if (runnable instanceof SocketHandler)
			{
				SocketHandler handler = (SocketHandler) runnable;
				int id = handler.getSocketPDU().getId();
				if (pdu.getMessage().getMessageId() == id)
				{
					synchronized (queue)
					{
						if (queue.remove(handler))
						{
							// pending task removed from the queue
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only a ByteArrayInputStream reports its end, as available() returning 0; for any other
	 * stream this returns false, so reading goes on until a read throws. An exception from
	 * available() on a byte array stream also counts as the end.
	 */
	private static boolean isInputStreamOver(InputStream inputStream) throws Exception
	{
		try
		{
			if (inputStream instanceof ByteArrayInputStream)
			{
				if (inputStream.available() > 0)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			if (inputStream instanceof ByteArrayInputStream)
			{
				return true;
			}
			else
			{
				throw e;
			}
		}

	}

}
