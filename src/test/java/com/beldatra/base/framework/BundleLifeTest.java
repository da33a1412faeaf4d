/*
 * Runs a DS in a separate process from a generated home, with test bundles whose activator is
 * Probe. Commands are sent to its console, and the test asserts on the console output and on files
 * written under the home. One test covers agent dumps, the startup report, stopping on
 * OutOfMemoryError and KPI tables. The other covers bundle lists, the load check, reload after a
 * change, locale resources and a failing first start.
 */
package com.beldatra.base.framework;

import static com.beldatra.base.launcher.LauncherTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldatra.base.framework.monitor.AgentManager;
import com.beldatra.base.framework.monitor.DataCollectAgent;
import com.beldatra.base.framework.monitor.Kpi;
import com.beldatra.base.framework.monitor.KpiManagement;
import com.beldatra.base.framework.monitor.ObjectDumpUtil;
import com.beldatra.external.dsf.base.framework.LocaleResource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.junit.Test;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Monitoring and bundle life of a running DS, with test bundles whose activator is Probe.
 */
public class BundleLifeTest {

	/**
	 * Activator for every test bundle; it also registers itself as a console command provider, so
	 * its underscore-prefixed methods become the commands h11reload and h11oom.
	 */
	public static class Probe implements BundleActivator, CommandProvider {
		static boolean failed;

		public void start(BundleContext context) throws Exception {
			String name = context.getBundle().getSymbolicName();
			System.out.println("h11 activator " + name);
			// The assignment inside the condition sets the static flag, so only the first start of
			// h11.flaky throws; a later start passes.
			if (name.equals("h11.flaky") && !failed && (failed = true)) {
				throw new Exception("first start fails");
			}
			// Only h11.gate installs a load check that refuses h11.denied.
			if (name.equals("h11.gate")) {
				Framework.setLoadCheck(new LoadCheck() {
					public boolean check(String symbolicName) {
						return !symbolicName.equals("h11.denied");
					}
				});
			}
			AgentManager.getInstance().RegisterDataAgent("h11agent", new DataCollectAgent() {
				public String dump(OutputStream os) {
					return ObjectDumpUtil.dumpData(os, "h11 data");
				}
			});
			// Only bundles with a res directory read the key hello from the msg resource; h11.a is
			// given one in zh_CN.
			if (new File(Framework.getBundleDir(), name + "/res").exists()) {
				System.out.println("h11 res " + new LocaleResource(context, "msg").getResourceValue("hello"));
			}
			context.registerService(CommandProvider.class.getName(), this, null);
			System.out.println("h11 start " + name);
		}

		public void stop(BundleContext context) {
		}

		public void _h11reload(CommandInterpreter ci) {
			StatusInfoUtil.reload();
		}

		/**
		 * The error is thrown in a fresh thread, so the test can check that an uncaught
		 * OutOfMemoryError stops the framework with exit value 0.
		 */
		public void _h11oom(CommandInterpreter ci) {
			new Thread() {
				public void run() {
					throw new OutOfMemoryError("h11");
				}
			}.start();
		}

		public String getHelp() {
			return "";
		}
	}

	@Test
	public void dumpsAgentDataReportsStartAndStopsOnOutOfMemory() throws Exception {
		// The bundle list directory nolists does not exist, and the test expects the startup
		// report to say so.
		File home = home("imap.bundles=h11.agent\nimap.bundlelist.directory=nolists\n");
		bundle(home, "h11.agent", Probe.class.getName());
		Process ds = start(home, "test");
		String out = talk(ds, "listDump", "dumpData h11agent out", "h11oom");
		assertEquals(0, ds.exitValue());
		assertTrue(out, out.contains("DS Start Information") && out.contains("bundle list directory nolists doesn't exist."));
		assertTrue(out, out.contains("h11agent;") && out.contains("result:success"));
		// dumpData with the name out is expected to write exactly one non-empty file whose name
		// starts with out_, under the dump directory of the instance test.
		File[] dumps = new File(home, "var/com.beldatra.base.framework.monitor/dump/test").listFiles();
		assertTrue(dumps.length == 1 && dumps[0].getName().startsWith("out_") && dumps[0].length() > 0);
		assertTrue(out, out.contains("Set the framework stopping status to true") && out.contains("framework stopped!"));

		KpiManagement kpis = KpiManagement.getInstance();
		kpis.registerKpi("H11", Kpi.createKpi("Hits", "3", Kpi.TYPE_STRING, "hit count"));
		kpis.registerKpi("h11", new Kpi("Bad") {
			public String getKpiValue() {
				throw new IllegalStateException();
			}

			public String getDescription() {
				return "broken";
			}
		});
		// Hits was registered under H11 and Bad under h11, and both must appear, so group names
		// are expected to match regardless of case. A KPI whose value getter throws is shown as
		// Exception.
		String html = kpis.getKpiInformation("h11");
		assertTrue(html, html.contains("<td>Hits<td>3<td>hit count") && html.contains("<td>Bad<td>Exception<td>broken"));
	}

	@Test
	public void bundleListsGateReloadAutoUpdateAndLocale() throws Exception {
		File home = home("imap.bundles=h11.gate\nimap.language=zh_CN\nimap.framework.autoupdate=true\n");
		Files.write(new File(home, "cfg/test.instance").toPath(), ("imap.bundlelist.directory=" + home + "/lists\n").getBytes(),
				StandardOpenOption.APPEND);
		new File(home, "lists").mkdirs();
		// h11.gate is listed both here and in the instance file, which should produce the
		// duplicate warning.
		Files.write(new File(home, "lists/10_b.bundlelist").toPath(),
				"imap.bundles=h11.gate,h11.b,h11.flaky@optional,h11.denied@optional".getBytes());
		Files.write(new File(home, "lists/2_a.bundlelist").toPath(), "imap.bundles=h11.a".getBytes());
		for (String name : new String[] { "h11.gate", "h11.b", "h11.flaky", "h11.denied" }) {
			bundle(home, name, Probe.class.getName());
		}
		File a = bundle(home, "h11.a", Probe.class.getName());
		new File(a, "res/zh_CN").mkdirs();
		Files.write(new File(a, "res/zh_CN/msg.properties").toPath(), "\ufeffhello=Hallo\n".getBytes("UTF-8"));
		Process ds = start(home, "test");
		// Waits before touching h11.a, so that autoupdate sees the new file as a change made after
		// startup.
		Thread.sleep(5000);
		new File(a, "changed").createNewFile();
		String out = talk(ds, "h11reload", "close");
		assertTrue(out, out.contains("Duplicate bundle configured:- h11.gate"));
		int a1 = out.indexOf("h11 start h11.a"), b = out.indexOf("h11 start h11.b");
		// 2_a must start before 10_b; ordering by text would put 10_b first, so the number prefix
		// is compared as a number.
		assertTrue(out, a1 > 0 && b > a1 && out.indexOf("All bundle started", a1) < b);
		assertTrue(out, out.indexOf("h11 start h11.a", b) > b);
		assertTrue(out, out.contains("h11 res Hallo"));
		assertTrue(out, out.contains("lincense check failed for bundle: h11.denied"));
		assertTrue(out, out.contains("lincense check failed for reloading bundle: h11.denied"));
		// h11.flaky is optional, so its failed first start does not stop the run, and it is
		// started again later.
		assertTrue(out, out.indexOf("h11 start h11.flaky") > out.indexOf("first start fails"));
		assertTrue(out, out.contains("framework stopped!"));
		// Text that is not encrypted is expected to come back unchanged.
		assertEquals("plain", ResUtil.decrypt("plain"));
	}
}
