package com.zendanix.jsapi.beans;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREEvent;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREListener;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;

import java.beans.Beans;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Title:        SABRESession
 * Description:  Simplified Session
 *	
 *               Supports non-pooled operation of JSAPI Sessions.
 *
 *               Bean does not support nested Session operation.
 */
public class SABRESession
    implements Serializable, SessionBean {

	/** Error Text resource. */
	static ResourceBundle resource = ResourceBundle.getBundle("com.zendanix.jsapi.text.TextResource", new Locale("",""));

    /** Driver class. */
	protected String driver = "";	
    /** The primary URL. */		
	protected String url = "";		
    /** The backup/fallback URL. */
	protected String fallbackURL = "";

    /** The desired sabreClass for the session. */
    protected String sabreClass = "";
    /** The desired line iata for the session. */
	protected LineIaTa lineIaTa;

    /** The properties. */
    protected Properties config;

	/** signals whether the SABRESession is locked or not. */
	protected transient boolean locked;
    /** Property change events support. */	
	protected transient PropertyChangeSupport changes = new PropertyChangeSupport(this);

    /** Adapter that catches SessionEvents from connections. */
    protected transient SABREListener sessionAdapter = new SessionAdapter();

    /** The SABRE session associated with this bean. */
	protected transient Session session;

    /** The most recently received message. */
	protected transient Message inMessage = new Message();

    /** The line IATA currently in use for the session. */
	protected transient LineIaTa lineIaTaInUse;

    /** The last error message. */
	protected transient String lastError = "";
    /** The last internal broadcast message. */
	protected transient String lastInternalBroadcast = "";

	// Serial versioning support.
	final static long serialVersionUID = 3037147703045097287L;
	
	/**
	 * Internal class to handle session events.
   	 * 
	 */
	class SessionAdapter implements SABREListener {

        /**
         * Cause of the message availability.
         */
		public void messageReady( SABREEvent evt) {
            // An event from a session other than the current one (e.g. one replaced by a later
            // open) detaches the adapter from that session.
            Session sess = ((Session) evt.getSource());
            if (session == sess) {
                try {
                    // receive() reports receive errors through the message rather than by
                    // throwing, so listeners must check isMessage(). The old value is null, so the
                    // event always fires.
                    inMessage = session.receive();
                    changes.firePropertyChange("incomingMessage", null, inMessage);
                } catch (SABREException ex) {
                    setLastError(ex.getMessage());
                }
            } else {
            	sess.removeSABREListener(this);
            }
		}

        /**
         * Cause of the disconnection.
         */
		public void sessionDisconnected(SABREEvent evt) {
            Session sess = ((Session) evt.getSource());
            if (session == sess) {
                session.removeSABREListener(this);
                // The host ended the session, so the reference is dropped without calling close().
                // isOpen() then reports false.
                session = null;
                locked = false;
                setLineIaTaInUse(null);
                changes.firePropertyChange("open", Boolean.TRUE, Boolean.FALSE);
            } else {
                sess.removeSABREListener(this);
            }
		}		   

        /**
         * Cause of the error.
         */
		public void errorOccurred(SABREEvent evt) {
            Session sess = ((Session) evt.getSource());
            if (session == sess) {
                setLastError(evt.getError());
            } else {
                sess.removeSABREListener(this);
            }
		}
        
        /**
         * Cause of the internal broadcast.
         */
		public void internalBroadcast(SABREEvent evt) {
            // Broadcasts are not filtered by source; any session still carrying this adapter
            // updates the property.
            setLastInternalBroadcast(evt.getError());
		}

	} // End of inner class


	/**
	 * Builds a SABRESession bean from the command line options and serializes it.
	 *
	 * @param args The command line options, see usage().
	 */
	public static void main( String args[]) {
        String url = null;
        LineIaTa lineIaTa = null;
        String sabreClass = null;
        String driver = null;
        String outputPath = null;

		// With no arguments, the usage text is printed and the program exits with status 0.
		if (args.length < 1) {
			usage();
			System.exit(0);
		}

		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-")) {
				// Each recognised flag consumes the following argument as its value. Unknown flags
				// and arguments without a leading dash are skipped.
				switch (args[i].charAt(1)) {
					case 'u':
					case 'U':
						url = args[++i];
						break;
					case 'c':
					case 'C':
						sabreClass = args[++i];
						break;
					case 'l':
					case 'L':
						try { 
							// A Line/IA/TA string that LineIaTa rejects ends the program with
							// status 1.
							lineIaTa = new LineIaTa(args[++i]);
						} catch (SABREException ex) {
							System.err.println("Invalid format for Line/IA/TA: "+args[i]);
							System.exit(1);
						}
						break;
					case 'd':
					case 'D':
						driver = args[++i];
						break;
					case 'o':
					case 'O':
						outputPath = args[++i];
						break;
				} // end switch
		    } // end if
    	} // end for loop

        SABRESession session = new SABRESession();

   		session.setURL(url);
   		session.setLineIaTa(lineIaTa);
   		if (sabreClass != null) session.setSABREClass(sabreClass);
   		session.setDriver(driver);
    
        System.out.println("Value of SABRESession bean:");
        System.out.println(session);

        try {
            if (outputPath == null) outputPath = "SABRESession.ser";
	        // Only non-transient fields are written: driver, URLs, class, lineIaTa and config. No
	        // live session is ever serialized.
	        ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(outputPath)));
	        oos.writeObject(session);
            oos.flush();
            oos.close();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }

    } // end main method


	private static void usage() {
		String text [] = {
			"SABRESession",
			"Usage:",
			"  java com.zendanix.jsapi.beans.SABRESession [options]",
			"Where [options] are:",
			"\t-u <url> - Specify the URL",
			"\t-c <pool> - Specify the pool of Line/IA/TAs",
			"\t-l <lineIaTa> - Specify a single Line/IA/TA",
			"\t-d <driver> - Specify the driver class",
			"\t-o <output-path> - Specify the output path [SABRESession.ser]"
		};
		for (int i = 0; i < text.length; i++) {
			System.err.println( text[ i]);
		}
	}


	/**
	 * Constructor for the SABRESession object
	 */
	public SABRESession() {}

	/**
	 * Add a PropertyChangeListener for a specific property.
	 *
	 * @param l The PropertyChangeListener to be added
	 */
	public synchronized void addPropertyChangeListener( PropertyChangeListener l) {
		changes.addPropertyChangeListener(l);
	}


	/**
	 * Close the connection to SABRE and close this session. This method will close the
	 * logical connection on top of the physical connection. If no physical connection
     * exists, this method will perform the same as the close method.
	 */
	public void close() {
        // Delegates to setOpen(false), so this does nothing when the bean is not open.
        setOpen(false);
	}


	/**
	 * Closes this session when the bean is garbage collected.
	 */
	protected void finalize() throws Throwable {
        setOpen(false);
		super.finalize();
	}


	/**
	 * Gets the driver
	 *
	 * @return The driver value
	 */
	public String getDriver() {
		return driver;
	}


	/**
	 * Lookup the most recently received message
	 */
	public Message getIncomingMessage() {
		return inMessage;
	}


	/**
	 * Retrieve the last error message
	 *
	 * @return The lastError value
	 */
	public String getLastError() {
		return lastError;
	}


	/**
	 * Retrieve the last internal broadcast message
	 *
	 * @return The lastInternalBroadcast value
	 */
	public String getLastInternalBroadcast() {
		return lastInternalBroadcast;
	}
		


	/**
	 * Get the LineIaTa
	 *
	 * @return The lineIaTa value
	 */
	public LineIaTa getLineIaTa() {
		return lineIaTa;
	}

	/**
	 * Get the LineIaTaInUse
	 *
	 * @return The LineIaTaInUse value
	 */
	public LineIaTa getLineIaTaInUse() {
		return lineIaTaInUse;
	}

    /**
     * Get the sabreClass
     * @return The sabreClass
     */
    public String getSABREClass() {
        return sabreClass;
    }

	/**
	 * Get the URL for the bean.
	 *
	 * @return The URL value
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Get the fallback URL for the bean.
	 *
	 * @return The URL value
	 */
	public String getFallbackURL() {
		return fallbackURL;
	}

	/**
	 * Alias that reads the same fallbackURL field.
	 */
	public String getFALLBACKURL() {
		return this.getFallbackURL();
	}

	public String getSharedSessionURL() {
		String rval = null;
		// Returns null when there is no session or when the call throws. That exception is dropped
		// without setting lastError.
		if( session != null) {
			try {
				rval = session.getSharedSessionURL();
			} catch (SABREException se) {
			}
		}
		return rval;
	}


	/**
	 * Allows us to know the state of the Bean
	 *
	 * @return The isOpen state
	 */
	public boolean isOpen() {
        // Reports false when there is no session. An error from isClosed() is recorded in
        // lastError and also reads as closed.
        boolean rval = false;
        if (session != null) {
            try {
                rval = !session.isClosed();
            } catch (SABREException ex) {
                setLastError(ex.getMessage());
            }
        }
        return rval;
	}

	
	/**
	 * Open the connection to SABRE
	 */
	public void open() {
        setOpen(true);
	}


	/**
	 * Remove a PropertyChange listener
	 *
	 * @param l The PropertyChangeListener to be removed
	 */
	public synchronized void removePropertyChangeListener( PropertyChangeListener l) {
		changes.removePropertyChangeListener(l);
	}


	/**
	 * Updates the driver. We confirm that the driver is loaded as well.
	 * Any open sessions will be closed if the driver is changed.
	 *
	 * @param d The new driver value
	 */
	public synchronized void setDriver( String d) {
		// The open session is closed before the driver changes. A driver that fails to load is
		// still kept; the failure only reaches lastError.
		if (isOpen()) {
			setOpen(false);
		}

		String oldDriver = driver;

		driver = d;
		changes.firePropertyChange("driver", oldDriver, driver);

		if (driver != null && driver.length() > 0) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException ex) {
				setLastError(ex.getMessage());
			}
		}
	}


	/**
	 * Sets the Last Error string property. This method is called by
	 * the connection pool during connection pool events.
	 *
	 * @param str The new lastError value
	 */
	public synchronized void setLastError( String str) {
		lastError = str;
        // The old value is null, so every call fires, even when the same text is repeated.
        changes.firePropertyChange("lastError", null, lastError);
	}


	/**
	 * Sets the last internal broadcast property. This method is called by
	 * the connection pool during connection pool events.
	 *
	 * @param str The new lastInternalBroadcast value
	 */
	public synchronized void setLastInternalBroadcast( String str) {
		lastInternalBroadcast = str;
        changes.firePropertyChange("lastInternalBroadcast", null, lastInternalBroadcast);
	}


	/**
	 * Set the Line, IATA, and TA combination for this session.
	 *
	 * @param ta	The new lineIaTa value
	 */
	public synchronized void setLineIaTa( com.zendanix.jsapi.LineIaTa ta) {
        // A null argument always proceeds, closing the bean and clearing sabreClass. An equal
        // non-null value changes nothing. lineIaTa and sabreClass are mutually exclusive.
        if (ta == null || !ta.equals(lineIaTa)) {
            LineIaTa oldTa = lineIaTa;
            String oldClass = sabreClass;

            if (isOpen()) {
                setOpen(false);
            }

            lineIaTa = ta;
            sabreClass = "";
            changes.firePropertyChange("lineIaTa", oldTa, lineIaTa);
            changes.firePropertyChange("SABREClass", oldClass, sabreClass);
       }
    }

   
	/**
	 * Set the Line/IA/TA currently in use and notify listeners.
	 *
	 * @param ta The Line/IA/TA in use, or null when none
	 */
	private synchronized void setLineIaTaInUse( com.zendanix.jsapi.LineIaTa ta) {
        LineIaTa oldTa = lineIaTaInUse;
		lineIaTaInUse = ta;
        changes.firePropertyChange("lineIaTaInUse", oldTa, lineIaTaInUse);
	}


	/**
	 * Sets the connection open property.  Before opening the connection, we
     * establish the connection object, and we keep a handle to this object until
     * someone calls setOpen( false).  If setOpen( true) is called again, we will
     * not set up a new connection.
	 *
	 * @param b		The new open value
	 */
	public synchronized void setOpen( boolean b) {

		// At design time, opening and closing do nothing, so a builder tool never connects.
		if ( Beans.isDesignTime()) {
            return;
		} else if( b) { // open
            if(!isOpen()){
				try {
					if (driver != null && driver.length() > 0) {
						Class.forName(driver);
					}

					// The config path is used only for this exact driver class name. Its session
					// is kept only if isOpen() then reports true.
					if( 
								driver != null 
						&& 	driver.equals("com.zendanix.jsapi.sabserv.SABSERVDriver")
						&& 	config != null 
					) {
		 				session = 
		 						SABREManager.getSession(
		 								url
		 								, config
		 							);
					}

					// A null or empty fallbackURL skips this branch. Precedence
					// is lineIaTa, then sabreClass, then the URL alone; that last call ignores
					// fallbackURL.
					if (!isOpen() && fallbackURL != null && fallbackURL.length() > 0) {
						if (lineIaTa != null) {
							session = SABREManager.getSession(
								url, fallbackURL, lineIaTa);
						} else {
							if (sabreClass != null && sabreClass.length() > 0) {
								session =SABREManager.getSession(
									url, fallbackURL, sabreClass);
			             	} else {
								session = 
		 						SABREManager.getSession(
		 									url
		 								);
			             	}
						}
					}

					// This is the last attempt, without a fallback. Same precedence as above;
					// config is used only when neither lineIaTa nor sabreClass is set.
					if (!isOpen()) {
						if (lineIaTa != null) {
							session = SABREManager.getSession(
									url, lineIaTa);
						} else {
			    			if (sabreClass != null && sabreClass.length() > 0) {
								session = SABREManager.getSession(
									url, sabreClass);
			    			} else {
				    			if (config != null) {
									session = 
			 						SABREManager.getSession(
			 									url, config
			 								);
				    			} else {
									session = 
			 						SABREManager.getSession(
			 									url
			 								);
				    			}
			    			}
						}
					}

        			// If we get here, we're in good shape
                    session.addSABREListener( sessionAdapter);
                    // Set Line/IA/TA in use and Generate property change event
   					setLineIaTaInUse(session.getLineIaTa());
                    // Listeners see open=true only after the adapter is attached and lineIaTaInUse
                    // is set.
                    changes.firePropertyChange("open", Boolean.FALSE, Boolean.TRUE);

				} catch ( ClassNotFoundException ex) {
					setLastError(ex.getMessage());
				} catch (SABREException ex) {
					setLastError(ex.getMessage());
				}
            }
		} else /* false */ {
            if (isOpen()) {
                // The adapter is removed first, so events raised while closing do not reach it.
                session.removeSABREListener(sessionAdapter);
                try {
                    session.close();
                } catch (SABREException ex) {
                  	setLastError(ex.getMessage());
                }
                // The session is cleared even when close() threw, so the bean always ends up
                // closed.
                session = null;
                locked = false;
                setLineIaTaInUse(null);
				changes.firePropertyChange("open", Boolean.TRUE, Boolean.FALSE);
			}
        }
	}


	/**
	 * Set the Outgoing Message
	 *
	 * @param msg The Message to be sent
	 */
	public synchronized void setOutgoingMessage( com.zendanix.jsapi.Message msg) {
		// A null message or a closed session is reported only through lastError; nothing is
		// thrown.
		if (msg != null) {
	        if (isOpen()) {
            	try {
            	    session.send(msg);
           		} catch (SABREException ex) {
               		setLastError(ex.getMessage());
             	}
          	} else {
				setLastError(resource.getString("SEND_FAIL_SESS_CLOSED"));
            }
        } else {
			setLastError(resource.getString("OUT_MSG_NOT_NULL"));
		}
	}


	/**
	 * Set the SABREClass
	 *
	 * @param str The new SABREClass
	 */
	public synchronized void setSABREClass( String str) {
        // Null becomes "". The bean is closed even when the class is unchanged.
        if (str == null) str = "";
		if( isOpen()) {
			setOpen( false);
		}
   
        String oldClass = sabreClass;
        sabreClass = str;

        LineIaTa oldTa = lineIaTa;
 		// Setting a class always clears lineIaTa, even when the class is empty.
 		lineIaTa = null;
        changes.firePropertyChange("SABREClass", oldClass, sabreClass);
        changes.firePropertyChange("lineIaTa", oldTa, lineIaTa);
	}
    

	/**
	 * Set the URL for the bean.
	 * If open when this method is executed, we will force the connection closed.
	 *
	 * @param str The new URL value
	 */
	public synchronized void setURL( String str) {
        // Null becomes "". Unlike setLineIaTa, this closes an open session even when the URL is
        // unchanged.
        if (str == null) str = "";

		if( isOpen()) {
			setOpen( false);
		}

        String oldURL = url;
		url = str;
        changes.firePropertyChange("URL", oldURL, url);
	}


	/**
	 * Set the fallback URL for the bean.
	 * If open when this method is executed, we will force the connection closed.
	 *
	 * @param str The new fallbackURL value
	 */
	public synchronized void setFallbackURL( String str) {
        if (str == null) str = "";

		if( isOpen()) {
			setOpen( false);
		}

        String oldURL = fallbackURL;
		fallbackURL = str;
        changes.firePropertyChange("fallbackURL", oldURL, fallbackURL);
	}

	/**
	 * Alias that writes the same fallbackURL field through setFallbackURL.
	 */
	public synchronized void setFALLBACKURL( String str) {
		this.setFallbackURL(str);
	}

    /**
     * Config is assigned before closing. Closing does not read config, so the order has no effect.
     */
    public void setConfig( Properties cfg ){
        Properties oldCfg = config;
         config = cfg;
         if( isOpen() ) setOpen( false );
         changes.firePropertyChange("config", oldCfg, config);
    }

    public Properties getConfig() {
		return config;
	}

	/**
	 * Sets this session LOCKED or UNLOCKED depending upon the input.
	 */
	public void setLocked(boolean flag) {
		// Without a session, only lastError is set and no "Lock" event fires.
		if( session == null) {
			setLastError( resource.getString("NO_SESSION"));			
			return;
		}
		boolean prevLock = locked;
		if( flag) {
			// signal the driver to lock.
			try {
				// If lock() throws, locked keeps its previous value.
				locked = session.lock();
				if( !locked) setLastError( resource.getString("UNABLE_TO_LOCK"));			
			} catch (SABREException e) {
				setLastError( e.getMessage());			
			}
			// The event reaches listeners only when the state changed, because
			// PropertyChangeSupport drops equal non-null old and new values.
			changes.firePropertyChange("Lock", new Boolean( prevLock), new Boolean( locked));
		} else { // unlock
			try {
				// locked is cleared only when unlock() succeeds.
				session.unlock();
				locked = false;
			} catch (SABREException ex) {
				setLastError(ex.getMessage());
			}
			changes.firePropertyChange("Lock", new Boolean( prevLock), new Boolean( locked));
		}
	} // setLocked()


	/**
	 * Same as setLocked. Preferred property set/get accessor names
	 * @param flag A boolean specifying lock or unlock.
	 */
	public void setLock(boolean flag) {
		this.setLocked(flag);
	}


	/**
	 * Returns true if this SABRESession is locked. False otherwise.
	 */
	public boolean isLocked() {
		return locked;	
	}


	/**
	 * Returns a String representation of this bean (e.g., for debugging).
	 */
	public String toString() 
	{
		return 
                this.getClass().getName() 
                + "[driver=" + this.driver
                + ",url=" + this.url
                + ",fallbackURL=" + this.fallbackURL
                + ",sabreClass=" + this.sabreClass
                + ",lineIaTa=" + this.lineIaTa
                + ",config=" + this.config
                + ",lineIaTaInUse=" + this.lineIaTaInUse
                + ",locked=" + this.locked
                + ",lastError=" + this.lastError
                + ",lastInternalBroadcast=" + this.lastInternalBroadcast
                + "]";
	}


	private void readObject(ObjectInputStream s)
		throws ClassNotFoundException, IOException {
	
		// Transient fields come back as defaults, not their initializers. session is null (so the
		// bean starts closed), locked is false, and lineIaTaInUse and lastInternalBroadcast are
		// null rather than "". The lines below rebuild the rest.
		s.defaultReadObject();
		// Initialize the transient variables:
        this.changes = new PropertyChangeSupport(this);
        this.sessionAdapter = new SessionAdapter();
        this.inMessage = new Message();
        this.lastError = "";
	}
	
	
	private void writeObject(ObjectOutputStream s)
		throws IOException {
		// Only the default form is written, so transient state never reaches the stream.
		s.defaultWriteObject();
	}
	
	 
} // end of SABRESession class definition
