package com.zendanix.scvpn;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Establishes a connection through the SC VPN gateway to the specified endpoint 
 * 
 * This class negotiates with the gateway over SOCKS or HTTP 
 * to establish connection to a specified endPoint  
 *
 */
public class GatewayNegotiator {
	
	/**
	 * SOCKS5 protocol constants. Each is written as a single byte, so each must fit in a byte.
	 */
	private static byte SOCKS_VERSION = 5; // SOCKS version 5
	private static byte USERPASS_AUTH_VERSION = 1; // Version of username/password auth
	private static byte FIELD_RESERVED = 0; // Reserved and must be zero (0x00).
	private static byte METHOD_USERPASS = 2; // Username/Password
	private static byte CMD_CONNECT = 1; // CONNECT Command request
	private static byte IPv4 = 1; // IPv4 Address Type
	private static byte IPv6 = 4; // IPv6 Address Type
	/**
	 * The connect request always uses DOMAIN_NAME. IPv4 and IPv6 only classify the bound address
	 * in the gateway's reply.
	 */
	private static byte DOMAIN_NAME = 3; // Domain Name Address Type
	
	public static int GATEWAY_TYPE_SOCKS = 1; 
	public static int GATEWAY_TYPE_HTTP = 2; 
	
	/**
	 * Reply codes of the SOCKS gateway 
	*/
	private enum SocksReplyCodes {
			/**
			 * Declaration order must match the numeric codes, because the connect error message is
			 * found by indexing values() with the reply status.
			 */
			SUCCESS(0, "Success"),
			GENERAL_FAILURE(1, "General SOCKS server failure"),
			CONNECTION_NOT_ALLOWED(2, "Connection not allowed by ruleset"),
			NETWORK_UNREACHABLE(3, "Network unreachable"),
			HOST_UNREACHABLE(4, "Host unreachable"),
			CONNECTION_REFUSED(5, "Connection refused"),
			TTL_EXPIRED(6, "TTL expired"),
			COMMAND_NOT_SUPPORTED(7, "Command not supported"),
			ADDRESS_TYPE_NOT_SUPPORTED(8, "Address type not supported");
		
		private int value;
		private String message;
		
		SocksReplyCodes(int value, String message) {
			this.value = value;
			this.message = message;
		}
		
		private byte asByte() {
			return (byte) value;
		}
	}
		
