/*
 * Starts and stops the process's RPC endpoints. These are an embedded Jetty server and a socket
 * server, each built only when the connector manager reports connectors of that kind, plus the
 * message-bus and event-manager clients configured from system properties. start runs doStart,
 * which builds the servers and registers services, and then finishStart, which attaches
 * connectors, so the web server is already running with its contexts before it listens on any
 * port. Servlets, proxies, web applications and filters live as Jetty contexts in one
 * ContextHandlerCollection, mirrored by a path-keyed map that removeContext keeps in step.
 * Contexts created by addServlet, addWebApp and the static root also get an HTTP-to-HTTPS redirect
 * filter.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.framework.FrameInformationManager;
import com.beldatra.base.framework.Framework;
import com.beldatra.base.rpc.em.EMRequest;
import com.beldatra.base.rpc.mrb.MRBServiceManager;
import com.beldatra.base.rpc.msg.MSG;
import com.beldatra.base.rpc.nio.IConnector;
import com.beldatra.base.rpc.nio.SocketConnector;
import com.beldatra.base.rpc.nio.SocketServer;
import com.beldatra.base.rpc.proxy.Proxy;
import com.beldatra.external.dsf.base.rpc.RpcNaming;
import com.beldatra.external.dsf.base.rpc.mrb.IMRBHandler;
import com.beldatra.external.dsf.base.rpc.mrb.MRB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RpcServer {

	private static Log log = LogFactory.getLog(RpcServer.class);

	private static final String PROPERTY_WEBROOT = "imap.rpc.webroot";
	private static final String PROPERTY_WEBRES = "imap.rpc.webres";
	private static final String PROPERTY_DIR_ALLOWED = "imap.rpc.web.dirAllowed";

	/**
	 * A char constant, widened to the int 9999 when getProcID returns it as the fallback process
	 * id.
	 */
	private static final char DEFAULT_LOCAL_PID = 9999;

	private RpcConnectorManager connectorManager;
	private Server webServer;
	private File webServerTempDir;
	private ContextHandlerCollection contexts;
	/**
	 * Path-keyed mirror of the contexts in the collection; check-then-put updates also lock on the
	 * map itself even though it is concurrent.
	 */
	private final Map<String, ServletContextHandler> contextMap = new ConcurrentHashMap<String, ServletContextHandler>();
	private SocketServer socketServer;

	private String webroot;

	/**
	 * Singleton slot; the protected constructor also writes it, so constructing a subclass
	 * replaces the instance that getInstance returns.
	 */
	private static RpcServer instance;

	/**
	 * Port list taken from the connector manager in doStart; null before the first start.
	 */
	private List<Integer> ports = null;
	
	protected RpcServer() {
		webroot = System.getProperty(PROPERTY_WEBROOT);
		instance = this;
	}

	public static synchronized RpcServer getInstance() {
		if (instance == null)
			instance = new RpcServer();
		return instance;
	}

	/**
	 * doStart must finish first, because finishStart attaches connectors to the servers that
	 * doStart created.
	 */
	public void start() throws Exception {
		doStart();
		finishStart();
	}

	/**
	 * Order matters here: initAsPort rewrites the MDP and EM URL properties before
	 * initApplicationServer reads them. The MRB handler can only be registered after
	 * initApplicationServer has set a default MRB. A registration failure is recorded with the
	 * framework and rethrown, so start aborts before finishStart runs.
	 */
	public void doStart() throws Exception {
		connectorManager = new RpcConnectorManager();

		if (connectorManager.hasWebConnector())
			initWebServer();

		if (connectorManager.hasSocketConnector())
			initSocketServer();
		
		ports = connectorManager.getPortList();

		initAsPort();

		RpcRegister.add(RpcNamingCache.instance);
		RpcNaming.instance().setLocalURL(connectorManager.getLocalURL());
		RpcRegister.add(RpcEventReceiver.instance);
		RpcRegister.add(RpcEventSender.instance);
		initApplicationServer();

		if (MRB.getDefault() != null) {
			int procid = getProcID();
			IMRBHandler mrbHandler = new DSFMRBSericeHandler(); 
			try {
				MRBServiceManager.instance().register(procid, mrbHandler);
			} catch (Exception e) {
				FrameInformationManager.getInstance().record("Dsf mrb register", "Checking register dsf mrbHandler(" + System.getProperty("imap.rpc.mdp") + ")", false);
				throw e;
			}
		}
	}
	
	void initAsPort() throws Exception {
		int mdpport = -1;
		int emport = -1;
		String url = System.getProperty("imap.rpc.mdp");
		if (url != null) {
			try {
				mdpport = Integer.valueOf(System.getProperty("mdpport"));
			} catch (NumberFormatException e) {
				mdpport = -1;
			}
			if (mdpport != -1) {
				URI uri = new URI(url);
				url = uri.getScheme() + "://" + uri.getHost() + ':' + mdpport;
				System.setProperty("imap.rpc.mdp", url);
			}
		}

		url = System.getProperty("imap.rpc.em");
		if (url != null) {
			try {
				emport = Integer.valueOf(System.getProperty("emport"));
			} catch (NumberFormatException e) {
				emport = -1;
			}
			if (emport != -1) {
				URI uri = new URI(url);
				url = uri.getScheme() + "://" + uri.getHost() + ':' + emport;
				System.setProperty("imap.rpc.em", url);
			}
		}
	}

	/**
	 * Start application server services. 
	 * Including MDP & EM.
	 */
	void initApplicationServer() throws Exception {
		// Start MDP
		String url = System.getProperty("imap.rpc.mdp");
		if (url != null) {
			// The secure prefix must be tested first, because an mdps URL also starts with mdp; a
			// URL with neither prefix leaves the defaults untouched.
			if (url.startsWith("mdps")) {
				MRB.setDefault(MRB.createInstance(url, Framework.getSSLcontext()));
				MSG.setDefault(MSG.createInstance(url, Framework.getSSLcontext()));
			} else if (url.startsWith("mdp")) {
				MRB.setDefault(MRB.createInstance(url));
				MSG.setDefault(MSG.createInstance(url));
			}
		}

		// Start EM
		url = System.getProperty("imap.rpc.em");
		if (url != null) {
			// ems is checked before em for the same reason; both variants register
			// RpcEMHandler.instance as the handler.
			if (url.startsWith("ems")) {
				EMRequest.setDefault(EMRequest.create(url, Framework.getSSLcontext(), RpcEMHandler.instance));
			} else if (url.startsWith("em")) {
				EMRequest.setDefault(EMRequest.create(url, RpcEMHandler.instance));
			}
		}
	}

	/**
	 * parseInt rejects both a missing property (null) and non-numeric text, so either case falls
	 * back to 9999.
	 */
	private int getProcID() {
		try {
			String procID = System.getProperty("procID");
			return Integer.parseInt(procID);
		} catch (Exception e) {
			return DEFAULT_LOCAL_PID;
		}
	}

	/**
	 * Add a servlet. If <code>contextPath</code> already exists, the servlet will
	 * be appended to the existing context.
	 * 
	 * @param contextPath context path
	 * @param pattern path pattern the servlet is mapped to
	 * @param servlet servlet to add
	 */
	public void addServlet(String contextPath, String pattern, Servlet servlet) {
		ServletContextHandler context = getContext(contextPath);
		context.addServlet(new ServletHolder(servlet), pattern);
		// Each call adds another redirect filter holder; its config file is looked up by treating
		// the context path as a filesystem directory, e.g. /api/http2https.filter.
		context.addFilter(createHttp2HttpsFilter(contextPath), "/*", 0);
	}

	/**
	 * 
	 * @param request
	 * @param response
	 * @return true if it is http and send defect redirection
	 */
	public static boolean redirect2HTTPs(HttpServletRequest request, HttpServletResponse response) {
		// Returns true only after a redirect was sent; secure requests and any exception, which is
		// printed to stderr, give false.
		try {
			boolean isSecure = request.isSecure();
			if (!isSecure) {
				Connector[] connectors = RpcServer.getInstance().getWebServer().getConnectors();
				String httpPort = ":" + request.getServerPort();
				String httpPath = request.getRequestURL().toString();
				String httpsPort = httpPort;
				// Takes the port of the first running confidential connector; if there is none,
				// httpsPort keeps the request's port and only the scheme changes.
				for (int i = 0; i < connectors.length; i++) {
					if (connectors[i].isRunning() && connectors[i].isConfidential(null)) {
						httpsPort = ":" + connectors[i].getPort();
						break;
					}
				}

				String httpsPath;
				if (request.getServerPort() == 80 && httpPath.indexOf(httpPort) == -1) {
					int dir = httpPath.indexOf("/", 7);
					httpsPath = httpPath.substring(0, dir) + httpsPort + httpPath.substring(dir);
				} else {
					httpsPath = httpPath.replace(httpPort, httpsPort);
				}
				// only the scheme is switched, the rest of the URL stays
				if (httpsPath.startsWith("http:")) {
					httpsPath = "https" + httpsPath.substring(4);
				}

				response.sendRedirect(httpsPath);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return false;
	}
	
	/**
	 * Add a web application.
	 * 
	 * @param contextPath context path
	 * @param webAppLocation location of the web application
	 */
	public void addWebApp(String contextPath, String webAppLocation) {
		File webAppDir = new File(webAppLocation);
		// Relative locations are resolved against the framework home directory.
		if (!webAppDir.isAbsolute()) {
			webAppLocation = new File(Framework.getHomeDir(), webAppLocation).getAbsolutePath();
		}
		
		WebAppContext context = new WebAppContext(webAppLocation, contextPath);
		context.setHandler(new SessionHandler());
		getContexts().addHandler(context);
		
		// Each web application gets its own fresh subdirectory of the JettyContext temp dir; when
		// that dir is unavailable, no temp directory is set on the context.
		File temp = createNewWebTempDir();
		if (temp != null) {
			context.setTempDirectory(temp);
		}
		
		synchronized (contextMap) {
			contextMap.put(contextPath, context);
		}
		
		context.addFilter(createHttp2HttpsFilter(contextPath), "/*", 0);
		
		// Contexts added before the collection runs are started together with the server; contexts
		// added later must be started here.
		if (getContexts().isRunning()) {
			try {
				context.start();
			} catch (Exception e) {
				log.error("Start WebAppContext failed: " + contextPath, e);
			}
		}
	}
	
	/**
	 * Init the jetty temp directory
	 */
	private void initWebTempDir() {
		// The directory is home/var/instance/JettyContext, and anything left there is deleted
		// first. webServerTempDir stays null when the home dir or instance name is unset, or when
		// the instance directory is missing or not writable.
		File tmpDir = null;
		try {
			if (Framework.getHomeDir() == null || Framework.getInstanceName() == null) {
				return;
			}
			
			File file = new File(new File(Framework.getHomeDir(), "var"), Framework.getInstanceName());
			if (file.exists() && file.isDirectory() && file.canWrite()) {
				tmpDir = new File(file, "JettyContext");
				if (tmpDir.exists()) {
					deleteDirectory(tmpDir);
				}
				
				tmpDir.mkdir();
				tmpDir.deleteOnExit();
			}
		} catch (Exception e) {
			log.error("Failed init web temp dir", e);
		}
		
		webServerTempDir = tmpDir;
	}
	
	/**
	 * 
	 * @return new temp dir for web application.
	 */
	private File createNewWebTempDir() {
		File temp = null;
		if (webServerTempDir != null) {
			try {
				// createTempFile reserves a unique name starting with content; that file is then
				// replaced by a directory of the same name.
				temp = File.createTempFile("content", "", webServerTempDir);
				if (temp.exists()) {
					temp.delete();
				}
				
				temp.mkdir();
				temp.deleteOnExit();
			} catch (IOException e) {
				log.error("Failed create new temp dir", e);
			}
		}

		return temp;
	}
	
	/**
	 * Depth-first: contents are removed before the directory itself, since File.delete fails on a
	 * non-empty directory.
	 */
	private void deleteDirectory(File path) {
		if (path != null && path.exists() && path.isDirectory()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
			path.delete();
		}
	}
	
	/**
	 * Add a web proxy. The proxy must be loaded using
	 * {@link Proxy#loadProxies()}.
	 * 
	 * @see Proxy
	 * 
	 * @param proxy the proxy to add
	 */
	public void addProxy(Proxy proxy) {
		if (proxy != null) {
			// Maps the proxy servlet to every path under the proxy's own context path.
			addServlet(proxy.getPath(), "/*", proxy.getServlet());
		}
	}
	
	/**
	 * Remove a web proxy
	 * @param proxy
	 */
	public void removeProxy(Proxy proxy) {
		if (proxy != null) {
			removeContext(proxy.getPath());
		}
	}
	
	/**
	 * Remove a context
	 * @param contextPath
	 */
	public void removeContext(String contextPath) {
		ServletContextHandler context = null;
		// The handler is taken out of the map under its lock and then removed from the collection;
		// an unknown path does nothing.
		synchronized(contextMap) {
			context = contextMap.remove(contextPath);
		}
		if (context != null) {
			getContexts().removeHandler(context);
		}
	}
	
	/**
	 * Lookup-or-create runs entirely under the map lock, so concurrent callers with the same path
	 * share a single handler. New contexts get sessions and the custom error page, and are started
	 * at once if the collection is already running.
	 */
	private ServletContextHandler getContext(String contextPath) {
		synchronized (contextMap) {
			ServletContextHandler context = contextMap.get(contextPath);
			if (context == null) {
				context = new ServletContextHandler();
				context.setContextPath(contextPath);
				context.setHandler(new SessionHandler());
				context.setErrorHandler(new CustomErrorPageErrorHandler());
				getContexts().addHandler(context);
				if (getContexts().isRunning()) {
					try {
						context.start();
					} catch (Exception e) {
						log.error("Start web context failed: " + contextPath, e);
					}
				}
				contextMap.put(contextPath, context);
			}
			
			return context;
		}
	}
	
	/**
	 * @return a list of ServletContextHandler 
	 */
	public Map<String, ServletContextHandler> getContext() {
		// Returns the live map, so callers see later additions and removals.
		return contextMap;
	}

	/**
	 * Created lazily under the instance lock, so every caller gets the same collection whichever
	 * of them runs first.
	 */
	private synchronized ContextHandlerCollection getContexts() {
		if (contexts == null) {
			contexts = new ContextHandlerCollection();
		}

		return contexts;
	}
	
	private void initWebServer() throws Exception {
		initWebTempDir();
		webServer = new Server();
		webServer.setSendServerVersion(false);

		// set the thread pool
		QueuedThreadPool pool = new QueuedThreadPool();

		pool.setMinThreads(4);
		pool.setMaxThreads(100);

		webServer.setThreadPool(pool);

		// Add RpcServlet
		addServlet("/api", "/*", new RpcServlet());

		// Load web proxy
		Collection<Proxy> proxies = Proxy.loadProxies();
		for (Proxy proxy : proxies) {
			addProxy(proxy);
		}

		// Load web applications
		loadWebApps();

		// Start static web server
		if (webroot != null) {
			// The root context is built with session support, and its session cookies are marked
			// HttpOnly and Secure.
			ServletContextHandler rootContext = new ServletContextHandler(getContexts(), "/", ServletContextHandler.SESSIONS);
			HashSessionManager sessionManager = (HashSessionManager) rootContext.getSessionHandler().getSessionManager();
			sessionManager.setHttpOnly(true);
			sessionManager.setSecureCookies(true);
			File rootDir = new File(webroot);
			if (!rootDir.isAbsolute()) {
				rootDir = new File(Framework.getHomeDir(), rootDir.getPath());
			}
			// Resources are served under /res from home/imap.rpc.webres, defaulting to home/res.
			String resDir = Framework.getHomeDir() + '/' + System.getProperty(PROPERTY_WEBRES, "res");

			ServletHolder defaultServlet = new ServletHolder(new DefaultRpcServlet());
			// Directory listings stay off unless imap.rpc.web.dirAllowed is set to true.
			defaultServlet.setInitParameter("dirAllowed", System.getProperty(PROPERTY_DIR_ALLOWED, "false"));
			String rootPath = rootDir.getAbsolutePath();
			rootContext.setResourceBase(rootPath);

			rootContext.addServlet(defaultServlet, "/*");
			rootContext.setErrorHandler(new CustomErrorPageErrorHandler());

			log.warn("Start HTTP file service on " + rootPath);
			
			ServletContextHandler resCtx = new ServletContextHandler(getContexts(), "/res");
			resCtx.setResourceBase(resDir);
			resCtx.addServlet(DefaultRpcServlet.class, "/*");
			resCtx.setErrorHandler(new CustomErrorPageErrorHandler());
			
			synchronized (contextMap) {
				contextMap.put("/", rootContext);
				contextMap.put("/res", resCtx);
			}
			
			// Here the filter config is read from the root and resource directories rather than
			// from a context path.
			rootContext.addFilter(createHttp2HttpsFilter(rootPath), "/*", 0); // set access to redirect path to https 
			resCtx.addFilter(createHttp2HttpsFilter(resDir), "/*", 0); // set access to redirect path to https 
		}

		// Start server
		webServer.setHandler(getContexts());
		webServer.start();
	}
	
	/**
	 * Reads path/http2https.filter and keeps only lines beginning with / as redirect URLs;
	 * duplicate lines collapse in the set. Without the file, or if reading it fails, the filter is
	 * returned with no URLs added.
	 */
	private FilterHolder createHttp2HttpsFilter(String path) {
		Http2HttpsFilter http2https = new Http2HttpsFilter();
		Set<String> filters = new HashSet<String> ();

		File configFile = new File(path + File.separator + "http2https.filter");
		log.warn("path:" + configFile.getAbsolutePath());
		if (!configFile.exists())
			return new FilterHolder(http2https);
	
		BufferedReader bf = null;
		try {
			bf = new BufferedReader(new FileReader(configFile));
			String item = null;
			while ((item = bf.readLine()) != null)
			{
				if (item.startsWith("/"))
					filters.add(item);
			}
			http2https = new Http2HttpsFilter();
			http2https.addRedirectURLs(filters);
		} catch (Exception e) {
			log.warn("Failed to configure http2https filter.", e);
		} finally {
			try {
				if (bf != null)
					bf.close();
			} catch (IOException e) {
				log.error("Failed to close the configure file.", e);
			}
		}		
		
		return new FilterHolder(http2https);
	}

	private void initSocketServer() throws Exception {
		socketServer = new SocketServer();
		socketServer.start();
		socketServer.setSocketClientServer();

	}

	void finishStart() throws Exception {
		// Each web connector is added to the already-started server and started; if it then
		// reports local port -1, one more start is attempted.
		if (webServer != null)
			for (Connector connector : connectorManager.getWebConnectors()) {
				webServer.addConnector(connector);
				connector.start();
				log.warn("connector.getLocalPort():" + connector.getLocalPort());
				if (connector.getLocalPort() == -1) {
					log.error("Port not listening, restart connector.");
					connector.start();
				}
			}

		if (socketServer != null)
			for (SocketConnector connector : connectorManager.getSocketConnectors())
				socketServer.addConnector(connector);
	}

	public static void addFilter(String context, String pathSpec, Filter filter) {
		// getContext creates the context when the path is new, so a filter can be registered
		// before any servlet.
		ServletContextHandler ctx = RpcServer.getInstance().getContext(context);
		
		// configure filter
		FilterHolder holder = new FilterHolder(filter);
		
		// Add filter to web server
		ctx.addFilter(holder, pathSpec, 0);
	}
	
	public void stop() throws Exception {
		doStop();
	}
	
	/**
	 * Closes the invoker, unregisters the three services registered by doStart, and clears the
	 * MRB, MSG and EM defaults before stopping the servers. The server and connector manager
	 * fields are nulled so a later start rebuilds them, while the context map and collection are
	 * left as they are.
	 */
	public void doStop() throws Exception {
		RpcInvoker.instance.close();
		
		RpcRegister.remove(RpcEventReceiver.instance);
		RpcRegister.remove(RpcEventSender.instance);
		RpcRegister.remove(RpcNamingCache.instance);

		revokeApplicationServer();

		if (webServer != null) {
			webServer.stop();
			webServer = null;
		}

		if (socketServer != null) {
			socketServer.stop();
			socketServer = null;
		}
		
		this.connectorManager = null;
		log.warn("RPC Server stopped.");
	}

	/**
	 * Stop application server services. Including MDP & EM.
	 */
	void revokeApplicationServer() {
		MRB.setDefault(null);
		MSG.setDefault(null);
		EMRequest.setDefault(null);
	}

	public boolean isStarted() {
		// A server that was never created counts as started, so the result is also true when
		// neither server exists.
		boolean webServerStarted = webServer == null || webServer.isStarted();
		boolean socketServerStarted = socketServer == null || socketServer.isRunning();

		return webServerStarted && socketServerStarted;
	}

	public void join() throws Exception {
		if (webServer != null) {
			webServer.join();
		}
		if (socketServer != null) {
			socketServer.join();
		}
	}

	Server getWebServer() {
		return webServer;
	}
	
	SocketServer getSocketServer() {
		return socketServer;
	}
	
	/**
	 * @return the ports of the RPC connectors
	 */
	public List<Integer> getOpenPorts() {
		return ports;
	}

	public static boolean isRestricted(HttpServletRequest request) {
		// Asks the connector that received the request; only IConnector implementations can be
		// restricted, and any other connector counts as unrestricted.
		Request jettyRequest = Request.getRequest(request);
		return isRestricted(jettyRequest.getConnection().getConnector());
	}

	static boolean isRestricted(Connector connector) {
		if (connector instanceof IConnector) {
			return ((IConnector) connector).isRestricted();
		}
		return false;
	}

	/**
	 * Load web applications
	 */
	protected void loadWebApps() {
		// Expects webapps as the root element and reads every webapp element below it, each
		// needing path and location attributes. A missing attribute throws out of the loop, so
		// later entries are skipped while earlier apps stay added; any failure is only logged.
		try {
			File file = new File(Framework.getConfigDir(), "webapp.xml");
			if (!file.exists()) {
				return;
			}
			
			log.warn("Found webapp.xml, load web applications...");
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(file);
			if (!"webapps".equals(dom.getDocumentElement().getNodeName())) {
				log.warn("No <webapps> tag found in webapp.xml.");
				return;
			}
			
			NodeList nodeList = dom.getElementsByTagName("webapp");
			Node node = null;
			String path = null;
			String location = null;
			for (int i = 0, length = nodeList.getLength(); i < length; i++) {
				node = nodeList.item(i);
				path = getAttribute(node, "path");
				location = getAttribute(node, "location");
				
				addWebApp(path, location);
			}
		} catch (Exception e) {
			log.warn("Load webapp.xml failed: " + e.getMessage());
		}
	}
	
	/**
	 * Get the attribute value of specified attribute.
	 * 
	 * @param node the node to get the attribute from
	 * @param name the attribute name
	 * @return attribute value
	 * @throws Exception if attribute doesn't exist
	 */
	private static String getAttribute(Node node, String name) throws Exception {
		Node attr = node.getAttributes().getNamedItem(name);
		if (attr == null) {
			throw new Exception("Attribute '" + name + "' not found in '" + node.getNodeName() + "' tag.");
		}
		
		return attr.getNodeValue();
	}

	public RpcConnectorManager getConnectorManager() {
		return connectorManager;
	}

}
