/*
 * Servlet filter that redirects selected request paths to HTTPS through RpcServer.redirect2HTTPs
 * and lets all other requests through. Paths are matched exactly against the request URI, so they
 * include the context path and leave out any query string. If no redirect is made, or anything
 * throws, the request continues down the chain unchanged.
 */
package com.beldatra.base.rpc;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Http2HttpsFilter implements Filter {

	private static Log log = LogFactory.getLog(Http2HttpsFilter.class);

	/**
	 * URLs to redirect to HTTPS; when empty, every request is redirected.
	 */
	private final Set<String> redirectURLs = Collections.synchronizedSet(new HashSet<String>());

	public Http2HttpsFilter() {

	}

	/**
	 * Copies the entries into the filter's own set; a null set is ignored.
	 */
	public Http2HttpsFilter(final Set<String> redirectURLs) {
		if (redirectURLs != null)
			for (String url : redirectURLs) {
				this.redirectURLs.add(url);
			}
	}

	public void addRedirectURLs(final Set<String> redirectURLs) {
		if (redirectURLs != null)
			for (String url : redirectURLs) {
				this.redirectURLs.add(url);
			}
	}
	
	public void addRedirectURL(String url) {
		if(url != null)
			this.redirectURLs.add(url);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException,
			ServletException {
		try {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			HttpServletResponse response = (HttpServletResponse) servletResponse;
			// check whether the requested URL must be redirected from HTTP to HTTPS
			String path = request.getRequestURI();
			if (path != null) {
				// Only an exact match counts, e.g. an entry /login matches /login but not /login/
				// or /app/login.
				if (redirectURLs.contains(path) || redirectURLs.size() == 0) {
					// A false result means no redirect was sent, so the request falls through to
					// the chain below.
					boolean canRedirct = RpcServer.redirect2HTTPs(request, response);
					if (canRedirct) {
						// redirected to HTTPS, nothing more to do
						return;
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including a failed cast for a non-HTTP request, is only logged, so
			// the request still reaches the chain.
			log.warn("doFilter failed in Https"); 
		}

		chain.doFilter(servletRequest, servletResponse);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
