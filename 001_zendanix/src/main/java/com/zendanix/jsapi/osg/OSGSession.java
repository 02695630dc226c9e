package com.zendanix.jsapi.osg;

import com.zendanix.jsapi.AbstractSession;
import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREEvent;
import com.zendanix.jsapi.SABREEventMulticaster;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREListener;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.TimeOutException;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.URLFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Vector;

/*******************************************************************************
 * <b>OSG Session Implementation</b>.<br>
 ******************************************************************************/

public class OSGSession
	extends AbstractSession
	implements Runnable {

    private Properties settings;
    private boolean usePars = false;
    
    /*
     * Core keepAlive data.
     */
    private boolean isTestAlive = true;              // Cleared when the reader thread ends.
    /**
     * Multiplied by 1000 before sleeping.
     */
    private final long keepAliveTimeout = 120;       // Time between keep alive tests in seconds.
    private Thread keepAlive = null;                 //- Thread for keep alive tests.

    /*
     * This is used to determine if a connection should automatically be reconnected.
     */
    private boolean autoReconnect = false;
    /**
     * Seconds between reconnect attempts: 10 at first, 60 after repeated failures, and back to 10
     * after a success.
     */
    private int autoTimeout = 10;

    /*
     * Connection data.
     */
    private LineIaTa lineIaTa;
    private SABREListener sabreListener;
    private Socket osgSocket;                        //- OSG gateway network endpoint.
    private DataInputStream isOSG;                   //- OSG gateway input sub-stream.
    private DataOutputStream osOSG;                  //- OSG gateway output sub-stream.
    private OSGPacket osgSendPacket;                 //- Our send packet.
    private Thread reader;
    private boolean isClosing = false;

    /*
     * Session data.
     */
    private String localHostName;
    /**
     * A FIFO of packets filled by the reader thread and emptied by receive(). Guarded by its own
     * monitor.
     */
    private Vector readVec = new Vector();
    private boolean fMsgAccum;
    private OSGPacket readerPacket = null;
    private int state = 0;
    // Set when the last packet read ended a block with more to come: without message
    // accumulation that block is a message of its own, and the next message starts at byte 0.
    private boolean blockContinues = false;
    
    /*
     * The sendSyncObject is used for all synchronization (locking) 
     * around all API calls that can cause a send on the session.
     * Note: We use a separate object instead of this so that we can
     *       have separate locking for read and send.
     */
    private Object sendSyncObject = new Object();


	/**
	 * Internal constructor for OSGSession.
	 * @param settings Current session settings.
	 * @throws com.zendanix.jsapi.SABREException Unable to connect using the configured session data.
	 */
	OSGSession( Properties settings )
		throws SABREException {

		this.settings = settings;

        // The option must be a Boolean object, because any other type fails the cast. When it is
        // absent, the session connects immediately.
        Boolean fDeferConnect = (Boolean)settings.get( "deferconnect" );
        boolean deferConnect = fDeferConnect != null? fDeferConnect.booleanValue(): false;
        
        if ( !deferConnect )
            connect();

	}

	/**
	 * Register an {@link com.zendanix.jsapi.SABREListener SABREListener}.
	 * @param l a {@link com.zendanix.jsapi.SABREListener SABREListener}
	 */
	public synchronized void addSABREListener( SABREListener l ) {
		sabreListener = SABREEventMulticaster.add( sabreListener, l );
	}

    private void stopReader() {
        if( reader != null ) {
            // Stop reading thread.
            Thread temp = reader;
            reader = null;
            temp.interrupt();
        }
    }
    
    private void discardSocket() {
        try {
            if( osgSocket != null )
                osgSocket.close();
        } catch( IOException ex ) {
            // Don't care
        }
        osgSocket = null;
    }

    private void stopKeepAlive() {
    	if( keepAlive != null ) {
            // Stop the keep alive thread.
            Thread temp = keepAlive;
            keepAlive = null;
            temp.interrupt();
        }
    }

    /**
	 * Close the specified session.
	 *  @exception com.zendanix.jsapi.SABREException	Nested exception.
	 */
	public void close()
		throws SABREException {
			
        Exception exception = null;
        // The reader has already reported the disconnect of a connection the gateway closed.
        boolean disconnectReported = isClosed() && !autoReconnect;

        // Set first, so the reader treats the read failure caused by closing the socket as
        // expected.
        isClosing = true;

        try {
        	// Let's wait a little bit for the last message to be read
        	if (readerPacket != null) {
        		try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
        	}
        	
            // Close data streams
            if (osOSG != null) {
                osOSG.flush();
                osOSG.close();
            }

            // Close socket.
            if (osgSocket != null)
                osgSocket.close();
            osgSocket = null;

        }
	    catch( IOException ex ) {
		    exception = ex;
	    }
        finally {
            osOSG = null;
            stopReader();
            stopKeepAlive();
            // A receive() waiting in getPacket() rechecks isClosed() now that the socket is null.
            synchronized( readVec ) { readVec.notifyAll(); }

            // Send close event.
	    	if( sabreListener != null && !disconnectReported )
	    		sabreListener.sessionDisconnected( new SABREEvent( this, SABREEvent.SESSION_DISCONNECTED ) );
            
	        if( !disconnectReported )
	        	SABREManager.fireSABREEvent( this, SABREEvent.SESSION_DISCONNECTED, "" );

	        if( exception != null ) {
            	Object arg[] = new Object[]{ exception.toString() };
                throw new SABREException( MessageFormat.format( OSGDriver.resource.getString("NESTED_EXCEPT"), arg ) );
            }
    
	    }
    }

	/**
	 * Log a close connection request; the session itself stays open.
	 */
	public void closeConnection() {

		if(Log.isInfoEnabled())
			Log.info(getLineIaTa().toString() + " OSGSession::closeConnection()" );
		
		if (Log.isInfoEnabled())
			Log.info(getLineIaTa().toString() + " OSGSession::closeConnection() returns");
			
	}        
    
    /**
	 * Negotiate credentials with the OSG gateway and establish a connection.
	 * @throws com.zendanix.jsapi.SABREException Unable to establish a connection using the configured session data.
	 */
	public void connect()
		throws SABREException {

    	// Does nothing while a socket is open, so repeated calls keep the existing connection.
    	if( osgSocket == null ) {
    	    // Extract required connection data from the connection settings.
    	    String hostname   = settings.getProperty( "hostname" ); //- Gateway host address.
    	    lineIaTa = (LineIaTa)settings.get("lniata");            //- Our LNIATA.
    
	        if( hostname == null   ||
	            lineIaTa == null        ) {

                throw new SABREException( OSGDriver.resource.getString( "INV_HOST_OR_LNIATA" ) );

	        }

	        Boolean fUsePars = (Boolean)settings.get( "usepars" );
	        usePars = fUsePars != null? fUsePars.booleanValue(): false;
	        Boolean fAutoReconn = (Boolean)settings.get( "autoreconnect" );
	        autoReconnect = fAutoReconn != null? fAutoReconn.booleanValue(): false;
	        Boolean msgAccum = (Boolean)settings.get("msgaccum");
	    	// Unlike the other flags, msgaccum defaults to true. It is passed to every getType()
	    	// call to classify packets.
	    	fMsgAccum = msgAccum != null? msgAccum.booleanValue(): true;
	    	
    	    try {

    	        // Establish data communications socket with the OSG gateway.
				InetAddress gwAddr = InetAddress.getByName( hostname );
				// The gateway port is fixed at 1413, and the hostname setting only chooses the
				// address.
				osgSocket = new Socket( gwAddr, 1413 );
				isOSG = new DataInputStream( new BufferedInputStream( osgSocket.getInputStream() ) );
				osOSG = new DataOutputStream( new BufferedOutputStream( osgSocket.getOutputStream() ) );
                
                // Get the local host name.
                InetAddress localAddress = null;
                localAddress = InetAddress.getLocalHost();
                localHostName = localAddress.getHostName();
                Object arg[] = new Object[]{ localHostName };
                Log.info(  MessageFormat.format(OSGDriver.resource.getString("HOSTNAME"), arg));
                
                if ( lineIaTa == null ) {
                    throw new SABREException( OSGDriver.resource.getString("VALID_LNIATA") );
                } else {
                    
                    // Send registration packet to host.
                    OSGPacket regPacket = new OSGPacket();
                    regPacket.setHostID( lineIaTa );
                    regPacket.setFlag( 0x08, true );    // Set registration flag.
                 
                    ByteBuffer regData = regPacket.getData();
                    // The registration payload is the local host name. Data packets later carry
                    // the same name as their host ID.
                    regData.append( localHostName.getBytes() );
                    regPacket.writeOn( osOSG );
                    
                    if(Log.isDebugEnabled()) {
                    	debugLog( "{TX -> OSG}", regPacket );
                    }
                    
                    // Read back registration packet.
                    OSGPacket ackPacket = new OSGPacket();
                    ackPacket.readOn( isOSG );

                    if(Log.isDebugEnabled()) {
                    	debugLog( "{RX <- OSG}", ackPacket );
                    }
                    
                    // Flag 0x0f on the reply means refusal. The reason code is in its first two
                    // data bytes.
                    if ( ackPacket.isFlag( 0x0f ) ) {
                    	debugLog( "{RX <- OSG-ERROR}", ackPacket );
                    	ByteBuffer ackData = ackPacket.getData();
                    	String errorString = getErrorString(ackData);
                    	String errMsg = "Unable to establish session with OSG: " + errorString;
                    	Log.error(errMsg);
                    	discardSocket();
						throw new SABREException( errMsg );

                    } else {
                    	Log.info("Connection established");
                    }

                }
                
	        } catch ( UnknownHostException uhe ) {
	            Object arg[] = new Object[]{ hostname };
	            String message = MessageFormat.format(OSGDriver.resource.getString("UNKNOWN_HOST"), arg);
	            Log.error(message, uhe);
	            discardSocket();
	            throw new SABREException(message, uhe);
	        } catch( IOException ex ) {
	            discardSocket();
	            Object arg[] = new Object[]{ ex.getMessage() };
				throw new SABREException( MessageFormat.format( OSGDriver.resource.getString("CONNECT_FAIL"), arg ) );
	        } catch( SABREException se ) {
	            // readOn reports a failed or short reply read as a SABREException.
	            discardSocket();
	            throw se;
		    }

		    // Setup and start the input thread.
		    reader = new Thread( this );
		    reader.setDaemon( true );
		    reader.start();
		    
		    // Setup and start keep alive thread.
		    if( autoReconnect ) {
			    keepAlive = new Thread( this, "OSGKeepAlive" );
	            keepAlive.setDaemon( true );
		        keepAlive.start();
		    }

	    }
    }

	/**
	 * Handle any cleanup that must happen before the garbage collector
	 * deletes this class.
	 * @throws java.lang.Throwable Possibly thrown during close().
	 */
	protected synchronized void finalize()
		throws Throwable {

			try {

				if( osgSocket != null )
					close();
			}
			catch( SABREException ex ) {
				// ignored.
		    }

			super.finalize();
    }

	/**
	 * Return a reference to the lineIaTa. Used internally. Not synchronized: the reader calls it
	 * (through SABREManager.fireSABREEvent) while a receive() holds the session's monitor.
	 * @return a {@link com.zendanix.jsapi.LineIaTa LineIaTa}
	 */
	public LineIaTa getLineIaTa() {
		return lineIaTa;
	}
	
	/**
	 * Waits until a packet is read and then returns it.
	 * @return a packet place on the read queue by the read thread.
	 */
	private OSGPacket getPacket() throws SABREException {
		OSGPacket rval = null;
		
		// Waits on readVec's own monitor, not the session's, so the reader can still queue packets
		// while a synchronized receive() waits here. A queued packet ends the wait, and so does the
		// end of the connection, which the reader signals on readVec as it stops.
		synchronized(readVec) {
			
			while(readVec.size() == 0) {
				if( isClosed() )
					throw new SABREException( OSGDriver.resource.getString("SESS_CLOSED") );
				try {
					readVec.wait();
				}
				catch (InterruptedException ex) {
				}
			}
			
			rval = (OSGPacket) readVec.elementAt(0);
			readVec.removeElementAt(0);
			
			return rval;
		}
	}	

	/**
	 * Determine if the specified session has been closed.
	 * @return True if the session is closed, else False.
	 */
	public boolean isClosed() {
		// The reader also clears the socket when the connection fails, so this turns true without
		// close().
		return osgSocket == null;
	}

	/**
	 * Determine if a message is available for the specified session.
	 * @return True if a message is available, else False.
	 * @throws com.zendanix.jsapi.SABREException Nested exception.
	 */
	public synchronized boolean isMessageAvail()
		throws SABREException {

		boolean fAvail = false;

		if( isClosed() )
			throw new SABREException( OSGDriver.resource.getString("SESS_CLOSED") );
		
		synchronized(readVec) {
			for(int i = 0; fAvail == false && i < readVec.size(); i++) {
				OSGPacket packet = (OSGPacket) readVec.elementAt(i);
				// Only a type 2 packet counts, so receiveNoWait() does not block on a message
				// whose later blocks have not arrived yet.
				if (packet.getType(fMsgAccum) == 2)
					fAvail = true;
			}
		}

		return fAvail;
	}
	
	/**
	 * notifyAll wakes the waiter in getPacket().
	 */
	private void putPacket(OSGPacket packet) {
		
		synchronized(readVec) {
			readVec.addElement(packet);
			readVec.notifyAll();
		}
	}
	

	/**
	 * Get the next available message for the specified session.
	 * @return a {@link com.zendanix.jsapi.Message Message}
	 * @throws com.zendanix.jsapi.SABREException Nested exception.
	 */
	public Message receive()
		throws SABREException {
			
		Message rval = new Message();
		receive(rval);

		return rval;
	}

	/**
	 * Get the next available message for the specified session. 
	 * @param timeout Amount of time in milliseconds to timeout.
	 * @return a {@link com.zendanix.jsapi.Message Message}
	 * @throws com.zendanix.jsapi.SABREException Nested exception.
	 */
	public Message receive( long timeout )
		throws SABREException {
		waitForMessage( timeout );
		return receive();
	}

	/**
	 * Waits until a whole message is queued, for at most timeout milliseconds (0 or less: no
	 * limit).
	 */
	private void waitForMessage( long timeout )
		throws SABREException {
		long end = System.currentTimeMillis() + timeout;
		while( timeout > 0 && !isMessageAvail() ) {
			if( System.currentTimeMillis() >= end )
				throw new TimeOutException();
			synchronized(readVec) {
				try { readVec.wait( 20 ); } catch (InterruptedException ex) { }
			}
		}
	}

	/**
	 * Get the next available message for the specified session. 
	 * This method returns null if there is no outstanding message.
	 * @return a {@link com.zendanix.jsapi.Message Message}
	 * @throws com.zendanix.jsapi.SABREException Nested exception.
	 */
	public synchronized Message receiveNoWait()
		throws SABREException {
			
		Message rval = null;

		if( isMessageAvail() )
		    rval = receive();

		return rval;
	}

	/**
	 * Get the next available message for the specified session.
	 * @param message
	 * @throws com.zendanix.jsapi.SABREException Nested exception.
	 */
	public synchronized void receive( Message message )
		throws SABREException {
		
		boolean fFirst = !blockContinues;

		if( isClosed() )
	    	throw new SABREException( OSGDriver.resource.getString("SESS_CLOSED") );

		message.clear();                // Make sure we start with an empty message.

		OSGPacket response;

		do {
	    	response = getPacket();
	    	ByteBuffer respData = response.getData();
	    	
	    	checkResponse(respData);
	    	blockContinues = response.getType(true) == OSGPacket.MOREDATA;
            int respLen = respData.length();
            int start = 0;

            // A type 3 packet is one block of a multi-block message. Its trailing byte is dropped,
            // and the loop keeps collecting until a type 2 packet ends the message.
            if (response.getType(fMsgAccum) == 3) respLen--;	//chop off last byte of packet which is ETB
            
            if( fFirst == true ) {
                // Check for and locate index of the first two SABRE control characters.
                start = LineIaTa.length();

                if( usePars == true ) {
                	// The table is indexed by the unsigned byte, 0 to 255. Each read advances
                	// start past one control byte.
                	char c1Char = (char) (OSGDriver.pars2ascii[ respData.byteAt( start++ ) & 0xff] & 0xff);
                	char c2Char = (char) (OSGDriver.pars2ascii[ respData.byteAt( start++ ) & 0xff] & 0xff);
                	
                	switch (c1Char)
                	{
                		case 0x2f:
                		{
                			switch (c2Char)
                			{
                				case 0x0c:
                					message.setC1('2');
                					message.setC2('O');
                					break;
                				case 0x24:
                					message.setC1('1');
                					message.setC2('A');
                					break;
                				default:
                					// Only C2 is set here, so C1 keeps the value left by clear().
                					message.setC2((char) (c2Char & 0xff));	//Set second control character
                					break;
                			}
                			break;
                		}
                		case 0x85:
                		{
                			//0x85 probibly from the pars conversion
                			//but check for Pars Library Error (PLE)
        	                message.setC1('2');	//Set first control character to ESC '2'

                			switch (c2Char)
        	                {
        	                	case 0x31:	//map 0xca (PLE) to 'J'
        	                		message.setC2('J');		//Set second control character
        	                		break;
        	                	case 0x32:	//map 0xcb (PLE) to 'K'
        	                		message.setC2('K');		//Set second control character
        	                		break;
        	                	case 0x33:	//map 0xcc (PLE) to 'L'
        	                		message.setC2('L');		//Set second control character
        	                		break;
        	                	case 0x34:	//map 0xcd (PLE) to 'M'
        	                		message.setC2('M');		//Set second control character
        	                		break;
        	                	case 0x35:	//map 0xce (PLE) to 'N'
        	                		message.setC2('N');		//Set second control character
        	                		break;

        	                	case 0x41:
        	                		message.setC2('B');		//Set second control character
        	                		break;
        	                	case 0x42:
        	                		message.setC2('C');		//Set second control character
        	                		break;
        	                	case 0x43:
        	                		message.setC2('D');		//Set second control character
        	                		break;
        	                	case 0x44:
        	                		message.setC2('E');		//Set second control character
        	                		break;
        	                	case 0x45:
        	                		message.setC2('F');		//Set second control character
        	                		break;
        	                	case 0x46:
        	                		message.setC2('G');		//Set second control character
        	                		break;
        	                	case 0x47:
        	                		message.setC2('H');		//Set second control character
        	                		break;
        	                	case 0x24:
        	                		message.setC2('A');		//Set second control character
        	                		break;

        	                	case 0x0:	//map 0x00 to 'I'
        	                		message.setC2('I');		//Set second control character
        	                		break;
        	                	case 0x85:	//map 0x85 (UNKNOWN) to 0x85
        	                		message.setC1('\205');
        	                		message.setC2('\205');		//Set second control character
        	                		break;
        	                		
        	                	default:
        	                		message.setC1((char) (c1Char & 0xff));	//Set first control character
        	                		message.setC2((char) (c2Char & 0xff));	//Set second control character
        	                		break;
        	                }								
                			break;
                		}
                		// For ':' followed by anything other than '5', neither control character
                		// is set.
                		case 0x3a:
                		{
                			switch (c2Char)
                			{
                				//':' followed by '5' maps to ALERT
                				case 0x35:
                				{
	                				message.setC1('9');	//alert is ESC 9
	                				message.setC2('\205');	//alert is ESC 9
                				}
                				break;
                				default:
                					break;
                			}
                			break;
                		}
                		default:
                		{
                			// Only C1 is set, and the second byte is skipped.
                			message.setC1((char) (c1Char & 0xff));	//Set first control character
                			break;
                		}
                	}
                }
                else
                {
	                char ebcdicControlChar = (char) (respData.byteAt( start++ ) & 0xff);
	                char asciiControlChar = ebcdicControlChar == 0x6c ? 0x85 : (char)( OSGDriver.sabre2ascii[ebcdicControlChar] & 0xff );
	                message.setC1( asciiControlChar );
	                
	                ebcdicControlChar = (char) (respData.byteAt( start++ ) & 0xff);
	                asciiControlChar = ebcdicControlChar == 0x6c? 0x85: (char)( OSGDriver.sabre2ascii[ebcdicControlChar] & 0xff );
	                message.setC2( asciiControlChar );
                }

	            fFirst = false;
			}
	
			for( int j = start; j < respLen; j++ ) {
		    	char c = (char)( respData.byteAt( j ) & 0xff );
			    if( usePars == true )
			    {
				    c = (char)( OSGDriver.pars2ascii[c] & 0xff );
				    message.append( c );
			    }
			    else
			    {
				
				    // state is a field, not a local, so a ']' at the end of one packet is resolved
				    // with the first byte of the next packet, and even of the next message. State
				    // 0 is plain text, state 1 follows ']', and state 2 follows a ']' whose next
				    // byte mapped to 32.
				    switch( state ) {
					
					    case 0: {   // Initial state.
						
					        switch( c ) {
						
					            case 93: {    // ]
	
					                state = 1;
					                break;
					            }
							
					            default: {
							
					                c = (char)( OSGDriver.sabre2ascii[c] & 0xff );
		
					                // A zero table entry means the byte has no text equivalent and
					                // is dropped.
					                if( c != 0 )
					                    message.append( c );

					                break;
					            }
						
					        } // switch( c )
		
						    break;
						
					    }

					    case 1: {   // ]
						
					        // After ']' the high byte of the table entry is used. 0 drops the
					        // pair, 32 starts a blank expansion, and anything else is appended as
					        // is.
					        c = (char)( OSGDriver.sabre2ascii[c] >> 8 & 0xff );
		
					        switch( c ) {
							
					            case 0: {   // Back to the initial state.

					                state = 0;
					                break;

					            }

					            case 32: {  // ^] expansion.

					                state = 2;
					                break;

					            }

					            default: {   // Just write this character to the buffer.
							
					                message.append( c );
					                state = 0;
					                break;

					            }
							
					        } // switch( c )
		
						    continue;
						
					    }

					    case 2: {   // ]^
						
					        c = (char)( OSGDriver.sabre2ascii[c] & 0xff );

					        if( c >= (int)'A' && c <= 'Z' ) {

					            // A letter expands to (letter - 'A' + 4) blanks: 'A' gives 4, 'C'
					            // gives 6, 'Z' gives 29. A non-letter after "]^" produces nothing.
					            int n = c - 'A' + 4;    // Expand function mnemonic to blanks.
					            for( ; n > 0; n-- )
					    	        message.append( ' ' );

					        }

					        state = 0;      // Back to initial state.
					        break;
						
					    }
	
				    } // switch()
			    }
			} // for( j < respLen )

	    } while( response.getType(fMsgAccum) != 2);
	}

    /**
	 * Get the next available message for the specified session.
	 * @param buffer
	 * @throws com.zendanix.jsapi.SABREException Nested exception.
	 */
    public synchronized void receive( ByteBuffer buffer )
        throws SABREException {
            
        boolean fFirst = !blockContinues;
        
        if( osgSocket == null )
            throw new SABREException( OSGDriver.resource.getString("SESS_CLOSED") );

        buffer.setLength(0);

        OSGPacket response;

        do {
            response = getPacket();
            ByteBuffer respData = response.getData();

            checkResponse(respData);
            blockContinues = response.getType(true) == OSGPacket.MOREDATA;

            int respLen = respData.length();
            int start = 0;

            // Raw receive strips only the header of the first packet. The control bytes and all
            // escapes are kept untranslated.
            if( fFirst == true ) {
                // Check for and locate index of the first two SABRE control characters.
                start = LineIaTa.length();

                fFirst = false;
            }

            if (response.getType(fMsgAccum) == 3) respLen--;	//chop off last byte of packet which is ETB
            
            for( int i = start; i < respLen; i++ )
                 buffer.append( respData.byteAt( i ) ); 

        } while( response.getType(fMsgAccum) != 2);
    }
 

    /**
     * Get the next available message for the specified session.
     * @return a {@link com.zendanix.jsapi.util.ByteBuffer ByteBuffer}
     * @throws com.zendanix.jsapi.SABREException Nested exception.
     */
	public ByteBuffer receiveRaw()
		throws SABREException {

	    ByteBuffer rval = new ByteBuffer();
	    receive( rval );
	
	    return rval;
    }        

	/**
	 * Get the next available message for the specified session. 
	 * @param timeout Amount of time in milliseconds to timeout.
	 * @return a {@link com.zendanix.jsapi.util.ByteBuffer ByteBuffer}
	 * @throws com.zendanix.jsapi.SABREException Nested exception.
	 */
	public ByteBuffer receiveRaw( long timeout )
		throws SABREException {

	    waitForMessage( timeout );
	    return receiveRaw();
	}        

    /**
     * Get the next available message for the specified session.
     * @param buffer a {@link com.zendanix.jsapi.util.ByteBuffer ByteBuffer}
     * @throws com.zendanix.jsapi.SABREException Nested exception.
     */
 	public synchronized void receiveAll( ByteBuffer buffer )
 		throws SABREException {
 			
        if( osgSocket == null )
            throw new SABREException( OSGDriver.resource.getString("SESS_CLOSED") );

        buffer.setLength(0);

        OSGPacket response;

        do {
            response = getPacket();
            ByteBuffer respData = response.getData();
            
            checkResponse( respData );
            int respLen = respData.length();

            if (response.getType(fMsgAccum) == 3) respLen--;	//chop off last byte of packet which is ETB
            
            // Unlike receive(ByteBuffer), the header of the first packet is kept too.
            for( int i = 0; i < respLen; i++ )
                 buffer.append( respData.byteAt( i ) ); 
        } while( response.getType(fMsgAccum) != 2);
    }        

	/**
	 * Unregister an {@link com.zendanix.jsapi.SABREListener SABREListener}.
	 * @param l a {@link com.zendanix.jsapi.SABREListener SABREListener}
	 */
	public synchronized void removeSABREListener( SABREListener l ) {
		sabreListener = SABREEventMulticaster.remove( sabreListener, l );
	}	

	/**
	 * Execute the run() method for the keep alive or reader thread.
	 */
	public void run() {
		
		// A thread matching neither field returns at once.
		if( Thread.currentThread() == keepAlive ) 
			runKeepAlive();
		else if( Thread.currentThread() == reader )
			runReader();
	}

    /**
     * Run() method for the reader thread.
     */
    private void runReader() {

		// The loop runs only while this thread is the registered reader. stopReader() clears the
		// field, so the thread exits once the current read returns.
		while( Thread.currentThread() == reader ) {
			
		    // Refreshed on every pass. The keep-alive thread checks it every keepAliveTimeout
		    // seconds, and the reader clears it when it stops.
		    isTestAlive = true;
			
		    OSGPacket packet = new OSGPacket();
			// readerPacket is never cleared again. Once the reader has started, close() always
			// pauses before closing.
			readerPacket = packet;
		    
            try {
                
                // Read the next packet.
                packet.readOn( isOSG );
                
                if( Log.isDebugEnabled() ) {
                	debugLog( "{RX <- OSG}", packet );
                }
                                
                // Types 2, 3 and 6 are queued for receive(). Only type 2 raises messageReady
                // (1000). Type 4 is reported as error 1001 and never queued. Other types are
                // dropped.
                switch( packet.getType(fMsgAccum) ) {
                    
                    case 2: { // Message packet.
                        
                        putPacket( packet );
                        
                        if (sabreListener != null)
                        	sabreListener.messageReady(new SABREEvent(this, SABREEvent.MESSAGE_READY));
	        	
                        SABREManager.fireSABREEvent(this, SABREEvent.MESSAGE_READY, "");
                                                
                        break;
                    }
                    
                    case 3: {	//incomplete multiblock 
						// Take the ETB packet and put on packet que.
						// receive() will handle this packet.
						putPacket(packet);
						break;
                    }
                    
                    case 4: {   // Error packet
                        if( sabreListener != null ) {
	                        sabreListener.errorOccurred( new SABREEvent( this, SABREEvent.ERROR_OCCURRED, packet.toString() ) );
                        }
                        
                        SABREManager.fireSABREEvent(this, SABREEvent.ERROR_OCCURRED, packet.toString());
                        
	                    debugLog( "{RX <- OSG-ERROR}", packet );
	    	            ByteBuffer ackData = packet.getData();
	    	            String errorString = getErrorString(ackData);
	    	            Log.error("Error in receiving " + errorString );
						break;
                    }
                    
                    case 6: {   // Gateway down packet.

						// Take the GW directive packet and put on packet que.
						// receive() will handle this packet.
						putPacket(packet);
						
						break;
                    }
                    
                    default: {
                        break;
                    }
                    
                }
                
            } catch( SABREException se ) {
                if (!isClosing) {
                	Log.error(OSGDriver.resource.getString("EXCEPTION"), se);
                }
                // Any read failure ends the reader by clearing its own registration.
                reader = null;
            }
            
            if( reader == null ) {

				// When not closing, the socket is closed and cleared so that isClosed() turns
				// true. Disconnect (1002) is reported only if no reconnect will follow.
				if (!isClosing) {
	                if( sabreListener != null ) {
	                    sabreListener.errorOccurred( new SABREEvent( this, SABREEvent.ERROR_OCCURRED, OSGDriver.resource.getString("SESS_CLOSED") ) );
	                }
	                
	                SABREManager.fireSABREEvent( this, SABREEvent.ERROR_OCCURRED, OSGDriver.resource.getString("SESS_CLOSED") );
	    			
	    			try {
	    				osgSocket.close();
	    			}
	    			catch (IOException ex)
	    			{
	    				// Don't care
	    			}

	                osgSocket = null;
	                
	    			if( !autoReconnect ) {
	                    if( sabreListener != null )
	                        sabreListener.sessionDisconnected( new SABREEvent( this, SABREEvent.SESSION_DISCONNECTED ) );
	        
	                    SABREManager.fireSABREEvent( this, SABREEvent.SESSION_DISCONNECTED, "" );
	        			Log.info(OSGDriver.resource.getString("CLOSING"));
	    			}
				}

			    // With autoReconnect the keep-alive thread stays running, so that it can
			    // reconnect.
			    if( keepAlive != null && !autoReconnect ) {
					stopKeepAlive();
				}
                
			    // A false value here is the signal the keep-alive thread waits for.
			    isTestAlive = false;
            }
        
        }
        
        // Wakes any thread waiting on this session's monitor once the reader is gone.
        synchronized( readVec ) {
			readVec.notifyAll();
        }
        synchronized( this ) {
			notifyAll();
        }
    }

    /**
     * Run() method for the keep alive thread.
     */
    private void runKeepAlive() {

        while( Thread.currentThread() == keepAlive ) {   // Thread keep alive test loop.

            try {

            	// Sleep until it is time to test.
                Thread.sleep( 1000 * keepAliveTimeout );

                if( !isTestAlive ) {              // The reader thread has ended.
                    
					// Set before the socket is closed, so the reader's resulting read failure is
					// neither logged nor reported again.
					isClosing = true;
					
	                if( reader != null ) {
	                    
		                if( sabreListener != null )
		                    sabreListener.errorOccurred( new SABREEvent( this, SABREEvent.ERROR_OCCURRED, OSGDriver.resource.getString("SESS_CLOSED") ) );
	            
		                SABREManager.fireSABREEvent( this, SABREEvent.ERROR_OCCURRED, OSGDriver.resource.getString("SESS_CLOSED") );
						stopReader();
	                }
	                
                    // connect() does nothing while osgSocket is non-null, so it must be cleared
                    // before the reconnect loop.
                    if( osgSocket != null ) {
						try {
		    				osgSocket.close();
							osgSocket = null;
		    			}
		    			catch (IOException ex)
		    			{
		    				// Don't care
		    			}
	                }
	    			
	                if( autoReconnect ) {
	        			
	                	// Wait and try to reconnect
	                	int attempts = 0;
	                	// A successful connect() also assigns a new keepAlive thread, because
	                	// autoReconnect is set. This thread then no longer matches keepAlive and
	                	// leaves its outer loop, handing the work to the new one.
	                	for(;;)
	                	{
	                		try
	                		{
	                			connect();
	                			isTestAlive = true;
	                			autoTimeout = 10;
	                			isClosing = false;
	                			break;
	                		}
	                		catch (SABREException ex)
	                		{
	                			// Backoff: each failure sleeps autoTimeout seconds before
	                			// counting. The first 13 failures wait 10 s each, 130 s in all. On
	                			// the 13th, attempts is capped at 12 and autoTimeout becomes 60,
	                			// so every later retry waits 60 s until a success resets it to 10.
	                			Thread.sleep(autoTimeout * 1000);
                    
	                			// Increase the auto timeout.
	                			attempts++;
	                			if( attempts > 12 ) {
	                				attempts = 12;
	                				autoTimeout = 60;
	                			}
	                		}
	                	}
	                }
	                else {
	                	keepAlive = null;
		            	if(sabreListener != null)
		            		sabreListener.sessionDisconnected(new SABREEvent(this, SABREEvent.SESSION_DISCONNECTED));
		            	
		            	SABREManager.fireSABREEvent(this, 1001, "");
	        			break;
	                }
                    
                }

            }
            catch( InterruptedException ex ) {  // Probably called to shutdown the thread.
                break;
            }

        }

    }

	/**
	 * Send a message on the specified session.
	 * @param message a {@link com.zendanix.jsapi.Message Message}
	 * @throws com.zendanix.jsapi.SABREException Nested exception.
	 */
	public void send( Message message )
		throws SABREException {

	synchronized (sendSyncObject) {
    	
	    if( osgSocket == null )
            throw new SABREException( OSGDriver.resource.getString("SESS_CLOSED") );
            
	    try {

	        // Create OSG packet.
	        osgSendPacket = new OSGPacket();
	        // Data packets are addressed with the local host name, while registration used the
	        // LNIATA.
	        osgSendPacket.setHostID( localHostName );
	        
	        // Fill in the data.	        
	        ByteBuffer sendData = osgSendPacket.getData();
	        int msgLen = message.length();
	        
	        if( usePars == true )
	        {
		        for( int h = 0; h < msgLen; h++ ) {

		            char c = message.charAt( h );
		            byte tc = (byte)( OSGDriver.ascii2pars[c & 0xff] & 0xff );

		            if( Log.isDebugEnabled() == true ) {
		                StringBuffer sb = new StringBuffer("Input = (");
		                sb.append(Integer.toHexString(c & 0xff));
		                sb.append(") ");
		                sb.append(c);

		                sb.append("  Output = (");
		                sb.append(Integer.toHexString(tc & 0xff));
		                sb.append(") ");
		                sb.append((char)tc);
		                
		                Log.debug( sb.toString() );
		            }	            
	    
		            // Characters that map to zero are not sent.
		            if( tc != 0 )
		                sendData.append( tc );
		            
		        }
	        }
	        else
	        {
		        // The message must hold at least one character, since its last one is read here. A
		        // trailing EOM character is left out of the table loop and sent as its own fixed
		        // byte after it. Any other last character goes through the loop like the rest.
		        msgLen = message.length() - 1;
		        char lastChar = message.charAt(msgLen);
		        boolean bXlateLastEOMChar = true;

		        if (lastChar != Message.ASCII_EOMC_CHAR &&
		        	lastChar != Message.ASCII_EOMI_CHAR &&
		        	lastChar != Message.ASCII_EOMU_CHAR &&
		        	lastChar != Message.ASCII_EOMPB_CHAR)
		        {
		        	//no special EOM char
		        	bXlateLastEOMChar = false;
		        	msgLen += 1;
		        }

		    	for (int i = 0; i < msgLen; i++)
		        {
		    		// Entries with bit 0x8000 set are sent as ']' followed by their low byte. This
		    		// is the same escape the receive state machine undoes. A zero low byte sends
		    		// nothing, but the ']' is still written.
		    		if ((OSGDriver.ascii2sabre[message.charAt(i) & 0xff] & 0x8000) != 0)
		    			sendData.append((byte) 93);	// ]
		            byte c = (byte)(OSGDriver.ascii2sabre[message.charAt(i) & 0xff] & 0xff);
		    		if(c != 0)
		    			sendData.append(c);
		        }
		    		
		    	if (bXlateLastEOMChar)
		    	{
			    	if (lastChar == Message.ASCII_EOMC_CHAR)
			    	{
			    		sendData.append((byte) 78);
			    	}
			    	else {
			    	if (lastChar == Message.ASCII_EOMI_CHAR)
				    {
				    	sendData.append((byte) 109);
				    }
			    	else {
			    	if (lastChar == Message.ASCII_EOMU_CHAR)
				    {
				    	sendData.append((byte) 95);
				    }
			    	else {
			    	if (lastChar == Message.ASCII_EOMPB_CHAR)
				    {
				    	sendData.append((byte) 126);
				    }
					else
						Log.warn("OSG->No EOM in the message to the host:" + message);
			    	}
			    	}
			    	}
		    	}	
	        }
	        
	        osgSendPacket.writeOn( osOSG );
        
		    if( Log.isDebugEnabled() ) {
		    	debugLog( "{TX -> OSG}", osgSendPacket );
		    }
  
	    } catch( IOException ex ) {
	        throw new SABREException( OSGDriver.resource.getString("IOEXCEPT_SEND") );
	    }	    
	}
	
    }        

	/**
	 * Send a message on the specified session.
	 * @param buffer a {@link com.zendanix.jsapi.util.ByteBuffer ByteBuffer}
	 * @throws com.zendanix.jsapi.SABREException Nested exception.
	 */
	public void sendRaw( ByteBuffer buffer )
		throws SABREException {
		
	synchronized (sendSyncObject) {
	    if( osgSocket == null )
	        throw new SABREException( OSGDriver.resource.getString("SESS_CLOSED") );

	    try {
	    	
	        // Create OSG packet.
	        osgSendPacket = new OSGPacket();
	        osgSendPacket.setHostID( localHostName );

	        ByteBuffer sendData = osgSendPacket.getData();
	        // The bytes are sent as given, with no translation and no ']' escaping.
	        sendData.append( buffer );

	        osgSendPacket.writeOn( osOSG );
	        
	        if( Log.isDebugEnabled() ) {
	        	debugLog( "{TX -> OSG}", osgSendPacket );
	        }
	        
	    } catch( IOException ex ) {
            Object arg[] = new Object[]{ ex.getMessage() };
	        throw new SABREException( MessageFormat.format( OSGDriver.resource.getString("SEND_FAIL_MSG"), arg ) );
	    }	    
	}        
	}

	/**
	 * Send a message on the specified session.
	 * @param buffer a {@link com.zendanix.jsapi.util.ByteBuffer ByteBuffer}
	 * @throws com.zendanix.jsapi.SABREException Nested exception.
	 */
	public void send( ByteBuffer buffer )
		throws SABREException {
		
	synchronized (sendSyncObject) {
	    // sendRaw() takes the same lock again, which Java monitors allow for the same thread.
	    sendRaw(buffer);
	}        
	}
		
	/**
	 * Lock the specified session
	 * @return a <code>boolean</code> value
	 * @throws com.zendanix.jsapi.SABREException Nested exception.
	 */
	public synchronized boolean lock()
		throws SABREException {

        return true;

    }

    /**
     * Unlock the specified session.
	 * @throws com.zendanix.jsapi.SABREException Nested exception.
     */
    public void unlock()
        throws SABREException {

    }


    /**
	 * Unlock the specified session.  This method can be called by a thread other than the locking thread.
	 * @throws com.zendanix.jsapi.SABREException Nested exception.
     */
    public void unLock()
        throws SABREException {

    }
       
	public String getSharedSessionURL() throws SABREException {
		URLFormat urlf = new URLFormat();
		return urlf.format( settings );
	}        
	
	private void checkResponse(ByteBuffer data) throws SABREException {
		
		// If the response is a CSM status packet, log it and fail.
	    if(data.length() == 5 && data.getByteAt(2)== 0  &&  data.getByteAt(4)==0)  {
	    		
		    switch (data.getByteAt(0)) {
		    	
			    case OSGPacket.CSM_CLOSED_SOCKET: {

				Log.error(OSGDriver.resource.getString("CSM_CLOSED_SOCKET"));
			    throw new SABREException(OSGDriver.resource.getString("CSM_CLOSED_SOCKET"));
			    
			 				
			    }
			
			    case OSGPacket.GATEWAY_DOWN: {

			    Log.error(OSGDriver.resource.getString("GATEWAY_DOWN"));
			    throw new SABREException( OSGDriver.resource.getString("GATEWAY_DOWN"));		
				
				}
			
		    }
		
		}
	
	}	  
	
	/**
	 * Generate a text log entry with a hex representation of the specified packet.
	 * @param message
	 * @param osgPacket
	 * @throws SABREException
	 */
	private void debugLog(String message, OSGPacket osgPacket )
		throws SABREException {
		
	    try {

	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	DataOutputStream dos = new DataOutputStream( baos );
	    	
	    	// The packet is written again into memory so that the dump shows the exact wire bytes.
	    	osgPacket.writeOn( dos );
	    	dos.flush();
	    	byte[] bytes = baos.toByteArray();
	    	ByteBuffer buf = new ByteBuffer( bytes );
	    	
	    	StringWriter sw = new StringWriter();
	    	PrintWriter pw = new PrintWriter( sw );
	    	
	    	pw.println( message );

	    	// Hex dump decoded as EBCDIC (Cp037).
	    	pw.println( buf.toHexDumpString( "Cp037" ) );
	    	pw.flush();
	    	pw.close();
	    	
	    	Log.debug( sw.toString() );
	    } catch (IOException ioe) {
	    	throw new SABREException( "An I/O error occurred while generating debug output.", ioe );
	    }
	    
	}
	
	private String getErrorString(ByteBuffer data) {
		// A packet without the two code bytes (an empty data part) has no known error.
		if (data.length() < 2) return "Undefined Error";
		// The code is little-endian, byte 1 high and byte 0 low. For example, bytes {0x03, 0x01}
		// give 0x0103, which is "NOHOST".
		int result = data.getByteAt(1);
		result <<= 8;
		result |= data.getByteAt(0);
		
		String str = "Undefined Error";
		
		switch (result)
		{
			case 0x0101:
				str = "DTA";
				break;
			
			case 0x0102:
				str = "PTA";
				break;

			case 0x0103:
				str = "NOHOST";
				break;

			case 0x0104:
				str = "BADTA";
				break;

			case 0x0105:
				str = "TACFG";
				break;

			case 0x0106:
				str = "POOLQ";
				break;

			case 0x0107:
				str = "MFENAK";
				break;
				
			case 0x0108:
				str = "GWBUSY";
				break;

			case 0x0109:
				str = "LMSGSEQ";
				break;
				
			case 0x010a:
				str = "LMSGAUTH";
				break;

			case 0x010b:
				str = "TANOTCFG";
				break;

			case 0x010c:
				str = "NOPOOLTA";
				break;

				
			default:
				str = "Unknow Error " + result;
				break;
		}
		return str;
	}
} // OSGSession
