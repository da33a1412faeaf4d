/*
 * Buffers bytes for a socket channel in a direct ByteBuffer and pushes them out on flush, when the
 * buffer fills, or on close. The write methods fill the buffer up to its limit, and flush flips
 * it, writes until it is drained, then clears it. Bytes reach the channel only after flush or
 * close is called.
 */
package com.beldatra.base.rpc.nio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

class SocketOutputStream extends OutputStream
{
	protected ByteBuffer byteBuffer;
	protected SocketChannel socketChannel;

	SocketOutputStream()
	{
	}

	SocketOutputStream(SocketChannel channel, int bufferSize)
	{
		socketChannel = channel;
		byteBuffer = ByteBuffer.allocateDirect(bufferSize);
		byteBuffer.clear();
	}

	@Override
	public void close() throws IOException
	{
		flush();
	}

	@Override
	public void write(int b) throws IOException
	{
		if (!byteBuffer.hasRemaining())
			flush();

		byteBuffer.put((byte) b);
	}

	@Override
	public void write(byte[] buf, int offset, int length) throws IOException
	{
		if (!byteBuffer.hasRemaining())
			flush();

		// A chunk smaller than the free space is copied at once; otherwise it is copied in slices
		// of the free space, flushing whenever the buffer fills. For example, a 10-byte write into
		// an empty 4-byte buffer flushes twice and leaves 2 bytes buffered.
		if (length < byteBuffer.remaining())
		{
			byteBuffer.put(buf, offset, length);
		}
		else
		{
			while (length > 0)
			{
				int remaining = byteBuffer.remaining();
				int len = length < remaining ? length : remaining;

				byteBuffer.put(buf, offset, len);
				length -= len;
				offset += len;

				if (!byteBuffer.hasRemaining())
					flush();
			}
		}
	}

	@Override
	public void write(byte[] buf) throws IOException
	{
		write(buf, 0, buf.length);
	}

	@Override
	public void flush() throws IOException
	{
		byteBuffer.flip();

		Selector selector = null;
		SelectionKey key = null;

		try
		{
			int len = 0;

			while (byteBuffer.hasRemaining())
			{
				len = socketChannel.write(byteBuffer);
				if (len < 0)
				{
					throw new IOException("EOF");
				}
				else if (len == 0)
				{
					// A zero-byte write means the socket cannot take more data yet, so a pooled
					// selector waits for OP_WRITE instead of retrying in a tight loop.
					if (selector == null)
					{
						selector = SelectorPool.get();
						key = socketChannel.register(selector, SelectionKey.OP_WRITE);
					}

					selector.select();
				}
			}
		}
		finally
		{
			if (key != null)
				key.cancel();

			if (selector != null)
			{
				try
				{
					// Cancelled keys leave a selector only during its next selection, so selectNow
					// drops this channel's registration before the selector goes back to the pool.
					selector.selectNow();
				}
				catch (IOException ex)
				{
				}
				SelectorPool.put(selector);
			}
		}

		byteBuffer.clear();
	}
}
