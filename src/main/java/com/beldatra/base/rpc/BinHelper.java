/*
 * Converts RpcMessage objects to and from a tagged byte stream. To write, writeMessage calls
 * doWrite, which calls writeTable and writeRecord; writeString and encodeUTF8 put each text's
 * bytes into the shared rbuf just before they are copied out. To read, parseMessage calls doParse,
 * readTable and readRecord, which step through the stream with getNextToken; its single Token
 * holds the last tag read and acts as one-tag lookahead passed between them. Instances carry
 * mutable scratch state, so the static entry points build a fresh helper per call. The static size
 * methods total byte counts without encoding anything.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.nio.SocketClientConnector;
import com.beldatra.external.dsf.base.rpc.DataRecord;
import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.RpcMessage;
import com.beldatra.external.dsf.base.rpc.RpcParameter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Binary encoder/decoder for RPC messages: a message type byte, a tagged
 * parameter block, tagged data tables with records, optional attachments
 * and an end tag.
 */
public class BinHelper {
	
	/**
	 * The first byte of every message; getMessageType turns an unlisted byte into "unknown", and
	 * getMessageTypeId turns an unlisted name into MSG_TYPE_UNKNOWN.
	 */
	private final static byte MSG_TYPE_REQUEST = (byte)0x01;
	private final static byte MSG_TYPE_RESPONSE = (byte)0x02;
	private final static byte MSG_TYPE_EVENT = (byte)0x03;
	private final static byte MSG_TYPE_EXCEPTION = (byte)0x04;
	private final static byte MSG_TYPE_UNKNOWN = (byte)0xFF;
    
	/**
	 * Structural tags are one byte with no payload; only the three string tags are followed by a
	 * length prefix and UTF-8 bytes.
	 */
	private final static byte TAG_MSG_END = (byte)0x00;
    private final static byte TAG_PARAS_START = (byte)0x10;
    private final static byte TAG_PARAS_END = (byte)0x11;
    private final static byte TAG_TABLE_NAME = (byte)0x20;
    private final static byte TAG_COLUMNS_START = (byte)0x30;
    private final static byte TAG_COLUMNS_END = (byte)0x31;
    private final static byte TAG_RECORD = (byte)0x40;
    private final static byte TAG_NESTED_START = (byte)0x41;
    private final static byte TAG_NESTED_END = (byte)0x42;
    private final static byte TAG_STRING_1B = (byte)0x51; // max length is 255
    private final static byte TAG_STRING_2B = (byte)0x52; // max length is 65535
    private final static byte TAG_STRING_4B = (byte)0x54; // max length is an integer
    
	
	/**
	 * Each attachment is this tag, its name as a string, a 4-byte length and then that many raw
	 * bytes.
	 */
	private final static byte TAG_ATTACH = (byte)0x0a; 
    
	private static Log log = LogFactory.getLog(BinHelper.class);
	
    /**
     * Used only by writeRecord, to collect a record's values so their total byte count can be
     * written before them.
     */
    private ByteArrayOutputStream bout = new ByteArrayOutputStream();
    private DataOutputStream dout = new DataOutputStream(bout);
    
    /**
     * Shared scratch for encodeUTF8 output, string tokens and record bodies. It is replaced by a
     * larger array when needed and never shrunk, so its contents hold only until the next call
     * that fills it.
     */
    private byte[] rbuf = new byte[2048];

    private char[] decoderArray = new char[2048];
    
