/*
 * Hands queued write requests for socket connections to per-connection worker pools through one
 * dispatcher thread. Registering a connection gives it its own single-thread pool in map the first
 * time it is seen, then enqueues it. The writer_dispatcher thread started by start takes each
 * queued connection and submits a new SocketWriter to that connection's pool, so one connection's
 * writes run one after another. The mutex guards start and stop, and mapLock makes the
 * check-and-create during registration atomic with removal.
 */
package com.beldatra.base.rpc.nio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 向客户端底层发送写请求分配线程池
 */
public class SocketWriterDispatcher implements Runnable{
	private static Log log=LogFactory.getLog(SocketWriterDispatcher.class);
    private final Object mutex=new Object();
    private final Object mapLock=new Object();

    private Boolean running;
    private Thread selectThread;
    private QueuedThreadPool writeThreadPool;
    private LinkedBlockingQueue<SocketConnection> connections=new LinkedBlockingQueue<SocketConnection>();
    
    //默认单例
    private static SocketWriterDispatcher instance; 
	public static synchronized SocketWriterDispatcher getInstance(){
		if(instance==null){
			instance=new SocketWriterDispatcher();
		}
		return instance;
	}
	
	private SocketWriterDispatcher(){
		this.running=false;
	}
	
	/**
     * start
     */
    public void start() {
        // Repeated start calls return early, so only one dispatcher thread is created while
        // running is true.
        synchronized(mutex) {
            if(running)return;
            running=true;
            if (writeThreadPool == null)
            	writeThreadPool = ThreadPoolManager.getInstance().getWriteThreadPool();
            selectThread = new Thread(this, "writer_dispatcher");
            selectThread.start();
        }
    }

    /**
     * stop
     */
    public void stop() {
        synchronized(mutex) {
            running=false;
            if (writeThreadPool!=null) {
            	writeThreadPool.stop();
            }
        }
    }
    
    /**
     * registerConnection
     * @param connection
     */
    public void regisgerConnection(SocketConnection connection) throws InterruptedException{
    	// The check and put run together under mapLock, so two registrations of the same
    	// connection at once still create only one pool.
    	synchronized(mapLock) {
    		if (!map.containsKey(connection)) {
    			map.put(connection, ThreadPoolManager.getInstance().getOneWriteThreadPool(
    					connection.getRemoteAddress() + ":" + connection.getRemotePort()));
    		}
		}
    	// Each call enqueues the connection again, so registering it three times yields three
    	// SocketWriter submissions to its pool.
    	connections.put(connection);
    }

	/**
	 * 从map中移除连接和线程池的映射对
	 * @param connection
	 */
	public void removeQueuedThreadPool(SocketConnection connection) {
		QueuedThreadPool queuedThreadPool = null;
		synchronized (mapLock) {
			queuedThreadPool = map.get(connection);
			if (null != queuedThreadPool) {
				map.remove(connection);
			}
		}
		// The pool is stopped after the lock is released, so a slow stop does not hold up
		// registrations of other connections.
		if (queuedThreadPool != null) {
			queuedThreadPool.stop();
		}
	}

	public Map<SocketConnection, QueuedThreadPool> map = new ConcurrentHashMap<SocketConnection, QueuedThreadPool>();
	@Override
	public void run() {
		while (running) {
			try {
				SocketConnection connection = connections.take();
				map.get(connection).dispatch(new SocketWriter(connection));
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}
}
