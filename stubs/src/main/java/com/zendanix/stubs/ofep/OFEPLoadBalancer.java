package com.zendanix.stubs.ofep;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the OFEP load balancer, for tests and local runs; not the real load balancer. It
 * speaks the format as the client code (ofep/LBPacket, LBClientPacket, LBServerPacket) implements
 * it: <code>[version][u16 BE length][ASCII text]</code> both ways, one request per connection.
 * <p>
 * <code>GET SABRE_VIA_LNIATA &lt;lniata&gt; ...</code> is answered <code>R-LNIATA=&lt;lniata&gt;
 * DNS_NAME=&lt;host&gt; IP_PORT=&lt;port&gt; TOKEN=</code> plus a 4-byte token (a counter);
 * <code>GET SABRE_VIA_CLASS &lt;pool&gt; ...</code> the same with a line address made up from the
 * pool name and the counter. In standby it answers <code>E-100 ...</code>; a pool it does not
 * know (when a pool list is set) gets <code>E-201 ...</code>, any other request <code>E-300
 * ...</code>.
 * <p>
 * Start: <code>java -cp stubs/target/classes com.zendanix.stubs.ofep.OFEPLoadBalancer
 * &lt;lbPort&gt; &lt;ofepHostPort&gt; [standby | pools=A,B] [ADDRESS]</code>; it listens on
 * ADDRESS (default 127.0.0.1, e.g. 127.0.0.2 for a fallback load balancer on the same port) and
 * sends clients to the OFEP host stand-in at 127.0.0.1:ofepHostPort.
 */
public class OFEPLoadBalancer {

	private final String bindAddress;
	private final int requestedPort;
	private final String hostName;
	private final int hostPort;
	private volatile boolean standby;
	private volatile Set<String> pools;
	private int counter;
	private ServerSocket server;

	/**
	 * @param bindAddress loopback address to listen on
	 * @param port        port, 0 for any free one
	 * @param hostName    OFEP host name given to clients
	 * @param hostPort    OFEP host port given to clients
	 */
	public OFEPLoadBalancer(String bindAddress, int port, String hostName, int hostPort) {
		this.bindAddress = bindAddress;
		this.requestedPort = port;
		this.hostName = hostName;
		this.hostPort = hostPort;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		String last = args[args.length - 1];
		String address = args.length > 2 && !last.equals("standby") && !last.startsWith("pools=") ? last : "127.0.0.1";
		OFEPLoadBalancer lb = new OFEPLoadBalancer(address, Integer.parseInt(args[0]), "127.0.0.1", Integer.parseInt(args[1]));
		if (args.length > 2 && args[2].equals("standby"))
			lb.setStandby(true);
		else if (args.length > 2 && args[2].startsWith("pools="))
			lb.setPools(args[2].substring(6).split(","));
		lb.start();
		System.out.println("OFEP load balancer stand-in listening on " + address + ":" + lb.getPort());
		Thread.currentThread().join();	// the serving threads are daemons
	}

	/**
	 * Answers every request with E-100 while set.
	 */
	public void setStandby(boolean standby) {
		this.standby = standby;
	}

	/**
	 * Limits the pools (SABRE classes) served; others get E-201.
	 */
	public void setPools(String... names) {
		Set<String> set = new HashSet<String>();
		for (String n : names)
			set.add(n.toUpperCase());
		pools = set;
	}

	/**
	 * Opens the listening socket and starts answering requests.
	 */
	public synchronized void start() throws IOException {
		server = new ServerSocket(requestedPort, 50, InetAddress.getByName(bindAddress));
		Thread t = new Thread(this::acceptLoop, "OFEPLoadBalancer");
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
	 * Closes the listening socket.
	 */
	public synchronized void stop() {
		try {
			server.close();
		}
		catch (IOException e) {
			// Ignored.
		}
	}

	private void acceptLoop() {
		while (true) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				in.readUnsignedByte();
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				byte[] reply = answer(new String(data, "ISO-8859-1"));
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeByte(2);
				out.writeShort(reply.length);
				out.write(reply);
				out.flush();
			}
			catch (IOException e) {
				if (server.isClosed())
					return;
			}
		}
	}

	private synchronized byte[] answer(String request) throws IOException {
		String[] words = request.trim().split(" +");
		if (standby)
			return "E-100 LOAD BALANCER IN STANDBY".getBytes("ISO-8859-1");
		if (words.length < 3 || !words[0].equals("GET"))
			return ("E-300 BAD REQUEST " + request).getBytes("ISO-8859-1");
		String lniata;
		if (words[1].equals("SABRE_VIA_LNIATA")) {
			lniata = words[2];
		}
		else if (words[1].equals("SABRE_VIA_CLASS")) {
			if (pools != null && !pools.contains(words[2]))
				return ("E-201 UNKNOWN CLASS " + words[2]).getBytes("ISO-8859-1");
			lniata = String.format("%02X%02X%02X", 0xE0, words[2].hashCode() & 0xff, (counter + 1) & 0xff);
		}
		else {
			return ("E-300 BAD REQUEST " + request).getBytes("ISO-8859-1");
		}
		int token = ++counter;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(("R-LNIATA=" + lniata + " DNS_NAME=" + hostName + " IP_PORT=" + hostPort + " TOKEN=").getBytes("ISO-8859-1"));
		new DataOutputStream(b).writeInt(token);
		return b.toByteArray();
	}
}
