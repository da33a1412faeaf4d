/*
 * Starts a DS in a child process through the LauncherTest helpers, with http, https and tcp
 * connectors on free loopback ports and connection mode 1. The tests then call it from this JVM in
 * binary, XML and form styles. The same ssl.properties is given to this JVM and to the DS, so
 * Framework.getSSLcontext can open the https connections that open() makes. The DS is started once
 * for the class and sent "close" at the end. Before that, the pooled tcp client connection is
 * closed and the SSL properties are cleared.
 */
package com.beldatra.base.rpc;

import static com.beldatra.base.launcher.LauncherTest.freePort;
import static com.beldatra.base.launcher.LauncherTest.home;
import static com.beldatra.base.launcher.LauncherTest.start;
import static com.beldatra.base.launcher.LauncherTest.talk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldatra.base.framework.Framework;
import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.RpcErrorMethodNotFound;
import com.beldatra.external.dsf.base.rpc.RpcRequest;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls from this JVM to a DS started in its own process with http, https, tcp and tcps connectors.
 */
public class RpcDsCallsTest {

	static Process ds;
	/**
	 * Ports picked once in startDs and shared by every test.
	 */
	static int http, https, tcp;

	@BeforeClass
	public static void startDs() throws Exception {
		http = freePort();
		https = freePort();
		tcp = freePort();
		// The path is made absolute so it resolves the same way in this JVM and in the child
		// process.
		String ssl = new File("cfg/ssl/ssl.properties").getAbsolutePath();
		System.setProperty("imap.rpc.sslRoot", ssl);
		ds = start(home("imap.bundles=com.beldatra.base.rpc\nimap.connection.mode=1\nimap.rpc.sslRoot=" + ssl
				+ "\nimap.rpc.connectors=http://127.0.0.1:" + http + ",https://127.0.0.1:" + https + ",tcp://127.0.0.1:" + tcp
				+ "\n"), "test");
		// A fixed wait with no readiness check. If the DS takes longer to bind its connectors, the
		// tests fail with connection errors.
		Thread.sleep(6000);
	}

	@AfterClass
	public static void stopDs() throws Exception {
		// Closes this JVM's client connection to the tcp connector, which
		// kpisAnswerForAllAndForNamedOnes opened, before the DS goes away.
		RpcRequest.getSocketClient().close("tcp://127.0.0.1:" + tcp);
		talk(ds, "close");
		for (String p : new String[] { "imap.rpc.sslRoot", "imap.ssl.encryptLevel", "imap.ssl.authPeer",
				"imap.ssl.loadDH", "imap.ssl.version" }) {
			System.clearProperty(p);
		}
	}

	static String get(HttpURLConnection c) throws Exception {
		// HttpURLConnection throws from getInputStream on 4xx and 5xx codes, so error bodies are
		// read from getErrorStream. The \A delimiter makes the whole body a single token.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	static HttpURLConnection open(String path) throws Exception {
		// Uses the SSL context built from the shared ssl.properties so the handshake with the DS
		// succeeds.
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + https + "/api" + path).openConnection();
		c.setSSLSocketFactory(Framework.getSSLcontext().getSocketFactory());
		return c;
	}

	@Test
	public void httpsAnswersBinaryXmlAndFormCallsAndHttpIsRedirected() throws Exception {
		String api = "https://127.0.0.1:" + https + "/api";
		// A binary RpcRequest over https, returning the kpis table.
		DataTable kpis = RpcRequest.create(api + "/naming/kpi/getKPIs").arg("kpis", new String[] { "TaskThreadPool" })
				.invoke().getMessage().getTable("kpis");
		assertEquals("DS RPC request process thread pool", kpis.iterator().next().get("description"));
		try {
			RpcRequest.create(api + "/naming/nothing").invoke();
			fail("unknown method answered");
		} catch (RpcErrorMethodNotFound e) {
		}

		// An XML POST; the DS answers in XML with a response element.
		HttpURLConnection xml = open("/naming/getConnectionInfor");
		xml.setDoOutput(true);
		xml.setRequestProperty("Content-Type", "text/xml");
		xml.getOutputStream().write("<request/>".getBytes());
		assertTrue(get(xml).contains("<response isMetMax=\"0\""));
		// %0D encodes a trailing carriage return on the KPI name. The assertion shows it is
		// dropped and AcceptThreadPool is still matched.
		assertTrue(get(open("/naming/kpi/getKPIs?kpis=AcceptThreadPool%0D")).contains("kpi=\"AcceptThreadPool\" value=\"QueueSize:"));
		HttpURLConnection unknown = open("/naming/nothing");
		// An unknown method over XML gives status 400 and an error element naming
		// RpcErrorMethodNotFound with code 103.
		assertEquals(400, unknown.getResponseCode());
		assertTrue(get(unknown).contains("RpcErrorMethodNotFound\" message=\"/naming/nothing\" code=\"103\""));

		HttpURLConnection plain = (HttpURLConnection) new URL("http://127.0.0.1:" + http + "/api/naming/getConnectionInfor")
				.openConnection();
		// Redirects are not followed, so the 302 stays visible. In mode 1 the http connector sends
		// the same path to the https port.
		plain.setInstanceFollowRedirects(false);
		assertEquals(302, plain.getResponseCode());
		assertEquals("https://127.0.0.1:" + https + "/api/naming/getConnectionInfor", plain.getHeaderField("Location"));
	}

	@Test
	public void kpisAnswerForAllAndForNamedOnes() throws Exception {
		String url = "tcp://127.0.0.1:" + tcp + "/naming/kpi/getKPIs";
		// "*" returns every KPI (more than 30 rows). Two names return exactly two rows, and the
		// first row's value is the tcp connector address followed by "; |".
		DataTable all = RpcRequest.create(url).arg("kpis", new String[] { "*" }).invoke().getMessage().getTable("kpis");
		DataTable named = RpcRequest.create(url).arg("kpis", new String[] { "server_connections", "MRB_Handlers" })
				.invoke().getMessage().getTable("kpis");
		assertTrue(all.size() > 30);
		assertEquals(2, named.size());
		assertEquals("127.0.0.1:" + tcp + "; |", named.iterator().next().get("value"));
	}
}
