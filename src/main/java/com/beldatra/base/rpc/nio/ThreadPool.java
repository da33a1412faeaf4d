/*
 * Wraps one pool object, either a QueuedThreadPool or a ThreadPoolExecutor, for the watchdog's
 * liveness checks and stack dumps. healthCheck submits a small task that copies the watchdog's
 * current tick into timeStamp when a pool thread runs it. getTimeStamp reports that tick, so a
 * pool whose threads are all stuck keeps an old value. dumpThread picks a thread-name fragment for
 * the pool, collects matching thread infos through the JVM thread bean and logs their stacks with
 * blocked and waited times.
 */
package com.beldatra.base.rpc.nio;

import com.beldatra.base.framework.watchdog.Util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ThreadPool {
	private static Log log = LogFactory.getLog(ThreadPool.class);
	/**
	 * Last watchdog tick at which this pool ran a check task, with 0 meaning none recorded yet; it
	 * is volatile because a pool thread writes it and the watchdog thread reads it.
	 */
	private volatile int timeStamp=0;
	
	private Object pool=null;
	public ThreadPool(Object threadPool) {
		this.pool=threadPool;
	}
	
	 /**
     * 打印健康检查线程
     */
    public void dumpThread(){
    	if(pool==null)return;
    	
    	if(pool instanceof QueuedThreadPool){
    		QueuedThreadPool queuedThreadPool=(QueuedThreadPool)pool;
    		String name=queuedThreadPool.getName();
    		logStacks(getThreads(name));
    	} else if (pool instanceof ThreadPoolExecutor) {
    		ThreadPoolExecutor threadPoolExecutor=(ThreadPoolExecutor)pool;
    		ThreadFactory fac=threadPoolExecutor.getThreadFactory();
    		// Executors built with the project's thread factory are matched by its name prefix;
    		// any other factory falls back to dumping every thread in the JVM.
    		if(fac instanceof DefaultThreadFactory){
    			DefaultThreadFactory defaultFactory=(DefaultThreadFactory)fac;
    			logStacks(getThreads(defaultFactory.getNamePrefix()));
    		}else {
    			logStacks(getThreads(null));
    		}
    	}
    }
    
    /**
     * 通过名字获得线程栈
     * @param poolname
     * @return
     */
    public List<ThreadInfo> getThreads(String poolname){
    	List<ThreadInfo> threadList=new LinkedList<ThreadInfo>();
        try {
	        ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
	        // Enabling contention monitoring lets the blocked and waited times logged later be
	        // measured values rather than -1; if the JVM lacks support, the exception is logged
	        // and an empty list returned.
	        tmx.setThreadContentionMonitoringEnabled(true);
	        ThreadInfo[] infos = tmx.dumpAllThreads(true, true);            
			for (int i = 0; i < infos.length; i++) {
				ThreadInfo info = infos[i];
				if(poolname!=null){
					// Matching is by substring, so a fragment such as task_pool also selects any
					// thread whose name merely contains it.
					if (info.getThreadName().indexOf(poolname) >= 0) {
						threadList.add(info);
					}
				}else {
					threadList.add(info);
				}
			}
        }catch(Exception e) {
        	log.error("", e);
        }
        return threadList;
    }
    
    public void healthCheck(){
    	if(pool==null)return;
        if(pool instanceof QueuedThreadPool){
             QueuedThreadPool queuedThreadPool=(QueuedThreadPool)pool;
             // The anonymous Thread only serves as a Runnable: its run body executes on a pool
             // thread, and no new thread is started.
             queuedThreadPool.dispatch(new Thread() {
				@Override
				public void run() {
					timeStamp=ThreadPoolWatchdog.getCurrentNum();
				}
             });
        }else if(pool instanceof ThreadPoolExecutor){
             ThreadPoolExecutor threadPoolExecutor=(ThreadPoolExecutor)pool;
             threadPoolExecutor.execute(new Thread() {
                @Override
				public void run() {
					timeStamp=ThreadPoolWatchdog.getCurrentNum();
				}
            });
        }   
	}
    
    public int getTimeStamp() {
        // A zero stamp is replaced by the current tick, so a pool not yet checked starts fresh
        // instead of looking stale on the first comparison.
        if (timeStamp == 0) {
	        timeStamp = ThreadPoolWatchdog.getCurrentNum();
        }
        return timeStamp;
	}
    
    private void logStacks(List<ThreadInfo> threadList){
		StringBuilder sb = new StringBuilder();
		for (Iterator<ThreadInfo> iterator = threadList.iterator(); iterator
				.hasNext();) {
			ThreadInfo threadInfo = iterator.next();
			sb.append(Util.toString(threadInfo));
			sb.append("blockTime: " + threadInfo.getBlockedTime());
			sb.append('\n');
			sb.append("waitTime: " + threadInfo.getWaitedTime());
			sb.append('\n');
		}
		log.error(sb.toString());
	}
}
