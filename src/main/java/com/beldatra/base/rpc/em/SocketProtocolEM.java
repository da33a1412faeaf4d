/*
 * Implements the event-manager wire protocol on a socket connection. On connect it performs a
 * challenge exchange, resends every remembered subscription on a separate thread, detects a peer
 * restart and starts a ten-minute heartbeat that also closes idle connections. Outgoing frames are
 * built by writePDU and incoming ones parsed by readPDU; subscribe and unsubscribe requests go
 * through the single EmRequest slot under the socket channel monitor, which waits for the peer's
 * ack and then updates subscribeSet and the caller's EMPendingRequest. Each frame starts with a
 * 4-byte length that counts itself, followed by a 4-byte type code.
 */
package com.beldatra.base.rpc.em;

import com.beldatra.base.rpc.RpcEventManager;
import com.beldatra.base.rpc.RpcUtil;
import com.beldatra.base.rpc.nio.ISocketPDU;
import com.beldatra.base.rpc.nio.ISocketProtocol;
import com.beldatra.base.rpc.nio.SSLSocketInputStream;
import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.external.dsf.base.rpc.RpcEvent;
import com.beldatra.external.dsf.base.rpc.cdr.CdrEvent;
import com.beldatra.external.dsf.base.rpc.em.EventClassType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CosNotification.EventType;

class SocketProtocolEM implements ISocketProtocol {
	
	private static Log log = LogFactory.getLog(SocketProtocolEM.class);

	private static final int EM_SUBSCRIBE = 0x00000001;
	private static final int EM_SUBSCRIBE_ACK = 0x00000002;
	private static final int EM_SEND_EVENT = 0x00000003;
	private static final int EM_EVENT = 0x00000004;
	private static final int EM_UNSUBSCRIBE = 0x00000005;
	/**
	 * Type code of heartbeat frames, which readPDU skips without logging.
	 */
	private static final int EM_HEARTBEAT = 10000;

	private static final String EM = "em";
	private static final String EMS = "ems";

	private static final String SUB_REQUEST_PATH = "/sub";

	private static final String DEFAULT_CONSTRAINT = "none";

	private IEMListener listener = null;

	/**
	 * Ack value from the previous handshake, 0 before the first connect; a change signals a peer
	 * restart.
	 */
	private int restart = 0;

	/**
	 * Event types the peer has accepted as subscribed; guarded by its own monitor and replayed
	 * after each reconnect.
	 */
	private final Set<EventClassType> subscribeSet = new HashSet<EventClassType>();

	private Map<Integer, EMPendingRequest> pendingRequests = new ConcurrentHashMap<Integer, EMPendingRequest>();
	
	/**
	 * Updated on connect and on each read; the heartbeat closes the connection once it is older
	 * than the configured read timeout.
	 */
	private long lastReadTime = System.currentTimeMillis();

	/**
	 * One-at-a-time tracker for a subscribe or unsubscribe: start resets it, setResult is called
	 * by the reader thread or directly, and finish waits for that result.
	 */
	class EmRequest {
		private static final int ACK_TIMEOUT = 10000;
		private boolean sub;
		private int mid;
		private EventClassType event;
		private EMPendingRequest pending;
		private Integer result;

		void start(EMPendingRequest pending, boolean sub, int mid,
				EventClassType event) {
			this.pending = pending;
			this.sub = sub;
			this.mid = mid;
			this.event = event;
			result = null;
		}

		void setResult(int result) {
			synchronized (this) {
				this.result = result;
				notify();
			}
		}

		void finish() throws IOException {
			synchronized (this) {
				if (result == null) {
					try {
						// An interrupt is ignored but still ends the wait, so the null check below
						// then reports a timeout.
						wait(ACK_TIMEOUT);
					} catch (InterruptedException ex) {
						;// ignore
					}
					if (result == null) {
						throw new SocketTimeoutException("EM ack timeout.");
					}
				}

				// Result 0 means accepted; any other value leaves subscribeSet unchanged and gives
				// the caller an error reply.
				if (result == 0) {
					if (sub) {
						addSubscribe(event);
					} else {
						removeSubscribe(event);
					}
				}

				if (pending != null) {
					// An empty PDU has no error message, so setResponse stores it as a successful
					// response.
					EMSocketPDU rsp = result == 0 ? new EMSocketPDU()
							: EMSocketPDU.getErrorObj("EM rejected subscribe");
					rsp.setMessageId(mid);
					pending.setResponse(rsp);
				}
			}
		}
	}

