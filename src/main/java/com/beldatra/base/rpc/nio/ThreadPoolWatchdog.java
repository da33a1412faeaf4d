/*
 * Runs a background check loop that treats a worker pool as blocked when it has not run a probe
 * task for too many ticks, and then starts a stop sequence. Each loop advances the static tick
 * currentNum and logs the client count. It compares every pool's last stamp with the tick and asks
 * pools within the limit to run a fresh probe. It then refreshes the invalid-address list and
 * sleeps. The pools array is built when a watchdog is constructed, which obtains all eleven pools
 * from ThreadPoolManager and creates any not yet built.
 */
package com.beldatra.base.rpc.nio;

import com.beldatra.base.framework.FrameInformationManager;
import com.beldatra.base.framework.StopDsThread;
import com.beldatra.base.rpc.RpcAcceptProtect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通过监测线程池 发现阻塞进行系统退出
 */
public class ThreadPoolWatchdog implements Runnable {
   
    private static Log log=LogFactory.getLog(ThreadPoolWatchdog.class);
    public static final String ENABLE_THREADPOOL_WATCHDOG="enableThreadPoolWatchdog";
     
    /**
     * Tick counter read by ThreadPool probe tasks on pool threads and advanced only by the
     * watchdog thread, hence volatile.
     */
    private static volatile int currentNum = 0;
    private boolean running;
    private Thread  thread;
    private ThreadPool[] pools=new ThreadPool[] {
            new ThreadPool(ThreadPoolManager.getInstance().getReadThreadPool()),
            new ThreadPool(ThreadPoolManager.getInstance().getTaskThreadPool()),
            new ThreadPool(ThreadPoolManager.getInstance().getAcceptThreadPool()),
            new ThreadPool(ThreadPoolManager.getInstance().getMrbServerTaskThreadPool()),
            new ThreadPool(ThreadPoolManager.getInstance().getMSGTaskThreadPool()),
            new ThreadPool(ThreadPoolManager.getInstance().getWriteThreadPool()),
            new ThreadPool(ThreadPoolManager.getInstance().getEventThreadPool()),
            new ThreadPool(ThreadPoolManager.getInstance().getServerPushThreadPool()),
            new ThreadPool(ThreadPoolManager.getInstance().getSingleThreadPool()),
            new ThreadPool(ThreadPoolManager.getInstance().getMrbReadSingleThreadPool()),
            new ThreadPool(ThreadPoolManager.getInstance().getAssistPool())
            };
    
    
    /**
     * 启动
     */
    public void start(){
        if(!running){
            running=true;
            thread=new Thread(this,"ThreadPoolWatchdog");
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
            log.info("ThreadPoolWatchdog Started!");
        }
    }
    
    static int getCurrentNum() {
		return currentNum;
	}

    /**
     * 停止
     */
    public void stop(){
        if(running&&thread!=null){  
            running=false;
            thread.interrupt();
            thread=null;
            log.info("ThreadPoolWatchdog Stopped!");
        }
    }

    private void printClientNumber() {
        log.warn("Current clients number: " + Clients.getClientCount());
	}

	@Override
	public void run() {
	    // With the defaults of 15 ticks and 60000 ms, a pool last stamped at tick 4 trips at tick
	    // 20, since 20 - 4 = 16 > 15, roughly a quarter hour without progress.
	    int poolLockTimeOut=Integer.getInteger("imap.watchdog.poolTimeout",15);
	    int checkInterval=Integer.getInteger("imap.watchdog.checkInterval",60*1000);
	    while(running){
		 currentNum++;
		 printClientNumber();
		 for(int i=0;i<pools.length;i++){
		     ThreadPool pool=pools[i];
		     if(currentNum-pool.getTimeStamp()>poolLockTimeOut){
			 //系统退出
			 FrameInformationManager.getInstance().record("Ds thread pool","Checking ds thread pool lock time",false);
			 StopDsThread stop=new StopDsThread("Stop_ds", 10*1000L);
			 stop.start();
			 // The stack dump covers only the pool that tripped, and that pool gets no new probe
			 // on this pass.
			 pool.dumpThread();
			 log.debug(pool+" is blocking so lang time, system will exit");
		     } else {
			 // Resetting to 0 at the maximum avoids overflow; after the reset, differences with
			 // older stamps are negative, so no pool trips until its stamp is refreshed.
			 if(currentNum == Integer.MAX_VALUE){
			     currentNum=0;
			 }
			 pool.healthCheck();
		     }
		 }
		 RpcAcceptProtect.getInstance().readInvalidIPAddressList();
		 try{
		     // An interrupt from stop ends the sleep early, and the loop then rechecks running.
		     Thread.sleep(checkInterval);
		 }catch(InterruptedException e){
		 }
	    }
	}
}
