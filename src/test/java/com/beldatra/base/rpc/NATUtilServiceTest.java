/*
 * Starts an MdpPeer, registers NATUtilService and calls getIPAddressArray through the default MRB
 * twice. The first call is made with the peer running and the second after its process is killed.
 * Both calls must return the same two addresses, so the second answer comes from the last good
 * one.
 */
package com.beldatra.base.rpc;

import static org.junit.Assert.assertArrayEquals;

import com.beldatra.base.rpc.mdp.MdpPeer;
import com.beldatra.external.dsf.base.rpc.RpcRequest;
import com.beldatra.external.dsf.base.rpc.mrb.MRB;

import org.junit.Test;

public class NATUtilServiceTest {

	@Test
	public void answersThePeersAddressesAndTheLastGoodOnesWhenItIsGone() throws Exception {
		MdpPeer peer = MdpPeer.start();
		RpcRegister.add(NATUtilService.class);
		try {
			MRB.setDefault(MRB.createInstance(peer.url()));
			MRB.getDefault().setTimeout(5000);
			String[] ips = { "10.1.1.1", "10.1.1.2" };
			String url = "/naming/natService/getIPAddressArray";
			assertArrayEquals(ips, RpcRequest.create(url).invoke().getMessage().getStringArray("content"));
			peer.process.destroy();
			peer.process.waitFor();
			assertArrayEquals(ips, RpcRequest.create(url).invoke().getMessage().getStringArray("content"));
		} finally {
			RpcRegister.remove(NATUtilService.class);
			MRB.setDefault(null);
			peer.stop();
		}
	}
}
