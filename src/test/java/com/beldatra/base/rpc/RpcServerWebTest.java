/*
 * Runs RpcServer's web server in this JVM on one https connector. Its home is a temporary
 * directory holding proxy.xml, webapp.xml, a www web root and a res folder. A JDK HttpServer on
 * loopback acts as the upstream for proxied paths and records each request's URI and lowercased
 * headers in seen for the tests to inspect. Framework.home is swapped to the temporary directory
 * and restored in stop, which also stops both servers and clears PROPS. Some tests change contexts
 * at run time and remove them again so later tests see the startup set.
 */
package com.beldatra.base.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldatra.base.framework.Framework;
import com.beldatra.base.rpc.proxy.Proxy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the web server of RpcServer on one https connector, with proxy.xml, webapp.xml and a web root. */
public class RpcServerWebTest {

	static final String[] PROPS = { "imap.rpc.connectors", "imap.connection.mode", "imap.rpc.sslRoot",
			"imap.rpc.webroot", "ds.config.home", "imap.rpc.orb.port" };
	/**
	 * Shared by all tests, and so is the upstream.
	 */
	static RpcServer server;
	static HttpServer upstream;
	/**
	 * seen is written by the upstream's handler thread and read by tests after the proxied
	 * response has arrived.
	 */
	static String base, oldHome, seen;
	static File home;

	/**
	 * Writes UTF-8 text under home, creating parent folders first.
	 */
	static void write(String path, String text) throws IOException {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@BeforeClass
	public static void start() throws Exception {
		upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// GET answers 200 with an HTML link to /app/n.html. POST answers 303 with Location /next
		// and no body, since a length of -1 means no response body.
		upstream.createContext("/app/", (HttpExchange x) -> {
			seen = x.getRequestURI() + " " + x.getRequestHeaders().entrySet().toString().toLowerCase();
			boolean post = "POST".equals(x.getRequestMethod());
			x.getResponseHeaders().add(post ? "Location" : "Content-Type", post ? "/next" : "text/html");
			byte[] b = "<a href=\"/app/n.html\">n</a>".getBytes();
			x.sendResponseHeaders(post ? 303 : 200, post ? -1 : b.length);
			x.getResponseBody().write(post ? new byte[0] : b);
			x.close();
		});
		upstream.start();
		home = Files.createTempDirectory("dsweb").toFile();
		// /site forwards to the upstream /app. map-url rewrites /app to /site in returned links
		// and locations.
		write("cfg/proxy.xml", "<proxies><proxy path='/site' location='http://127.0.0.1:"
				+ upstream.getAddress().getPort() + "/app'><map-url from='/app' to='/site'/></proxy></proxies>");
		write("cfg/webapp.xml", "<webapps><webapp path='/shop' location='apps/shop'/></webapps>");
		write("apps/shop/index.html", "shop page");
		write("www/a.txt", "root file");
		write("www/dir/b.txt", "b");
		write("res/r.css", "res file");
		// Points the framework at the temporary home. The tests expect the relative webapp
		// location, the web root "www" and res to be served from there.
		oldHome = Framework.home;
		Framework.home = home.getPath();
		// An ephemeral port is found and released so the https connector can bind it.
		ServerSocket s = new ServerSocket(0);
		s.close();
		base = "https://127.0.0.1:" + s.getLocalPort();
		System.setProperty("imap.rpc.connectors", base);
		System.setProperty("imap.connection.mode", "1");
		System.setProperty("imap.rpc.sslRoot", new File("cfg/ssl/ssl.properties").getAbsolutePath());
		System.setProperty("imap.rpc.webroot", "www");
		System.setProperty("ds.config.home", new File(home, "cfg").getPath());
		server = new RpcServer();
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		upstream.stop(0);
		Framework.home = oldHome;
		for (String p : PROPS) {
			System.clearProperty(p);
		}
	}

	static HttpsURLConnection open(String path) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL(base + path).openConnection();
		c.setSSLSocketFactory(Framework.getSSLcontext().getSocketFactory());
		c.setInstanceFollowRedirects(false);
		return c;
	}

