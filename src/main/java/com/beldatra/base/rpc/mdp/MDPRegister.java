/*
 * Registers this process with the MDP peer over already-open streams and sends keep-alive frames.
 * doRegister writes a RECONNECT-type header with a 15-byte body, blocks for the reply, and adopts
 * the instance ID, desktop ID and max message length the reply carries. doShakeHand and
 * getHeartBeatPDU build the same zero-length SHAKEHAND header, one writing it at once and one
 * wrapping it as a PDU. Both frame-sending methods use the IDs that doRegister overwrites, so
 * registering first makes later frames carry the assigned IDs.
 */
package com.beldatra.base.rpc.mdp;

import com.beldatra.base.rpc.RpcUtil;
import com.beldatra.base.rpc.nio.SSLSocketInputStream;
import com.beldatra.base.rpc.nio.SSLSocketOutputStream;
import com.beldatra.external.dsf.base.rpc.mdp.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MDP注册管理
 */
public class MDPRegister {
	private static Log log = LogFactory.getLog(MDPRegister.class);

	public static final char MDP_PROCESSID = 0x0002;

	public static final int REGISTER_DATA_LEN = 15;

	/**
	 * The reply body holds the max message length as a 4-byte big-endian int at bytes 5 to 8.
	 */
	private static final int MDP_MSGLEN_OFFSET = 5;

	private SocketChannel socketChannel;
	private InputStream inputStream;
	private OutputStream outputStream;

	private char desktopID;
	private char processID;
	private char instanceID;
	private int maxMessageLength;

	public MDPRegister(SocketChannel socketChannel, InputStream inputStream,
			OutputStream outputStream, char desktopID, char processID) {
		this.socketChannel = socketChannel;
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.desktopID = desktopID;
		this.processID = processID;
		instanceID = getProcHandle();
	}

	/**
	 * Reads the procHandle system property and truncates it to a char, so 70000 becomes 4464. A
	 * missing or non-numeric value gives 0.
	 */
	private char getProcHandle() {
		try {
			String procHandle = System.getProperty("procHandle");
			return (char) Integer.parseInt(procHandle);
		} catch (Exception e) {
			return 0;
		}
	}

	public char getProcessID() {
		return this.processID;
	}

	public char getInstanceID() {
		return this.instanceID;
	}

	public char getDesktopID() {
		return this.desktopID;
	}

	public int getMaxMessageLength() {
		return this.maxMessageLength;
	}

	/**
	 * @throws IOException
	 */
	public void doRegister() throws IOException {
		// Locking the channel object keeps this frame and its reply from interleaving with other
		// code that locks the same object.
		synchronized (socketChannel) {
			DataOutputStream output = new DataOutputStream(outputStream);
			MessageHeader header = createRegisterHeader();

			header.writeTo(output);
			// The body is the hex IP string from RpcUtil followed by the sender process ID. It is
			// zero-padded to 15 bytes, and a longer string makes arraycopy throw.
			String senderIP = RpcUtil.convertIp2Hex();
			senderIP = senderIP + header.senderProcID;
			byte[] buf = senderIP.getBytes("ASCII");
			byte[] data = new byte[REGISTER_DATA_LEN];

			System.arraycopy(buf, 0, data, 0, buf.length);
			output.write(data);
			outputStream.flush();

			// On SSL streams, data must first be pumped with doRead. A result of 0 loops again, a
			// positive result means data is ready, and -1 means the peer closed.
			if (outputStream instanceof SSLSocketOutputStream) {
				boolean waiting = true;
				while (waiting) {
					int retVal = ((SSLSocketInputStream) inputStream)
							.doRead();
					if (retVal > 0)
						waiting = false;
					else if (retVal == -1)
						throw new IOException("input closed");
				}
			}

			DataInputStream input = new DataInputStream(inputStream);
			// The request header object is reused and overwritten by the reply; its receiver
			// fields carry the IDs assigned to this process.
			header.readFrom(input);
			byte[] rspData = new byte[header.contentLength];
			// The whole body is consumed even though only 4 bytes are used, which leaves the
			// stream positioned at the next frame.
			input.readFully(rspData);
			instanceID = header.receiverProcHandle;
			desktopID = header.receiverDeskID;
			DataInputStream di = new DataInputStream(new ByteArrayInputStream(
					rspData, MDP_MSGLEN_OFFSET, 4));
			maxMessageLength = di.readInt();
		}
		log.warn("MDP register OK: PID=" + (int) processID + ", PHD="
				+ (int) instanceID + ", DID=" + (int) desktopID + ", MLEN="
				+ this.maxMessageLength);
	}

	MessageHeader createRegisterHeader() {
		MessageHeader header = new MessageHeader();
		header.senderProcID = processID;
		header.senderDeskID = desktopID;
		header.senderProcHandle = instanceID;

		header.receiverProcID = MDP_PROCESSID;
		header.receiverDeskID = 0;
		header.receiverProcHandle = 0;

		header.msgType = MessageType.RECONNECT;
		header.cmdCode = 0;
		header.contentLength = REGISTER_DATA_LEN;
		return header;
	}

	/**
	 * @throws IOException
	 */
	public void doShakeHand() throws IOException {
		MessageHeader header = new MessageHeader();
		header.msgType = MessageType.SHAKEHAND;
		header.senderDeskID = desktopID;
		header.senderProcID = processID;
		header.senderProcHandle = instanceID;
		header.receiverProcID = MDP_PROCESSID;
		header.receiverProcHandle = 0;
		header.receiverDeskID = 0;
		header.cmdCode = 0;
		header.senderModule = 0;
		header.receiverModule = 0;
		header.contentLength = 0;
		synchronized (socketChannel) {
			DataOutputStream output = new DataOutputStream(outputStream);
			header.writeTo(output);
			outputStream.flush();
		}
	}

	/**
	 * Has the same header as doShakeHand, but it is returned with a null path and an empty body
	 * for the caller to send.
	 */
	public MDPSocketPDU getHeartBeatPDU() {
		MessageHeader header = new MessageHeader();
		header.msgType = MessageType.SHAKEHAND;
		header.senderDeskID = desktopID;
		header.senderProcID = processID;
		header.senderProcHandle = instanceID;
		header.receiverProcID = MDP_PROCESSID;
		header.receiverProcHandle = 0;
		header.receiverDeskID = 0;
		header.cmdCode = 0;
		header.senderModule = 0;
		header.receiverModule = 0;
		header.contentLength = 0;
		return new MDPSocketPDU(null, header, new byte[0]);
	}
}
