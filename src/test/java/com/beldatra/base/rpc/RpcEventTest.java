/*
 * Checks event delivery to handlers of a probe bundle in a DS child process that also runs the rpc
 * and naming bundles. An EmServer on its own port and the EM event sender run in this JVM. Tests
 * drive the probe over RPC with sub, unsub, send and parse. Probe.on prints "GOT <type> <text>",
 * and RpcNamingTest.drain collects the child's output into out. await polls that buffer for an
 * expected line, and negative checks wait a fixed second and look for absence. The event service
 * used for delivery is switched by rewriting the imap.event naming entry.
 */
package com.beldatra.base.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.beldatra.base.launcher.LauncherTest;
import com.beldatra.base.rpc.cdr.CDR;
import com.beldatra.base.rpc.em.EMRequest;
import com.beldatra.external.dsf.base.rpc.Rpc;
import com.beldatra.external.dsf.base.rpc.RpcContext;
import com.beldatra.external.dsf.base.rpc.RpcEvent;
import com.beldatra.external.dsf.base.rpc.RpcNamingTest;
import com.beldatra.external.dsf.base.rpc.RpcRequest;
import com.beldatra.external.dsf.base.rpc.cdr.CdrEvent;
import com.beldatra.stub.em.EmServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Events reaching handlers of a probe bundle in a DS started in its own process, which also serves
 * the naming and imap.event stand-ins; the EM stand-in and the event sender run here.
 */
public class RpcEventTest {
	static Process ds;
	/**
	 * Filled from the child's output for the whole run and never cleared, so each test uses its
	 * own texts (l1, a1, s1 and so on) to avoid matching earlier lines.
	 */
	static StringBuffer out;
	static String url, em;
	static int emPort;
	static EmServer emServer;

	@BeforeClass
	public static void startDs() throws Exception {
		url = "tcp://127.0.0.1:" + LauncherTest.freePort();
		emPort = LauncherTest.freePort();
		em = "em://127.0.0.1:" + emPort;
		emServer = new EmServer(emPort, 1);
		emServer.start();
		// The DS config lists the three bundles, the naming path, one tcp connector and the EM
		// address.
		File home = LauncherTest.home("imap.bundles=com.beldatra.base.rpc,com.beldatra.stub.ns,probe\nimap.rpc.ns=/naming\n"
				+ "imap.rpc.connectors=" + url + "\nimap.rpc.em=" + em + "\n");
		// Writes bundles into the home with their activator classes: the naming bundle and the
		// probe, which is Probe in this class.
		LauncherTest.bundle(home, "com.beldatra.stub.ns", "com.beldatra.stub.ns.Activator");
		LauncherTest.bundle(home, "probe", Probe.class.getName());
		ds = LauncherTest.start(home, "test");
		out = RpcNamingTest.drain(ds);
		// The probe subscribes to this event in its activator, so seeing it means the DS is up and
		// the probe is registered.
		await("GOT local.event.framework.started");
	}

	@AfterClass
	public static void stopDs() throws Exception {
		ds.destroy();
		emServer.close();
		// Stops the sender in this JVM that emEventsReachHandlersParsedOrRawAndSurviveEmRestart
		// started.
		RpcEventSender.instance.stop();
		System.clearProperty("imap.rpc.em");
	}

	/**
	 * Polls every 100 ms up to 200 times, about 20 seconds, and fails with the whole buffer in the
	 * message.
	 */
	static void await(String text) throws Exception {
		for (int i = 0; i < 200 && out.indexOf(text) < 0; i++)
			Thread.sleep(100);
		if (out.indexOf(text) < 0)
			fail(text + " not in " + out);
	}

	/**
	 * args alternate name and value; an odd count would index past the end of the array.
	 */
	static void call(String method, String... args) throws Exception {
		RpcRequest req = RpcRequest.create(url + method);
		for (int i = 0; i < args.length; i += 2)
			req.arg(args[i], args[i + 1]);
		req.invoke();
	}

