/*
 * Converts between the plain strings used in RPC text and typed Java values: valueToString encodes
 * a value by its runtime type, and convert decodes a string for a requested class, so a value
 * survives a round trip only when both sides take matching branches. Booleans travel as "1"/"0",
 * dates in one fixed pattern, int arrays comma-joined, byte arrays as Base64 text, and string
 * arrays in one of two layouts chosen by their content.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.Base64;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 描述 ：字符串与实际对象的互转
 */
public class ValueConvertor {
	public static final String FALSE_VALUE = "0";  //分隔boolean值      "0"为false
	public static final String TRUE_VALUE = "1";      //分隔boolean值     "1"为true
	
	//分隔特殊String
	private static final String INT_SEPARATOR = ","; //分隔integer数组
	/**
	 * Separator of the newer string-array layout (space, carriage return, space), used only when
	 * some element holds a carriage return, which is then doubled.
	 */
	private static final String STRING_SEPARATOR_NEW = " \r ";
	/**
	 * Separator of the older layout, appended after every element including the last.
	 */
	private static final String STRING_SEPARATOR_OLD = "\r";
	/**
	 * Escaped form of a carriage return inside an element of the newer layout.
	 */
	private static final String STRING_SEPARATOR_OLD_CONVERT = "\r\r";
	private static final String NULL_VALUE = "";    //分隔Null值
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";  //分隔日期格式
	/**
	 * SimpleDateFormat keeps mutable parse state, so getDateFormat lazily gives each thread its
	 * own instance instead of sharing one.
	 */
	private static ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>(); 

	private static DateFormat getDateFormat(){
		DateFormat format = dateFormat.get();
		if(format == null){
			format = new SimpleDateFormat(DATE_FORMAT);
			dateFormat.set(format);
		}
		return format;
	}
	static String formatDate(Date date){
		return getDateFormat().format(date);
	}
	
	public static Date parseDate(String dateString) throws ParseException{
		return getDateFormat().parse(dateString);
	}

	/**
	 * 格式化转换
	 * @param value 输入对象
	 * @param type 目标格式
	 * @return 转换格式之后的对象
	 */
	public static Object convert(Object value, Class type){
		// String targets get the input back unchanged, whatever its actual class.
		if(type == String.class){
			return value;
		}
		else if(type == char[].class){
			return ((String)value).toCharArray();
		}
		else if(type == int.class || type == Integer.class){
			return Integer.valueOf(value.toString());
		}
		else if(type == long.class || type == Long.class){
			return Long.valueOf(value.toString());
		}
		else if(type == boolean.class || type == Boolean.class){
			// Only the exact string "1" yields true; "0", "true" or any other text yields false,
			// and a null value throws NullPointerException.
			return value.equals(TRUE_VALUE);
		}
		else if(type == double.class || type == Double.class){
			return Double.valueOf(value.toString());
		}
		else if(type == Date.class){
			try{
				// Text that cannot be parsed in the yyyy-MM-dd HH:mm:ss pattern makes this branch
				// return null rather than throw.
				return parseDate(value.toString());
			}catch(ParseException e){
				return null;
			}
		}
		else if(type == String[].class){
			return getStringArray((String)value);
		}
		else if(type == int[].class){
			return getIntArray((String)value);
		}
		else if(type == byte[].class){
			return getByteArray((String)value);
		}
		// Any class without a branch here gets the input back unconverted.
		return value;
	}
	/**
	 * 装化为整形数组
	 * @param value 整形数组的String 形式
	 */
	public static int[] getIntArray(String value){
		if(value == null || value.length() == 0)
			return new int[0];
		// split without a limit drops trailing empty tokens, so "1,2," gives [1, 2]; a token such
		// as "x" throws NumberFormatException.
		String[] ints = value.split(INT_SEPARATOR);
		int[] intArray = new int[ints.length];
		for(int n=0; n<intArray.length; n++)
			intArray[n] = Integer.valueOf(ints[n]);
		return intArray;
	}
	/**
	 * 装化为String 数组
	 * @param value String数组的String形式
	 * @return String数组
	 */
	public static String[] getStringArray(String value){
		// The layout is recognised by the presence of " \r "; anything without it, including null,
		// goes to the older reader.
		if (useNewStringArrayConvert(value)){
			return getStringArrayNew(value);
		}
		else{
			return getStringArrayOld(value);
		}
	}
	
