/*
 * Holds one row of a DataTable as strings, one per column of its owner, with column names resolved
 * through the owner's index lookup. Values written through set are converted to strings; a
 * DataTable value is stored as its name in the cell and kept in a per-row map of nested tables,
 * which getTable reads back by that name. A row can be filled from or copied onto an object's
 * public fields, turned into a bean whose collection properties are built from the nested tables,
 * and rendered as XML by toString.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.base.rpc.ValueConvertor;
import com.beldatra.base.rpc.XmlHelper;
import com.beldatra.base.rpc.bean.BeanHelper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通用sql查询返回的一行数据的封装
 */
public class DataRecord {
	
	private static Log log =  LogFactory.getLog(DataRecord.class);
	
	private DataTable owner;
	private String[] values;
	private Map<String,DataTable> tables;
	
	public DataRecord(DataTable owner) {
		this.owner = owner;
		// Sized once from the owner's column count; the bounds-checked getters and set return null
		// or do nothing for indexes outside it.
		this.values = new String[owner.getColumnCount()];
	}
	
	/**
	 * Initial values past the column count are ignored, and columns without one stay null.
	 */
	public DataRecord(DataTable owner, Object... initValues) {
		this(owner);
		values = new String[owner.getColumnCount()];
		for(int i=0; i<values.length; i++){
			if(i < initValues.length)
				set(i, initValues[i]);
		}
	}
	
	public void copyFrom(Object obj) {
		// getFields lists only public fields, inherited ones included; fields with no matching
		// column are skipped, and a failing field is logged while the loop goes on.
		Field[] fields = obj.getClass().getFields();
		int index=0;
		for(Field field : fields) {
			index = owner.getColumnIndex(field.getName());
			if(index >= 0) {
				try {
					set(index, field.get(obj));
				} catch(Exception e) {
					log.error("", e);
				}
			}
		}
	}
	
	public void copyTo(Object obj) {
		Field[] fields = obj.getClass().getFields();
		int index = 0;
		for(Field field : fields) {
			index = owner.getColumnIndex(field.getName());
			if(index >= 0) {
				// Cell strings are converted to the field's declared type before assignment.
				Object value = ValueConvertor.convert(get(index), field.getType());
				try {
					field.set(obj, value);
				} catch(Exception e) {
					log.error("", e);
				}
			}
		}
	}
	
	public DataTable getOwner(){
		return owner;
	}
	
	/**
	 * Returns the backing array itself, so writes to it change the row.
	 */
	public String[] getValues(){
		return values;
	}
	
	public String get(String name){
		int index = owner.getColumnIndex(name);
		if(index < 0)
			return null;
		return values[index];
	}
	public String get(int index) {
		if(index >= 0 && index < values.length)
			return values[index];
		else 
			return null;
	}
	
	public int getInt(String name){
		int index = owner.getColumnIndex(name);
		return getInt(index);
	}
	
	public int getInt(int index){
		// No bounds or null check here: an unknown column name gives index -1 and an
		// ArrayIndexOutOfBoundsException, and a null or non-numeric cell throws.
		return Integer.valueOf(values[index]);
	}
	
	public long getLong(String name){
		int index = owner.getColumnIndex(name);
		return getLong(index);
	}
	
	public long getLong(int index){
		return Long.valueOf(values[index]);
	}
	
	public boolean getBoolean(String str)
	{
		int index = owner.getColumnIndex(str);
		if(index < 0)
			return false;
		return getBoolean(index);
	}
	
	public boolean getBoolean(int index) {
		// Only the exact string "1" counts as true; "true", "0" or null give false.
		if(index>=0 && index<values.length)
			return "1".equals(values[index]);
		else
			return false;
	}
	
	public double getDouble(int index){		
		return Double.valueOf(values[index]);
	}
	
	public double getDouble(String str){
		int index = owner.getColumnIndex(str);
		return getDouble(index);
	}
	
	public Date getDate(String name) {
		int index = owner.getColumnIndex(name);
		if(index < 0)
			return null;
		return getDate(index);
	}
	
	public Date getDate(int index) {
		// Parse failures, including an out-of-range index, are swallowed and yield null.
		try {
			return ValueConvertor.parseDate(values[index]);
		} catch(Exception e) {
			return null;
		}
	}
	
	public int[] getIntArray(int index) {
		try {
			return ValueConvertor.getIntArray(values[index]);
		} catch(Exception e) {
			return null;
		}
	}
	
	public int[] getIntArray(String name) {
		int index = owner.getColumnIndex(name);
		if(index < 0)
			return null;
		return getIntArray(index);
	}
	
	public String[] getStringArray(int index) {
		try {
			return ValueConvertor.getStringArray(values[index]);
		} catch(Exception e) {
			return null;
		}
	}
	
	public String[] getStringArray(String name) {
		int index = owner.getColumnIndex(name);
		if(index < 0)
			return null;
		return getStringArray(index);
	}
	
	public byte[] getByteArray(String name) {
		int index = owner.getColumnIndex(name);
		if(index < 0)
			return null;
		return getByteArray(index);
	}
	
