/*
 * Starts an instance with procID 111 that connects to an in-process MdpServer, polls it until it
 * answers message 21, then sends 9 and waits for it to exit with code 0. The var/test OSGi state
 * folder must exist while the instance runs, and both it and the lock file must be gone after
 * exit.
 */
package com.beldatra.base.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldatra.external.dsf.base.rpc.mrb.CdrResponse;
import com.beldatra.stub.mdp.MdpServer;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A DS with imap.rpc.mdp set, driven by the bus: 21 (query state) and 9 (exit) reach its own MRB
 * handler, and 9 stops it through StopDsThread.
 */
public class MdpExitTest {

	@Test
	public void queryStateAnswersZeroAndExitStopsTheDs() throws Exception {
		MdpServer bus = new MdpServer(0);
		try {
			File home = LauncherTest.home("imap.bundles=com.beldatra.base.rpc\nimap.rpc.connectors=tcp://127.0.0.1:" + LauncherTest.freePort() + ",tcp://127.0.0.1:" + LauncherTest.freePort()
					+ "\nimap.rpc.mdp=mdp://127.0.0.1:" + bus.getPort() + "\nprocID=111\n");
			final Process ds = LauncherTest.start(home, "test");
			// talk blocks until the child exits, so it runs on its own thread and out.get collects
			// the log after the exit message.
			FutureTask<String> out = new FutureTask<String>(() -> LauncherTest.talk(ds));
			new Thread(out).start();
			byte[] state = null;
			// Up to 60 tries half a second apart; a null reply means the instance is not answering
			// yet.
			for (int i = 0; i < 60 && state == null; i++) {
				Thread.sleep(500);
				state = bus.send(21, 111, 5000);
			}
			assertEquals(0, state[23]);
			assertEquals(0, new CdrResponse(Arrays.copyOfRange(state, 43, state.length)).getErrorCode());
			assertTrue(new File(home, "var/test/org.eclipse.osgi").exists());

			assertTrue(bus.send(9, 111, 5000) != null);
			String log = out.get(60, TimeUnit.SECONDS);
			assertEquals(log, 0, ds.exitValue());
			assertTrue(log, log.contains("RPC Server stopped!") && log.contains("framework stopped!"));
			assertFalse(new File(home, "var/test/org.eclipse.osgi").exists());
			assertFalse(new File(home, "var/test/.lock").exists());
		} finally {
			bus.close();
		}
	}
}
