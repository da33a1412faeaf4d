/*
 * Builds one RpcMessage from SAX parse events. The request, response, exception or event element
 * sets the message type and parameters. Each "class" element becomes a DataTable and each "object"
 * element a DataRecord. A stack tracks nesting, so a closing table goes into its enclosing record
 * or, at top level, into the message. Reusing a handler would add to the same message.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.DataRecord;
import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.RpcMessage;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class MessageHandler extends DefaultHandler {
	private static final String NAME = "name";
	private static final String RECORD_TAG = "object";
	private static final String TABLE_TAG = "class";

	private RpcMessage message = new RpcMessage();
	private Stack<Object> stack = new Stack<Object>();

	MessageHandler() {
	}

	RpcMessage getMessage() {
		return message;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if (qName.equals("response") || qName.equals("request")
				|| qName.equals("exception") || qName.equals("event")) {
			startMessage(qName, attributes);
		}
		else if (qName.equals(TABLE_TAG)) {
			startDataTable(attributes);
		}
		else if (qName.equals(RECORD_TAG)) {
			startDataRecord(attributes);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equals("response") || qName.equals("request")
				|| qName.equals("exception") || qName.equals("event")) {
			endMessage();
		}
		else if (qName.equals(TABLE_TAG)) {
			endDataTable();
		}
		else if (qName.equals(RECORD_TAG)) {
			endDataRecord();
		}
	}

	protected void startMessage(String type, Attributes attributes) {
		message.setType(type);

		if (attributes == null) {
			return;
		}

		String name = null;
		String value = null;
		int length = attributes.getLength();
		for (int i = 0; i < length; ++i) {
			name = attributes.getQName(i);
			value = attributes.getValue(i);
			// Attributes the message recognises are taken by setInternalParameter, and only the
			// rest become ordinary parameters.
			if (!message.setInternalParameter(name, value)) {
				message.addParameter(name, value);
			}
		}
	}

	protected void startDataTable(Attributes attributes) {
		if (attributes == null) {
			return;
		}

		// The name attribute names the table and is skipped in the loop, so it is not also stored
		// as a parameter.
		DataTable table = new DataTable(attributes.getValue(NAME));

		String name = null;
		int length = attributes.getLength();
		for (int i = 0; i < length; ++i) {
			name = attributes.getQName(i);
			if (!name.equals(NAME)) {
				table.addParameter(name, attributes.getValue(i));
			}
		}

		stack.push(table);
	}

	protected void startDataRecord(Attributes attributes) {
		// The top of the stack must be the enclosing table, so an object element sits directly
		// inside a class element. The first record defines the columns from its attribute names.
		// Later records fill cells by position only, so their attributes must come in the same
		// order.
		DataTable table = (DataTable) stack.peek();

		int length = attributes.getLength();
		if (table.getColumnCount() == 0) {
			for (int i = 0; i < length; ++i) {
				table.addColumn(attributes.getQName(i));
			}
		}

		DataRecord record = new DataRecord(table);
		for (int i = 0; i < length; ++i) {
			record.set(i, attributes.getValue(i));
		}

		stack.push(record);
	}

	protected void endMessage() {
	}

	protected void endDataTable() {
		DataTable table = (DataTable) stack.pop();
		// A nonempty stack after the pop means the table was nested in a record. For class >
		// object > class, the inner table is attached to that object rather than to the message.
		if (!stack.isEmpty()) {
			DataRecord record = (DataRecord) stack.peek();
			record.addTable(table);
		}
		else {
			message.addTable(table);
		}
	}

	protected void endDataRecord() {
		DataRecord record = (DataRecord) stack.pop();
		DataTable table = (DataTable) stack.peek();
		table.add(record);
	}
}
