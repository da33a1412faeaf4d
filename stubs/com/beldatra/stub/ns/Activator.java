/* Stand-in for the naming server's bundle, outside code that can't be had here (see the class comment). */
package com.beldatra.stub.ns;

import com.beldatra.base.rpc.RpcRegister;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Stand-in bundle for the naming server (outside code that can't be had): listed after the rpc
 * bundle in imap.bundles, it serves NamingServer at /naming and
 * EventServer at /imap/event in this DS.
 */
public class Activator implements BundleActivator {
	public void start(BundleContext context) throws Exception {
		RpcRegister.add(NamingServer.class);
		RpcRegister.add(EventServer.class);
	}

	public void stop(BundleContext context) throws Exception {
		RpcRegister.remove(EventServer.class);
		RpcRegister.remove(NamingServer.class);
	}
}
