package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.TimeOutException;
import com.zendanix.jsapi.hssp.options.EndToEndPerformanceOption;
import com.zendanix.jsapi.hssp.options.OptionList;
import com.zendanix.jsapi.hssp.options.SequenceHandleOption;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.Flag;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * This class acts as the context object on which all requests made to it by a
 * HSSP instance are processed. An instance of HSSP uses a ConnectionContext
 * object to send something to a host and to process the responses received
 * from the host.
 * 
 */
class ConnectionContext {
    /**
     * Max keep alive time 50 sec
     */
    private static final int KA_TIME_OUT = 50000;
    private static final short KA_SEND_TO_HOST = 0;
    private static final short KA_ENABLE_SOCKET_KEEPALIVE = 1;
    /** Display Mode Change Pending flag **/
    private boolean m_bDisplayMChangeChangePending = false;
    private HSSPSession m_session;
    private ConnectionKey m_connKey;
    private SessionHeader m_sessHdr = new SessionHeader();
    Flag m_upToDate = new Flag();
    private SABREException m_dispatchException;
    private ConnectionInfo m_connectionInfo = null;
    /**
     * This holds an unfinished message between payloads and is null when none is pending.
     */
    private ByteBuffer m_tempPldForNonEOMC = null;
    private long m_lastDispatchTime = System.currentTimeMillis();
    private short m_keepAliveState = KA_SEND_TO_HOST;
    private boolean m_bKeepAliveSent = false;
    private boolean m_bToBeConnected = true;     // only set to false once a dispatch leaves the session in the maintain state
    private boolean m_bPrinting = false;
    private boolean m_bHostPrintError = false;
    private boolean m_bErrorFired = false;
    private boolean m_bIsClosing = false;
    private boolean m_isUMSGURLHandlingDisabled = false;
    private boolean m_isPRNTURLHandlingDisabled = false;
    /**
     * Set once a dispatch has gone through the session registry update step
     */
    private boolean m_bUpdateSessionRegistryDone = false;

    /**
     * Creates an instance of this class servicing the supplied session.
     * 
     * @param session session servicing the session request.
     */
    ConnectionContext(HSSPSession session) {
        m_session = session;
        // The property is read once, when the context is created. Any value other than "true",
        // ignoring case, leaves the feature enabled.
        m_isUMSGURLHandlingDisabled = Boolean.valueOf(SABREManager.getProperty("jsapi.hssp.disableumsgurlhandling", "false"));
        m_isPRNTURLHandlingDisabled = Boolean.valueOf(SABREManager.getProperty("jsapi.hssp.disableprnturlhandling", "false"));
    }

    /**
     * Gets the connection key being serviced.
     * 
     * @return ConnectionKey the connection key being serviced.
     */
    ConnectionKey getConnectionKey() {
        return m_connKey;
    }

    /**
     * This returns the session header that is being serviced.
     * 
     * @return SessionHeader the session header being serviced.
     */
    SessionHeader getSessionHeader() {
        return m_sessHdr;
    }

    /**
     * Sets the session header that the context is to service.
     * 
     * @param sh SessionHeader the session header the context is to service.
     */
    void setSessionHeader(SessionHeader sh) {
        m_sessHdr = sh;
    }

    /**
     * Method returns the state of the flag m_upToDate which represents the
     * response processed to date is complete or not.
     * 
     * @return if the processed response is complete the return value is
     *         <code>true</code>, otherwise the return value is
     *         <code>false</code>.
     */
    boolean isUpToDate() {
        return m_upToDate.getFlag();
    }

    /**
     * Sets an indication that the context is closing.
     * 
     * @param b boolean - value to indicate that the context is closing
     */
    void setIsClosing(boolean b) {
        m_bIsClosing = b;
    }

    /**
     * Allows the caller to signal the context that it has obtained a complete
     * response from the host.
     * 
     * @param b set the flag m_upToDate to this value.
     */
    void setUpToDate(boolean b) {
        m_upToDate.setFlag(b);
    }

    /**
     * Allows the caller to wait for a duration of time for the context to
     * signal that it has obtained a complete response.
     * 
     * @param delay long - The duration to wait on m_upToDate flag for.
     */
    void waitUntilUpToDate(long delay) {
        m_upToDate.waitOnFlag(true, delay);
    }

    /**
     * Gets the dispatch exception that may have occurred during the processing
     * of a host response.
     * 
     * @return SABREException - if the response processing generated an error,
     *         this is the exception for the error. Otherwise, null is returned.
     */
    SABREException getDispatchException() {
        return m_dispatchException;
    }

    /**
     * Sets the dispatch exception.
     */
    void setDispatchException(SABREException se) {
        m_dispatchException = se;
    }

    /**
     * Sets the flag m_bToBeConnected to true.
     * 
     */
    void setFlagToBeConnected() {
        m_bToBeConnected = true;
    }

    /**
     * Checks the dispatch exception and throws if non-null. If one occurred,
     * it is cleared, the flag m_upToDate is set to false when the session's
     * message queue is empty, and the exception is thrown.
     * 
     * @throw SABREException if one was previously caught.
     */
    void checkDispatchException() throws SABREException {
        // The exception is cleared before it is thrown, so each recorded failure reaches a caller
        // only once.
        SABREException se = m_dispatchException;
        m_dispatchException = null;
        if (se != null) {
            // While messages remain queued, the up-to-date flag stays set so they can still be
            // consumed.
            if (m_session.isMessageQueueEmpty()) {
                setUpToDate(false);
            }
            // fillInStackTrace replaces the stack trace with the calling thread's stack before the
            // exception is rethrown here.
            throw (SABREException) se.fillInStackTrace();
        }
    }

