/* Stand-in for the EM server, outside code that can't be had here (see the class comment). */
package com.beldatra.stub.em;

import com.beldatra.external.dsf.base.rpc.RpcRequest;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the EM server (events), outside code that can't be had. Handshake with the given
 * ack, a subscription set per connection (SUBSCRIBE adds and is acked with 0, UNSUBSCRIBE removes),
 * SEND_EVENT fanned out as EVENT to every connection subscribed to its domain and type ("*" matches
 * any), a heartbeat frame every 30 s. Run:
 * {@code java -cp ... com.beldatra.stub.em.EmServer <port> [ack [naming URL]]}; with a naming URL it
 * registers itself there as "imap.event".
 */
public class EmServer extends Thread {
	private static Log log = LogFactory.getLog(EmServer.class);
	private final ServerSocket server;
	private final int ack;
	private final Set<Peer> peers = new CopyOnWriteArraySet<Peer>();
	private final Timer heartbeat = new Timer(true);

	public EmServer(int port, int ack) throws IOException {
		super("EmServer");
		this.ack = ack;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		heartbeat.schedule(new TimerTask() {
			public void run() {
				for (Peer p : peers)
					p.send(10000, null);
			}
		}, 30000, 30000);
	}

	public static void main(String[] args) throws Exception {
		EmServer em = new EmServer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1);
		em.start();
		if (args.length > 2)
			RpcRequest.create(args[2], "set").arg("name", "imap.event").arg("value", "em://127.0.0.1:" + args[0]).invoke();
		log.warn("EM stand-in listening on " + args[0]);
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				new Thread("EmServer peer") {
					public void run() {
						serve(new Peer(s));
					}
				}.start();
			} catch (IOException e) {
				log.debug(e);
			}
		}
	}

	/** Stops listening and drops every connection. */
	public void close() throws IOException {
		heartbeat.cancel();
		server.close();
		for (Peer p : peers)
			p.socket.close();
	}

	void serve(Peer p) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(p.socket.getInputStream()));
			int random = new Random().nextInt();
			synchronized (p) {
				p.out.writeInt(random);
				p.out.writeInt(ack);
				p.out.flush();
			}
			if (in.readInt() != ~random || in.readInt() != ack || in.readInt() != 0)
				throw new IOException("bad handshake");
			peers.add(p);
			while (true) {
				int len = in.readInt(), type = in.readInt();
				if (type == 1 || type == 5) {
					String domain = readString(in);
					readString(in);
					for (int i = in.readInt(); i > 0; i--) {
						String key = domain + '.' + readString(in);
						if (type == 1)
							p.subscriptions.add(key);
						else
							p.subscriptions.remove(key);
					}
					if (type == 1)
						p.send(2, null);
				} else if (type == 3) {
					String name = readString(in), domain = readString(in);
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					for (Peer q : peers) {
						if (q.subscribed(domain, name))
							q.send(4, body);
					}
				} else {
					in.skipBytes(len - 8);
				}
			}
		} catch (IOException e) {
			log.info("EM peer gone: " + e);
		} finally {
			peers.remove(p);
			try {
				p.socket.close();
			} catch (IOException e) {
			}
		}
	}

	static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, "ASCII");
	}

	static class Peer {
		final Socket socket;
		final DataOutputStream out;
		final Set<String> subscriptions = new CopyOnWriteArraySet<String>();

		Peer(Socket socket) {
			this.socket = socket;
			try {
				out = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		boolean subscribed(String domain, String type) {
			return subscriptions.contains(domain + '.' + type) || subscriptions.contains(domain + ".*")
					|| subscriptions.contains("*." + type) || subscriptions.contains("*.*");
		}

		/** EVENT (4) carries data, ACK (2) the result 0, anything else is a bare frame. */
		synchronized void send(int type, byte[] data) {
			try {
				out.writeInt(type == 4 ? 12 + data.length : type == 2 ? 12 : 8);
				out.writeInt(type);
				if (type == 4) {
					out.writeInt(data.length);
					out.write(data);
				} else if (type == 2) {
					out.writeInt(0);
				}
				out.flush();
			} catch (IOException e) {
				log.info("EM write failed: " + e);
			}
		}
	}
}
