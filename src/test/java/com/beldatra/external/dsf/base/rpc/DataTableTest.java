/*
 * Checks that a row added with one value to a two-column DataTable reads "1" as true and the unset
 * column as false.
 */
package com.beldatra.external.dsf.base.rpc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTableTest {

	@Test
	public void cellLeftUnsetIsFalse() {
		DataTable t = new DataTable("flags", new String[] { "set", "unset" });
		t.add("1");
		assertTrue(t.get(0).getBoolean("set"));
		assertFalse(t.get(0).getBoolean("unset"));
	}
}