	/**
	 * Initiates a connection to the endPoint using the connection established by the caller
	 * @param socket An open socket to the gateway 
	 * @param endPoint An endpoint that the caller wishes to connect
	 * @throws Exception
	 */
	public static void establishConnection(Socket socket, SocketAddress endPoint) throws Exception {
		// Chosen by the factory-wide gateway type. Any value other than these two constants throws
		// before anything is sent.
		if(GATEWAY_TYPE_SOCKS == SCVPNSocketFactory.GATEWAY_TYPE)
			establishSocksConnection(socket, endPoint);
		else if(GATEWAY_TYPE_HTTP == SCVPNSocketFactory.GATEWAY_TYPE)
			establishHttpConnection(socket, endPoint);
		else 
			throw new SCVPNSocketException("Unknown gateway type");
	}
	
	
	/**
	 * Negotiates connection to SOCKs server using SCVPN SOCKS spec
	 * @param socket socket to establish connection
	 * @param endPoint the endPoint that the caller wishes to connect through the gateway
	 * @throws Exception
	 */
	private static void establishSocksConnection(Socket socket, SocketAddress endPoint) throws Exception {
		if(SCVPNSocketFactory.Logger.isDebugEnabled()) {
			SCVPNSocketFactory.Logger.debug("Starting negotiation for Gateway Type " + GATEWAY_TYPE_SOCKS);
		}
		InputStream in = socket.getInputStream(); // unbuffered: bytes after the reply belong to the tunnel
		BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
		int versionNumber;
		int selectedMethod;
		// Greeting layout is version, method count, then methods. Only username/password is
		// offered.
		byte[] greeting = new byte[3];
		//send version 5 and 1 supported authentication mechanism
		greeting[0] = SOCKS_VERSION;
		greeting[1] = 1; 
		greeting[2] = METHOD_USERPASS;
		out.write(greeting);
		out.flush();
		versionNumber = in.read();                         // greeting response protocol version
		selectedMethod = in.read(); 
		if(SCVPNSocketFactory.Logger.isDebugEnabled()) {
			SCVPNSocketFactory.Logger.debug(
                    String.format(
                            "Gateway Type %s greeting response: Version '%s' - Selected " +
                            "authentication method '%s'",
                            GATEWAY_TYPE_SOCKS,
                            versionNumber,
                            (METHOD_USERPASS == selectedMethod ? "Username/Password" : selectedMethod)));
		}
        // ISO-8859-1 gives one byte per character, so the length byte written below matches the
        // bytes sent.
        byte[] userNameBytes = SCVPNSocketFactory.getInstance().getToken().getSCVPNUser().getBytes("ISO-8859-1");
        byte[] passwordBytes = SCVPNSocketFactory.getInstance().getToken().getSCVPNPassword();
        // 0xFF: the gateway accepts none of the offered methods and closes.
        if(0xFF == selectedMethod)
            throw new SCVPNSocketException("Gateway Type " + GATEWAY_TYPE_SOCKS + " accepted no authentication method");
        // If the gateway selects any other method, no credentials are sent and negotiation goes
        // straight to the connect request.
        if(METHOD_USERPASS == selectedMethod) {
			// 3 + length of username + password      
			byte[] authRequest = new byte[3 + userNameBytes.length + passwordBytes.length];
			// Layout is version, username length, username, password length, password. A 4-byte
			// user and 6-byte password give 13 bytes.
			authRequest[0] = USERPASS_AUTH_VERSION;
			authRequest[1] = (byte) userNameBytes.length;
			System.arraycopy(userNameBytes, 0, authRequest, 2, userNameBytes.length);
			authRequest[2 + userNameBytes.length] = (byte) passwordBytes.length;
			System.arraycopy(passwordBytes, 0, authRequest, 3 + userNameBytes.length, passwordBytes.length);
			
			out.write(authRequest);
			out.flush();

			versionNumber = in.read();  //authentication reply protocol version
			int statusCode  = in.read();
			if(SCVPNSocketFactory.Logger.isDebugEnabled()) {
				SCVPNSocketFactory.Logger.debug(
	                    String.format(
	                            "Gateway Type %s authentication response: Version '%s' - Status '%s'",
	                            GATEWAY_TYPE_SOCKS,
	                            versionNumber,
	                            statusCode));
			}
			// Only status 0 counts as authenticated. The version byte read above is only logged.
			if(SocksReplyCodes.SUCCESS.asByte() != statusCode) {
				throw new UserNotAuthenticatedException("User not authenticated");
			}
		}
		
		// getHostString does no reverse lookup, so an IP literal is sent as text under the
		// domain-name type.
		String domainName = ((InetSocketAddress) endPoint).getHostString();
		int domainNameLength = domainName.length();
        // 3 header bytes, the address type, a length byte, the name and 2 port bytes.
        // "example.com" gives 3 + 4 + 11 = 18 bytes.
        byte[] connect = new byte[3 + 4 + domainNameLength];
		connect[0] = SOCKS_VERSION;
		connect[1] = CMD_CONNECT;
		connect[2] = FIELD_RESERVED;
		connect[3] = DOMAIN_NAME;
		connect[4] = (byte) domainNameLength;
		System.arraycopy(domainName.getBytes(), 0, connect, 5, domainNameLength);
		int ePointPort = ((InetSocketAddress) endPoint).getPort();
		// The port goes in network byte order: 8080 is sent as 0x1F then 0x90.
		connect[5 + domainNameLength] = (byte) (ePointPort >> 8);
		connect[5 + domainNameLength + 1] = (byte) (ePointPort & 0xff);
        out.write(connect);
        out.flush();

        versionNumber  = in.read();    //connect reply protocol version
        int statusCode = in.read();
        // Reply layout is version, status, reserved byte, address type, bound address, then bound
        // port.
        in.read(); //skip reserved field
        
        // The address type sets what follows: 4 bytes, 16 bytes, or a length byte and that many
        // name bytes.
        int addressType = in.read();
        String endPointHost = "";
        if(IPv4 == addressType) {
			byte[] ipv4 = new byte[4];
			new DataInputStream(in).readFully(ipv4);
			InetAddress ip = InetAddress.getByAddress(ipv4);
			endPointHost = ip.getHostAddress();
        } else if (IPv6 == addressType) {
			byte[] ipv6 = new byte[16];
			new DataInputStream(in).readFully(ipv6);
			InetAddress ip = InetAddress.getByAddress(ipv6);
			endPointHost = ip.getHostAddress();
        } else {
			//next byte in stream contain the length of the next piece of data
			//which is a variable length hostname associated with the reply 
			int length = in.read(); 
			byte[] hostname = new byte[length];
			new DataInputStream(in).readFully(hostname);
			endPointHost = new String(hostname, "ISO-8859-1");
        }
        //bind port is an unsigned short sent as two octets
        int[] port = new int[2];
        port[0] = in.read();
        port[1] = in.read();
        // 0x1F and 0x90 give 31 * 256 + 144 = 8080.
        int endPointPort = ((port[0] << 8) + (port[1] & 0xFF));
        
        if(SCVPNSocketFactory.Logger.isDebugEnabled()) {
			SCVPNSocketFactory.Logger.debug(
                    String.format(
                            "Gateway Type %s connect response: Version '%s' - Status '%s' - Address type '%s' - " +
                            "Bind address '%s' - Bind port '%s'",
                            GATEWAY_TYPE_SOCKS,
                            versionNumber,
                            statusCode,
                            addressType,
                            endPointHost,
                            endPointPort));
		}
        // The whole reply is consumed before the status check, so on success the stream is
        // positioned at tunnel data.
        if(SocksReplyCodes.SUCCESS.asByte() !=  statusCode) {
		   throw new SCVPNSocketException("Gateway Type " + GATEWAY_TYPE_SOCKS + " error during connect: " +
                                    ((statusCode > 0 && statusCode < 9) ?
                                     SocksReplyCodes.values()[statusCode].message :
                                     ("Unknown Error " + statusCode)));
	   }
	}

