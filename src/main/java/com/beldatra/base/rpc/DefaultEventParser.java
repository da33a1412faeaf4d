/*
 * Turns a CdrEvent into an RpcEvent of the same type. Each attribute, held as a CORBA Any, becomes
 * a plain Java value under the same name. The conversion is done by extract_value, which handles
 * only primitive and string kinds.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.RpcEvent;
import com.beldatra.external.dsf.base.rpc.cdr.CdrEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;

/**
 * Default event parser.
 *
 */
public class DefaultEventParser implements RpcEvent.IEventParser
{

	private static Log log = LogFactory.getLog(DefaultEventParser.class);

	/*
	 * @see com.beldatra.external.dsf.base.rpc.RpcEvent.IEventParser#parse(com.beldatra.external.dsf.base.rpc.cdr.CdrEvent)
	 */
	public RpcEvent parse(CdrEvent cdr)
	{
		RpcEvent event = RpcEvent.create(cdr.getType());
				
		for (int i = 0, count = cdr.getAttributeCount(); i < count; i++)
		{
			event.addParameter(cdr.getAttributeName(i), extract_value(cdr.getAttribute(i), 0));
		}
		
		return event;
	}
	
	Object extract_value(Any any, int level)
	{
		if (any == null)
			return null;

		TypeCode tc = any.type();
		Object value = null;
		
		// Aliases are unwrapped to the underlying type, so a typedef of long maps the same way as
		// long.
		while (tc.kind() == TCKind.tk_alias)
		{
			try
			{
				tc = tc.content_type();
			}
			catch (BadKind e)
			{
				log.error("Bad kind :", e);
				return null;
			}
		}

		// CORBA short and 32-bit long become Integer, long long becomes Long, and float, double
		// and long double become Double. Null, unlisted and structured kinds give null.
		switch (tc.kind().value())
		{
			case TCKind._tk_short:
				value = Integer.valueOf(any.extract_short());
				break;
			case TCKind._tk_float:
				value = Double.valueOf(any.extract_float());
				break;
			case TCKind._tk_wstring:
				value = any.extract_wstring();
				break;
			case TCKind._tk_boolean:
				value = Boolean.valueOf(any.extract_boolean());
				break;
			case TCKind._tk_string:
				value = any.extract_string();
				break;
			case TCKind._tk_long:
				value = Integer.valueOf(any.extract_long());
				break;
			case TCKind._tk_longlong:
				value = Long.valueOf(any.extract_longlong());
				break;
			case TCKind._tk_double:
			case TCKind._tk_longdouble:
				value = Double.valueOf(any.extract_double());
				break;
			case TCKind._tk_null:				
			default:
				value = null;
		}

		return value;
	}
}
