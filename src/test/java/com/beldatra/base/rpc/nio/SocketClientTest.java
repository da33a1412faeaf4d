/*
 * Tests SocketClient connection handling against plain loopback ServerSockets. It uses Probe, a
 * protocol with no handshake that marks every connect as a peer restart and fails each read after
 * one byte. Other tests check that failed connects release their descriptors and that removing a
 * SingleDispatcher key ends its worker thread. The last test checks that SSLSocketInputStream and
 * SSLSocketOutputStream, driven over a non-blocking channel, deliver data correctly across
 * handshake records and read timeouts.
 */
package com.beldatra.base.rpc.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldatra.base.framework.Framework;
import com.beldatra.base.rpc.nio.SocketClient.ConnectionStatus;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.junit.Test;

public class SocketClientTest {

	/** No handshake; each connect counts as a peer restart; a read takes a byte, then fails with a non-I/O error. */
	static class Probe implements ISocketProtocol {
		public String getSchema() { return "tcp"; }
		public String getPrefixPath() { return null; }
		public boolean willHandleAccepted() { return false; }
		public void handleAccepted(SocketConnection c) {}
		public boolean willHandleConnected() { return true; }
		/**
		 * Marking each connect as a peer restart is what lets the break-timer test expect RESTART.
		 */
		public void handleConnected(SocketConnection c) { c.setPeerRestart(true); }
		public void writePDU(SocketConnection c, ISocketPDU pdu) {}
		public ISocketPDU readPDU(SocketConnection c) throws Exception {
			// One byte is consumed first, so the error is raised only after data has really
			// arrived; the IllegalStateException is not an IOException.
			c.getInputStream().read();
			throw new IllegalStateException("unreadable");
		}
		public void handlePDU(SocketConnection c, ISocketPDU pdu) {}
		public void handleError(SocketConnection c, ISocketPDU pdu, int errorCode) {}
		public void close(SocketConnection c) {}
	}

	static ServerSocket listen() throws IOException {
		return new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	}

	static SocketConnection connect(SocketClient client, ServerSocket peer) throws Exception {
		return client.getConnection(null, new Probe(), new URI("tcp://127.0.0.1:" + peer.getLocalPort()), 5000, 0);
	}

	@Test
	public void readErrorClosesTheConnection() throws Exception {
		try (ServerSocket peer = listen()) {
			SocketConnection conn = connect(new SocketClient() {}, peer);
			Socket s = peer.accept();
			s.setSoTimeout(5000);
			// This single byte wakes Probe.readPDU, which then throws.
			s.getOutputStream().write(1);
			// A result of -1 means the client closed its socket after the read error; the 5 s
			// timeout makes a missing close fail instead of hang.
			assertEquals(-1, s.getInputStream().read());
			conn.getConnector().close();
		}
	}

	@Test
	public void resumeAfterPeerRestartEndsTheBreakTimer() throws Exception {
		// NotifyBreakTime is static, so this short value stays set for later tests in this JVM;
		// together with the 2.5 s sleep, it gives a break timer that kept running room to report
		// BROKEN.
		SocketClient.NotifyBreakTime = 300;
		final List<ConnectionStatus> seen = new CopyOnWriteArrayList<ConnectionStatus>();
		SocketClient client = new SocketClient() {};
		client.addConnectionStatusListener((uri, status) -> seen.add(status));
		try (ServerSocket peer = listen()) {
			SocketConnection conn = connect(client, peer);
			// Closing with an IOException starts the break handling; because Probe marks connects
			// as restarts, RESTART must be reported and BROKEN must never be.
			conn.close(new IOException("readTimeout"));
			Thread.sleep(2500);
			conn.getConnector().close();
		}
		assertTrue(seen.toString(), seen.contains(ConnectionStatus.RESTART));
		assertFalse(seen.toString(), seen.contains(ConnectionStatus.BROKEN));
	}

	@Test
	public void failedConnectsCloseTheirChannels() throws Exception {
		// Open descriptors are counted through /proc/self/fd, so this test depends on a
		// Linux-style proc filesystem.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			try {
				// Names under .invalid never resolve, so each of the 20 connects must end in
				// UnresolvedAddressException.
				new SocketClientConnector(null, new Probe(), "no-such-host.invalid", 80, false).connect(1000);
				fail("connected");
			} catch (UnresolvedAddressException e) {
			}
		}
		int leaked = new File("/proc/self/fd").list().length - before;
		// A margin of 10 allows for unrelated descriptors, but 20 unclosed channels would go over
		// it.
		assertTrue(leaked + " descriptors left open", leaked < 10);
	}

	@Test
	public void removedListenerKeyEndsItsThread() throws Exception {
		SingleDispatcher<String> dispatcher = new SingleDispatcher<String>();
		// A one-element array lets the lambda hand its thread back to the test.
		final Thread[] worker = new Thread[1];
		final CountDownLatch ran = new CountDownLatch(1);
		dispatcher.dispatch("k", () -> {
			worker[0] = Thread.currentThread();
			ran.countDown();
		});
		ran.await();
		// Removing the key must let the worker exit; the join is bounded at 5 s and isAlive then
		// decides the result.
		dispatcher.remove("k");
		worker[0].join(5000);
		assertFalse(worker[0].isAlive());
	}

	/** Client side of a TLS connection read through SSLSocketInputStream, with read timeouts. */
	@Test
	public void sslReadsSurviveHandshakeRecordsAndTimeouts() throws Exception {
		System.setProperty("imap.rpc.sslRoot", "cfg/ssl/ssl.properties");
		SSLContext ctx = Framework.getSSLcontext();
		final CountDownLatch more = new CountDownLatch(1);
		try (final ServerSocket peer = ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				// The server sends "abc", waits on the latch, sends "def", then blocks reading
				// until the client closes the channel.
				try (Socket s = peer.accept()) {
					s.getOutputStream().write("abc".getBytes());
					more.await();
					s.getOutputStream().write("def".getBytes());
					s.getInputStream().read();
				} catch (Exception e) {
				}
			}).start();
			SocketChannel ch = SocketChannel.open(peer.getLocalSocketAddress());
			ch.configureBlocking(false);
			SSLEngine engine = ctx.createSSLEngine();
			engine.setUseClientMode(true);
			engine.setEnabledProtocols(new String[] { ctx.getProtocol() });
			SSLSocketInputStream in = new SSLSocketInputStream(engine, ch, 1024);
			SSLSocketOutputStream out = new SSLSocketOutputStream(engine, ch, 1024);
			// The input and output streams are linked to each other before any I/O takes place.
			in.setSSLOutputStream(out);
			out.setSSLInputStream(in);
			in.setSoTimeout(5000);
			// An empty write and flush go through the engine before the first read.
			out.write(new byte[0]);
			out.flush();
			assertEquals('a', in.read());
			in.setSoTimeout(300);
			byte[] b = new byte[10];
			// With a 300 ms timeout and the server parked on the latch, only the two bytes "bc"
			// are available, so the read returns 2 rather than waiting to fill 10.
			assertEquals(2, in.read(b, 0, 10));
			more.countDown();
			in.setSoTimeout(5000);
			// Once the latch is released, "def" is sent, and a 3-byte read returns it under the
			// longer timeout.
			assertEquals(3, in.read(b, 0, 3));
			assertEquals("def", new String(b, 0, 3));
			ch.close();
		}
	}
}
