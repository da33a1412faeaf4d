package com.beldatra.base.rpc.nio;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names every thread prefix-number, e.g. "@RP-3", so the watchdog can find a pool's threads by
 * the prefix.
 */
public class DefaultThreadFactory implements ThreadFactory {
	private final String namePrefix;
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public DefaultThreadFactory(String prefix) {
		this.namePrefix = prefix;
	}

	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
		if (t.isDaemon()) {
			t.setDaemon(false);
		}
		if (t.getPriority() != Thread.NORM_PRIORITY) {
			t.setPriority(Thread.NORM_PRIORITY);
		}
		return t;
	}

	public String getNamePrefix() {
		return namePrefix;
	}
}