    private int decodePos; // read position for null-terminated strings in the record buffer
    
    
    /**
     * Encodes str into rbuf and returns the byte count, or 0 for null, so a null is written
     * exactly like an empty string. Each char takes one to three bytes and no zero byte is ever
     * emitted, which is what lets writeRecord end values with 0.
     */
    private int encodeUTF8(String str) {
        if (str == null) return 0;
        
        int strlen = str.length();
        byte[] bytebuf = rbuf;
        // Three bytes per char is the largest output, so e.g. a 1000-char string makes rbuf at
        // least 3000 bytes.
        if (strlen*3 > bytebuf.length) {
        	rbuf = new byte[strlen*3];
                bytebuf = rbuf;
        }
        int count = 0;
        for (int i=0; i<strlen; i++) {
            char c = str.charAt(i);
            // Char 0 falls outside this range and takes the two-byte branch, giving 0xC0 0x80
            // instead of a zero byte.
            if ((c >= 0x0001) && (c <= 0x007F)) {
                bytebuf[count++] = (byte)c;
            } else if (c > 0x07FF) {
                bytebuf[count++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
                bytebuf[count++] = (byte)(0x80 | ((c >>  6) & 0x3F));
                bytebuf[count++] = (byte)(0x80 | ((c >>  0) & 0x3F));
            } else {
                bytebuf[count++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
                bytebuf[count++] = (byte)(0x80 | ((c >>  0) & 0x3F));
            }
        }    
        return count;
    }

    
    /**
     * Decodes length bytes from start, in the one-to-three-byte form encodeUTF8 writes, into an
     * interned string. The char buffer needs only length slots, because every char uses at least
     * one byte.
     */
    private String decodeUTF8(byte[] bytes, int start, int length)
        throws IOException {
           char[] cdata = decoderArray;
           if (cdata.length < length)
               decoderArray = cdata = new char[length];

           int in = start, out = 0;
           int end = length + start;
           int ch = 0;
           try {

               while (in < end) {
                   ch = bytes[in++] & 0xff;

                   if (ch < 128)
                       ; // single byte, unchanged
                   else if (ch < 224) {
                       // Two-byte example, 0xC3 0xA9: (0x03 << 6) | 0x29 = 0xE9, which is 'é'.
                       ch = (ch & 0x1f) << 6;
                       ch = ch | (bytes[in++] & 0x3f);
                   }
                   else {
                       // ch has at most 0x0F
                       ch = (ch & 0x0f) << 12;
                       ch = ch | ((bytes[in++] & 0x3f) << 6);
                       ch = ch | (bytes[in++] & 0x3f);
                   }

                   cdata[out++] = (char)ch;
               }
           }
           catch (ArrayIndexOutOfBoundsException oobe) {
               throw new IOException("UTF-8 string representation was truncated");
           }

           // A multi-byte sequence that began inside the range but ran past end means the value
           // was cut short.
           if (in > end)
               throw new IOException("UTF-8 string representation was truncated");

           // optimize for later comparisons
           return new String(cdata, 0, out).intern();
    }
    
      
    

    /**
     * Decodes the zero-terminated value starting at decodePos, then leaves decodePos just past the
     * terminator so the next call reads the following value. It stops only at a zero byte or at
     * the end of the array.
     */
    private String decodeNullEndUTF8(byte[] bytes) throws IOException {
      char[] cdata = decoderArray;
       
      int in = decodePos, out = 0;
      int ch = 0;
           
      try {
           while ( (ch = bytes[in++] & 0xff) !=  0 ) {
               if (ch < 128)
                   ; // single byte, unchanged
               else if (ch < 224) {
                   ch = (ch & 0x1f) << 6;
                   ch |= (bytes[in++] & 0x3f);
               }
               else {
                   // ch has at most 0x0F
                   ch = (ch & 0x0f) << 12;
                   ch |= ((bytes[in++] & 0x3f) << 6);
                   ch |= (bytes[in++] & 0x3f);
               }

               // When the buffer is full it doubles, e.g. from 2048 to 4096 chars, and keeps what
               // was already decoded.
               if (out == cdata.length) {
                       char[] newbuf = new char[out*2];
               System.arraycopy(cdata,0,newbuf,0,out);
                   decoderArray = cdata = newbuf;
               }
               cdata[out++] = (char)ch;
             }              
           }              
           catch (ArrayIndexOutOfBoundsException oobe) {
               throw new IOException("UTF-8 string representation was truncated");
           }

           decodePos = in;
           
           // optimize for later comparisons                       
           return new String(cdata, 0, out).intern();
    }
    
    /**
     * Writes a 4-byte body length, then the body: each value encoded and ended by a zero byte. If
     * the record has nested tables, they follow between TAG_NESTED_START and TAG_NESTED_END.
     * Example: values "a" and "bc" give length 5 and body 61 00 62 63 00.
     */
    private void writeRecord(DataOutputStream out, DataRecord record) throws IOException {
           bout.reset();          
           int size = record.size(); 
           
           for (int i=0; i<size; i++) {
               int len = encodeUTF8(record.get(i));
               dout.write(rbuf, 0, len);
               dout.write(0);
           }           
           out.writeInt(bout.size());
           bout.writeTo(out);          
           
           // Nested tables are written only after the body has been copied to out, because their
           // records call this method again and reset bout.
           if (record.hasTable()){
              out.writeByte(TAG_NESTED_START);
              
               Collection<DataTable> tables = record.getTables().values();
               for (DataTable table : tables){
                  writeTable(out,table);                           
               }
              
              out.writeByte(TAG_NESTED_END);
               
           }                    
    }
    
    /**
     * Reads a body written by writeRecord into record. Negative lengths and lengths above
     * RpcUtil.MAX_RECORD_SIZE are rejected before any buffer is grown. Any nested-table tag that
     * follows is left for readTable.
     */
    private void readRecord(DataInputStream in, DataRecord record) throws Exception {
         int len = in.readInt();
         if (len < 0 || len > RpcUtil.MAX_RECORD_SIZE) {
             log.error("record out of size, len: " + len);
             throw new IOException("record out of size");
         }
         byte[] readbuf = rbuf;
         if (len > readbuf.length) {
               rbuf = new byte[len];
               readbuf = rbuf;
             }  
         
         in.readFully(readbuf, 0, len);
         
         decodePos = 0;
             
         // The number of values decoded is whatever record.size() reports; the stream stores no
         // count.
         int recordCount = record.size();
         for (int i=0; i<recordCount; i++) {
                 record.setValue(i, decodeNullEndUTF8(readbuf));
         }
    }
   
    
    /**
     * Reads the next tag into token and, for string tags only, reads the length and text into
     * token.value. For any other tag, token.value keeps the previous string, so callers test tag
     * first.
     */
    private void getNextToken(DataInputStream is, Token token)
       throws Exception {
       int len = 0;

       token.tag = is.readByte();
       if (token.tag == TAG_STRING_1B)
            len = is.readUnsignedByte();
       else if (token.tag == TAG_STRING_2B)
            len = is.readUnsignedShort();
       else if (token.tag == TAG_STRING_4B)
            len = is.readInt();
       else
           return;

       // The 1- and 2-byte lengths are read unsigned, so only a 4-byte length can be negative;
       // lengths above RpcUtil.MAX_TOKEN_SIZE are refused before rbuf is grown.
       if (len < 0 || len > RpcUtil.MAX_TOKEN_SIZE) {
           log.error("token out of size, len: " + len);
           throw new IOException("token out of size.");
       }

       if (len > rbuf.length)
           rbuf = new byte[len];

       is.readFully(rbuf, 0, len);
       token.value = decodeUTF8(rbuf,0,len);
    }
    
    
    /**
     * Chooses the shortest prefix for the encoded byte count, not the char count: 300 bytes gives
     * TAG_STRING_2B, the short 0x012C, then the bytes.
     */
    private void writeString(DataOutputStream os, String str)
        throws IOException {
           int len = encodeUTF8(str);
           if (len < 256) {
               os.write(TAG_STRING_1B);
               os.writeByte(len);
           }
           else if (len < 65536) {
               os.write(TAG_STRING_2B);
               os.writeShort(len);
           }
           else {
               os.write(TAG_STRING_4B);
              os.writeInt(len);
           }
           os.write(rbuf, 0, len);
    }
    
    
    private void writeRpcMesage(OutputStream out, RpcMessage message) throws IOException {
        DataOutputStream os = new DataOutputStream(out);
        doWrite(os, message);
    }
    
    /**
     * Adds 5 fixed bytes, the path's bytes and the message total. Every count nested below comes
     * from String.getBytes() in the platform default charset plus fixed per-item amounts: 4 per
     * message, 3 per table, 4 per record plus 4 per value, 5 per attachment, and one byte per
     * block tag.
     */
    public static int getPDUSize(RpcSocketPDU pdu) {
    	int result=5;
    	result+=pdu.getPath().getBytes().length;
    	result+=getRpcMessageSize(pdu.getMessage());
    	return result;
    }
    
    private static int getRpcMessageSize(RpcMessage message) {
    	int result=4;
    	if (message.hasMessageId()) {
            result+="_mid".getBytes().length;
            result+=String.valueOf(message.getMessageId()).getBytes().length;
    	}
    	if (message.hasSessionId()) {
            result+="_sid".getBytes().length;
            result+=message.getSessionId().getBytes().length;
        }
    	Collection<RpcParameter> paras = message.getParameters();
    	for(RpcParameter para : paras) {
    		result+=para.getName().getBytes().length;
    		result+=para.getValue().getBytes().length;
    	}
    	for (DataTable table : message.tables()) {
    		result+=getTableSize(table);
    	}
    	
        if (message.hasAttachments()) {
        	Set<Map.Entry<String, byte[]>> entrys = message.getAttachments().entrySet();
            for(Map.Entry<String, byte[]> entry : entrys) {
            	result++;
            	result+=4;
        		result+=entry.getKey().getBytes().length;
        		result+=entry.getValue().length;
        	}
        }
    	return result;
    }
    
    private static int getTableSize(DataTable table) {
    	int result=3;
    	result+=table.getName().getBytes().length;
    	if (table.hasParameter()) {
    		result++;
    		Collection<RpcParameter> paras = table.getParameters();
    		for (RpcParameter para : paras) {
        		result+=para.getName().getBytes().length;
        		result+=para.getValue().getBytes().length;
        	}
    		result++;
    	}
    	int cloumnCount = table.getColumnCount();
    	for (int i=0; i< cloumnCount; i++){
    		result+=table.getColumnName(i).getBytes().length;
    	}
    	for (DataRecord record : table) {
    		result++;
    		result+=getRecordSize(record);
    	}
    	return result;
    }
    
    private static int getRecordSize(DataRecord record) {
    	int result = 4;
    	
    	int size = record.size(); 
        for (int i=0; i<size; i++) {
            result+=record.get(i).getBytes().length;
            result+=4;
        }           
        
        if (record.hasTable()){
        	result++;
            Collection<DataTable> tables = record.getTables().values();
            for (DataTable table : tables){
            	result+=getTableSize(table);                           
            }
            result++;
        }
    	return result;
    }
    
    /**
     * Writes the message in the order doParse reads it back: type byte, parameter block, tables,
     * attachments, TAG_MSG_END.
     */
    final void doWrite(DataOutputStream os, RpcMessage message) throws IOException {
    	os.writeByte(getMessageTypeId(message.getType()));
    	// This block is written even when there are no parameters. _mid and _sid go first as
    	// ordinary name/value string pairs, with the message id sent as decimal text.
    	os.writeByte(TAG_PARAS_START);
    	if (message.hasMessageId()) {
            writeString(os, "_mid");
            writeString(os, String.valueOf(message.getMessageId()));
    	}
    	if (message.hasSessionId()) {
            writeString(os, "_sid");
            writeString(os, message.getSessionId());
        }
    	Collection<RpcParameter> paras = message.getParameters();
    	for(RpcParameter para : paras) {
    		writeString(os, para.getName());
    		writeString(os, para.getValue());
    	}
    	os.writeByte(TAG_PARAS_END);
    	
    	 // Tables have no end tag; the reader knows a table is over when the next tag is not
    	 // TAG_RECORD.
    	 for (DataTable table : message.tables()) {
         	writeTable(os, table);
         }
    	 
         if (message.hasAttachments()) {
         	Set<Map.Entry<String, byte[]>> entrys = message.getAttachments().entrySet();
            for(Map.Entry<String, byte[]> entry : entrys) {
         		os.writeByte(TAG_ATTACH);
         		writeString(os, entry.getKey());
           		os.writeInt(entry.getValue().length);
           		os.write(entry.getValue());
         	}
         }
         os.writeByte(TAG_MSG_END);
    }
    
    /**
     * Writes the name, then a parameter block only if the table has parameters, then the column
     * block (always, even when empty), then each record after its own TAG_RECORD.
     */
    private void writeTable(DataOutputStream os, DataTable table) throws IOException {
    	os.writeByte(TAG_TABLE_NAME);
    	writeString(os, table.getName());
    	 
    	if (table.hasParameter()) {
    		os.writeByte(TAG_PARAS_START);
    		Collection<RpcParameter> paras = table.getParameters();
    		for (RpcParameter para : paras) {
        		writeString(os, para.getName());
        		writeString(os, para.getValue());
        	}
    		os.writeByte(TAG_PARAS_END);
    	}

    	os.writeByte(TAG_COLUMNS_START);
    	int cloumnCount = table.getColumnCount();
    	for (int i=0; i< cloumnCount; i++){
    		writeString(os, table.getColumnName(i));
    	}
    	os.writeByte(TAG_COLUMNS_END);
    	for (DataRecord record : table) {
    		os.writeByte(TAG_RECORD);
    		writeRecord(os, record);
    	}
    }
    
    /**
     * Rebuilds a message from the layout doWrite produces. The shared token always runs one tag
     * ahead: each loop tests the tag already read, and readTable returns with token on the tag
     * after its table.
     */
    final RpcMessage doParse(DataInputStream is) throws Exception {
        Token token = new Token();
        
        RpcMessage message = new RpcMessage();

        byte type = is.readByte();
        message.setType(getMessageType(type));
        
        // If there is no parameter block, this tag is already the first table, attachment or end
        // tag.
        getNextToken(is, token); // get para start
        if(token.tag == TAG_PARAS_START) { // has para
        	getNextToken(is, token);
        	String name=null, value=null;
        	while(token.tag != TAG_PARAS_END ) {
                name = token.value;
                getNextToken(is, token);
                value = token.value;
                
                // internal parameters are consumed by the message, others are added as normal parameters
                if (!message.setInternalParameter(name, value)) {
                	message.addParameter(name, value);	
                }
                getNextToken(is, token);       	
        	}
        	getNextToken(is, token);
        }
        
        DataTable table = null;
        // The loop body does not read a token itself; readTable advances it, so the loop stops at
        // the first tag that is not TAG_TABLE_NAME.
        while(token.tag == TAG_TABLE_NAME) {
        	table = readTable(is, token);
        	message.addTable(table);
        }
        
        int len=0;
        while(token.tag == TAG_ATTACH ) {
        	getNextToken(is, token); // attachment name
        	len = is.readInt();
        	
            if (len < 0) {
                log.error("attach invalid size, len: " + len);
                throw new IOException("attach invalid size");
            }
            // The size limit is skipped when SocketClientConnector.isRpcSocketClient() returns
            // true; then only the negative check applies.
            if (len > RpcUtil.MAX_ATTACH_SIZE && !SocketClientConnector.isRpcSocketClient()) {
                log.error("attach out of size, len: " + len);
                throw new IOException("attach out of size");
            }  
        	byte[] data = new byte[len];
        	is.readFully(data);
        	message.addAttachment(token.value, data);
        	getNextToken(is, token);//TAG_ATTACH or TAG_MSG_END
        }
        return message;
     }
    
    
    /**
     * Called with token on TAG_TABLE_NAME. Reads the name, optional parameters, columns and
     * records, recursing for nested tables, and returns with token on the first tag that is not
     * TAG_RECORD.
     */
    private DataTable readTable(DataInputStream is, Token token) throws Exception {
    	getNextToken(is, token);
    	DataTable table = new DataTable(token.value);
    	getNextToken(is, token);
    	if(token.tag == TAG_PARAS_START) { // has para
        	getNextToken(is, token);
        	String name = null;
        	while(token.tag != TAG_PARAS_END ) {
                name = token.value;
                getNextToken(is, token);
                table.addParameter(name, token.value);
            	getNextToken(is, token);
        	}
        	getNextToken(is, token);
        }
        if(token.tag == TAG_COLUMNS_START) {
        	getNextToken(is, token);
        	while(token.tag != TAG_COLUMNS_END ) {
        		table.addColumn(token.value);
        		getNextToken(is, token);
        	}
        }

        // Moves past TAG_COLUMNS_END to the first TAG_RECORD, or to whatever follows the table.
        getNextToken(is, token);
        DataRecord record = null;
        while(token.tag == TAG_RECORD) {
        	record = new DataRecord(table);
        	readRecord(is, record);
        	getNextToken(is, token);
        	
        	if (token.tag == TAG_NESTED_START) {
        		getNextToken(is, token);
        		while(token.tag == TAG_TABLE_NAME) {
        			record.addTable(readTable(is, token));
        		}
        		// Steps past TAG_NESTED_END, where the inner loop stopped.
        		getNextToken(is, token);
        	}
        	table.add(record);
        }
        return table;
    }
    
    /**
     * Any exception from parsing is logged and replaced by an empty RpcMessage. After that, the
     * rest of the input is read and discarded up to end of stream, whether parsing ended at
     * TAG_MSG_END or earlier.
     */
    private RpcMessage parseRpcMessage(InputStream input) {
        RpcMessage result;

        try {
            DataInputStream is = new DataInputStream(input);
            result = doParse(is);
        } catch(Exception e) {
            log.error("", e);
            result = new RpcMessage();
        }
        // drain the rest of the input
        try {
            byte[] buf = new byte[1024];
            while (input.read(buf) >= 0)
                ;
        } catch(IOException e) {
            log.error("", e);
        }
        return result;
    }
   
    
    private static String getMessageType(byte type){
    	String result;
    	
    	switch (type){
    	  case MSG_TYPE_REQUEST: result = "request"; break;	
    	  case MSG_TYPE_RESPONSE: result = "response"; break;	
    	  case MSG_TYPE_EVENT: result = "event"; break;	
    	  case MSG_TYPE_EXCEPTION: result = "exception"; break;	
    	  default: result = "unknown";
    	
    	}
    	
    	return result;    
    }
    
    /**
     * The inverse of getMessageType; any other name, "unknown" included, maps to 0xFF.
     */
    private static byte getMessageTypeId(String messageType){
    	byte result = MSG_TYPE_UNKNOWN;
    	if (messageType.equals( "request")) result = MSG_TYPE_REQUEST;	
    	else if (messageType.equals("response")) result =MSG_TYPE_RESPONSE;	
    	else if(messageType.equals("event")) result =  MSG_TYPE_EVENT;	
    	else if(messageType.equals("exception")) result =	MSG_TYPE_EXCEPTION;
    	return result;    
    }
    
    /**
     * Each call gets its own BinHelper, because an instance's buffers and decodePos change during
     * a parse and would otherwise be shared between calls.
     */
    public static final RpcMessage parseMessage(InputStream input) {
        BinHelper helper = new BinHelper();
        return helper.parseRpcMessage(input);
    }

    public static final void writeMessage(OutputStream out, RpcMessage message)
            throws IOException {
        BinHelper helper = new BinHelper();
        helper.writeRpcMesage(out, message);
    }
}
