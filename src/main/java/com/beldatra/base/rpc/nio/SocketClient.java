/*
 * Base class for client-side socket access through one static SocketServer, which the first
 * instance creates and starts. getConnection reuses the connector that the server holds for a URI,
 * or connects and registers a new one. Package-level notify methods fan connection events out to
 * two listener sets. Each listener is run through a SingleDispatcher, so the callbacks of one
 * listener run in order on its own thread. A read timeout starts a timer that reports BROKEN to
 * status listeners only if no resume arrives within NotifyBreakTime, and a resume stops that
 * timer.
 */
package com.beldatra.base.rpc.nio;

import com.beldatra.base.rpc.RpcUtil;

import java.io.InterruptedIOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract public class SocketClient {
	public enum ConnectionStatus {
		/**
		 * BROKEN comes from notifyBreak or the timer, RESUMED and RESUMEDIMMEDIATELY from
		 * notifyResume, RESTART from notifyRestart, RECONNECTIONCOUNTOUT from notifyCountout.
		 */
		BROKEN, RESUMED, RESTART, RECONNECTIONCOUNTOUT,RESUMEDIMMEDIATELY;
	}

	public static interface IResumeAction {
		public boolean activateSession();
	}
	
	/**
	 * The default always returns true, so resume events are delivered unless a replacement returns
	 * false. Setting null makes the resume thread do nothing.
	 */
	private IResumeAction resumeAction=new IResumeAction() {
		
		@Override
		public boolean activateSession() {
			return true;
		}
	};

	public void setResumeAction(IResumeAction resumeAction) {
		this.resumeAction = resumeAction;
	}

	protected final static int RETRY_COUNT = 10;
	protected final static int RETRY_INTERVAL = 1000;

	/**
	 * Uses the same lock as the constructor, so a replacement cannot race with the lazy creation
	 * there.
	 */
	static void setServer(SocketServer socketServer) {
		synchronized (mutex) {
			server = socketServer;
		}
	}

	/**
	 * Runs on a new thread so the caller does not wait for activateSession or for listener
	 * dispatch.
	 */
	void nodifyConnectionResume(SocketClientConnector connector,
			boolean isPeerRestart) {
		NotifyConnectionResumeThread t = new NotifyConnectionResumeThread(
				connector, isPeerRestart);
		new Thread(t).start();
	}

	private class NotifyConnectionResumeThread implements Runnable {

		private boolean isPeerRestart;

		private SocketClientConnector connector;

		public NotifyConnectionResumeThread(SocketClientConnector connector,
				boolean isPeerRestart) {
			super();
			this.isPeerRestart = isPeerRestart;
			this.connector = connector;
		}

		@Override
		public void run() {
			if(resumeAction!=null){
				if(resumeAction.activateSession()){
					// The restart path sends restartService, RESTART and connectionResumed, but no
					// RESUMED status change.
					if (isPeerRestart) {
						notifyRestart(connector);
						notifyResumeOld(connector);
						// Stops the pending timer, as notifyResume does.
						isNetworkBreakThreadRunning = false;
						connectionBreakThread = null;
					} else {
						notifyResume(connector);
					}
				}else{
					log.warn(SocketClient.class+" activateSession failed, didn't notify.");
				}
				
			}
		}
	}

	/**
	 * Keyed by listener, so each listener has its own single-thread executor and a slow listener
	 * does not delay the others.
	 */
	private SingleDispatcher<Listener> dispatcherListener = new SingleDispatcher<Listener>();
	private SingleDispatcher<ConnectionStatusListener> dispatcherConnectionStatusListener = new SingleDispatcher<ConnectionStatusListener>();

	private static Log log = LogFactory.getLog(SocketClient.class);

	/**
	 * Guarded by the class lock through newMID; the first id handed out is 1.
	 */
	private static int _mid = 0;

	protected static SocketServer server = null;

	private final Set<Listener> listeners = new HashSet<Listener>();
	private final Set<ConnectionStatusListener> connectionStatuslisteners = new HashSet<ConnectionStatusListener>();

	public static ExecutorService threadPool = null;
	protected static ExecutorService singleThread = null;

	private static final Object mutex = new Object();

	/**
	 * Every instance also registers a ClientListener, which logs each status change.
	 */
	protected SocketClient() {
		synchronized (mutex) {
			if (server == null) {
				server = new SocketServer();
				server.start();
			}
		}
		connectionStatuslisteners.add(new ClientListener());
	}

	static SocketServer getServer() {
		return server;
	}

	protected static synchronized int newMID() {
		return ++_mid;
	}

	/**
	 * Any failure, such as a malformed URI, returns false instead of throwing.
	 */
	public boolean isConnected(String url) {
		try {
			URI uri = new URI(url);
			SocketClientConnector connector = server.getClientConnector(uri);
			return (connector != null && connector.getConnection().isConnected());
		} catch (final Exception e) {
			return false;
		}
	}

	public void close(String url) {
		URI uri;
		try {
			uri = new URI(url);
			SocketClientConnector connector = server.getClientConnector(uri);
			if (connector != null) {
				connector.close();
			}
		} catch (Exception e) {
			log.error("Close failed:" + url, e);
		}
	}

	/**
	 * An empty array instead of null when no server exists yet.
	 */
	protected SocketClientConnector[] getClientConnectors() {
		if (server != null) {
			return server.getClientConnectors();
		} else {
			return new SocketClientConnector[0];
		}
	}

	public static interface ConnectionStatusListener {
		public void statusChange(URI url, ConnectionStatus connectionStatus);
	}

	public static interface Listener {
		/**
		 * connection broken
		 */
		public void connectionBroken(URI url);

		/**
		 * connection resumed
		 */
		public void connectionResumed(URI url);

		/**
		 * connection opposite side restart
		 */
		public void restartService(URI url);

		/**
		 * reconnect fail
		 */
		public void reconnectCountout(URI url);
	}

	public class ClientListener implements ConnectionStatusListener {

		@Override
		public void statusChange(URI url, ConnectionStatus connectionStatus) {
			log.error("client status change:" + connectionStatus + ",uri:"
					+ url);
		}

	}

	public void addListener(Listener listener) {
		if (listener != null) {
			synchronized (listeners) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Removing the dispatcher shuts down the listener's executor after its queued callbacks have
	 * run.
	 */
	public void removeListener(Listener listener) {
		if (listener != null) {
			synchronized (listeners) {
				listeners.remove(listener);
			}
			dispatcherListener.remove(listener);
		}
	}

	public void addConnectionStatusListener(ConnectionStatusListener listener) {
		if (listener != null) {
			synchronized (connectionStatuslisteners) {
				connectionStatuslisteners.add(listener);
			}
		}
	}

	public void removeConnectionStatusListener(ConnectionStatusListener listener) {
		if (listener != null) {
			synchronized (connectionStatuslisteners) {
				connectionStatuslisteners.remove(listener);
			}
			dispatcherConnectionStatusListener.remove(listener);
		}
	}

	/**
	 * The timer fields are not synchronized. The resume methods stop the timer by clearing the
	 * flag, and the timer thread reads it between sleeps.
	 */
	private ConnectionBreakThread connectionBreakThread = null;
	private boolean isNetworkBreakThreadRunning = false;
	private long breakStartTime = 0;
	/**
	 * Read once when the class loads and compared against elapsed milliseconds.
	 */
	public static long NotifyBreakTime = RpcUtil.getNotifyBreakTimeout();

	private class ConnectionBreakThread extends Thread {
		private URI uri;

		public ConnectionBreakThread(URI uri) {
			this.uri = uri;
		}

		public void run() {
			// Checks once per second. For example, with NotifyBreakTime 5000 the BROKEN event is
			// sent at the first check after more than 5000 ms, and then the loop ends. If a resume
			// clears the flag first, the thread exits without reporting.
			while (isNetworkBreakThreadRunning) {
				if ((System.currentTimeMillis() - breakStartTime) > NotifyBreakTime) {
					notifyConnectionStatusChange(uri, ConnectionStatus.BROKEN);
					isNetworkBreakThreadRunning = false;
				}
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Works on a snapshot of the set, so listeners can be added or removed while events are
	 * dispatched. Each callback's exceptions are logged inside its own task.
	 */
	private void notifyConnectionStatusChange(URI uri,
			ConnectionStatus connectionStatus) {
		ConnectionStatusListener[] listeners = getConnectionStatusListeners(connectionStatuslisteners);

		for (final ConnectionStatusListener listener : listeners) {
			dispatcherConnectionStatusListener.dispatch(listener,
					new Runnable() {
						@Override
						public void run() {
							try {
								if (listener != null) {
									if (log.isInfoEnabled()) {
										log.info(String.format(
												"statusChange start lister=%s",
												listener.getClass()));
									}
									listener.statusChange(uri, connectionStatus);
									if (log.isInfoEnabled()) {
										log.info(String.format(
												"statusChange end lister=%s",
												listener.getClass()));
									}
								}
							} catch (final Exception e) {
								log.error("", e);
							}
						}
					});
		}

	}

	private ConnectionStatusListener[] getConnectionStatusListeners(
			Set<ConnectionStatusListener> connectionStatuslisteners) {
		// The empty array is always replaced inside the lock. Copying under the set's monitor
		// keeps toArray consistent with concurrent add and remove.
		ConnectionStatusListener[] listeners = new ConnectionStatusListener[0];
		synchronized (connectionStatuslisteners) {
			listeners = new ConnectionStatusListener[connectionStatuslisteners
					.size()];
			connectionStatuslisteners.toArray(listeners);
		}
		return listeners;
	}

	private void notifyListenersBroken(final SocketClientConnector connector,
			final URI uri) {
		try {
			Listener[] ls = null;
			synchronized (listeners) {
				ls = new Listener[listeners.size()];
				listeners.toArray(ls);
			}

			for (final Listener listener : ls) {
				dispatcherListener.dispatch(listener, new Runnable() {
					@Override
					public void run() {
						try {
							if (log.isInfoEnabled()) {
								log.info(String.format(
										"connectionBroken start lister=%s",
										listener.getClass()));
							}
							listener.connectionBroken(uri);
							if (log.isInfoEnabled()) {
								log.info(String.format(
										"connectionBroken end lister=%s",
										listener.getClass()));
							}
						} catch (final Exception e) {
							log.error("", e);
						}
					}
				});
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Reports a break at once to both listener sets, with no timer and no change to
	 * breakStartTime.
	 */
	void notifyBreak(SocketClientConnector connector) {
		try {
			URI uri = connector.getURI();
			notifyListenersBroken(connector, uri);
			notifyConnectionStatusChange(uri, ConnectionStatus.BROKEN);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Plain listeners hear connectionBroken at once, while status listeners wait for the timer. A
	 * timer is started only when connectionBreakThread is null. A timer that has reported BROKEN
	 * is not cleared here, so a later read timeout starts no new timer until a resume clears the
	 * field.
	 */
	void nofityReadTimeout(SocketClientConnector connector) {
		try {
			URI uri = connector.getURI();
			notifyListenersBroken(connector, uri);
			if (connectionBreakThread == null) {
				breakStartTime = System.currentTimeMillis();
				isNetworkBreakThreadRunning = true;
				connectionBreakThread = new ConnectionBreakThread(uri);
				connectionBreakThread.start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Notifies only the plain listeners' connectionResumed, with no status change.
	 */
	void notifyResumeOld(SocketClientConnector connector) {
		try {
			final URI uri = connector.getURI();
			Listener[] ls = null;
			synchronized (listeners) {
				ls = new Listener[listeners.size()];
				listeners.toArray(ls);
			}
			for (final Listener listener : ls) {
				dispatcherListener.dispatch(listener, new Runnable() {
					@Override
					public void run() {
						try {
							if (log.isInfoEnabled()) {
								log.info(String.format(
										"connectionResumed start lister=%s",
										listener.getClass()));
							}
							listener.connectionResumed(uri);
							if (log.isInfoEnabled()) {
								log.info(String.format(
										"connectionResumed end lister=%s",
										listener.getClass()));
							}
						} catch (final Exception e) {
							log.error("", e);
						}
					}
				});
			}

		} catch (Exception e) {
		}

	}

	/**
	 * The status is chosen by the time since breakStartTime. With NotifyBreakTime 5000, a resume
	 * after 2000 ms gives RESUMEDIMMEDIATELY and one after 7000 ms gives RESUMED. If no read
	 * timeout ever set breakStartTime, it is 0, so the elapsed time is huge and the result is
	 * RESUMED.
	 */
	void notifyResume(SocketClientConnector connector) {
		notifyResumeOld(connector);
		try {
			URI uri = connector.getURI();
			if ((System.currentTimeMillis() - breakStartTime) < NotifyBreakTime) {
				notifyConnectionStatusChange(uri,ConnectionStatus.RESUMEDIMMEDIATELY);
			}else{
				notifyConnectionStatusChange(uri, ConnectionStatus.RESUMED);
			}
			// Clearing the flag stops a running timer at its next check. Nulling the thread lets
			// the next read timeout start a fresh timer.
			isNetworkBreakThreadRunning = false;
			connectionBreakThread = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Plain listeners are dispatched before the RESTART status event. Since these run on separate
	 * executors, their order of completion is not fixed.
	 */
	void notifyRestart(SocketClientConnector connector) {
		try {
			final URI uri = connector.getURI();
			Listener[] ls = null;
			synchronized (listeners) {
				ls = new Listener[listeners.size()];
				listeners.toArray(ls);
			}
			for (final Listener listener : ls) {
				dispatcherListener.dispatch(listener, new Runnable() {
					@Override
					public void run() {
						try {
							if (log.isInfoEnabled()) {
								log.info(String.format(
										"restartService start lister=%s",
										listener.getClass()));
							}
							listener.restartService(uri);
							if (log.isInfoEnabled()) {
								log.info(String.format(
										"restartService end lister=%s",
										listener.getClass()));
							}
						} catch (final Exception e) {
							log.error("", e);
						}

					}
				});
			}
			notifyConnectionStatusChange(uri, ConnectionStatus.RESTART);
		} catch (Exception e) {
		}
	}

	/**
	 * Same fan-out as notifyRestart, sending reconnectCountout and then the RECONNECTIONCOUNTOUT
	 * status.
	 */
	void notifyCountout(SocketClientConnector connector) {
		try {
			final URI uri = connector.getURI();
			Listener[] ls = null;
			synchronized (listeners) {
				ls = new Listener[listeners.size()];
				listeners.toArray(ls);
			}
			for (final Listener listener : ls) {
				dispatcherListener.dispatch(listener, new Runnable() {
					@Override
					public void run() {
						try {
							if (log.isInfoEnabled()) {
								log.info(String.format(
										"reconnectCountout start lister=%s",
										listener.getClass()));
							}
							listener.reconnectCountout(uri);
							if (log.isInfoEnabled()) {
								log.info(String.format(
										"reconnectCountout end lister=%s",
										listener.getClass()));
							}
						} catch (final Exception e) {
							log.error("", e);
						}
					}
				});
			}
			notifyConnectionStatusChange(uri,
					ConnectionStatus.RECONNECTIONCOUNTOUT);
		} catch (Exception e) {
		}
	}

	/**
	 * Synchronized on this client, so concurrent calls for the same URI cannot both create a
	 * connector. A new connector is registered with the server only after connect returns, so a
	 * failed connect throws and leaves nothing registered.
	 */
	protected synchronized SocketConnection getConnection(
			SSLContext sslContext, ISocketProtocol protocol, URI uri,
			long timeout, int reconnectCount) throws Exception {
		SocketClientConnector connector = server.getClientConnector(uri);
		if (connector == null) {
			connector = new SocketClientConnector(sslContext, protocol,
					uri.getHost(), uri.getPort(), false);
			connector.setClient(this);
			connector.setReconnectCount(reconnectCount);
			connector.connect(timeout);
			server.addConnector(connector);
		}

		SocketConnection conn = connector.getConnection();
		// A registered connector whose connection has dropped is closed, and the caller gets an
		// InterruptedIOException.
		if (conn.isConnected()) {
			return conn;
		} else {
			conn.close(new Exception("Connection " + conn + " is cloed and close it."));
			throw new InterruptedIOException("socket not connected.");
		}

	}

}
