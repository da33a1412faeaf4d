/*
 * Writes RpcMessage objects as XML through SAX events and reads XML streams back into messages or
 * tables. Writing runs writeMessage, writeRpcMessage, writeDataTable, then writeDataRecord, which
 * recurses into writeDataTable for nested tables; this gives a root element named by the message
 * type, "class" elements for tables and "object" elements for records, with values carried as
 * attributes. The serializer and the parser are cached per thread and reused across calls, and the
 * parser factory refuses DOCTYPE declarations and external entities.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.DataRecord;
import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.RpcMessage;
import com.beldatra.external.dsf.base.rpc.RpcParameter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 描述 ：创建基于xml的文档，并解析xml
 */
public class XmlHelper {
	private static Log log = LogFactory.getLog(XmlHelper.class);
	private static final String UTF8 = "UTF-8";  //xml文档的字符编码
	private static final String NONE = "";      
	/**
	 * <class>标签
	 * <class>和</class>这以两个元素之间的表明了一个{@link DataTable}对象
	 */
	private static final String TAG_TABLE = "class";
	
	/**
	 * <object>标签 
	 * <object>和</object>这以两个元素之间的表明了一个{@link DataRecord}对象
	 */
	private static final String TAG_RECORD = "object";

	/**
	 * One shared factory that is only used to create each thread's handler.
	 */
	private static SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory
			.newInstance();

	/**
	 * store one {@link TransformerHandler} instance per thread
	 */
	private static ThreadLocal<TransformerHandler> transHandler = new ThreadLocal<TransformerHandler>();

	private static SAXParserFactory parserFactory = getParserFactory();

