/*
 * Serves remote procedure calls over HTTP. Each GET or POST gets a fresh RpcRequestHandler, which
 * reads the method path from the path info and decodes a binary, XML or form message. It then
 * looks the method up in RpcRegister by path and parameter names and writes either the result or
 * an error message back in the matching format. When debug logging is on, the handler's req and
 * rsp fields let sendTrace hand copies to RpcTrace: the request trace goes out before lookup, and
 * the response trace goes out in service's finally block.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.framework.AppError;
import com.beldatra.external.dsf.base.rpc.RpcContext;
import com.beldatra.external.dsf.base.rpc.RpcError;
import com.beldatra.external.dsf.base.rpc.RpcErrorMethodNotFound;
import com.beldatra.external.dsf.base.rpc.RpcErrorSecurity;
import com.beldatra.external.dsf.base.rpc.RpcMessage;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A servlet to process remote procedure call requests.
 * 
 */
class RpcServlet extends HttpServlet {
	private static Log log = LogFactory.getLog(RpcServlet.class);

	private static final String ENCODING = "UTF-8";
	
	private static final String HTTP_POST = "POST";
	private static final String HTTP_GET = "GET";
	
	/**
	 * Wire format of the request; only bin is answered in binary, while form and xml are both
	 * answered in XML.
	 */
	enum ContentType {bin, xml, form}
	
	public static final String XML_CONTENT = "text/xml";
	public static final String FORM_CONTENT = "application/x-www-form-urlencoded";
	public static final String BIN_CONTENT = "application/imaprpc";
	
	/**
	 * Serves a remote invocation 
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String method = request.getMethod();
		// Any other HTTP method gets 405 before a handler exists, so no trace is sent for it.
		if (!method.equals(HTTP_GET) && !method.equals(HTTP_POST)) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
					"only support GET or POST method");
			log.warn("not a GET/POST request: " + method);
			return;
		}
		RpcRequestHandler handler = new RpcRequestHandler(request, response);
		try {
			handler.handleRequest();
		} finally {
			// Runs even if handling throws; after an early return rsp is still null, so a null
			// trace is passed on.
			if(log.isDebugEnabled()) {
				sendTrace(request, handler, false);
			}
		}
	}
	
	/**
	 * RPC请求处理类,在同一个线程中运行
	 */
	class RpcRequestHandler {
		private ContentType contentType;
		private HttpServletRequest request;
		private HttpServletResponse response;
		private String path;
		RpcMessage req = null;
		RpcMessage rsp = null;
		
		RpcRequestHandler(HttpServletRequest request, HttpServletResponse response) {
			this.request = request;
			this.response = response;
		}

		/**
		 * Sets contentType and returns true, or sends 400 and returns false. GET is always form.
		 * For POST, the binary type must match exactly, while form and XML only need a matching
		 * prefix, so 'text/xml; charset=UTF-8' counts as xml.
		 */
		boolean getContentType() throws IOException {
			if(request.getMethod().equals(HTTP_GET)) {
				contentType = ContentType.form;
				return true;
			}
			String requestType = request.getContentType();
			if (requestType == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, 
						"content type required");
				log.warn("content type required");
				return false;
			}
			
			if(BIN_CONTENT.equals(requestType)){
				contentType = ContentType.bin;
			} else if(requestType.startsWith(FORM_CONTENT)){
				contentType = ContentType.form;
			}
			else if (requestType.startsWith(XML_CONTENT)) {
				contentType = ContentType.xml;
			} else {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, 
					"not a valid content type : " + requestType);
				log.warn("not a valid content type : " + requestType);
				return false;
			}
			
