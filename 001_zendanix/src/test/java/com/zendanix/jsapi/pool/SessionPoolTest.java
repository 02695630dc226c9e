/*
 * Tests SessionPool's lending, growth, stretch, shrink, expiry, reinitialisation and rebuild from
 * a JNDI reference. Most tests build a pool with pool(), which warms it up to its initial size
 * over a CountingFactory. That factory's RecordingSessions count their closes, so live() gives the
 * sessions still open. Pool internals are reached by reflection: awaitFree polls the private free
 * list, and backdate moves a borrowed wrapper's time stamps. Each test runs SessionCheckTask by
 * hand rather than waiting for a timer, and every pool made through track is closed after the
 * test.
 */
package com.zendanix.jsapi.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.jsapi.SABREEvent;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREListener;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.SessionFactory;
import com.zendanix.jsapi.SessionInitializer;
import com.zendanix.jsapi.TimeOutException;
import com.zendanix.jsapi.mock.MOCKSession;
import com.zendanix.jsapi.util.ObjectFactory;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

import org.junit.After;
import org.junit.Test;

/**
 * SessionPool over the MOCK driver (no peer is needed for the pool's mechanics). The rule tests
 * use a factory of MOCK sessions that count closes and keep their listeners.
 */
public class SessionPoolTest
{
    static final String URL = "sabre:mock://localhost";
    /**
     * Past every TTL and inactivity limit set here: TTL 1 is one minute, so a two-minute backdate
     * always puts the session beyond it.
     */
    static final long TWO_MINUTES = 2 * 60 * 1000L;

    /**
     * Pools registered by track; closePools closes each one after every test.
     */
    private final List<SessionPool> pools = new ArrayList<SessionPool>();

    @After
    public void closePools() throws SABREException
    {
        for (SessionPool p : pools)
            p.close();
        // Cleared so that the JNDI provider set by one test does not reach the next.
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }

    @Test(timeout = 10000)
    public void poolHandsOutAndTakesBackSessionsFromTheManagersFactory() throws Exception
    {
        SessionPool p = track(new SessionPool());
        // The manager's factory for the MOCK URL gives plain MOCK sessions, not counting ones.
        p.setSessionFactory(SABREManager.createSessionFactory(URL));
        p.setInitialSessions(2);
        p.setMaxSessions(2);
        p.setAllowStretch(false);

        // With two initial sessions, a maximum of 2 and no stretch, a and b are the only sessions;
        // closing a returns it, so the next getSession must hand out that same object.
        Session a = p.getSession(2000);
        Session b = p.getSession();
        assertNotSame(a, b);
        assertEquals("000000", a.getLineIaTa().toString());
        a.close();
        assertSame(a, p.getSession(2000));
    }

    @Test(timeout = 10000)
    public void poolLooksItsFactoryUpInJndiThroughTheObjectFactory() throws Exception
    {
        Properties settings = new Properties();
        settings.setProperty("failonconnect", "true");
        // Both factories are bound as References, so the test provider's lookup returns a factory
        // rebuilt from them rather than the bound object.
        JndiContextFactory.bound.put("jsapi/mock", ((Referenceable)SABREManager.createSessionFactory(URL)).getReference());
        JndiContextFactory.bound.put("jsapi/failing", ((Referenceable)SABREManager.createSessionFactory(URL, settings)).getReference());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, JndiContextFactory.class.getName());

        SessionPool p = track(new SessionPool());
        // The pool gets its factory by this name through the JNDI provider set above instead of
        // being given one.
        p.setSessionFactoryName("jsapi/mock");
        p.setInitialSessions(1);
        assertNotNull(p.getSession(2000));

