/*
 * Registers the h5test Service in this JVM and starts one SocketServer with a plain TCP connector
 * and an SSL connector on free ports. The tests call Service by URL through RpcRequest or drive
 * raw sockets and the push classes. Shared static state, such as registered services, push
 * handlers and session pairs, is restored in finally blocks so the tests do not depend on their
 * order. stopServer closes the client connections before stopping the server and unregistering
 * Service.
 */
package com.beldatra.base.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldatra.base.framework.Framework;
import com.beldatra.base.rpc.nio.SocketServer;
import com.beldatra.base.rpc.nio.SocketServerConnector;
import com.beldatra.external.dsf.base.rpc.Rpc;
import com.beldatra.external.dsf.base.rpc.RpcContext;
import com.beldatra.external.dsf.base.rpc.RpcError;
import com.beldatra.external.dsf.base.rpc.RpcErrorCode;
import com.beldatra.external.dsf.base.rpc.RpcErrorMethodNotFound;
import com.beldatra.external.dsf.base.rpc.RpcErrorTimeout;
import com.beldatra.external.dsf.base.rpc.RpcEvent;
import com.beldatra.external.dsf.base.rpc.RpcMessage;
import com.beldatra.external.dsf.base.rpc.RpcRequest;
import com.beldatra.external.dsf.base.rpc.RpcServerPush;
import com.beldatra.external.dsf.base.rpc.RpcServerPushHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RPC calls through RpcRequest against socket connectors started in this JVM. The process has no
 * local URL, so tcp:// and tcps:// URLs cross the wire and only '/' URLs run locally.
 */
public class RpcCallsTest {

	/**
	 * Each method takes RpcContext first, and args names the parameters after it; echo also
	 * returns the caller's connection ID as conn.
	 */
	@Rpc(name = "h5test")
	public static class Service {
		/**
		 * note returns nothing, so a oneway call is observed by polling this queue.
		 */
		static BlockingQueue<String> notes = new LinkedBlockingQueue<String>();

		@Rpc(args = "text")
		public void echo(RpcContext ctx, String text) {
			ctx.returnParameter("text", text);
			ctx.returnParameter("conn", ctx.getConnectionID());
		}

		@Rpc(args = "text")
		public void note(RpcContext ctx, String text) {
			notes.add(text);
		}

		@Rpc
		public void late(RpcContext ctx) throws Exception {
			// The callee throws it so errorsOfTheCalleeReachTheCaller can check that type, code
			// and message come back.
			throw new RpcErrorTimeout();
		}
	}

	static SocketServer server;
	static String tcp, tcps;

	@BeforeClass
	public static void startServer() throws Exception {
		// Must be set before Framework.getSSLcontext is used for the tcps connector and requests.
		System.setProperty("imap.rpc.sslRoot", "cfg/ssl/ssl.properties");
		RpcRegister.add(new Service());
		server = new SocketServer();
		server.start();
		server.setSocketClientServer();
		// Port 0 binds a free port, read back with getPort to build the URLs.
		SocketServerConnector plain = new SocketServerConnector(null, new RpcSocketProtocolTCP(), "127.0.0.1", 0, false);
		SocketServerConnector ssl = new SocketServerConnector(Framework.getSSLcontext(), new RpcSocketProtocolTCPSsl(),
				"127.0.0.1", 0, false);
		server.addConnector(plain);
		server.addConnector(ssl);
		tcp = "tcp://127.0.0.1:" + plain.getPort();
		tcps = "tcps://127.0.0.1:" + ssl.getPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		RpcRequest.getSocketClient().close(tcp);
		RpcRequest.getSocketClient().close(tcps);
		server.stop();
		RpcRegister.remove(Service.class);
		// Clears these properties whether or not a test set them.
		for (String p : new String[] { "imap.rpc.sslRoot", "imap.ssl.encryptLevel", "imap.ssl.authPeer",
				"imap.ssl.loadDH", "imap.ssl.version", "USED_LOCAL_IP_ENV" }) {
			System.clearProperty(p);
		}
	}

	static RpcRequest request(String url) {
		// tcps URLs need the SSL context; other URLs use the plain request.
		return url.startsWith("tcps") ? RpcRequest.create(url, Framework.getSSLcontext()) : RpcRequest.create(url);
	}