	/**
	 * Points imap.event at location, then clears the naming cache so the next lookup sees the new
	 * value.
	 */
	static void useEventService(String location) throws Exception {
		call("/naming/set", "name", "imap.event", "value", location);
		call("/naming/clearCache");
	}

	/**
	 * Builds a CdrEvent with one string attribute "text" and sends it from this JVM through
	 * RpcEvent.send.
	 */
	static void emit(String type, String text) {
		CdrEvent event = new CdrEvent(type);
		event.setAttributeCount(1);
		Any any = CDR.createAny();
		any.insert_string(text);
		event.setAttribute(0, "text", any);
		RpcEvent.send(event);
	}

	@Test
	public void localEventReachesHandlerUntilUnsubscribed() throws Exception {
		call("/probe/sub", "type", "local.t", "method", "loc");
		call("/probe/send", "type", "local.t", "text", "l1");
		await("GOT local.t l1");
		call("/probe/unsub", "type", "local.t", "method", "loc");
		call("/probe/send", "type", "local.t", "text", "l2");
		// Absence can't be awaited, so this waits one second before checking that l2 was not
		// printed.
		Thread.sleep(1000);
		assertFalse(out.toString(), out.indexOf("GOT local.t l2") >= 0);
	}

	@Test
	public void emEventsReachHandlersParsedOrRawAndSurviveEmRestart() throws Exception {
		// Registers the default parser for source alarm and subscribes two handlers. The expected
		// output has alarm.raise arriving as a parsed message and disk.full as a raw CdrEvent.
		useEventService(em);
		call("/probe/parse", "source", "alarm");
		call("/probe/sub", "type", "alarm.raise", "method", "on");
		call("/probe/sub", "type", "disk.full", "method", "raw");
		// Configures this JVM's sender: it sets the EM property, stops any running sender and
		// makes the default EMRequest target the EmServer with RpcEMHandler.
		System.setProperty("imap.rpc.em", em);
		RpcEventSender.instance.stop();
		EMRequest.setDefault(EMRequest.create(em, RpcEMHandler.getInstance()));
		emit("alarm.raise", "a1");
		emit("disk.full", "d1");
		await("GOT alarm.raise a1");
		await("GOT disk.full raw d1");
		call("/probe/unsub", "type", "disk.full", "method", "raw");
		emit("disk.full", "d2");
		emit("alarm.raise", "a2");
		await("GOT alarm.raise a2");
		assertFalse(out.toString(), out.indexOf("GOT disk.full raw d2") >= 0);

		// Restarts the EmServer on the same port. The DS reports local.em.reconnect, and a3 is
		// then resent once a second, up to 20 times, because sends made while reconnecting may not
		// arrive.
		emServer.close();
		emServer = new EmServer(emPort, 2);
		emServer.start();
		await("GOT local.em.reconnect");
		for (int i = 0; i < 20 && out.indexOf("GOT alarm.raise a3") < 0; i++) {
			emit("alarm.raise", "a3");
			Thread.sleep(1000);
		}
		await("GOT alarm.raise a3");
	}

	@Test
	public void eventServiceRecordsSubscriptionsAndDeliversToEventRecv() throws Exception {
		useEventService("/imap/event");
		call("/probe/sub", "type", "svc.done", "method", "svc");
		// The imap/event service takes the event type as "_type"; other arguments become event
		// parameters.
		call("/imap/event/send", "_type", "svc.done", "text", "s1");
		await("GOT svc.done s1");
		call("/probe/unsub", "type", "svc.done", "method", "svc");
		call("/imap/event/send", "_type", "svc.done", "text", "s2");
		Thread.sleep(1000);
		assertFalse(out.toString(), out.indexOf("GOT svc.done s2") >= 0);
	}

