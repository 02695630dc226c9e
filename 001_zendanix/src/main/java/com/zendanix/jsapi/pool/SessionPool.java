package com.zendanix.jsapi.pool;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.SessionFactory;
import com.zendanix.jsapi.SessionInitializer;
import com.zendanix.jsapi.TimeOutException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * This class provides a simple connection pool implementation.
 * It keeps open a pre-defined number of sessions and initializes them to be
 * ready-to-use.
 * <p>
 * You have to specify the maximum number of sessions you want to have off
 * the SessionPool. You can also configure the following:<br>
 * <ul>
 * <li>Initial number of Sessions</li>
 * <li>A class which allows you to override the initial state of a
 * Session object (i.e. to initialize it with specific PCC). See the
 * {@link com.zendanix.jsapi.SessionInitializer} interface for more information.</li>
 * <li>Sessions maximum time-to-live</li>
 * <li>The maximum inactive time on a Session before it is closed</li>
 * <li>Maximum number of sessions to keep open</li>
 * </ul>
 * <p>
 * By default the pool will open 10 sessions, and will allow a maximum 20.
 * The default check interval is set at 10 minutes and the TTL is not set.
 * The pooling SessionFactory can get a reference to a SessionFactory
 * through JNDI.
 */
public class SessionPool implements SessionFactory, 
                               SessionEventListener, 
                               Serializable, 
                               Referenceable
{
    // SessionFactory object
    private SessionFactory sessionFactory;
    // SessionFactory name in JNDI
    private String sessionFactoryName;
    // SessionInitializer object
    private SessionInitializer initializer;
    // Sessions to open in the beginning
    private int initialSessions = 10;
    // Maximum number of sessions to open
    private int maxSessions = 20;
    // How often (in minutes) to run the check thread
    private int checkInterval = 10;
    // Boolean flag, whether to check for inactive Sessions
    private boolean checkInactive = false;
    // Number Session to open on demand
    private int growBy = 1;
    // Max Session time-to-live in minutes
    private int ttl = 0;
    // Whether to shrink if too many open
    private boolean allowShrink = false;
    // Whether to grow beyond maxSessions when all Sessions are in use
    private boolean allowStretch = true;
    // Stretch Factor
    private int stretchFactor = 0;
    // PooledSession test flag
    private boolean testOnReserve = false;
    
    // Profile (TA Pool) name taken from the shared session URL, used in
    // log messages
    private String taPool = "UNKNOWN";
    
    // PooledSessionFactory object
    private transient PooledSessionFactory pooledSessionFactory;
    // Session initialization list
    private transient List initList;
    // List of Sessions we had issues with
    private transient List errorList;
    
    // Session free list
    private transient List freeList;
    // Session busy list
    private transient List busyList;
    // JVM shutdown hook
    private transient Thread shutdownTask;
    // Session initialization thread
    private transient Thread initThread;
    // Session check timer thread
    private transient Timer sessionCheckTimer;
    // Session Check task
    private transient TimerTask sessionCheckTask;
    // Maximum number of Sessions in use (stats)
    private transient volatile int maxSessionsInUse;
    // Number of sessions in the pool
    private transient volatile int size;
    // Guards every increment and decrement of size (close() only resets it to 0)
    private static final Object SIZE_LOCK = new Object();
    // Flag indicating if the pool is in the process of being closed
    private transient volatile boolean isClosing;
    
    // Session check interval in milliseconds (five minutes)
    public static final long SESSION_CHECK_INTERVAL = 5 * 60 * 1000;

    /**
     * These class objects are resolved on first use and then reused.
     */
    static Class runtimeClass;
    static Class threadClass;
    static Class objectFactoryClass;


    /**
     * Creates an instance. Registers the SessionPool implementation as a shutdown hook in
     * the JVM (to close itself if the JVM is being shut down.) You can obtain SABRE<sup>TM</sup>
     * Session objects by calling the getSession() method.
     *
     * @throws SABREException When an error occurs during initialization of the instance
     */
    public SessionPool() throws SABREException
    {
        // The reflective lookup makes sure Runtime has addShutdownHook before it is called. If it
        // is absent, NoSuchMethodException is swallowed and no hook is registered, so shutdownTask
        // stays null, which close() allows for.
        try {
            (runtimeClass == null ? (runtimeClass = classForName("java.lang.Runtime")) : runtimeClass).getMethod("addShutdownHook", (threadClass == null ? (threadClass = classForName("java.lang.Thread")) : threadClass));
            shutdownTask = new ShutdownTask(this);
            // The hook holds a strong reference to this pool until close() removes it, so a pool
            // that is never closed stays reachable until the JVM exits.
            Runtime.getRuntime().addShutdownHook(shutdownTask);
        }   
        catch(NoSuchMethodException nsme) {}
    }
    
    /**
     * Acquires an open connection to the SABRE<sup>TM</sup> Travel Network. If
     * no Session objects are available in the pool, the method blocks for a maximum of
     * {@link com.zendanix.jsapi.SABREManager#getConnectTimeout() } milliseconds while
     * additional ones are created. When finished creating Session objects,
     * it sets their state to reserved and return it to the caller.
     * @throws TimeOutException if no Session can not be obtained before the timeout
     * @throws SABREException 
     */
    @Override
    public Session getSession() throws SABREException
    {      
        // -1 selects SABREManager.getConnectTimeout() as the timeout.
        return getSession(-1);
    }

    /**
     * Acquires an open connection to the SABRE<sup>TM</sup> Travel Network within a timeout.
     * If no Session objects are available in the pool, the method blocks for
     * at most timeout milliseconds while additional ones are created. When
     * finished creating Session objects, it sets their state to reserved
     * and returns it to the caller.
     *
     * @param timeout - Milliseconds to wait for Sessions to be available (-1 
     *      = use SABREManager.getConnectTimeout().
     * @throws TimeOutException if no Session can not be obtained before the timeout
     * @throws SABREException 
     */
    @Override
    public Session getSession(long timeout) throws SABREException
    {
        Session rval = null;
        
        // Get default connect timeout value
        if (timeout == -1) {
            timeout = SABREManager.getConnectTimeout();
        }
        
        // The deadline is fixed before checkInit, so first-time initialization counts against the
        // timeout. For example, a 30000 ms timeout with a 5000 ms initialization leaves 25000 ms
        // to wait for a free session.
        long endTime = System.currentTimeMillis() + timeout;
        
        // Initialize if not initialized already
        checkInit();

        PooledSession pooledSession = null;

        while (rval == null) {
            // The deadline is checked on every pass that holds no session, including after a failed
            // test or a wait; a session taken after the wait is used even when the deadline has
            // passed meanwhile. The comparison is strictly greater-than, so a wait that ends exactly
            // at endTime gets one more pass.
            if (pooledSession == null && System.currentTimeMillis() > endTime) {
                throw new TimeOutException();
            }

            try {
                // Get the first PooledSession in the free list
                if (pooledSession == null) {
                    // Removing from an empty list throws IndexOutOfBoundsException, and the catch
                    // below treats that as the signal to grow the pool. pooledSession may already
                    // hold a session taken after the wait, which is why this only runs when it is
                    // null.
                    pooledSession = (PooledSession)freeList.remove(0);
                }
                boolean fValid = false;

                // Test the Session if flag is on
                if (testOnReserve && initializer != null) {
                    try {
                        // A session that needs initialization is sent back through the init list
                        // instead of being returned. The loop then keeps looking, and size does
                        // not change.
                        if (initializer.sessionNeedsInitialization(pooledSession.getSession())) {
                            synchronized (initList) {
                                // Add the PooledSession to the initialization
                                // list so it can be set to the original state
                                initList.add(pooledSession);
                                initList.notify();
                            }
                            pooledSession = null;
                        }
                        else {
                            fValid = true;
                        }
                    }
                    catch (SABREException se) {
                        // This Session sent an exception
                        synchronized (SIZE_LOCK) { --size; }
                        Log.error(taPool + "An error occurred while testing a reserved " + "Session.", se);
    
                        // Remove self as a SessionEvent Listener
                        pooledSession.removeSessionEventListener(this);
    
                        try {
                            pooledSession.close();
                        }
                        catch (SABREException sExcp) {
                            // we don't care if it fails
                        }
                        pooledSession = null;
                        
                        if (Log.isInfoEnabled()) {
                            Log.info(taPool + ": Sessions in pool: " + size);
                        }        

                    }
                }
                else {
                    fValid = true;
                }

                // The session must be in busyList before it is handed out. sessionClosed and
                // sessionErrorOccurred recognise a reserved session only by finding it there.
                if (fValid) {
                    // Add the PooledSession to busy list
                    busyList.add(pooledSession);
    
                    // Return the Session
                    rval = pooledSession.getSession();
                }
            }
            catch (IndexOutOfBoundsException e) {
                // No Session available, see if we can get a new one
                // Synchronize to prevent an incident where we run out of 
                // connections because 2 threads make a new PooledSession 
                // thinking they both have room to grow.
                synchronized (this) {
                    // The number of sessions left before maxSessions is reached
                    int availableSpace = maxSessions - size;
                    // Don't overshoot maxSessions
                    int adjustedGrowBy = allowStretch || growBy <= availableSpace ? growBy : availableSpace;
                    
                    if (Log.isDebugEnabled()) {
                            Log.debug(taPool + ": Adjusted Grow By: " + adjustedGrowBy);
                    }
                    
                    // adjustedGrowBy is capped only when stretching is off. For example, with
                    // maxSessions 20, size 19 and growBy 3, it is 1 without stretch and 3 with it.
                    // With stretch off and size at or above maxSessions it is 0 or less, so
                    // nothing is added. A stretchFactor of 0 or less puts no ceiling on
                    // stretching. Otherwise growth stops once size exceeds maxSessions *
                    // stretchFactor. The check uses size before adding, so with a limit of 40,
                    // size 40 and growBy 3, the pool reaches 43.
                    if (adjustedGrowBy > 0 && 
                            (stretchFactor <= 0 || size <= maxSessions * stretchFactor)) {
                        // Add new Sessions according to the growBy property
                        for (int i = 0; i < adjustedGrowBy; ++i) {
                            if (Log.isDebugEnabled()) {
                                Log.debug(taPool + ": getSession creating new " + "pooled session.");
                            }
                            // Get a new PooledSession from the factory
                            pooledSession = pooledSessionFactory.getPooledSession();
                            // Add self as a SessionEventListener
                            pooledSession.addSessionEventListener(this);
                            // Set the PooledSession into the init list
                            initList.add(pooledSession);
                            // The new PooledSession is not reserved here
                            pooledSession = null;
                            // size counts a session from the moment it enters initList, before it
                            // is initialized. InitWorker takes it back out if initialization
                            // fails.
                            synchronized (SIZE_LOCK) { ++size; }
                        }
    
                        // New sessions reach freeList only through InitTask and InitWorker, so the
                        // init thread has to be woken here.
                        synchronized (initList) {
                            initList.notify();
                        }
                        
                        if (Log.isInfoEnabled()) {
                            Log.info(taPool + ": Sessions in pool: " + size);
                        }        
                   
                    }
    
                    synchronized (freeList) {
                        long now = System.currentTimeMillis();
                        // If the deadline has already passed, waiting is skipped and the next pass
                        // throws TimeOutException.
                        if (now < endTime) {
                            try {
                                // Wait until a PooledSession is added to the free
                                // list or the timeout expires, unless one was added since the
                                // remove above failed
                                if (freeList.isEmpty())
                                    freeList.wait(endTime - now);
                                // The wait ends on a notify from InitWorker or SessionCheckTask,
                                // or on timeout. A session taken here is carried into the next
                                // pass, where the null check keeps it. The
                                // IndexOutOfBoundsException catch covers another thread emptying
                                // the list between isEmpty and remove.
                                if (!freeList.isEmpty()) {
                                    pooledSession = (PooledSession)freeList.remove(0);
                                }
                            }
                            catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                throw new SABREException("Interrupted while waiting for a free Session.", ie);
                            }
                            catch (IndexOutOfBoundsException be) { // Free list empty
                            }
                        }
                    }
                }
            }
        }

        // Print some stats
        if (Log.isInfoEnabled()) {
            // The peak-usage statistic is only updated while info logging is enabled.
            int busySize = busyList.size();
            if (busySize > maxSessionsInUse) {
                maxSessionsInUse = busySize;
                Log.info(taPool + ": Maximum sessions in use: " + maxSessionsInUse);
            }
        }

        return rval;
    }

    /**
     * Get the currently to be used SessionInitializer object.
     */
    public SessionInitializer getSessionInitializer() throws SABREException
    {
        return this.initializer;
    }

	/**
	 * Sets the SessionInitializer for all future Session opened through
	 * this factory.
	 *
	 *  @param initializer SessionInitializer instance that will override the
	 *         state on future PooledSession objects.
	 */
    public synchronized void setSessionInitializer(SessionInitializer initializer) 
        throws SABREException
    {
        this.initializer = initializer;
    }

    /**
     * A SessionEvent has been fired to indicate the closing of a Session.
     * A Session released from the busy list is put back in the free list (the
     * init list if the initializer says it needs initialization) unless its
     * time-to-live has expired; a Session in the error list
     * is closed.
     */
    @Override
    public void sessionClosed(SessionEvent se)
    {
        PooledSession pooledSession = (PooledSession)se.getSource();
        
        // Close the session if we can't use it for a valid reason,
        // otherwise put it back in the initList
        String strClose = null;
       
        // Requeue the session if it was found in the busyList
        if (busyList.remove(pooledSession)) {
            // Calculate maximum time-to-live
            long created = pooledSession.getCreateTimeMillis();
            // For example, ttl 30 puts expiration 1,800,000 ms after creation. A ttl of 0 or less
            // never expires a session.
            long expiration = created + (ttl * 60 * 1000L);

            // Cancel if we have exceeded the maximum configured time-to-live on
            // this Session
            if (ttl > 0 && expiration <= System.currentTimeMillis()) {
                // This session has expired, close it
                strClose = "Session expired";
            }
            else {
                // A returned session goes through InitTask, so that InitWorker resets its state,
                // only when the initializer says it needs it; otherwise it is free again at once.
                try {
                    if (initializer != null && initializer.sessionNeedsInitialization(pooledSession.getSession())) {
                        synchronized (initList) {
                            initList.add(pooledSession);
                            initList.notify();
                        }
                    }
                    else {
                        synchronized (freeList) {
                            freeList.add(pooledSession);
                            freeList.notify();
                        }
                    }
                }
                catch (SABREException sExcp) {
                    strClose = "Session failed the initialization check.";
                }
            }
         }
        else if (errorList.contains(pooledSession)) {
            // Remove the session from the error list
            errorList.remove(pooledSession);
            
            // The error list contained the session,  We need to close it
            strClose = "Session encountered errors.";
        }

        // Only expired sessions and sessions from errorList are closed here. A session found in
        // neither busyList nor errorList is left alone.
        if (strClose != null) {
            // Decrease the available Session count
            synchronized (SIZE_LOCK) { --size; }
            
            if (Log.isDebugEnabled()) {
                Log.debug(taPool + ": Closing a Session on release to pool: " 
                        + strClose);
            }
            
            // Remove self as a SessionEvent Listener
            pooledSession.removeSessionEventListener(this);
       
            try {
                pooledSession.close();
            }
            catch (SABREException sExcp) {  
                // we don't care if it fails
            }

            if (Log.isInfoEnabled()) {
                Log.info(taPool + ": Sessions in pool: " + size);
            }        
        }
    }

    /**
     * A SessionEvent has been fired to indicate an error has been detected
     * on the Session. A Session in use is moved to the error list so it is
     * closed when released; any other Session is closed right away.
     */
    @Override
    public synchronized void sessionErrorOccurred(SessionEvent sevt)
    {
        // Errors are handled under the pool lock, the same lock that guards growth in getSession
        // and checkInit.
        PooledSession pooledSession = (PooledSession)sevt.getSource();

        // Check if it was based on an error
        boolean fKeep = false;

        // Look for the PooledSession in the busy list
        if (busyList.remove(pooledSession)) {
            // A session reserved by a caller is not closed while it is in use. It is parked in
            // errorList, and sessionClosed closes it when it is released.
            fKeep = true;
        }
        // Look in free list
        else if (freeList.contains(pooledSession)) {
            freeList.remove(pooledSession);
        }
        // Look in initList
        else if (initList.contains(pooledSession)) {
            initList.remove(pooledSession);
        }

        if (fKeep) {
            // Check if it already in the error list
            if (!errorList.contains(pooledSession)) {
                // Switch to the error state
                errorList.add(pooledSession);
            }
        }
        else {
            // Decrease the size
            synchronized (SIZE_LOCK) { --size; }
            // Remove self as a session event handler
            pooledSession.removeSessionEventListener(this);
            // Close the session
            try {
                pooledSession.close();
            }
            catch (SABREException se) {
            }

            if (Log.isInfoEnabled()) {
                Log.info(taPool + ": Sessions in pool: " + size);
            }        

        }
    }

    /*
     * @see javax.naming.Referenceable#getReference()
     */
    public synchronized Reference getReference() throws NamingException
    {
        Reference rval = null;  
     
        // The reference names com.zendanix.jsapi.util.ObjectFactory as the factory that rebuilds this
        // pool from the stored addresses.
        String str = (objectFactoryClass == null ? (objectFactoryClass = classForName("com.zendanix.jsapi.util.ObjectFactory")) : objectFactoryClass).getName();
        rval = new Reference("com.zendanix.jsapi.SessionFactory", str, null);

        // Save the name if we have it
        if (sessionFactoryName != null) {
            rval.add(new StringRefAddr("sessionFactoryName", sessionFactoryName));
        }
        // or save the object, if not the name
        else if (sessionFactory != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(sessionFactory);
                oos.flush();
                oos.close();
                rval.add(new BinaryRefAddr("sessionFactory", baos.toByteArray()));
            }
            catch (IOException ioe) {
                // Failing to serialize the factory makes getReference fail. Failing to serialize
                // the initializer, further down, is only logged, and the reference is returned
                // without it.
                NamingException ne = new NamingException("Cannot serialize the sessionFactory field.");
                ne.setRootCause(ioe);
                throw ne;
            }
        }

        // Every setting is stored as a string address, so whatever rebuilds the pool has to parse
        // these values back.
        rval.add(new StringRefAddr("initialSessions", Integer.toString(initialSessions)));
        rval.add(new StringRefAddr("maxSessions", Integer.toString(maxSessions)));
        rval.add(new StringRefAddr("checkInterval", Integer.toString(checkInterval)));
        rval.add(new StringRefAddr("checkInactive", new Boolean(checkInactive).toString()));
        rval.add(new StringRefAddr("growBy", Integer.toString(growBy)));
        rval.add(new StringRefAddr("ttl", Integer.toString(ttl)));
        rval.add(new StringRefAddr("allowShrink", new Boolean(allowShrink).toString()));
        rval.add(new StringRefAddr("allowStretch", new Boolean(allowStretch).toString()));
        rval.add(new StringRefAddr("stretchFactor", Integer.toString(stretchFactor)));
        rval.add(new StringRefAddr("testOnReserve", new Boolean(testOnReserve).toString()));

        if (initializer != null) {
            try {
                // Turn the initializer to a byte array
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(initializer);
                oos.flush();
                oos.close();
                byte[] initializerBytes = baos.toByteArray();

                // Add it to our reference
                rval.add(new BinaryRefAddr("initializer", initializerBytes));
            }
            catch (IOException ioe) {
                Log.error(taPool + ": Cannot serialize initializer field: " + initializer, ioe);
            }
        }

        return rval;
    }
    
    /**
     * Closes the SessionPool and clears the references. 
     */
    @SuppressWarnings("unchecked")
    public synchronized void close() throws SABREException
    {
        // A pool that was never initialized, or is already closing, is left as it is. This also
        // makes repeated close() calls harmless.
        if (pooledSessionFactory == null || isClosing) {
            return;
        }
        
        // Set to true
        isClosing = true;
        
        SABREException exception = null;

        // Clear the shutdown hook
        if (shutdownTask != null) {
             Runtime.getRuntime().removeShutdownHook(shutdownTask);
        }
        
        // Cancel the timer thread
        if (sessionCheckTimer != null) {
            sessionCheckTimer.cancel();
        }

        // Stop the initialization thread
        synchronized (initList) {
            // InitTask loops only while it is the thread stored in initThread, so nulling it tells
            // the task to stop. On exit the task notifies initList, which ends this wait early;
            // otherwise the wait gives up after 10 seconds.
            initThread = null;
            initList.notify();
            
            try {
                // Yield and wait up to 10 seconds for the thread to finish 
                // initializing sessions so it doesn't reinit a session that 
                // we logout below.
                initList.wait(1000 * 10);
            }
            catch (InterruptedException ie) {
            }
        }

        // Close the Sessions that are waiting for initialization
        while (!initList.isEmpty()) {
            // Sessions still in initList have not been handed to an InitWorker, so they can be
            // closed directly.
            PooledSession pooledSession = (PooledSession)initList.remove(0);
            pooledSession.removeSessionEventListener(this);
            
            try {
                pooledSession.close();
            }
            catch (SABREException se) {
                Log.error(taPool + ": Failed to close a session in the SessionPool.", se);
                // Only the first failure is rethrown once all lists are emptied. Later ones are
                // only logged.
                if (exception == null) {
                    exception = se;
                }
            }
        }
    
        // Close the Sessions that are already free and ready to use
        while (!freeList.isEmpty()) {
            PooledSession pooledSession = (PooledSession)freeList.remove(0);
            pooledSession.removeSessionEventListener(this);
            
            try {
                pooledSession.close();
            }
            catch (SABREException se) {
                Log.error(taPool + ": Failed to close a session in the SessionPool.", se);
                if (exception == null) {
                    exception = se;
                }
            }
        }

        // Close the Sessions that are currently in use
        while (!busyList.isEmpty()) {
            PooledSession pooledSession = (PooledSession)busyList.remove(0);
            pooledSession.removeSessionEventListener(this);
            
            try {
                pooledSession.close();
            }
            catch (SABREException se) {
                Log.error(taPool + ": Failed to close a session in the SessionPool.", se);
                if (exception == null) {
                    exception = se;
                }
            }
        }
    
        // Close the Sessions that encountered errors
        while (!errorList.isEmpty()) {
            // Failures while closing errored sessions are ignored entirely and never reach the
            // caller.
            PooledSession pooledSession = (PooledSession)errorList.remove(0);
            pooledSession.removeSessionEventListener(this);
            
            try {
                pooledSession.close();
            }
            catch (SABREException sExcp) {
                // ignored
            }
            catch (Exception e) {
                // ignored
            }
        }

        // A null pooledSessionFactory marks the pool as uninitialized, so the next getSession runs
        // checkInit again.
        pooledSessionFactory = null;

        // We only free the sessionFactory if we created it by name
        if (sessionFactoryName != null) {
            sessionFactory = null;
        }

        // Reset the count to initial count
        maxSessionsInUse = 0;
        size = 0;
        
        // Reset to false
        isClosing = false;

        // Throw the first exception that occurred while closing. The pool is closed all the same,
        // so the next getSession starts it again.
        if (exception != null) {
            throw exception;
        }
    }

    // ******************************************************************
    // From here on are methods that enable the properties
    // ******************************************************************

    /**
     *  Return the SessionFactory object.
     */
    public SessionFactory getSessionFactory()
    {
        return sessionFactory;
    }

    /**
     *  Returns the name of the SessionFactory used by the pool.
     */
    public String getSessionFactoryName()
    {
        return sessionFactoryName;
    }

    /**
     * Return the current initial number of sessions configured.
     */
    public int getInitialSessions()
    {
        return initialSessions;
    }

    /**
     * @return Returns the maxSessions.
     */
    public int getMaxSessions()
    {
        return maxSessions;
    }

    /**
     * @return Returns the inactive session check interval.
     */
    public int getCheckInterval()
    {
        return checkInterval;
    }

    /**
     * @return Returns the checkInactive flag.
     */
    public boolean getCheckInactive()
    {
        return checkInactive;
    }

    /**
     * Return number of sessions to grow the SessionPool by.
     */
    public int getGrowBy()
    {
        return growBy;
    }

    /**
     * @return Returns the TTL in minutes for each session.
     */
    public int getTTL()
    {
        return ttl;
    }

    /**
     * @return Returns the flag to determines if the SessionPool will 
     *      shrink or not.
     */
    public boolean getAllowShrink()
    {
        return allowShrink;
    }

    /**
     * @return Returns the flag to determines if the SessionPool will 
     *      allow stretching or not.
     */
    public boolean getAllowStretch()
    {
        return allowStretch;
    }

    /**
     * @return Returns the factor that limits how far the SessionPool may
     * stretch beyond maxSessions.
     */
    public int getStretchFactor()
    {
        return stretchFactor;
    }

    /**
     * @return Returns true if pool tests sessions immediately before they're
     *          returned to callers.
     */
    public boolean getTestOnReserve()
    {
        return testOnReserve;
    }

    //***********************************************************************
    //* Properties
    //***********************************************************************
    /**
     * Set the initial SessionFactory for this SessionPool. You must call this
     * if you haven't set the sessionFactoryName property. If both are set,
     * this SessionFactory is used by the pool and the name is stored in
     * the Reference object.
     *
     *  @param sessionFactory The SessionFactory instance to be used
     */
    public synchronized void setSessionFactory(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Name of a SABRE<sup>TM</sup> Travel Network SessionFactory in JNDI.
     * It is looked up when the sessionFactory property is not set. If set,
     * the name of the SessionFactory will be stored in the Reference object.
     *
     *  @param sessionFactoryName The SessionFactory name in JNDI to be used
     */
    public synchronized void setSessionFactoryName(String sessionFactoryName)
    {
        this.sessionFactoryName = sessionFactoryName;
    }

    /**
     * Sets the initial number of the SABRE<sup>TM</sup> Travel Network Session
     * objects to be opened at the SessionPool initialization time.
     *
     * @param initialSessions The number of Sessions to initially keep open in the SessionPool
     */
    public synchronized void setInitialSessions(int initialSessions)
    {
        this.initialSessions = initialSessions;
    }

    /**
     * Sets the maximum number of sessions to be kept open by the pool.
     *
     * @param maxSessions The maximum number of open Sessions in the SessionPool
     */
    public synchronized void setMaxSessions(int maxSessions)
    {
        this.maxSessions = maxSessions;
    }

    /**
     * Sets the number of minutes between session checks, which is also the
     * time before an inactive Session object becomes a candidate for closing.
     * If the property checkInactive is set to true, inactive sessions will be
     * closed after the expiration of this value.
     *
     * @param checkInterval Minutes before closing an inactive Session
     */
    public synchronized void setCheckInterval(int checkInterval)
    {
        this.checkInterval = checkInterval;
    }

    /**
     * Sets whether this session pool should close inactive sessions.
     *
     * @param flag True if you want to close inactive Session, false otherwise.
     */
    public synchronized void setCheckInactive(boolean flag)
    {
        this.checkInactive = flag;
    }

    /**
     *  Sets the number of Sessions to add to the SessionPool it it needs more.
     */
    public synchronized void setGrowBy(int growBy)
    {
        this.growBy = growBy;
    }

    /**
     * Sets the maximum number of minutes before a Session is closed and
     * a new one is taken to replace the old one.
     *
     * @param ttl Maximum Session time-to-live in minutes
     */
    public synchronized void setTTL(int ttl)
    {
        this.ttl = ttl;
    }

    /**
     * Sets whether the SessionPool will shrink (or not) if Session objects come
     * in excess.
     *
     * @param flag
     */
    public synchronized void setAllowShrink(boolean flag)
    {
        allowShrink = flag;
    }

    /**
     * Sets whether the SessionPool will stretch (or not) beyond the configured 
     *  value for maxSessions.  This can be used to temporarily support a spike
     *  in a traffic without changing the configuration.
     *
     * @param flag True if you want to allow stretching, false otherwise.
     */
    public synchronized void setAllowStretch(boolean flag)
    {
        allowStretch = flag;
    }

    /**
     * Sets the maximum stretch factor of SessionPool beyond the configured 
     * value for maxSessions.  This can be used to temporarily support a spike
     * in a traffic without changing the configuration.
     *
     * @param stretchFactor
     */
    public synchronized void setStretchFactor(int stretchFactor)
    {
        this.stretchFactor = stretchFactor;
    }

    /**
     * Sets whether the SessionPool will test a session before it is returned 
     * to a caller to use.  If the session needs initialization it is placed
     * in the init queue and is not returned to the caller; the caller gets
     * another free session or blocks waiting for one.
     *
     * @param flag
     */
    public synchronized void setTestOnReserve(boolean flag)
    {
        this.testOnReserve = flag;
    }

    /**
     * Overriding finalize in order to close the connection before garbage
     * collection for the object.
     * @throws Throwable
     */
    @Override
    protected synchronized void finalize() throws Throwable
    {
        try {
	        // Close the connection before garbage collection
            if (Log.isInfoEnabled()) {
                Log.info(taPool + ": Finalizing a SessionPool.");
            }

            // close() does nothing when the pool is already closed or was never initialized.
            this.close();
        }
        catch (Exception e) {
            Log.error(taPool + ": Unable to close a SessionPool.", e);
        }
    }

    /**
     * Verify the state of the SessionPool before use
     * @throws SABREException 
     */
    @SuppressWarnings("unchecked")
    private synchronized void checkInit() throws SABREException
    {
        // isClosing is true only while a close is running.
        if (isClosing) {
            throw new SABREException("Cannot reinitialize SessionPool " 
                + "until it has been closed successfully.");
        }
            
        if (pooledSessionFactory == null) {
            // Initialize all necessary structures
            busyList = Collections.synchronizedList(new LinkedList());
            errorList = Collections.synchronizedList(new LinkedList());
            freeList = Collections.synchronizedList(new LinkedList());
            initList = Collections.synchronizedList(new LinkedList());
    
            // A factory set directly takes precedence, and JNDI is used only when none is set.
            if (sessionFactory == null) {
                if (sessionFactoryName == null) {
                    throw new SABREException("The sessionFactoryName property is "
                        + "not initialized.");
                }
                // Use the factory in JNDI
                try {
                    Context ctx = new InitialContext();
                    sessionFactory = (SessionFactory)ctx.lookup(sessionFactoryName);     
                }
                catch (NamingException ne) {
                    throw new SABREException(
                        "The sessionFactoryName property is not valid: " + sessionFactoryName, ne);
                }
                catch (ClassCastException cce) {
                    throw new SABREException(
                        "The sessionFactoryName property is not valid: " + sessionFactoryName, cce);
                }
            }
            
            // One extra session is opened only to read the shared session URL for the log prefix,
            // and is closed straight away.
            Session session = sessionFactory.getSession();
            
            // Initialize TA Pool field for logging purposes
            String url = session.getSharedSessionURL();
            if (url != null) {
                final String END_CHAR = ";";
                final String POOL_STR = "pool=";
                final String PROFILE_STR = "profile=";
                int beginIndex = url.indexOf(POOL_STR);
                int beginIndexOffset = POOL_STR.length();

                // "pool=" takes precedence over "profile=". For example, "x;pool=ABC;y" gives
                // "ABC". If no ';' follows the key, taPool keeps its previous value.
                if (beginIndex != -1) {
                    beginIndexOffset = POOL_STR.length();
                } else {
                    beginIndex = url.indexOf(PROFILE_STR);
                    if (beginIndex != -1) {
                        beginIndexOffset = PROFILE_STR.length();
                    }
                }
                if (beginIndex != -1) {
                    int endIndex = url.indexOf(END_CHAR.charAt(0), beginIndex);
    
                    if (endIndex != -1) {
                        taPool = url.substring(beginIndex + beginIndexOffset, endIndex);
                    }
                }
            }
            
            try {
                session.close();
            }
            catch (SABREException se) {
                // we don't care if there is an exception
            }

            pooledSessionFactory = new PooledSessionFactoryImpl(sessionFactory, this);

            if (Log.isInfoEnabled()) {
                Log.info(this.toString());
            }
            
            // If getPooledSession throws, the exception propagates. Sessions already added stay
            // counted in size and are still initialized by the thread started below.
            try {
                // Create a pool of Session objects
                for (int i = 0; i < initialSessions; i++) {
                    if (Log.isDebugEnabled()) {
                        Log.debug(taPool + ": checkInit creating new pooled session.");
                    }
                    PooledSession pooledSession = pooledSessionFactory.getPooledSession();
                    pooledSession.addSessionEventListener(this);
                    initList.add(pooledSession);
                    synchronized (SIZE_LOCK) { ++size; }
                }

                if (Log.isInfoEnabled()) {
                    Log.info(taPool + ": Sessions in pool: " + size);
                }
            }
            finally {
                // Start the Session initialization thread even if an exception
                // occurs above when opening initial Session objects.
                initThread = new Thread(new InitTask(), "SessionPool.InitThread");
                // The init thread and the timer are daemons, so they do not keep the JVM alive.
                initThread.setDaemon(true);
                initThread.start();
                
                // Start the session check task
                sessionCheckTimer = new Timer(true);
                sessionCheckTask = new SessionCheckTask(this);
                // checkInterval is in minutes and is converted with a long factor, so 10 becomes
                // 600,000 ms. Timer rejects a period of 0 or less, so checkInterval must be
                // positive.
                sessionCheckTimer.scheduleAtFixedRate(
                        sessionCheckTask, 
                        checkInterval*60*1000L, 
                        checkInterval*60*1000L);
                
                // Attempt to give above threads a chance to start.
                Thread.yield();
            }
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append(taPool).append(": [");
        sb.append("initialSessions=").append(initialSessions).append(",");
        sb.append("maxSessions=").append(maxSessions).append(",");
        sb.append("checkInterval=").append(checkInterval).append(",");
        sb.append("checkInactive=").append(checkInactive).append(",");
        sb.append("growBy=").append(growBy).append(",");
        sb.append("ttl=").append(ttl).append(",");
        sb.append("allowShrink=").append(allowShrink).append(",");
        sb.append("allowStretch=").append(allowStretch).append(",");
        sb.append("stretchFactor=").append(stretchFactor).append(",");
        sb.append("testOnReserve=").append(testOnReserve).append("]");
        
        return sb.toString();
    }


    /**
     * Thread object whose sole job is to initialize a new
     * PooledSession back to the known state, so it can be returned
     * to the free list.
     */
    class InitTask implements Runnable
    {
        /*
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            // Loop while the thread belongs to the SessionPool
            while (Thread.currentThread() == initThread) {
                // Wait for sessions to initialize
                synchronized (initList) {
                    // The one-second wait bound lets the loop notice a change of initThread even
                    // when no notify arrives.
                    while (Thread.currentThread() == initThread && initList.isEmpty()) {
                        try {
                            initList.wait(1000);
                        }
                        catch (InterruptedException ie) {
                        }
                    }
                }

                // Each session gets its own worker thread, so a slow initialization does not hold
                // up the others. The catch covers a session removed from the list by another
                // thread between isEmpty and remove.
                while (Thread.currentThread() == initThread && !initList.isEmpty()) {
                    try {
                        PooledSession pooledSession = (PooledSession)initList.remove(0);
                        // Start a worker thread to initialize the Session
                        new Thread(new InitWorker(pooledSession)).start();
                    }
                    catch (IndexOutOfBoundsException e) {
                        Log.warn(taPool + ": Failed to remove Session from initList.");
                    }
                }
            }
            
            // This wakes close(), which waits on initList for this thread to finish.
            synchronized (initList) {
                initList.notify();
            }
        }
    }

    /**
     * Worker thread that initializes a PooledSession
     */
    class InitWorker implements Runnable
    {
        PooledSession pooledSession;
        SessionPool sessionPool;

        InitWorker(PooledSession pooledSession)
        {
            this.pooledSession = pooledSession;
            // The worker updates the pool the session reports as its owner: its freeList, its size
            // and its listener registration.
            this.sessionPool = pooledSession.getSessionPool();
        }

        public void run()
        {
            try {
                // Set the session back to good known original state
                if (sessionPool.initializer != null) {
                    initializer.initializeSession(pooledSession.getSession());
                }

                // Add Session to the free session list
                synchronized (sessionPool.freeList) {
                    sessionPool.freeList.add(pooledSession);

                    if (Log.isDebugEnabled()) {
                        Log.debug(taPool + ": Available free Sessions: " + sessionPool.freeList.size());
                    }
                    
                    // Each added session wakes one waiter blocked in getSession.
                    sessionPool.freeList.notify();
                }
            }
            catch (SABREException se) {
                // This Session sent an exception
                synchronized (SIZE_LOCK) { --sessionPool.size; }
                Log.error(taPool + ": An error occurred while initializing a Session.", se);

                // Remove self as a SessionEvent Listener
                pooledSession.removeSessionEventListener(sessionPool);

                try {
                    pooledSession.close();
                }
                catch (SABREException sExcp) {
                    // we don't care if it fails
                }
         
                if (Log.isInfoEnabled()) {
                    Log.info(taPool + ": Sessions in pool: " + size);
                }
            }

        }
    }

    /**
     * Shutdown task used to clean up the sessions when the JVM is stopped.
     */
    static class ShutdownTask extends Thread
    {
        private final SessionPool sessionPool;
        
        ShutdownTask(SessionPool sessionPool)
        {
            super("SessionPool.ShutdownTask");
            this.sessionPool = sessionPool;
        }

        public void run()
        {
            try {
                if (Log.isInfoEnabled()) {
                    Log.info(sessionPool.taPool + ": Executing the SessionPool shutdown hook.");
                }
                // Clear the shutdownHook object to avoid endless shutdown cycles
                sessionPool.shutdownTask = null;
                sessionPool.close();
            }
            catch (Exception e) {
                Log.error(sessionPool.taPool + ": Unable to close a SessionPool.", e);
            }
        }
    }


    /**
     * Check all sessions in the busyList for inactivity and all free
     * sessions for time-to-live, pool size and integrity.
     * checkInterval determines how often the task gets scheduled.
     */
    static class SessionCheckTask extends TimerTask
    {
        private final SessionPool sessionPool;
        
        SessionCheckTask(SessionPool sessionPool)
        {
            this.sessionPool = sessionPool;
        }

        /*
         * @see java.util.TimerTask#run()
         */
        public void run()
        {
            // The starting size is kept only to decide whether the final size is worth logging.
            int originalSize = sessionPool.size;

            // Step 1: Inactivity Check (uses checkInactive and checkInterval)
            List checkList = new LinkedList();
            
            if (sessionPool.checkInactive) {
                // The busy list is copied so it can be walked without holding its lock. remove()
                // returning false below means the session was released or errored in the meantime,
                // and it is then skipped.
                checkList.addAll(sessionPool.busyList);
    
                for (Iterator iter = checkList.iterator(); iter.hasNext();) {
                    PooledSession pooledSession = (PooledSession)iter.next();

                    // Calculate inactive time out time (last used + inactivity 
                    // minutes)
                    long lastUsed = pooledSession.getLastUsedTimeMillis();
                    // The inactivity limit equals the check interval. With checkInterval 10, a
                    // reserved session unused for 10 minutes or more is closed on the next run.
                    long inactive = lastUsed + (sessionPool.checkInterval * 60 * 1000L);
    
                    // If they're dead, kill them!
                    if (inactive <= System.currentTimeMillis()) {
                        if (sessionPool.busyList.remove(pooledSession)) {
                            synchronized (SIZE_LOCK) { --sessionPool.size; }

                            Throwable createThrowable = pooledSession.getCreateThrowable();
                            StringWriter sw = new StringWriter();
                            createThrowable.printStackTrace(new PrintWriter(sw));
                            
                            Log.warn(sessionPool.taPool + ": Closing inactive Session obtained from:\n" + sw.toString());

                            pooledSession.removeSessionEventListener(sessionPool);

                            try {
                                pooledSession.close();
                            }
                            catch (SABREException sExcp) {
                                // We don't care if this fails.  We're killing 
                                // these sessions if they're still around
                            }
                        }   
                    }
                }
            }

            // Step 2: Session time-to-live and integrity check.  
            // TTL checking is skipped if TTL is not set (TTL=0).
            // All free sessions are taken out of freeList; the ones that
            // pass the checks are put back.
            checkList = new LinkedList();
            if (!sessionPool.freeList.isEmpty()) {
                // freeList is emptied under its lock so getSession cannot reserve a session while
                // it is being checked. Until sessions are put back, getSession sees an empty list
                // and may grow the pool.
                synchronized (sessionPool.freeList) {
                    checkList.addAll(sessionPool.freeList);
                    sessionPool.freeList.clear();
                }
            }

            // Step 3: Check associated with allowShrink
            Iterator iter = checkList.iterator();
            // Shrinking closes at most growBy free sessions per run, and only when allowShrink is
            // set.
            int shrinkBy = sessionPool.allowShrink ? sessionPool.growBy : 0;
            int valid = 0;
            
            while (iter.hasNext()) {
                PooledSession pooledSession = (PooledSession)iter.next();
                String strClose = null;
               
                try {
                    // Calculate maximum time-to-live
                    long created = pooledSession.getCreateTimeMillis();
                    long expiration = created + (sessionPool.ttl * 60 * 1000L);
        
                    if (sessionPool.ttl > 0 && expiration <= System.currentTimeMillis()) {
                        // This session has expired, close it
                        strClose = "Closing expired Session.";
                    }
                    else if (sessionPool.size > sessionPool.maxSessions) {
                        // The pool is above its maximum size
                        strClose = "Closing Session over maximum pool size.";
                        // Once the pool is over maxSessions, the shrink logic stops for this run.
                        // Because size drops with each close, sessions keep being closed until
                        // size is back at maxSessions. For example, maxSessions 20 and size 23
                        // closes three.
                        shrinkBy = 0;  // Stop the shrink logic
                    }
                    else if (shrinkBy > 0 && valid >= sessionPool.initialSessions) {
                        // This Session gets closed to keep the allowShrink stuff working
                        strClose = "Closing Session for shrink logic.";
                        --shrinkBy;
                    }
                    else {
                        // Session is OK!
                        if (sessionPool.initializer != null
                                && sessionPool.initializer.sessionNeedsInitialization(pooledSession.getSession())) {
                            synchronized (sessionPool.initList) {
                                // Add the PooledSession to the init list so it can be checked
                                // to see if the original state needs to be reset.
                                sessionPool.initList.add(pooledSession);
                                sessionPool.initList.notify();
                            }
                        }
                        else {
                            synchronized (sessionPool.freeList) {
                                sessionPool.freeList.add(pooledSession);
                                sessionPool.freeList.notify();
                            }
                        }
                        // valid counts every kept session, whether it was sent for initialization
                        // or returned to freeList.
                        ++valid;
                    }
                }
                catch (SABREException se) {
                    // This Session sent an exception
                    Log.error(sessionPool.taPool 
                        + "An error occurred while checking Pooled Sessions integrity.", se);
                    // A sessionNeedsInitialization failure closes the session, because it is
                    // already out of freeList and goes nowhere else.
                    strClose = "Closing Session for failed integrity check.";
                }

                if (strClose != null) {
                    // Do the decrement and close in one place
                    synchronized (SIZE_LOCK) { --sessionPool.size; }
                    
                    if (Log.isDebugEnabled()) {
                        Log.debug(sessionPool.taPool + ": " + strClose);
                    }
                    
                    // Close session
                    // Remove self as a SessionEvent Listener
                    pooledSession.removeSessionEventListener(sessionPool);
        
                    try {
                        pooledSession.close();
                    }
                    catch (SABREException sExcp) {  
                        // we don't care if it fails
                    }
                }
            }
            
            if (originalSize != sessionPool.size) {
                if (Log.isInfoEnabled()) {
                    Log.info(sessionPool.taPool + ": Sessions in pool: " + sessionPool.size);
                }
            }
        }
    }
    
    // Loads a class by name, failing with NoClassDefFoundError if it is missing
    static Class classForName(String className)
    {
        try {
            // The checked ClassNotFoundException is rethrown as NoClassDefFoundError, so callers
            // need no throws clause.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