	@Test
	public void tcpAndTcpsCallsAnswerOnOneConnection() throws Exception {
		for (String url : new String[] { tcp, tcps }) {
			RpcMessage first = request(url + "/h5test/echo").arg("text", "hi " + url).invoke().getMessage();
			RpcMessage second = request(url + "/h5test/echo").arg("text", "again").invoke().getMessage();
			assertEquals("hi " + url, first.getString("text"));
			assertEquals("again", second.getString("text"));
			// Equal conn values show that the second call reused the first call's connection.
			assertEquals(first.getInt("conn"), second.getInt("conn"));

			request(url + "/h5test/note").arg("text", "oneway " + url).invokeOneway();
			assertEquals("oneway " + url, Service.notes.poll(10, TimeUnit.SECONDS));
			try {
				request(url + "/h5test/nothing").invoke();
				fail("unknown method answered");
			} catch (RpcErrorMethodNotFound e) {
				// The message is the method path without scheme and host.
				assertEquals("/h5test/nothing", e.getMessage());
			}
		}
	}

	/** A peer that takes the request and never answers: the caller times out and sends a cancel for it. */
	@Test
	public void callPastItsTimeoutSendsCancel() throws Exception {
		// The thread accepts one connection, does the server side of the handshake and reads
		// exactly two PDUs, the call and its cancel.
		final ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final BlockingQueue<int[]> pdus = new LinkedBlockingQueue<int[]>();
		Thread t = new Thread() {
			public void run() {
				try {
					Socket s = peer.accept();
					DataInputStream in = RpcSocketHandshakeTest.serverHandshake(s, VersionUtil.CUR_VERSION);
					for (int i = 0; i < 2; i++) {
						// Each PDU is a type byte, a length-prefixed block that is skipped, and a
						// length-prefixed body whose message ID is parsed.
						int type = in.readByte();
						in.skipBytes(in.readInt());
						byte[] body = new byte[in.readInt()];
						in.readFully(body);
						pdus.add(new int[] { type, BinHelper.parseMessage(new ByteArrayInputStream(body)).getMessageId() });
					}
					s.close();
				} catch (Exception e) {
				}
			}
		};
		t.start();
		String url = "tcp://127.0.0.1:" + peer.getLocalPort();
		try {
			RpcRequest req = RpcRequest.create(url + "/h5test/echo").arg("text", "slow");
			req.setTimeout(1000);
			req.invoke();
			fail("no timeout");
		} catch (RpcErrorTimeout e) {
			int[] call = pdus.poll(5, TimeUnit.SECONDS), cancel = pdus.poll(5, TimeUnit.SECONDS);
			assertEquals(RpcSocketPDU.REQUEST, call[0]);
			assertEquals(RpcSocketPDU.CANCEL, cancel[0]);
			// The cancel carries the message ID of the call it cancels.
			assertEquals(call[1], cancel[1]);
		} finally {
			RpcRequest.getSocketClient().close(url);
			peer.close();
			t.join(5000);
		}
	}

	@Test
	public void localCallAndRequestGroup() throws Exception {
		// A URL that starts with / runs in this JVM without touching a socket.
		assertEquals("here", RpcRequest.create("/h5test/echo").arg("text", "here").invoke().getMessage().getString("text"));

		// The group mixes a local call, a remote call and an unknown method; results keep request
		// order, and the failed one throws only when its message is read.
		RpcResponseGroup group = new RpcRequestGroup(RpcRequest.create("/h5test/echo").arg("text", "one"),
				RpcRequest.create(tcp + "/h5test/echo").arg("text", "two"), RpcRequest.create("/h5test/nothing")).invoke();
		assertEquals(3, group.size());
		assertEquals("one", group.getMessage(0).getString("text"));
		assertEquals("two", group.getMessage(1).getString("text"));
		try {
			group.getMessage(2);
			fail("unknown method answered");
		} catch (RpcErrorMethodNotFound e) {
		}
	}

	@Test
	public void serverPushReachesTheBoundClient() throws Exception {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		RpcServerPushHandler handler = new RpcServerPushHandler() {
			public void handleServerPush(RpcEvent event) {
				got.add(event.getType());
			}
		};
		RpcServerPush.addHandler("h5.push", handler);
		try {
			request(tcp + "/h5test/echo").arg("text", "connect").invoke();
			// The tcp call gives this client an ID, and pairing session 77 with it lets push(77)
			// reach the handler registered here.
			RpcSessionClientIDPairs.addPair(77, RpcSocketClient.getClientID());
			RpcServerPush.push(77, new RpcEvent("h5.push"));
			assertEquals("h5.push", got.poll(10, TimeUnit.SECONDS));
			RpcServerPush.broadcast(new RpcEvent("h5.push"));
			assertEquals("h5.push", got.poll(10, TimeUnit.SECONDS));
			// the receiver stopped and started again by its registration still delivers
			RpcRegister.remove(RpcServerPush.getReceiver());
			RpcRegister.add(RpcServerPush.getReceiver());
			RpcServerPush.broadcast(new RpcEvent("h5.push"));
			assertEquals("h5.push", got.poll(10, TimeUnit.SECONDS));
			try {
				// 78 was never paired, so push throws ClientNotFound.
				RpcServerPush.push(78, new RpcEvent("h5.push"));
				fail("unbound session pushed");
			} catch (RpcServerPush.ClientNotFound e) {
			}
		} finally {
			RpcServerPush.removeHandler(handler);
			RpcSessionClientIDPairs.clear();
		}
	}

