/*
 * Pairs a source class with an event type, compared by both values. Converts between the dotted
 * text form "source.type", this pair and the CosNotification EventType whose domain and type names
 * carry the two parts. Parsing fills empty or missing parts with the wildcard *.
 */
package com.beldatra.external.dsf.base.rpc.em;

import org.omg.CosNotification.EventType;

public class EventClassType
{
	private String sourceClass = "*";// 默认
	private String eventType = "*";// 默认

	// 事件扩展参数名称
	public static final String PARA_NAME_SOURCECLASS = "__sourceclass";
	public static final String PARA_NAME_EVENTTYPE = "__eventtype";
	// 局部事件前缀标识
	public static final String LOCAL_EVENT_PREFIX = "local";

	public EventClassType(String sourceClass, String eventType)
	{
		this.sourceClass = sourceClass;
		this.eventType = eventType;
	}

	public String getSourceClass()
	{
		return sourceClass;
	}

	public String getEventType()
	{
		return eventType;
	}

	public String getStringEventType()
	{
		return sourceClass + "." + eventType;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((eventType == null) ? 0 : eventType.hashCode());
		result = prime * result + ((sourceClass == null) ? 0 : sourceClass.hashCode());
		return result;
	}

	/**
	 * Null-safe on both fields, and false for objects of any other runtime class, since the
	 * classes must match exactly.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EventClassType other = (EventClassType) obj;
		if (eventType == null)
		{
			if (other.eventType != null)
				return false;
		}
		else if (!eventType.equals(other.eventType))
			return false;
		if (sourceClass == null)
		{
			if (other.sourceClass != null)
				return false;
		}
		else if (!sourceClass.equals(other.sourceClass))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return String.format("EventClassType sourceClass=%s, eventType=%s ", sourceClass, eventType);
	}

	/**
	 * Splits at the first dot only, so "a.b.c" gives a and b.c, ".x" gives * and x, "a." gives a
	 * and *, a dotless "a" gives a and *, and the empty string gives * and *; a null argument
	 * throws NullPointerException.
	 */
	public static String[] getEventType(String eventType)
	{
		String sourceClass = "*";
		String type = "*";
		int dotIndex = eventType.indexOf('.');
		if (dotIndex != -1)
		{
			sourceClass = eventType.substring(0, dotIndex);
			if ("".equals(sourceClass))
			{
				sourceClass = "*";
			}
			type = eventType.substring(dotIndex + 1);
			if ("".equals(type))
			{
				type = "*";
			}
		}
		else
		{
			if ("".equals(eventType))
			{
				sourceClass = "*";
				type = "*";
			}
			else
			{
				sourceClass = eventType;
			}
		}
		return new String[] { sourceClass, type };
	}

	public static EventClassType createByEventType(String eventType)
	{
		String[] array = getEventType(eventType);
		return new EventClassType(array[0], array[1]);
	}

	public static EventClassType createBySourceType(String sourceClass, String eventType)
	{
		return new EventClassType(sourceClass, eventType);
	}

	/**
	 * Goes through the same parsing, so a missing type becomes *.
	 */
	public static EventType getCdrEventType(String eventType)
	{
		EventClassType eventClassType = createByEventType(eventType);
		return new EventType(eventClassType.getSourceClass(), eventClassType.getEventType());
	}

	public static EventType getCdrEventType(EventClassType eventType)
	{
		return new EventType(eventType.getSourceClass(), eventType.getEventType());
	}

	/**
	 * Case-sensitive prefix test on the source class, so "localAlarm" is local and "Local" is not;
	 * a null source class is not local.
	 */
	public boolean isLocalEvent()
	{
		return sourceClass != null && sourceClass.startsWith(LOCAL_EVENT_PREFIX);
	}
}
