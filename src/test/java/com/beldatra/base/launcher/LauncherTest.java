/*
 * Launches DS instances with Launcher in child JVMs on the test's class path, from temporary homes
 * built by home and bundle, and checks their output, ports and exit codes. home, bundle, start,
 * talk and freePort are public static so other launcher tests reuse them. talk returns only when
 * the child's output ends, so the instance must stop on its own or through a command such as
 * close.
 */
package com.beldatra.base.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldatra.base.framework.BundleLifeTest.Probe;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.junit.Test;

/**
 * Starts DS instances as the start script does, in their own JVMs, from a home made for the test.
 */
public class LauncherTest {

	/**
	 * Copies the framework and rpc manifests from the working directory's bundles folder, so tests
	 * run from the project root; instanceKeys become cfg/test.instance.
	 */
	public static File home(String instanceKeys) throws Exception {
		File home = Files.createTempDirectory("dshome").toFile();
		for (String name : new String[] { "com.beldatra.base.framework", "com.beldatra.base.rpc" }) {
			File bundle = new File(home, "bundles/" + name + "/META-INF");
			bundle.mkdirs();
			Files.copy(Paths.get("bundles/" + name + "/META-INF/MANIFEST.MF"), new File(bundle, "MANIFEST.MF").toPath());
		}
		new File(home, "cfg").mkdirs();
		Files.write(new File(home, "cfg/test.instance").toPath(), instanceKeys.getBytes());
		return home;
	}

	/** A test bundle: a folder with only a manifest (classes come from the class path); activator may be null. */
	public static File bundle(File home, String name, String activator) throws Exception {
		File dir = new File(home, "bundles/" + name + "/META-INF");
		dir.mkdirs();
		Files.write(new File(dir, "MANIFEST.MF").toPath(), ("Bundle-ManifestVersion: 2\nBundle-SymbolicName: " + name
				+ "\nBundle-Version: 1.0.0\n" + (activator == null ? "" : "Bundle-Activator: " + activator + "\n")).getBytes());
		// Returns the bundle folder, the parent of META-INF.
		return dir.getParentFile();
	}

	public static Process start(File home, String instance) throws Exception {
		return builder(home, instance).redirectErrorStream(true).start();
	}

	static ProcessBuilder builder(File home, String instance) {
		// imap.home points the child at the temporary home, log4j reads the project's
		// cfg/log4j.properties by absolute path, and the instance name is Launcher's argument.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dimap.home=" + home, "-Dlog4j.configuration=file:" + new File("cfg/log4j.properties").getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), Launcher.class.getName(), instance);
	}

	public static String talk(Process p, String... commands) throws Exception {
		OutputStream in = p.getOutputStream();
		// Waits 4 s for startup before the first command and 700 ms after each command.
		Thread.sleep(4000);
		for (String c : commands) {
			in.write((c + "\n").getBytes());
			in.flush();
			Thread.sleep(700);
		}
		// With the \A delimiter, next returns the whole stream up to end of file, so this blocks
		// until the child closes its output.
		Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\A");
		String out = s.hasNext() ? s.next() : "";
		p.waitFor();
		return out;
	}

	public static int freePort() throws Exception {
		// Binding port 0 picks a free port, which is released at once so the child can bind it.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	@Test
	public void startsBundlesListensAnswersConsoleAndRefusesSecondStart() throws Exception {
		int http = freePort(), tcp = freePort();
		File home = home("imap.bundles=com.beldatra.base.rpc\nimap.rpc.connectors=http://127.0.0.1:" + http
				+ ",tcp://127.0.0.1:" + tcp + "\n");
		Process first = start(home, "test");
		Thread.sleep(5000);
		// Connecting to both ports shows the connectors are listening after the 5 s wait.
		new Socket("127.0.0.1", http).close();
		new Socket("127.0.0.1", tcp).close();
		Process second = start(home, "test");
		// A second start on the same home and instance must exit with 1 and say it is already
		// running.
		String refused = talk(second);
		assertEquals(1, second.exitValue());
		assertTrue(refused, refused.contains("already running"));

		String out = talk(first, "monitorHelp", "listDump", "dumpData", "dumprpc", "close");
		assertTrue(out, out.contains("framework started!"));
		assertTrue(out, out.contains("WatchDog Started!"));
		assertTrue(out, out.contains("All bundle started, system is ready."));
		assertTrue(out, out.contains("/naming/getConnectionInfor()  : com.beldatra.base.rpc.RpcNamingCache"));
		assertTrue(out, out.contains("------ Desktop Server Monitor Commamd ------"));
		// The dumpData usage line must appear at least twice in the output.
		assertTrue(out, out.indexOf("dumpData agentName filename") != out.lastIndexOf("dumpData agentName filename"));
		assertTrue(out, out.contains("framework stopped!"));
	}

	@Test
	public void startedWithStandardInputAtItsEndPromptsOnce() throws Exception {
		int tcp = freePort();
		File home = home("imap.bundles=com.beldatra.base.rpc\nimap.rpc.connectors=tcp://127.0.0.1:" + tcp + "\n");
		File log = new File(home, "ds.log");
		// Standard input is /dev/null, so the console sees end of input at once; the log must stay
		// under 100000 bytes and show the osgi> prompt at most once.
		Process ds = builder(home, "test").redirectInput(new File("/dev/null")).redirectOutput(log).redirectErrorStream(true).start();
		Thread.sleep(6000);
		new Socket("127.0.0.1", tcp).close();
		ds.destroy();
		assertTrue(log.length() + " bytes", log.length() < 100000);
		String out = new String(Files.readAllBytes(log.toPath()));
		assertEquals(out, out.indexOf("osgi>"), out.lastIndexOf("osgi>"));
	}

	@Test
	public void nextStartRunsOnlyTheListedBundles() throws Exception {
		// h11.flaky is listed with @optional and started through Probe. After the instance file is
		// rewritten to list only h14.new, the next run must start that bundle and not mention
		// h11.flaky, though both folders remain.
		File home = home("imap.bundles=h11.flaky@optional\n");
		bundle(home, "h11.flaky", Probe.class.getName());
		bundle(home, "h14.new", Probe.class.getName());
		assertTrue(talk(start(home, "test"), "close").contains("h11 activator h11.flaky"));
		Files.write(new File(home, "cfg/test.instance").toPath(), "imap.bundles=h14.new\n".getBytes());
		String out = talk(start(home, "test"), "close");
		assertTrue(out, out.contains("h11 start h14.new") && !out.contains("h11.flaky"));
	}
}