        // The reference's prop.N pairs reach the rebuilt factory.
        SessionFactory failing = (SessionFactory)new javax.naming.InitialContext().lookup("jsapi/failing");
        try {
            failing.getSession();
            fail("the settings in the reference make the MOCK connect fail");
        }
        catch (SABREException se) {
            assertTrue(se.getMessage(), se.getMessage().contains("failonconnect=true"));
        }
    }

    @Test(timeout = 10000)
    public void objectFactoryRebuildsAndCachesAPoolFromItsReference() throws Exception
    {
        SessionPool p = new SessionPool();
        p.setSessionFactory(SABREManager.createSessionFactory(URL));
        p.setInitialSessions(1);
        p.setMaxSessions(3);
        p.setGrowBy(2);
        p.setTTL(5);
        p.setCheckInterval(7);
        p.setCheckInactive(true);
        p.setAllowShrink(true);
        p.setAllowStretch(false);
        p.setStretchFactor(2);
        p.setTestOnReserve(true);
        p.setSessionInitializer(new CountingInitializer());

        // The reference must carry every setting above, including the initializer; comparing
        // toString output checks the settings as far as toString shows them.
        Reference ref = p.getReference();
        // nanoTime makes the name unique, so no pool cached under an earlier name is returned.
        CompositeName name = new CompositeName("jsapi/pool-" + System.nanoTime());
        // The first getObjectInstance builds a new pool from the reference; the second call with
        // the same name must return that same pool, so rebuilt pools are cached by name.
        SessionPool q = track((SessionPool)new ObjectFactory().getObjectInstance(ref, name, null, null));
        assertNotSame(p, q);
        assertEquals(p.toString(), q.toString());
        assertTrue(q.getSessionInitializer() instanceof CountingInitializer);
        assertSame(q, new ObjectFactory().getObjectInstance(ref, name, null, null));
        assertNotNull(q.getSession(2000));
    }

    @Test(timeout = 10000)
    public void closingThePoolClosesEverySession() throws Exception
    {
        CountingFactory f = new CountingFactory();
        // Two initial sessions, a maximum of 3 and growBy 1: after one borrow, one session stays
        // free, and close must close both the borrowed one and the free one.
        SessionPool p = pool(f, 2, 3, 1);
        p.getSession(2000);
        awaitFree(p, 1);
        p.close();
        assertEquals(0, f.live());
        // A closed pool starts again on the next getSession.
        assertNotNull(p.getSession(2000));
    }

    @Test(timeout = 10000)
    public void aPoolWhoseCloseFailedStartsAgain() throws Exception
    {
        CountingFactory f = new CountingFactory();
        SessionPool p = pool(f, 1, 1, 1);
        // Every session fails its close but is still counted as closed; the pool's close must
        // report the failure and then still hand out a session.
        for (RecordingSession s : f.sessions)
            s.failClose = true;
        try {
            p.close();
            fail("the failed session close was not reported");
        }
        catch (SABREException expected) {
        }
        assertNotNull(p.getSession(2000));
    }

    @Test(timeout = 10000)
    public void withoutStretchMaxSessionsIsTheLimit() throws Exception
    {
        CountingFactory f = new CountingFactory();
        // Warmed to 1 with a maximum of 2 and no stretch: the second borrow grows the pool to 2,
        // and the third must time out after 200 ms with only two sessions open.
        SessionPool p = pool(f, 1, 2, 1);
        p.setAllowStretch(false);
        p.getSession(2000);
        p.getSession(2000);
        try {
            p.getSession(200);
            fail("a third session was handed out beyond maxSessions");
        }
        catch (TimeOutException expected) {
        }
        assertEquals(2, f.live());
    }

    @Test(timeout = 10000)
    public void poolGrowsByGrowByWhenNoSessionIsFree() throws Exception
    {
        CountingFactory f = new CountingFactory();
        // Initial 1 and growBy 3: the first borrow takes the one free session, and the second
        // finds none free and grows by 3, so 1 + 3 = 4 sessions are open.
        SessionPool p = pool(f, 1, 10, 3);
        p.getSession(2000);
        p.getSession(2000);
        assertEquals(4, f.live());
    }

    @Test(timeout = 10000)
    public void stretchGoesPastMaxUpToTheFactorAndTheCheckShrinksBack() throws Exception
    {
        CountingFactory f = new CountingFactory();
        // A maximum of 1 with stretch factor 2 lets the pool reach 3 under the limit check noted
        // below; a fourth borrow must time out.
        SessionPool p = pool(f, 1, 1, 1);
        p.setStretchFactor(2);
        List<Session> borrowed = new ArrayList<Session>();
        // The limit is checked before growing, so size 2 (= 1 x 2) still grows to 3.
        for (int i = 0; i < 3; i++)
            borrowed.add(p.getSession(2000));
        try {
            p.getSession(200);
            fail("the pool stretched beyond maxSessions x stretchFactor");
        }
        catch (TimeOutException expected) {
        }

        for (Session s : borrowed)
            s.close();
        awaitFree(p, 3);
        // Once all three are back, the check closes the stretched sessions and leaves the pool at
        // its initial size of 1.
        new SessionPool.SessionCheckTask(p).run();
        assertEquals(1, f.live());
    }

    @Test(timeout = 10000)
    public void sessionsPastTheirTtlAreClosedOnReturnAndByTheCheck() throws Exception
    {
        CountingFactory f = new CountingFactory();
        SessionPool p = pool(f, 2, 2, 1);
        // a is backdated before its close, so returning it closes it; b is backdated only once it
        // is free, so only the check closes it.
        p.setTTL(1);
        Session a = p.getSession(2000);
        Session b = p.getSession(2000);
        backdate(a, "createTimeMillis", TWO_MINUTES);
        a.close();
        assertEquals(1, f.live());

        b.close();
        awaitFree(p, 1);
        backdate(b, "createTimeMillis", TWO_MINUTES);
        new SessionPool.SessionCheckTask(p).run();
        assertEquals(0, f.live());
    }

    @Test(timeout = 10000)
    public void aTtlAboveTheIntRangeOfMillisecondsDoesNotExpireANewSession() throws Exception
    {
        CountingFactory f = new CountingFactory();
        SessionPool p = pool(f, 1, 1, 1);
        // 40000 minutes is 40000 x 60 x 1000 = 2,400,000,000 ms, above Integer.MAX_VALUE of
        // 2,147,483,647; a fresh session returned to the pool must stay open.
        p.setTTL(40000);
        p.getSession(2000).close();
        awaitFree(p, 1);
        assertEquals(1, f.live());
    }

    @Test(timeout = 10000)
    public void theInactivityCheckClosesIdleReservedSessionsOnlyWhenOn() throws Exception
    {
        CountingFactory f = new CountingFactory();
        SessionPool p = pool(f, 2, 2, 1);
        p.setCheckInterval(1);
        Session idle = p.getSession(2000);
        // A borrowed session that was never called counts as unused since 1970, so this one is used.
        p.getSession(2000).getLineIaTa();
        backdate(idle, "lastUsedTimeMillis", TWO_MINUTES);

        // This first check runs with inactivity checking off and must close nothing; the second,
        // with it on, closes only the backdated borrowed session.
        new SessionPool.SessionCheckTask(p).run();
        assertEquals(2, f.live());

        p.setCheckInactive(true);
        new SessionPool.SessionCheckTask(p).run();
        assertEquals(1, f.live());
    }

    @Test(timeout = 10000)
    public void shrinkClosesUpToGrowByFreeSessionsAboveInitialOnlyWhenAllowed() throws Exception
    {
        CountingFactory f = new CountingFactory();
        // Initial 1 and growBy 2: the borrows grow the pool to 3. The check closes nothing until
        // shrink is allowed, then closes growBy = 2 free sessions above the initial 1, leaving 1.
        SessionPool p = pool(f, 1, 10, 2);
        List<Session> borrowed = new ArrayList<Session>();
        borrowed.add(p.getSession(2000));
        borrowed.add(p.getSession(2000));
        // getSession grows again whenever the free list is empty, even while new sessions are
        // still initialising, so the third borrow waits for the second new session to be free.
        awaitFree(p, 1);
        borrowed.add(p.getSession(2000));
        for (Session s : borrowed)
            s.close();
        awaitFree(p, 3);

        new SessionPool.SessionCheckTask(p).run();
        assertEquals(3, f.live());

        p.setAllowShrink(true);
        new SessionPool.SessionCheckTask(p).run();
        assertEquals(1, f.live());
    }

    @Test(timeout = 10000)
    public void aReturnedSessionNoLongerSendsEventsToItsEarlierBorrower() throws Exception
    {
        CountingFactory f = new CountingFactory();
        SessionPool p = pool(f, 1, 1, 1);
        p.setAllowStretch(false);
        CountingListener first = new CountingListener();
        CountingListener second = new CountingListener();

        // first is still attached when the session goes back, so the pool must detach it on
        // return; after the session is borrowed again, only second may hear events.
        Session s = p.getSession(2000);
        s.addSABREListener(first);
        s.close();
        p.getSession(2000).addSABREListener(second);
        // fireAll fires on every session the factory opened, free or borrowed, so a leftover
        // listener anywhere would be counted.
        f.fireAll();

        assertEquals(0, first.events.get());
        assertEquals(1, second.events.get());
    }

    @Test(timeout = 10000)
    public void aReturnedSessionIsInitialisedAgainOnlyWhenTheInitializerAsks() throws Exception
    {
        CountingFactory f = new CountingFactory();
        SessionPool p = pool(f, 1, 1, 1);
        p.setAllowStretch(false);
        CountingInitializer init = new CountingInitializer();
        // The initializer is set after the warm-up, so the first session's setup is not counted;
        // while needed is false, no return calls initializeSession.
        p.setSessionInitializer(init);

        p.getSession(2000).close();
        p.getSession(2000).close();
        awaitFree(p, 1);
        assertEquals(0, init.initialized.get());

        init.needed = true;
        p.getSession(2000).close();
        awaitFree(p, 1);
        assertEquals(1, init.initialized.get());
    }

    @Test(timeout = 10000)
    public void aSessionTakenAfterTheWaitAsTheDeadlinePassesIsNotLost() throws Exception
    {
        CountingFactory f = new CountingFactory();
        SessionPool p = pool(f, 1, 1, 1);
        p.setAllowStretch(false);
        Session s = p.getSession(2000);
        // Reflection gives the pool's free list, whose monitor the waiter must hold to take a
        // returned session.
        Field fl = SessionPool.class.getDeclaredField("freeList");
        fl.setAccessible(true);
        Object freeList = fl.get(p);
        final Session[] got = new Session[1];
        Thread waiter = new Thread(() -> {
            try {
                got[0] = p.getSession(300);
            }
            catch (SABREException e) {
            }
        });
        waiter.start();
        // Spins until the waiter is in its timed wait inside getSession(300).
        while (waiter.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(5);
        // The session comes back while the waiter cannot yet take the free list's lock, which it
        // gets only after its deadline.
        synchronized (freeList) {
            s.close();
            Thread.sleep(500);
        }
        waiter.join();
        // Either the waiter got the session or the session is still free; in neither case may it
        // vanish, and only one session may be open.
        if (got[0] == null)
            assertNotNull("the session was neither handed out nor free", p.getSession(300));
        assertEquals(1, f.live());
    }

    @Test(timeout = 10000)
    public void aPoolWhoseFirstSessionFailedStartsOnTheNextGetSession() throws Exception
    {
        // The first getSession throws once; the pool must pass that failure to the caller and
        // start normally on the next call.
        SessionFactory f = new CountingFactory() {
            boolean failed;

            public Session getSession() throws SABREException
            {
                if (!failed) {
                    failed = true;
                    throw new SABREException("host not reachable yet");
                }
                return super.getSession();
            }
        };
        SessionPool p = track(new SessionPool());
        p.setSessionFactory(f);
        p.setInitialSessions(1);
        p.setMaxSessions(1);
        p.setAllowStretch(false);
        try {
            p.getSession(500);
            fail("the failing first session did not reach the caller");
        }
        catch (SABREException expected) {
            assertEquals("host not reachable yet", expected.getMessage());
        }
        // 3000 ms gives the restarted pool time to open its session.
        assertNotNull(p.getSession(3000));
    }

    private SessionPool track(SessionPool p)
    {
        pools.add(p);
        return p;
    }

    /**
     * Returns a pool warmed to its initial size, then raised to max with stretch on; callers that
     * need no stretch turn it off again.
     */
    private SessionPool pool(SessionFactory f, int initial, int max, int growBy) throws Exception
    {
        SessionPool p = track(new SessionPool());
        p.setSessionFactory(f);
        p.setInitialSessions(initial);
        p.setGrowBy(growBy);
        // The first getSession starts the pool and would grow it at once, before the initial
        // sessions are ready; a warm-up at maxSessions = initial without stretch avoids that.
        p.setMaxSessions(initial);
        p.setAllowStretch(false);
        // awaitFree waits until every initial session is free before the limits are raised.
        p.getSession(2000).close();
        awaitFree(p, initial);
        p.setMaxSessions(max);
        p.setAllowStretch(true);
        return p;
    }

    /** Moves a time stamp of a borrowed session back, as if it were that much older. */
    private static void backdate(Session borrowed, String field, long ms) throws Exception
    {
        Field f = SessionWrapper.class.getDeclaredField(field);
        f.setAccessible(true);
        // The stamps are long milliseconds, so subtracting ms makes the session look that much
        // older; the fields belong to SessionWrapper, so the session must be one the pool handed
        // out.
        f.setLong(borrowed, f.getLong(borrowed) - ms);
    }

    /** Waits for the init worker threads to put n sessions on the free list. */
    private static void awaitFree(SessionPool p, int n) throws Exception
    {
        Field f = SessionPool.class.getDeclaredField("freeList");
        f.setAccessible(true);
        // Polls every 10 ms for up to 2 seconds, then asserts the exact count, so more than n free
        // sessions also fails.
        long end = System.currentTimeMillis() + 2000;
        while (((List<?>)f.get(p)).size() < n && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals(n, ((List<?>)f.get(p)).size());
    }

    /** Opens MOCK sessions that count their closes and keep their listeners. */
    static class CountingFactory implements SessionFactory
    {
        final AtomicInteger opened = new AtomicInteger();
        final AtomicInteger closed = new AtomicInteger();
        final List<RecordingSession> sessions = Collections.synchronizedList(new ArrayList<RecordingSession>());

        public Session getSession() throws SABREException
        {
            // Each call makes a new MOCK session with only a hostname set and connects it before
            // counting it as opened.
            Properties settings = new Properties();
            settings.setProperty("hostname", "localhost");
            RecordingSession s = new RecordingSession(settings, closed);
            s.connect();
            opened.incrementAndGet();
            sessions.add(s);
            return s;
        }

        /**
         * The timeout is ignored, since the session opens at once.
         */
        public Session getSession(long timeout) throws SABREException
        {
            return getSession();
        }

        public SessionInitializer getSessionInitializer()
        {
            return null;
        }

        public void setSessionInitializer(SessionInitializer initializer)
        {
        }

        /**
         * Sessions opened minus closes called; a failing close still counts, because the counter
         * rises before the throw.
         */
        int live()
        {
            return opened.get() - closed.get();
        }

        void fireAll()
        {
            // Fires on a copy, so a session added to the list during the loop does not disturb it.
            for (RecordingSession s : new ArrayList<RecordingSession>(sessions))
                s.fire();
        }
    }

    static class RecordingSession extends MOCKSession
    {
        /**
         * Listeners are kept here so that fire reaches exactly the ones still registered.
         */
        private final List<SABREListener> listeners = Collections.synchronizedList(new ArrayList<SABREListener>());
        private final AtomicInteger closed;

        RecordingSession(Properties settings, AtomicInteger closed)
        {
            super(settings);
            this.closed = closed;
        }

        public void addSABREListener(SABREListener l)
        {
            listeners.add(l);
        }

        public void removeSABREListener(SABREListener l)
        {
            listeners.remove(l);
        }

        volatile boolean failClose;

        /**
         * close counts and, when failClose is set, throws; it does not call MOCKSession's close.
         */
        public void close() throws SABREException
        {
            closed.incrementAndGet();
            if (failClose)
                throw new SABREException("close failed");
        }

        void fire()
        {
            // Each registered listener gets one MESSAGE_READY event per fire; the copy lets a
            // listener change the list while it runs.
            for (SABREListener l : new ArrayList<SABREListener>(listeners))
                l.messageReady(new SABREEvent(this, SABREEvent.MESSAGE_READY));
        }
    }

    static class CountingListener implements SABREListener
    {
        final AtomicInteger events = new AtomicInteger();

        public void messageReady(SABREEvent evt) { events.incrementAndGet(); }
        public void sessionDisconnected(SABREEvent evt) { events.incrementAndGet(); }
        public void errorOccurred(SABREEvent evt) { events.incrementAndGet(); }
        public void internalBroadcast(SABREEvent evt) { events.incrementAndGet(); }
    }

    /**
     * Serializable, since the rebuilt pool must get an initializer of this class back from the
     * Reference.
     */
    static class CountingInitializer implements SessionInitializer, Serializable
    {
        private static final long serialVersionUID = 1L;
        final AtomicInteger initialized = new AtomicInteger();
        /**
         * volatile because the test thread sets it while the pool's threads may read it.
         */
        volatile boolean needed;

        public void initializeSession(Session session)
        {
            initialized.incrementAndGet();
        }

        public boolean sessionNeedsInitialization(Session session)
        {
            return needed;
        }
    }

    /** JNDI provider for the test: lookup resolves the bound References through NamingManager. */
    public static class JndiContextFactory implements InitialContextFactory
    {
        static final Map<String, Object> bound = Collections.synchronizedMap(new HashMap<String, Object>());

        public Context getInitialContext(final Hashtable<?, ?> env)
        {
            // A dynamic proxy implements Context with lookup and close only; every other method
            // throws OperationNotSupportedException.
            return (Context)Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("lookup")) {
                        Object o = bound.get(String.valueOf(args[0]));
                        if (o == null)
                            throw new NameNotFoundException(String.valueOf(args[0]));
                        // NamingManager.getObjectInstance rebuilds the bound Reference through the
                        // factory it names, passing env on, so each lookup yields a new object.
                        return NamingManager.getObjectInstance(o, new CompositeName(String.valueOf(args[0])), null, env);
                    }
                    if (method.getName().equals("close"))
                        return null;
                    throw new OperationNotSupportedException(method.getName());
                });
        }
    }
}
