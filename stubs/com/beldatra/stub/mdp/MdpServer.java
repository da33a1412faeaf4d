/*
 * Stand-in for the MDP server (the message bus), which can't be had here. It does the real
 * routing the DS's mdp client expects (shared/PROTOCOLS.md, "MDP"): registration (17), heartbeat
 * (16 -> 5), the naming table (10), requests (6/1/9/21) and replies (7/27) forwarded unchanged by
 * receiver process id, errCode 3 for a request to an unknown pid, and 9 (exit) or 21 (query state)
 * sent to a pid from its standard input.
 *
 * java com.beldatra.stub.mdp.MdpServer [port] [name=pid[:module[:type]] ...]
 * stdin: "9 <pid>", "21 <pid>", "quit"
 */
package com.beldatra.stub.mdp;

import com.beldatra.external.dsf.base.rpc.mdp.MessageHeader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class MdpServer {
	public static final int DEFAULT_PORT = 18190;
	/** The bus's own pid: register and heartbeat go to it, and it sends 9 and 21 as it. */
	static final int SERVER_PID = 2;

	private final ServerSocket server;
	private final Map<Integer, Conn> pids = new ConcurrentHashMap<Integer, Conn>();
	private final Map<Integer, BlockingQueue<byte[]>> waiting = new ConcurrentHashMap<Integer, BlockingQueue<byte[]>>();
	private final byte[] naming;
	private int nextHandle = 1;

	/**
	 * names: "name=pid[:module[:type]]" entries of the naming table (type defaults to the name).
	 */
	public MdpServer(int port, String... names) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(4096);
		for (String n : names) {
			String[] kv = n.split("=", 2), v = kv[1].split(":");
			byte[] name = kv[0].getBytes("ASCII"), type = (v.length > 2 ? v[2] : kv[0]).getBytes("ASCII");
			b.putChar((char) Integer.parseInt(v[0])).putChar((char) 0).putChar((char) (v.length > 1 ? Integer.parseInt(v[1]) & 0xff : 0));
			b.putShort((short) type.length).put(type).putShort((short) name.length).put(name);
		}
		naming = new byte[b.position()];
		b.flip();
		b.get(naming);
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread("mdp-accept") {
			public void run() {
				try {
					while (true) {
						new Conn(server.accept()).start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
		for (Conn c : pids.values()) {
			c.socket.close();
		}
	}

	private synchronized int newHandle() {
		return nextHandle++ & 0xffff;
	}

	/**
	 * Sends a header-only message of the given type (9 or 21) to pid and waits for its reply frame
	 * (header and body); null when pid is unknown or no reply came in time.
	 */
	public byte[] send(int type, int pid, long timeoutMs) throws Exception {
		Conn c = pids.get(pid);
		if (c == null) {
			return null;
		}
		int handle = newHandle();
		BlockingQueue<byte[]> q = new ArrayBlockingQueue<byte[]>(1);
		waiting.put(handle, q);
		MessageHeader h = new MessageHeader();
		h.senderProcID = (char) SERVER_PID;
		h.receiverProcID = (char) pid;
		h.msgType = (byte) type;
		h.senderCmdHandle = (char) handle;
		c.write(h, new byte[0]);
		try {
			return q.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} finally {
			waiting.remove(handle);
		}
	}

	/**
	 * The result of a CDR reply body (flag octet, padding, ulong length + result bytes), read as an
	 * int when it is 4 bytes long; otherwise null.
	 */
	static Integer result(byte[] frame) {
		ByteBuffer b = ByteBuffer.wrap(frame, MessageHeader.HEAD_LEN, frame.length - MessageHeader.HEAD_LEN).slice();
		if (b.remaining() < 12) {
			return null;
		}
		b.order(b.get(0) == 0 ? java.nio.ByteOrder.BIG_ENDIAN : java.nio.ByteOrder.LITTLE_ENDIAN);
		return b.getInt(4) == 4 ? Integer.valueOf(b.getInt(8)) : null;
	}

	/**
	 * An answer to a received header: sender and receiver fields swapped, cmdHandle = the
	 * request's senderCmdHandle, no flags.
	 */
	static MessageHeader answer(MessageHeader req, int type, int err) {
		MessageHeader a = new MessageHeader();
		a.version = req.version;
		a.senderDeskID = req.receiverDeskID;
		a.receiverDeskID = req.senderDeskID;
		a.senderProcHandle = req.receiverProcHandle;
		a.receiverProcHandle = req.senderProcHandle;
		a.senderProcID = req.receiverProcID;
		a.receiverProcID = req.senderProcID;
		a.cmdCode = req.cmdCode;
		a.msgType = (byte) type;
		a.errCode = (char) err;
		a.cmdHandle = req.senderCmdHandle;
		a.senderModule = req.receiverModule;
		a.receiverModule = req.senderModule;
		return a;
	}

	/**
	 * A frame as it goes on the wire: header, appendix, body.
	 */
	static byte[] frame(MessageHeader h, byte[] body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		h.contentLength = h.appendix.length + body.length;
		h.writeTo(out);
		out.write(h.appendix);
		out.write(body);
		return bytes.toByteArray();
	}

	class Conn extends Thread {
		final Socket socket;

		Conn(Socket socket) throws IOException {
			super("mdp-conn-" + socket.getPort());
			setDaemon(true);
			this.socket = socket;
		}

		synchronized void write(MessageHeader h, byte[] body) throws IOException {
			socket.getOutputStream().write(frame(h, body));
			socket.getOutputStream().flush();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					// the whole header first: readFrom skips bytes, which a socket may hand over short
					byte[] head = new byte[MessageHeader.HEAD_LEN];
					in.readFully(head);
					MessageHeader h = new MessageHeader();
					h.readFrom(new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(head), in)));
					byte[] body = new byte[h.contentLength];
					in.readFully(body);
					handle(h, body);
				}
			} catch (IOException e) {
				// peer gone
			} finally {
				pids.values().removeIf(c -> c == this);
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		void handle(MessageHeader h, byte[] body) throws IOException {
			int type = h.msgType, sender = h.senderProcID, receiver = h.receiverProcID;
			if (type == 17) {
				pids.put(sender, this);
				MessageHeader a = answer(h, 17, 0);
				a.receiverProcHandle = (char) newHandle();
				System.out.println("registered pid " + sender + " (instance " + (int) a.receiverProcHandle + ")");
				write(a, ByteBuffer.allocate(9).putInt(5, 1 << 26).array());
			} else if (type == 16) {
				write(answer(h, 5, 0), new byte[0]);
			} else if (type == 10) {
				write(answer(h, 10, 0), naming);
			} else if (type == 7 || type == 27) {
				if (receiver == SERVER_PID) {
					BlockingQueue<byte[]> q = waiting.get((int) h.cmdHandle);
					if (q != null) {
						q.offer(frame(h, body));
					}
				} else if (pids.containsKey(receiver)) {
					pids.get(receiver).write(h, body);
				} else {
					System.out.println("reply to unknown pid " + receiver + " dropped");
				}
			} else if (type == 6 || type == 1 || type == 9 || type == 21) {
				Conn c = pids.get(receiver);
				if (c != null) {
					c.write(h, body);
				} else {
					write(answer(h, 7, 3), new byte[0]);
				}
			} else {
				System.out.println("message type " + type + " from pid " + sender + " ignored");
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int first = args.length > 0 && args[0].matches("\\d+") ? 1 : 0;
		String[] names = new String[args.length - first];
		System.arraycopy(args, first, names, 0, names.length);
		MdpServer s = new MdpServer(first == 1 ? Integer.parseInt(args[0]) : DEFAULT_PORT, names);
		System.out.println("MDP stand-in listening on 127.0.0.1:" + s.getPort());
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = r.readLine()) != null && !line.trim().equals("quit")) {
			String[] w = line.trim().split("\\s+");
			if (w.length != 2 || !(w[0].equals("9") || w[0].equals("21"))) {
				System.out.println("commands: 9 <pid> (exit), 21 <pid> (query state), quit");
				continue;
			}
			byte[] reply = s.send(Integer.parseInt(w[0]), Integer.parseInt(w[1]), 10000);
			System.out.println(reply == null ? "no answer from pid " + w[1] + " (not registered?)"
					: "pid " + w[1] + " answered " + w[0] + ": errCode " + (int) ByteBuffer.wrap(reply).getChar(22)
							+ ", result " + result(reply));
		}
		s.close();
	}
}
