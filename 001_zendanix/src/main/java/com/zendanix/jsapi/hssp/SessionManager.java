/*
 * Keeps a process-wide registry of HSSP sessions and decides, when a connection is requested,
 * whether to reuse a registered session or create and register a new one. sessions maps each key
 * to a session, where a key is either the Integer session ID or an uppercase string built from URL
 * properties; sessionsIndex maps each session back to all its keys so it can be removed or rekeyed
 * as a whole. Incoming headers reach their session by ID through dispatch. Session IDs come from a
 * counter seeded from the clock, lock IDs from a SecureRandom.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.URLFormat;

import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

class SessionManager {
    // DATA
    private static Hashtable sessions = new Hashtable();
    /**
     * Session to a Vector of its keys, whose first element is its Integer session ID when the
     * entry is created by addSession.
     */
    private static Hashtable sessionsIndex = new Hashtable();
    /**
     * Incremented under the class monitor; it wraps past Integer.MAX_VALUE into negatives, which
     * are accepted except -1.
     */
    private static int nextSessionID;
    private static Random lockIDGenerator;
    private static boolean isInitialized = false;
    // ----------------------------------------------------------------------
    // CONSTRUCTORS
    // ----------------------------------------------------------------------
    static {
        initialize();
    }
    private static void initialize() {
        // The static initializer runs this first, so the calls from createSession and
        // generateLockID return at once.
        if ( isInitialized )
            return;
        isInitialized = true;
        // Seeded from the low 32 bits of the current time in milliseconds, so IDs differ between
        // runs.
        nextSessionID = (int)(System.currentTimeMillis() & 0xFFFFFFFFL);
        lockIDGenerator = new SecureRandom();
    }
    private SessionManager() {}
    // ----------------------------------------------------------------------
    // STATIC METHODS
    // ----------------------------------------------------------------------
    static HSSPSession createSession(Properties urlProps)
        throws SABREException {
        initialize();
        
        // urlProps must carry Boolean values for revivesession and, when reviving,
        // reviveignorelockid; the lock ID is blanked only when both are true.
        boolean reviveSession = ((Boolean 
            ) urlProps.get("revivesession")).booleanValue();
        
        boolean ignoreLockID = (reviveSession)
                ?((Boolean 
                    ) urlProps.get("reviveignorelockid")).booleanValue()
                :false;
        String lockID = (ignoreLockID) 
            ?""
            :urlProps.getProperty("lockid");
        HSSPSession session = null;

        // A registered session is looked up only when the lock ID is ignored or a lockid property
        // is present; otherwise a new session is made.
        if ( ignoreLockID
             || (!ignoreLockID && lockID != null)) {
            // The key comes from urlProps in the same format that addSession(session, ...)
            // registers.
            session = findSession(createKey(urlProps, reviveSession, ignoreLockID));
            if ( session != null ) {
                // Found while another thread closes it: wait for that close. A session it closed
                // has left the manager with its host table cleared, so a new one is made instead.
                synchronized ( session ) {
                    if ( session.isClosed() )
                        session = null;
                }
            }
            // A reused session gets keep-alive re-registered, stale responses and SABRE listeners
            // dropped on request, and its URL refreshed from the new properties.
            if ( session != null ) {
                // re-register for keep-alive
                if(session.isKeepAliveEnabled()){
                    session.registerForKeepAlive();
                }
                
                // reusing the session: clear its response queue if requested
                if(session.isClearResponseMessageQueueEnabled() && !session.isMessageQueueEmpty()){
                    session.clearResponseMessageQueue();
                    if (Log.isDebugEnabled()) {
                        try {
                        Log.debug(session.getLineIaTa().toString()+" "+
                                HSSPDriver.getResourceString("PAYLOAD_CLEARED") +" | "+session.isMessageQueueEmpty());
                        }catch ( SABREException s ) {}
                        // ignore failures while logging
                    }
                }
                
                
                // remove the SABRE listeners if requested
                if(session.isRemoveSABREListenersEnabled()){
                    if(session.hasSABREListeners()){
                        session.removeSABREListeners();
                    }
                }
                
                session.refreshUrl(urlProps);
            }
        }

        if ( session == null ) {
            int sessionID = 0;
            // A caller-supplied ID, as String or Integer, is taken out of the properties before
            // they reach the session; an unparsable value leaves 0, which triggers generation.
            Object oldSessionIDObj = urlProps.remove("sessionid");
            if ( oldSessionIDObj != null ) {
                try {
                    if ( oldSessionIDObj instanceof String )
                        sessionID = Integer.valueOf((String)oldSessionIDObj).intValue();
                    else if ( oldSessionIDObj instanceof Integer )
                        sessionID = ((Integer)oldSessionIDObj).intValue();
                } catch ( Exception ex ) {}
            }
            if ( sessionID == 0 ) {
                int count = 0;
                // Up to three draws are made while -1 comes up; since each draw moves the counter
                // forward, a -1 is followed by 0.
                do {
                	// Locks on the SessionManager Class object, the same monitor the static
                	// synchronized methods use, so the increment cannot interleave with registry
                	// updates.
                	synchronized(sessionManagerClass == null ? sessionManagerClass = loadClass("com.zendanix.jsapi.hssp.SessionManager") : sessionManagerClass) {
                		sessionID = nextSessionID++;
                	}
                	// -1 is not a valid session ID, so generate another one
                	count++;
                	
                } while ( sessionID == -1 && count <= 2);
                if ( sessionID == -1)
                    throw new SABREException("SessionID can not be created");
            }
            session = new HSSPSession(urlProps, sessionID);
            // A new session is registered here only under its Integer ID; string keys come later
            // through addSession(session, ...) or updateSession.
            addSession(new Integer(sessionID), session);
        }
        Boolean fDeferConnect = ((Boolean)urlProps.get("deferconnect"));
        boolean deferConnect = fDeferConnect != null ? fDeferConnect.booleanValue() : false;
        // Unless deferconnect is true the session connects now; on failure it is dropped from the
        // registry, new or reused, before the exception propagates.
        if ( ! deferConnect ) {
            try {
                session.connect();
            } catch ( SABREException sabree ) {
                removeSession(session);
                throw sabree;
            }
        }
        return session;
    }
    static void dispatch(ConnectionKey connectionKey, SessionHeader header, ByteBuffer payload) {
        int sessionID = header.getSessionID();
        // Routes by the ID in the header's sequence handle option; headers for unknown IDs are
        // dropped.
        HSSPSession session = findSession(new Integer(sessionID));
        if ( session != null )
            session.dispatch(connectionKey, header, payload);
    }
    static void dispatchException( Integer sessionID, SABREException sabree ) {
        HSSPSession session = findSession(sessionID);
        if ( session != null )
            session.dispatchException(sabree);
    }
    static int generateLockID() {
        initialize();
        // Any int, negative ones included.
        return lockIDGenerator.nextInt();
    }
    static void addSession( HSSPSession session, boolean reviveSession, boolean ignoreLockId ) {
        // The string key is built from the session's shared session URL.
        addSession(createKey(session, reviveSession, ignoreLockId), session);
    }
    static synchronized private void addSession(Object key, HSSPSession session) {
        // The first session stored under a key keeps it; a later one with the same key is still
        // indexed under it but not stored.
        if ( ! sessions.containsKey(key) )
            sessions.put(key, session);
        Vector index = (Vector)sessionsIndex.get(session);
        // On first registration the index starts with the Integer ID, so session 42 gives [42],
        // then the key is appended unless already present.
        if ( index == null ) {
            index = new Vector();
            index.add(new Integer(session.getSessionID()));
            sessionsIndex.put(session, index);
        }
        if ( ! index.contains(key) )
            index.add(key);
    }

    static synchronized void updateSession( HSSPSession session, boolean reviveSession, boolean ignoreLockId ) {
    	// With no keys the session is just added; if it already holds newKey nothing changes;
    	// otherwise the first key with the same prefix and host but another tail is swapped for
    	// newKey in both tables, and if none qualifies newKey is not registered.
    	String newKey = createKey(session, reviveSession, ignoreLockId);
    	Vector sessionKeys = (Vector)sessionsIndex.get(session);
    	if( sessionKeys == null || sessionKeys.size()==0 ) {
    		addSession(newKey, session);
    	} else if(!sessionKeys.contains(newKey)){
        	// the key changed: replace the first key with the same prefix and hostname
        	// but a different lniata/lockid
        	for(int i=0; i<sessionKeys.size(); i++) {
        		// An Integer key becomes a string like "42", which has no ':' and so never starts
        		// with the prefix; matchingTALockId returns true and it is skipped.
        		String currentKey = String.valueOf(sessionKeys.get(i));
    			if( !matchingTALockId(currentKey, newKey)) {
    				//remove the old key from the hashmap
    				sessions.remove(currentKey);
    				//remove the key from the session index
    				sessionKeys.remove(i);
    				//add the new key
    		        sessions.put(newKey, session);
    		        sessionKeys.add(newKey);
    		        break;
    			}
        	}
    	}
    }
    private static boolean matchingTALockId(String currentKey, String newKey) {
    	// False only when currentKey shares newKey's prefix and host but ends differently; for
    	// "DEFAULT:H:S:L:K" the prefix is "DEFAULT:H:" and the tail "S:L:K", so "DEFAULT:H:S:L:X"
    	// gives false and keys for other hosts give true.
    	boolean result = true;
		int fromIndex = newKey.indexOf(":");
		String newPrefixHostname = newKey.substring(0, newKey.indexOf(":", fromIndex+1)+1);
		String newLniataLockid = newKey.substring(newPrefixHostname.length(), newKey.length());
		if( currentKey.startsWith(newPrefixHostname ) ) {
			if( !currentKey.endsWith(newLniataLockid)) {
				result = false;
			}
		}
    	return result;
    }
    
    static synchronized void removeSession(HSSPSession session) {
        Vector index = (Vector)sessionsIndex.get(session);
        if ( index != null ) {
            // Every indexed key is removed; a session with no index is removed by its ID alone.
            for ( int i = 0; i < index.size(); i++ )
                sessions.remove(index.get(i));
            sessionsIndex.remove(session);
        } else {
            sessions.remove(new Integer(session.getSessionID()));
        }
    }
    static int getKeyCount() {
        return sessions.size();
    }
    /**
     * keySet and values are live views of the Hashtable, not copies.
     */
    static Set getKeys() {
        return sessions.keySet();
    }
    static Collection getValues() {
        return sessions.values();
    }
    static void clear() {
        // Only sessions is emptied; sessionsIndex keeps its entries.
        sessions.clear();
    }
    // ----------------------------------------------------------------------
    // PRIVATE STATIC METHODS
    // ----------------------------------------------------------------------
    private static HSSPSession findSession(Object key) {
        return (HSSPSession)sessions.get(key);
    }
    private static String createKey(HSSPSession session, boolean reviveSession, boolean ignoreLockId) {
        Properties props = new Properties();
        try {
            // A parse failure leaves props empty, giving "DEFAULT:NULL:NULL:NULL:NULL" when the
            // lock ID is kept.
            props = (Properties)new URLFormat().parseObject(session.getSharedSessionURL());
        } catch ( ParseException pe ) {}
        return createKey(props, reviveSession, ignoreLockId);
    }
    public static String sanitizeLockId(String LockId){
    	// "ab12" gives "0000AB12"; "null" in any case gives "NULL". Inputs longer than 8
    	// characters make substring throw, so createKey calls it only for shorter ones.
    	String retVal="";
		if("NULL".equalsIgnoreCase(LockId)){
			retVal = LockId.toUpperCase();
		}else{
			retVal = "00000000".substring(0, 8-LockId.length())+LockId.toUpperCase();
		}
    	return retVal;
    }
    private static String createKey(Properties props, boolean reviveSession, boolean ignoreLockId) {
        // activehost 0 selects the plain host properties; any other value n selects the "cc" + n +
        // "_" ones and the changechange prefix.
        String activeHost = props.getProperty("activehost", "0").trim();
        String prefix = "0".equals(activeHost) ? "default" : "changechange";
        String hostname = props.getProperty( "0".equals(activeHost) ? 
                "hostname" : "cc" + activeHost + "_hostname");
        String subsubProtocol = props.getProperty("subsubprotocol");
        // String.valueOf turns a missing value into "null", which the final toUpperCase makes
        // "NULL"; a missing lockid is padded through sanitizeLockId and ends as "NULL" as well.
        String lniata = String.valueOf(props.get( "0".equals(activeHost) ? 
                "lniata" : "cc" + activeHost + "_lniata" ));
        String lockidParam = String.valueOf(props.get( "0".equals(activeHost) ? 
                "lockid" : "cc" + activeHost + "_lockid" ));
        if(8>lockidParam.length())
        	// pad short lock IDs to 8 characters
        	lockidParam = sanitizeLockId(lockidParam);
		boolean ignoreLID= reviveSession && ignoreLockId; 
		// With both flags the lock ID is left out and the key ends in ':', so it finds only
		// sessions registered with the same flags.
		String lockid = (ignoreLID) ? "" : lockidParam;
        // activehost 0, hostname h, subsubprotocol s, lniata ab and lockid 12 give
        // "DEFAULT:H:S:AB:00000012".
        return (prefix + ":" + hostname + ":" + subsubProtocol + ":" + lniata + ":" + lockid).toUpperCase();
    }

    /**
     * Filled lazily in createSession and used as the lock around nextSessionID.
     */
    static Class sessionManagerClass;
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // A missing class surfaces as NoClassDefFoundError, an Error that callers need not
            // declare.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
