/*
 * Holds a named two-dimensional result: an ordered list of column names, a lazily created list of
 * records and a lazily created, name-sorted map of named parameters. Rows come in as positional
 * values, POJOs, simple values or bean properties, and the latter two also fix the columns when
 * none are set yet. Rows go out as records, as copies into objects, or as beans built by
 * DataRecord.asBean, either in a list or through a lazy iterable. Parameters are stored as strings
 * and read back through typed getters, and toString and parseXML convert to and from XML through
 * XmlHelper.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.base.rpc.ValueConvertor;
import com.beldatra.base.rpc.XmlHelper;
import com.beldatra.base.rpc.bean.BeanHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RPC响应的二维表。
 */
public class DataTable implements RpcParameter, Iterable<DataRecord> {
    private static Log log = LogFactory.getLog(DataTable.class);

    private String name;
    /**
     * Ordered column names; a column's position here is the index used when a row's values are set
     * by position.
     */
    private List<String> columns; // 列名数组
    /**
     * Created on first write by getRecords; readers such as size, get and copyRow check for null
     * so that they do not allocate it.
     */
    private List<DataRecord> records; // 记录数组
    /**
     * Created on first use by getParaMap as a TreeMap, so parameters iterate in name order and a
     * repeated name replaces the earlier entry.
     */
    private Map<String, RpcParameter> parameters; // 表参数

    /**
     * Wraps the table's live record iterator and turns each record into a new bean of beanClass
     * only when next is called.
     */
    private class BeanIterator<T> implements Iterator<T>{
    	private Iterator<DataRecord> iterator;
    	private Class<T> beanClass;
    	BeanIterator(Class<T> beanClass){
    		this.iterator = DataTable.this.iterator();
    		this.beanClass = beanClass;
    	}
    	public final boolean hasNext(){
    		return iterator.hasNext();
    	}
    	public final T next(){
    		return iterator.next().asBean(beanClass);
    	}
    	/**
    	 * Removes the underlying DataRecord from the table, not just from the bean view.
    	 */
    	public final void remove(){
    		iterator.remove();
    	}
    }
    
    /**
     * Each iterator call starts a fresh BeanIterator over the current records, so the iterable can
     * be walked more than once.
     */
    private class BeanIterable<T> implements Iterable<T>{
    	private Class<T> beanClass;
    	BeanIterable(Class<T> beanClass){
    		this.beanClass = beanClass;
    	}
    	public Iterator<T> iterator() {
    		return new BeanIterator<T>(beanClass);
    	}
    }

    /**
     * 构造函数。
     * 
     * @param name
     *            表名
     */
    public DataTable(String name) {
        this.name = name;
        // Columns are never null after construction, which lets the other methods call clear and
        // add on them directly.
        this.columns = new ArrayList<String>();
    }

    /**
     *  反射方式构造DataTable, 列名为cls的属性名
     * @param name
     * @param cls
     */
    public DataTable(String name, Class cls) {
    	this(name);
    	// Columns come from the public fields of cls, including inherited public fields, in the
    	// order reflection returns them.
    	setColumns(cls);
    }

    /**
     * 以 bean 为单位添加数据。
     * @param name
     * @param beans
     */
    public DataTable(String name, Iterable beans) {
    	this(name);
    	// Columns start empty here, so the first bean decides the columns and later beans are read
    	// by those same names.
    	for(Object bean:beans){
    		addBean(bean);
    	}
    }

    /**
     * 以列名数组构造DataTable。
     * @param name
     * @param columns
     */
    public DataTable(String name, String[] columns) {
    	this(name);
        setColumns(columns);
    }

    protected Map<String, RpcParameter> getParaMap() {
        if (parameters == null) {
            parameters = new TreeMap<String, RpcParameter>();
        }
        return parameters;
    }

    /**
     * 检查当前结果是否有参数。
     * 
     * @return true:当前结果含有参数，false:当前结果不含参数
     */
    public boolean hasParameter() {
        // Checks the field before calling getParaMap so that a plain query does not create an
        // empty map.
        return parameters != null && !getParaMap().isEmpty();
    }

    /**
     * 检查 name 指定的参数是否存在。
     * 
     * @return true: key存在，false: key不存在
     */
    public boolean hasParameter(String name) {
        return parameters != null && getParaMap().containsKey(name);
    }

    /**
     * 返回当前结果中的所有参数。
     * 
     * @return 参数集合
     */
    public Collection<RpcParameter> getParameters() {
        if (parameters != null) {
            // Returns the live values view of the map in name order, so later addParameter calls
            // show up in it.
            return parameters.values();
        } else {
            return null;
        }
    }

    /**
     * 添加结果参数。
     * 
     * @param name
     *            参数名称
     * @param value
     *            参数值
     */
    public void addParameter(String name, Object value) {
        // The value is turned into a string now, so later changes to the passed object are not
        // seen.
        NameValuePair item = new NameValuePair(name, value);
        getParaMap().put(name, item);
    }

