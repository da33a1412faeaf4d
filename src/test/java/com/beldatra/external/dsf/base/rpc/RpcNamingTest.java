/*
 * Tests RpcNaming against two DS processes started once for the whole class. The first serves the
 * naming service at /naming on url. The second allows no clients, and its availableIP points back
 * at the first. drain consumes each child's output. After each test, the naming client is closed
 * and the location property cleared, so each test sets PROPERTY_NS_LOCATION itself. The last two
 * tests set static NATUtility state and reset it in finally.
 */
package com.beldatra.external.dsf.base.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.beldatra.base.launcher.LauncherTest;
import com.beldatra.base.rpc.NATUtilityHelper;
import com.beldatra.base.rpc.RpcNamingCache;
import com.beldatra.base.rpc.RpcRegister;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Against a DS serving the naming stand-in (bundle com.beldatra.stub.ns) and a DS allowing no clients. */
public class RpcNamingTest {
	static Process ns, full;
	static String url, fullUrl;

	@BeforeClass
	public static void startDs() throws Exception {
		url = "tcp://127.0.0.1:" + LauncherTest.freePort();
		fullUrl = "tcp://127.0.0.1:" + LauncherTest.freePort();
		// The naming bundle is loaded next to the RPC bundle, and imap.rpc.ns places the service
		// at /naming.
		File home = LauncherTest.home("imap.bundles=com.beldatra.base.rpc,com.beldatra.stub.ns\nimap.rpc.ns=/naming\n"
				+ "imap.rpc.connectors=" + url + "\n");
		LauncherTest.bundle(home, "com.beldatra.stub.ns", "com.beldatra.stub.ns.Activator");
		ns = LauncherTest.start(home, "test");
		drain(ns);
		// With maxClientCount=0, every client connect to this DS is refused, and availableIP names
		// the first DS as the alternative.
		full = LauncherTest.start(LauncherTest.home("imap.bundles=com.beldatra.base.rpc\nimap.rpc.maxClientCount=0\n"
				+ "imap.rpc.availableIP=" + url + "/naming\nimap.rpc.connectors=" + fullUrl + "\n"), "test");
		drain(full);
		// No readiness check is made; a fixed 7 s wait gives both processes time to start.
		Thread.sleep(7000);
	}

	/** Collects what a child process prints, so it never blocks on a full pipe. */
	public static StringBuffer drain(final Process p) {
		final StringBuffer out = new StringBuffer();
		new Thread() {
			public void run() {
				try {
					// Each byte is appended as a char, so multi-byte text is not decoded properly;
					// the output is only being collected.
					for (int c; (c = p.getInputStream().read()) >= 0;)
						out.append((char) c);
				} catch (Exception e) {
				}
			}
		}.start();
		return out;
	}

	@AfterClass
	public static void stopDs() {
		ns.destroy();
		full.destroy();
	}

	@After
	public void closeNaming() {
		RpcNaming.close();
		System.clearProperty(RpcNaming.PROPERTY_NS_LOCATION);
	}

	@Test
	public void registeredNameIsLookedUpFoundCachedAndRemoved() throws Exception {
		System.setProperty(RpcNaming.PROPERTY_NS_LOCATION, url + "/naming");
		RpcNaming naming = RpcNaming.instance();
		// The cache service is registered in this JVM so that the relative /naming/clearCache
		// request below reaches it; it is removed again in finally.
		RpcRegister.add(RpcNamingCache.instance);
		naming.setLocalURL("tcp://127.0.0.1:1");
		try {
			naming.register("demo.svc", new Object());
			naming.registerDefault("demo.all.*", new Object());
			assertEquals("tcp://127.0.0.1:1/Object", naming.lookup("demo.svc"));
			assertEquals("tcp://127.0.0.1:1/Object", naming.lookup("demo.all.x"));
			assertArrayEquals(new String[] { "tcp://127.0.0.1:1/Object" }, naming.find("demo.*"));
			naming.unregister("demo.svc");
			naming.unregisterDefault("demo.all.*", null);
			// After unregister, demo.svc is still answered from the cache, while the default entry
			// is gone at once; only clearCache makes demo.svc unknown.
			assertEquals("tcp://127.0.0.1:1/Object", naming.lookup("demo.svc"));
			assertNotFound("demo.all.x");
			RpcRequest.create("/naming/clearCache").invoke();
			assertNotFound("demo.svc");
		} finally {
			naming.setLocalURL("");
			RpcRegister.remove(RpcNamingCache.instance);
		}
	}

	@Test
	public void emptyAnswersGiveNoLocationEachTime() throws Exception {
		System.setProperty(RpcNaming.PROPERTY_NS_LOCATION, url + "/naming");
		// The name is stored with an empty value; looping twice shows that the empty answer keeps
		// giving null and is not stored as a location.
		RpcRequest.create(url + "/naming/set").arg("name", "blank.none").arg("value", "").invoke();
		for (int i = 0; i < 2; i++) {
			assertNull(RpcNaming.instance().lookup("blank.none"));
			assertEquals(0, RpcNaming.instance().find("nothing.*").length);
		}
	}

	static void assertNotFound(String name) throws Exception {
		try {
			RpcNaming.instance().lookup(name);
			fail(name);
		} catch (RpcErrorNameNotFound e) {
		}
	}

	@Test
	public void servicesRegisteredAtStartAreCalledByName() throws Exception {
		System.setProperty(RpcNaming.PROPERTY_NS_LOCATION, url + "/naming");
		// natService is registered when the naming DS starts, so the name resolves without any
		// registration in this test.
		assertEquals(url + "/naming/natService", RpcNaming.instance().lookup("naming.natService"));
		// byName resolves naming.kpi.getKPIs through the naming service, and the answer's kpis
		// table echoes the requested KPI.
		RpcResponse rsp = RpcRequest.byName("naming.kpi.getKPIs").arg("kpis", new String[] { "TaskThreadPool" }).invoke();
		assertEquals("TaskThreadPool", rsp.getMessage().getTable("kpis").get(0).get("kpi"));
	}

	@Test
	public void fullDsNamesTheAvailableOnes() throws Exception {
		try {
			// Setting the full DS as naming service must throw RpcErrorMetMax, which lists the
			// availableIP URI as the only valid alternative.
			RpcNaming.setNamingService(fullUrl + "/naming");
			fail();
		} catch (RpcErrorMetMax e) {
			assertEquals(Arrays.asList(new URI(url + "/naming")), e.getValidIps());
		} finally {
			NATUtility.masterIp = "";
			NATUtility.clearNatConfiguration();
		}
	}

	@Test
	public void natAddressByUsageKeyOrClosenessToMaster() throws Exception {
		NATUtility.setHelper(new NATUtilityHelper() {
			public List<String> getIPMapLines(URI dsURI) {
				return Arrays.asList("ds1=192.168.1.5, 10.0.0.5, wan=202.1.1.5", "ds2=192.168.1.6, 10.0.0.6");
			}
		});
		NATUtility.masterIp = "10.0.0.1";
		try {
			assertEquals("202.1.1.5", NATUtility.getValidIpByKey("192.168.1.5", "wan"));
			assertEquals("10.0.0.6", NATUtility.getValidIp("192.168.1.6"));
		} finally {
			NATUtility.masterIp = "";
			NATUtility.setHelper(null);
			NATUtility.clearNatConfiguration();
		}
	}
}