	private static SAXParserFactory getParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// If the parser rejects one of these features, the exception is logged and the factory
			// is returned with only the features set before it.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			log.error("", e);
		}

		return factory;
	}

	/**
	 * Per-thread cache, because a SAXParser instance is not meant for concurrent use.
	 */
	private static ThreadLocal<SAXParser> parser = new ThreadLocal<SAXParser>();

	/**
	 * 获取一个 {@link TransformerHandler} 对象
	 * 
	 * @param out
	 *            输出流
	 * @return TransformerHandler 实例
	 * @throws Exception
	 */
	public static TransformerHandler getTransformerHandler(OutputStream out)
			throws Exception {

		TransformerHandler handler = transHandler.get();
		if (handler == null) {
			handler = tf.newTransformerHandler();
			Transformer serializer = handler.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, UTF8);
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			transHandler.set(handler);
		}
		// Each call points the cached handler at the new stream, so a thread must finish one
		// document before requesting the handler for another.
		handler.setResult(new StreamResult(out));
		return handler;
	}

	/**
	 * get SAXParser instance of new version
	 * 
	 * @return
	 * @throws Exception
	 */
	static SAXParser getParser() throws Exception {
		SAXParser p = parser.get();
		if (p == null) {
			p = parserFactory.newSAXParser();
			parser.set(p);
		}
		return p;
	}

	/**
	 * 将更改写到xml 文档
	 * 
	 * @param out
	 *            输出流
	 * @param message
	 *            信息对象
	 * @param xsltURL
	 *            对应的xlst文档路径
	 * @throws Exception
	 */
	public static void writeMessage(OutputStream out, RpcMessage message,
			String xsltURL) throws Exception {
		TransformerHandler hd = getTransformerHandler(out);
		writeRpcMessage(hd, message, xsltURL);
	}

	/**
	 * 向属性集合增加属性
	 * 
	 * @param atts
	 * @param name
	 * @param value
	 */
	static void addAttribute(AttributesImpl atts, String name, String value) {
		// A null name skips the attribute entirely; a null value is written as an empty attribute
		// value.
		if (name == null)
			return;
		if (value != null) {
			atts.addAttribute(NONE, NONE, name, NONE, value);
		} else {
			atts.addAttribute(NONE, NONE, name, NONE, NONE);
		}
	}

	/**
	 * 将数据记录DataRecord写到SAX流中
	 * 
	 * @param hd
	 * @param record
	 * @throws SAXException
	 */
	public static void writeDataRecord(TransformerHandler hd,
			DataRecord record) throws SAXException {
		DataTable table = record.getOwner();
		AttributesImpl atts = new AttributesImpl();
		int i = 0;
		String name = null;
		for (String value : record.getValues()) {
			// Values pair with columns by position: with columns [id, name] and values ["7", "x"]
			// this yields <object id="7" name="x">, and a null column name drops its value.
			name = table.getColumnName(i++);
			addAttribute(atts, name, value);
		}

		// Attributes must be complete before startElement, so nested tables follow as child
		// elements of this object.
		hd.startElement(NONE, NONE, TAG_RECORD, atts);

		if (record.hasTable()) {
			Collection<DataTable> nestedTables = record.getTables().values();
			for (DataTable nestedTable : nestedTables) {
				writeDataTable(hd, nestedTable);
			}
		}

		hd.endElement(NONE, NONE, TAG_RECORD);
	}

	/**
	 * 将数据表的内容写到SAX流中
	 * 
	 * @param hd
	 * @param table
	 * @throws SAXException
	 */
	public static void writeDataTable(TransformerHandler hd, DataTable table)
			throws SAXException {

		AttributesImpl atts = new AttributesImpl();
		// The table name is added first, then each parameter as one more attribute on the same
		// element.
		addAttribute(atts, "name", table.getName());

		// write DataTable's parameters
		if (table.hasParameter()) {
			Collection<RpcParameter> paras = table.getParameters();
			for (RpcParameter para : paras) {
				addAttribute(atts, para.getName(), para.getValue());
			}
		}

		hd.startElement(NONE, NONE, TAG_TABLE, atts);

		// write data records
		for (DataRecord record : table) {
			writeDataRecord(hd, record);
		}

		hd.endElement(NONE, NONE, TAG_TABLE);
	}

	/**
	 * convert RpcMessage to SAX output
	 * 
	 * @param hd
	 * @param message
	 * @param xsltURL
	 * @throws Exception
	 */
	static void writeRpcMessage(TransformerHandler hd, RpcMessage message,
			String xsltURL) throws Exception {

		// startDocument comes first so that the stylesheet processing instruction lands before the
		// root element.
		hd.startDocument();

		if (xsltURL != null) {
			// For "view.xsl" this emits <?xml-stylesheet type="text/xsl" href="view.xsl"?>.
			String info = "type=\"text/xsl\" href=\"" + xsltURL + "\"";
			hd.processingInstruction("xml-stylesheet", info);
		}

		AttributesImpl atts = new AttributesImpl();
		if (message.hasMessageId()) // 消息id
			addAttribute(atts, "_mid", String.valueOf(message.getMessageId()));

		if (message.hasSessionId()) // sessionid标签
			addAttribute(atts, "_sid", message.getSessionId());

		// write RpcMessage's parameters
		Collection<RpcParameter> paras = message.getParameters();
		for (RpcParameter para : paras) {
			addAttribute(atts, para.getName(), para.getValue());
		}

		// The root element takes its name from the message type, and the same name closes it
		// below.
		hd.startElement(NONE, NONE, message.getType(), atts);

		// write DataTables
		for (DataTable table : message.tables()) {
			writeDataTable(hd, table);
		}

		hd.endElement(NONE, NONE, message.getType());
		// Ends the document so the serializer completes its output to the stream.
		hd.endDocument();
	}
	/**
	 * 从输入流中解析xml文件
	 * @param is
	 * @return
	 */
	static RpcMessage parseMessage(InputStream is) {
		MessageHandler handler = new MessageHandler();
		try {
			// Parse errors are logged and swallowed; the caller gets whatever the handler had
			// built before the failure.
			getParser().parse(is, handler);
		} catch (Exception e) {
			log.error("", e);
		}
		return handler.getMessage();
	}

	/**
	 * 从输入流中解析数据表
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public static DataTable parseDataTable(InputStream is) throws Exception {
		DataTableHandler handler = new DataTableHandler();
		try {
			getParser().parse(is, handler);
		} catch (Exception e) {
			log.error("", e);
			// Unlike parseMessage(InputStream), failures here are logged and then rethrown.
			throw e;
		}
		return handler.getTable();
	}
	/**
	 * 解析xml文档中信息
	 * @param xml xml文档字符串
	 * @param charset 字符集
	 * @return RpcMessage 对象
	 * @throws Exception
	 */
	public static RpcMessage parseMessage(String xml, String charset)
			throws Exception {
		// The text is encoded with the caller's charset; the parser reads these bytes by the XML
		// declaration or its default, so the two must agree, and an unknown charset name throws.
		ByteArrayInputStream input = new ByteArrayInputStream(
				xml.getBytes(charset));
		MessageHandler handler = new MessageHandler();
		// Parse errors propagate to the caller without logging.
		getParser().parse(input, handler);
		return handler.getMessage();
	}
}
