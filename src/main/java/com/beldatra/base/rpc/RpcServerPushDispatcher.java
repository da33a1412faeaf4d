/*
 * Moves push-handler proxies from a blocking queue onto an executor. registerProxy enqueues a
 * proxy, and the single dispatcher thread created by start takes each one and runs it on the
 * server-push thread pool. running, read under mutex by start, stop and isRunning, controls the
 * loop.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.nio.ThreadPoolManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcServerPushDispatcher implements Runnable{
	
	private static Log log = LogFactory.getLog(RpcServerPushDispatcher.class);
	
	private final Object mutex = new Object();
	
	private Boolean running;
	
	private Thread selectThread;
	
	private ExecutorService serverPushThreadPool;
	
	private LinkedBlockingQueue<RpcServerPushHandlerProxy> 
		handlerProxys = new LinkedBlockingQueue<RpcServerPushHandlerProxy>( );
	
	private static RpcServerPushDispatcher instance;
	
	public static RpcServerPushDispatcher getInstance()
	{
		// Creates the shared instance lazily, without locking.
		if (instance == null)
			instance = new RpcServerPushDispatcher();
		return instance;
	}
	
	private RpcServerPushDispatcher()
	{
		running = false;
	}
	
	public boolean isRunning()
	{
		synchronized(mutex){
			return running;
		}
	}
	
	public void start()
	{
		synchronized (mutex) {
			if (running)
				return;
			running = true;
			// A pool injected through setServerPushThreadPool is kept; otherwise the
			// ThreadPoolManager's pool is used.
			if (serverPushThreadPool == null)
				serverPushThreadPool = ThreadPoolManager.getInstance().getServerPushThreadPool();
			selectThread = new Thread(this, "rpc_serverpush_dispatcher");
			selectThread.start();
		}
	}
	
	public void setServerPushThreadPool(ExecutorService serverPushThreadPool)
	{
		this.serverPushThreadPool = serverPushThreadPool;
	}
	
	public void stop()
	{
		synchronized (mutex) {
			running = false;
		}
		// The pool is shut down and dropped, so the next start fetches one from ThreadPoolManager.
		// The dispatcher thread is not interrupted and leaves its loop only after its next take
		// returns.
		if (serverPushThreadPool != null) {
			serverPushThreadPool.shutdown();
			serverPushThreadPool = null;
		}
	}
	
	public void registerProxy(RpcServerPushHandlerProxy proxy)
	{
		try {
			handlerProxys.put(proxy);
		} catch (InterruptedException e) {
			log.error("register serverpush proxy failed");
		}
	}
	
	public void run()
	{
		while (running) {
			RpcServerPushHandlerProxy proxy = null;
			try {
				// Blocks until a proxy is registered; running is only checked between items.
				proxy = handlerProxys.take();
				serverPushThreadPool.execute(proxy);
			} 
			catch (Exception e) {
				log.error("serverpush handler dispatcher error", e);
				// A proxy taken after stop is queued again for the thread of the next start.
				if (proxy != null && !running) {
					handlerProxys.offer(proxy);
				}
			}
		}
	}
	
}
