/*
 * Reads and writes the fixed header of an MDP message as big-endian fields through Data streams,
 * and exposes bit tests on the common flag. When the appendix flag bit is set, readFrom also
 * consumes the optional appendix that follows the header, taking its length from the reserved
 * bytes; writeTo emits only the fixed fields. The length field on the wire counts the two
 * module-ID bytes, the appendix and the content, and contentLength keeps only the content part.
 */
package com.beldatra.external.dsf.base.rpc.mdp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MessageHeader
{
	public static final byte COMPRESSFLAG = 0x08;
	public static final byte ASNREQUEST = 0x00;
	public static final byte CDREQUEST = 0x10;
	public static final byte HASAPPENDEX = 0x04;
	/**
	 * Matches the bytes writeTo emits: 1 version, 4 reserved, six 2-byte IDs, 4 command code, 1
	 * type, 2 error, 1 flag, 8 reserved, two 2-byte handles, 4 length and 2 module bytes.
	 */
	public static final int HEAD_LEN = 43;

	// Protocol version (byte)
	public byte version = (byte) 0x0A;
	// Protocol common version == 10
	static final int PROTOCOL_COMMON = 10;
	// Protocol extended version == 11
	static final int PROTOCOL_EXT = 11;
	// Source desk ID (char)
	public char senderDeskID;
	// Dest desk ID (char)
	public char receiverDeskID;
	// Source process handle (char)
	public char senderProcHandle;
	// Dest process handle (char)
	public char receiverProcHandle;
	// IMAP process ID
	public char senderProcID;
	// IMAP process ID
	public char receiverProcID;
	// Command Code (int)
	public int cmdCode;
	// Message type (byte)
	public byte msgType;
	// Error code (char)
	public char errCode;
	// Common flag (byte)
	public byte commFlag;
	// Reserved data
	static final int RESERVED_LEN = 8;
	/**
	 * Filled in place by readFrom; its contents also decide how many appendix bytes are read.
	 */
	public byte[] reserved = new byte[RESERVED_LEN];
	// Sender command handle
	public char senderCmdHandle;
	// commandHandle
	public char cmdHandle;
	// Length of the module ID fields counted in the content length
	static final int MODULE_LEN = 2;
	// Message content length (int)
	public int contentLength;
	// Source module ID.
	public byte senderModule;
	// Dest module ID.
	public byte receiverModule;
	/**
	 * Neither writeTo nor readFrom writes or reads this field.
	 */
	public boolean localMrbFlag = false;
	// 服务参数域长度
	public int appendixLength = 0;
	// 服务参数域
	public byte[] appendix = new byte[0];
	// 是否有服务参数域
	public boolean hasAppendix = false;

	public void writeTo(DataOutputStream out) throws IOException
	{
		out.writeByte(version);
		out.writeInt(0); // reserved
		out.writeChar(senderDeskID);
		out.writeChar(receiverDeskID);
		out.writeChar(senderProcHandle);
		out.writeChar(receiverProcHandle);
		out.writeChar(senderProcID);
		out.writeChar(receiverProcID);
		out.writeInt(cmdCode);
		out.writeByte(msgType);
		out.writeChar(errCode);
		out.writeByte(commFlag);
		out.write(reserved);
		out.writeChar(senderCmdHandle);
		out.writeChar(cmdHandle);
		// Adds the module bytes so the reader's subtraction yields contentLength again; for
		// example, 40 goes out as 42.
		out.writeInt(contentLength + MODULE_LEN);
		out.writeByte(senderModule);
		out.writeByte(receiverModule);
	}

	public void readFrom(DataInputStream in) throws IOException
	{
		version = in.readByte();
		// These 4 bytes are written as zero and dropped on read.
		in.readInt(); // reserved
		senderDeskID = in.readChar();
		receiverDeskID = in.readChar();
		senderProcHandle = in.readChar();
		receiverProcHandle = in.readChar();
		senderProcID = in.readChar();
		receiverProcID = in.readChar();
		cmdCode = in.readInt();
		msgType = in.readByte();
		errCode = in.readChar();
		commFlag = in.readByte();
		in.readFully(reserved);
		senderCmdHandle = in.readChar();
		cmdHandle = in.readChar();
		// Needs commFlag and reserved already read, since both the flag test and the appendix
		// length come from them.
		hasAppendix = hasAppendex();
		if (hasAppendix)
		{
			appendixLength = getAppendixLength(reserved);
			appendix = new byte[appendixLength];
		}
		int totalLength = in.readInt();
		// Rejects lengths too short to hold the module bytes and the appendix, so contentLength
		// never goes negative. For example, a total of 50 with an 8-byte appendix gives 40, and a
		// total of 9 with it throws.
		if (totalLength < MODULE_LEN + appendixLength)
		{
			throw new IOException("Invalid message length: " + totalLength);
		}
		contentLength = totalLength - MODULE_LEN - appendixLength;
		senderModule = in.readByte();
		receiverModule = in.readByte();
		if (hasAppendix)
		{
			in.readFully(appendix);
		}
	}

	/**
	 * 从reserved中读取服务参数域长度：跳过前2个字节，取第二个char。
	 */
	private int getAppendixLength(byte[] reserved) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(reserved));
		in.readChar();
		char length = in.readChar();
		return length;
	}

	public boolean isCompressData()
	{
		int result = (commFlag & COMPRESSFLAG);
		return result == COMPRESSFLAG;
	}

	/**
	 * The 0x10 bit chooses between the two encodings, so exactly one of isAsnRequest and
	 * isCdrRequest is true; for example, commFlag 0x1C is a compressed CDR request with an
	 * appendix.
	 */
	public boolean isAsnRequest()
	{
		int result = (commFlag & CDREQUEST);
		return result == ASNREQUEST;
	}

	public boolean isCdrRequest()
	{
		int result = (commFlag & CDREQUEST);
		return result == CDREQUEST;
	}

	public boolean hasAppendex()
	{
		int result = (commFlag & HASAPPENDEX);
		return result == HASAPPENDEX;
	}

	@Override
	public String toString()
	{
		return new StringBuilder().append("VER= ").append(version).append(", SDID=").append((int) senderDeskID)
				.append(", RDID=").append((int) receiverDeskID).append(", SPH=").append((int) senderProcHandle)
				.append(", RPH=").append((int) receiverProcHandle).append(", SPID=").append((int) senderProcID)
				.append(", RPID=").append((int) receiverProcID).append(", CCODE=").append(cmdCode).append(", MTYPE=")
				.append(msgType).append(", ERROR=").append((int) errCode).append(", CFLAG=").append(commFlag)
				.append(", RSVD=").append("{").append(getReservedString()).append("}").append(", SSN=")
				.append((int) senderCmdHandle).append(", RSN=").append((int) cmdHandle).append(", LEN=")
				.append(contentLength).append(", SMID=").append(senderModule).append(", RMID=").append(receiverModule)
				.toString();
	}

	private String getReservedString()
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : reserved)
		{
			sb.append(b);
			sb.append(',');
		}
		return sb.toString();
	}
}
