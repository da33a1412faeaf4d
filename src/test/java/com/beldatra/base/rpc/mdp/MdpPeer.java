package com.beldatra.base.rpc.mdp;

import com.beldatra.base.rpc.mrb.MRBServiceManager;
import com.beldatra.base.rpc.msg.MSG;
import com.beldatra.external.dsf.base.rpc.mrb.MRB;
import com.beldatra.stub.mdp.MdpServer;

import imap.iMAPcommon.StringSeqHolder;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

/**
 * The other process on the bus for the tests (procID 201): MRB handler at pid 200 (named
 * SystemService on the bus), raw IMDPHandle at pid 202, MSG listener for command 5. Prints what
 * reaches it; ends when its standard input closes.
 */
public class MdpPeer {
	public static final int PEER = 201, MRB_PID = 200, RAW_PID = 202, CALLER = 301;

	public static void main(String[] args) throws Exception {
		System.setProperty("procID", "" + PEER);
		MRB.setDefault(MRB.createInstance(args[0]));
		MSG.setDefault(MSG.createInstance(args[0]));
		MRBServiceManager.instance().register(MRB_PID, (cmd, ctx) -> {
			ctx.setOutParameterLength(1);
			if (cmd == 98027) {
				StringSeqHolder ips = new StringSeqHolder();
				ips.value = new String[] { "10.1.1.1", "10.1.1.2" };
				ctx.returnResultParameter(new IntHolder(0));
				ctx.returnOutParameter(0, ips);
				return;
			}
			StringHolder s = new StringHolder();
			IntHolder n = new IntHolder();
			ctx.get(0, s);
			ctx.get(1, n);
			ctx.returnResultParameter(new IntHolder(n.value * 2));
			ctx.returnOutParameter(0, new StringHolder(s.value.toUpperCase()));
		});
		new ServiceManager().register(MRB.getDefault().mdp, RAW_PID, (cmd, data) -> new StringBuilder(new String(data)).reverse().toString().getBytes());
		MSG.getDefault().registerMSGListener(5, m -> System.out.println("MSG " + m.getHeader().cmdCode + " " + new String(m.getMessage())));
		System.out.println("ready");
		while (System.in.read() != -1) {
		}
		System.exit(0);
	}

	public MdpServer bus;
	public Process process;
	public BufferedReader out;

	/**
	 * A bus on an ephemeral port naming SystemService at MRB_PID, the peer started on it, and this
	 * JVM's procID set to CALLER and an MRB made, as in a DS with imap.rpc.mdp set (MRB sets the
	 * CDR flag on the process-wide MDP client).
	 */
	public static MdpPeer start() throws Exception {
		MdpPeer f = new MdpPeer();
		f.bus = new MdpServer(0, "SystemService=" + MRB_PID);
		f.process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				MdpPeer.class.getName(), f.url()).redirectErrorStream(true).start();
		f.out = new BufferedReader(new InputStreamReader(f.process.getInputStream()));
		f.waitFor("ready");
		System.setProperty("procID", "" + CALLER);
		MRB.createInstance(f.url());
		return f;
	}

	public String url() {
		return "mdp://127.0.0.1:" + bus.getPort();
	}

	/**
	 * The first line of the peer's output that starts with prefix, waited for up to 20 s.
	 */
	public String waitFor(String prefix) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			while (out.ready()) {
				String l = out.readLine();
				if (l.startsWith(prefix)) {
					return l;
				}
			}
		}
		throw new IllegalStateException("peer printed no " + prefix);
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor();
		MDP.getSocketClient().close(url() + "/" + CALLER);
		bus.close();
		System.clearProperty("procID");
	}
}
