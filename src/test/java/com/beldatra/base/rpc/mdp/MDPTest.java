/*
 * Tests the MDP client. One test sends bytes through a bus to a raw handle in the child process
 * started by MdpPeer, whose handler reverses them. Another connects to a socket that is closed
 * before registration, and expects IOException. A third checks that MessageHeader.readFrom reads a
 * header whose bytes arrive in two reads.
 */
package com.beldatra.base.rpc.mdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.beldatra.external.dsf.base.rpc.mdp.MessageHeader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class MDPTest {

	@Test
	public void bytesReachTheIMDPHandleOfAnotherProcess() throws Exception {
		MdpPeer peer = MdpPeer.start();
		try {
			MDP mdp = MDP.createInstance(peer.url());
			mdp.setTimeout(10000);
			// The peer's handler at RAW_PID returns the bytes reversed, so "abc" comes back as
			// "cba".
			assertEquals("cba", new String(mdp.invoke(MdpPeer.RAW_PID, 0, 1, "abc".getBytes())));
		} finally {
			peer.stop();
		}
	}

	@Test
	public void busClosingDuringRegistrationFailsTheConnect() throws Exception {
		try (final ServerSocket bus = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try {
					// The one connection is accepted and closed at once, before any registration
					// exchange can happen.
					bus.accept().close();
				} catch (IOException e) {
				}
			}).start();
			try {
				MDP.createInstance("mdp://127.0.0.1:" + bus.getLocalPort()).tryConnect(5000);
				fail("connected without registration");
			} catch (IOException e) {
			}
		}
	}

	/** The header comes in two reads that part inside its reserved bytes. */
	@Test
	public void headerSplitAcrossReadsIsReadWhole() throws Exception {
		MessageHeader h = new MessageHeader();
		h.cmdCode = 21;
		h.contentLength = 5;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		h.writeTo(new DataOutputStream(out));
		ByteArrayInputStream twoReads = new ByteArrayInputStream(out.toByteArray()) {
			public synchronized int read(byte[] b, int off, int len) {
				// While pos is 0, only 3 bytes are handed out; later reads return the rest, so the
				// BufferedInputStream's first fill is short and readFrom must read again to get
				// the whole header.
				return super.read(b, off, pos == 0 ? 3 : len);
			}
		};
		MessageHeader back = new MessageHeader();
		back.readFrom(new DataInputStream(new BufferedInputStream(twoReads)));
		assertEquals(21, back.cmdCode);
		assertEquals(5, back.contentLength);
	}
}
