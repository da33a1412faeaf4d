/*
 * Starts one named instance. The instance name comes from the first argument (default "default"),
 * and the home is the canonical form of imap.home (default the working directory). The launcher
 * takes the instance lock, sets the system properties the framework reads at startup, and starts
 * Equinox with a console.
 */
package com.beldatra.base.launcher;

import java.io.File;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts a DS instance: java -Dimap.home=&lt;home&gt; com.beldatra.base.launcher.Launcher [instance]
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		String instance = args.length > 0 ? args[0] : "default";
		String home = new File(System.getProperty("imap.home", ".")).getCanonicalPath();
		// The lock is taken before any property is set, so a second launch of the same instance
		// exits with status 1 and changes nothing.
		if (!BaseUtil.getInstance().getWriteLock(home, instance)) {
			System.err.println("DS instance '" + instance + "' is already running.");
			System.exit(1);
		}
		System.setProperty("imap.home", home);
		System.setProperty("imap.config", instance);
		System.setProperty("osgi.configuration.area", new File(home, "var/" + instance).toURI().toString());
		System.setProperty("osgi.bundles", "reference:file:" + home + "/bundles/com.beldatra.base.framework/@start");
		System.setProperty("osgi.parentClassloader", "app");
		System.setProperty("org.osgi.framework.bootdelegation", "*");
		System.setProperty("osgi.console.blockOnReady", "true");
		EclipseStarter.startup(new String[] { "-console", "-clean" }, null);
	}
}
