/*
 * Holds the process-wide set of named worker pools used by the RPC layer, creating most of them
 * lazily on first request and returning the same instance afterward. Sizes come from system
 * properties read once in the constructor. Readers and event pools are ThreadPoolExecutors, some
 * with a name-prefixed thread factory; the others are QueuedThreadPools configured and started
 * before being handed out. The set methods let a caller install its own pool before the getter
 * first builds one. shutdowAll stops the pools it holds, clears the fields and drops the
 * singleton, so the next getInstance builds a fresh manager that rereads the properties.
 */
package com.beldatra.base.rpc.nio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 主要管理内部目前使用到的线程池类型 主要内部rpc线程池的管理
 */
public class ThreadPoolManager {
	
	private ThreadPoolExecutor readThreadPool = null;
	private QueuedThreadPool taskThreadPool = null;
	private QueuedThreadPool acceptThreadPool = null;
	private QueuedThreadPool mrbtaskThreadPool = null;
	private QueuedThreadPool msgtaskThreadPool = null;
	private QueuedThreadPool writeThreadPool = null;
	private ThreadPoolExecutor eventThreadPool = null;
	private ThreadPoolExecutor serverPushThreadPool = null;
	private ThreadPoolExecutor singleThreadPool = null;
	private ThreadPoolExecutor mrbReadSingleThreadPool = null;
	private QueuedThreadPool assistPool = null;
	private QueuedThreadPool assistPoolLogin = null;
	private QueuedThreadPool assistPoolAlarm = null;

	/**
	 * Field defaults: the constructor always overwrites maxPoolSize, since its property defaults
	 * to 50, while readPoolSize and writePoolSize keep 10 when their properties are absent;
	 * mrbPoolSize is not overridden here.
	 */
	private int maxPoolSize = 100;
	private int readPoolSize = 10;
	private int writePoolSize = 10;
	private int mrbPoolSize = 10;
	

	private static ThreadPoolManager instance;
	public static ThreadPoolManager getInstance() {
		if (instance == null) {
			instance = new ThreadPoolManager();
		}
		return instance;
	}

	private ThreadPoolManager() {
        String max=System.getProperty("imap.rpc.maxPoolSize","50");
        String r_size=System.getProperty("imap.rpc.readPoolsize");
        String w_size = null;
        // When imap.rpc.connectors is set, the write size property is ignored and writePoolSize
        // stays 10; otherwise it defaults to 1.
        if(System.getProperty("imap.rpc.connectors") == null){
        	w_size=System.getProperty("imap.rpc.writePoolsize","1");
        }
        if (max!=null) {
        	// Integer.valueOf throws NumberFormatException for a non-numeric property value, which
        	// aborts construction of the manager.
        	maxPoolSize=Integer.valueOf(max);
  		}
        if (r_size!=null) {
        	readPoolSize=Integer.valueOf(r_size);
        }
        if (w_size!=null) {
        	writePoolSize=Integer.valueOf(w_size);
        }
	}

	public synchronized QueuedThreadPool getTaskThreadPool() {
		if (taskThreadPool == null) {

            taskThreadPool = new QueuedThreadPool();
            taskThreadPool.setMaxThreads(maxPoolSize);
            taskThreadPool.setMaxQueued(5000);
            taskThreadPool.setDaemon(true);
            taskThreadPool.setName("task_pool");
            // Settings are applied before start, so the pool runs with these limits from its first
            // task.
            taskThreadPool.start();
          	
			
		}
		return taskThreadPool;
	}

	public synchronized QueuedThreadPool getAcceptThreadPool() {
		if (acceptThreadPool == null) {

			acceptThreadPool = new QueuedThreadPool();
			acceptThreadPool.setMaxThreads(5);
			acceptThreadPool.setMaxQueued(500);
			acceptThreadPool.setDaemon(true);
			acceptThreadPool.setName("accept_pool");
			acceptThreadPool.start();

		}
		return acceptThreadPool;
	}
	
	
	/**
	 * Only the first pool installed is kept; once the field is set, either here or by the getter,
	 * later calls leave it unchanged.
	 */
	public void setReadThreadPool(ThreadPoolExecutor readThreadPool) {
		if(this.readThreadPool==null){
			this.readThreadPool=readThreadPool;
		}
	}

	public void setTaskThreadPool(QueuedThreadPool taskThreadPool) {
		if(this.taskThreadPool==null){
			this.taskThreadPool=taskThreadPool;
		}
	}
	
	public void setWriteThreadPool(QueuedThreadPool writeThreadPool) {
		if(this.writeThreadPool==null){
			this.writeThreadPool=writeThreadPool;
		}
	}

	public void setEventThreadPool(ThreadPoolExecutor eventThreadPool) {
		if(this.eventThreadPool==null){
			this.eventThreadPool=eventThreadPool;
		}
	}

