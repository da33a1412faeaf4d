/*
 * Builds and runs one RPC call. Callers get a request from create, or from an installed
 * RpcRequestFactory, then attach named arguments, tables and attachments to its RpcMessage and
 * call invoke or invokeOneway. A URL that points at this server is run in-process. Otherwise the
 * call goes over HTTP(S) through one shared, lazily built pooled HttpClient, or over tcp/tcps
 * through one shared RpcSocketClient. A static session ID, when set, is copied into every new or
 * reset request.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.base.rpc.HttpsSocketFactory;
import com.beldatra.base.rpc.RpcErrorVerUnMatch;
import com.beldatra.base.rpc.RpcInvoker;
import com.beldatra.base.rpc.RpcMessageRequestEntity;
import com.beldatra.base.rpc.RpcRegister;
import com.beldatra.base.rpc.RpcRegisterItem;
import com.beldatra.base.rpc.RpcRetryHandler;
import com.beldatra.base.rpc.RpcServer;
import com.beldatra.base.rpc.RpcSocketClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 表示一个RPC请求
 */
public class RpcRequest {
	private static Log log = LogFactory.getLog(RpcRequest.class);

	/**
	 * 缺省的超时时间, 180秒
	 */
	private static final int DEFAULT_REQUEST_TIMEOUT = 3*60*1000;

	/**
	 * 对参数内容进行解码的默认的编码
	 */
	private static final String CONTENT_CHARSET = "UTF-8";

	/**
	 * 每个地址的最大连接数
	 */
	private static final int MAX_CONNECTION_PER_HOST = 6;

	/**
	 * 连接超时时间, 10秒
	 */
	private static final int CONNECTION_TIMEOUT = 10*1000;

	/**
	 * 链接管理器
	 */
	private static MultiThreadedHttpConnectionManager connectionManager;

	/**
	 * HTTP客户端对象, 共享一份
	 */
	private static HttpClient httpClient;

	/**
	 * 用于创建该RpcRequest对象的工厂
	 */
	private static RpcRequestFactory factory;

	/**
	 * Socket客户端对象, 共享一份
	 */
	private static RpcSocketClient socketClient;

	/**
	 * 表示当前请求使用的RPC会话ID
	 */
	private static String currentSession;

	/**
	 * 设置用于创建RpcRequest对象的工厂
	 * @param factory RpcRequest对象工厂
	 */
	public static void setFactory(RpcRequestFactory factory) {
		// The factory is static and global: once set, every later create call on any thread goes
		// through it, and passing null restores direct construction.
		RpcRequest.factory = factory;
	}

	/**
	 * 检查用于创建RpcRequest对象的工厂是否已经定义
	 * @return 返回true表示已经定义, 返回false表示未定义
	 */
	public static boolean hasFactory() {
		return factory != null;
	}

	/**
	 * 使用缺省的工厂创建一个RpcRequest对象
	 * @param url 请求URL, 如"http://host.example/app/basic.LoginService/doLogin"
	 * @return RpcRequest对象
	 */
	public static RpcRequest create(String url) {
		// A factory, when set, takes over construction entirely; otherwise the private constructor
		// applies the default timeout and the current session.
		if (factory != null)
			return factory.create(url);
		else
			return new RpcRequest(url);
	}

	/**
	 * 使用缺省的工厂创建一个RpcRequest对象
	 * @param url 请求URL, 如"http://host.example/app/basic.LoginService/doLogin"
	 * @param sslContext https客户端信息
	 * @return RpcRequest对象
	 */
	public static RpcRequest create(String url, SSLContext sslContext) {
		if (factory != null)
			return factory.create(url, sslContext);
		else
			return new RpcRequest(url, sslContext);
	}

	/**
	 * 使用缺省的工厂创建一个RpcRequest对象
	 * @param serviceLocation 用于访问服务对象的URL, 如"http://host.example/app/basic.LoginService"
	 * @param methodName 方法名, 如"doLogin"
	 * @return RpcRequest对象
	 */
	public static RpcRequest create(String serviceLocation, String methodName) {
		return create(serviceLocation + '/' + methodName);
	}

	/**
	 * 使用缺省的工厂创建一个RpcRequest对象
	 * @param serviceLocation 用于访问服务对象的URL, 如"http://host.example/app/basic.LoginService"
	 * @param methodName 方法名, 如"doLogin"
	 * @param sslContext 表示https上下文内容
	 * @return RpcRequest对象
	 */
	public static RpcRequest create(String serviceLocation, String methodName, SSLContext sslContext) {
		return create(serviceLocation + '/' + methodName, sslContext);
	}