			return true;
		}
		
		void handleRequest() throws ServletException, IOException {
			path = request.getPathInfo();
			if (path == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND,
						"request with null path");
				log.warn("request with null path");
				return;
			}
			
			if (!getContentType()){
				return;
			}
				
			if(contentType == ContentType.bin) {
				response.setContentType(BIN_CONTENT);
			} else {
				response.setContentType(XML_CONTENT);
				response.setHeader("cache-control", "no-cache");
			}
			// 200 is preset and only the not-found and not-exported branches change it, so
			// decoding or call failures reach the client as an error message with status 200.
			response.setStatus(HttpServletResponse.SC_OK);
			response.setCharacterEncoding(ENCODING);

			RpcMessage message = null;
			try {
				message = getMessage();
				// req is filled only under debug, because only sendTrace reads it.
				if(log.isDebugEnabled()) {
					req = message;
					sendTrace(request, this, true);
				}
				// The lookup keys on both the path and the set of parameter names, so one path
				// with different parameters can resolve differently or not at all.
				RpcRegisterItem call = RpcRegister.instance().getItem(
						path, message.getParameterNames());
				if (call == null) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					responseException(message, new RpcErrorMethodNotFound(path));
					if (log.isInfoEnabled()) {
						// Builds 'path?name1,name2,' for the log line.
						StringBuilder sb = new StringBuilder(path + '?');
						Set<String> names = message.getParameterNames();
						for(String name: names){
							sb.append(name);
							sb.append(",");
						}
						log.warn("rcp method not found: " + sb.toString());
					}
					return;
				}

				// Unexported items are refused to restricted requests with 404 and a security
				// error; unrestricted requests may still call them.
				if (call.notExported() && RpcServer.isRestricted(request)) {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					responseException(message, new RpcErrorSecurity("RPC method not exported"));
					log.warn("Method not exported: " + path);
					return;
				}

				executeCall(call, message);
			} catch (InvocationTargetException ite) {
				Throwable cause = ite.getCause();
				// OutOfMemoryError is rethrown instead of being turned into a reply; AppError and
				// RpcError pass through unchanged, and anything else is wrapped in RpcError.
				if (cause instanceof OutOfMemoryError) {
					throw (OutOfMemoryError)cause;
				} else if (cause instanceof AppError || cause instanceof RpcError) {
					responseException(message, cause);
				} else if (cause != null) {
					responseException(message, new RpcError(cause));
				}	else { // should never happen
					responseException(message, new RpcError(ite));
				}
			} catch (RpcError re) {
				responseException(message, re);
			} catch (Exception e) { // normally should not happen here
				responseException(message, new RpcError(e));
			}
		}
		
		/**
		 * Form messages come from the servlet parameter map, which holds query string parameters
		 * and, for a POST form body, its fields.
		 */
		protected RpcMessage getMessage() throws Exception {
			if(contentType == ContentType.bin) {
				return BinHelper.parseMessage(request.getInputStream());
			} else if(contentType == ContentType.xml) {
				return XmlHelper.parseMessage(request.getInputStream());
			} 
			// contentType == ContentType.form
			RpcMessage message = new RpcMessage("request");
			message.setParameters(request.getParameterMap());
			return message;
		}
		
		protected void executeCall(RpcRegisterItem call, RpcMessage message) throws Exception {
			RpcContext rpcContext = new RpcContext(call.getMethod(), request,
					response, message);
			try {
				// The checker runs only for restricted requests and only if one is registered; if
				// it throws, invoke is skipped.
				if (RpcServer.isRestricted(request) && RpcRegister.instance().hasSecurityChecker()) {
					RpcRegister.instance().getSecurityChecker().checkSecurity(rpcContext);
				}
				// argument can be extracted from request body (xml) and request parameters
				call.invoke(message.getParameterMap(), rpcContext);
				writeResponse(rpcContext.getResponseMessage(), message.getXSLT());
			} finally {
				// Closed even when the check or call throws; that exception then reaches
				// handleRequest's catch blocks.
				rpcContext.close();
			}
		}

		/**
		 * A method-not-found for paths starting with '/balance/getFreeDS' is logged in one line
		 * without a stack; every other error is logged with its stack.
		 */
		protected void responseException(RpcMessage message, Throwable e) {
			if(e instanceof AppError) {
				log.warn("AppError", e);
			} else if(e instanceof RpcErrorMethodNotFound 
					&& e.getMessage().startsWith("/balance/getFreeDS")) {
				log.warn("RpcErrorMethodNotFound : /balance/getFreeDS");
			} else {
				log.warn("Call RPC method failed", e);
			}
			RpcMessage exception = RpcMessage.getErrorMessage(e);
			// Copying the request's message id lets the client pair the error with its call;
			// without a decoded message the id stays unset.
			if(message != null && message.hasMessageId()) {
				exception.setMessageId(message.getMessageId());
			}
			writeResponse(exception, null);
		}
		
		protected void writeResponse(RpcMessage message, String xslt) {
			// Kept for the response trace sent from service.
			rsp = message;
			try {
				if(contentType == ContentType.bin) {
					BinHelper.writeMessage(response.getOutputStream(), message);
				} else {
					XmlHelper.writeMessage(response.getOutputStream(), message, xslt);
				}
			} catch (Exception ex){
				// should not happen
				log.error("Write response failed", ex);
			}
		}
	}
	
	/**
	 * Never traces requests with no path or with paths under '/event/' or '/naming/'. It passes a
	 * clone rather than the stored message, and RpcTrace.isRealtime chooses between a push to the
	 * trace instance and a log entry.
	 */
	protected void sendTrace(HttpServletRequest request, RpcRequestHandler hander, boolean isRequest) {
		if (request.getPathInfo() == null
				|| request.getPathInfo().startsWith("/event/")
				|| request.getPathInfo().startsWith("/naming/")){
			return;
		}
		RpcMessage trace = null;
		if(isRequest) {
			trace = hander.req.clone();
		} else if(hander.rsp != null) {
			trace = hander.rsp.clone();
		}
		if(RpcTrace.isRealtime) {
			RpcTrace.getInstance().push(request, trace, isRequest);
		} else {
			RpcTrace.log(request, trace, isRequest);
		}
	}
}