	public void setServerPushThreadPool(ThreadPoolExecutor serverPushThreadPool) {
		if(this.serverPushThreadPool==null){
			this.serverPushThreadPool=serverPushThreadPool;
		}
	}

	public void setSingleThreadPool(ThreadPoolExecutor singleThreadPool) {
		if(this.singleThreadPool==null){
			this.singleThreadPool=singleThreadPool;
		}
	}

	public synchronized QueuedThreadPool getMrbServerTaskThreadPool() {
		if (mrbtaskThreadPool == null) {

			mrbtaskThreadPool = new QueuedThreadPool();
			mrbtaskThreadPool.setMaxThreads(mrbPoolSize);
			mrbtaskThreadPool.setMaxQueued(5000);
			mrbtaskThreadPool.setDaemon(true);
			mrbtaskThreadPool.setName("MrbServer_pool");
			mrbtaskThreadPool.start();
		}
		return mrbtaskThreadPool;
	}
	
	public synchronized QueuedThreadPool getMSGTaskThreadPool() {
		if (msgtaskThreadPool == null) {

			msgtaskThreadPool = new QueuedThreadPool();
			msgtaskThreadPool.setMaxThreads(mrbPoolSize);
			msgtaskThreadPool.setMaxQueued(5000);
			msgtaskThreadPool.setDaemon(true);
			msgtaskThreadPool.setName("MsgDispatch_pool");
			msgtaskThreadPool.start();
		}
		return msgtaskThreadPool;
	}

	/**
	 * getReadThreadPool
	 * @return
	 */
	public synchronized ThreadPoolExecutor getReadThreadPool(){
		if (readThreadPool == null) {
			// Core and maximum are both readPoolSize and the queue is unbounded, so the pool never
			// grows past readPoolSize threads and extra reads wait in the queue.
			readThreadPool = new ThreadPoolExecutor(readPoolSize, readPoolSize, 60,
					TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue());
		    // The factory is set before any task is submitted, so every worker is built by the @RP
		    // factory, whose prefix ThreadPool.dumpThread uses to find these threads.
		    DefaultThreadFactory factory=new DefaultThreadFactory("@RP");
		    readThreadPool.setThreadFactory(factory);
		}
		return readThreadPool;
	 }

	
	/**
	 * getWriteThreadPool
	 * @return
	 */
	public synchronized QueuedThreadPool getWriteThreadPool(){
	  if (writeThreadPool == null) {
		writeThreadPool = new QueuedThreadPool();
		writeThreadPool.setMaxThreads(writePoolSize);
		writeThreadPool.setMaxQueued(5000);
		writeThreadPool.setName("write_pool");
		writeThreadPool.setDaemon(true);
		writeThreadPool.start();
		
	  }
	  return writeThreadPool;
    }
	
	
	public QueuedThreadPool getOneWriteThreadPool(String name) {
		// Not cached: every call builds and starts a new pool with one thread, so tasks sent to it
		// run one at a time in submit order; stopping it is left to the caller, as
		// SocketWriterDispatcher does when a connection is removed.
		QueuedThreadPool oneWriteThreadPool = new QueuedThreadPool();
		oneWriteThreadPool.setMaxThreads(1);
		oneWriteThreadPool.setMaxQueued(5000);
		// The name is write_pool_ followed by the string passed in, which is how the watchdog's
		// thread dump can tell connections apart.
		oneWriteThreadPool.setName("write_pool_"+name);
		oneWriteThreadPool.setDaemon(true);
		oneWriteThreadPool.start();
		return oneWriteThreadPool;
	}
	
