package com.beldatra.base.rpc.bean;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bean信息封装类
 * 
 */
class BeanInfo {

	/**
	 * Maps each property name to its getter and setter. It is filled only by the constructor.
	 */
	private Map<String, PropertyInfo> propertyMap;
	// 可读属性名列表
	private List<String> readableProperties;
	// 可写属性名列表
	private List<String> writableProperties;

	/**
	 * 构造函数，分析每个属性的get和set方法
	 * 
	 * @param beanClass
	 */
	BeanInfo(final Class beanClass) {
		// getMethods returns public methods only, including inherited ones.
		Method meths[] = beanClass.getMethods();
		// The capacity guess assumes getter/setter pairs: a class with 20 public methods starts at
		// 10.
		final int defaultCapacity = meths.length / 2;
		this.propertyMap = new ConcurrentHashMap<String, PropertyInfo>(
				defaultCapacity);
		this.readableProperties = new ArrayList<String>(defaultCapacity);
		this.writableProperties = new ArrayList<String>(defaultCapacity);
		String name;
		for (Method m : meths) {
			name = m.getName();
			// Skipping getClass keeps every bean from exposing a "class" property inherited from
			// Object. A bridge method repeats another accessor with an erased type, so it is
			// skipped too.
			if ("getClass".equals(name) || m.isBridge()) {
				continue;
			}
			// The length check keeps a bare "get" out, since getPropertyName cannot take the first
			// letter of an empty rest.
			if (name.startsWith("get") && name.length() > 3
					&& m.getParameterTypes().length == 0) {
				addGetProprety(this.getPropertyName(name, 3), m);
			} else if (name.startsWith("is") && name.length() > 2
					&& m.getParameterTypes().length == 0) {
				// The "is" prefix is accepted whatever the return type, not only for boolean.
				addGetProprety(this.getPropertyName(name, 2), m);
			} else if (name.startsWith("set") && name.length() > 3
					&& m.getParameterTypes().length == 1) {
				addSetProprety(this.getPropertyName(name, 3), m);
			}
		}
	}

	/**
	 * 添加可读属性get方法
	 * 
	 * @param propertyName
	 * @param getMethod
	 */
	private void addGetProprety(final String propertyName,
			final Method getMethod) {
		PropertyInfo property = this.propertyMap.get(propertyName);
		if (property != null) {
			// When both getX and isX exist, the one met later in getMethods order wins. The name
			// is listed once in readableProperties.
			property.setGetter(getMethod);
		} else {
			this.propertyMap.put(propertyName, new PropertyInfo(getMethod,
					null));
		}
		if (!this.readableProperties.contains(propertyName)) {
			this.readableProperties.add(propertyName);
		}
	}

	/**
	 * 添加可写属性set方法
	 * 
	 * @param propertyName
	 * @param setMethod
	 */
	private void addSetProprety(final String propertyName,
			final Method setMethod) {
		PropertyInfo property = this.propertyMap.get(propertyName);
		if (property != null) {
			// With overloaded setters such as setX(int) and setX(String), the one met last
			// replaces the earlier one, and the name is listed once.
			property.setSetter(setMethod);
		} else {
			this.propertyMap.put(propertyName, new PropertyInfo(null, setMethod));
		}
		if (!this.writableProperties.contains(propertyName)) {
			this.writableProperties.add(propertyName);
		}
	}

	/**
	 * 去掉方法名前缀(get、is或set)，首字母小写后得到属性名
	 * 
	 * @param methodName
	 * @param ix
	 * @return
	 */
	private String getPropertyName(final String methodName, final int ix) {
		String n = methodName.substring(ix);
		// Only the first letter is lowered, so getURL gives "uRL" and getName gives "name". The
		// fixed locale keeps 'I' lowering to 'i' whatever the default locale is.
		n = n.substring(0, 1).toLowerCase(Locale.ENGLISH) + n.substring(1);
		return n;
	}

	/**
	 * 获取属性值
	 * 
	 * @param bean
	 * @param name
	 * @return
	 */
	final Object getProperty(final Object bean, final String name) {
		final PropertyInfo p = this.propertyMap.get(name);
		if (p == null) {
			// p is null here, so an unknown name returns null, as a property without a getter
			// does.
			return p;
		}
		return p.getValue(bean);
	}

	/**
	 * 设置属性值
	 * 
	 * @param bean
	 * @param name
	 * @param v
	 */
	final void setProperty(final Object bean, final String name, final Object v) {
		final PropertyInfo p = this.propertyMap.get(name);
		// An unknown name is ignored without any error.
		if (p != null) {
			p.setValue(bean, v);
		}
	}

	/**
	 * 获取属性类型
	 * 
	 * @param name
	 * @return
	 */
	final Class<?> getPropertyType(final String name) {
		final PropertyInfo p = this.propertyMap.get(name);
		if (p != null) {
			return p.getValueType();
		}
		return Object.class;
	}

	/**
	 * This returns the cached list itself, not a copy. It is shared by every caller for this
	 * class.
	 */
	final List<String> getReadablePropertyNames() {
		return this.readableProperties;
	}

	final List<String> getWritablePropertyNames() {
		return this.writableProperties;
	}

	/**
	 * 获取容器属性内类型
	 * 
	 * @param name
	 * @return
	 */
	final Class<?> getElementType(final String name) {
		final PropertyInfo p = this.propertyMap.get(name);
		if (p == null) {
			return null;
		}
		return p.getElementType();
	}

}
