package com.zendanix.jsapi.ofep;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.SABREException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Client request to the load balancer. It holds either a line IaTa or a Sabre class, never both,
 * because each setter clears the other.
 */
class LBClientPacket extends LBPacket {
	protected String sabreClass;
	protected LineIaTa lineIaTa;
	protected boolean noPort;
	protected String ID;

	LBClientPacket() {
		noPort = false;
		ID = "";
		// Retrieve the IP address of the local host, and get the octets as a hexadecimal ID string
		try {
			byte[] localAddressBytes = InetAddress.getLocalHost().getAddress();
			String tempAddressByteString = "";
			for(int i = 0; i < localAddressBytes.length; i++ ) {
				tempAddressByteString = Integer.toHexString(localAddressBytes[i] & 0xff).toUpperCase();
				ID = ID + ((tempAddressByteString.length()<2)?("0" + tempAddressByteString):tempAddressByteString);
			}
		} catch (UnknownHostException e) {}
	}

	LBClientPacket(LineIaTa lineIaTa, boolean noPort) {
   		this();
   		setLineIaTa(lineIaTa);
		setNoPort(noPort);
	}
	LBClientPacket(String sabreClass, boolean noPort) {
   		this();
   		setSabreClass(sabreClass);
		setNoPort(noPort);
	}
   
	LineIaTa getLineIaTa() {
		return lineIaTa;
	}
	boolean getNoPort() {
		return noPort;
	}
	String getSabreClass() {
		return sabreClass;
	}
	String getID() {
		return ID;
	}   
	void receive(DataInputStream is) throws IOException, SABREException {
		super.receive(is);
		// Only a "PORT=0" argument sets this, so it is cleared first.
		setNoPort(false);
		int p = 0;
		int state = 0;
		while (p < data.length()) {
			//  pick the next argument out from the message
			String name = null;
			int q;
			for (q = p; q < data.length(); ++q) {
				if (data.byteAt(q) == ' ') break;
			}
			if (p < q) {
				byte[] nameBytes = new byte[q - p];
				data.getBytes(p, q, nameBytes, 0);
				name = new String(nameBytes, "8859_1");
			}
			// Repeated blanks give empty names, which are skipped.
			p = q + 1; // allow for the blank space
			// analyze the message
			if (name != null) {
				name = name.toUpperCase();
				// Names are upper-cased first, so a received ID value arrives upper-cased.
				switch (state) {
					case 0: // assuming the command "GET"
						if (name.equals("GET")) {
							state=1;
						}
						break;
					case 1: // looking for the keyword "SABRE_VIA_LNIATA" or "SABRE_VIA_CLASS"
						if (name.equals("SABRE_VIA_LNIATA")) {
							state=2;
						} else if (name.equals("SABRE_VIA_CLASS")) {
							state=3;
						}
						break;
					case 2: // the IaTa line follows the "SABRE_VIA_LNIATA" keyword
						setLineIaTa(new LineIaTa(name));
						state=4;
						break;
					case 3: // the SABRE class follows the "SABRE_VIA_CLASS" keyword
						setSabreClass(name);
						state=4;
						break;
					case 4: // accept the optional "PORT=0" keyword
						if (name.equals("PORT=0")) {
							setNoPort(true);
							state=5;
						}
						break;
					// State 5 is reached only through "PORT=0", so an "ID=" argument without it is
					// ignored in state 4.
					case 5: // accept only the optional "ID=" keyword
						if (name.startsWith("ID=")) {
							setID(name.substring(name.indexOf("=") + 1));
							state=6;
						} else {
							throw new SABREException(OFEPDriver.resource.getString("TOO_MANY_ARGS"));
						}
						break;
					case 6: // any further argument is an error
						throw new SABREException(OFEPDriver.resource.getString("TOO_MANY_ARGS"));
				}
			}
		}
	}
	void send(DataOutputStream os) throws IOException {
		String msg = "GET SABRE_VIA_";

		if (sabreClass != null) {
			msg += "CLASS " + sabreClass.toUpperCase();
		} else {
			msg += "LNIATA " + lineIaTa;
		}
		if (noPort) {
			msg += " PORT=0";
		}
		msg += " ID=" + getID();

		data.setLength(0);
		// This uses the platform default charset, while receive decodes as 8859_1.
		byte[] tmpMsg = msg.getBytes();
		data.append(tmpMsg);
		super.send(os);
	}

	// normal accessor and mutator methods
	void setLineIaTa(LineIaTa lineIaTa) {
		// Clearing sabreClass makes send choose the LNIATA form.
		this.lineIaTa = lineIaTa;
		sabreClass = null;
	}
	void setNoPort(boolean b) {
		noPort = b;
	}
	void setSabreClass(String sabreClass) {
		this.sabreClass = sabreClass;
		lineIaTa = null;
	}
	void setID(String newID) {
		ID = newID;	
	}
}
