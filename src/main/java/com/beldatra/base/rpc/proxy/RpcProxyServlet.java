/*
 * Forwards GET and POST requests from the proxy's external path to its internal location with
 * Commons HttpClient and copies the answer back. service builds the target method through
 * getHttpMethod, copies the request headers except hop-by-hop ones, and adds Via and
 * X-Forwarded-For before executing. It then copies the status and response headers, mapping
 * Location values back to the external path. HTML bodies go through ProxyRewriter when the proxy
 * has URL maps; other bodies are copied byte for byte. All servlet instances share one HttpClient
 * with a multi-threaded connection manager.
 */
package com.beldatra.base.rpc.proxy;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcProxyServlet implements Servlet {
	private static Log log = LogFactory.getLog(RpcProxyServlet.class);

	private ServletConfig config;

	private HttpClient client;

	private Proxy proxy;

	/**
	 * Lower-case names of headers that are dropped in both directions. accept-encoding is among
	 * them, so the upstream request carries no compression preference from the client.
	 */
	private static HashSet<String> noProxyHeaders = new HashSet<String>();

	private static HttpClient sharedClient;

	static {
		noProxyHeaders.add("connection");
		noProxyHeaders.add("keep-alive");
		noProxyHeaders.add("transfer-encoding");
		noProxyHeaders.add("accept-encoding");
		noProxyHeaders.add("te");
		noProxyHeaders.add("trailer");
		noProxyHeaders.add("proxy-connection");
		noProxyHeaders.add("proxy-authorization");
		noProxyHeaders.add("proxy-authenticate");
		noProxyHeaders.add("upgrade");
	}

	RpcProxyServlet(Proxy proxy) {
		this.proxy = proxy;
		this.client = getClient();
	}
	
	/**
	 * Synchronized on the class so that concurrent first calls create only one client. Cookies are
	 * ignored, so the shared client keeps no cookie state, while browser Cookie headers are still
	 * forwarded as plain headers by service.
	 */
	synchronized static HttpClient getClient() {
		if (sharedClient == null) {
			sharedClient = new HttpClient(new MultiThreadedHttpConnectionManager());
			sharedClient.getParams().setCookiePolicy(
					CookiePolicy.IGNORE_COOKIES);
		}
		return sharedClient;
	}

	public void init(ServletConfig config) {
		this.config = config;
	}

	public void destroy() {
	}

	public ServletConfig getServletConfig() {
		return config;
	}

	public String getServletInfo() {
		return "RpcProxyServlet";
	}

	public void service(ServletRequest req, ServletResponse rsp)
			throws ServletException, IOException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) rsp;

		final HttpMethodBase method = getHttpMethod(request);

		// Any method other than GET or POST is answered with 405 before anything is sent upstream.
		if (method == null) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
					"Method " + request.getMethod() + " not supported.");
			log.warn(request.getMethod() + " method not supported by proxy.");
			return;
		}

		try {
			// handle request headers
			boolean xForwardedFor = false;
			Enumeration enm = request.getHeaderNames();
			String headerName = null;
			String lHeaderName = null;
			String headerValue = null;
			while (enm.hasMoreElements()) {
				headerName = (String) enm.nextElement();
				lHeaderName = headerName.toLowerCase();
				if (noProxyHeaders.contains(lHeaderName)) {
					continue;
				}

				headerValue = request.getHeader(headerName);
				method.addRequestHeader(headerName, headerValue);

				// Records whether the client already sent this header, so the remote address is
				// appended to the client's value instead of being sent alone.
				xForwardedFor |= "X-Forwarded-For"
						.equalsIgnoreCase(headerName);
			}
			method.addRequestHeader("Via", "1.1 (RpcProxyServlet)");
			if (!xForwardedFor) {
				method.addRequestHeader("X-Forwarded-For", request
						.getRemoteAddr());
			} else {
				// With a client value of A and a remote address of B, the upstream server receives
				// one header A, B; setRequestHeader replaces the copy added in the loop.
				method.setRequestHeader("X-Forwarded-For", request.getHeader("X-Forwarded-For")
						+ ", " + request.getRemoteAddr());
			}

			// execute
			client.executeMethod(method);

			// handle response headers
			response.setStatus(method.getStatusCode());
			response.setHeader("Date", null);
			response.setHeader("Server", null);
			Header contentType = method.getResponseHeader("Content-Type");
			// This is decided before the headers are copied because a rewritten body has a
			// different length, so the upstream Content-Length is then left out.
			boolean rewriteURL = needRewriteURL(contentType);
			Header[] headers = method.getResponseHeaders();
			for (Header header : headers) {
				String name = header.getName();
				String value = header.getValue();
				if (noProxyHeaders.contains(name.toLowerCase())) {
					continue;
				}
				if (rewriteURL && "Content-Length".equalsIgnoreCase(name)) {
					continue;
				}

				if ("Location".equalsIgnoreCase(name)
						|| "Content-Location".equalsIgnoreCase(name)) {
					value = mapLocation(value);
				}

				response.addHeader(name, value);
			}
			response.addHeader("Via", "1.1 (RpcProxyServlet)");

			// do copy
			if (rewriteURL) {
				// IOExceptions are rethrown unchanged; any other rewrite failure is logged and
				// answered with a 500 error.
				try {
					ProxyRewriter.rewriteURL(proxy, method
							.getResponseBodyAsStream(), response
							.getOutputStream(), method.getResponseCharSet());
				} catch (IOException ioe) {
					throw ioe;
				} catch (Exception e) {
					log.warn("", e);
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
							"Proxy url rewrite failed!");
				}
			} else {
				Util.copyStream(method.getResponseBodyAsStream(), response
						.getOutputStream());
			}

			// Commits the status, headers and body before the finally block returns the upstream
			// connection.
			response.flushBuffer();

		} finally {
			// Runs on every path once the method has been built, including failures, and returns
			// the connection to the shared manager.
			method.releaseConnection();
		}
	}

	private String mapLocation(String location) {
		if (location.charAt(0) == '/') { // 相对Context的URI;
			return proxy.getPath() + location;
		} else if (location.startsWith(proxy.getLocation())) // 相对Host的URI;
		{
			return proxy.getPath()
					+ location.substring(proxy.getLocation().length());
		}

		return location;
	}

	/**
	 * Rewriting happens only when maps exist and the content type starts with text/html or
	 * application/xhtml; a missing Content-Type means no rewrite.
	 */
	private boolean needRewriteURL(Header contentType) {
		if (!proxy.hasUrlMap()) {
			return false;
		}

		return contentType != null
				&& (contentType.getValue().startsWith("text/html") || contentType
						.getValue().startsWith("application/xhtml"));
	}

	private HttpMethodBase getHttpMethod(HttpServletRequest request)
			throws IOException {
		StringBuilder url = new StringBuilder(proxy.getLocation());

		String path = request.getPathInfo();
		if (path != null) {
			url.append(URIUtil.encodePath(path));
		}

		String queryString = request.getQueryString();
		if (queryString != null) {
			url.append('?');
			url.append(queryString);
		}

		if ("GET".equals(request.getMethod())) {
			return new GetMethod(url.toString());
		} else if ("POST".equals(request.getMethod())) {
			PostMethod post = new PostMethod(url.toString());
			post.setRequestEntity(new ProxyRequestEntity(request));
			return post;
		} else {
			return null;
		}
	}
}
