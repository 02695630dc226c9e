package com.zendanix.stubs.hssp;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the reservation host behind an HSSP front end, for tests and local runs; not the
 * real host. It listens on a loopback port and speaks the HSSP wire format as the jsapi client
 * (com.zendanix.jsapi.hssp) writes and reads it, and answers a few terminal commands the way the
 * printer releaser expects. Every reply is computed from the request and the terminal's state.
 * <p>
 * Packet: stream header <code>FE 01 err 00 len(u32 BE, whole packet)</code>, session header
 * <code>0x10|state, ((residLen/4+1)&lt;&lt;4)|optLen/4, error, flags</code>, resource id (LNIATA 3
 * bytes, 00, lock id u32 BE), options (TLVs; option 3 carries the session handle), payload
 * (EBCDIC text ending with an EOM byte).
 * <ul>
 * <li>state 0 (open): answered with state 1, the resource id (LNIATA, a new non-zero lock id),
 * option 3 echoed and a reply to the payload (the client's BBRG identification). An open that
 * carries the lock id of the terminal still held under its session handle (a session revived
 * from the client's session registry) resumes that terminal: same lock id, still signed in.</li>
 * <li>state 1: each message gets its replies, each a packet of its own, starting with C1 C2 and
 * ending with EOMC 0x4E. Host lines are separated by LFCR 0x72.</li>
 * <li>state 2 (close): answered with state 2 and no payload.</li>
 * <li>error 3 (keep-alive) and state 3 error 7 (socket keep-alive): echoed with no payload.</li>
 * </ul>
 * Commands: <code>BBRG...</code>; <code>SI&lt;id&gt;[-]&lt;suffix&gt;</code> + end item +
 * password (two replies, the second starting with the agent line; C1C2 <code>3/</code> for an
 * agent that needs the AG form, see {@link #requireAgForm}); <code>AG&lt;pwd&gt;&lt;id&gt;&lt;suffix&gt;...</code>
 * (two replies); <code>*S*</code> (the agent line); <code>RL/&lt;TA&gt;</code>,
 * <code>AAA&lt;PCC&gt;</code>, <code>DX TRANSMIT</code>, <code>SO</code> (one reply each);
 * anything else <code>FORMAT</code>. A command other than SI, AG and BBRG sent while not signed in
 * gets <code>NOT SIGNED IN - PLEASE SIGN IN</code>.
 * <p>
 * Commands for the driver's own features, answered whether signed in or not:
 * <ul>
 * <li><code>ERROR&lt;n&gt; &lt;text&gt;</code>: a reply with error byte n (4 or 5, a host error) and the
 * text, whose first three characters name the error (S01, C03, P02...). A BBRG whose application
 * name is <code>ERROR&lt;n&gt;&lt;code&gt;</code> (e.g. ERROR4S05) gets error byte n and
 * <code>&lt;code&gt; BBRG REFUSED</code>, so the open fails.</li>
 * <li><code>KEEPALIVE</code>: a reply with error byte 3 (keep-alive), text <code>KEEP ALIVE ON</code>.</li>
 * <li><code>UMSG</code>: a reply with error byte 1 and a UMSG URL as text.</li>
 * <li><code>PRINT &lt;host&gt;</code>: the job-completed message (C1C2 <code>CS</code>, ending any
 * printout under way here), then a reply with error byte 2, text
 * <code>PRNT://&lt;LNIATA&gt;//&lt;host&gt;/</code> (no C1C2): the client connects to that print host.
 * A print host answers the client's <code>C?20</code> that opens a terminal with <code>PRINTOUT FOR
 * &lt;LNIATA&gt; AT &lt;address&gt;</code> and then the job-completed message (C1C2 <code>CS</code>);
 * a <code>C?20</code> to a terminal already open is a release and gets no reply.</li>
 * <li><code>PARTS &lt;n&gt;</code>: n replies <code>PART i OF n</code>, all but the last ending with
 * 0x6D or 0x7E (more follows, by turns) instead of EOMC. A lone 0x6D (the client's answer-back)
 * gets no reply.</li>
 * <li><code>@@&lt;PAID&gt;</code> (change-change, sent to the host moved to): <code>CHANGED TO
 * &lt;PAID&gt; AT &lt;address listened on&gt;</code>.</li>
 * </ul>
 * A second listener (a second host) is one more HSSPHost started with {@link #start(String, int)}
 * on another loopback address, e.g. 127.0.0.2 with the first one's port, since the client
 * reaches a change-change or print host on the port of its first host.
 * <p>
 * Usage: <code>java com.zendanix.stubs.hssp.HSSPHost PORT [ADDRESS]</code>; tests use
 * {@link #start(int)} and {@link #stop()}.
 */
public class HSSPHost {
	/** EOMC, end of a complete message. */
	private static final int EOMC = 0x4E;
	/** The host's line break. */
	private static final int LFCR = 0x72;
	/** End item, the client's line break. */
	private static final int END_ITEM = 0x4F;
	/** DLE, escapes the displaced 037 characters. */
	private static final int DLE = 0x5D;

	/** Code page 037 code of each character, 0 if none. */
	private static final int[] TO_037 = new int[128];
	/** Character of each 037 code, 0 if none. */
	private static final char[] FROM_037 = new char[256];
	/** 037 characters whose codes the host uses for its own; they travel after a DLE. */
	private static final String DISPLACED = "(+|$)_>=@";

	static {
		String punctuation = " .<(+|!$*);-/,%_>?:#@'=\"";
		int[] codes = { 0x40, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x60,
			0x61, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F };
		for (int i = 0; i < codes.length; i++)
			map(punctuation.charAt(i), codes[i]);
		for (int i = 0; i < 9; i++) {
			map((char) ('A' + i), 0xC1 + i);
			map((char) ('J' + i), 0xD1 + i);
			map((char) ('a' + i), 0x81 + i);
			map((char) ('j' + i), 0x91 + i);
		}
		for (int i = 0; i < 8; i++) {
			map((char) ('S' + i), 0xE2 + i);
			map((char) ('s' + i), 0xA2 + i);
		}
		for (int i = 0; i < 10; i++)
			map((char) ('0' + i), 0xF0 + i);
	}

	private static void map(char c, int code) {
		TO_037[c] = code;
		FROM_037[code] = c;
	}

	private ServerSocket server;
	private final List<Socket> sockets = new ArrayList<Socket>();
	/** Terminals by session handle (option 3). */
	private final Map<Integer, Terminal> terminals = new ConcurrentHashMap<Integer, Terminal>();
	private final Set<String> agFormIds = new HashSet<String>();
	private final AtomicInteger lockIds = new AtomicInteger(0x00010000);
	private final List<String> received = new ArrayList<String>();
	private final Set<Integer> optionTypes = new HashSet<Integer>();
	private final AtomicInteger connections = new AtomicInteger();

	/** The state of one host terminal, that is one client session. */
	private static class Terminal {
		byte[] lniata = new byte[3];
		int lockId;
		boolean signedIn;
		String agentLine;
		String workArea = "";
	}

	/**
	 * Starts the stand-in on the given port: java com.zendanix.stubs.hssp.HSSPHost PORT
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 1 && args.length != 2) {
			System.out.println("Usage: java com.zendanix.stubs.hssp.HSSPHost PORT [ADDRESS]");
			System.exit(1);
		}
		new HSSPHost().start(args.length == 2 ? args[1] : null, Integer.parseInt(args[0]));
	}

	/**
	 * Listens on the loopback address and serves each connection on a thread of its own.
	 *
	 * @param port the port, 0 for any free one
	 * @return the port listened on
	 */
	public int start(int port) throws IOException {
		return start(null, port);
	}

	/**
	 * Listens on a loopback address and serves each connection on a thread of its own.
	 *
	 * @param address a loopback address (e.g. 127.0.0.2), null for the loopback address
	 * @param port the port, 0 for any free one
	 * @return the port listened on
	 */
	public synchronized int start(String address, int port) throws IOException {
		InetAddress bind = address == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(address);
		if (!bind.isLoopbackAddress())
			throw new IOException("not a loopback address: " + address);
		server = new ServerSocket(port, 50, bind);
		final ServerSocket listening = server;
		Thread acceptor = new Thread("HSSPHost-accept") {
			public void run() {
				try {
					while (true) {
						final Socket socket = listening.accept();
						connections.incrementAndGet();
						synchronized (sockets) {
							sockets.add(socket);
						}
						log("connection from " + socket.getRemoteSocketAddress());
						Thread worker = new Thread("HSSPHost-" + socket.getPort()) {
							public void run() {
								serve(socket);
							}
						};
						worker.setDaemon(true);
						worker.start();
					}
				} catch (IOException e) {
					// the server socket was closed by stop()
				}
			}
		};
		acceptor.start();
		log("HSSP host stand-in listening on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
		return server.getLocalPort();
	}

	/**
	 * @return the port listened on
	 */
	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Stops listening and drops every connection.
	 */
	public synchronized void stop() {
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			// nothing left to do
		}
		synchronized (sockets) {
			for (Socket socket : sockets) {
				try {
					socket.close();
				} catch (IOException e) {
					// already closed
				}
			}
			sockets.clear();
		}
		log("HSSP host stand-in stopped");
	}

	/**
	 * Makes the host refuse the SI form for this agent id: the second sign-in reply carries
	 * C1C2 3/ and the agent has to use the AG form.
	 */
	public void requireAgForm(String agentId) {
		synchronized (agFormIds) {
			agFormIds.add(agentId.toUpperCase());
		}
	}

	/**
	 * Signs every agent out, as the host does after a timeout.
	 */
	public void signOutAll() {
		for (Terminal terminal : terminals.values())
			terminal.signedIn = false;
		log("all agents signed out by the host");
	}

	/**
	 * @return the commands received so far, as text
	 */
	public List<String> getReceived() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	/**
	 * @return the option types received so far
	 */
	public Set<Integer> getOptionTypes() {
		synchronized (optionTypes) {
			return new HashSet<Integer>(optionTypes);
		}
	}

	/**
	 * @return the number of connections accepted so far
	 */
	public int getConnections() {
		return connections.get();
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] header = new byte[8];
				in.readFully(header);
				if ((header[0] & 0xFF) != 0xFE || header[1] != 1)
					throw new IOException("not an HSSP stream header");
				int length = readInt(header, 4);
				if (length < 12)
					throw new IOException("HSSP packet too short: " + length);
				byte[] body = new byte[length - 8];
				in.readFully(body);
				for (byte[] packet : answer(body, socket.getLocalAddress().getHostAddress()))
					out.write(packet);
				out.flush();
			}
		} catch (EOFException e) {
			log("connection closed by the client");
		} catch (IOException e) {
			log("connection ended: " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			synchronized (sockets) {
				sockets.remove(socket);
			}
		}
	}

	/**
	 * Computes the packets answering one packet (session header and payload).
	 */
	private List<byte[]> answer(byte[] body, String address) {
		List<byte[]> replies = new ArrayList<byte[]>();
		int state = body[0] & 0x0F;
		int residLength = 4 * (((body[1] >> 4) & 0x0F) - 1);
		int optionsLength = 4 * (body[1] & 0x0F);
		int error = body[2] & 0xFF;
		int flags = body[3] & 0x0F; // EBCDIC, C1C2 present; priority and default-session kept
		int optionsStart = 4 + residLength;
		byte[] handleOption = null;
		for (int i = optionsStart; i + 1 < optionsStart + optionsLength;) {
			int type = body[i] & 0xFF;
			int len = body[i + 1] & 0xFF;
			if (len < 2)
				break;
			if (type == 3)
				handleOption = copy(body, i, len);
			synchronized (optionTypes) {
				optionTypes.add(type);
			}
			i += len;
		}
		int handle = (handleOption != null && handleOption.length >= 8) ? readInt(handleOption, 4) : -1;
		byte[] payload = copy(body, optionsStart + optionsLength, body.length - optionsStart - optionsLength);

		if (state == 3 || error == 3 || handle == -1) {
			// keep-alive, answered in kind with no payload
			replies.add(packet(state, error, flags, copy(body, 4, residLength), handleOption, null));
			return replies;
		}
		Terminal terminal = terminals.get(handle);
		if (state == 2) {
			log("close of session " + Integer.toHexString(handle));
			terminals.remove(handle);
			replies.add(packet(2, 0, flags, resourceId(terminal), handleOption, null));
			return replies;
		}
		// a BEGIN carrying the lock id of the terminal still held for this handle (a session left
		// open by a client process that ended, revived by the next one) resumes that terminal
		boolean resumed = state == 0 && terminal != null && residLength >= 8 && readInt(body, 8) == terminal.lockId;
		if (resumed)
			log("revive of session " + Integer.toHexString(handle) + " lock id " + Integer.toHexString(terminal.lockId));
		boolean opened = !resumed && (terminal == null || state == 0);
		if (opened) {
			terminal = new Terminal();
			if (residLength >= 3)
				System.arraycopy(body, 4, terminal.lniata, 0, 3);
			// a session revived by another client process keeps the lock id it sends
			terminal.lockId = state != 0 && residLength >= 8 && readInt(body, 8) != 0 ? readInt(body, 8) : lockIds.incrementAndGet();
			terminals.put(handle, terminal);
			log("open of session " + Integer.toHexString(handle) + " LNIATA " + hex(terminal.lniata) + " lock id " + Integer.toHexString(terminal.lockId));
		}
		if (payload.length == 1 && (payload[0] & 0xFF) == 0x6D)
			return replies; // answer-back of an accumulated part
		String request = decode(payload);
		String command = request.trim();
		int replyError = 0;
		if (command.startsWith("BBRGERROR") && command.length() > 10) {
			int comma = command.indexOf(',');
			replyError = command.charAt(9) - '0';
			command = "ERROR" + replyError + " " + command.substring(10, comma == -1 ? command.length() : comma) + " BBRG REFUSED";
		}
		if (command.matches("ERROR[0-9] .*")) {
			replyError = command.charAt(5) - '0';
			log("error " + replyError + " reply: " + command.substring(7));
			replies.add(packet(1, replyError, flags, resourceId(terminal), handleOption, encode(command.substring(7), "AB")));
		} else if (command.equals("KEEPALIVE")) {
			replies.add(packet(1, 3, flags, resourceId(terminal), handleOption, encode("KEEP ALIVE ON", "AB")));
		} else if (command.equals("UMSG")) {
			replies.add(packet(1, 1, flags, resourceId(terminal), handleOption, encode("UMSG://MESSAGES/" + hex(terminal.lniata), "AB")));
		} else if (command.startsWith("PRINT ")) {
			String url = "PRNT://" + hex(terminal.lniata) + "//" + command.substring(6).trim() + "/";
			log("print URL " + url);
			replies.add(packet(1, 0, flags, resourceId(terminal), handleOption, encode("PRINT COMPLETE", "CS")));
			replies.add(packet(1, 2, flags, resourceId(terminal), handleOption, encode(url.substring(2), url.substring(0, 2))));
		} else if (command.equals("C?20")) {
			// the C?20 that opens a terminal asks for its output; on an open terminal it is a release
			if (!opened)
				return replies;
			log("print host asked for output by " + hex(terminal.lniata));
			replies.add(packet(1, 0, flags, resourceId(terminal), handleOption, encode("PRINTOUT FOR " + hex(terminal.lniata) + " AT " + address, "AB")));
			replies.add(packet(1, 0, flags, resourceId(terminal), handleOption, encode("PRINT COMPLETE", "CS")));
		} else if (command.matches("PARTS [0-9]+")) {
			int parts = Integer.parseInt(command.substring(6));
			for (int i = 1; i <= parts; i++) {
				byte[] text = encode("PART " + i + " OF " + parts, "AB");
				if (i < parts)
					text[text.length - 1] = (byte) (i % 2 == 1 ? 0x6D : 0x7E);
				replies.add(packet(1, 0, flags, resourceId(terminal), handleOption, text));
			}
		} else if (command.startsWith("@@")) {
			log("change-change to " + command.substring(2));
			replies.add(packet(1, 0, flags, resourceId(terminal), handleOption, encode("CHANGED TO " + command.substring(2) + " AT " + address, "AB")));
		} else {
			for (String reply : compute(terminal, state == 0 && request.length() == 0 ? "OPEN" : request)) {
				byte[] text = encode(reply.substring(2), reply.substring(0, 2));
				replies.add(packet(1, 0, flags, resourceId(terminal), handleOption, text));
			}
		}
		return replies;
	}

	/**
	 * The replies of the host to one command, each C1C2 (AB, or 3/ for a refused sign-in) and
	 * the text.
	 */
	private List<String> compute(Terminal terminal, String request) {
		List<String> replies = new ArrayList<String>();
		String command = request.trim();
		synchronized (received) {
			received.add(command.startsWith("SI") || command.startsWith("AG") ? command.substring(0, 2) + "..." : command);
		}
		if (command.equals("OPEN")) {
			replies.add("ABSESSION OPEN");
		} else if (command.startsWith("BBRG")) {
			int comma = command.indexOf(',');
			log("BBRG identification of " + (comma > 4 ? command.substring(4, comma) : "?"));
			replies.add("ABBBRG ACCEPTED");
		} else if (command.startsWith("SI")) {
			log("SI");
			int end = command.indexOf('\n');
			String agent = (end == -1 ? command.substring(2) : command.substring(2, end)).trim();
			String password = (end == -1 ? "" : command.substring(end + 1)).trim();
			String id = agent.indexOf('-') != -1 ? agent.substring(0, agent.indexOf('-')) : agent;
			boolean needsAg;
			synchronized (agFormIds) {
				needsAg = false;
				for (String agId : agFormIds)
					needsAg |= id.startsWith(agId);
			}
			replies.add("ABSIGN-ON IN PROGRESS " + agent.replace('-', ' '));
			if (needsAg) {
				terminal.signedIn = false;
				replies.add("3/USE AG FORMAT");
			} else {
				replies.add("AB" + signOn(terminal, agent.replace("-", ""), password));
			}
		} else if (command.startsWith("AG")) {
			log("AG");
			// AG<password padded with .><id padded with 0 in front><suffix padded with blanks>...
			List<String> fields = new ArrayList<String>();
			for (int open = command.indexOf('<'); open != -1; open = command.indexOf('<', open + 1)) {
				int close = command.indexOf('>', open);
				if (close == -1)
					break;
				fields.add(command.substring(open + 1, close));
			}
			replies.add("ABAG FORMAT RECEIVED");
			if (fields.size() < 3) {
				replies.add("3/3/FORMAT");
			} else {
				String password = fields.get(0).replaceAll("\\.+$", "");
				String agent = fields.get(1).replaceAll("^0+", "") + fields.get(2).trim();
				String reply = signOn(terminal, agent, password);
				replies.add(terminal.signedIn ? "AB" + reply : "3/3/" + reply);
			}
		} else if (!terminal.signedIn) {
			log(command.equals("SO") ? "SO while not signed in" : "not signed in: " + command);
			replies.add("ABNOT SIGNED IN - PLEASE SIGN IN");
		} else if (command.equals("*S*")) {
			replies.add("AB" + terminal.agentLine + "\nWORK AREA " + (terminal.workArea.length() > 0 ? terminal.workArea : "HOME"));
		} else if (command.startsWith("RL/")) {
			log(command);
			String ta = command.substring(3).trim();
			replies.add(ta.matches("[0-9A-F]{2,6}") ? "ABPRINTER " + ta + " RELEASED" : "ABINVALID TA " + ta);
		} else if (command.startsWith("AAA")) {
			log(command);
			terminal.workArea = command.substring(3).trim();
			replies.add("ABWORK AREA " + terminal.workArea + " ACCEPTED");
		} else if (command.equals("DX TRANSMIT")) {
			log(command);
			replies.add("ABQUEUE DX TRANSMITTED FOR " + terminal.workArea + "\n0 MESSAGES PENDING");
		} else if (command.equals("SO")) {
			log("SO");
			terminal.signedIn = false;
			replies.add("ABSIGNED OUT " + terminal.agentLine.substring(terminal.agentLine.indexOf('.') + 1));
		} else {
			log("unknown command: " + command);
			replies.add("ABFORMAT");
		}
		return replies;
	}

	/**
	 * Signs the agent on when a password is given.
	 *
	 * @return the reply, the agent line first
	 */
	private String signOn(Terminal terminal, String agent, String password) {
		if (password.length() == 0) {
			terminal.signedIn = false;
			return "INVALID PASSWORD";
		}
		terminal.signedIn = true;
		terminal.workArea = "";
		terminal.agentLine = hex(terminal.lniata) + "." + agent + " SIGNED ON";
		return terminal.agentLine + "\nLOCK " + Integer.toHexString(terminal.lockId).toUpperCase();
	}

	private static byte[] resourceId(Terminal terminal) {
		byte[] resid = new byte[8];
		if (terminal != null) {
			System.arraycopy(terminal.lniata, 0, resid, 0, 3);
			writeInt(resid, 4, terminal.lockId);
		}
		return resid;
	}

	/**
	 * Builds one packet: stream header, session header with the resource id and option 3, payload.
	 */
	private static byte[] packet(int state, int error, int flags, byte[] resid, byte[] handleOption, byte[] payload) {
		int optionsLength = handleOption == null ? 0 : handleOption.length;
		int payloadLength = payload == null ? 0 : payload.length;
		byte[] packet = new byte[8 + 4 + resid.length + optionsLength + payloadLength];
		packet[0] = (byte) 0xFE;
		packet[1] = 1;
		packet[2] = (byte) error;
		writeInt(packet, 4, packet.length);
		packet[8] = (byte) (0x10 | state);
		packet[9] = (byte) (((resid.length / 4 + 1) << 4) | (optionsLength / 4));
		packet[10] = (byte) error;
		packet[11] = (byte) flags;
		System.arraycopy(resid, 0, packet, 12, resid.length);
		if (handleOption != null)
			System.arraycopy(handleOption, 0, packet, 12 + resid.length, optionsLength);
		if (payload != null)
			System.arraycopy(payload, 0, packet, 12 + resid.length + optionsLength, payloadLength);
		return packet;
	}

	/**
	 * Host bytes to text: end item and LFCR give '\n', DLE + code the displaced character, the
	 * EOM bytes end the text.
	 */
	static String decode(byte[] payload) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < payload.length; i++) {
			int b = payload[i] & 0xFF;
			if (b == EOMC || b == 0x5F || b == 0x6D || b == 0x7E)
				break;
			if (b == END_ITEM || b == LFCR) {
				text.append('\n');
			} else if (b == DLE && i + 1 < payload.length) {
				char c = FROM_037[payload[++i] & 0xFF];
				if (c != 0)
					text.append(c);
			} else if (FROM_037[b] != 0) {
				text.append(FROM_037[b]);
			}
		}
		return text.toString();
	}

	/**
	 * Text to host bytes: C1 C2, the text ('\n' as LFCR, displaced characters after a DLE), EOMC.
	 */
	static byte[] encode(String text, String c1c2) {
		byte[] bytes = new byte[2 * text.length() + 3];
		int n = 0;
		bytes[n++] = (byte) TO_037[c1c2.charAt(0)];
		bytes[n++] = (byte) TO_037[c1c2.charAt(1)];
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				bytes[n++] = (byte) LFCR;
			} else if (c < 128 && TO_037[c] != 0) {
				if (DISPLACED.indexOf(c) != -1)
					bytes[n++] = (byte) DLE;
				bytes[n++] = (byte) TO_037[c];
			}
		}
		bytes[n++] = (byte) EOMC;
		return copy(bytes, 0, n);
	}

	private static int readInt(byte[] b, int at) {
		return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
	}

	private static void writeInt(byte[] b, int at, int value) {
		b[at] = (byte) (value >> 24);
		b[at + 1] = (byte) (value >> 16);
		b[at + 2] = (byte) (value >> 8);
		b[at + 3] = (byte) value;
	}

	private static byte[] copy(byte[] from, int at, int length) {
		byte[] to = new byte[Math.max(0, length)];
		System.arraycopy(from, at, to, 0, to.length);
		return to;
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02X", b & 0xFF));
		return text.toString();
	}

	private static void log(String line) {
		System.out.println("HSSPHost: " + line);
	}
}
