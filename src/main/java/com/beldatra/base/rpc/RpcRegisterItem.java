/*
 * Binds one registered RPC method to the object it is called on and to the names of its arguments,
 * and calls it with values taken from an incoming argument map.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.Rpc;
import com.beldatra.external.dsf.base.rpc.RpcContext;
import com.beldatra.external.dsf.base.rpc.RpcParameter;

import java.lang.reflect.Method;
import java.util.Map;

public class RpcRegisterItem {
	private Object object;
	private Method method;
	private String[] argNames;
	private boolean exported;

	RpcRegisterItem(Object object, Method method, String[] argNames) {
		this.object = object;
		this.method = method;
		this.argNames = argNames;
		exported = getExported (null);
	}
	
	RpcRegisterItem(Object object, Method method, String[] argNames, Object service) {
		this.object = object;
		this.method = method;
		this.argNames = argNames;
		exported = getExported (service);
	}
	
	/**
	 * Computed once at construction: an export flag on the class annotation (the owning service's
	 * class for delegates) wins; otherwise the method's own flag decides.
	 */
	protected boolean getExported(Object service) {
		Rpc clsAnn = service == null ? 
				object.getClass().getAnnotation(Rpc.class) : service.getClass().getAnnotation(Rpc.class);
		if (clsAnn != null && clsAnn.export()) {
			return true;
		}
		Rpc methodAnn = method.getAnnotation(Rpc.class);
		if(methodAnn != null) {
			return methodAnn.export();
		} else {
			return false;
		}
	}
	
	boolean isExported () {
		return exported;
	}
	
	boolean notExported () {
		return !exported;
	}

	@SuppressWarnings("rawtypes")
	public void invoke(Map<String, RpcParameter> arguments, RpcContext context) throws Exception {
		Class[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		int i = 0;
		// Every registered method must take the context first; the remaining parameters are
		// matched to argNames by position, so for (RpcContext, long) with args {clientID}, the
		// long comes from the "clientID" parameter.
		args[i++] = context;
		Object value = null;
		for (; i < args.length; i++) {
			value = null;
			if (i -1 >= argNames.length) {
				throw new IllegalArgumentException("@Rpc argument donn't match ");
			}
			RpcParameter para = arguments.get(this.argNames[i - 1]);
			// DataTable parameters are passed as they are; any other is unwrapped, and a missing
			// parameter or null value fails with the argument's name.
			if(para == null || para instanceof DataTable) {
				value = para;
			} else {
				value = para.getValue();
			}
			if (value == null) {
				throw new IllegalArgumentException(this.argNames[i - 1]);
			}
			args[i] = ValueConvertor.convert(value, types[i]);
		}
		method.invoke(this.object, args);
	}
	
	public Method getMethod() {
		return method;
	}
}
