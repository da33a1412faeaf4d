/*
 * Tests Proxy configuration loading and HTML rewriting. load writes the given XML as proxy.xml
 * into a fresh temp directory and points ds.config.home at it before calling Proxy.loadProxies;
 * the @After hook clears the property again. The rewriting tests pass HTML through
 * ProxyRewriter.rewriteURL with a source charset and compare the bytes that come out.
 */
package com.beldatra.base.rpc.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ProxyTest {

	@After
	public void clearConfigHome() {
		// The property is cleared so that no later test reads from a leftover temp directory.
		System.clearProperty("ds.config.home");
	}

	private static List<Proxy> load(String xml) throws Exception {
		File dir = Files.createTempDirectory("proxycfg").toFile();
		Files.write(new File(dir, "proxy.xml").toPath(), xml.getBytes("UTF-8"));
		System.setProperty("ds.config.home", dir.getPath());
		// The result is copied into an ArrayList so the tests can index it, whatever collection
		// loadProxies returns.
		return new ArrayList<Proxy>(Proxy.loadProxies());
	}

	@Test
	public void proxyXmlGivesOneProxyPerEntryWithItsDirectMapUrls() throws Exception {
		// A proxy nested inside a group is still loaded, and map-url entries directly under a
		// proxy become its URL maps in order.
		List<Proxy> list = load("<proxies><proxy path='/a' location='http://h:1/x'><map-url from='/x' to='/a'/>"
				+ "<map-url from='/y' to='/b'/></proxy><group><proxy path='/b' location='http://h:2'/></group></proxies>");
		assertEquals(2, list.size());
		assertEquals("/a", list.get(0).getPath());
		assertEquals("http://h:1/x", list.get(0).getLocation());
		assertEquals(2, list.get(0).getUrlMaps().size());
		assertEquals("/y", list.get(0).getUrlMaps().get(1).from);
		assertEquals("http://h:2", list.get(1).getLocation());
		assertEquals(false, list.get(1).hasUrlMap());
	}

	@Test
	public void proxyXmlWithWrongRootOrMissingAttributeGivesNoProxy() throws Exception {
		// A wrong root element gives no proxies.
		assertTrue(load("<list><proxy path='/a' location='http://h'/></list>").isEmpty());
		// A single entry without a location empties the whole result, not just that entry.
		assertTrue(load("<proxies><proxy path='/a' location='http://h'/><proxy path='/b'/></proxies>").isEmpty());
	}

	@Test
	public void rewriteMapsFirstMatchingPrefixOfUrlAttributesOnly() throws Exception {
		Proxy p = new Proxy("/p", "http://h/app");
		// The order of the maps matters because the first matching prefix wins: "/app/n.html" uses
		// "/app/" and becomes "/p/n.html", while src="/app" matches only the second map and
		// becomes "/q".
		p.mapURL("/app/", "/p/");
		p.mapURL("/app", "/q");
		String html = "<html><!-- /app/c --><a href=\"/app/n.html\">/app/t</a><img src=\"/app\">"
				+ "<form action=\"/other\"><input value=\"/app/v\"></form></html>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ProxyRewriter.rewriteURL(p, new ByteArrayInputStream(html.getBytes("UTF-8")), out, "UTF-8");
		// Only URL-bearing attribute values change, including input value; the comment, the link
		// text and the unmapped "/other" stay as they were.
		assertEquals("<html><!-- /app/c --><a href=\"/p/n.html\">/app/t</a><img src=\"/q\">"
				+ "<form action=\"/other\"><input value=\"/p/v\"></form></html>", out.toString("UTF-8"));
	}

	@Test
	public void metaCharsetAfterOtherTextRestartsAndWritesAllInTheNewCharset() throws Exception {
		Proxy p = new Proxy("/p", "http://h/app");
		p.mapURL("/app", "/p");
		// The é in the title comes before the meta tag; the input is UTF-8 but is first read as
		// ISO-8859-1, so the expected output shows that rewriting restarts in UTF-8 and the title
		// is written correctly too.
		String html = "<title>caf\u00e9</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
				+ "<a href=\"/app/x\">\u00e9</a>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ProxyRewriter.rewriteURL(p, new ByteArrayInputStream(html.getBytes("UTF-8")), out, "ISO-8859-1");
		assertEquals(html.replace("/app/x", "/p/x"), out.toString("UTF-8"));
	}
}