	public byte[] getByteArray(int index) {
		// Unlike the date and array getters, exceptions here are not caught.
		return ValueConvertor.getByteArray(values[index]);
	}
	
	public void set(String name,Object value){
		int index = owner.getColumnIndex(name);
		if(index < 0)
			return;
		set(index, value);
	}
	
	public DataTable getTable(String name){
		int index = owner.getColumnIndex(name);
		if(index < 0)
			return null;
		return getTable(index);
		
	}
	
	public DataTable getTable(int index){
		if(tables != null){
			// The cell holds the nested table's name, which is the key in the tables map.
			String key = get(index);
			if(key != null)
				return tables.get(get(index));
		}
		
		return null;
		
	}
	
	public boolean hasTable(){
		return tables!=null && !tables.isEmpty();
	}
	
	public void set(int index,Object value) {
		if(index<0 || index>=values.length)
			return;
		// A nested table is referenced by name, so two tables with the same name in one row share
		// one map entry and the later one wins.
		if(value instanceof DataTable){
			DataTable table = (DataTable)value;
			values[index] = table.getName();
			addTable(table);
		}
		else
			values[index] = ValueConvertor.valueToString(value);
	}
	
	public Map<String,DataTable> getTables(){
		// Created on first request; hasTable stays false until a table is actually added, since it
		// also checks for emptiness.
		if(tables == null)
			tables = new HashMap<String,DataTable>();
		return tables;
	}
	
	public void addTable(DataTable table){
		getTables().put(table.getName(), table);
	}
	
	/**
	 * 不做id:datatableName转换的原始set方法
	 * @param index
	 * @param value
	 */
	public final void setValue(int index,String value) {
		// Skips both the range check and the conversion, so an out-of-range index throws and a
		// table name written here has no matching map entry.
		values[index] = value;
	}
	
	public int size(){
		return values.length;
	}
	
	/**
	 *获得该封装类代表的bean对象
	 */
	public <T> T asBean(Class<T> beanClass){
		// For a simple type the bean is just the first cell converted; for example
		// asBean(Integer.class) on a row holding "42" gives 42.
		if(ValueConvertor.isSupportedType(beanClass)) {
            if(values.length == 0)
            	return null;
         	return beanClass.cast(ValueConvertor.convert(values[0], beanClass));
        }
		T bean = BeanHelper.createBean(beanClass);
		// Each column maps to the bean property of the same name; collection-typed properties are
		// filled from the nested table that column references.
		for(int i=0; i<values.length; i++) {
			String name = owner.getColumnName(i);
			Class<?> valueType = BeanHelper.getPropertyType(bean, name);
			if(Collection.class.isAssignableFrom(valueType))
				setCollectionProperty(bean, name, getTable(i), valueType);
			else
				setSimpleProperty(bean, name, values[i], valueType);
		}
		
		return bean;
	}
	private void setSimpleProperty(Object bean, String name, Object value, Class<?> valueType) {
		value = ValueConvertor.convert(value, valueType);
		 if(valueType.isPrimitive()) {
	            BeanHelper.setProperty(bean, name, value);
	        } else {
	            BeanHelper.setProperty(bean, name, valueType.cast(value));
	        }
	}
	private void setCollectionProperty(Object bean,String name,DataTable table,Class<?> valueType) {
		Class<?> elementType = BeanHelper.getElementType(bean, name);
		BeanHelper.setProperty(bean, name, getCollectionFromTable(table, valueType, elementType));
	}
	/**
	 * 从数据表里获得一个如 T = Set<U> 的T对象，如果T不可创建，直接返回null
	 * @param <T> 容器类
	 * @param table 含有U元素的表
	 * @param valueType 容器类型
	 * @param elementType 元素类型
	 * @return 装载好元素的容器
	 */
	private <T> T getCollectionFromTable(DataTable table,Class<T> valueType,Class<?> elementType){
		if (table == null || valueType == null || elementType == null)
			return null;
		T value = null;
		// Only the List and Set interfaces are instantiated directly; other interfaces yield null,
		// and concrete classes are created through BeanHelper.
		if(valueType.equals(List.class))
			value = (T)new ArrayList<Object>(table.size());
		else if(valueType.equals(Set.class))
			value = (T)new HashSet<Object>(table.size());
		else if(valueType.isInterface())
			return null;//不支持其他接口类型的创建
		else
			value = BeanHelper.createBean(valueType);
		int tableSize = table.size();
		// Each row of the nested table becomes one element, built by the table's getBean with the
		// element type.
		for (int i = 0; i < tableSize; i++)
			((Collection) value).add(table.getBean(i, elementType));

		return value;
	}
	
	public String toString() {
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		try {
			TransformerHandler hd = XmlHelper.getTransformerHandler(ba);
			hd.startDocument();
			XmlHelper.writeDataRecord(hd, this);
			hd.endDocument();
			// The XML bytes are decoded as UTF-8; any failure returns the exception's text instead
			// of XML.
			return ba.toString("UTF-8");
		} catch(Exception e) {
			return e.toString();
		}
	}
}
