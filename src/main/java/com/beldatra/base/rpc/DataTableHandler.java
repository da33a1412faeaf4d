/*
 * Builds a DataTable tree from SAX events: class elements become tables and object elements become
 * records. One stack holds the open elements: a record sits above its table, and a nested table
 * sits above the record that owns it. When an element closes it is popped and attached to the item
 * beneath it. The outermost table is kept for getTable, and any other element name aborts parsing
 * with a SAXException.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.DataRecord;
import com.beldatra.external.dsf.base.rpc.DataTable;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class DataTableHandler extends DefaultHandler
{	
	/**
	 * Tables and records alternate, e.g. [table, record, table] inside a nested table; the casts
	 * in the start and end methods depend on this order.
	 */
	private Stack<Object> stack = new Stack<Object>();
	private DataTable table;
	
	private static final String TABLE_TAG = "class";
	private static final String RECORD_TAG = "object";
	private static final String NAME = "name";
	
	/*
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		if(qName.equals(TABLE_TAG))
		{
			startDataTable(attributes);
		}
		else if(qName.equals(RECORD_TAG))
		{
			startDataRecord(attributes);
		}
		else
		{
			throw new SAXException("Unknown tag: " + qName);
		}
	}
	
	/*
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		if(qName.equals(TABLE_TAG))
		{
			endDataTable();
		}
		else if(qName.equals(RECORD_TAG))
		{
			endDataRecord();
		}
		else
		{			
			throw new SAXException("Unknown tag: " + qName);
		}
	}
	
	/**
	 * Build a DataTable from the attributes.
	 * 
	 * @param attributes
	 */
	protected void startDataTable(Attributes attributes)
	{
		if(attributes == null)
		{
			return;
		}
	
		// The name attribute becomes the table name and is skipped in the loop, so every other
		// attribute becomes a table parameter.
		DataTable table = new DataTable(attributes.getValue(NAME));
		
		String name = null;
		
		for (int i = 0, length = attributes.getLength(); i < length; i++)
		{
			name = attributes.getQName(i);
			
			if (name.equals(NAME))
			{
				continue;
			}
			
			table.addParameter(name, attributes.getValue(i));
		}
		
		stack.push(table);
	}
	
	/**
	 * Build a DataRecord from the attributes.
	 * 
	 * @param attributes
	 */
	protected void startDataRecord(Attributes attributes)
	{
		// The enclosing table must be on top of the stack, so an object element outside a class
		// element fails here.
		DataTable table = (DataTable) stack.peek();
		
		int length = attributes.getLength();
		
		// The first record's attribute names fix the column list; later records fill values by
		// position, so their attributes must come in the same order.
		if (table.getColumnCount() == 0)
		{
			for (int i = 0; i < length; i++)
			{
				table.addColumn(attributes.getQName(i));
			}
		}
		
		DataRecord record = new DataRecord(table);
		
		for (int i = 0; i < length; i++)
		{
			record.set(i, attributes.getValue(i));
		}
		
		stack.push(record);
	}
	
	/**
	 * Complete the table and store it for later.
	 */
	protected void endDataTable()
	{
		DataTable table = (DataTable) stack.pop();
		
		// An empty stack means this was the outermost table; otherwise the record below owns it as
		// a sub-table.
		if (!stack.isEmpty())
		{
			DataRecord record = (DataRecord) stack.peek();
			record.addTable(table);
		}
		else
		{
			this.table = table;
		}
	}
	
	/**
	 * Complete the record and add it to its DataTable.
	 */
	protected void endDataRecord()
	{
		// The record's table is left on the stack, since more records or the table's own end tag
		// may follow.
		DataRecord record = (DataRecord) stack.pop();
		
		DataTable table = (DataTable) stack.peek();
		table.add(record);
	}
	
	/**
	 * @return the table
	 * @throws SAXException if no complete table has been parsed
	 */
	DataTable getTable() throws SAXException
	{
		if(table == null)
		{
			throw new SAXException("Incompleted table");
		}
		
		return table;
	}
}