	static String get(String path) throws Exception {
		HttpsURLConnection c = open(path);
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return c.getResponseCode() + " " + new Scanner(in).useDelimiter("\\A").next();
	}

	@Test
	public void proxyForwardsWithoutHopHeadersRewritesLinksAndMapsLocation() throws Exception {
		HttpsURLConnection c = open("/site/page?q=1");
		// TE must not be forwarded and X-Mine must be. The proxy adds X-Forwarded-For and a Via
		// header, and the reply carries Via but no Content-Length.
		c.setRequestProperty("TE", "trailers");
		c.setRequestProperty("X-Mine", "1");
		assertEquals("<a href=\"/site/n.html\">n</a>", new Scanner(c.getInputStream()).useDelimiter("\\A").next());
		assertEquals("1.1 (RpcProxyServlet)", c.getHeaderField("Via"));
		assertNull(c.getHeaderField("Content-Length"));
		assertTrue(seen, seen.contains("x-mine=[1]") && seen.contains("x-forwarded-for=[127.0.0.1]")
				&& seen.contains("via=[1.1 (rpcproxyservlet)]"));
		assertFalse(seen, seen.contains("te=[trailers]"));

		// The upstream's 303 is passed through, and its Location /next comes back as /site/next.
		c = open("/site/login");
		c.setDoOutput(true);
		c.getOutputStream().write("u=1".getBytes());
		assertEquals(303, c.getResponseCode());
		assertEquals("/site/next", c.getHeaderField("Location"));
	}

	@Test
	public void proxyKeepsAnEncodedPathAndAddsTheClientToItsForwardedFor() throws Exception {
		// The encoded space and question mark reach the upstream unchanged. The client address is
		// appended to an existing X-Forwarded-For.
		HttpsURLConnection c = open("/site/a%20b%3Fc?q=1");
		c.setRequestProperty("X-Forwarded-For", "192.0.2.7");
		assertEquals(200, c.getResponseCode());
		assertTrue(seen, seen.startsWith("/app/a%20b%3Fc?q=1 ")
				&& seen.contains("x-forwarded-for=[192.0.2.7, 127.0.0.1]"));
	}

	@Test
	public void webAppWebRootAndResServeFilesAndDirectoryIsNotFound() throws Exception {
		// /shop/ serves the webapp's index.html, /a.txt comes from the web root and /res/r.css
		// from res. A directory gives 404 rather than a listing.
		assertEquals("200 shop page", get("/shop/"));
		assertEquals("200 root file", get("/a.txt"));
		assertEquals("200 res file", get("/res/r.css"));
		assertTrue(get("/dir/").startsWith("404 "));
	}

	@Test
	public void webappXmlStopsAtAnEntryWithoutLocation() throws Exception {
		// Rewrites webapp.xml and reloads at run time. /w2 has no location, and the assertions
		// show /w3 after it is not loaded. /w1 is removed again at the end.
		write("cfg/webapp.xml", "<webapps><webapp path='/w1' location='apps/shop'/><webapp path='/w2'/>"
				+ "<webapp path='/w3' location='apps/shop'/></webapps>");
		server.loadWebApps();
		assertEquals("200 shop page", get("/w1/"));
		assertFalse(server.getContext().containsKey("/w3"));
		server.removeContext("/w1");
	}

	@Test
	public void contextsAddedAtRunTimeAnswerUntilRemoved() throws Exception {
		server.addServlet("/probe", "/*", new HttpServlet() {
			protected void doGet(HttpServletRequest q, HttpServletResponse r) throws IOException {
				r.getWriter().print("probe");
			}
		});
		Proxy proxy = new Proxy("/px", "http://127.0.0.1:" + upstream.getAddress().getPort() + "/app");
		server.addProxy(proxy);
		assertEquals("200 probe", get("/probe/x"));
		assertEquals("200 <a href=\"/app/n.html\">n</a>", get("/px/p"));
		server.removeContext("/probe");
		server.removeProxy(proxy);
		assertTrue(get("/probe/x").startsWith("404 "));
		assertTrue(get("/px/p").startsWith("404 "));
	}
}
