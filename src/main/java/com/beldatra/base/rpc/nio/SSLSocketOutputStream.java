/*
 * Buffers application bytes in writeBuffer, wraps them with an SSLEngine into the inherited
 * byteBuffer, and writes that ciphertext to the SocketChannel, blocking on a pooled selector while
 * the channel is full. flush passes writeBuffer to enqueue, which wraps it directly only when no
 * earlier plaintext or ciphertext is pending and otherwise appends it to plainText to keep order.
 * drain writes pending ciphertext and wraps more of plainText until a wrap produces nothing.
 * Handshake states that need unwrapping make drain call decrypt on the paired
 * SSLSocketInputStream, which setSSLInputStream must supply first.
 */
package com.beldatra.base.rpc.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSLSocketOutputStream extends SocketOutputStream {
	private static Log log = LogFactory.getLog(SSLSocketOutputStream.class);
	protected ByteBuffer writeBuffer;
	private final SSLEngine sslEngine;
	private boolean toInput;
	private SSLSocketInputStream sslInput = null;
	private ByteBuffer plainText;
	private final ByteBuffer[] plainTextArray = new ByteBuffer[1];

	public SSLSocketOutputStream(SSLEngine sslEngine, SocketChannel channel, int bufferSize) {
		this.socketChannel = channel;
		this.sslEngine = sslEngine;
		// writeBuffer stays in write mode, while plainText and the ciphertext byteBuffer start
		// empty in read mode.
		writeBuffer = ByteBuffer.allocateDirect(bufferSize);
		writeBuffer.clear();

		plainText = ByteBuffer.allocateDirect(bufferSize);
		plainText.flip();

		byteBuffer = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize() + 1000);
		byteBuffer.flip();

	}

	public void close() throws IOException {
		flush();
	}

	public void write(int b) throws IOException {
		if (!writeBuffer.hasRemaining()) {
			flush();
		}
		writeBuffer.put((byte) b);
	}

	public void write(byte[] buf, int offset, int length) throws IOException {
		if (!writeBuffer.hasRemaining()) {
			flush();
		}
		// The direct put is used only when room is left afterwards. For example, with 10 bytes
		// free and length 10, the loop fills the buffer and flushes at once.
		if (length < writeBuffer.remaining()) {
			writeBuffer.put(buf, offset, length);
		} else {
			while (length > 0) {
				int remaining = writeBuffer.remaining();
				int len = length < remaining ? length : remaining;
				writeBuffer.put(buf, offset, len);
				length -= len;
				offset += len;

				if (!(writeBuffer.hasRemaining())) {
					flush();
				}
			}
		}

	}

	public void write(byte[] buf) throws IOException {
		write(buf, 0, buf.length);
	}

	/**
	 * Synchronized with drain, so wrapping and writing from different threads do not interleave
	 * ciphertext.
	 */
	public synchronized void enqueue(ByteBuffer writeBuff) throws IOException {
		if (!plainText.hasRemaining() && !byteBuffer.hasRemaining()) {
			byteBuffer.compact();
			SSLEngineResult sslEngineResult = null;
			do {
				sslEngineResult = sslEngine.wrap(writeBuff, byteBuffer);
			} while (continueWrapping(sslEngineResult, writeBuff));

			byteBuffer.flip();
			// Plaintext the engine did not consume, for example during a handshake, is copied into
			// plainText for drain to wrap later.
			if (writeBuff.hasRemaining()) {
				plainText = append(plainText, writeBuff, true);
			}

			drain();
		} else {
			// Earlier data is still pending, so this data is queued behind it instead of being
			// wrapped ahead of it.
			plainText = append(plainText, writeBuff, false);
		}
	}

	public synchronized boolean drain() throws IOException {
		while (true) {
			if (byteBuffer.hasRemaining()) {
				writeToChannel();
			}

			if (byteBuffer.hasRemaining()) {
				break;
			}

			byteBuffer.compact();
			SSLEngineResult sslEngineResult = null;

			// The one-element array lets continueWrapping's varargs check whether plainText still
			// has input.
			plainTextArray[0] = plainText;
			do {
				sslEngineResult = sslEngine.wrap(plainText, byteBuffer);
			} while (continueWrapping(sslEngineResult, plainTextArray));

			byteBuffer.flip();
			if (!byteBuffer.hasRemaining()) {
				break;
			}
		}

		if (toInput) {
			toInput = false;
			if (sslInput == null) {
				throw new IOException("sslInput is not set! Use setSSLInputQueue(...) directly after creating an SSLOutputQueue.");
			}
			sslInput.decrypt();
		}
		// Returns true only when all ciphertext has been written.
		return (byteBuffer.hasRemaining() ? false : true);
	}

	private boolean continueWrapping(SSLEngineResult sslResult, ByteBuffer... byteBuffers) {
		SSLEngineResult.Status status = sslResult.getStatus();
		switch (status) {
		case BUFFER_OVERFLOW:
			// On overflow byteBuffer grows by 1000 bytes and the wrap is retried.
			int newValue = (byteBuffer.capacity() + 1000);
			byteBuffer = NioTool.enlargeByteBuffer(byteBuffer, newValue);
			return true;
		case BUFFER_UNDERFLOW:
			return false;
		case CLOSED:
			log.info("CLOSED");
			return false;

		case OK:
			SSLEngineResult.HandshakeStatus hsStatus = sslResult.getHandshakeStatus();
			boolean checkHandshake = true;
			while (checkHandshake) {
				switch (hsStatus) {
				// FINISHED flags a pending unwrap and falls through to end the handshake check.
				case FINISHED:
					toInput = true;
				case NOT_HANDSHAKING:
					checkHandshake = false;
					break;
				case NEED_UNWRAP:
					toInput = true;
					return false;
				case NEED_WRAP:
					return true;
				case NEED_TASK:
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
			// Keeps wrapping while any input buffer still has plaintext.
			int length = byteBuffers.length;
			for (int i = 0; i < length; i++) {
				if (byteBuffers[i].hasRemaining()) {
					return true;
				}
			}
			return false;

		default:
			return false;
		}
	}

	public void flush() throws IOException {
		// enqueue copies any bytes it does not wrap into plainText, so writeBuffer can be cleared
		// for reuse afterwards.
		writeBuffer.flip();
		enqueue(writeBuffer);
		writeBuffer.clear();
	}

	private void writeToChannel() throws IOException {
		Selector select = null;
		SelectionKey selectionKey = null;
		try {
			while (byteBuffer.hasRemaining()) {
				int length = socketChannel.write(byteBuffer);
				if (length < 0) {
					throw new IOException("EOF");
				}
				// A zero-byte write means the socket buffer is full. The code registers once on a
				// pooled selector and blocks in select until the channel is writable, with no
				// timeout.
				if (length == 0) {
					if (select == null) {
						select = SelectorPool.get();
						selectionKey = socketChannel.register(select, SelectionKey.OP_WRITE);
					}
					select.select();
				}
			}
		} finally {
			// Cancelling and then selectNow clears the registration before the selector returns to
			// the pool.
			if (selectionKey != null) {
				selectionKey.cancel();
			}
			if (select != null) {
				try {
					select.selectNow();
				} catch (IOException ex) {
				}
				SelectorPool.put(select);
			}
		}
	}

	public void setSSLInputStream(SSLSocketInputStream ssl) {
		sslInput = ssl;
	}

	/**
	 * Returns the combined data in read mode. A null destination gets a buffer of exactly the
	 * incoming size. Otherwise the destination is compacted and grown to its position plus the
	 * incoming size when short. For example, 20 pending bytes plus 50 incoming in a 64-byte buffer
	 * leaves 44 free, so it grows to 70.
	 */
	protected static ByteBuffer append(ByteBuffer destination, ByteBuffer source, boolean direct) {
		int remaining = source.remaining();
		ByteBuffer returnBuffer = null;
		if (destination == null) {
			if (direct) {
				returnBuffer = ByteBuffer.allocateDirect(remaining);
			} else {
				returnBuffer = ByteBuffer.allocate(remaining);
			}
		} else {
			returnBuffer = destination;
			returnBuffer.compact();
			if (returnBuffer.remaining() < remaining) {
				int newCapacity = returnBuffer.position() + remaining;
				returnBuffer = NioTool.enlargeByteBuffer(returnBuffer, newCapacity);
			}
		}
		returnBuffer.put(source);
		returnBuffer.flip();
		return returnBuffer;
	}

}
