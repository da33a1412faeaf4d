/*
 * Checks how RpcConnectorManager, built with no arguments, reads connector URLs, connection mode
 * and base port from system properties, and which ports it then binds. Each test sets the
 * properties before constructing the manager, because it reads them only then. The @After method
 * clears every name in PROPS, including the ORB port the manager writes itself, so values don't
 * carry into the next test. freePorts supplies a block of unbound ports for the connectors.
 */
package com.beldatra.base.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.BindException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class RpcConnectorManagerTest {

	/**
	 * Holds every property a test sets plus imap.rpc.orb.port, which the manager writes;
	 * clearProperties removes each of them after every test.
	 */
	private static final String[] PROPS = { "imap.rpc.connectors", "imap.connection.mode", "baseport",
			"imap.rpc.sslRoot", "imap.rpc.orb.port", "imap.ssl.encryptLevel", "imap.ssl.authPeer",
			"imap.ssl.loadDH", "imap.ssl.version" };

	@After
	public void clearProperties() {
		for (String p : PROPS) {
			System.clearProperty(p);
		}
	}

	/** A free port whose next four ports are free too. */
	private static int freePorts() throws Exception {
		// Takes an ephemeral port from the OS, releases it, then tries to bind each of the next
		// four. Any failure drops that base and starts over, so the returned base..base+4 were all
		// free a moment ago.
		while (true) {
			ServerSocket s = new ServerSocket(0);
			int base = s.getLocalPort();
			s.close();
			try {
				for (int i = 1; i < 5; i++) {
					new ServerSocket(base + i).close();
				}
				return base;
			} catch (Exception e) {
			}
		}
	}

	@Test
	public void baseportGivesEachSchemeItsOffsetAndRepeatsKeepTheirUrlPort() throws Exception {
		// The expected list shows where each scheme lands with baseport b: tcp at b, http at b+1,
		// tcps at b+2 and https at b+3, whatever port their URLs give. For b=40000 the list is
		// [40000, 40001, 40003, 40002, 40004] and the ORB port is 39999.
		int b = freePorts();
		// The second http connector keeps its URL port, so it gets b+4, the last port freePorts
		// checked.
		int other = b + 4;
		System.setProperty("baseport", String.valueOf(b));
		System.setProperty("imap.connection.mode", "1");
		System.setProperty("imap.rpc.sslRoot", "cfg/ssl/ssl.properties");
		System.setProperty("imap.rpc.connectors", "tcp://127.0.0.1:1/restricted, http://127.0.0.1:2,"
				+ " https://127.0.0.1:3, tcps://127.0.0.1:4, http://127.0.0.1:" + other);
		RpcConnectorManager m = new RpcConnectorManager();

		assertEquals(1, m.getConnectionMode());
		assertEquals(b, m.getBasePort());
		assertEquals(String.valueOf(b - 1), System.getProperty("imap.rpc.orb.port"));
		assertEquals(Arrays.asList(b, b + 1, b + 3, b + 2, other), m.getPortList());
		assertEquals("http://127.0.0.1:" + (b + 1) + "/api", m.getLocalURL());
	}

	@Test
	public void modeSkipsSchemesAndTakenPortsAreRefused() throws Exception {
		int p = freePorts();
		// Mode 7 is not accepted and the manager falls back to mode 0. With no baseport,
		// getBasePort is -1 and the ORB port is 31036. In mode 0 the https and unknown schemes are
		// skipped, leaving http at p and tcp at p+2.
		System.setProperty("imap.connection.mode", "7");
		System.setProperty("imap.rpc.connectors", "http://127.0.0.1:" + p + ", https://127.0.0.1:"
				+ (p + 1) + ", tcp://127.0.0.1:" + (p + 2) + ", bogus://127.0.0.1:" + (p + 3));
		RpcConnectorManager m = new RpcConnectorManager();

		assertEquals(0, m.getConnectionMode());
		assertEquals(-1, m.getBasePort());
		assertEquals("31036", System.getProperty("imap.rpc.orb.port"));
		assertEquals(Arrays.asList(p, p + 2), m.getPortList());

		// In mode 2 the tcp URL is not added, so the list stays at two. In mode 1 a tcp URL on p,
		// already bound by the http connector, throws BindException and leaves the list unchanged.
		m.initConnectionMode("2");
		m.add("tcp://127.0.0.1:" + (p + 3));
		assertEquals(2, m.getPortList().size());

		m.initConnectionMode("1");
		try {
			m.add("tcp://127.0.0.1:" + p);
			fail("port taken twice");
		} catch (BindException e) {
			assertEquals(2, m.getPortList().size());
		}
	}
}
