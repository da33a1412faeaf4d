package com.beldatra.base.framework.watchdog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.beldatra.base.framework.monitor.ThreadCheckManager;
import com.beldatra.base.framework.monitor.ThreadChecker;

import org.junit.Test;

public class WatchDogTest {

	/** On a JVM without a "perm" pool the checks after the memory check still run each interval. */
	@Test
	public void checksRunOnJvmWithoutPermPool() throws Exception {
		final int[] calls = { 0 };
		ThreadChecker checker = new ThreadChecker() {
			public boolean check() {
				calls[0]++;
				return false;
			}

			public String getThreadName() {
				return "h11";
			}
		};
		System.setProperty(Config.CHECK_INTERVAL_KEY, "100");
		ThreadCheckManager.getInstance().registerChecker(checker);
		WatchDog dog = new WatchDog();
		try {
			dog.start();
			Thread.sleep(450);
		} finally {
			dog.stop();
			ThreadCheckManager.getInstance().unregisterChecker(checker);
			System.clearProperty(Config.CHECK_INTERVAL_KEY);
		}
		assertTrue(calls[0] > 0);
		assertNotNull(System.clearProperty("memory.old.used.percent"));
	}

	/** Metaspace has no maximum (-1) unless one is set, so it never runs short. */
	@Test
	public void poolWithoutMaximumIsNeverShort() {
		MXBeanCheck check = new MXBeanCheck("metaspace", Config.PERM_GEN_MEMORY_LIMIT);
		check.checkError();
		assertFalse(check.checkError());
	}
}