	/**
	 * 设置当前会话ID
	 * @param sessionId 会话ID
	 */
	public static void setCurrentSession(String sessionId) {
		currentSession = sessionId;
	}

	/**
	 * 设置当前会话ID
	 * @param sessionId 会话ID
	 */
	public static void setCurrentSession(byte[] sessionId) {
		currentSession = Base64.encode(sessionId);
	}


	private String url;
	private SSLContext sslContext; //使用tcps协议的情况下，应该需要客户端信息
	private int timeout;
	/**
	 * Each request owns its message. Arguments, tables, attachments and the session ID all live
	 * there, and this message is what gets serialised or cloned when the call runs.
	 */
	private RpcMessage message = new RpcMessage("request");

	private RpcRequest(String url) {
		this.url = url;
		this.setTimeout(DEFAULT_REQUEST_TIMEOUT);

		// Copies the process-wide session, if any, at construction, so a request built before a
		// later setCurrentSession keeps the older value.
		if (currentSession != null) {
			this.setSessionId(currentSession);
		}
	}

	private RpcRequest(String url, SSLContext sslContext) {
		this.url = url;
		this.sslContext = sslContext;
		this.setTimeout(DEFAULT_REQUEST_TIMEOUT);

		if (currentSession != null) {
			this.setSessionId(currentSession);
		}
	}

	/**
	 * 缺省构造器, 不允许调用
	 */
	public RpcRequest() {
		// Blocks public no-arg construction, so every request comes from create and carries a URL
		// and a timeout.
		throw new IllegalAccessError("an internal constructor called.");
	}

	/**
	 * 增加一个请求参数
	 * @param name 参数名
	 * @param value 参数值, 可以为任意类型
	 * @return 返回当前RpcRequest对象, 用于方便执行调用.
	 */
	public RpcRequest arg(String name, Object value) {
		addArgument(name, value);
		return this;
	}

	public RpcRequest table(DataTable tb) {
		addTable(tb);
		return this;
	}

	public void addTable(DataTable tb) {
		this.message.addTable(tb);
	}

	/**
	 * 增加一个请求参数
	 * @param name 参数名
	 * @param value 参数值, 可以为任意类型
	 */
	public void addArgument(String name, Object value) {
		this.message.addParameter(name, value);
	}

	/**
	 * 添加附件
	 * @param attachmentName 附件名称
	 * @param data 附件内容
	 */
	public void addAttachement(String attachmentName, byte[] data){
		this.message.addAttachment(attachmentName, data);
	}

	/**
	 * Built once, on first use, under the class lock and then shared by every HTTP request; later
	 * callers get the same configured client.
	 */
	protected synchronized static HttpClient getHttpClient(){
		if(httpClient == null){
			//注册https协议处理
			Protocol authhttps = new Protocol("https", new HttpsSocketFactory(), 443);  
			// Registers the https scheme in commons-httpclient's global Protocol registry, not
			// just for this client, using HttpsSocketFactory on port 443.
			Protocol.registerProtocol("https", authhttps);
			connectionManager = new MultiThreadedHttpConnectionManager();
			// Caps the pool at 6 concurrent connections per host; a seventh concurrent call to the
			// same host waits for a connection to be released in httpInvoke.
			connectionManager.getParams().setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION, MAX_CONNECTION_PER_HOST);
			httpClient = new HttpClient(connectionManager);
			httpClient.getParams().setParameter( "http.protocol.version", HttpVersion.HTTP_1_1 );
			// This 10 second limit covers only connecting; the read timeout is set per request
			// from timeout in httpInvoke.
			httpClient.getParams().setParameter( "http.connection.timeout", CONNECTION_TIMEOUT );
			httpClient.getParams().setParameter("http.protocol.content-charset", CONTENT_CHARSET);
			//设置不进行连接可用性检查
			httpClient.getParams().setParameter("http.connection.stalecheck", false);
			httpClient.getParams().setParameter("http.method.retry-handler", new RpcRetryHandler());
			// 设置Socket Buffer Size
			httpClient.getParams().setParameter("http.socket.receivebuffer", 32768);
			httpClient.getParams().setParameter("http.socket.sendbuffer", 32768);
			// 禁用Nagle Algorithm
			httpClient.getParams().setParameter("http.tcp.nodelay", true);
		}