    /**
     * Sets the ConnectionInfo for service with the supplied object. Uses the
     * connection key of the object to obtain connection information.
     * 
     * @param connInfo the object containing the connection information.
     */
    void initialize(ConnectionInfo connInfo) throws SABREException {
        m_connectionInfo = connInfo;
        m_connKey = connInfo.getConnectionKey();
    }

    /**
     * Sends the supplied payload to the host for processing.
     * 
     * @param payload the payload of information to send to the host.
     * @throw SABREException thrown in the case of processing issues.
     */
    void sendToHost(ByteBuffer payload) throws SABREException {
        IOException exception = null;
        boolean fSendOK = false;
        // A failure left over from an earlier request must not be reported against this one.
        m_dispatchException = null;
        m_connectionInfo.updateSessionHeader(m_sessHdr);
        // Sending in state 0 re-enables the registry updates in dispatch().
        if (m_sessHdr.getState() == 0) {
            setFlagToBeConnected();
        }
        // The flag is cleared before the send rather than after it, so a reply dispatched during
        // the send cannot have its completion signal overwritten.
        setUpToDate(false);
        try {
            ConnectionManager.sendToHost(m_connKey, m_sessHdr, m_session.getSessionID(), payload);
            fSendOK = true;
        } catch (IOException ioe) {
            exception = ioe;
        }
        if (!fSendOK && (exception != null)) {
            // Setting this makes the next accepted dispatch fire an empty error event.
            m_bErrorFired = true;
            throw new SABREException(HSSPDriver.getResourceString(SABREManager.isDetailedErrorOccurredTextEnabled() ? "SEND_ERR_DETAILED_MESSAGE" : "SEND_ERR", new Object[] { m_connKey.getHostDNSName(), exception }));
        }
    }

    /**
     * Returns whether or not keep alive is enabled for the current connection.
     * 
     * @return boolean the keep alive setting of the current connection.
     */
    boolean isKeepAliveEnabled() {
        return m_connectionInfo.isKeepAliveEnabled();
    }

    /**
     * Indicates whether a keep alive was sent since the last dispatch by
     * returning the state of flag m_bKeepAliveSent.
     * 
     * @return state of the flag m_bKeepAliveSent indicating that the caller has
     *         previously sent a keep alive.
     */
    boolean checkLastSentForKA() {
        return m_bKeepAliveSent;
    }

    /**
     * Sends a keep alive if the keep alive timed out.
     * <p>
     * <i>Note: On the first timeout a keep alive is sent to the host; on the
     * next timeout socket keep alive is enabled, a printer session is unlocked
     * from printing and an error is fired if none was fired yet.</i>
     */
    void sendKeepAlive() {
        // Nothing happens until 50 seconds pass without a dispatch. Because sending a keep alive
        // does not reset that time, repeated calls alternate between the two steps until a
        // response is dispatched.
        if (isKeepAliveTimedOut()) {
            switch (m_keepAliveState) {
            case KA_SEND_TO_HOST:
                try {
                    if (Log.isDebugEnabled())
                        Log.debug(HSSPDriver.getResourceString("CONTEXT_KA_SEND", new Object[] { m_connKey }));
                    // The state is advanced before sending, so even a failed send leads to the
                    // socket step on the next call.
                    m_keepAliveState = KA_ENABLE_SOCKET_KEEPALIVE;
                    m_bKeepAliveSent = true;
                    // Error code 3 goes out with the keep alive. dispatch() resets the error to 0
                    // when any response is processed.
                    m_sessHdr.setError(3);
                    sendToHost(null);
                } catch (SABREException sabree) {
                    // A host that cannot be reached is reported only for printer sessions or for
                    // the current host.
                    if (m_session.isPrinterSession() || m_session.isThisTheCurrentHost(m_connKey)) {
                        m_bErrorFired = true;
                        String errMessageStr = new StringBuffer().append(HSSPDriver.getResourceString("HOST_UNREACHABLE_ERROR_MSG")).append(" - ").append(m_connectionInfo.getHostDNSName()).toString();
                        m_session.fireErrorOccurred(errMessageStr, getSequenceNumber());
                    }
                }
                break;
            case KA_ENABLE_SOCKET_KEEPALIVE:
                try {
                    if (m_session.isPrinterSession()) {
                        m_session.unlockFromPrint(m_connKey);
                    }
                    Log.debug(HSSPDriver.getResourceString("CONNECTION_KA_ENABLE"));
                    ConnectionManager.enableKeepAlive(m_connKey, m_session.getSessionID());
                } catch (IOException ioe) {
                    Log.warn(HSSPDriver.getResourceString("CONNECTION_KA_ENABLE_EXCEPTION"), ioe);
                } catch (SABREException e) {
                    Log.warn(HSSPDriver.getResourceString("CONNECTION_KA_ENABLE_EXCEPTION"), e);
                } finally {
                    // This runs in finally, so the unreachable-host error is fired once even if
                    // enabling the socket keep alive fails. It is not fired again while
                    // m_bErrorFired stays set.
                    if (!m_bErrorFired) {
                        m_bErrorFired = true;
                        String errMessageStr = new StringBuffer().append(HSSPDriver.getResourceString("HOST_UNREACHABLE_ERROR_MSG")).append(" - ").append(m_connectionInfo.getHostDNSName()).toString();
                        m_session.fireErrorOccurred(errMessageStr, getSequenceNumber());
                    }
                    // The state returns to the first step, so the next timeout sends another host
                    // keep alive.
                    m_keepAliveState = KA_SEND_TO_HOST;
                }
                break;
            }
        }
    }

