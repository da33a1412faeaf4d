package com.beldatra.base.rpc;

import com.beldatra.base.framework.monitor.ThreadCheckManager;
import com.beldatra.base.framework.monitor.ThreadChecker;
import com.beldatra.base.rpc.nio.ThreadPoolManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 接收到一个EM事件后，会由接收这个事件的IEventHandler的代理类（RpcEventHandlerProxy）将这个事件的执行过程交给这个class托管， 由这个class线程通过线程池(eventThreadPool)中的一个线程执行代理类中的run方法。
 * 
 */
public class RpcEventDispatcher implements Runnable, ThreadChecker
{
    private static Log log = LogFactory.getLog(RpcEventDispatcher.class);

    /** 同步锁对象. */
    private final Object mutex = new Object();

    /** 分发线程是否运行.*/
    private Boolean running;

    /** 分发线程。 */
    private Thread selectThread;

    /** 线程池。 */
    private ThreadPoolExecutor eventThreadPool;

    /** 消息处理阻塞队列. */
    private LinkedBlockingQueue<RpcEventHandlerProxy> handlerProxys = new LinkedBlockingQueue<RpcEventHandlerProxy>();

    /** 分发器实例. */
    private static RpcEventDispatcher instance = null;


    /**
     * 获取类实例，首次调用时创建
     * @return 单子实例
     */
    static RpcEventDispatcher getInstance()
    {
        if (instance == null)
        {
            instance = new RpcEventDispatcher();
        }
        return instance;
    }

    /**
     * 无参数构造方法
     */
    private RpcEventDispatcher()
    {
        running = false;
    }

    /**
     * 获取线程状态
     * @return running
     */
    public boolean isRunning()
    {
        synchronized (mutex)
        {
            return running;
        }
    }

    /**
     * 初始化线程池，启动线程
     */
    public void start()
    {
        // A second start while running does nothing. The pool is fetched at each start; stop
        // shuts it down and drops it.
        synchronized (mutex)
        {
            if (running)
            {
                return;
            }
            running = true;
            if (eventThreadPool == null)
            {
                eventThreadPool = ThreadPoolManager.getInstance().getEventThreadPool();
            }
            selectThread = new Thread(this, "rpc_event_dispatcher"); //$NON-NLS-1$
            selectThread.start();

            ThreadCheckManager.getInstance().registerChecker(this);
        }
    }

    /**
     * 关闭线程和线程池
     */
    public void stop()
    {
        synchronized (mutex)
        {
            running = false;
        }
        if (eventThreadPool != null)
        {
            eventThreadPool.shutdown();
            eventThreadPool = null;
        }

        // Unregistered so the thread checker stops watching a dispatcher that was stopped on
        // purpose.
        ThreadCheckManager.getInstance().unregisterChecker(this);
    }

    /**
     * 往队列中放代理实体
     * @param proxy 事件处理代理类
     */
    void registerProxy(final RpcEventHandlerProxy proxy)
    {
        try
        {
            // On interrupt the proxy is not queued and only a log line remains.
            handlerProxys.put(proxy);
        }
        catch (InterruptedException e)
        {
            log.error("register event proxy failed"); //$NON-NLS-1$
        }
    }

    /**
     * 线程run方法
     */
    @Override
    public void run()
    {
        // A proxy is queued once each time it goes from idle to busy, and the pool thread then
        // drains its whole event list.
        while (running)
        {
            RpcEventHandlerProxy proxy = null;
            try
            {
                proxy =handlerProxys.take();
                eventThreadPool.execute(proxy);
            }
            catch (Exception e)
            {
                // Any failure, including a rejected execution, is logged and the loop carries on.
                // A proxy taken after stop is queued again for the thread of the next start.
                log.error("event dispatcher error", e); //$NON-NLS-1$
                if (proxy != null && !running)
                {
                    handlerProxys.offer(proxy);
                }
            }
        }

        // Reached only after stop has cleared running.
        log.fatal("This should never happen, thread will be terminated!"); //$NON-NLS-1$
    }

    @Override
    public boolean check()
    {
        // True means the dispatch thread has died. The thread exists only after start.
        return selectThread.getState() == Thread.State.TERMINATED;
    }

    @Override
    public String getThreadName()
    {
        return selectThread.getName();
    }
}
