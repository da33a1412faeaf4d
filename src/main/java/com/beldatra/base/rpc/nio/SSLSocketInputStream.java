/*
 * Reads ciphertext from a SocketChannel into the inherited byteBuffer and unwraps it with an
 * SSLEngine into plainBuffer, which the read methods serve bytes from. doRead tries the channel up
 * to readTry times, then decrypt unwraps until the engine underflows, needs to wrap, or runs out
 * of input. When the handshake needs outgoing data, decrypt calls drain on the paired
 * SSLSocketOutputStream, which setSSLOutputStream must supply first. plainBuffer stays in read
 * mode between calls and is in write mode only while unwrapping.
 */
package com.beldatra.base.rpc.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 解密从SSL通道读取的数据
 *
 */
public class SSLSocketInputStream extends SocketInputStream {
	private static Log log = LogFactory.getLog(SSLSocketInputStream.class);
	private final SSLEngine sslEngine;
	protected ByteBuffer plainBuffer;
	private boolean toOutput;
	private boolean closed = false;
	private SSLSocketOutputStream sslOut = null;
	/**
	 * Value decrypt returns when the engine needs more ciphertext before it can produce plaintext;
	 * doRead then reads from the socket again.
	 */
	private int NEED_READ_MORE_DATA = -1;

	public SSLSocketInputStream(SSLEngine sslEngine, SocketChannel socketChannel, int bufferSize) {
		super(socketChannel, bufferSize, false);
		this.sslEngine = sslEngine;

		SSLSession session = sslEngine.getSession();
		// Leaves 3000 bytes above the engine's application buffer size; overflow later grows the
		// buffer by 1500 at a time.
		int plainTextBufferSize = session.getApplicationBufferSize() + 3000;
		plainBuffer = ByteBuffer.allocate(plainTextBufferSize);
		// Flipping the new buffer puts it in read mode with nothing remaining, which is how the
		// read methods detect an empty buffer.
		plainBuffer.flip();
	}

	public int available() {
		return plainBuffer.remaining();
	}

	public void setSSLOutputStream(SSLSocketOutputStream sslSocketOutputStream) {
		sslOut = sslSocketOutputStream;
	}

	/**
	 * 读取解密后的一个字节
	 */
	public int read() throws IOException {
		// A doRead that yields 0 plaintext bytes, such as after a handshake-only record, repeats
		// the loop; only a negative result ends it.
		while (!plainBuffer.hasRemaining()) {
			if (doRead() < 0) {
				return -1;
			}
		}
		int retVal = -1;
		if (plainBuffer.hasRemaining()) {
			// Masking keeps byte 0xFF as 255, so only end of stream returns -1.
			retVal = plainBuffer.get() & 0x00FF;
		}
		return retVal;

	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int offset, int length) throws IOException {
		// Refills when more bytes are asked for than are buffered; the result can still be shorter
		// than length. Buffered bytes are returned even when the refill fails.
		if (!plainBuffer.hasRemaining() || length > plainBuffer.remaining()) {
			int bytes = doRead();
			if (bytes < 0 && !plainBuffer.hasRemaining()) {
				return -1;
			}
		}
		if (length > plainBuffer.remaining()) {
			length = plainBuffer.remaining();
		}
		plainBuffer.get(b, offset, length);
		return length;
	}

	protected int readFromChannel() throws IOException {
		// Compacting moves unconsumed ciphertext, such as a partial record, to the front before
		// new bytes are appended.
		byteBuffer.compact();
		int count = 1;
		int byteRead = 0;

		Selector selector = null;
		SelectionKey key = null;
		try {
			// Drains everything currently readable, doubling the buffer whenever it fills, until
			// read returns 0 or -1.
			while (count > 0) {
				if (!byteBuffer.hasRemaining()) {
					byteBuffer = NioTool.enlargeByteBuffer(byteBuffer, byteBuffer.limit() * 2);
				}
				count = socketChannel.read(byteBuffer);
				byteRead += count;
			}

			// Nothing was read, so it waits once, up to readTimeout, on a pooled selector. It
			// returns 0 on timeout or if no selector is free, with the buffer back in read mode.
			if (byteRead == 0) {
				selector = SelectorPool.get();
				if (selector == null) {
					byteBuffer.flip();
					return 0;
				}
				key = socketChannel.register(selector, SelectionKey.OP_READ);
				int keys = selector.select(readTimeout);
				if (keys == 0) {
					log.warn("read timeout. timeout=" + readTimeout + ", localPort=" + socketChannel.socket().getLocalPort() + ", remote=" + socketChannel.socket().getRemoteSocketAddress());
					byteBuffer.flip();
					return 0;
				}
				count = 1;
				while (count > 0) {
					if (!byteBuffer.hasRemaining()) {
						byteBuffer = NioTool.enlargeByteBuffer(byteBuffer, byteBuffer.limit() * 2);
					}
					count = socketChannel.read(byteBuffer);
					byteRead += count;
				}
			}
		} finally {
			// The key is cancelled and selectNow clears it from the selector before the selector
			// goes back to the pool, so the next user does not find this channel still registered.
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
		}
		byteBuffer.flip();
		return byteRead;
	}

