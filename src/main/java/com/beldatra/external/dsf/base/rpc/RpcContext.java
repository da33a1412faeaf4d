/*
 * Carries one RPC call through a service method: the incoming RpcMessage, the invoked Method, and
 * either a servlet request/response pair or a plain request path. Arguments, session and CDR data
 * are read from the incoming message, while every return* method adds to one response message made
 * on first use. Database connections handed out here are recorded so that close() can release them
 * after the call. Path and client address come from the servlet request when there is one,
 * otherwise from values stored on this object.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.base.framework.dao.DataSourceManager;
import com.beldatra.external.dsf.base.rpc.cdr.CdrArguments;
import com.beldatra.external.dsf.base.rpc.mrb.CdrResponse;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rpc请求上下文. 通过本上下文对象，在service方法中完成诸如：获取请求参数、获取调用方的SessionId、获取数据库连接、返回结果等操作.
 * 
 */
public class RpcContext {

	private HttpServletRequest servletRequest;
	private HttpServletResponse servletResponse;
	private long clientID;
	private int connectionID;
	private Method method;
	private String clientAddress = "Unknown";
	private String requestPath;
	
	private RpcMessage message;
	private RpcMessage response;
	/**
	 * Every connection handed out by getConnection, kept so close() can close them; null until the
	 * first request.
	 */
	private List<Connection> connList;

	public RpcContext(Method method, HttpServletRequest request, HttpServletResponse response, RpcMessage message)
			throws Exception {
		this.method = method;
		this.servletRequest = request;
		this.servletResponse = response;
		this.message = message;
		
	}
	public RpcContext(Method method, String path, RpcMessage message)
			 {
		this.method = method;
		this.requestPath = path;
		this.message = message;
		
	}
	
	/**
	 * Creates the response on first use and copies the request's message id, if any, onto it;
	 * later calls return the same object, so every return* call adds to one message.
	 */
	public RpcMessage getResponseMessage() {
		if (response == null) {
			response = new RpcMessage("response");
			if (message.hasMessageId()) {
				response.setMessageId(message.getMessageId());
			}
		}
		return response;
	}
	
	public HttpServletRequest getServletRequest() {
		return servletRequest;
	}

	public HttpServletResponse getServletResponse() {
		return servletResponse;
	}

	public String getPath() {
		if (servletRequest != null) return servletRequest.getPathInfo();
		else return requestPath;
	}

	public RpcMessage getMessage() {
		return message;
	}

	/**
	 * 客户端身份标识
	 * 
	 * @return 当前调用需要的sessionId
	 */
	public String getSession() {
		return message.getSessionId();
	}
	public byte[] getSessionBytes() {
		if (hasSession()) return Base64.decode(getSession());
		return null;
	}
	
	public boolean hasSession() {
		return message.hasSessionId();
	}

	/**
	 * 返回数据集合
	 * 
	 * @param name数据集合名
	 * @param rs结果集
	 * @param colNames
	 *            字段名数组
	 * @throws SQLException
	 */
	public void returnResultSet(String name, ResultSet rs, String... colNames) throws SQLException {
		DataTable table = new DataTable(name, colNames);
		DataRecord record = null;
		int col = 0;
		while (rs.next()) {
			record = new DataRecord(table);
			col = 0;
			for (int i = 0; i < colNames.length; i++) {
				if (colNames[i] == null) continue;
				record.set(col ++, rs.getObject(i + 1));
			}
			table.add(record);
		}
		getResponseMessage().addTable(table);
	}
	
	/**
	 * 返回数据集合
	 * 
	 * @param name数据集合名
	 * @param rs结果集
	 * @throws SQLException
	 */
	public void returnResultSet(String name, ResultSet rs) throws SQLException {
		DataTable table = new DataTable(name);
		ResultSetMetaData meta = rs.getMetaData();
		int columnCount = meta.getColumnCount();
		for (int i = 1; i <= columnCount; i ++) {
			table.addColumn(meta.getColumnName(i).toLowerCase());
		}
		DataRecord record = null;
		while (rs.next()) {
			record = new DataRecord(table);
			for (int i = 0; i < columnCount; i++) {
				record.set(i, rs.getObject(i + 1));
			}
			table.add(record);
		}
		getResponseMessage().addTable(table);
	}


