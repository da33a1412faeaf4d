/*
 * Round-trips a CdrEvent through encode and decode. The event has a type, a partition and two Any
 * attributes, one a long and one a string. The test checks that each field comes back, reading
 * attributes both by index and by name, and also fixes the first encoded byte at 0.
 */
package com.beldatra.external.dsf.base.rpc.cdr;

import static org.junit.Assert.assertEquals;

import com.beldatra.base.rpc.cdr.CDR;

import org.junit.Test;
import org.omg.CORBA.Any;

public class CdrEventTest {

	@Test
	public void encodeDecodeKeepsTypePartitionAndAttributes() throws Exception {
		CdrEvent event = new CdrEvent("alarm.raise");
		event.setPartition(7);
		// The attribute count is set before the attributes, which are then filled by index.
		event.setAttributeCount(2);
		Any level = CDR.createAny();
		level.insert_long(3);
		event.setAttribute(0, "level", level);
		Any text = CDR.createAny();
		text.insert_string("disk full");
		event.setAttribute(1, "text", text);

		byte[] buf = event.encode();
		assertEquals(0, buf[0]);
		CdrEvent back = CdrEvent.decode(buf);

		assertEquals("alarm.raise", back.getType());
		assertEquals(7, back.getPartition());
		assertEquals(2, back.getAttributeCount());
		assertEquals("level", back.getAttributeName(0));
		assertEquals(3, back.getAttribute("level").extract_long());
		assertEquals("disk full", back.getAttribute(1).extract_string());
	}
}
