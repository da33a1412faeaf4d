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

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
	static final int HEAD_LEN = 43;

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

	/**
	 * Sends a header-only message of the given type (9 or 21) to pid and waits for its reply frame
	 * (header and body); null when pid is unknown or no reply came in time.
	 */
	public byte[] send(int type, int pid, long timeoutMs) throws Exception {
		Conn c = pids.get(pid);
		if (c == null) {
			return null;
		}
		int handle;
		synchronized (this) {
			handle = nextHandle++ & 0xffff;
		}
		BlockingQueue<byte[]> q = new ArrayBlockingQueue<byte[]>(1);
		waiting.put(handle, q);
		ByteBuffer h = ByteBuffer.allocate(HEAD_LEN);
		h.put(0, (byte) 10).putChar(13, (char) SERVER_PID).putChar(15, (char) pid).put(21, (byte) type)
				.putChar(33, (char) handle).putInt(37, 2);
		c.write(h.array(), new byte[0]);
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
		ByteBuffer b = ByteBuffer.wrap(frame, HEAD_LEN, frame.length - HEAD_LEN).slice();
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
	static byte[] answer(byte[] req, int type, int err, int bodyLen) {
		ByteBuffer r = ByteBuffer.wrap(req), a = ByteBuffer.allocate(HEAD_LEN);
		a.put(0, req[0]);
		for (int i = 5; i < 17; i += 4) {
			a.putChar(i, r.getChar(i + 2)).putChar(i + 2, r.getChar(i));
		}
		a.putInt(17, r.getInt(17)).put(21, (byte) type).putChar(22, (char) err).putChar(35, r.getChar(33))
				.putInt(37, bodyLen + 2).put(41, req[42]).put(42, req[41]);
		return a.array();
	}

	class Conn extends Thread {
		final Socket socket;
		final OutputStream out;

		Conn(Socket socket) throws IOException {
			super("mdp-conn-" + socket.getPort());
			setDaemon(true);
			this.socket = socket;
			out = socket.getOutputStream();
		}

		synchronized void write(byte[] head, byte[] rest) throws IOException {
			out.write(head);
			out.write(rest);
			out.flush();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] head = new byte[HEAD_LEN];
					in.readFully(head);
					ByteBuffer h = ByteBuffer.wrap(head);
					byte[] rest = new byte[h.getInt(37) - 2];
					in.readFully(rest);
					handle(head, h.get(21), h.getChar(13), h.getChar(15), rest);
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

		void handle(byte[] head, int type, int sender, int receiver, byte[] rest) throws IOException {
			if (type == 17) {
				pids.put(sender, this);
				byte[] a = answer(head, 17, 0, 9);
				int handle;
				synchronized (MdpServer.this) {
					handle = nextHandle++ & 0xffff;
				}
				ByteBuffer.wrap(a).putChar(11, (char) handle);
				System.out.println("registered pid " + sender + " (instance " + handle + ")");
				write(a, ByteBuffer.allocate(9).putInt(5, 1 << 26).array());
			} else if (type == 16) {
				write(answer(head, 5, 0, 0), new byte[0]);
			} else if (type == 10) {
				write(answer(head, 10, 0, naming.length), naming);
			} else if (type == 7 || type == 27) {
				if (receiver == SERVER_PID) {
					BlockingQueue<byte[]> q = waiting.get((int) ByteBuffer.wrap(head).getChar(35));
					byte[] frame = ByteBuffer.allocate(HEAD_LEN + rest.length).put(head).put(rest).array();
					if (q != null) {
						q.offer(frame);
					}
				} else if (pids.containsKey(receiver)) {
					pids.get(receiver).write(head, rest);
				} else {
					System.out.println("reply to unknown pid " + receiver + " dropped");
				}
			} else if (type == 6 || type == 1 || type == 9 || type == 21) {
				Conn c = pids.get(receiver);
				if (c != null) {
					c.write(head, rest);
				} else {
					write(answer(head, 7, 3, 0), new byte[0]);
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