	public void returnMessage(String message) {
		getResponseMessage().addParameter("message", message);
	}
	
	/**
	 * 返回数据集合
	 * 
	 * @param table
	 *            数据集合
	 */
	public void returnTable(DataTable table) {
		getResponseMessage().addTable(table);
	}
	
	/**
	 * 增加一个命名参数
	 * 
	 * @param name
	 *            参数名
	 * @param value
	 *            参数值
	 */
	public void returnParameter(String name, Object value) {
		getResponseMessage().addParameter(name, value);
	}
	
	/**
	 * 返回二进制内容
	 * 
	 * @param name
	 *            名称
	 * @param data
	 *            内容
	 */
	public void returnAttachment(String name, byte[] data) {
		getResponseMessage().addAttachment(name, data);
	}
	
	/**
	 * 设置RpcResponse，作为返回调用者的响应消息
	 * 
	 * @param response 响应
	 */
	public void setResponse(RpcResponse response) {
		// Replaces the lazily built response, so anything added by earlier return* calls is
		// dropped and later ones go into the new message.
		this.response = response.getMessage();
	}


	public long getClientID() {
		return clientID;
	}
	public int getConnectionID() {
		return connectionID;
	}

	public void setClientID(long clientID) {
		this.clientID = clientID;
	}

	public void setConnectionID(int connectionID) {
		this.connectionID = connectionID;
	}

	/**
	 * 获取数据库连接
	 * 
	 * @param dsName
	 * @return
	 * @throws Exception
	 */
	public Connection getConnection(String dsName) throws Exception {
		if (connList == null) connList = new ArrayList<Connection>();
		Connection conn = DataSourceManager.instance().getConnection(dsName);
		if (conn != null) connList.add(conn);
		return conn;
	}

	public void close() throws Exception {
		if (connList != null) {
			for (Connection conn: connList) {
				if (conn != null) conn.close();
			}
			// Emptying the list keeps a second close() from closing the same connections again.
			connList.clear();
		}
	}
	
	public boolean hasCdrArguments() {
		if (message != null && message.hasAttachment("_cdr")) {
			return true;
		}
		return false;
	}
	
	public CdrArguments getCdrArguments() {
	  if (hasCdrArguments()) return new CdrArguments(message.getAttachment("_cdr"));
	  return null;
	}
	public void returnCdrResponse(CdrResponse rsp) {
		// The encoded CDR response goes under the same "_cdr" attachment name that getCdrArguments
		// reads from requests; a null response is ignored.
		if (rsp != null) getResponseMessage().addAttachment("_cdr", rsp.encode());
	}
	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}
	public String getClientAddress() {
		// A value set through setClientAddress is ignored whenever a servlet request is present;
		// without one the default is "Unknown".
		if (servletRequest != null) return servletRequest.getRemoteAddr();
		else return clientAddress;
	}
	
	public <T extends Annotation> T getMethodAnnotation(Class<T> annotationClass) {
		if (method != null) return method.getAnnotation(annotationClass);
		else return null;
	}
	
	public <T extends Annotation> T getServiceAnnotation(Class<T> annotationClass) {
		if (method != null) return method.getDeclaringClass().getAnnotation(annotationClass);
		else return null;
	}
	
	public boolean isWebContext() {
		if (servletRequest != null) return true;
		return false;
	}
	public void returnInternalError(int errorCode, String errorDesc) {
		returnParameter("com.beldatra.base.rpc.internal.error.code", errorCode);
		returnParameter("com.beldatra.base.rpc.internal.error.DESC", errorDesc);
	}
	
}
