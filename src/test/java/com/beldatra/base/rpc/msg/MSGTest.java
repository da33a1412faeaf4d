/*
 * Sends a command-5 message with body "hello" through MSG to the peer process. The peer's listener
 * prints "MSG <cmd> <text>", and the test waits for that line rather than for a reply.
 */
package com.beldatra.base.rpc.msg;

import static org.junit.Assert.assertEquals;

import com.beldatra.base.rpc.mdp.MdpPeer;

import org.junit.Test;

public class MSGTest {

	@Test
	public void structureReachesTheListenerOfAnotherProcess() throws Exception {
		MdpPeer peer = MdpPeer.start();
		try {
			MSG msg = MSG.createInstance(peer.url());
			msg.setTimeout(3000);
			try {
				// The encoder callback writes the body; PEER is the target process ID and 5 is the
				// command the peer listens for.
				msg.invoke(MdpPeer.PEER, 0, 5, enc -> enc.writeBytes("hello"));
			} catch (Exception noReply) {
				// a listener answers nothing
			}
			assertEquals("MSG 5 hello", peer.waitFor("MSG"));
		} finally {
			peer.stop();
		}
	}
}
