package com.zendanix.jsapi.sabserv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A CSAPI RPC client for tests, built on the project's marshaller and unmarshaller.
 */
class RpcClient {
	final Socket socket;
	final DataOutputStream out;
	final DataInputStream in;
	/** Replies read while awaiting another id: JSabServ may send host data before the onSend. */
	private final List<Integer> unreadIds = new ArrayList<Integer>();
	private final List<CSAPIRPCUnMarshal> unread = new ArrayList<CSAPIRPCUnMarshal>();

	RpcClient(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(15000);
		out = new DataOutputStream(socket.getOutputStream());
		in = new DataInputStream(socket.getInputStream());
	}

	CSAPIRPCMarshal request() {
		return new CSAPIRPCMarshal(out);
	}

	/**
	 * Returns the parameters of the first reply with the given method id, read earlier or now;
	 * replies with other ids are kept for later calls.
	 */
	CSAPIRPCUnMarshal await(int methodId) throws IOException {
		int i = unreadIds.indexOf(methodId);
		if (i >= 0) {
			unreadIds.remove(i);
			return unread.remove(i);
		}
		while (true) {
			in.readInt(); // version
			in.readInt(); // length
			int id = CSAPIRPC.htonl(in.readInt());
			CSAPIRPCUnMarshal reply = new CSAPIRPCUnMarshal(in, id);
			if (id == methodId) return reply;
			unreadIds.add(id);
			unread.add(reply);
		}
	}

	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
