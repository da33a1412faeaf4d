/*
 * Tests thread-pool supervision. The first test starts a DS in a child process with a bundle,
 * Blocker, that occupies the single thread pool for 60 s; with a 2 s pool timeout, the DS is
 * expected to stop itself and exit with 0. The second test checks that shutdowAll leaves none of
 * six queued pools running.
 */
package com.beldatra.base.rpc.nio;

import static com.beldatra.base.launcher.LauncherTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ThreadPoolWatchdogTest {

	/** Test bundle: keeps the single thread pool busy, so its health check never runs. */
	public static class Blocker implements BundleActivator {
		public void start(BundleContext context) {
			ThreadPoolManager.getInstance().getSingleThreadPool().execute(new Runnable() {
				public void run() {
					try {
						// A 60 s sleep far exceeds poolTimeout=2, so the watchdog must act long
						// before this task finishes.
						Thread.sleep(60000);
					} catch (InterruptedException e) {
					}
				}
			});
		}

		public void stop(BundleContext context) {
		}
	}

	@Test
	public void blockedPoolStopsTheDs() throws Exception {
		// The home directory gets the RPC bundle and the blocking bundle, a loopback connector on
		// a free port, a 2 s pool timeout and a 500 check interval.
		File home = home("imap.bundles=com.beldatra.base.rpc,h11.block\nimap.rpc.connectors=tcp://127.0.0.1:" + freePort()
				+ "\nimap.watchdog.poolTimeout=2\nimap.watchdog.checkInterval=500\n");
		bundle(home, "h11.block", Blocker.class.getName());
		Process ds = start(home, "test");
		String out = talk(ds);
		// An exit value of 0, together with the stop messages below, shows the DS shut down in
		// order rather than crashing.
		assertEquals(0, ds.exitValue());
		assertTrue(out, out.contains("RPC Server started!"));
		assertTrue(out, out.contains("Set the framework stopping status to true"));
		assertTrue(out, out.contains("framework stopped!"));
	}

	@Test
	public void shutdownStopsEveryQueuedPool() throws Exception {
		ThreadPoolManager m = ThreadPoolManager.getInstance();
		// The pools are taken before shutdown so that each one's state can be checked afterwards.
		QueuedThreadPool[] pools = { m.getWriteThreadPool(), m.getAcceptThreadPool(), m.getMrbServerTaskThreadPool(),
				m.getMSGTaskThreadPool(), m.getAssistPoolLogin(), m.getAssistPoolAlarm() };
		m.shutdowAll();
		for (QueuedThreadPool pool : pools)
			assertFalse(pool.getName(), pool.isRunning());
	}
}