	int decrypt() throws SSLException, IOException {
		// Plaintext produced is measured as remaining after minus remaining before. For example, 5
		// unread bytes before and 105 after gives 100.
		int beforeUnwrap = plainBuffer.remaining();
		SSLEngineResult sslEngineResult = null;
		plainBuffer.compact();

		do {
			sslEngineResult = sslEngine.unwrap(byteBuffer, plainBuffer);
		} while (continueUnwrapping(sslEngineResult, byteBuffer));

		plainBuffer.flip();
		int afterUnwrap = plainBuffer.remaining();
		int producedPlainText = afterUnwrap - beforeUnwrap;

		// Reports need-more only when nothing was produced, so any plaintext gained before an
		// underflow is still returned.
		if (producedPlainText == 0 && sslEngineResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
			if (log.isInfoEnabled()) {
				log.info("Need read more data from socket and then unwrap them ");
			}
			return NEED_READ_MORE_DATA;
		} else {
			// Set when the handshake needs to send data; the output side writes it before reading
			// continues.
			if (toOutput) {
				toOutput = false;
				if (sslOut == null) {
					throw new SSLException("sslOutputQueue is not set! Use setSSLOutputQueue(...) directly after creating an SSLInputQueue.");
				}
				sslOut.drain();
			}

			return producedPlainText;
		}
	}

	public int doRead() throws IOException {
		int eof = 0;
		// Stops at the first attempt that reads anything or hits end of stream.
		for (int i = 0; i < readTry; i++) {
			eof = readFromChannel();
			if (eof != 0) {
				break;
			}
		}

		int retVal;
		if (eof > 0) {
			retVal = decrypt();
		} else {
			// Both end of stream and readTry attempts with no data are reported as -1.
			return -1;
		}

		if (retVal == NEED_READ_MORE_DATA) {
			// Reads and unwraps again until plaintext appears or the channel gives nothing.
			retVal = doRead();
		}
		return retVal;
	}

	private boolean continueUnwrapping(SSLEngineResult sslEngineResult, ByteBuffer inputBuffer) {
		SSLEngineResult.Status status = sslEngineResult.getStatus();
		switch (status) {
		case BUFFER_UNDERFLOW:
			return false;
		case BUFFER_OVERFLOW:
			// On overflow plainBuffer grows by 1500 bytes and the same unwrap is retried.
			int newValue = (plainBuffer.capacity() + 1500);
			plainBuffer = NioTool.enlargeByteBuffer(plainBuffer, newValue);
			return true;
		case CLOSED:
			closed = true;
			return false;
		case OK:
			SSLEngineResult.HandshakeStatus hsStatus = sslEngineResult.getHandshakeStatus();
			boolean checkHandshake = true;
			while (checkHandshake) {
				switch (hsStatus) {
				// FINISHED flags pending output and falls through to end the handshake check.
				case FINISHED:
					toOutput = true;
				case NOT_HANDSHAKING:
					checkHandshake = false;
					break;
				case NEED_WRAP:
					toOutput = true;
					return false;
				case NEED_UNWRAP:
					return true;
				case NEED_TASK:
					// Delegated handshake tasks run on the calling thread before the status is
					// read again.
					Runnable runnable = sslEngine.getDelegatedTask();
					while (runnable != null) {
						runnable.run();
						runnable = sslEngine.getDelegatedTask();
					}
					hsStatus = sslEngine.getHandshakeStatus();
					break;
				default:
					checkHandshake = false;
					break;
				}
			}

			// Keeps unwrapping while ciphertext remains, since byteBuffer may hold several
			// records.
			if (inputBuffer.hasRemaining()) {
				return true;
			}
			return false;

		default:
			return false;
		}

	}

	public boolean isClosed() {
		return this.closed;
	}

}
