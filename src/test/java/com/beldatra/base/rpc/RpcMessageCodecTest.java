package com.beldatra.base.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.RpcMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RpcMessageCodecTest {

	private static RpcMessage sample() {
		RpcMessage m = new RpcMessage(RpcMessage.REQUEST);
		m.setMessageId(42);
		m.addParameter("name", "Grüße <&> \u4e2d");
		m.addParameter("count", 7);
		m.addParameter("data", new byte[] { 1, 2, -3 });
		DataTable t = new DataTable("users", new String[] { "id", "nick" });
		t.add("1", "anna");
		t.add("2", "bo");
		m.addTable(t);
		return m;
	}

	private static void check(RpcMessage back) {
		assertEquals(RpcMessage.REQUEST, back.getType());
		assertEquals(42, back.getMessageId());
		assertEquals("Grüße <&> \u4e2d", back.getString("name"));
		assertEquals(7, back.getInt("count"));
		assertArrayEquals(new byte[] { 1, 2, -3 }, back.getByteArray("data"));
		DataTable t = back.getTable("users");
		assertEquals(2, t.size());
		assertEquals("nick", t.getColumnName(1));
		assertEquals("bo", t.get(1).get(1));
	}

	@Test
	public void binaryRoundTrip() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BinHelper.writeMessage(out, sample());
		check(BinHelper.parseMessage(new ByteArrayInputStream(out.toByteArray())));
	}

	@Test
	public void xmlRoundTrip() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlHelper.writeMessage(out, sample(), null);
		check(XmlHelper.parseMessage(new ByteArrayInputStream(out.toByteArray())));
	}
}
