/*
 * Adapts the incoming servlet request to an HttpClient request entity, so a forwarded POST carries
 * the client's body, length and content type; the body is streamed from the request input when
 * HttpClient writes it.
 */
package com.beldatra.base.rpc.proxy;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.methods.RequestEntity;

class ProxyRequestEntity implements RequestEntity {

	HttpServletRequest request;

	ProxyRequestEntity(HttpServletRequest request) {
		this.request = request;
	}

	public long getContentLength() {
		return request.getContentLength();
	}

	public String getContentType() {
		return request.getContentType();
	}

	public boolean isRepeatable() {
		return true;
	}

	public void writeRequest(OutputStream out) throws IOException {
		Util.copyStream(request.getInputStream(), out);
	}
}