	/** The callee's error comes back with its code and message; a class that is no RPC error is not made. */
	@Test
	public void errorsOfTheCalleeReachTheCaller() throws Exception {
		try {
			request(tcp + "/h5test/late").invoke();
			fail("no error");
		} catch (RpcErrorTimeout e) {
			assertEquals(RpcErrorCode.RPC_TIME_OUT, e.getErrorCode());
			assertEquals("timeout", e.getMessage());
		}
		// A class that is not an RPC error makes toException return a plain RpcError with the
		// given message.
		RpcMessage other = new RpcMessage(RpcMessage.EXCEPTION);
		other.addParameter("sys", "1");
		other.addParameter("class", IllegalStateException.class.getName());
		other.addParameter("message", "bad");
		Exception e = other.toException();
		assertEquals(RpcError.class, e.getClass());
		assertEquals("bad", e.getMessage());
	}

	/** Events of one type are dispatched while a handler of that type is added and removed. */
	@Test
	public void handlersComeAndGoWhileTheirEventsAreDispatched() throws Exception {
		final RpcServerPushHandler stays = new RpcServerPushHandler() {
			public void handleServerPush(RpcEvent event) {
			}
		}, comes = new RpcServerPushHandler() {
			public void handleServerPush(RpcEvent event) {
			}
		};
		// stays is added 20 times before the other thread adds and removes comes 2000 times; the
		// test passes if dispatching through all of that throws nothing.
		for (int i = 0; i < 20; i++)
			RpcServerPush.addHandler("h5.busy", stays);
		Thread t = new Thread() {
			public void run() {
				for (int i = 0; i < 2000; i++) {
					RpcServerPush.addHandler("h5.busy", comes);
					RpcServerPush.removeHandler(comes);
				}
			}
		};
		RpcContext busy = new RpcContext(null, null, new RpcEvent("h5.busy").getMessage());
		t.start();
		try {
			// Dispatches on this thread, again and again, for as long as the other thread keeps
			// changing the handlers.
			while (t.isAlive())
				RpcServerPush.getReceiver().receivePushEvent(busy);
		} finally {
			t.join();
			RpcServerPush.removeHandler(stays);
		}
	}

	/**
	 * While the push dispatcher is stopped its thread still takes one proxy, and another proxy is
	 * queued, cleared and given two events. After the next start both run: the first gets its
	 * event, the second runs once and gets its events in order, one at a time.
	 */
	@Test
	public void pushProxiesQueuedWhileStoppedRunOnceAfterStart() throws Exception {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>(), inTurn = new LinkedBlockingQueue<String>();
		final AtomicInteger busy = new AtomicInteger();
		RpcServerPushHandlerProxy taken = new RpcServerPushHandlerProxy("p", new RpcServerPushHandler() {
			public void handleServerPush(RpcEvent event) {
				got.add(event.getType());
			}
		});
		RpcServerPushHandlerProxy cleared = new RpcServerPushHandlerProxy("p", new RpcServerPushHandler() {
			public void handleServerPush(RpcEvent event) {
				inTurn.add(busy.incrementAndGet() + event.getType());
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				busy.decrementAndGet();
			}
		});
		RpcServerPushDispatcher dispatcher = RpcServerPushDispatcher.getInstance();
		dispatcher.start();
		Thread old = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			old = "rpc_serverpush_dispatcher".equals(t.getName()) ? t : old;
		}
		// Waiting until the dispatcher thread blocks makes sure it is waiting to take a proxy when
		// stop is called.
		while (old.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		dispatcher.stop();
		// taken receives e1 after stop, and join then waits up to 5 s for the old thread to end.
		taken.receive(new RpcEvent("e1"));
		old.join(5000);
		cleared.receive(new RpcEvent("e2"));
		// clear drops e2, so after restart cleared must see e3 and then e4, each with busy at 1,
		// which shows they ran one after the other.
		cleared.clear();
		cleared.receive(new RpcEvent("e3"));
		cleared.receive(new RpcEvent("e4"));
		// The dispatcher gets a new thread pool before it is started again.
		dispatcher.setServerPushThreadPool(Executors.newCachedThreadPool());
		dispatcher.start();
		assertEquals("e1", got.poll(5, TimeUnit.SECONDS));
		assertEquals("1e3", inTurn.poll(5, TimeUnit.SECONDS));
		assertEquals("1e4", inTurn.poll(5, TimeUnit.SECONDS));
	}
}