	private static String[] getStringArrayNew(String value) {
		if(value == null || value.length() == 0)
			return new String[0];
		// The -1 limit keeps trailing empty elements: encoding {"x\ry", ""} gives "x\r\ry \r ",
		// which splits here into ["x\r\ry", ""] before unescaping.
		String[] arrays  = value.split(STRING_SEPARATOR_NEW, -1);
		
		// 转换转义字符
		for (int i = 0; i < arrays.length; i++){
			// Reverses the doubling done in valueToString, turning each "\r\r" back into one "\r".
			arrays[i] = arrays[i].replace(STRING_SEPARATOR_OLD_CONVERT, STRING_SEPARATOR_OLD);
		}
		
		return arrays;
	}

	public static String[] getStringArrayOld(String value) {
		if(value == null || value.length() == 0)
			return new String[0];
		// The older layout ends with a "\r" after the last element; dropping that final character
		// and splitting with limit -1 keeps empty elements, so "a\r\rb\r" becomes ["a", "", "b"].
		String sub = value.substring(0,value.length()-1);
		return sub.split(STRING_SEPARATOR_OLD, -1);
	}
	/**
	 * 将字符串转换为数组
	 * @param value 字符串形式的数组
	 * @return 数组
	 */
	public static byte[] getByteArray(String value){
		// null maps to null, while an empty string is still handed to Base64.decode.
		if(value == null) 
			return null;
		return Base64.decode(value);
	}
	
	public static char[] getCharArray(String value){
		if(value == null || value.length() == 0)
			return new char[0];
		return value.toCharArray();
	}

	/**
	 * True when any element contains a carriage return, which the older layout would split inside
	 * that element.
	 */
	private static boolean useNewStringArrayConvert(String[] stringArray) {
		for (String str : stringArray){
			if (str != null && str.indexOf(STRING_SEPARATOR_OLD) >= 0)
				return true;
		}
		return false;
	}