    /**
     * Returns the state of the keep alive timeout by checking the time since
     * the last dispatch. It is true only when more than 50 secs have passed
     * since the last dispatch.
     * 
     * @return <code>true</code> if the timeout ran
     */
    private boolean isKeepAliveTimedOut() {
        boolean rval = false;
        // The comparison is strict, so exactly 50000 ms since the last dispatch does not count as
        // timed out.
        if (((System.currentTimeMillis() - getLastDispatchTime()) > KA_TIME_OUT)) {
            rval = true;
        }
        return rval;
    }

    /**
     * Returns the time the last dispatch happened
     * 
     * @return long being the time the last dispatch happened.
     */
    private long getLastDispatchTime() {
        return m_lastDispatchTime;
    }

    /**
     * Services the connection context with a blocking or non-blocking call and
     * a completion timeout period the method is allowed to wait for the service
     * call.
     * 
     * @param timeout time the service call is allowed to wait. -1 accesses the
     *            SABREManager method getConnectTimeout for a value
     * @param fBlock if this call is to block while waiting for the service.
     * @throw TimeOutException if timeout period expires.
     * @throw SABREException if an IO error occurs during service or a dispatch
     *            exception was recorded.
     */
    void service(long timeout, boolean fBlock) throws SABREException {
        // A timeout of -1 is replaced by the connect timeout only for blocking calls.
        if (fBlock && (timeout == -1)) {
            timeout = SABREManager.getConnectTimeout();
        }
        long now = 0;
        long endTime = 0;
        // For a blocking call with timeout 0 there is no deadline, and the loop waits until a
        // response or a queued message. Any other non-positive timeout runs the loop body only
        // once.
        if (fBlock && (timeout > 0)) {
            now = System.currentTimeMillis();
            endTime = now + timeout;
        }
        // An asynchronous context that is already up to date only reports a recorded exception and
        // returns without waiting.
        if (isUpToDate() && m_connKey.isAsynchronous()) {
            checkDispatchException();
            return;
        }
        boolean interrupted = false;
        try {
        do {
            if (m_connKey.isAsynchronous()) {
                checkDispatchException();
            }
            if (m_connKey.isAsynchronous()) {
                //Asynchronous
                if (fBlock) {
                    // In asynchronous mode another thread dispatches responses, so this call just
                    // waits on the flag. The synchronous branch polls the connection itself.
                    waitUntilUpToDate(timeout);
                    // An interrupt ends only this wait; it is cleared so the loop waits on, and
                    // set again for the caller when this call returns or throws.
                    interrupted |= Thread.interrupted();
                }
                checkDispatchException();
            } else {
                //Synchronous
                boolean fServiceOK = false;
                IOException exception = null;
                try {
                    // only service the connection while no messages are queued
                    if (m_session.isMessageQueueEmpty()) {
                        ConnectionManager.service(m_connKey, m_session.getSessionID(), fBlock, timeout);
                    }
                    fServiceOK = true;
                } catch (TimeOutException toe) {
                    //We should not rethrow timeout exception
                } catch (IOException ioe) {
                    exception = ioe;
                }
                if (!fServiceOK && (exception != null)) {
                    m_bErrorFired = true;
                    throw new SABREException(HSSPDriver.getResourceString("IO_ERROR_READING"), exception);
                }
                if (fBlock && !isUpToDate()) {
                    // short pause before polling again
                    try {
                        // The pause is 10 ms, or 5 ms when the timeout is 10 ms or less, which
                        // includes the unbounded 0.
                        Thread.sleep((timeout > 10) ? 10 : 5);
                    } catch (InterruptedException ie) {
                    }
                }
            }
            if (fBlock && (timeout > 0)) {
                now = System.currentTimeMillis();
            }
        } while (!isUpToDate() && fBlock && m_session.isMessageQueueEmpty() && ((timeout == 0) || (now < endTime)));
        // A time out is raised only when nothing is queued, because a queued message counts as a
        // result. A recorded dispatch exception is thrown in preference to the time out.
        if (!isUpToDate() && fBlock && m_session.isMessageQueueEmpty()) {
            checkDispatchException();
            throw new TimeOutException();
        }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /*@return true once a dispatch has gone through the session registry update step*/
    boolean isUpdateSessionRegistryDone() {
        return m_bUpdateSessionRegistryDone;
    }

    /**
     * Dispatches a received response to the specific area of the service that
     * deals with the received error code being a part of the dispatched
     * response.
     * 
     * @param header the header of the response the errors are to be dispatched
     *            upon.
     * @param payLoad the payload accompanying the response to be dispatched.
     */
    void dispatch(SessionHeader header, ByteBuffer payLoad) {
        if (Log.isDebugEnabled())
            Log.debug(new StringBuffer().append(header.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("DISPATCHING_TO_CONN_CTX", new Object[] { header, payLoad.toHexMaskedString() })).toString());
        // A terminate response that arrives while no close is in progress is dropped completely.
        // The keep-alive timer is not reset and no waiting caller is released.
        if (!m_bIsClosing && (header.getState() == 2)) {
            if (Log.isInfoEnabled())
                Log.info(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("UNEXPECTED_TERMINATE_IGNORED")).toString());
        } else {
            // Every accepted dispatch restarts the 50-second keep-alive timer and returns the
            // keep-alive state machine to its first step.
            m_lastDispatchTime = System.currentTimeMillis();
            m_keepAliveState = KA_SEND_TO_HOST;
            m_sessHdr = header;
            OptionList optList = header.getOptions();
            EndToEndPerformanceOption endToEndOpt = (EndToEndPerformanceOption) optList.getOption(EndToEndPerformanceOption.OPTION_TYPE);
            if (endToEndOpt != null) {
                // The clock is masked to its low 32 bits before subtracting, and the cast keeps
                // only 16 bits of the result. A delta over 32767 ms therefore wraps negative:
                // 40000 ms is stored as -25536.
                endToEndOpt.setClnROutDelta((short) ((System.currentTimeMillis() & 0xffffffffL) - endToEndOpt.getClnOutTime()));
                if (Log.isDebugEnabled())
                    Log.debug(new StringBuffer().append(header.getResourceID().getLineIaTa()).append(" ConnectionContext:dispatch:End2End:ClnROutDelta: ").append(endToEndOpt.getClnROutDelta()).toString());
            }
            boolean updateRegistry = true;//by default the updateRegistry occurs
            try {
                switch (m_sessHdr.getError()) {
                case HSSPSession.NO_ERROR_ERRCODE:
                    handlePayLoadAndStates(payLoad);
                    break;
                case HSSPSession.UMSG_URL_ERRCODE:
                    if (!m_isUMSGURLHandlingDisabled)
                        handleUMsgURL(payLoad);
                    else
                        Log.warn(new StringBuffer().append("UMSG URL handling has been disabled, discarding:\n").append(payLoad.toHexMaskedDumpString("Cp037")).toString());
                    break;
                case HSSPSession.PRINT_URL_ERRCODE:
                    if (!m_isPRNTURLHandlingDisabled) {
                        // Print URLs are acted on only for pool type 3. Any other pool type logs
                        // the payload and discards it.
                        if (HSSPDriver.LMT_CLIENT == m_session.getPoolType()) {
                            handlePrintURL(payLoad);
                        } else
                            Log.warn(new StringBuffer().append("A TERMINAL session received a PRINT URL, discarding:\n").append(payLoad.toHexMaskedDumpString("Cp037")).toString());
                    } else
                        Log.warn(new StringBuffer().append("PRINT URL handling has been disabled, discarding:\n").append(payLoad.toHexMaskedDumpString("Cp037")).toString());
                    break;
                case HSSPSession.KEEPALIVE_ERRCODE:
                    handleKeepAlive(payLoad);
                    break;
                case HSSPSession.SESSION_ERROR_ERRCODE:
                case HSSPSession.STAGING_INDICATOR_ERRCODE:
                    // Errors 4 and 5 skip the registry update below, but
                    // m_bUpdateSessionRegistryDone is still set for them.
                    updateRegistry = false;
                    handleSessionError(payLoad);
                    break;
                case HSSPSession.NOFEP_KEEPALIVE_ERRCODE:
                    handleNOFEPKeepAlive(payLoad);
                    break;
                default:
                    handlePayLoadAndStates(payLoad);
                }
            } catch (SABREException se) {
                Log.error(new StringBuffer().append(header.getResourceID().getLineIaTa()).append(" ").append(se).toString());
                setDispatchException(se);
            }
            m_sessHdr.setError(0);
            m_connectionInfo.updateConnectionInfo(m_sessHdr);
            // The registry is updated on every dispatch until a header in state 1 arrives. After
            // that, updates resume only when something sets m_bToBeConnected again.
            if (m_bToBeConnected) {
                if (updateRegistry) {
                    m_session.updateSessionRegistry();
                }
                m_bUpdateSessionRegistryDone = true;
                if (m_session.isThisTheCurrentHost(m_connKey) && m_session.isLineIaTaChanged(getLineIaTa())) {
                    m_session.fireInternalBroadcastMessage(10030);
                }
                if (m_sessHdr.getState() == 1) {
                    m_bToBeConnected = false;
                }
            }
            m_bKeepAliveSent = false;
            // Printer sessions do not treat a print-job-completed message as a response.
            // Otherwise, an empty payload releases waiters only in state 0, which is how close()
            // learns that the terminate round trip finished.
            if ((!m_bIsClosing && ((m_session.isFirstPacket()) || ((null != payLoad) && (payLoad.length() > 0))) && (!m_session.isPrinterSession() || !isThisAPrintJobCompletedMessage(payLoad)))) {
                //the first packet always counts as a complete response
                setUpToDate(true);
            } else {
                if (m_sessHdr.getState() == 0) {
                    m_bIsClosing = false;
                    setUpToDate(true);
                }
            }
            // An error recorded by a failed send, service or keep-alive is followed by one empty
            // error event on the next accepted dispatch, and the flag is then cleared.
            if (m_bErrorFired) {
                m_bErrorFired = false;
                m_session.fireErrorOccurred("", getSequenceNumber());
            }
        }
    }

    /**
     * Setting the flag wakes any caller blocked in service(), which then finds and throws the
     * exception.
     */
    void dispatchException(SABREException sabree) {
        setDispatchException(sabree);
        setUpToDate(true);
    }

    void setSessionHeaderToMaintain() throws SABREException {
        if (Log.isDebugEnabled())
            Log.debug(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("CHANGING_TO_MAINTAIN")).toString());
        m_sessHdr.setState(SessionHeader.MAINTAIN);
        m_sessHdr.setError(HSSPSession.NO_ERROR_ERRCODE);
        m_connectionInfo.updateConnectionInfo(m_sessHdr);
    }

