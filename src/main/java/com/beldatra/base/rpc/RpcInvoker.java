/*
 * Runs RPC requests on a shared thread pool, either a single request in-process with a timeout or
 * a batch of remote requests in parallel. startPool creates the pool lazily unless setThreadPool
 * supplied one. close shuts the pool down, so the next call builds a fresh one. invokeLocally
 * waits at most the request's timeout and unwraps the task's failure into the error types callers
 * expect. invokeGroup waits for every request and wraps the futures in an RpcResponseGroup.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.framework.AppError;
import com.beldatra.external.dsf.base.rpc.RpcError;
import com.beldatra.external.dsf.base.rpc.RpcErrorTimeout;
import com.beldatra.external.dsf.base.rpc.RpcRequest;
import com.beldatra.external.dsf.base.rpc.RpcResponse;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcInvoker {
    private static Log log = LogFactory.getLog(RpcInvoker.class);

    private static final int DEF_POOL_SIZE = 100;

    private ExecutorService pool = null;
    public static final RpcInvoker instance = new RpcInvoker();

    void setThreadPool(ExecutorService executor) {
        pool = executor;
    }

    public synchronized void close() {
        if (pool != null) {
            pool.shutdown();
            pool = null;
        }
    }

    protected synchronized void startPool() {
        if (pool == null) {
            // A core size of 0 with a SynchronousQueue creates a thread per task, up to 100, and
            // idle threads end after 60 seconds. A 101st concurrent task is rejected with
            // RejectedExecutionException instead of being queued.
            pool = new ThreadPoolExecutor(0, DEF_POOL_SIZE, 60L,
                    TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
    }

    public RpcResponse invokeLocally(RpcRequest request) throws Exception {
        // Checked without the lock, but startPool checks again under it, so concurrent first calls
        // create only one pool.
        if (pool == null) {
            startPool();
        }

        Future<RpcResponse> future = pool.submit(new LocalCaller(request));

        try {
            // The timeout is in milliseconds. When it elapses, RpcErrorTimeout is thrown but the
            // task is not cancelled and keeps running.
            return future.get(request.getTimeout(),
                    TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new RpcErrorTimeout();
        } catch (ExecutionException ee) {
            // Reflective calls wrap the handler's exception in InvocationTargetException, so its
            // cause is the real failure. OutOfMemoryError, AppError and RpcError are rethrown
            // unchanged, and anything else is wrapped in a new RpcError.
            if (ee.getCause() instanceof InvocationTargetException) {
                if (ee.getCause().getCause() instanceof OutOfMemoryError) {
                    throw (OutOfMemoryError) ee.getCause().getCause();
                }

                if (ee.getCause().getCause() instanceof AppError) {
                    throw (AppError) ee.getCause().getCause();
                }

                if (ee.getCause().getCause() instanceof RpcError) {
                    throw (RpcError) ee.getCause().getCause();
                }

                throw new RpcError(ee.getCause().getCause());
            } else if (ee.getCause() instanceof RpcError) {
                throw (RpcError) ee.getCause();
            } else {
                throw new RpcError(ee.getCause());
            }
        }
    }

    RpcResponseGroup invokeGroup(List<RpcRequest> requests) throws Exception {
        if (pool == null) {
            startPool();
        }

        Collection<Callable<RpcResponse>> tasks = new ArrayList<Callable<RpcResponse>>();
        for (RpcRequest request : requests) {
            tasks.add(new RpcCaller(request));
        }

        // invokeAll blocks with no timeout until every request finishes. Each future then holds
        // either a response or that request's exception.
        List<Future<RpcResponse>> results = pool.invokeAll(tasks);

        return new RpcResponseGroup(results);
    }

    private static class RpcCaller implements Callable<RpcResponse> {
        RpcRequest request;

        RpcCaller(RpcRequest request) {
            this.request = request;
        }

        public RpcResponse call() throws Exception {
            // Remote invocation, unlike LocalCaller, which calls invokeLocally.
            return request.invoke();
        }
    }

    private class LocalCaller implements Callable<RpcResponse> {
        RpcRequest request;

        LocalCaller(RpcRequest request) {
            this.request = request;
        }

        public RpcResponse call() throws Exception {
            return request.invokeLocally();
        }
    }
}
