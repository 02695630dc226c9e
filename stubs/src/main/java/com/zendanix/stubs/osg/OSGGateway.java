package com.zendanix.stubs.osg;

import com.zendanix.stubs.ofep.HostText;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for an OSG gateway, for tests and local runs; not the real gateway. It speaks the
 * packet format as the client code (osg/OSGPacket, OSGSession) implements it: <code>A5 5A A5
 * 5A</code>, u32 little-endian length (26 + data length), u16 BE flags, 24-byte host id, data.
 * <p>
 * The first packet must be a registration (flag 0x0100, host id 01 + LNIATA with its middle four
 * nibbles rotated left by one). It is refused (flag 0x8000, reason code little-endian in the
 * first two data bytes) with 0x0104 BADTA when the TA is 00, and with 0x0101 DTA when the LNIATA
 * is already registered on an open connection; else answered with flag 0x0100 and a short text.
 * <p>
 * Each data packet (host text ending in an EOM byte) is answered with the text
 * <code>OSG &lt;lniata&gt; &lt;text&gt;</code>: 3 LNIATA bytes, C1 C2 ('1' 'A'), the text, in
 * blocks of at most {@link #BLOCK} bytes; every block but the last ends with 0x6D (more follows),
 * the last with 0x4E. In PARS mode the text is read and written in the PARS code of the client's
 * OSGDriver tables, else in the host EBCDIC code. The text <code>BYE</code> makes it close the
 * connection.
 * <p>
 * Start: <code>java -cp stubs/target/classes com.zendanix.stubs.osg.OSGGateway [port, default
 * 1413] [pars]</code>; it listens on 127.0.0.1 (the client always connects to port 1413).
 */
public class OSGGateway {

	/** Largest data part of a reply packet before its end byte. */
	public static final int BLOCK = 40;

	/** PARS code: letters from 0x01, digits from 0x1B, this punctuation from 0x25, new line 0x3C. */
	private static final String PARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ./-,:;'$*()+=?@#%&<>\"!";

	private final String bindAddress;
	private final int requestedPort;
	private volatile boolean pars;
	private ServerSocket server;
	private final List<Socket> clients = new ArrayList<Socket>();
	private final Set<Integer> registered = new HashSet<Integer>();

	/**
	 * @param bindAddress loopback address to listen on
	 * @param port        port (the client needs 1413)
	 */
	public OSGGateway(String bindAddress, int port) {
		this.bindAddress = bindAddress;
		this.requestedPort = port;
	}

	public static void main(String[] args) throws IOException {
		OSGGateway gw = new OSGGateway("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 1413);
		gw.setPars(args.length > 1 && args[1].equals("pars"));
		gw.start();
		System.out.println("OSG gateway stand-in listening on 127.0.0.1:" + gw.getPort());
	}

	/**
	 * Selects the PARS code instead of EBCDIC for the text of data packets.
	 */
	public void setPars(boolean pars) {
		this.pars = pars;
	}

	/**
	 * Opens the listening socket and starts accepting clients.
	 */
	public synchronized void start() throws IOException {
		server = new ServerSocket(requestedPort, 50, InetAddress.getByName(bindAddress));
		Thread t = new Thread(this::acceptLoop, "OSGGateway-accept");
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
				Thread t = new Thread(() -> serve(s), "OSGGateway-client");
				t.setDaemon(true);
				t.start();
			}
		}
		catch (IOException e) {
			// Listening socket closed.
		}
	}

	private void serve(Socket s) {
		Integer lniata = null;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			byte[] hostId = new byte[24];
			int[] flags = new int[1];
			byte[] data = readPacket(in, hostId, flags);
			int permuted = ((hostId[1] & 0xff) << 16) | ((hostId[2] & 0xff) << 8) | (hostId[3] & 0xff);
			int ln = (permuted & 0xFF) | ((permuted & 0x000F00) << 12) | ((permuted & 0xFFF000) >> 4);
			int refusal = 0;
			if ((flags[0] & 0x0100) == 0 || hostId[0] != 1 || (ln & 0xFF) == 0)
				refusal = 0x0104;
			else synchronized (registered) {
				if (!registered.add(ln))
					refusal = 0x0101;
			}
			if (refusal != 0) {
				writePacket(out, 0x8000, hostId, new byte[] {(byte) refusal, (byte) (refusal >> 8)});
				return;
			}
			lniata = ln;
			writePacket(out, 0x0100, hostId, "REGISTERED".getBytes("ISO-8859-1"));
			while (true) {
				data = readPacket(in, hostId, flags);
				String text = pars ? fromPars(data) : HostText.decode(data, 0, data.length);
				if (text.equals("BYE"))
					break;
				reply(out, hostId, ln, String.format("OSG %06X %s", ln, text));
			}
		}
		catch (IOException e) {
			// Client gone.
		}
		finally {
			if (lniata != null) synchronized (registered) {
				registered.remove(lniata);
			}
			close(s);
		}
	}

	private void reply(DataOutputStream out, byte[] hostId, int ln, String text) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(ln >> 16);
		b.write(ln >> 8);
		b.write(ln);
		b.write(pars ? toPars("1$") : HostText.encode("1A"));
		b.write(pars ? toPars(text) : HostText.encode(text));
		byte[] all = b.toByteArray();
		for (int p = 0; p < all.length; p += BLOCK) {
			int n = Math.min(BLOCK, all.length - p);
			byte[] block = new byte[n + 1];
			System.arraycopy(all, p, block, 0, n);
			block[n] = (byte) (p + n < all.length ? HostText.EOMI : HostText.EOMC);
			writePacket(out, 0, hostId, block);
		}
	}

	private static byte[] readPacket(DataInputStream in, byte[] hostId, int[] flags) throws IOException {
		if (in.readInt() != 0xA55AA55A)
			throw new IOException("not an OSG packet");
		int length = Integer.reverseBytes(in.readInt());
		flags[0] = in.readUnsignedShort();
		in.readFully(hostId);
		byte[] data = new byte[length - 26];
		in.readFully(data);
		return data;
	}

	private static void writePacket(DataOutputStream out, int flags, byte[] hostId, byte[] data) throws IOException {
		out.writeInt(0xA55AA55A);
		out.writeInt(Integer.reverseBytes(26 + data.length));
		out.writeShort(flags);
		out.write(hostId);
		out.write(data);
		out.flush();
	}

	private static String fromPars(byte[] data) {
		StringBuilder sb = new StringBuilder();
		int end = data.length > 0 && HostText.isEom(data[data.length - 1] & 0xff) ? data.length - 1 : data.length;
		for (int i = 0; i < end; i++) {
			int c = data[i] & 0xff;
			sb.append(c == 0x3C ? '\n' : c >= 1 && c <= PARS.length() ? PARS.charAt(c - 1) : '?');
		}
		return sb.toString();
	}

	private static byte[] toPars(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < s.length(); i++) {
			int k = PARS.indexOf(Character.toUpperCase(s.charAt(i)));
			b[i] = (byte) (s.charAt(i) == '\n' ? 0x3C : k >= 0 ? k + 1 : PARS.indexOf('?') + 1);
		}
		return b;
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
