package com.beldatra.base.rpc;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stale check is off, so a pooled connection the server has closed fails on first use. Such a
 * call is sent again on a fresh connection, at most MAX_RETRY times. Timeouts are never retried;
 * RpcRequest reports them as RpcErrorTimeout.
 */
public class RpcRetryHandler implements HttpMethodRetryHandler {
	private static Log log = LogFactory.getLog(RpcRetryHandler.class);

	private static final int MAX_RETRY = 3;

	public boolean retryMethod(HttpMethod method, IOException exception, int executionCount) {
		if (executionCount > MAX_RETRY) {
			return false;
		}
		// Covers SocketTimeoutException and ConnectTimeoutException.
		if (exception instanceof InterruptedIOException) {
			return false;
		}
		// A new connection that cannot be made is no stale one.
		if (exception instanceof ConnectException || exception instanceof NoRouteToHostException
				|| exception instanceof UnknownHostException || exception instanceof SSLException) {
			return false;
		}
		// The server closed the kept-alive connection without answering, or the request never
		// got out.
		if (exception instanceof NoHttpResponseException || !method.isRequestSent()) {
			log.warn("retry " + executionCount + " on stale connection: " + exception);
			return true;
		}
		return false;
	}
}