	/**
	 * Only one instance exists, so writePDU and doResubscribe both hold the socket channel monitor
	 * across start and finish to keep requests from overwriting each other.
	 */
	private final EmRequest emRequest = new EmRequest();

	private boolean isSSL = false;

	private EMShakehand shakeHandTask;
	

	SocketProtocolEM(IEMListener eventHandler, boolean isSSL) {
		this.isSSL = isSSL;
		listener = eventHandler;
	}

	public String getSchema() {
		if (isSSL) {
			return EMS;
		} else {
			return EM;
		}
	}

	public boolean willHandleConnected() {
		return true;
	}

	public void handleConnected(SocketConnection conn) throws IOException {
		InputStream is = conn.getInputStream();
		OutputStream os = conn.getOutputStream();
		int ack = 0;
		int randomNum = 0;
		// Holding the channel monitor keeps writePDU and the resubscribe thread from writing
		// during the exchange.
		synchronized (conn.getSocketChannel()) {
			DataOutputStream output = new DataOutputStream(os);
			output.write(new byte[0]);
			os.flush();

			if (is instanceof SSLSocketInputStream) {
				boolean waiting = true;
				while (waiting) {
					// Loops until doRead reports data; -1 means the stream closed before the peer
					// answered.
					int retVal = ((SSLSocketInputStream) is).doRead();
					if (retVal > 0) {
						waiting = false;
					} else if (retVal == -1) {
						throw new IOException("input closed");
					}
				}
			}

			DataInputStream input = new DataInputStream(is);
			randomNum = input.readInt();
			ack = input.readInt();

			output = new DataOutputStream(os);
			// The reply echoes the bitwise complement of the random number, e.g. 5 becomes -6,
			// then the ack and a zero.
			output.writeInt(~randomNum);
			output.writeInt(ack);
			output.writeInt(0);
			os.flush();

			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
					log.warn("", ex);
				}
			}

