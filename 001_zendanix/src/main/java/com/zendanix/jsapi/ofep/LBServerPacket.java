package com.zendanix.jsapi.ofep;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.SABREException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Load balancer reply. Its data is either an "R-" assignment, an "E-100" standby notice, or error
 * text.
 */
class LBServerPacket extends LBPacket {
	protected LineIaTa lineIaTa;
	protected String hostName;
	protected int port;
	protected int token;
	protected String errorMessage;
	protected boolean standbyMode;


	LBServerPacket() {
	}
	LBServerPacket(LineIaTa __lineIaTa, String __hostName,  int __port,  int __token) {
		this();
		setLineIaTa(__lineIaTa);
		setHostName(__hostName);
		setPort(__port);
		setToken(__token);
	}
	LBServerPacket(String _errorMessage) {
		this();
   		// With a message set, send transmits it verbatim instead of an "R-" reply.
   		errorMessage = _errorMessage;
	}

	/**
	 * Return the host name or IP address of the VSR
	 */
	String getHostName() {
		return hostName;
	}
	/**
	 * Return the Sabre LNIATA number for the session
	 */
	LineIaTa getLineIaTa() {
		return lineIaTa;
	}
	/**
	 * Return the port number for the connection with the VSR
	 */
	int getPort() {
		return port;
	}
	/**
	 * Return the current token number
	 */
	int getToken() {
		return token;
	}
	boolean getStandbyMode() {
		return standbyMode;
	}
	void receive(DataInputStream is) throws IOException, SABREException {
		super.receive(is);
		setStandbyMode(false);
		if ((data.byteAt(0) == 'R') && (data.byteAt(1) == '-')) {
			// Fields are reset so that keys missing from the reply read as 0 or null.
			setPort(0);
			setToken(0);
			setHostName(null);
			setLineIaTa(null);
			int p = 2; // for skipping the 'R' and '-' characters
			while (p < data.length()) {
				//  pick the next argument out from the message
				String name = null;
				int q;
				for (q = p; q < data.length(); ++q) {
					// Names end at '=', while text values end at a blank.
					if (data.byteAt(q) == '=') break;
				}
				if (p < q) {
					byte[] nameBytes = new byte[q - p];
					data.getBytes(p, q, nameBytes, 0);
					name = new String(nameBytes, "8859_1");
				}
				p = q + 1; // allow for the '=' sign
				// and we have the argument value
				if (name != null) {
					// TOKEN is four raw big-endian bytes, so it is read by position rather than up
					// to a blank. For example, 00 00 01 02 gives 258. Any key after it would start
					// with the blank and go unmatched, so send puts TOKEN last.
					if (name.equals("TOKEN")) {
						int t = 0;
						for (int j = 0; j < 4; ++j) {
							t <<= 8;
							t |= data.byteAt(p++) & 0xFF;
						}
						setToken(t);
					} else {
						String value = null;
						for (q = p; q < data.length(); ++q) {
							if (data.byteAt(q) == ' ') break;
						}
						if (p < q) {
							byte[] valBytes = new byte[q - p];
							data.getBytes(p, q, valBytes, 0);
							value = new String(valBytes, "8859_1");
						}
						p = q + 1;
						if (value != null) {
							if (name.equals("LNIATA")) {
								setLineIaTa(new LineIaTa(value));
							} else if (name.equals("DNS_NAME")) {
								setHostName(value);
							} else if (name.equals("IP_PORT")) {
								// A non-numeric port throws NumberFormatException.
								setPort(Integer.parseInt(value));
							}
						}
					}
				}
			}
		} else if ((data.byteAt(0) == 'E') && (data.byteAt(1) == '-') && (data.byteAt(2) == '1') && (data.byteAt(3) == '0') && (data.byteAt(4) == '0'))  {
			// we have an error because the server is in standby mode. Ignore the error message
			setStandbyMode(true); 
		} else {
			// we have an error. Show the message.
			throw new SABREException(data.toString());
		}
	}
	void send(DataOutputStream os) throws IOException {
		data.setLength(0);
		if (errorMessage != null) {
			data.append(errorMessage.getBytes("8859_1"));
	
		} else {
			// "XXXX" reserves the last four bytes, which setIntAt then overwrites with the binary
			// token.
			String msg = "R-LNIATA=" + lineIaTa + " DNS_NAME=" + hostName + " IP_PORT=" + port + " TOKEN=XXXX";
			data.append(msg.getBytes("8859_1"));
			data.setIntAt(data.length() - 4, getToken());
		}
		super.send(os);
	}
	void setHostName(String hostName) {
		this.hostName = hostName;
	}
	void setLineIaTa(LineIaTa lineIaTa) {
		this.lineIaTa = lineIaTa;
	}
	void setPort(int port) {
		this.port = port;
	}
	void setToken(int token) {
		this.token = token;
	}
	void setStandbyMode(boolean standbyMode) {
		this.standbyMode = standbyMode;
	}
}