		return httpClient;
	}

	/**
	 * 设置超时, 单位为毫秒
	 * @param timeout 超时, 单位为毫秒
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 获取超时时间, 单位为毫秒
	 * @return timeout 超时时间, 单位为毫秒
	 */
	public int getTimeout() {
		return this.timeout;
	}
	/**
	 * 设置是否进行连接可用性检查, 默认不进行检查. 在调用服务出现连接问题时可修改为检查.
	 * @param check 是否进行连接可用性检查
	 */
	public static void setStaleCheck(boolean check){
		// Calling this also forces creation of the shared client, and the setting applies to every
		// request made afterwards.
		getHttpClient().getParams().setParameter("http.connection.stalecheck", check);
	}

	/**
	 * 重置请求参数
	 */
	public void reset() {
		// Clears all arguments and restores the default timeout so the object can be reused; the
		// URL and SSL context are kept.
		this.message.clear();
		this.setTimeout(DEFAULT_REQUEST_TIMEOUT);

		// 如果当前活动会话信息不为空, 保存至RpcRequest对象中
		if (currentSession != null) {
			this.setSessionId(currentSession);
		}
	}

	/**
	 * 执行该请求, 获取RPC返回结果
	 * @return RPC返回结果
	 * @throws Exception 如果出现错误，抛出异常
	 */
	public RpcResponse invoke() throws Exception {
		// inSameContainer decides this on each call, so a URL changed through setURL takes effect
		// at once.
		if (inSameContainer()) {
			return RpcInvoker.instance.invokeLocally(this);
		} else {
			return remoteInvoke(false);
		}
	}

	boolean inSameContainer() {

		if(url.charAt(0) == '/') return true;

		// 如果LocalURL未初始化, 那么将使用远程调用
		if("".equals(RpcNaming.instance().getLocalURL()))
			return false;

		try {
			//取对方uri的机器名和端口号。取本机的未公开的端口列表
			URI localuri = new URI(RpcNaming.instance().getLocalURL());
			URI uri = new URI(url);
			if (localuri.getHost().equals(uri.getHost())) {
				int port = uri.getPort();
				List<Integer> openPorts = RpcServer.getInstance().getOpenPorts();
				for(int openPort: openPorts) {
					if(openPort == port)
						return true;
				}
				// 如果匹配host但url端口不在本机开放端口列表内, 返回false
				return false;
			}
		} catch (Exception e) {
			// Any failure while parsing either URI or comparing hosts, including a null host,
			// falls back to a remote call.
			return false;
		}

		return false;
	}

	/**
	 * 获取URL
	 * @return 返回URL
	 */
	public String getURL() {
		return url;
	}

	/**
	 * 修改URL
	 * @param url 语法示例：tcp://192.168.1.1:8800/service/methodname
	 */
	public void setURL(String url) {
		this.url = url;
	}

	/**
	 * Resolves the service from the URL path and the argument names, then runs it in this JVM. If
	 * nothing matches, it logs the path and argument names and throws RpcErrorMethodNotFound.
	 */
	public RpcResponse invokeLocally() throws Exception {
		URI uri = new URI(url);

		String name = uri.getPath();
		if( name.startsWith("/api/")){
			// Drops the "/api" prefix but keeps the following slash:
			// "/api/basic.LoginService/doLogin" becomes "/basic.LoginService/doLogin".
			name = name.substring(4);
		}
		// 此处需要clone一个Messgae, 如果Server端修改了Message, 会导致数据不是远程调用的真实数据
		RpcMessage messageCopy = message.clone();
		RpcRegisterItem item = RpcRegister.instance().getItem(name, messageCopy.getParameterNames());
		if (item == null) {

			if(log.isInfoEnabled()){
				StringBuilder sb = new StringBuilder(name+'?');

				Set<String> params = messageCopy.getParameterNames();
				for(String key : params) {
					sb.append(key).append(",");
				}
				log.info("rcp method not found: " + sb.toString());
			}

			throw new RpcErrorMethodNotFound(name);
		}

		RpcContext ctx = new RpcContext(item.getMethod(), name, messageCopy);
		try {
			// The service writes its result into ctx. ctx is closed in finally even when the
			// service throws, and a close failure is only logged so it cannot hide the service's
			// own exception.
			item.invoke(messageCopy.getParameterMap(), ctx);
		} finally {
			try {
				ctx.close();
			} catch (Exception e) {
				log.error("", e);
			}
		}

		return new RpcResponse(ctx.getResponseMessage());
	}

	public void invokeOneway() throws Exception {
		if (inSameContainer()) {
			RpcInvoker.instance.invokeLocally(this);
		} else {
			remoteInvoke(true);
		}
	}

	/**
	 * 获取参数列表
	 * @return 参数列表
	 */
	public RpcMessage getMessage() {
		return message;
	}

	/**
	 * 设置参数列表
	 * @param message 参数列表
	 */
	public void setMessage(RpcMessage message) {
		this.message = message;
	}

	/**
	 * 设置本次RPC的会话标识
	 * @param sessionId 会话标识
	 */
	public void setSessionId(String sessionId) {
		this.message.setSessionId(sessionId);
	}

	/**
	 * 获取会话标识
	 * @return 会话标识
	 */
	public String getSessionId() {
		return this.message.getSessionId();
	}

	/**
	 * Returns true for both tcp and tcps URLs, because "tcps" also starts with "tcp". A tcps URL
	 * without an SSLContext is rejected before any connection is made.
	 */
	boolean isSupport(String url) throws RpcError{
		if(url.startsWith("tcps") && this.sslContext == null){
			throw new RpcError("tcps protocol is disable, because SSLContext is null.");
		}
		return url.startsWith("tcp");
	}

	private RpcResponse remoteInvoke(boolean isOneway) throws Exception {
		// The scheme is chosen by prefix: http and https go through HttpClient, tcp and tcps
		// through the socket client, and anything else is refused.
		if (url.startsWith("http") || url.startsWith("https")) {
			return httpInvoke(isOneway);
		} else if (isSupport(url)) {
			return socketInvoke(isOneway);
		} else {
			throw new IllegalArgumentException("Unspported protocol: "+url);
		}
	}

	private RpcResponse httpInvoke(boolean isOneway) throws Exception{
		PostMethod postMethod = null;
		try{
			postMethod = new PostMethod(url);
			postMethod.getParams().setParameter("http.socket.timeout", Integer.valueOf(timeout));
			postMethod.setRequestEntity(new RpcMessageRequestEntity(message));
			getHttpClient().executeMethod(postMethod);
			InputStream in = postMethod.getResponseBodyAsStream();

			// A one-way call still reads the whole body, 1024 bytes at a time, so the pooled
			// connection can be reused after release.
			if (isOneway) {
				byte[] buf = new byte[1024];
				while (in.read(buf)>=0);
				return null;
			} else {

				// The response is fully parsed inside the constructor, before finally releases the
				// connection and its stream.
				return new RpcResponse(in);
			}
		} catch (SocketTimeoutException e) {
			throw new RpcErrorTimeout();
		} finally{
			if(postMethod != null) postMethod.releaseConnection();
		}

	}
	private RpcResponse socketInvoke(boolean isOneway) throws Exception{
		try {
			URI uri = new URI(url);
			if (isOneway) {
				getSocketClient().sendOneway(uri, message, timeout, sslContext);
				return null;
			} else {
				RpcMessage res = getSocketClient().sendRequest(uri, message, timeout, sslContext);
				return new RpcResponse(res);
			}
		} catch (SocketTimeoutException e){
			// SocketTimeoutException is an IOException, so it must be caught ahead of the generic
			// branch to become RpcErrorTimeout.
			throw new RpcErrorTimeout(e);
		} catch(RpcErrorVerUnMatch e){
			throw e;
		} catch (IOException e) {
			RpcError error = new RpcError(e);
			// Other IO failures are wrapped with RPC_SOCKET_INTERRUPT so callers can tell a broken
			// socket from a service error.
			error.setErrorCode(RpcErrorCode.RPC_SOCKET_INTERRUPT);
			throw error;
		}

	}
	/**
	 * Lazily creates the single RpcSocketClient shared by all socket requests; synchronized so two
	 * first callers cannot create two clients.
	 */
	public static synchronized RpcSocketClient getSocketClient() {
		if (socketClient == null) {
			socketClient = new RpcSocketClient();
		}

		return socketClient;
	}
	
	public static RpcRequest byName(String name) throws Exception{
		return RpcNaming.instance().createRequestByName(name);
	}
	
}