    /**
     * 设置返回表的列名
     * 
     * @param columns
     *            列名数组
     */
    public void setColumns(String... columns) {
        // Null names are skipped, so a later name takes the index of a skipped one; for example,
        // {"a", null, "b"} gives b index 1.
        this.columns.clear();
        for (String column : columns) {
            if (column != null) {
                this.columns.add(column);
            }
        }
    }

    /**
     * 设置返回表的列名
     * 
     * @param columns
     *            列名数组
     */
    public void setColumns(List<String> columns) {
        this.columns.clear();
        for(String column:columns){
        	if(column != null)
        		this.columns.add(column);
        }
    }

    /**
     *  反射方式构造DataTable, 列名为cls的属性名
     * @param cls
     */
    public void setColumns(Class cls){
        columns.clear();
    	// Uses only public fields, so private bean properties do not become columns.
    	Field[] fields = cls.getFields();
    	for(Field field: fields){
    		columns.add(field.getName());
    	}
    }

    public void addColumn(String name){
    	if(name != null)
    		columns.add(name);
    }

    protected List<DataRecord> getRecords() {
        // Lazily creates the list; every method that adds rows goes through here.
        if (records == null) {
            records = new ArrayList<DataRecord>();
        }
        return records;
    }

    /**
     * @return the records's number.
     */
    public int size() {
        if (records == null)
            return 0;
        return records.size();
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    public void add(DataRecord record) {
        getRecords().add(record);
    }

    /**
     * 添加一个POJO对象。
     * 
     * @param obj
     */
    public void addObject(Object obj) {
        DataRecord rec = new DataRecord(this);
        rec.copyFrom(obj);
        getRecords().add(rec);
    }

    public void add(Object... values) {
        getRecords().add(new DataRecord(this, values));
    }

    /**
     * Returns the live list, so changes to it change the table's columns directly.
     */
    public List<String> getColumns() {
        return columns;
    }

    public String getColumnName(int index) {
        return columns.get(index);
    }

    public int getColumnIndex(String name) {
        // Returns -1 when no column has this name.
        return columns.indexOf(name);
    }

    public int getColumnCount() {
        return columns.size();
    }

    /**
     * An out-of-range or negative row gives null instead of an exception.
     */
    public DataRecord get(int row) {
        if (records == null)
            return null;
        else if (row < 0 || row >= records.size())
            return null;
        else
            return getRecords().get(row);
    }

    public void copyRow(int row, Object obj) {
        if (records == null)
            return;
        else if (row < 0 || row >= records.size())
            return;
        else
            getRecords().get(row).copyTo(obj);
    }

    /**
     * Add bean's fields to Parameters fields can be any type.
     * 
     * @param obj
     */
    public void addObjectParameter(Object obj) {
        // Each public field becomes a parameter stored as a string; a field that cannot be read is
        // logged and skipped, and the rest are still added.
        Field[] fields = obj.getClass().getFields();
        for (Field f : fields) {
            try {
                Object value = f.get(obj);
                this.addParameter(f.getName(), value);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * Copy parameters to bean's fields. ignore not existed parameters fields
     * may be any type. but only support local primitive types.
     * 
     * @param obj
     */
    public void copyParamterTo(Object obj) {
        // Fields with no matching parameter keep their current value; a conversion or access
        // failure is logged for that field only.
        Field[] fields = obj.getClass().getFields();
        for (Field f : fields) {
            try {
                String value = this.getString(f.getName());
                if (value != null) {
                    f.set(obj, ValueConvertor.convert(value, f.getType()));
                }
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    public Iterator<DataRecord> iterator() {
        return getRecords().iterator();
    }

    /**
     * As an RpcParameter, the table's value is its name.
     */
    public String getValue() {
        return name;
    }

    public void clear() {
        // Removes the rows only; columns and parameters stay.
        getRecords().clear();
    }

    public String getString(String name) {
        // Unlike hasParameter, this lookup creates the parameter map if it does not exist yet.
        RpcParameter para = getParaMap().get(name);
        if (para != null) {
            return para.getValue();
        } else
            return null;
    }

    public double getDouble(String name) {
        RpcParameter para = getParaMap().get(name);
        if (para == null) {
            // A missing name throws with the name in the message, and a value that is not numeric
            // makes Double.valueOf throw NumberFormatException.
            throw new NullPointerException(name + " not found");
        } else {
            return Double.valueOf(para.getValue());
        }
    }

    public Date getDate(String name) {
        try {
            RpcParameter para = getParaMap().get(name);
            if (para == null) {
                // This exception is not a ParseException, so it passes out of the try; only an
                // unparsable date gives null.
                throw new NullPointerException(name + " not found");
            } else {
                return ValueConvertor.parseDate(para.getValue());
            }
        } catch (ParseException e) {
            return null;
        }
    }

    public int getInt(String name) {
        RpcParameter para = getParaMap().get(name);
        if (para == null) {
            throw new NullPointerException(name + " not found");
        } else {
            // Integer.valueOf throws NumberFormatException for a value such as "1.5" or one beyond
            // int range.
            return Integer.valueOf(para.getValue());
        }
    }

    public long getLong(String name) {
        RpcParameter para = getParaMap().get(name);
        if (para == null) {
            throw new NullPointerException(name + " not found");
        } else {
            return Long.valueOf(para.getValue());
        }
    }

    public boolean getBoolean(String name) {
        RpcParameter para = getParaMap().get(name);
        if (para != null) {
            // Only the exact string "1" counts as true; a missing parameter gives false rather
            // than an exception.
            return para.getValue().equals("1");
        }
        return false;
    }

    public int[] getIntArray(String name) {
        RpcParameter para = getParaMap().get(name);
        if (para != null) {
            return ValueConvertor.getIntArray(para.getValue());
        } else
            return null;
    }

    public String[] getStringArray(String name) {
        RpcParameter para = getParaMap().get(name);
        if (para != null) {
            return ValueConvertor.getStringArray(para.getValue());
        } else
            return null;
    }

    public byte[] getByteArray(String name) {
        RpcParameter para = getParaMap().get(name);
        if (para != null) {
            return ValueConvertor.getByteArray(para.getValue());
        } else
            return null;
    }

    /**
     * The record is appended before it is returned, so the caller fills in a row that is already
     * part of the table.
     */
    public DataRecord newRecord() {
        DataRecord rec = new DataRecord(this);
        getRecords().add(rec);
        return rec;
    }

    public void addBean(Object bean) {
    	// Calls getClass, so a null bean throws NullPointerException.
    	if(ValueConvertor.isSupportedType(bean.getClass())){
    		addSimpleValue(bean);
    	}else {
    		addJavaBean(bean);
    	}
    }

    private void addSimpleValue(Object value){
    	// With no columns set, a single "value" column is created; with columns already set, the
    	// value is still written at index 0.
    	if(columns==null || columns.size()==0){
    		columns = new ArrayList<String>(1);
    		columns.add("value");
    	}
        DataRecord record = new DataRecord(this);
        record.set(0, value);
        getRecords().add(record);
    }

    private void addJavaBean(Object bean){
    	// With no columns set, the first bean's readable property names become the columns, and
    	// later beans are read by those names.
    	if(columns == null || columns.size()==0)
    		columns = BeanHelper.getReadablePropertyNames(bean);
        DataRecord record = new DataRecord(this);
        int i=0;
        for(String columnName: columns){
        	Object value = BeanHelper.getProperty(bean, columnName);
        	// A Collection property becomes a nested DataTable named after the property, and each
        	// of its elements is added through addBean.
        	if(value instanceof Collection){
        		value = new DataTable(columnName, (Collection)value);
        	}
        	// i follows the column order, so each value lands in the slot of its own column.
        	record.set(i++, value);
        }
        getRecords().add(record);
    }

    /**
     * 
     * @param <T>
     * @param row
     * @param cls
     * @return cls new instance.
     */
    public <T> T getBean(int row, Class<T> cls) {
        // Each call builds a new instance from the row, so changes to the bean do not touch the
        // record.
        if (records == null)
            return null;
        else if (row < 0 || row >= records.size())
            return null;
        else
            return getRecords().get(row).asBean(cls);
    }

    public <T> List<T> asListOf(Class<T> cls) {
        // Never returns null; a table with no records gives an empty list.
        ArrayList<T> result = new ArrayList<T>(size());
        if (records != null) {
            for (DataRecord r : records) {
                result.add(r.asBean(cls));
            }
        }
        return result;
    }

    /**
     * 以 beanClass 指定的 bean 类型返回 iterable 接口。
     */
    public <T> Iterable<T> asIterable(Class<T> beanClass){
    	return new BeanIterable<T>(beanClass);
    }

    public String toString() {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        try {
            TransformerHandler hd = XmlHelper.getTransformerHandler(ba);
            hd.startDocument();
            XmlHelper.writeDataTable(hd, this);
            hd.endDocument();
            // The XML is written into memory by the transformer and decoded as UTF-8.
            return ba.toString("UTF-8");
        } catch (Exception e) {
            // Any failure while writing is returned as the exception's text instead of being
            // thrown.
            return e.toString();
        }
    }
    
    /**
     * 解析XML返回一个DataTable对象。
     * 
     * @param xml
     *          XML字符串
     * @return DataTable对象
     */
    public static DataTable parseXML(String xml) throws Exception{
        // The string is encoded as UTF-8 bytes, the same encoding toString uses when it decodes
        // its output.
        ByteArrayInputStream ba = new ByteArrayInputStream(xml.getBytes("UTF-8"));
    	return XmlHelper.parseDataTable(ba);
    }
}