	private static boolean useNewStringArrayConvert(String value) {
		return value != null && value.indexOf(STRING_SEPARATOR_NEW) >= 0;
	}
	/**
	 * 格式转换为String 类型
	 * @param value 输入对象
	 * @return 字符串
	 */
	public static String valueToString(Object value){
		// null is encoded as the empty string, so after decoding it cannot be told apart from an
		// empty value.
		if(value == null)
			return NULL_VALUE;
		if(value instanceof String) return (String) value;
		if(value instanceof char[]){
			return String.copyValueOf((char[]) value);
		}
		if(value instanceof Integer || value instanceof Long || value instanceof Double) 
			return value.toString();
		if(value instanceof Date){
			return formatDate((Date)value);
		}
		if(value instanceof String[]){
			String[] strs = (String[])value;
			// 采用新的拆分方式
			if (useNewStringArrayConvert(strs)){
				// Newer layout, e.g. {"x\ry", "z"} becomes "x\r\ry \r z".
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < strs.length; i++){
					if (strs[i] != null){
						// 转义转义字符
						String str = strs[i].replace(STRING_SEPARATOR_OLD, STRING_SEPARATOR_OLD_CONVERT);
						sb.append(str);
					} else {
						sb.append(NULL_VALUE); 
					}
					sb.append(STRING_SEPARATOR_NEW);
				}
				// The loop leaves a separator after the last element, which this removes; the
				// array is never empty here because it held an element with a carriage return.
				sb.delete(sb.length() - STRING_SEPARATOR_NEW.length(), sb.length());
				return sb.toString();
			}else{
				// 采用旧的拆分方式
				StringBuilder sb = new StringBuilder();
				// Older layout, e.g. {"a", "b"} becomes "a\rb\r", with null elements written as
				// empty.
				boolean needReHandle = false;
				for(int i=0;i<strs.length; i++){
					sb.append(strs[i]==null? NULL_VALUE:strs[i]);
					sb.append(STRING_SEPARATOR_OLD);
					
					// 将指示是否需要重新处理标志位
					if(!needReHandle 
							&& strs[i] != null
							&& strs[i].length() > 0 
							&& strs[i].charAt(0) == ' ')
					{
						needReHandle = true;
					}
				}
				
				// An element starting with a space can put " \r " into the output ({"a ", " b"}
				// gives "a \r b\r"), which the reader would take for the newer layout, so such
				// output is passed to handleOldString.
				return !needReHandle ? sb.toString() : handleOldString(sb.toString());
			}
		}
		// Comma-joined, e.g. [1, 2, 3] gives "1,2,3"; an empty array gives "".
		if(value instanceof int[]){
			int[] ints = (int[])value;
			StringBuilder sb = new StringBuilder();
			if(ints.length > 0)
				sb.append(ints[0]);
			for(int i=1; i<ints.length; i++){
				sb.append(INT_SEPARATOR);
				sb.append(ints[i]);
			}
			return sb.toString();
		}
		// Same format for Integer[]; StringBuilder appends a null element as the text "null".
		if(value instanceof Integer[]){
			Integer[] ints = (Integer[])value;
			StringBuilder sb = new StringBuilder();
			if(ints.length > 0)
				sb.append(ints[0]);
			for(int i=1; i<ints.length; i++){
				sb.append(INT_SEPARATOR);
				sb.append(ints[i]);
			}
			return sb.toString();
		}
		if(value instanceof Boolean){
			Boolean b = (Boolean)value;
			// Matches the convert branch, which reads "1" as true.
			return b.booleanValue()? TRUE_VALUE:FALSE_VALUE;
		}
		if(value instanceof byte[]){
			return Base64.encode((byte[])value);
		}
		
		return value.toString();
	}
	
	// 处理由旧版本拆分字串产生的带转义字符的字符串
	private static String handleOldString(String value) {
		// 判断是不是需要由旧版本拆分的String, 若是,则通过此补救
		if (useNewStringArrayConvert(value)){
			// Output containing " \r " is rewritten: the trailing "\r" is dropped and each "\r"
			// widened to " \r ", so "a \r b\r" becomes "a  \r  b", which getStringArrayNew splits
			// back into ["a ", " b"]. No escaping is needed because this path runs only when no
			// element held a carriage return.
			int length = value.length();
			// 去掉最后添加的一个\r 并将\r转换为新转义标记
			return value.substring(0, length - 1)
					.replace(STRING_SEPARATOR_OLD, STRING_SEPARATOR_NEW);
		}
		return value;
	}
	/**
	 * 判断 类型是不是 {@link #supportedType}中的一种
	 * @param type
	 * @return boolean
	 */
	public static final boolean isSupportedType(Class<?> type){
		// Exact class lookup, so subclasses and array types not in the set report false.
		return supportedType.contains(type);
	}
	
	private static final Set<Class<?>> supportedType = new HashSet<Class<?>>();
	static {
		supportedType.add(String.class);
		supportedType.add(int.class);
		supportedType.add(Integer.class);
		supportedType.add(long.class);
		supportedType.add(Long.class);
		supportedType.add(boolean.class);
		supportedType.add(Boolean.class);
		supportedType.add(double.class);
		supportedType.add(Double.class);
		supportedType.add(Date.class);
		supportedType.add(String[].class);
		supportedType.add(int[].class);
		supportedType.add(byte[].class);
	}
}