			if (output != null) {
				try {
					output.close();
				} catch (IOException ex) {
					log.warn("", ex);
				}
			}
		}

		startResubscribeThread(conn.getSocketChannel(), os);

		// A nonzero previous ack that differs from the new one is treated as a peer restart and
		// reported to the listener as an EventManager.Restart event.
		if (restart != 0 && restart != ack) {
			log.warn("EM restart, send out EventManager.Restart notice");
			try {
				EMSocketPDU pdu = new EMSocketPDU();
				pdu.setEvent(new CdrEvent("EventManager.Restart"));
				handlePDU(null, pdu);
			} catch (Exception ex) {
				log.error("", ex);
			}
		}
		restart = ack;
		
		// Reset so the heartbeat does not close the new connection for idleness carried over from
		// the previous one.
		lastReadTime = System.currentTimeMillis();

		startEMShakehand(conn);
	}

	private void startEMShakehand(SocketConnection connection) {
		
		// Cancels the previous task so only one heartbeat runs per protocol instance.
		if (shakeHandTask != null) {
			shakeHandTask.cancel();
			shakeHandTask = null;
		}
		
		shakeHandTask = new EMShakehand(connection);
		
		Timer timer = new Timer();
		int shakehand_interval = 10 * 60 * 1000; // 10 minute.
		timer.schedule(shakeHandTask, shakehand_interval, shakehand_interval);
		
	}
	
	private void stopEMShakehand() {
		if (shakeHandTask != null) {
			shakeHandTask.cancel();
			shakeHandTask = null;
		}
	}

	class EMShakehand extends TimerTask {
		
		private SocketConnection connection;
		
		public EMShakehand(SocketConnection connection) {
			this.connection = connection;
		}
		
		public void run() {
			try {
				
				// Idle connections are closed instead of pinged; any failure also closes the
				// connection.
				if (connection.isConnected() && (System.currentTimeMillis() - lastReadTime > RpcUtil.getEMReadTimeOut())){
					connection.close(new Exception("em read timeout"));
					return;
				}
				
				ISocketPDU socketPDU = createSocketPDU();
				writePDU(connection, socketPDU);
			} catch (Exception e) {
				log.error("", e);
				try {
					connection.close(new Exception("em heart failed"));
				} catch (Exception ee) {
					log.error("", ee);
				}
			}
		}
		
		private ISocketPDU createSocketPDU() {
			return new EMSocketPDU(EMSocketPDU.EVENT, "",
					new CdrEvent("heart.shake"));
		}
	}

	private void startResubscribeThread(final SocketChannel socketChannel,
			final OutputStream os) {
		new Thread() {
			@Override
			public void run() {
				// finish() re-enters this monitor through add/removeSubscribe on the same thread.
				// Java monitors are reentrant, so this does not deadlock. The channel monitor is
				// taken first, in the same order as writePDU.
				synchronized (socketChannel) {
					synchronized (subscribeSet) {
						if (!subscribeSet.isEmpty()) {
							doResubscribe(socketChannel, os);
						}
					}
				}
			}
		}.start();
	}

	private void doResubscribe(SocketChannel socketChannel, OutputStream os) {
		synchronized (socketChannel) {
			try {
				for (EventClassType eventType : subscribeSet) {
					// A null event makes finish skip addSubscribe, so the set is not modified
					// while it is iterated, and a null pending means no reply is produced.
					emRequest.start(null, true, 0, null);
					sendEmRequest(os, true, eventType);
					// Blocks up to ten seconds for each ack; a timeout ends the loop and skips the
					// reconnect event.
					emRequest.finish();
				}
				RpcEvent.create(RpcEventManager.EM_RECONNECT_EVENT).send();
			} catch (Exception ex) {
				log.error("", ex);
			}
		}
	}

	public ISocketPDU readPDU(SocketConnection conn) throws Exception {
		
		lastReadTime = System.currentTimeMillis();
		
		DataInputStream input = new DataInputStream(conn.getInputStream());
		// The length counts itself and the type code, so after these two reads length - 8 bytes
		// remain, e.g. a frame of length 20 leaves 12.
		int length = input.readInt();
		int type = input.readInt();
		if (type == EM_EVENT) {
			int dataLength = input.readInt();
			final byte[] data = readBytes(input, dataLength);
			try {
				// A frame that fails to decode is logged and dropped, returning null like acks and
				// heartbeats.
				CdrEvent event = CdrEvent.decode(data);
				return new EMSocketPDU(EMSocketPDU.EVENT, null, event);
			} catch (Exception ex) {
				log.error("Event parse failed", ex);
				return null;
			} finally {
				input.close();
			}
		} else if (type == EM_SUBSCRIBE_ACK) {
			final int result = input.readInt();
			// Wakes the thread waiting in EmRequest.finish.
			emRequest.setResult(result);
			input.close();
			return null;
		} else if (type != EM_HEARTBEAT) {
			log.warn("Wrong EM type code:" + type);
		}
		input.skip(length - 8);
		input.close();
		return null;
	}

	public final void writePDU(SocketConnection conn,
			ISocketPDU socketPDU) throws IOException {
		OutputStream os = conn.getOutputStream();
		final EMSocketPDU pdu = (EMSocketPDU) socketPDU;
		CdrEvent event = pdu.getEvent();
		if (pdu.getType() == EMSocketPDU.EVENT) {
			sendEvent(os, event);
		} else if (pdu.getType() == EMSocketPDU.REQUEST) {
			final String path = pdu.getPath();
			// Only the exact path /sub is a subscribe; every other path is an unsubscribe.
			final boolean sub = path.equals(SUB_REQUEST_PATH);
			final EventClassType eventType = pdu.getEvent()
					.getEventClassType();
			final EMPendingRequest pending = pdu.getPendingRequest();
			final int mid = pdu.getMessageId();
			final SocketChannel socketChannel = conn.getSocketChannel();
			synchronized (socketChannel) {
				syncEmRequest(os, sub, eventType, pending, mid);
			}
		}

	}

	private void sendEvent(final OutputStream os, CdrEvent eventObj)
			throws IOException {
		ByteArrayOutputStream header = getEventHeader(eventObj);
		ByteArrayOutputStream body = getEventBody(eventObj);

		DataOutputStream out = new DataOutputStream(os);
		// Length is header + body + 8, covering the length field itself and the body-length field;
		// e.g. header 20 and body 30 give 58.
		out.writeInt(header.size() + body.size() + 8);
		header.writeTo(out);
		out.writeInt(body.size());
		body.writeTo(out);
	}

	ByteArrayOutputStream getEventHeader(CdrEvent eventObj)
			throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(header);
		output.writeInt(EM_SEND_EVENT);
		final EventClassType type = eventObj.getEventClassType();
		final EventType eventType = EventClassType.getCdrEventType(type);
		// Event frames write the type name before the domain name, the reverse of subscribe
		// requests.
		writeString(output, eventType.type_name);
		writeString(output, eventType.domain_name);
		return header;
	}

	ByteArrayOutputStream getEventBody(CdrEvent eventObj)
			throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DataOutputStream bodyStream = new DataOutputStream(buffer);
		if (eventObj != null) {
			bodyStream.write(eventObj.encode());
		}
		return buffer;
	}

	private void syncEmRequest(final OutputStream os, final boolean sub,
			final EventClassType eventType, final EMPendingRequest pending,
			final int mid) throws IOException {
		emRequest.start(pending, sub, mid, eventType);
		// A subscribe already held or an unsubscribe not held is answered at once as success
		// without contacting the peer.
		if (needRequestEM(sub, eventType)) {
			sendEmRequest(os, sub, eventType);
			// Unsubscribe does not wait for an ack; it counts as accepted once sent.
			if (!sub) {
				emRequest.setResult(0);
			}
		} else {
			emRequest.setResult(0);
		}
		emRequest.finish();
	}

	private void sendEmRequest(OutputStream os, boolean sub,
			EventClassType eventType) throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(buffer);
		final EventType cosEventType = EventClassType
				.getCdrEventType(eventType);
		final int requestType = sub ? EM_SUBSCRIBE : EM_UNSUBSCRIBE;
		output.writeInt(requestType);
		writeString(output,cosEventType.domain_name);
		writeString(output, DEFAULT_CONSTRAINT);
		output.writeInt(1);

		writeString(output, cosEventType.type_name);
		DataOutputStream out = new DataOutputStream(os);
		// The extra 4 makes the length include its own field, matching the framing readPDU
		// expects.
		out.writeInt(buffer.size() + 4);
		buffer.writeTo(out);
		os.flush();
		log.warn(String.format(
				"SocketProptocol sendEmRequest eventType=%s",
				eventType));
	}

	private static byte[] readBytes(DataInputStream input, int length)
			throws IOException {
		if (length < 0) {
			throw new IOException("Invalid EM data length:" + length);
		}
		// Allocation is capped at 8192 so a large declared length is read in chunks, e.g. 20000
		// bytes as 8192, 8192 and 3616, rather than allocated up front.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[Math.min(length, 8192)];
		int remaining = length;
		while (remaining > 0) {
			int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	private void writeString(DataOutputStream output, String str)
			throws IOException {
		// Strings are a 4-byte byte count followed by ASCII bytes.
		byte buf[] = str.getBytes("ASCII");
		output.writeInt(buf.length);
		output.write(buf);
	}

	private void addSubscribe(EventClassType eventType) {
		if (eventType == null)
			return;
		synchronized (subscribeSet) {
			subscribeSet.add(eventType);
		}
	}

	private void removeSubscribe(EventClassType eventType) {
		if (eventType == null)
			return;
		synchronized (subscribeSet) {
			subscribeSet.remove(eventType);
		}
	}

	public void close(SocketConnection connection) {
		// Cancelling makes every blocked getResponse throw Cancelled instead of waiting out its
		// timeout.
		for (EMPendingRequest request : pendingRequests.values()) {
			request.cancel();
		}
		pendingRequests.clear();
		
		stopEMShakehand();
	}

	public String getPrefixPath() {
		return null;
	}

	public void handlePDU(SocketConnection connection, ISocketPDU pdu)
			throws Exception {
		if (listener != null) {						
			EMSocketPDU socketPDU = (EMSocketPDU) pdu;
			listener.handlePDU(connection, socketPDU.getEvent());
		} else {
			log.warn("listener is null.");
		}
	}

	public void handleError(SocketConnection conn, ISocketPDU socketPDU,
			int errorCode) throws Exception {
		log.error("em error, may be queue is full");
	}
	
	Map<Integer, EMPendingRequest> getRequsetPendings(){
		return pendingRequests;
	}

	public void handleAccepted(SocketConnection conn) throws IOException {
		
	}

	public boolean willHandleAccepted() {
		return false;
	}
	
	private boolean needRequestEM(boolean sub, EventClassType eventType) {

		synchronized (subscribeSet) {
			if (sub) {
				return !subscribeSet.contains(eventType);
			} else {
				return subscribeSet.contains(eventType);
			}
		}

	}
	
	EmRequest getEmRequest(){
		return emRequest;
	}
	
	@Override
	public String toString() {
		return getSchema();
	}
}
