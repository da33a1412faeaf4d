/*
 * Describes one reverse-proxy entry: requests to an external path are forwarded to an internal
 * location, and URLs inside proxied HTML can be rewritten by prefix. loadProxies reads these
 * entries from proxy.xml in the framework config directory, creating one Proxy per proxy element
 * and adding its map-url children through mapURL. Each Proxy lazily creates and keeps one
 * RpcProxyServlet bound to itself, which reads getPath, getLocation and the URL maps while
 * handling requests.
 */
package com.beldatra.base.rpc.proxy;

import com.beldatra.base.framework.Framework;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Proxy {
	private static Log log = LogFactory.getLog(Proxy.class);

	/**
	 * A prefix rewrite pair: a URL that starts with from has that prefix replaced by to.
	 */
	static class UrlMap {
		String from;
		String to;

		UrlMap(String from, String to) {
			this.from = from;
			this.to = to;
		}
	}

	private String path;
	private String location;

	/**
	 * Created on the first mapURL call, so it stays null when no maps are given; callers check
	 * hasUrlMap before iterating.
	 */
	private List<UrlMap> urlMaps;

	private RpcProxyServlet servlet;

	/**
	 * 通过URL映象创建内嵌的代理
	 * 
	 * @param path 外部URL路径 e.g. /proxy/abc
	 * @param location 内部URL路径 e.g. http://192.168.1.1:8080/proxyed
	 */
	public Proxy(String path, String location) {
		this.path = path;
		this.location = location;
	}

	public String getPath() {
		return path;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * Appends without checking for duplicates; when several from prefixes match one URL,
	 * ProxyRewriter.newURL uses the earliest one added.
	 */
	public void mapURL(String from, String to) {
		if (urlMaps == null) {
			urlMaps = new ArrayList<UrlMap>();
		}
		urlMaps.add(new UrlMap(from, to));
	}

	boolean hasUrlMap() {
		return urlMaps != null && !urlMaps.isEmpty();
	}

	List<UrlMap> getUrlMaps() {
		return urlMaps;
	}

	/**
	 * Created on first use and cached, so later calls on the same Proxy return the same servlet
	 * instance.
	 */
	public Servlet getServlet() {
		if (servlet == null) {
			servlet = new RpcProxyServlet(this);
		}
		return servlet;
	}

	/**
	 * Load all proxies from single proxy.xml file
	 * 
	 * @return return empty list if no proxy.xml exists
	 */
	public static Collection<Proxy> loadProxies() {
		// A missing file yields an empty modifiable list. A parse error, a wrong root element or a
		// missing attribute is logged, and the whole result becomes an empty immutable list, so
		// proxies already read are discarded.
		try {
			ArrayList<Proxy> proxies = new ArrayList<Proxy>();
			File file = new File(Framework.getConfigDir(), "proxy.xml");
			if (!file.exists()) {
				return proxies;
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(file);

			if (!"proxies".equals(dom.getDocumentElement().getNodeName())) {
				throw new Exception("No <proxies> tag found in proxy.xml.");
			}

			// getElementsByTagName searches the whole tree, so proxy elements nested at any depth
			// are picked up, not only direct children of the root.
			NodeList proxyNodeList = dom.getElementsByTagName("proxy");
			int mapNodesLength = 0;
			Node proxyNode = null;
			String path = null;
			String location = null;
			Proxy proxy = null;
			NodeList mapNodes = null;
			for (int i = 0; i < proxyNodeList.getLength(); i++) {
				Node mapNode = null;

				proxyNode = proxyNodeList.item(i);
				path = getAttribute(proxyNode, "path");
				location = getAttribute(proxyNode, "location");
				proxy = new Proxy(path, location);

				// Only direct children named map-url are used; text nodes and other elements
				// between them fail the name check and are skipped.
				mapNodes = proxyNode.getChildNodes();
				mapNodesLength = mapNodes.getLength();
				for (int n = 0; n < mapNodesLength; n++) {
					mapNode = mapNodes.item(n);
					if ("map-url".equals(mapNode.getNodeName())) {
						String from = getAttribute(mapNode, "from");
						String to = getAttribute(mapNode, "to");
						proxy.mapURL(from, to);
					}
				}
				proxies.add(proxy);
			}
			return proxies;
		} catch (Exception e) {
			log.error("Load proxy.xml failed: " + e.getMessage());
			return Collections.emptyList();
		}
	}

	/**
	 * A missing attribute throws instead of returning null, which makes loadProxies give up on the
	 * whole file.
	 */
	private static String getAttribute(Node node, String name)
			throws Exception {
		Node attr = node.getAttributes().getNamedItem(name);
		if (attr == null) {
			throw new Exception("Attribute '" + name
					+ "' not found in '" + node.getNodeName() + "' tag.");
		}

		return attr.getNodeValue();
	}
}