	/**
	 * Negotiates connection to HTTP server using SC VPN proxy spec
	 * @param socket
	 * @param endPoint
	 * @throws Exception
	 */
	private static void establishHttpConnection(Socket socket, SocketAddress endPoint) throws Exception {
		if(SCVPNSocketFactory.Logger.isDebugEnabled()) {
			SCVPNSocketFactory.Logger.debug("Starting negotiation for Gateway Type " + GATEWAY_TYPE_HTTP);
		}
		ISCVPNToken scvpnToken = SCVPNSocketFactory.getInstance().getToken();
		InputStream in = socket.getInputStream(); // unbuffered: bytes after the reply belong to the tunnel
		BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
		
		//Basic auth credentials: Base64 user and Base64 password joined by ':'
		String proxyUserPass = Base64.getEncoder().encodeToString(scvpnToken.getSCVPNUser().getBytes(StandardCharsets.ISO_8859_1))
				+ ":"
				+ Base64.getEncoder().encodeToString(scvpnToken.getSCVPNPassword());
		String proxyConnect = "CONNECT "
			+ ((InetSocketAddress) endPoint).getHostString() 
			+ ":"
			+ Integer.toString(((InetSocketAddress) endPoint).getPort())
			+ " HTTP/1.0\n"
			+ "Proxy-authorization: Basic ";
		// This is logged before the credentials are appended, so debug output never contains the
		// authorization value.
		if(SCVPNSocketFactory.Logger.isDebugEnabled()) {
			SCVPNSocketFactory.Logger.debug("About to request Gateway Type " + GATEWAY_TYPE_HTTP + ": " + proxyConnect);
		}
		// The header value is Base64 of the already Base64-joined pair, so the credentials are
		// encoded twice.
		proxyConnect += Base64.getEncoder().encodeToString(proxyUserPass.getBytes(StandardCharsets.ISO_8859_1)) + "\n\n";
		// ISO-8859-1 keeps one byte per character of the request.
		out.write(proxyConnect.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		//read the response headers up to the first empty line
		StringBuffer sb = new StringBuffer();
		// nl counts newlines separated only by '\r'. Two in a row end the headers, so both "\n\n"
		// and "\r\n\r\n" are accepted.
		int nl = 0;
		int i;
		while (nl < 2) {
			i = in.read();
			// End of stream before the blank line means the gateway closed mid-response.
			if(i < 0)
				throw new SCVPNSocketException("Invalid response");
			sb.append((char) i);
			if((char) i =='\n') {
				nl++;
				continue;
			}
			if((char) i !='\r')
				nl = 0;
		}
		// The first 12 characters hold a status line such as "HTTP/1.0 200". ".{4}" covers the
		// version digits and the following space.
		if(sb.substring(0,12).matches("HTTP/.{4}200")) {
			if(SCVPNSocketFactory.Logger.isDebugEnabled()) {
				SCVPNSocketFactory.Logger.debug("Connection established through Gateway Type " + GATEWAY_TYPE_HTTP + " to " + endPoint);
			}
			return;
		} else if (sb.substring(0,12).matches("HTTP/.{4}407")) {
			if(SCVPNSocketFactory.Logger.isDebugEnabled()) {
				SCVPNSocketFactory.Logger.debug("Connection not established through Gateway Type " + GATEWAY_TYPE_HTTP + " " + sb.toString());
			}
			throw new UserNotAuthenticatedException("Gateway Type " + GATEWAY_TYPE_HTTP + " did not authenticate user credentials"); //407 error
		} else  {
			if(SCVPNSocketFactory.Logger.isDebugEnabled()) {
				SCVPNSocketFactory.Logger.debug("Connection not established through Gateway Type " + GATEWAY_TYPE_HTTP + " " + sb.toString());
			}
			throw new SCVPNSocketException("Gateway Type " + GATEWAY_TYPE_HTTP + " did not accept connection"); //generic error
		} 
	}
}
