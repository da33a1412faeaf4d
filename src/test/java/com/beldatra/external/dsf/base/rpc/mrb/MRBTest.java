/*
 * Calls the MRB handler in the peer process by pid, by bus name and asynchronously, and checks the
 * error codes. The peer's handler returns twice its int argument as the result and upper-cases its
 * string into output 0, so 21 gives 42 and "abc" gives "ABC". A call to a pid with no handler must
 * raise MDPError. A second test checks that null payloads count as empty.
 */
package com.beldatra.external.dsf.base.rpc.mrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.beldatra.base.rpc.mdp.MdpPeer;
import com.beldatra.external.dsf.base.rpc.mdp.IAsyncHandler;
import com.beldatra.external.dsf.base.rpc.mdp.MDPError;
import com.beldatra.external.dsf.base.rpc.mdp.MessageHeader;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

public class MRBTest {

	@Test
	public void callsByPidNameAndAsyncReachTheHandlerOfAnotherProcess() throws Exception {
		MdpPeer peer = MdpPeer.start();
		try {
			MRB mrb = MRB.createInstance(peer.url());
			mrb.setTimeout(10000);
			CdrResponse r = mrb.invoke(MdpPeer.MRB_PID, 0, 7, new StringHolder("abc"), new IntHolder(21));
			StringHolder out = new StringHolder();
			r.getOutput(0, out);
			assertEquals(42, r.getErrorCode());
			assertEquals("ABC", out.value);
			// "SystemService" is the bus name MdpPeer.start binds to MRB_PID, so doubling 2 gives
			// 4, with or without the extra null argument.
			assertEquals(4, mrb.invoke("SystemService", 7, new StringHolder("x"), new IntHolder(2)).getErrorCode());
			assertEquals(4, mrb.invoke("SystemService", 7, new StringHolder("x"), new IntHolder(2), null).getErrorCode());

			final BlockingQueue<byte[]> answer = new ArrayBlockingQueue<byte[]>(1);
			// Both callbacks put something on the queue, a body on success and an empty array on
			// error, so the bounded poll always gets an answer within 10 s; an argument of 3 gives
			// 6.
			mrb.asyncInvoke(new IAsyncHandler() {
				public void handleResponse(MessageHeader head, byte[] body) {
					answer.offer(body);
				}

				public void handleError(MDPError e, int cmd, char handle) {
					answer.offer(new byte[0]);
				}
			}, "SystemService", 7, new StringHolder("x"), new IntHolder(3));
			assertEquals(6, new CdrResponse(answer.poll(10, TimeUnit.SECONDS)).getErrorCode());
			try {
				// No handler is registered at pid 999, so the call must fail with MDPError code 3.
				mrb.invoke(999, 0, 7);
				fail();
			} catch (MDPError e) {
				assertEquals(3, e.getErrorCode());
			}
		} finally {
			peer.stop();
		}
	}

	@Test
	public void noPayloadHoldsNothing() {
		// A null payload gives error code 0, and an MRBContext built from null has no in or out
		// parameters.
		assertEquals(0, new CdrResponse((byte[]) null).getErrorCode());
		assertEquals(0, new MRBContext(null).getInCount());
		assertEquals(0, new MRBContext(null).getOutCount());
	}
}
