package com.zendanix.jsapi.sabserv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A CSAPI RPC client for tests, built on the project's marshaller and unmarshaller.
 */
class RpcClient {
	final Socket socket;
	final DataOutputStream out;
	final DataInputStream in;

	RpcClient(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(15000);
		out = new DataOutputStream(socket.getOutputStream());
		in = new DataInputStream(socket.getInputStream());
	}

	CSAPIRPCMarshal request() {
		return new CSAPIRPCMarshal(out);
	}

	/** Reads replies until one with the given method id, and returns its parameters. */
	CSAPIRPCUnMarshal await(int methodId) throws IOException {
		while (true) {
			in.readInt(); // version
			in.readInt(); // length
			int id = CSAPIRPC.htonl(in.readInt());
			CSAPIRPCUnMarshal reply = new CSAPIRPCUnMarshal(in, id);
			if (id == methodId) return reply;
		}
	}

	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
