/*
 * Wraps a CosNotification StructuredEvent identified by a domain name and a type name, whose first
 * filterable property is a Partition long followed by indexed attributes. Events are created from
 * a type string or an EventClassType, or decoded from bytes, then given a partition and attributes
 * and encoded. setAttributeCount must size the list before setAttribute is called. Attribute index
 * i lives in filterable slot i + 1, so the partition is never counted as an attribute.
 */
package com.beldatra.external.dsf.base.rpc.cdr;

import com.beldatra.base.rpc.cdr.CDR;
import com.beldatra.external.dsf.base.rpc.em.EventClassType;

import org.omg.CORBA.Any;
import org.omg.CosNotification.EventHeader;
import org.omg.CosNotification.FixedEventHeader;
import org.omg.CosNotification.Property;
import org.omg.CosNotification.StructuredEvent;
import org.omg.CosNotification.StructuredEventHolder;

public class CdrEvent {

	private static final String EVENT_PARTITION = "Partition";

	private StructuredEvent event;

	/**
	 * The string is split at its first dot, so "alarm.raise" gives domain alarm and type raise,
	 * and "alarm" alone gives type *.
	 */
	public CdrEvent(String eventType) {
		this(EventClassType.createByEventType(eventType));
	}

	public CdrEvent(EventClassType eventType) {
		event = new StructuredEvent();
		event.header = new EventHeader();
		event.header.fixed_header = new FixedEventHeader();
		event.header.fixed_header.event_name = "";
		event.header.fixed_header.event_type = EventClassType.getCdrEventType(eventType);
		event.header.variable_header = new Property[0];
		event.filterable_data = new Property[1];
		event.filterable_data[0] = new Property();
		event.filterable_data[0].name = EVENT_PARTITION;
		event.filterable_data[0].value = CDR.createAny();
		event.filterable_data[0].value.insert_long(0);
		event.remainder_of_body = CDR.createAny();

	}

	private CdrEvent(StructuredEvent event) {
		this.event = event;
	}

	/**
	 * The copy gets new header objects with the given type but shares the variable header, the
	 * filterable array and the body with this event. setAttribute or setPartition on either event
	 * therefore changes both, while setAttributeCount replaces the array on one only.
	 */
	public CdrEvent CopyCdrEvent(String eventType) {
		StructuredEvent obj = new StructuredEvent();
		EventHeader header = new EventHeader();
		FixedEventHeader fixedHeader = new FixedEventHeader();
		header.fixed_header = fixedHeader;
		header.variable_header = event.header.variable_header;

		fixedHeader.event_name = this.event.header.fixed_header.event_name;
		fixedHeader.event_type = EventClassType.getCdrEventType(eventType);
		obj.header = header;
		obj.filterable_data = this.event.filterable_data;
		obj.remainder_of_body = this.event.remainder_of_body;
		return new CdrEvent(obj);
	}

	public static CdrEvent decode(byte[] buf) throws Exception {
		StructuredEventHolder holder = new StructuredEventHolder();
		CDR.decode(buf, holder);
		return new CdrEvent(holder.value);
	}

	public byte[] encode() {
		StructuredEventHolder holder = new StructuredEventHolder(event);
		return CDR.encode(holder);
	}

	public String getType() {
		return getSourceClass() + '.' + getTypeName();
	}

	public EventClassType getEventClassType() {
		return new EventClassType(getSourceClass(), getTypeName());
	}

	public String getSourceClass() {
		return event.header.fixed_header.event_type.domain_name;
	}

	public String getTypeName() {
		return event.header.fixed_header.event_type.type_name;
	}

	/**
	 * Replaces slot 0 in place, so it needs a filterable array of at least one slot.
	 */
	public void setPartition(int value) {
		event.filterable_data[0] = new Property();
		event.filterable_data[0].name = EVENT_PARTITION;
		event.filterable_data[0].value = CDR.createAny();
		event.filterable_data[0].value.insert_long(value);
	}

	public int getPartition() {
		if (event == null || event.filterable_data == null || event.filterable_data.length == 0) {
			return 0;
		}
		return event.filterable_data[0].value.extract_long();
	}

	/**
	 * There is no bounds check: index must be below the count set by setAttributeCount, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public void setAttribute(int index, String name, Any value) {
		event.filterable_data[index + 1].name = name;
		event.filterable_data[index + 1].value = value;
	}

	/**
	 * Scans every slot including the partition, so looking up Partition returns its Any; the first
	 * matching name wins.
	 */
	public Any getAttribute(String name) {
		if (event == null || event.filterable_data == null) {
			return null;
		}
		for (Property p : event.filterable_data) {
			if (p.name.equals(name)) {
				return p.value;
			}
		}
		return null;
	}

	/**
	 * The shift makes index 0 the first attribute; -1 reaches the partition, and values outside
	 * the array return null.
	 */
	public Any getAttribute(int index) {
		++index;
		if (event == null || event.filterable_data == null) {
			return null;
		}
		if (index < 0 || index >= event.filterable_data.length) {
			return null;
		}
		return event.filterable_data[index].value;
	}

	public String getAttributeName(int index) {
		++index;
		if (event == null || event.filterable_data == null) {
			return null;
		}
		if (index < 0 || index >= event.filterable_data.length) {
			return null;
		}
		return event.filterable_data[index].name;
	}

	/**
	 * Keeps the partition and discards existing attributes, filling new slots named attr0, attr1
	 * and so on with empty Anys; count 2 gives an array of 3.
	 */
	public void setAttributeCount(int count) {
		if (event == null || event.filterable_data == null) {
			return;
		}

		Property partition = this.event.filterable_data[0];

		this.event.filterable_data = new Property[count + 1];
		this.event.filterable_data[0] = partition;

		Property p = null;
		for (int i = 0; i < count; ++i) {
			p = new Property();
			p.name = "attr" + i;
			p.value = CDR.createAny();
			this.event.filterable_data[i + 1] = p;
		}
	}

	/**
	 * One less than the array length, so an event decoded with no filterable data reports -1.
	 */
	public int getAttributeCount() {
		if (event == null || event.filterable_data == null) {
			return 0;
		}
		return event.filterable_data.length - 1;
	}

	@Override
	public String toString() {
		return this.event.header.fixed_header.event_type.domain_name + '.'
				+ this.event.header.fixed_header.event_type.type_name + " {\n" + attrToString() + "}\n";
	}

	private String attrToString() {
		StringBuilder sb = new StringBuilder();
		for (Property property : this.event.filterable_data) {
			sb.append(property.name);
			sb.append(" : ");
			sb.append(CDR.anyToString(property.value, true));
			sb.append("\n");
		}
		return sb.toString();
	}
}
