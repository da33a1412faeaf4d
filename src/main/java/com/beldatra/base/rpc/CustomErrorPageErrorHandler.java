package com.beldatra.base.rpc;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.handler.ErrorHandler;

/**
 * Error page that shows the status code and its standard reason only: no request URI, no
 * message, no stack trace and no server name reach the client.
 */
public class CustomErrorPageErrorHandler extends ErrorHandler {

	protected void handleErrorPage(HttpServletRequest request, Writer writer, int code, String message)
			throws IOException {
		String reason = HttpStatus.getMessage(code);
		writer.write("<html>\n<head>\n<title>Error " + code + "</title>\n</head>\n<body>\n<h2>HTTP ERROR " + code
				+ "</h2>\n<p>" + reason + "</p>\n</body>\n</html>\n");
	}
}
