/*
 * OSGi bundle activator that brings the RPC server up when the bundle starts and down when it
 * stops. start adds a StartListener for services registered under the Framework class name, and
 * also as a framework listener when imap.framework.autoupdate is "true". It then registers a
 * console CommandProvider, starts the RpcServer singleton, may start a ThreadPoolWatchdog, and
 * records the maximum client count. stop removes two services from RpcRegister, stops the same
 * server, and stops the watchdog only if start created one.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.framework.FrameInformationManager;
import com.beldatra.base.rpc.nio.ThreadPoolWatchdog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	private static Log log = LogFactory.getLog(Activator.class);

	public final static String moduleName = "DSF";

	private ThreadPoolWatchdog threadDog;

	public static final String FrameParameter_ListeningPorts = "Listening Ports";
	public static final String FrameParameter_MaxClientCount = "MaxClientCount";
	public static final String FrameParameter_SSL_HTTP = "HTTP SSL";
	public static final String FrameParameter_SSL_TCP = "TCP SSL";

	public void start(BundleContext context) throws Exception {

		StartListener listener = new StartListener();
		context.addServiceListener(listener, "(objectClass="
				+ "com.beldatra.base.framework.Framework)");

		CommandProvider c = new CommandProviderEx();
		context.registerService(CommandProvider.class.getName(), c, null);

		if ("true".equals(System.getProperty("imap.framework.autoupdate"))) {
			context.addFrameworkListener(listener);
		}

		RpcServer server = RpcServer.getInstance();
		server.doStart();

		// The watchdog runs when the property is absent or reads "true", case ignored by
		// Boolean.getBoolean; any other value leaves threadDog null.
		if (System.getProperty("enableThreadPoolWatchdog") == null
				|| Boolean.getBoolean("enableThreadPoolWatchdog")) {

			threadDog = new ThreadPoolWatchdog();
			threadDog.start();
		}

		FrameInformationManager.getInstance().record(FrameParameter_MaxClientCount,
				RpcUtil.getMaxClientCount());

		log.warn("RPC Server started!");
	}

	public void stop(BundleContext context) throws Exception {
		RpcRegister.remove(NATUtilService.class);
		RpcRegister.remove(KpiManagementService.class);

		RpcServer server = RpcServer.getInstance();
		server.doStop();

		if (threadDog != null) {
			threadDog.stop();
		}
		log.warn("RPC Server stopped!");
	}
}
