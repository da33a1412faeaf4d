package com.beldatra.base.rpc.nio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each key gets its own single-thread executor, so tasks for one key run in submission order.
 */
public class SingleDispatcher<Key> {

	private Map<Key, ExecutorService> manager = new ConcurrentHashMap<Key, ExecutorService>();

	public synchronized void dispatch(Key key, Runnable runnable) {

		if (!manager.containsKey(key)) {
			ExecutorService threadpool = Executors.newSingleThreadExecutor();
			manager.put(key, threadpool);
		}
		ExecutorService threadpool = manager.get(key);
		threadpool.execute(runnable);
	}

	/**
	 * The executor is shut down once its queued tasks have run. A later dispatch for the key
	 * creates a fresh one.
	 */
	public synchronized void remove(Key key) {
		ExecutorService threadpool = manager.remove(key);
		if (threadpool != null) {
			threadpool.shutdown();
		}
	}

}
