/*
 * Holds a target object and one of its methods, and calls that method reflectively with each RPC
 * event. handleEvent never lets a failure escape: an exception thrown inside the method is
 * unwrapped and logged, and any other reflection failure is logged as is. The enableCancel flag is
 * only stored here; the proxy copies it to decide whether to drop a backlog.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.RpcEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RPC事件处理器，通过反射调用事件处理方法
 */
class RpcEventHandler
{
    private static Log log = LogFactory.getLog(RpcEventHandler.class);

    /**
     * 事件处理类实例
     */
    Object service;

    /**
     * 事件处理方法
     */
    Method method;

    /**
     * 是否允许取消积压的事件
     */
    boolean enableCancel = false;

    /**
     * 构造函数
     * @param service 调用方法的类实例
     * @param method 调用方法
     */
    RpcEventHandler(final Object service, final Method method)
    {
        this(service, method, false);
    }

    /**
     * 构造函数
     * @param service 调用方法的类实例
     * @param method 调用方法
     * @param enableCancel 一个bool值，是否允许取消积压的事件
     */
    RpcEventHandler(final Object service, final Method method, final boolean enableCancel)
    {
        this.service = service;
        this.method = method;
        this.enableCancel = enableCancel;
    }

    /**
     * 获取handler名称
     * @return handler名称
     */
    public String getName()
    {
        // Class text and method name are joined with no separator; for example, "class a.B" and
        // "onEvent" give "class a.BonEvent".
        return service.getClass() + method.getName();
    }

    /**
     * 处理推送过来的调用函数的参数
     * @param event event参数
     */
    void handleEvent(final RpcEvent event)
    {
        try
        {
            method.invoke(service, event);
        }
        catch (InvocationTargetException ite)
        {
            log.error("invoke handle event method failed", ite.getTargetException()); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            log.error("invoke handle event method failed", e); //$NON-NLS-1$
        }
    }
}
