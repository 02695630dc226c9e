package com.zendanix.stubs.ofep;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an OFEP host (the front end a load balancer sends clients to), for tests and local
 * runs; not the real OFEP. It speaks the packet format as the client code (ofep/OFEPPacket,
 * OFEPSession) implements it: <code>[version][u16 BE ctrlLen+dataLen][ctrlLen 1|5][type][u32 BE
 * token if ctrlLen 5][data]</code>, types 1 CONFIG, 2 DATAEND, 3 MOREDATA, 4 ERROR, 5 DISCONNECT,
 * 6 KEEPALIVE.
 * <p>
 * The client's CONFIG is answered with CONFIG <code>KEEPALIVE=YES</code>; then a KEEPALIVE packet
 * goes out every keep-alive interval. A message (DATAEND: 3 LNIATA bytes, host text, EOM) is
 * answered from its text: text starting <code>ERR</code> gets an ERROR packet, <code>DISC</code> a
 * DISCONNECT packet and the connection closed; any other text is echoed as
 * <code>HOST &lt;lniata&gt; &lt;text&gt;</code> (3 LNIATA bytes, C1 C2 = '1' 'A', host text, EOM),
 * cut into MOREDATA parts of {@link #PART} bytes and a last DATAEND part. Replies carry the
 * client's token (control length 5), or none when the token is 0.
 * <p>
 * Start: <code>java -cp stubs/target/classes com.zendanix.stubs.ofep.OFEPHost &lt;port&gt;
 * [keepAliveSeconds, default 60]</code>; it listens on 127.0.0.1.
 */
public class OFEPHost {

	/** Largest data part of a reply packet. */
	public static final int PART = 32;

	private final String bindAddress;
	private final int requestedPort;
	private final long keepAliveMillis;
	private ServerSocket server;
	private final List<Socket> clients = new ArrayList<Socket>();

	/**
	 * @param bindAddress     loopback address to listen on
	 * @param port            port, 0 for any free one
	 * @param keepAliveMillis interval between KEEPALIVE packets
	 */
	public OFEPHost(String bindAddress, int port, long keepAliveMillis) {
		this.bindAddress = bindAddress;
		this.requestedPort = port;
		this.keepAliveMillis = keepAliveMillis;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		long keepAlive = args.length > 1 ? Long.parseLong(args[1]) * 1000 : 60000;
		OFEPHost host = new OFEPHost("127.0.0.1", port, keepAlive);
		host.start();
		System.out.println("OFEP host stand-in listening on 127.0.0.1:" + host.getPort());
	}

	/**
	 * Opens the listening socket and starts accepting clients.
	 */
	public synchronized void start() throws IOException {
		server = new ServerSocket(requestedPort, 50, InetAddress.getByName(bindAddress));
		Thread t = new Thread(this::acceptLoop, "OFEPHost-accept");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The port listened on.
	 */
	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Closes the listening socket and every client connection.
	 */
	public synchronized void stop() {
		close(server);
		synchronized (clients) {
			for (Socket s : clients)
				close(s);
			clients.clear();
		}
	}

	private void acceptLoop() {
		try {
			while (true) {
				Socket s = server.accept();
				synchronized (clients) {
					clients.add(s);
				}
				Thread t = new Thread(() -> serve(s), "OFEPHost-client");
				t.setDaemon(true);
				t.start();
			}
		}
		catch (IOException e) {
			// Listening socket closed.
		}
	}

	private void serve(Socket s) {
		Thread keepAlive = null;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				in.readUnsignedByte();                      // version
				int msgLen = in.readUnsignedShort();
				int ctrlLen = in.readUnsignedByte();
				int type = in.readUnsignedByte();
				int token = ctrlLen == 5 ? in.readInt() : 0;
				byte[] data = new byte[msgLen - ctrlLen];
				in.readFully(data);
				if (type == 1) {
					send(out, 1, token, "KEEPALIVE=YES".getBytes("ISO-8859-1"));
					if (keepAlive == null) {
						final int tok = token;
						keepAlive = new Thread(() -> keepAlive(out, tok), "OFEPHost-keepalive");
						keepAlive.setDaemon(true);
						keepAlive.start();
					}
				}
				else if (type == 2 || type == 3) {
					String lniata = String.format("%02X%02X%02X", data[0], data[1], data[2]);
					String text = HostText.decode(data, 3, data.length - 3);
					if (text.startsWith("ERR")) {
						send(out, 4, token, ("HOST ERROR " + text).getBytes("ISO-8859-1"));
					}
					else if (text.startsWith("DISC")) {
						send(out, 5, token, new byte[0]);
						break;
					}
					else {
						reply(out, token, data, "HOST " + lniata + " " + text);
					}
				}
				else if (type == 5) {
					break;
				}
			}
		}
		catch (IOException e) {
			// Client gone.
		}
		finally {
			if (keepAlive != null)
				keepAlive.interrupt();
			close(s);
		}
	}

	private void reply(DataOutputStream out, int token, byte[] request, String text) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(request, 0, 3);
		b.write(0xF1);
		b.write(0xC1);
		b.write(HostText.encode(text));
		b.write(HostText.EOMC);
		byte[] all = b.toByteArray();
		for (int p = 0; p < all.length; p += PART) {
			int n = Math.min(PART, all.length - p);
			byte[] part = new byte[n];
			System.arraycopy(all, p, part, 0, n);
			send(out, p + n < all.length ? 3 : 2, token, part);
		}
	}

	private void keepAlive(DataOutputStream out, int token) {
		try {
			while (true) {
				Thread.sleep(keepAliveMillis);
				send(out, 6, token, new byte[0]);
			}
		}
		catch (InterruptedException | IOException e) {
			// Stopped or client gone.
		}
	}

	private static void send(DataOutputStream out, int type, int token, byte[] data) throws IOException {
		synchronized (out) {
			int ctrlLen = token != 0 ? 5 : 1;
			out.writeByte(2);
			out.writeShort(ctrlLen + data.length);
			out.writeByte(ctrlLen);
			out.writeByte(type);
			if (token != 0)
				out.writeInt(token);
			out.write(data);
			out.flush();
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		}
		catch (IOException e) {
			// Ignored.
		}
	}
}