    void setSessionHeaderToBegin() throws SABREException {
        if (Log.isDebugEnabled())
            Log.debug(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("CHANGING_TO_BEGIN")).toString());
        m_sessHdr.setState(SessionHeader.BEGIN);
        m_sessHdr.setError(HSSPSession.NO_ERROR_ERRCODE);
        m_connectionInfo.updateConnectionInfo(m_sessHdr);
        m_bToBeConnected = true;        // changed state, reconnecting
    }

    boolean isClosed() {
        // Before initialize() has run, there is no connection info and the context counts as
        // closed.
        boolean isClosed = true;
        if (m_connectionInfo != null) isClosed = m_connectionInfo.isClosed();
        return isClosed;
    }

    LineIaTa getLineIaTa() {
        return (getSessionHeader().getResourceID().getLineIaTa());
    }

    int getCodeSet() {
        return getSessionHeader().getCodeSet();
    }

    ConnectionInfo getConnectionInfo() {
        return m_connectionInfo;
    }

    void close() throws SABREException {
        if (Log.isDebugEnabled())
            Log.debug(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("CLOSING_CONN_CTX", new Object[] { String.valueOf(this) })).toString());
        SessionHeader header = getSessionHeader();
        // Only sessions in state 1 or 4 are terminated. In every other state close() does nothing.
        switch (header.getState()) {
        case SessionHeader.MAINTAIN:
        case SessionHeader.STATEMENT:
            long servicedTime = 0;
            long timeout = 5000;
            sendTerminateMessage();
            // servicedTime counts 100 ms slices, not wall time. The loop ends once the context is
            // closed and up to date, or after at most 51 calls, and a call that returns early
            // still counts as 100 ms.
            do {
                try {
                    service(100, true);
                } catch (TimeOutException te) {
                }
                servicedTime += 100;
            } while ((!isClosed() || !isUpToDate()) && (servicedTime <= timeout));
            break;
        }
    }

    void sendTerminateMessage() throws SABREException {
        SessionHeader header = getSessionHeader();
        // The state is set to 2 and m_bIsClosing is set before sending, so that the host's
        // terminate reply in state 2 is processed by dispatch() and not ignored.
        header.setState(SessionHeader.TERMINATE);
        m_connectionInfo.updateConnectionInfo(header);
        m_bIsClosing = true;
        sendToHost(null);
    }

    private void handleUMsgURL(ByteBuffer payLoad) throws SABREException {
        if (Log.isInfoEnabled())
            Log.info(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("HANDLING_UMSG_URL")).toString());
        m_sessHdr.setError(0);
        m_connectionInfo.updateConnectionInfo(m_sessHdr);
        // message bytes handed to the client in place of the UMSG URL
        ByteBuffer bb = new ByteBuffer(3);
        bb.insert(0, (byte) -7);
        bb.insert(1, (byte) 108);
        bb.insert(2, (byte) 78);
        preProcessMessageToClient(bb);
    }

    private void handlePrintURL(ByteBuffer payLoad) throws SABREException {
        String hostDNSName = extractHostDNSNameFromPrintURL(payLoad);
        if (Log.isInfoEnabled())
            Log.info(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("HANDLING_PRINT_URL", new Object[] { hostDNSName })).toString());
        m_sessHdr.setError(0);
        m_connectionInfo.updateConnectionInfo(m_sessHdr);
        if (hostDNSName != null) {
            // addPrintHost is skipped only for null. A URL with '/' at index 15, or one exactly 15
            // characters long, yields an empty host name.
            m_session.addPrintHost(hostDNSName);
        }
    }

    private void handleKeepAlive(ByteBuffer payLoad) throws SABREException {
        m_sessHdr.setError(0);
        m_connectionInfo.updateConnectionInfo(m_sessHdr);
        // Keep-alive registration happens only while it is disabled. The payload is then processed
        // like a normal response.
        if (!isKeepAliveEnabled()) {
            if (Log.isInfoEnabled())
                Log.info(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("HANDLING_KEEP_ALIVE")).toString());
            m_session.registerForKeepAlive();
        }
        handlePayLoadAndStates(payLoad);
    }

    private void handleSessionError(ByteBuffer payLoad) throws SABREException {
        if (Log.isInfoEnabled())
            Log.info(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("HANDLING_ERROR_CODE", new Object[] { String.valueOf(m_sessHdr.getError()) })).toString());
        m_sessHdr.setError(0);
        m_connectionInfo.updateConnectionInfo(m_sessHdr);

        //Reset flag for any session error
        setDisplayMChangeChangePending(false);

        SessionHeader header = m_sessHdr;
        if (m_session.isPrinterSession()) {
            if (m_session.isThisTheCurrentHost(m_connKey)) {
                // Only the current host of a printer session records a print error for the
                // reconnect report.
                m_bHostPrintError = true;
            }
        }
        SequenceHandleOption seqHandleOpt = (SequenceHandleOption) header.getOptions().getOption(SequenceHandleOption.OPTION_TYPE);
        Properties optionsProps = new Properties();
        // When the header has no sequence option, the sequence number defaults to 0.
        optionsProps.put("sequencenumber", (seqHandleOpt != null) ? new Byte(seqHandleOpt.getSequenceNumber()) : new Byte((byte) 0));
        HSSPMessage errorMessage = new HSSPMessage(optionsProps);
        HSSPDriver.translatePayloadToMessage(payLoad, errorMessage, header.isC1C2Suppressed(), header.getCodeSet());
        StringBuffer sb = new StringBuffer();
        // The error handler is chosen by the first three characters at most, so shorter messages
        // use whatever characters they have.
        for (int i = 0; (i < errorMessage.length() && i < 3); i++) {
            sb.append(errorMessage.charAt(i));
        }
        HSSPErrorHandler errorHandler = HSSPErrorHandler.getErrorHandler(sb.toString());
        Log.warn(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("RESOURCE_BEFORE_ERR_HANDLING", new Object[] { sb.toString(), m_connectionInfo.getLineIaTa(), m_connectionInfo.getLockIDAsString() })).toString());
        errorHandler.handleError(m_session, this, errorMessage);
    }

    private void handleNOFEPKeepAlive(ByteBuffer payLoad) throws SABREException {
        if (Log.isInfoEnabled())
            Log.info(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("HANDLING_NOFEP_KEEP_ALIVE")).toString());
        m_sessHdr.setError(0);
        m_connectionInfo.updateConnectionInfo(m_sessHdr);
        handlePayLoadAndStates(payLoad);
    }

    private void handlePayLoadAndStates(ByteBuffer payLoad) throws SABREException {
        m_sessHdr.setError(0);
        m_connectionInfo.updateConnectionInfo(m_sessHdr);
        // A print error recorded on the current host is reported as a reconnect on the next normal
        // payload, and is reported only once.
        if (m_bHostPrintError) {
            m_bHostPrintError = false;
            m_session.fireErrorOccurred(HSSPDriver.getResourceString("PRNT_HOST_RECONNECTED", new Object[] { m_connectionInfo.getHostDNSName() }), getSequenceNumber());
            if (Log.isInfoEnabled())
                Log.info(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("PRNT_HOST_RECONNECTED", new Object[] { m_connectionInfo.getHostDNSName() })).toString());
        }
        // States 2 and 3 deliver the payload and then return to begin. State 0 switches to
        // maintain before delivering. States 1 and 4 only deliver, and any other state drops the
        // payload.
        switch (m_sessHdr.getState()) {
        case SessionHeader.TERMINATE:
            if (payLoad.length() > 0)
                preProcessMessageToClient(payLoad);
            setSessionHeaderToBegin();
            break;
        case SessionHeader.ONLY:
            if (payLoad.length() > 0)
                preProcessMessageToClient(payLoad);
            setSessionHeaderToBegin();
            break;
        case SessionHeader.BEGIN:
            setSessionHeaderToMaintain();
            if (payLoad.length() > 0)
                preProcessMessageToClient(payLoad);
            break;
        case SessionHeader.STATEMENT:
            if (payLoad.length() > 0)
                preProcessMessageToClient(payLoad);
            break;
        case SessionHeader.MAINTAIN:
            if (payLoad.length() > 0)
                preProcessMessageToClient(payLoad);
            break;
        }
    }

    private void preProcessMessageToClient(ByteBuffer payLoad) throws SABREException {
        int i = 0;
        boolean bCompleteMsg = false;
        boolean bEndIncompleteMsg = false;
        boolean bAccumulateMsg = m_session.canMessagesBeAccumulated();
        boolean sendAnswerBack = false;
        byte[] payLoadBytes = preProcessPayload(payLoad);
        // When a fragment is already buffered, the first two bytes of the new payload are skipped
        // here. They are also left out of the append below.
        if (m_tempPldForNonEOMC != null) i = 2;
        int lastByteIndex = 0;
        // The scan runs until the first byte that completes or ends a fragment. When the
        // embedded-EOMs flag is set it runs to the end of the payload instead, and the flags reset
        // on every byte, so only the final byte decides the outcome. For example, a 10-byte
        // payload with its first 78 at index 4 and the flag unset stops with lastByteIndex 5.
        while ((i < payLoadBytes.length) && ((bCompleteMsg == false) && (bEndIncompleteMsg == false) || m_session.isEmbeddedEOMsFlagSet())) {
            bCompleteMsg = false;
            bEndIncompleteMsg = false;
            sendAnswerBack = false;
            byte lastPldbyte = payLoadBytes[i];
            lastByteIndex++;
            switch (lastPldbyte) {
            case Message.EBCDIC_EOMC:
            case Message.EBCDIC_EOMU:
                if (lastPldbyte == Message.EBCDIC_EOMU) {
                    if (bAccumulateMsg) sendAnswerBack = true;
                }
                bCompleteMsg = true;
                break;
            case Message.EBCDIC_EOMI:
            case Message.EBCDIC_EOMPB:
                if (bAccumulateMsg) {
                    if (lastPldbyte == Message.EBCDIC_EOMI) sendAnswerBack = true;
                    bEndIncompleteMsg = true;
                    break;
                }
                bCompleteMsg = true;
                break;
            }
            i++;
        }
        if (m_tempPldForNonEOMC == null) {
            // The buffer is the very object passed in, so this delete also shortens the caller's
            // payload. In the example above, bytes 5 to 9 are removed and 5 bytes remain.
            m_tempPldForNonEOMC = payLoad;
            if (m_tempPldForNonEOMC.length() > lastByteIndex) {
                int startDeleteIndex = lastByteIndex;
                int endDeleteIndex = m_tempPldForNonEOMC.length();
                m_tempPldForNonEOMC.delete(startDeleteIndex, endDeleteIndex);
            }
        } else {
            m_tempPldForNonEOMC.append(payLoadBytes, 2, lastByteIndex);
        }
        // No terminating byte was found. The buffered bytes are dumped to the log and a 78 is
        // appended, so the data is still delivered as a complete message and the buffer does not
        // grow forever.
        if ((bCompleteMsg == false) && (bEndIncompleteMsg == false)) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            String bustedMessage = HSSPDriver.getResourceString("BUSTED_MESSAGE");
            pw.println(bustedMessage);
            String encoding = (m_sessHdr.getCodeSet() == 0) ? "Cp037" : "ISO8859_1";
            pw.print(m_tempPldForNonEOMC.toHexMaskedDumpString(encoding));
            pw.flush();
            pw.close();
            Log.warn(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(sw.toString()).toString());
            m_tempPldForNonEOMC.append((byte) 78);
            bEndIncompleteMsg = false;
            bCompleteMsg = true;
            Log.debug(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append("EOMC added to busted message").toString());
        }
        // In accumulation mode, a 109 or 126 ends a fragment. That trailing byte is dropped and
        // the buffer is kept, so the next payload is appended directly after the fragment's data.
        if (bEndIncompleteMsg && bAccumulateMsg) m_tempPldForNonEOMC = m_tempPldForNonEOMC.deleteByteAt(m_tempPldForNonEOMC.length() - 1);
        // The single answer-back byte 109 is sent only in accumulation mode, after a 95 or a 109.
        // It goes out before the message is handed to the session.
        if (sendAnswerBack) {
            ByteBuffer bb = new ByteBuffer(1);
            bb.append((byte) 109);
            sendToHost(bb);
        }
        if (bCompleteMsg == true) {
            if (m_tempPldForNonEOMC != null) {
                // The buffer becomes the delivered payload and is reset to null, so the next
                // payload is scanned from index 0 again.
                payLoad = m_tempPldForNonEOMC;
                m_tempPldForNonEOMC = null;
            }
            if (m_session.isPrinterSession()) {
                handlePrinterMessage(payLoad);
            } else {
                // This pending flag is one-shot. It is consumed by the next complete non-printer
                // message, which gets three bytes inserted at offset 2, and it is also cleared on
                // any session error.
                if (isDisplayMChangeChangePending()) {
                    setDisplayMChangeChangePending(false);
                    byte[] dataToInsert = { -42, -46, 75 };
                    payLoad.insert(2, dataToInsert);
                }
                m_session.addPayload(payLoad, getSequenceNumber());
            }
        }
    }

    private byte[] preProcessPayload(ByteBuffer payload) {
        if (m_session.isEmbeddedEOMsFlagSet()) {
            int length = payload.length();
            // The length must be more than 4, so a payload of exactly those four bytes is left
            // unchanged. For a 10-byte payload, bytes 7 to 9 are deleted and the 78 at index 6
            // stays as the last byte.
            if (length > 4 && payload.byteAt(length - 4) == 78
                    && payload.byteAt(length - 3) == 21
                    && payload.byteAt(length - 2) == 108
                    && payload.byteAt(length - 1) == 78) {
                if (Log.isInfoEnabled()) {
                    Log.info(new StringBuffer().append(getLineIaTa().toString()).append(" ConnectionContext::preProcessPayload(ByteBuffer): Terminating \'4E156C4E\' sequence detected! Removing \'156C4E\' from the message").toString());
                }
                payload.delete(length - 3, length);
            }
        }
        return payload.toByteArray();
    }

    private void handlePrinterMessage(ByteBuffer payLoad) throws SABREException {
        boolean bPrintCompleteMsg = isThisAPrintJobCompletedMessage(payLoad);
        // A completion message is never queued to the client. It releases the print lock only if
        // this context took it.
        if (bPrintCompleteMsg) {
            if (m_bPrinting) {
                m_bPrinting = false;
                m_session.unlockFromPrint(m_connKey);
                if (Log.isInfoEnabled())
                    Log.info(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("PRNT_JOB_COMPLETED", new Object[] { m_connectionInfo.getHostDNSName() })).toString());
            }
            if (payLoad.byteAt(1) == -29) {
                sendCAt20Message();
            }
        } else if (!m_session.lockToPrint(m_connKey)) {
            tempHoldPrintHost();
        } else {
            m_bPrinting = true;
            m_session.addPayload(payLoad, getSequenceNumber());
        }
    }

    private String extractHostDNSNameFromPrintURL(ByteBuffer payLoad) {
        String hostDNSName = null;
        Message printURLMessage = HSSPDriver.translatePayloadToMessage(payLoad, null, true, m_sessHdr.getCodeSet());
        StringBuffer printURL = new StringBuffer();
        for (int i = 0; (i < printURLMessage.length()); i++) {
            printURL.append(printURLMessage.charAt(i));
        }
        //format for print url: PRNT protocol, line IATA at 7..13, host from 15 up to '/'
        if (printURL.length() >= 15) {
            String protocol = printURL.substring(0, 4);
            String lineIaTa = printURL.substring(7, 13);
            if (protocol.equalsIgnoreCase("PRNT") && (getLineIaTa().toString().equalsIgnoreCase(lineIaTa))) {
                StringBuffer hostDNSNameBuff = new StringBuffer();
                for (int i = 15; ((i < printURL.length()) && (printURL.charAt(i) != '/')); i++) {
                    hostDNSNameBuff.append(printURL.charAt(i));
                }
                hostDNSName = hostDNSNameBuff.toString();
            }
        }
        return hostDNSName;
    }

    void tempHoldPrintHost() {
        // host command bytes for temporarily holding the print host
        ByteBuffer bb = new ByteBuffer(5);
        bb.insert(0, (byte) -61);
        bb.insert(1, (byte) 111);
        bb.insert(2, (byte) -14);
        bb.insert(3, (byte) -11);
        bb.insert(4, (byte) 78);
        try {
            if (Log.isInfoEnabled()) {
                Log.info(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("TEMP_HOLD_HOST", new Object[] { m_connectionInfo.getHostDNSName() })).toString());
            }
            sendToHost(bb);
        } catch (SABREException sabree) {
            Log.warn(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("UNABLE_TO_TEMP_HOLD_HOST", new Object[] { m_connectionInfo.getHostDNSName() })).toString(), sabree);
        }
    }

    void releasePrintHost() {
        // host command bytes for releasing the print host
        ByteBuffer bb = new ByteBuffer(5);
        bb.insert(0, (byte) -61);
        bb.insert(1, (byte) 111);
        bb.insert(2, (byte) -14);
        bb.insert(3, (byte) -16);
        bb.insert(4, (byte) 78);
        try {
            if (Log.isInfoEnabled())
                Log.info(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("RELEASING_HOST", new Object[] { m_connectionInfo.getHostDNSName() })).toString());
            sendToHost(bb);
        } catch (SABREException sabree) {
            Log.warn(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("UNABLE_TO_RELEASE_HOST", new Object[] { m_connectionInfo.getHostDNSName() })).toString(), sabree);
        }
    }

    private void sendCAt20Message() {
        // host command bytes for the C change 20 message
        ByteBuffer bb = new ByteBuffer(5);
        bb.insert(0, (byte) -61);
        bb.insert(1, (byte) 124);
        bb.insert(2, (byte) -14);
        bb.insert(3, (byte) -16);
        bb.insert(4, (byte) 78);
        try {
            if (Log.isInfoEnabled())
                Log.info(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("SENDING_C_CHG_20_TO_HOST", new Object[] { m_connectionInfo.getHostDNSName() })).toString());
            sendToHost(bb);
        } catch (SABREException sabree) {
            Log.warn(new StringBuffer().append(m_sessHdr.getResourceID().getLineIaTa()).append(" ").append(HSSPDriver.getResourceString("UNABLE_TO_SEND_C_CHG_20_TO_HOST", new Object[] { m_connectionInfo.getHostDNSName() })).toString(), sabree);
        }
    }

    private boolean isThisAPrintJobCompletedMessage(ByteBuffer payload) {
        boolean isDone = false;

        // The payload needs at least two bytes, the first being -61 and the second -30 or -29.
        // Null gives false.
        if ((null != payload) && (payload.length() > 1) && (((payload.byteAt(0) == -61) && (payload.byteAt(1) == -30)) || ((payload.byteAt(0) == -61) && (payload.byteAt(1) == -29)))) {
            isDone = true;
        }

        return isDone;
    }

    private byte getSequenceNumber() {
        SequenceHandleOption seqHandleOpt = (SequenceHandleOption) m_sessHdr.getOptions().getOption(SequenceHandleOption.OPTION_TYPE);
        // When the header has no sequence option, this returns 0.
        return (seqHandleOpt != null) ? seqHandleOpt.getSequenceNumber() : 0;
    }

    /**
     * Returns a string representative of this objects state.
     * 
     * @return the representative string of this objects state.
     */
    public String toString() {
        StringBuffer rval = new StringBuffer();
        rval.append("ConnectionContext[connectionKey=");
        rval.append(m_connKey);
        rval.append(",m_sessHdr=");
        rval.append(m_sessHdr);
        rval.append(",upToDate=");
        rval.append(m_upToDate);
        rval.append(",dispatchException=");
        rval.append(m_dispatchException);
        rval.append("]");
        return rval.toString();
    }

    /**
     * Set Display M change Pending state
     * 
     * @param Pending the new pending state
     */
    public void setDisplayMChangeChangePending(boolean Pending) {
        m_bDisplayMChangeChangePending = Pending;
    }

    /**
     * Get Display M change pending state
     * 
     * @return the pending state
     */
    public boolean isDisplayMChangeChangePending() {
        return m_bDisplayMChangeChangePending;
    }
}
