package com.beldatra.base.rpc.mdp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MDPTest {

	@Test
	public void bytesReachTheIMDPHandleOfAnotherProcess() throws Exception {
		MdpPeer peer = MdpPeer.start();
		try {
			MDP mdp = MDP.createInstance(peer.url());
			mdp.setTimeout(10000);
			assertEquals("cba", new String(mdp.invoke(MdpPeer.RAW_PID, 0, 1, "abc".getBytes())));
		} finally {
			peer.stop();
		}
	}
}
