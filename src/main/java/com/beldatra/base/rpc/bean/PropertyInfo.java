/*
 * Holds the getter and setter of one property and calls them reflectively on a given object.
 * Either method may be null: reading without a getter yields null, and writing without a setter
 * does nothing. Reflective failures are rethrown as RuntimeException. The property type comes from
 * the getter's return type first, then from the setter's parameter, and otherwise falls back to
 * Object.
 */
package com.beldatra.base.rpc.bean;

import com.beldatra.base.framework.ElementType;

import java.lang.reflect.Method;

/**
 * 属性信息封装类：封装属性方法的get和set方法，根据实例bean对象进行调用和赋值
 * 
 */
class PropertyInfo {

	// 空参数
	final static Object NO_PARA[] = new Object[0];

	// get方法
	private Method getMethod;
	// set方法
	private Method setMethod;

	PropertyInfo(final Method getter, final Method setter) {
		this.getMethod = getter;
		this.setMethod = setter;
	}

	final void setSetter(final Method m) {
		this.setMethod = m;
	}

	final void setGetter(final Method m) {
		this.getMethod = m;
	}

	/**
	 * 调用get方法获取当前属性的值
	 * 
	 * @param o
	 * @return
	 */
	final Object getValue(final Object o) {
		try {
			if (this.getMethod == null) {
				return null;
			}
			// NO_PARA is a shared empty argument array, matching the zero parameters that a getter
			// takes.
			return this.getMethod.invoke(o, NO_PARA);
		} catch (final Exception t) {
			throw new RuntimeException(t);
		}
	}

	final Class<?> getValueType() {
		if (this.getMethod != null) {
			return this.getMethod.getReturnType();
		}
		if (this.setMethod != null) {
			return this.setMethod.getParameterTypes()[0];
		}
		return Object.class;
	}

	/**
	 * 调用set方法给当前属性进行赋值
	 * 
	 * @param o
	 * @param value
	 */
	final void setValue(final Object o, final Object value) {
		try {
			if (this.setMethod == null) {
				return;
			}
			this.setMethod.invoke(o, value);
		} catch (final Exception t) {
			throw new RuntimeException(t);
		}
	}

	final Class<?> getElementType() {
		if (this.setMethod == null) {
			return null;
		}
		// The element type comes only from an ElementType annotation on the setter, and is null
		// when there is no setter or no annotation.
		final ElementType et = this.setMethod
				.getAnnotation(ElementType.class);
		if (et == null) {
			return null;
		}
		return et.value();
	}

}
