/*
 * Checks that one request message survives the binary and XML codecs, and that a request PDU
 * following a CANCEL in the same buffer is still read. It also checks that a bean with compiler
 * bridge accessors maps to one typed column. sample builds the message and check asserts each of
 * its fields after decoding, so both round trips test the same content.
 */
package com.beldatra.base.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.beldatra.base.rpc.bean.BeanHelper;
import com.beldatra.base.rpc.nio.ISocketPDU;
import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.RpcMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RpcMessageCodecTest {

	/**
	 * The string mixes non-ASCII letters, XML special characters and a CJK character. The byte
	 * array holds a negative byte, and the table has two rows, so both codecs must escape and
	 * sign-handle them.
	 */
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
		// The third argument is passed as null.
		XmlHelper.writeMessage(out, sample(), null);
		check(XmlHelper.parseMessage(new ByteArrayInputStream(out.toByteArray())));
	}

	@Test
	public void pduAfterACancelInTheSameBufferIsRead() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes a CANCEL PDU and then a REQUEST PDU into one byte array. Only the request comes
		// back, so the cancel is consumed and parsing continues after it.
		BinTranslator.writeToStream(new RpcSocketPDU(RpcSocketPDU.CANCEL, "", sample()), out, false);
		BinTranslator.writeToStream(new RpcSocketPDU(RpcSocketPDU.REQUEST, "/a/b", sample()), out, false);
		// SocketConnection's no-argument constructor is called through reflection with access
		// checks turned off.
		Constructor<SocketConnection> conn = SocketConnection.class.getDeclaredConstructor();
		conn.setAccessible(true);
		List<ISocketPDU> pdus = BinTranslator.readBytes2PDUList(conn.newInstance(), out.toByteArray());
		assertEquals(1, pdus.size());
		check(((RpcSocketPDU) pdus.get(0)).getMessage());
	}

	/**
	 * Generic, so Item's String accessors gain Object-typed bridge methods.
	 */
	public interface Valued<T> {
		T getValue();

		void setValue(T value);
	}

	public static class Item implements Valued<String> {
		private String value;

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	/** The compiler adds Object-typed bridges of getValue and setValue; the bean has one property. */
	@Test
	public void beanWithBridgeAccessorsGivesOneColumnOfTheDeclaredType() throws Exception {
		Item item = new Item();
		item.setValue("v");
		// The table built from the bean list must have the single column "value", of type String
		// rather than the bridge's Object. asBean must rebuild an Item with the same value.
		DataTable t = new DataTable("items", Arrays.asList(item));
		assertEquals(Arrays.asList("value"), t.getColumns());
		assertEquals(Arrays.asList("value"), BeanHelper.getWritablePropertyNames(item));
		assertEquals(String.class, BeanHelper.getPropertyType(item, "value"));
		assertEquals("v", t.get(0).asBean(Item.class).getValue());
	}
}
