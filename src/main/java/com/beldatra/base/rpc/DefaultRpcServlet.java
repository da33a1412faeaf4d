/*
 * Jetty DefaultServlet that shows directory listings only when the dirAllowed init parameter is
 * true, and answers 404 otherwise.
 */
package com.beldatra.base.rpc;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.util.resource.Resource;

public class DefaultRpcServlet extends DefaultServlet {

	private static final long serialVersionUID = 1L;

	protected void sendDirectory(HttpServletRequest request, HttpServletResponse response, Resource resource, String pathInContext) throws IOException {
		// parseBoolean gives false for a missing parameter or any value other than "true" in any
		// case, so listings are off by default; the parameter is read again on every call.
		boolean dirAllowed = Boolean.parseBoolean(this.getInitParameter("dirAllowed"));
		if (!dirAllowed) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		} else
			super.sendDirectory(request, response, resource, pathInContext);
	}

	
}