	@Test
	public void subscribeRejectedByEmFails() throws Exception {
		// A loopback server with a backlog of one that answers a subscribe with its own fixed
		// replies. The test expects EMRequest.subscribe to fail with "EM rejected subscribe".
		try (final ServerSocket rejecting = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread() {
				public void run() {
					try (Socket s = rejecting.accept()) {
						DataInputStream in = new DataInputStream(s.getInputStream());
						DataOutputStream o = new DataOutputStream(s.getOutputStream());
						// Sends two ints first, then reads a 12-byte block, then an int n and n-4
						// more bytes.
						o.writeInt(5);
						o.writeInt(1);
						in.readFully(new byte[12]);
						in.readFully(new byte[in.readInt() - 4]);
						// Replies with three ints. The final read blocks until the client closes,
						// which keeps the socket open until req.close.
						o.writeInt(12);
						o.writeInt(2);
						o.writeInt(1);
						in.read();
					} catch (Exception e) {
					}
				}
			}.start();
			// No handler is given because this request only subscribes and receives no events.
			EMRequest req = EMRequest.create("em://127.0.0.1:" + rejecting.getLocalPort(), null);
			try {
				req.subscribe("alarm.raise");
				fail("subscribed though the EM rejected it");
			} catch (Exception e) {
				assertEquals("EM rejected subscribe", e.getMessage());
			} finally {
				req.close();
			}
		}
	}

	/** In this process: the receiver stopped and started again hands its events to a handler. */
	@Test
	public void receiverStartedAgainAfterStopDeliversEvents() throws Exception {
		BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		// Runs in this JVM on the shared receiver instance and checks that a stop followed by a
		// start leaves it able to deliver.
		RpcEventReceiver receiver = RpcEventReceiver.instance;
		receiver.start();
		receiver.stop();
		receiver.start();
		// The handler's target is the queue and its method is BlockingQueue.add, so a delivered
		// event is added to got. poll then waits up to five seconds for it.
		receiver.addHandler("again", got, BlockingQueue.class.getMethod("add", Object.class), false);
		try {
			receiver.getEventHandlers().get("again").recevice(new RpcEvent("t.again"));
			assertNotNull(got.poll(5, TimeUnit.SECONDS));
		} finally {
			// Removes the handler and stops the receiver even on failure, so the shared instance
			// is left stopped.
			receiver.removeHandler("again");
			receiver.stop();
		}
	}

	/** The probe bundle's activator and service: subscribes its handlers when asked over RPC. */
	@Rpc(name = "probe", export = true)
	public static class Probe implements BundleActivator {
		public void start(BundleContext context) throws Exception {
			// Exports the probe over RPC. It subscribes on to the two events that await looks for
			// at startup and after an EM reconnect.
			RpcRegister.add(this);
			RpcEvent.subscribe("local.event.framework.started", this, "on");
			RpcEvent.subscribe("local.em.reconnect", this, "on");
		}

		public void stop(BundleContext context) {
		}

		@Rpc(args = { "type", "method" })
		public void sub(RpcContext ctx, String type, String method) throws Exception {
			RpcEvent.subscribe(type, this, method);
		}

		@Rpc(args = { "type", "method" })
		public void unsub(RpcContext ctx, String type, String method) throws Exception {
			RpcEvent.unsubscribe(type, this, method);
		}

		@Rpc(args = "source")
		public void parse(RpcContext ctx, String source) {
			// Gives the source the default event parser.
			RpcEMHandler.getInstance().addEventParser(source, RpcEvent.getDefaultEventParser());
		}

		@Rpc(args = { "type", "text" })
		public void send(RpcContext ctx, String type, String text) {
			RpcEvent event = RpcEvent.create(type);
			event.addParameter("text", text);
			event.send();
		}

		public void on(RpcEvent e) {
			// Prints the line that await matches: CdrEvents show "raw " and their text attribute,
			// and other events show the "text" message parameter.
			System.out.println("GOT " + e.getType() + " "
					+ (e.isCdrEvent() ? "raw " + e.asCdrEvent().getAttribute("text").extract_string() : e.getMessage().getString("text")));
		}

		/**
		 * raw, loc and svc all delegate to on. Their distinct names let each test subscribe and
		 * unsubscribe by method name without touching another test's handler.
		 */
		public void raw(RpcEvent e) {
			on(e);
		}

		public void loc(RpcEvent e) {
			on(e);
		}

		public void svc(RpcEvent e) {
			on(e);
		}
	}
}
