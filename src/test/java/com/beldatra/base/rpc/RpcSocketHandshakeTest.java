/*
 * Tests the TCP RPC handshake from both ends. One test runs a real SocketServer with a loopback
 * connector and sends a request through RpcSocketClient. Another runs a fake server thread built
 * on serverHandshake that answers with a foreign version, and expects the client connector to
 * refuse it. A third writes a raw client preamble followed by an unrelated serialized object, and
 * checks the server never builds that object. serverHandshake follows a fixed order: read an int
 * and a long, write R3_FLAG, read one object, then write a ServerHello.
 */
package com.beldatra.base.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldatra.base.rpc.handshake.ServerHello;
import com.beldatra.base.rpc.nio.Clients;
import com.beldatra.base.rpc.nio.SocketClientConnector;
import com.beldatra.base.rpc.nio.SocketServer;
import com.beldatra.base.rpc.nio.SocketServerConnector;
import com.beldatra.external.dsf.base.rpc.RpcErrorMethodNotFound;
import com.beldatra.external.dsf.base.rpc.RpcMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

import org.junit.Test;

public class RpcSocketHandshakeTest {

	/** Plays the server's half of the handshake on an accepted socket, answering with version. */
	static DataInputStream serverHandshake(Socket s, String version) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		// The client's leading int and long are read and discarded; the stream is positional, so
		// these reads must come before anything else.
		in.readInt();
		in.readLong();
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		// The reply is flushed before the blocking readObject below, so the peer can receive it
		// while this side waits.
		out.writeLong(VersionUtil.R3_FLAG);
		out.flush();
		// The ObjectInputStream reads its stream header when it is created, so it is created only
		// after the plain-data prefix has been consumed; the object it reads is discarded.
		new ObjectInputStream(in).readObject();
		ObjectOutputStream oout = new ObjectOutputStream(out);
		// The version passed in is what the client is checked against; the otherRefused test
		// passes "xRPC-2.0" here.
		oout.writeObject(new ServerHello(version, 1L));
		oout.flush();
		// The stream is returned so the caller can block on a further read, which keeps the socket
		// open until the client closes it.
		return in;
	}

	@Test
	public void clientHandshakesAndReachesTheServer() throws Exception {
		SocketServer server = new SocketServer();
		server.start();
		server.setSocketClientServer();
		String url = null;
		RpcSocketClient client = null;
		try {
			// Port 0 lets the connector take a free port, which getPort then reports for building
			// the URL.
			SocketServerConnector listener = new SocketServerConnector(null, new RpcSocketProtocolTCP(),
					"127.0.0.1", 0, false);
			server.addConnector(listener);
			url = "tcp://127.0.0.1:" + listener.getPort();
			client = new RpcSocketClient();

			// No method is registered at /no/such, so a full round trip shows up as an EXCEPTION
			// response carrying RpcErrorMethodNotFound rather than as a connection failure.
			RpcMessage rsp = client.sendRequest(new URI(url + "/no/such"), new RpcMessage(RpcMessage.REQUEST),
					5000, null);

			assertEquals(RpcMessage.EXCEPTION, rsp.getType());
			assertTrue(rsp.toException() instanceof RpcErrorMethodNotFound);
			// After the request, the connection stays open under its URL and the client is
			// registered in Clients under its ID.
			assertTrue(client.isConnected(url));
			assertNotNull(Clients.getClient(RpcSocketClient.getClientID()));
		} finally {
			if (client != null) {
				client.close(url);
			}
			server.stop();
			// The property is cleared so that no value of it carries over into later tests.
			System.clearProperty("USED_LOCAL_IP_ENV");
		}
	}

	@Test
	public void otherServerVersionIsRefused() throws Exception {
		final ServerSocket fake = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread peer = new Thread() {
			public void run() {
				try {
					Socket s = fake.accept();
					// The blocking read() holds the socket open while the client checks the
					// version; it returns once the client closes the socket.
					serverHandshake(s, "xRPC-2.0").read();
					s.close();
				} catch (Exception e) {
				}
			}
		};
		peer.start();
		try {
			// connect must throw RpcErrorVerUnMatch, whose message ends with the version the fake
			// server sent.
			new SocketClientConnector(null, new RpcSocketProtocolTCP(), "127.0.0.1", fake.getLocalPort(), false)
					.connect(5000);
			fail("version accepted");
		} catch (RpcErrorVerUnMatch e) {
			assertTrue(e.getMessage().endsWith("xRPC-2.0"));
		} finally {
			fake.close();
			// The join is bounded, so a peer thread stuck in accept or read cannot hang the test.
			peer.join(5000);
		}
	}

	/**
	 * The field is volatile because the server's reading thread sets it while the test thread
	 * reads it.
	 */
	static volatile boolean otherBuilt;

	/** A serializable class that is no part of the handshake; records that a stream built one. */
	static class Other implements Serializable {
		/**
		 * This runs only if some stream actually deserializes an Other, so a true flag proves that
		 * an instance was built.
		 */
		private void readObject(ObjectInputStream in) throws Exception {
			otherBuilt = true;
		}
	}

	@Test
	public void serverBuildsNoOtherClassThanTheClientHello() throws Exception {
		SocketServer server = new SocketServer();
		server.start();
		try {
			SocketServerConnector listener = new SocketServerConnector(null, new RpcSocketProtocolTCP(),
					"127.0.0.1", 0, false);
			server.addConnector(listener);
			Socket s = new Socket("127.0.0.1", listener.getPort());
			s.setSoTimeout(5000);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(24523); // a new client's version tag
			out.writeLong(VersionUtil.R3_FLAG);
			ObjectOutputStream oout = new ObjectOutputStream(out);
			// The server receives an Other where it expects the client hello.
			oout.writeObject(new Other());
			oout.flush();
			// Reading to end of stream waits until the server drops the connection, so it has
			// handled the object before the flag is checked; the 5 s timeout turns a hang into a
			// failure.
			while (s.getInputStream().read() >= 0) {
			}
			s.close();
			assertFalse(otherBuilt);
		} finally {
			server.stop();
		}
	}
}