	public synchronized ThreadPoolExecutor getEventThreadPool(){
	  // A shut-down pool is replaced as well as a missing one, so callers get an executor that
	  // accepts tasks.
	  if (eventThreadPool == null || eventThreadPool.isShutdown()) {
		// With no core threads and a SynchronousQueue, each task goes straight to an idle thread
		// or a new one with no upper limit, and threads idle for 60 seconds exit.
		eventThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60,
				TimeUnit.SECONDS, new java.util.concurrent.SynchronousQueue());
	    DefaultThreadFactory factory=new DefaultThreadFactory("@EP");
	    eventThreadPool.setThreadFactory(factory);
	   }
	   return eventThreadPool;
    }
    
	public synchronized ThreadPoolExecutor getServerPushThreadPool(){
		  if (serverPushThreadPool == null || serverPushThreadPool.isShutdown()) {
			serverPushThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60,
					TimeUnit.SECONDS, new java.util.concurrent.SynchronousQueue());
		    DefaultThreadFactory factory=new DefaultThreadFactory("@SP");
		    serverPushThreadPool.setThreadFactory(factory);
		   }
		   return serverPushThreadPool;
	    }

	/**
	 * getSingleThreadPool
	 * @return
	 */
	public synchronized ThreadPoolExecutor getSingleThreadPool(){
		if (singleThreadPool == null) {
			// One thread over an unbounded queue runs tasks one at a time in submit order.
			singleThreadPool = new ThreadPoolExecutor(1, 1, 0,TimeUnit.MILLISECONDS, new java.util.concurrent.LinkedBlockingQueue());
	    }
		DefaultThreadFactory factory=new DefaultThreadFactory("@ER");
	    singleThreadPool.setThreadFactory(factory);
	    
		return singleThreadPool;
	}
	
	/**
	 * 返回iMRB单线程接收数据的线程池
	 */
	public synchronized ThreadPoolExecutor getMrbReadSingleThreadPool(){
		if(mrbReadSingleThreadPool==null){
			mrbReadSingleThreadPool=new ThreadPoolExecutor(1, 1, 0,TimeUnit.MILLISECONDS, new java.util.concurrent.LinkedBlockingQueue());
		}
		DefaultThreadFactory factory=new DefaultThreadFactory("@MR");
		mrbReadSingleThreadPool.setThreadFactory(factory);
		return mrbReadSingleThreadPool;
	}
	
	/**
	 * 辅助线程池
	 * @return
	 */
	public synchronized QueuedThreadPool getAssistPool(){
		if(assistPool==null){
			assistPool=new QueuedThreadPool();
			assistPool.setMaxThreads(5);
			assistPool.setMaxQueued(500);
			assistPool.setDaemon(true);
			assistPool.setName("assist_pool");
			assistPool.start();
		}
		return assistPool;
	}
	
	/**
	 * 此处关闭线程关闭了QueuedThreadPool
	 * @throws Exception
	 */
	public void shutdowAll()  throws Exception{
		if (readThreadPool!=null) {
			// ThreadPoolExecutor.shutdown refuses new tasks but lets queued ones finish, and it
			// returns without waiting for them.
			readThreadPool.shutdown();
			readThreadPool=null;
		}
		if (taskThreadPool != null) {
			taskThreadPool.stop();
			taskThreadPool = null;
		}
		
		if (eventThreadPool!=null){
			eventThreadPool.shutdown();
			eventThreadPool = null;
		}
		if(singleThreadPool!=null){
			singleThreadPool.shutdown();
			singleThreadPool=null;
		}
		if (mrbReadSingleThreadPool!=null) {
			mrbReadSingleThreadPool.shutdown();
			mrbReadSingleThreadPool=null;
		}
		if (assistPool!=null) {
			assistPool.stop();
			assistPool=null;
		}
		// The server push pool stays: the push dispatcher holds it and shuts it down in its own stop.
		for (QueuedThreadPool pool : new QueuedThreadPool[] { writeThreadPool, acceptThreadPool,
				mrbtaskThreadPool, msgtaskThreadPool, assistPoolLogin, assistPoolAlarm }) {
			if (pool != null) {
				pool.stop();
			}
		}
		// Fields are nulled so later getters build new pools instead of returning stopped ones.
		writeThreadPool = acceptThreadPool = mrbtaskThreadPool = null;
		msgtaskThreadPool = assistPoolLogin = assistPoolAlarm = null;
		//清空单例
		instance=null;
	}
	
	public synchronized QueuedThreadPool getAssistPoolLogin(){
		if(assistPoolLogin==null){
			assistPoolLogin=new QueuedThreadPool();
			assistPoolLogin.setMaxThreads(10);
			assistPoolLogin.setMaxQueued(200);
			assistPoolLogin.setDaemon(true);
			assistPoolLogin.setName("assist_pool_login");
			assistPoolLogin.start();
		}
		return assistPoolLogin;
	}
	
	public synchronized QueuedThreadPool getAssistPoolAlarm(){
		if(assistPoolAlarm==null){
			assistPoolAlarm=new QueuedThreadPool();
			assistPoolAlarm.setMaxThreads(20);
			assistPoolAlarm.setMaxQueued(200);
			assistPoolAlarm.setDaemon(true);
			assistPoolAlarm.setName("assist_pool_alarm");
			assistPoolAlarm.start();
		}
		return assistPoolAlarm;
	}
	
	public String getPoolInformation(ThreadPoolExecutor threadPool){
		// For a read pool of 10 with 3 tasks waiting and 2 busy, the result is QueueSize:3; Work
		// thread:2; Max  thread:10; Min  thread:10, where the active count is an approximate
		// value.
		int sizeQueue=threadPool.getQueue().size();
        int sizeMax = threadPool.getMaximumPoolSize();
        int sizeMin = threadPool.getCorePoolSize();
        int sizeWorkThread=threadPool.getActiveCount();
        final StringBuilder ss=new StringBuilder("QueueSize:")
        		.append(sizeQueue);
        ss.append("; Work thread:").append(sizeWorkThread);
        ss.append("; Max  thread:").append(sizeMax);
        ss.append("; Min  thread:").append(sizeMin);
        return ss.toString();
	}
}
