package com.beldatra.base.rpc.nio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Blocking reads over a non-blocking channel. byteBuffer stays in read mode between calls and
 * starts empty. A read with nothing buffered waits on a pooled selector for up to readTimeout ms
 * (0 waits without limit) and then throws IOException("readTimeout"). close leaves the channel
 * open; the connection owns it.
 */
public class SocketInputStream extends InputStream {
	protected ByteBuffer byteBuffer;
	protected SocketChannel socketChannel;
	protected int readTimeout = 0;
	/**
	 * Reads from the channel per doRead while nothing arrives; always at least 1.
	 */
	protected int readTry = 1;

	public SocketInputStream(SocketChannel socketChannel, int bufferSize) {
		this(socketChannel, bufferSize, true);
	}

	/**
	 * direct chooses a direct buffer; the SSL subclass asks for a heap one.
	 */
	public SocketInputStream(SocketChannel socketChannel, int bufferSize, boolean direct) {
		this.socketChannel = socketChannel;
		byteBuffer = direct ? ByteBuffer.allocateDirect(bufferSize) : ByteBuffer.allocate(bufferSize);
		byteBuffer.flip();
	}

	public void setSoTimeout(int timeout) {
		this.readTimeout = timeout;
	}

	public int available() {
		return byteBuffer.remaining();
	}

	public int read() throws IOException {
		while (!byteBuffer.hasRemaining()) {
			if (doRead() < 0) {
				return -1;
			}
		}
		return byteBuffer.get() & 0xFF;
	}

	public int read(byte[] b, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		while (!byteBuffer.hasRemaining()) {
			if (doRead() < 0) {
				return -1;
			}
		}
		if (length > byteBuffer.remaining()) {
			length = byteBuffer.remaining();
		}
		byteBuffer.get(b, offset, length);
		return length;
	}

	/**
	 * Appends what the channel has to the buffered bytes. Returns the count read, or -1 at end of
	 * stream.
	 */
	protected int readFromChannel() throws IOException {
		byteBuffer.compact();
		Selector selector = null;
		SelectionKey key = null;
		try {
			if (!byteBuffer.hasRemaining()) {
				byteBuffer = NioTool.enlargeByteBuffer(byteBuffer, byteBuffer.capacity() * 2);
			}
			int count = socketChannel.read(byteBuffer);
			if (count != 0) {
				return count;
			}
			selector = SelectorPool.get();
			key = socketChannel.register(selector, SelectionKey.OP_READ);
			long deadline = System.currentTimeMillis() + readTimeout;
			while (count == 0) {
				long wait = 0;
				if (readTimeout > 0) {
					wait = deadline - System.currentTimeMillis();
					if (wait <= 0) {
						throw new IOException("readTimeout");
					}
				}
				if (selector.select(wait) > 0) {
					selector.selectedKeys().clear();
					count = socketChannel.read(byteBuffer);
				}
			}
			return count;
		} finally {
			// The key is cancelled and flushed by selectNow before the selector goes back to the
			// pool.
			if (key != null) {
				key.cancel();
			}
			if (selector != null) {
				try {
					selector.selectNow();
				} catch (IOException ex) {
				}
				SelectorPool.put(selector);
			}
			byteBuffer.flip();
		}
	}

	/**
	 * Reads once from the channel, retried up to readTry times while nothing arrives. Returns the
	 * bytes read or -1 at end of stream.
	 */
	public int doRead() throws IOException {
		int count = 0;
		for (int i = 0; i < readTry && count == 0; i++) {
			count = readFromChannel();
		}
		return count;
	}
}
