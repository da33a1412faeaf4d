/*
 * Runs submitted Runnable jobs on a resizable set of worker threads, with a FIFO backlog behind
 * them. dispatch gives a job to the most recently idled worker. If no worker is idle and the pool
 * is below its maximum, it starts a new worker that carries the job. Otherwise it appends the job
 * to the wait queue, unless the queue is already over its limit. Each PoolThread runs its own job,
 * then drains the wait queue, then parks in the idle list and waits on itself until dispatch sets
 * its _job or the idle timeout passes. doStart must run before dispatch or the size getters,
 * because it creates the thread set, idle list and queue.
 */
package com.beldatra.base.rpc.nio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 任务线程池
 */
public class QueuedThreadPool extends AbstractLifeCycle implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private static Log log = LogFactory.getLog(QueuedThreadPool.class);

    /**
     * 空闲线程
     */
    public int getIdleThreads()
    {
        // The idle list is null until doStart creates it, so zero is reported before start.
        return _idleThreads==null?0:_idleThreads.size();
    }

    /**
     * 等待任务数的低线程阈值
     */
    public int getLowThreads()
    {
        return _lowThreads;
    }

    /**
     * 线程最大空闲时间
     */
    public int getMaxIdleTimeMs()
    {
        return _maxIdleTimeByMs;
    }

    /**
     * 线程最大个数
     */
    public int getMaxThreads()
    {
        return _maxThreadsNum;
    }

    /**
     * 线程优先级
     */
    public int getThreadsPriority()
    {
        return _priority;
    }

    public QueuedThreadPool()
    {
        // Each new pool takes the next number from the static counter, so the first pool is named
        // "btpool0" and the second "btpool1".
        _pname="btpool"+__pid++;
    }

    /**
     * 最小线程数
     */
    public int getMinThreads()
    {
        return _minThreadsNum;
    }

    public String getName()
    {
        return _pname;
    }

    /**
     * 线程总数
     */
    public int getThreads()
    {
        return _threads.size();
    }

    /**
     * 等待执行的Job数目
     */
    public int getQueueSize()
    {
        synchronized (_lock)
        {
            return _waitQueue.size();
        }
    }
    
    /**
     * Returns the same list the workers remove jobs from, not a snapshot.
     */
    public List<Runnable> getQueue(){
    	return _waitQueue;
    }

    /**
     * 线程销毁时间等待时间
     */
    public int getMaxStopTimeMs()
    {
        return _maxStopTimeByMs;
    }

    public void setMaxStopTimeMs(int stopTimeMs)
    {
        _maxStopTimeByMs=stopTimeMs;
    }

    public int getShrinkAt()
    {
        return _shrinkAt;
    }

    public void setShrinkAt(int shrinkAt)
    {
        _shrinkAt=shrinkAt;
    }

    public boolean isDaemon()
    {
        return _daemon;
    }

    /**
     * 等待任务数是否超过低线程阈值
     */
    public boolean isLowOnThreads()
    {
        synchronized (_lock)
        {
            // With the default threshold of 0, any queued job makes this true.
            return _waitQueue.size()>_lowThreads;
        }
    }

    /**
     * First blocks on _joinLock until the pool stops running; doStop notifies that lock after it
     * tries to stop the workers. Then it polls every 10 ms while the lifecycle still reports
     * stopping.
     */
    public void join() throws InterruptedException
    {
        synchronized(_joinLock)
        {
            while (isRunning())
                _joinLock.wait();
        }
        
        while (isStopping())
            Thread.sleep( 10 );
    }

    /**
     * 设置最大线程数
     */
    public void setMaxThreads(int maxThreads)
    {
        // The range is checked here only after start; before start, doStart checks it.
        if (isStarted() && maxThreads<_minThreadsNum)
            throw new IllegalArgumentException("!minThreads<maxThreads");
        _maxThreadsNum=maxThreads;
    }

    /**
     * 设置最大等待处理量
     */
    public void setMaxQueued(int size)
    {
        // dispatch rejects a job only when the queue is already larger than this value, so the
        // queue can reach size+1. For example, with size 2 a queue of 2 still accepts a third job,
        // and a queue of 3 rejects.
        _maxWaitQueued=size;
    }

    /**
     * 设置线程守护类型
     */
    public void setDaemon(boolean daemon)
    {
        _daemon = daemon;
    }

    public void setLowThreads(int lowThreads)
    {
        _lowThreads = lowThreads;
    }

    public void setMaxIdleTimeMs(int maxIdleTimeMs)
    {
        _maxIdleTimeByMs = maxIdleTimeMs;
    }

    /**
     * 设置最小线程数
     */
    public void setMinThreads(int minThreads)
    {
        // As with setMaxThreads, the range is enforced only once started.
        if ( isStarted() && 
            (minThreads<=0 || minThreads>_maxThreadsNum))
            throw new IllegalArgumentException("!0<=minThreads<maxThreads");

        _minThreadsNum = minThreads;
        
        // After start, raising the minimum immediately tops up the pool with workers that have no
        // initial job.
        synchronized (_threadsLock)
        {
            while (isStarted() && _threads.size()<_minThreadsNum)
                newThread(null);
        }
    }

    protected void doStart() 
    {
        
        // Requires 0 < min <= max, for example the defaults of 1 and 255.
        if (_maxThreadsNum<_minThreadsNum || _minThreadsNum<=0)
            throw new IllegalArgumentException("!0<minThreads<maxThreads");
    	
        _threads=new HashSet<Runnable>();
        _idleThreads=new ArrayList<Runnable>();
        _waitQueue=new LinkedList<Runnable>();

        // Workers created without a job go straight to the wait-queue check and then idle.
        for (int i=0; i<_minThreadsNum; i++){
        	newThread(null);
        }
    }
    
    /**
     * 创建工作线程  
     */
    protected PoolThread newThread(Runnable job)
    {
        synchronized (_threadsLock)
        {
            // The job passed in becomes the thread's first task, so a caller passing a job needs
            // no separate hand-off.
            PoolThread thread=new PoolThread(job);
            _threads.add(thread);
            // Thread names append a per-pool counter, for example "btpool0-0", "btpool0-1".
            thread.setName(_pname+"-"+(_id++));
            thread.start();
            return thread;
        }
    }
    
    public void setName(String name)
    {
        _pname=name;
    }

    public void setThreadsPriority(int priority)
    {
        _priority = priority;
    }
    
    protected void stopJob(Thread thread,Object job)
    {
        thread.interrupt();
    }

    /*-------------------------------------------------------------------*/
    /**
     * 工作线程
     */
    public class PoolThread extends Thread
    {
    	/**
    	 * A job handed directly to this worker by the constructor or dispatch; it is read and
    	 * cleared only under this thread's own monitor.
    	 */
    	Runnable _job=null;
        /**
         * 创建工作线程
         */
        PoolThread()
        {
            // Daemon flag and priority are copied from the pool at construction, so later setter
            // calls affect only threads created afterwards.
            setDaemon(_daemon);
            setPriority(_priority);
        }
        
        PoolThread(Runnable job)
        {
            setDaemon(_daemon);
            setPriority(_priority);
            _job = job;
        }
        

        /**
         * 线程主执行方法
         */
        public void run()
        {
        	Runnable job=null;
            try
            {
                boolean idle=false;
                // Takes any constructor job under the monitor, so it cannot race with a dispatch
                // hand-off.
                synchronized (this)
                {
                    job=_job;
                    _job=null;
                }

                // The loop ends when the pool stops running, when the shrink check below breaks
                // out, or when an interrupt during the wait throws.
                while (isRunning())
                {
                    // is there a job to do?
                    if (job!=null)
                    {
                    	Runnable todo=job;
                        job=null;

                        idle=false;

                        // The job runs outside every lock. Only InterruptedException is caught, so
                        // an exception thrown by the job ends this worker through the finally
                        // block.
                        todo.run();

                    }
                    else
                    {
                        synchronized (_lock)
                        {
                            // Is there a waiting Job?
                            if (_waitQueue.size()>0)
                            {
                                // Takes jobs in arrival order from the head of the queue, then
                                // loops back to run them.
                                job=_waitQueue.remove(0);
                                continue;
                            }
                            else
                            {
                                // are there too many threads?
                                if (_threads.size()>_maxThreadsNum ||
                                    (_idleThreads.size()>_shrinkAt && _threads.size()>_minThreadsNum))
                                        
                                {
                                    long last=System.currentTimeMillis();
                                    long idle_for=last-_lastShrink;

                                    // _lastShrink is shared by all workers, so at most one worker
                                    // exits per idle period. With 60000 ms, after one exits at
                                    // time t, the next can exit only after t+60000. The field
                                    // starts at 0, so the first check passes at once.
                                    if (idle_for>getMaxIdleTimeMs())
                                    {
                                        _lastShrink=last;
                                        break;
                                    }
                                }

                                // Joins the idle list once per idle spell; running a job resets
                                // the flag, so the next spell adds it again.
                                if (!idle)
                                {
                                    _idleThreads.add(this);
                                    idle=true;
                                }
                            }
                        }

                        synchronized (this)
                        {
                            // Checking _job under the monitor before waiting means a hand-off made
                            // between leaving _lock and this point is picked up instead of missed.
                            // A timed-out wait returns null and the loop rechecks the queue and
                            // the shrink rule.
                            if (_job==null)
                                wait(getMaxIdleTimeMs());
                            job=_job;
                            _job=null;
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                log.error("",e);
            }
            finally
            {
                synchronized (_threadsLock)
                {
                    // Leaving both structures first stops dispatch from choosing this worker
                    // again.
                    _threads.remove(this);
                }
                synchronized (_lock)
                {
                    _idleThreads.remove(this);
                }

                // if we have a job!
                synchronized (this)
                {
                    // Any job set by dispatch after this worker chose to exit is sent back through
                    // the pool while it still runs, so the job is not dropped.
                    job=_job;
                }
                if (job!=null && isRunning())
                    QueuedThreadPool.this.dispatch(job);

            }
        }

        void dispatch(Runnable job)
        {
            synchronized (this)
            {
                // A null job, or a second hand-off before the first is taken, fails with
                // IllegalStateException. The pool only hands jobs to workers it has just removed
                // from the idle list.
                if (_job!=null || job==null) throw new IllegalStateException();
                _job=job;
                notify();
            }
        }
    }

    /**
     * 关闭线程池
     */
    protected void doStop()
    {
    	super.doStop();
        long start=System.currentTimeMillis();

        // Makes up to 100 rounds of interrupting every worker. It stops early once no workers
        // remain, or when a positive _maxStopTimeByMs has elapsed; zero or less means no time cap.
        for (int i=0;i<100;i++)
        {
            synchronized (_threadsLock)
            {
                Iterator iter=_threads.iterator();
                while (iter.hasNext())
                {
                    Thread thread = (Thread)iter.next();
                    thread.interrupt();
                }
            }

            Thread.yield();
            
            if (_threads.size()==0) break;
            
            if (_maxStopTimeByMs > 0 && _maxStopTimeByMs < (System.currentTimeMillis()-start))
            {
                break;
            }
            
            try
            {
                // Backs off linearly: 0 ms after the first round, then 100, 200 and so on.
                Thread.sleep(i*100);
            }
            catch (InterruptedException e) {}
        }

        if (_threads.size()>0)
        {
            log.warn(_threads.size()+ " threads could not be stopped");
        }

        synchronized(_joinLock)
        {
            // Releases callers blocked in join.
            _joinLock.notifyAll();
        }
    }

    

    /**
     * 把一个任务交给线程池处理
     */
    public boolean dispatch(Runnable vJob)
    {
        // Returns false for a null job or a pool that is not running, without queuing anything.
        if (!isRunning()||vJob==null)
            return false;

        PoolThread thread=null;
    
        synchronized (_lock)
        {
            // Are there idle threads?
            int idle = _idleThreads.size();
            if (idle>0)
            {
                // Takes the idle thread added last, so recently active workers are reused first.
                thread = (PoolThread)_idleThreads.remove(idle-1);
            }
            else if (_threads.size()<_maxThreadsNum){
                // The new worker receives the job through its constructor, so thread stays null
                // and no hand-off follows.
                newThread(vJob);
            }
            else
            {
                if (_waitQueue.size()>_maxWaitQueued)
                {
                    log.warn(_pname + " no more threads or queue slots are available");
                    return false;
                }
                else
                {
                    _waitQueue.add(vJob);
                }
            }

            // If we had an idle thread, dispatch. Handing over under _lock means a thread that
            // decided to exit finds the job once its finally block takes _lock.
            if (thread!=null)
                thread.dispatch(vJob);
        }

        return true;
        
    }
    
    /*-------------------------------------------------------------------*/
    /**
     * 返回线程池运行状态信息
     */
    public String getInformation()
    {
        final int sizeQueue = this.getQueueSize();
        final int sizeMax = this.getMaxThreads();
        final int sizeMin = this.getMinThreads();
        int sizeWorkThread = this.getThreads();
            // The reported worker count is raised to the minimum when lower; for example, 0 live
            // threads with a minimum of 1 reports 1.
            sizeWorkThread = sizeWorkThread < sizeMin ? sizeMin : sizeWorkThread;
    
        StringBuilder ss = new StringBuilder("QueueSize:").append(sizeQueue);
                      ss.append("; Work thread:").append(sizeWorkThread);
                      ss.append("; Max  thread:").append(sizeMax);
                      ss.append("; Min  thread:").append(sizeMin);
            
        return ss.toString();
    }
    
   

    
 
    private int _minThreadsNum = 1;
    private int _maxThreadsNum = 255;
    private int _lowThreads = 0;
    private int _priority = Thread.NORM_PRIORITY;
    private boolean _daemon;
	private int _maxStopTimeByMs = 60000;
	private int _maxIdleTimeByMs = 60000;
    /**
     * With 0, any idle thread counts toward shrinking while the pool is above its minimum.
     */
    private int _shrinkAt = 0;
    private Set<Runnable> _threads;
    private List<Runnable> _idleThreads;
    private List<Runnable> _waitQueue;
    
    /**
     * Guards _idleThreads and _waitQueue in dispatch and the worker loop.
     */
    private final Object _lock = new Object();
    private final Object _joinLock = new Object();
    /**
     * Guards _threads during creation, removal and the interrupt sweep in doStop.
     */
    private final Object _threadsLock = new Object();
 
	private int _maxWaitQueued = Integer.MAX_VALUE;

    /**
     * Time of the last worker exit by shrinking, shared by all workers.
     */
    private long _lastShrink;
    private String _pname;
    private int _id;
    
    /**
     * Static counter that numbers default pool names.
     */
    private static int __pid=0;
}
