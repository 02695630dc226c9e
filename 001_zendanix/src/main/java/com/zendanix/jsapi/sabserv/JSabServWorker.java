/*
 * Serves one CSAPIRPC client connection. processInputStream reads framed packets from the
 * inherited in stream, turns each into a CSAPIRPCUnMarshal, and dispatches on the dispatch ID to a
 * handle method. That handler answers through a matching on method, which writes a response or
 * event ID through a CSAPIRPCMarshal built on out. ConnectToHost fills the application name,
 * session name, sharing flag and device type fields. Send, Lock, Unlock and Disconnect reuse those
 * fields with the shared JSabServ.jsabServLockUtil, so requests that arrive before a connect see
 * null names and no session. The translateMessage flag, set by the device type at connect or by a
 * TranslateMessages request, chooses between sending a converted Message and sending raw bytes,
 * and it picks the encoding of the log dumps. Public event methods such as onRecieve,
 * onSitaRecieve and onSABREAvailable write to the same out stream, and cleanup hands the session
 * back to the lock utility once per processInputStream run.
 */
package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Class JSabServWorker is responsible for handling every CSAPIRPC call and
 * server callback
 */
public class JSabServWorker extends Worker {
    // Only set when connection is being processed.
    String applicationName = null;
    /**
     * Session name read from ConnectToHost. It is the key this worker hands to the lock utility
     * for auto-lock ownership, lock checks, last-sender tracking, unlock and releaseSession, so
     * every one of those calls sees null until a connect has been read.
     */
    String sessionName = null;
    /**
     * Session returned by jsabServLockUtil.getSession at connect. While it is null, every log line
     * uses "000000" in place of its line id and SendString is refused. When getSession returns
     * null it is overwritten with null. When getSession throws, the assignment is skipped and the
     * earlier value stays.
     */
    Session session = null;
    /**
     * Sharing flag from ConnectToHost, passed on both to getSession and to lock.
     */
    boolean shared = false;
    /**
     * Raised to true only in handleConnectToHost, after getSession returns a non-null session.
     */
    boolean isConnected = false;
    /**
     * Device type from ConnectToHost, and -1 until one is read. The values 1 and 2 also set
     * translateMessage at connect, and the value itself is handed to lock.
     */
    short deviceType = -1;
    /**
     * When true, SendString converts each client byte into a Message and log dumps use the default
     * encoding. When false, bytes go to the host unchanged through sendRaw and dumps use Cp037. It
     * starts true, so a connect with a device type other than 1 or 2 keeps translation on unless a
     * TranslateMessages request turns it off.
     */
    private boolean translateMessage = true;
    /**
     * Guards cleanup so releaseSession runs once per run of processInputStream, which clears the
     * flag on entry.
     */
    private boolean hasCleanupBeenCalled = false;
    /**
     * Per-worker JSabServLockUtil.SessionAccessor, held for code in the package through the setter
     * and getter below.
     */
    private JSabServLockUtil.SessionAccessor sessionAccessor = null;
    private JSabServLockUtil.SessionVO sessionVO = null;

    /**
     * Instantiates a new JSabServWorker.
     * 
     * @param workerPriority
     *            the thread priority to assign to this Worker thread.
     * @param workers
     *            the ObjectFIFO that is used to retrieve work objects from an
     *            incoming connection queue.
     */
    public JSabServWorker(int workerPriority, ObjectFIFO workers) {
        // The parent constructor runs first. addWorker then hands the thread priority and the
        // incoming-connection queue to the inherited Worker code, which also provides the in and
        // out streams and isStopRequested used below.
        super();
        addWorker(workerPriority, workers);
    }

    /**
     * @param sessionAccessor
     *            The sessionAccessor to set.
     */
    void setSessionAccessor(
            com.zendanix.jsapi.sabserv.JSabServLockUtil.SessionAccessor sessionAccessor) {
        this.sessionAccessor = sessionAccessor;
    }

    /**
     * @return Returns the sessionAccessor.
     */
    com.zendanix.jsapi.sabserv.JSabServLockUtil.SessionAccessor getSessionAccessor() {
        return sessionAccessor;
    }

    /**
     * @param sessionVO
     *            The sessionVO to set.
     */
    void setSessionVO(
            com.zendanix.jsapi.sabserv.JSabServLockUtil.SessionVO sessionVO) {
        this.sessionVO = sessionVO;
    }

    /**
     * @return Returns the sessionVO.
     */
    JSabServLockUtil.SessionVO getSessionVO() {
        return sessionVO;
    }

    /**
     * processInputStream() is responsible for receiving CSAPIRPC requests
     * 
     * @throws IOException 
     */
    void processInputStream() throws IOException {
        // Cleared at the start of every run, so the first cleanup call in this run releases the
        // session again even if an earlier run already set the flag.
        hasCleanupBeenCalled = false;
        CSAPIRPCUnMarshal unMarshal;
        // Stays 0 for the first packet. From the second packet on it holds the converted version
        // int. In every handler it only reaches the header dump built by getLogByteBuffer.
        int version = 0;
        int pktLength = 0;
        int dispID = 0;
        boolean isFirstIteration = true;
        // Each pass reads one packet header, builds a fresh unmarshaller and runs at most one
        // handler. The loop ends when either stream is null or a stop is requested. A read failure
        // or end of stream comes out of readUnsignedByte or readInt as an IOException and leaves
        // this method for the caller to handle.
        while (in != null && out != null && !this.isStopRequested()) {
            if (isFirstIteration) {
                // the first packet carries no version; skip its leading bytes
                in.readUnsignedByte();
                in.readUnsignedByte();
                in.readUnsignedByte();
            } else {
                // read the version
                version = in.readInt();
                // Each header int is read as four bytes and then passed through CSAPIRPC.htonl.
                // Only the converted values reach the switch, the handlers and the log dumps.
                version = CSAPIRPC.htonl(version);
            }
            // read the length
            pktLength = in.readInt();
            // The packet length is not given to CSAPIRPCUnMarshal and nothing here checks it
            // against the bytes actually read. It only appears in the header dumps.
            pktLength = CSAPIRPC.htonl(pktLength);
            // read the dispatchID
            dispID = in.readInt();
            dispID = CSAPIRPC.htonl(dispID);
            // The unmarshaller reads this dispatch ID's parameters from in. A new one is made for
            // each packet, so parameters from one request are never seen by the next.
            unMarshal = new CSAPIRPCUnMarshal(in, dispID);
            // process the request
            if (unMarshal.isParametersValid()) {
                // Every known case logs the request name with the session's line id and then calls
                // its handler. getLineIaTa can throw SABREException, so each log call is wrapped
                // to fall back to "000000". LOG requests skip this logging, and unknown IDs go to
                // handleUnknownPacket, which only logs.
                switch (dispID) {
                case CSAPIRPC.DISP_ID_ConnectToHost_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received ConnectToHost_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received ConnectToHost_REQUEST");
                    }
                    // Connect fills the name, sharing and device fields that later Send, Lock and
                    // Unlock requests read. It answers with onConnect and, on success, also with
                    // onResource.
                    handleConnectToHost(unMarshal, version, pktLength, dispID);
                    break;
                case CSAPIRPC.DISP_ID_DisconnectFromHost_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received DisconnectFromHost_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received DisconnectFromHost_REQUEST");
                    }
                    // Disconnect carries no parameters, so only the header values are passed, and
                    // they are used only for logging.
                    handleDisconnectFromHost(version, pktLength, dispID);
                    break;
                case CSAPIRPC.DISP_ID_SendString_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received SendString_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received SendString_REQUEST");
                    }
                    // A send reaches the host only after ConnectToHost produced a session and this
                    // worker holds the lock or belongs to an auto-locking application. Otherwise
                    // the client gets onSend(false, 0x17).
                    handleSendString(unMarshal, version, pktLength, dispID);
                    break;
                case CSAPIRPC.DISP_ID_SendLoopback_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received SendLoopback_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received SendLoopback_REQUEST");
                    }
                    // Loopback answers this client and echoes the bytes to the stream from
                    // JSabServ.getMDBCSAPIOutputStream. It never uses the session.
                    handleSendLoopback(unMarshal, version, pktLength, dispID);
                    break;
                case CSAPIRPC.DISP_ID_GetLastProtocolError_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received GetLastProtocolError_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received GetLastProtocolError_REQUEST");
                    }
                    // Protocol-error queries are answered with fixed values, and no session state
                    // is consulted.
                    handleGetLastProtocolError(version, pktLength, dispID);
                    break;
                case CSAPIRPC.DISP_ID_GetLastProtocolErrorMessage_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received GetLastProtocolErrorMessage_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received GetLastProtocolErrorMessage_REQUEST");
                    }
                    handleGetLastProtocolErrorMessage(version, pktLength,
                            dispID);
                    break;
                case CSAPIRPC.DISP_ID_GetLastErrorMessage_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received GetLastErrorMessage_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received GetLastErrorMessage_REQUEST");
                    }
                    // The reply to this query depends only on whether a session exists and is
                    // still open.
                    handleGetLastErrorMessage(version, pktLength, dispID);
                    break;
                case CSAPIRPC.DISP_ID_AccumulateMessages_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received AccumulateMessages_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received AccumulateMessages_REQUEST");
                    }
                    // Accumulate and MonitorConnection send a reply only when their flag parameter
                    // is true. A false flag gets silence.
                    handleAccumulateMessages(unMarshal, version, pktLength,
                            dispID);
                    break;
                case CSAPIRPC.DISP_ID_ReleaseWaitingMessages_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received ReleaseWaitingMessages_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received ReleaseWaitingMessages_REQUEST");
                    }
                    // Release always reports success with code 0.
                    handleReleaseWaitingMessages(version, pktLength, dispID);
                    break;
                case CSAPIRPC.DISP_ID_MonitorConnection_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received MonitorConnection_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received MonitorConnection_REQUEST");
                    }
                    handleMonitorConnection(unMarshal, version, pktLength,
                            dispID);
                    break;
                case CSAPIRPC.DISP_ID_DisconnectEndSystem_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received DisconnectEndSystem_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received DisconnectEndSystem_REQUEST");
                    }
                    // DisconnectEndSystem and ChangeSystem only log the system named in parameter
                    // 0 and then report success.
                    handleDisconnectEndSystem(unMarshal, version, pktLength,
                            dispID);
                    break;
                case CSAPIRPC.DISP_ID_ChangeSystem_REQUEST:

                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received ChangeSystem_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received ChangeSystem_REQUEST");
                    }
                    handleChangeSystem(unMarshal, version, pktLength, dispID);
                    break;
                case CSAPIRPC.DISP_ID_TranslateMessages_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received TranslateMessages_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received TranslateMessages_REQUEST");
                    }
                    // TranslateMessages overwrites translateMessage. That changes how every later
                    // SendString payload is sent, so its order relative to SendString requests
                    // matters.
                    handleTranslateMessages(unMarshal, version, pktLength,
                            dispID);
                    break;
                case CSAPIRPC.DISP_ID_EnableBinaryMode_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received EnableBinaryMode_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received EnableBinaryMode_REQUEST");
                    }
                    // Binary mode is acknowledged only when enabled, and it does not change
                    // translateMessage.
                    handleEnableBinaryMode(unMarshal, version, pktLength, dispID);
                    break;
                case CSAPIRPC.DISP_ID_GetStatusPROPERTY_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received GetStatusPROPERTY_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received GetStatusPROPERTY_REQUEST");
                    }
                    // The status request always gets 0 back.
                    handleGetStatusPROPERTY(version, pktLength, dispID);
                    break;
                case CSAPIRPC.DISP_ID_Lock_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received Lock_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received Lock_REQUEST");
                    }
                    // Lock and Unlock go through the shared lock utility under sessionName.
                    // Auto-locking applications are granted the lock without any call to lock.
                    handleLock(version, pktLength, dispID);
                    break;
                case CSAPIRPC.DISP_ID_Unlock_REQUEST:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received Unlock_REQUEST");
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received Unlock_REQUEST ");
                    }
                    handleUnlock(version, pktLength, dispID);
                    break;
                case CSAPIRPC.DISP_ID_LOG_REQUEST:
                    // LOG requests write the client's text to this server's log and send nothing
                    // back.
                    handleLogRequest(unMarshal);
                    break;

                default:
                    try {
                        Log
                                .debug((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker Received UNKNOWN Dispatch ID:"
                                        + dispID);
                    } catch (SABREException ex) {
                        Log
                                .debug("000000"
                                        + " JSabServWorker Received UNKNOWN Dispatch ID");
                    }
                    // Unknown dispatch IDs are only logged, and the client gets no response.
                    handleUnknownPacket(version, pktLength, dispID);
                    break;
				}
			}

            // Cleared after the first packet whatever its outcome, so from here on every header is
            // read with a leading version int.
            isFirstIteration = false;
            // Flushes after each packet so that whatever the handler wrote reaches the client
            // before the loop blocks reading the next header.
            out.flush();
        }
    }

    /**
     * Builds a buffer sized for the three header ints (version, length, dispatch ID), and handlers
     * append their own parameters after them for hex dumps. The values are the converted ones, so
     * the dump shows what the code saw rather than the raw wire bytes. For the first packet the
     * version shows as 0.
     */
    private static ByteBuffer getLogByteBuffer(int version, int pktLength,
            int dispID) {
        final ByteBuffer bb = new ByteBuffer(12);

        bb.append(version);
        bb.append(pktLength);
        bb.append(dispID);

        return bb;
    }

    /**
     * Reads parameters 0 to 3 as application name, session name, shared flag and device type into
     * the fields. It then asks jsabServLockUtil.getSession for a session tied to out and this
     * worker, and reports the result to the client. The lniata string doubles as the success
     * signal. It stays "000000" when getSession returns null or throws, which sends
     * onConnect(false, 1). Any other line id sends onConnect(true, 0) followed by onResource(true,
     * lniata, 0). A session whose own line id reads "000000" is therefore reported as a failed
     * connect.
     */
    private void handleConnectToHost(final CSAPIRPCUnMarshal unMarshal,
                                     final int version, final int pktLength,
                                     final int dispID) throws IOException {
        // Read the packet
        applicationName = new String(unMarshal.getStringValue(0).toString());
        sessionName = new String(unMarshal.getStringValue(1).toString());
        shared = unMarshal.getBoolValue(2);
        deviceType = unMarshal.getShortValue(3);

        if (Log.isDebugEnabled()) {
            final ByteBuffer bb = getLogByteBuffer(version, pktLength, dispID);

            // The names are appended with String.getBytes, which uses the platform default
            // charset, so for non-ASCII names the dump can differ from the bytes that arrived.
            bb.append(applicationName.getBytes());
            bb.append(sessionName.getBytes());
            // The shared flag is dumped as a single byte, 1 or 0.
            bb.append(shared ? (byte) 1 : (byte) 0);
            bb.append(deviceType);

            Log.debug("000000"
                    + " JSabServWorker::handleConnectToHost(CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID) DataInputStream in = "
                    + "\r\n" + bb.toHexDumpString());
        }

        // device type 1 uses translated messages, device type 2 sends raw data
        if (deviceType == 1) {
            translateMessage = true;
        } else if (deviceType == 2) {
            translateMessage = false;
        }

        if (Log.isInfoEnabled()) {
            Log
                    .info("000000"
                            + " JSabServWorker::handleConnectToHost(CCSAPIRPCUnMarshal unMarshal, int version, int length, int dispID) String  applicationName = \""
                            + applicationName + "\"" + ", String sessionName = \""
                            + sessionName + "\"" + ", boolean shared = \""
                            + shared + "\"" + ", short deviceType = \""
                            + deviceType + "\"");
        }

        // "000000" marks the case where no line was obtained. It is replaced only when a non-null
        // session hands back its line id.
        String lniata = "000000";
        try {
            // getSession receives this worker's out stream and the worker itself. If it throws,
            // the error is logged, session keeps its previous value and the client is told the
            // connect failed.
            session = JSabServ.jsabServLockUtil.getSession(
                    applicationName, sessionName, shared, out, this);
            if (null != session) {
                String sessionURL = session.getSharedSessionURL();
                Log.debug("sessionURL is : " + sessionURL);

                lniata = session.getLineIaTa().toString();
                // Set only when a session came back; the failure paths leave it as it was.
                isConnected = true;
            }
        } catch (SABREException sabreException) {
            Log.error("Unable to get the session:" + sabreException);
        }
        try {
            // The event order is fixed: onConnect first, then onResource carrying the line id. A
            // failure sends only onConnect(false, 1). A SABREException from either event is
            // logged, and the method returns normally so the read loop goes on.
            if (!"000000".equals(lniata)) {
                onConnect(true, (short) 0);
                onResource(true, lniata, (short) 0);
            } else {
                onConnect(false, (short) 1);
            }
        } catch (SABREException exception) {
            Log.error(exception);
        }
        if (Log.isInfoEnabled()) {
            Log
                    .info("000000"
                            + " JSabServWorker::handleConnectToHost(CSAPIRPCUnMarshal, int, int, int) return");
        }
    }

    /**
     * Sends the onConnect event to the client.
     * 
     * @param isConnected
     *            Boolean that shows whether a successful connection was
     *            created
     * @param errorCode
     *            SHORT error code if connection was not created
     * @return boolean
     * @throws SABREException
     */
    private boolean onConnect(boolean isConnected, short errorCode)
            throws SABREException {

        // retCode becomes false only when writing the event throws IOException. A SABREException
        // from getLineIaTa in the info logging propagates to the caller instead, and if it is
        // raised in the first log call nothing is sent.
        boolean retCode = true;

        try {
            if (Log.isInfoEnabled())
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::onConnect("
                                + "boolean isConnected = \""
                                + isConnected
                                + "\""
                                + ", short errorCode = \"" + errorCode + "\")"
                                + " boolean");
            // A marshaller is built on this worker's out for each event. The parameters are
            // written in the order added: the connect flag, then the error code as an unsigned
            // short, then sendMethod with the OnConnect event ID.
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException("UNABLE_TO_MARSHAL");
            marshal.addParam(isConnected);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_OnConnect_EVENT);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onConnectEvent", ioe);
        }
        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onConnect("
                    + "boolean, short)"
                    + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    /**
     * Sends the onResource event to the client once a resource has been
     * allocated.
     * 
     * @param isConnected
     *            Boolean that identifies whether a successful resource
     *            allocation was made
     * @param lniata
     *            String that shows which resource was allocated (i.e. LNIATA)
     * @param errorCode
     *            SHORT error code if allocation was not created
     * @return boolean
     * @throws SABREException
     */
    public boolean onResource(boolean isConnected, String lniata, short errorCode)
    throws SABREException {

        // Same shape as onConnect, but public, and it carries the allocated line id between the
        // flag and the error code. retCode falls to false only on IOException.
        boolean retCode = true;

        try {
            if (Log.isInfoEnabled())
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::onResource("
                                + "boolean isConnected = \""
                                + isConnected
                                + "\""
                                + ", String lniata = \""
                                + lniata
                                + "\""
                                + ", short errorCode = \""
                                + errorCode
                                + "\")"
                                + " boolean");
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException("UNABLE_TO_MARSHAL");
            marshal.addParam(isConnected);
            // The line id string sits between the boolean and the error code, so a client must
            // read the three parameters in that order.
            marshal.addParam(lniata);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_OnResource_EVENT);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onResourceEvent ", ioe);
        }
        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onResource(" + "boolean, String, short)"
                    + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    // Client call for CSAPI SendString method
    private void handleSendString(final CSAPIRPCUnMarshal unMarshal,
                                  final int version, final int pktLength,
                                  final int dispID) {
        // The debug dump is built before any lock or session check, so it records the payload even
        // for requests that are refused afterwards.
        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            bbLog.append(unMarshal.getStringValue(0));

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleSendString(CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexMaskedDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }

        // Parameter 0 holds the bytes to send, and the same buffer feeds both the translated and
        // the raw path.
        ByteBuffer bb = unMarshal.getStringValue(0);
        try {
            // isAutoLocker is true only for applications that JSabServUtil reports as
            // auto-locking. For them this worker is made auto-lock owner of the session on every
            // SendString, before the lock check, so the isLocked test is skipped for them.
            boolean isAutoLocker = false;

            if (JSabServUtil.isAutoLockingApplication(applicationName)) {
                JSabServ.jsabServLockUtil.setAutoLockOwner(sessionName, this);
                isAutoLocker = true;
            }

            // Other applications must hold the lock on the session. Without it, or without a
            // session (no connect or a failed one), the client gets onSend(false, 0x17) and
            // nothing reaches the host.
            if (session == null
                    || (!(isAutoLocker) && !JSabServ.jsabServLockUtil.isLocked(sessionName, this))) {
                onSend(false, (short) 0x17); // DEV_NOT_LOCKED
            } else {
                // The last sender is recorded before the send, so it is already set even when send
                // or sendRaw then throws.
                JSabServ.jsabServLockUtil.setLastSender(sessionName, this);

                if (isTranslateMessage()) {
                    // On the translated path each client byte is converted and appended unless the
                    // conversion yields '\0', in which case that byte is dropped. The conversion
                    // is called twice for each byte that is kept: once for the test and once for
                    // the append.
                    Message msg = new Message();
                    for (int i = 0; i < bb.length(); i++) {
                        // Masking with 0xFF undoes Java's sign extension. For example, a byte
                        // stored as -128 reaches the conversion as 128, so every input lies in 0
                        // to 255.
                        final int tempByte = 0x000000FF & (int) (bb.getByteAt(i));
                        if (JSabServUtil.convertAsciiClientToJSabserv(tempByte) != '\0') {
                            msg.append(JSabServUtil.convertAsciiClientToJSabserv(tempByte));
                        }
                    }
                    if (Log.isInfoEnabled()) {
                        Log
                                .info((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker::handleSendString("
                                        + "CSAPIRPCUnMarshal unMarshal, int version, "
                                        + "int length, int dispID)"
                                        + "\r\n"
                                        + "sending Message msg = "
                                        + "\r\n"
                                        + msg.toMaskedRequestString());
                    }
                    session.send(msg);
                } else {
                    if (Log.isInfoEnabled()) {
                        Log
                                .info((session == null ? "000000"
                                        : session.getLineIaTa().toString())
                                        + " JSabServWorker::handleSendString("
                                        + "CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID)"
                                        + "\r\n"
                                        + "sending ByteBuffer bb = "
                                        + "\r\n"
                                        + bb.toHexMaskedDumpString("Cp037"));
                    }
                    // On the raw path the client buffer goes to the session unchanged, and the log
                    // dump decodes it with Cp037.
                    session.sendRaw(bb);
                }
                // Success is reported only after send or sendRaw returned. A SABREException from
                // either skips this, and the client gets onSend(false, 0x29) below instead.
                onSend(true, (short) 0);
            }
            if (Log.isInfoEnabled()) {
                Log.info((session == null ? "000000"
                        : session.getLineIaTa().toString())
                        + " JSabServWorker::handleSendString("
                        + "CSAPIRPCUnMarshal, int, int, int)"
                        + " return");
            }
        } catch (SABREException sabreException) {
            // Any SABREException raised in the block lands here, including one from the logging
            // inside onSend(true, 0), and the client then gets onSend(false, 0x29). If that second
            // onSend also throws, the failure is only logged.
            sabreException.printStackTrace();
            try {
                onSend(false, (short) 0x29); // DEV_ERR_SENDING
            } catch (SABREException ex) {
                Log.error(ex);
            }
        }
    }

    private boolean onSend(boolean isSent, short errorCode)
    throws SABREException {
        // Sends OnSend_EVENT with the flag and the error code as an unsigned short. An IOException
        // is logged without its stack trace and yields false.
        boolean retCode = true;

        try {
            if (Log.isInfoEnabled())
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::onSend("
                                + "boolean isSent = \""
                                + isSent
                                + "\""
                                + ", short errorCode = \""
                                + errorCode
                                + "\")"
                                + " boolean");
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException("UNABLE_TO_MARSHAL");
            marshal.addParam(isSent);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_OnSend_EVENT);
        } catch (IOException io) {
            retCode = false;
            Log.error("Unable to generate onSendEvent");
        }
        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onSend("
                    + "boolean, short) return boolean = \""
                    + retCode
                    + "\"");
        return retCode;
    }

    public boolean onRecieve(ByteBuffer data, short errorCode)
    throws SABREException {
        // Forwards data to the client under OnReceive_EVENT on this worker's out. The info dump
        // decodes data with the default encoding or with Cp037, depending on translateMessage at
        // the moment of the call.
        boolean retCode = true;

        try {
            if (Log.isInfoEnabled())
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::onRecieve("
                                + "ByteBuffer data = "
                                + "\r\n"
                                + data.toHexMaskedDumpString(isTranslateMessage() ? ""
                                        : "Cp037")
                                + "\r\n"
                                + ", short errorCode = \""
                                + errorCode
                                + "\")"
                                + " boolean");
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException("UNABLE_TO_MARSHAL");
            marshal.addParam(data);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_OnReceive_EVENT);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onReceiveEvent ", ioe);
        }
        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onRecieve("
                    + "ByteBuffer, short)"
                    + " return boolean = \""
                    + retCode
                    + "\"");
        return retCode;
    }

    /**
     * Sends data received from the SABRE computer system to the client as an
     * onSitaRecieve event.
     * 
     * @param data
     *            ByteBuffer that contains the data
     * @param errorCode
     *            SHORT error code if data cannot be received
     * @return boolean
     * @throws SABREException
     */
    public boolean onSitaRecieve(final ByteBuffer data, final short errorCode)
            throws SABREException {
        // Same shape as onRecieve, but under the OnSITAReceive event ID. The info log runs before
        // the marshaller is built, so a SABREException from getLineIaTa there ends the method
        // before anything is sent.
        boolean retCode = true;

        if (Log.isInfoEnabled()) {
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onSitaRecieve("
                            + "ByteBuffer data = "
                            + "\r\n"
                            + data.toHexMaskedDumpString(isTranslateMessage() ? ""
                                    : "Cp037")
                            + "\r\n"
                            + ", short errorCode = \""
                            + errorCode + "\")" + " boolean");
        }

        try {
            final CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);

            if (null == marshal) {
                throw new SABREException(
                        "UNABLE_TO_MARSHAL in onSitaRecieve()");
            }

            marshal.addParam(data);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_OnSITAReceive_EVENT);
        } catch (final IOException ioe) {
            retCode = false;

            Log.error("Unable to generate onSitaRecieve Event ", ioe);
        }

        if (Log.isInfoEnabled()) {
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onSitaRecieve("
                            + "ByteBuffer, short)"
                            + " return boolean = \"" + retCode + "\"");
        }

        return retCode;
    }

    public boolean onSABREAvailable(boolean isSabreAvailable, short errorCode)
            throws SABREException {
        // Tells the client, under OnSABREAvailable_EVENT, whether the host is available, together
        // with the error code. retCode is cleared only by an IOException while writing.
        boolean retCode = true;

        if (Log.isInfoEnabled()) {
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onSABREAvailable("
                            + "boolean isSabreAvailable = \""
                            + isSabreAvailable
                            + "\""
                            + ", short errorCode = \""
                            + errorCode
                            + "\")" + " boolean");
        }

        try {
            final CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);

            if (null == marshal) {
                throw new SABREException(
                        "UNABLE_TO_MARSHAL in onSABREAvailable()");
            }

            marshal.addParam(isSabreAvailable);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_OnSABREAvailable_EVENT);
        } catch (final IOException ioe) {
            retCode = false;

            Log.error("Unable to generate onSABREAvailable", ioe);
        }

        if (Log.isInfoEnabled()) {
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onSABREAvailable("
                            + "boolean, short)"
                            + " return boolean = \"" + retCode + "\"");
        }

        return retCode;
    }

    private void handleDisconnectFromHost(final int version, final int pktLength,
                                          final int dispID) {
        // Only the header exists to dump, since the request has no parameters.
        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleDisconnectFromHost(int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        try {
            if (Log.isInfoEnabled()) {
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleDisconnectFromHost(int version, int length, int dispID)");
            }

            // cleanup runs before the session check, so the session goes back to the lock utility
            // first. onDisconnect(true, 0) is then sent only if the session still exists and is
            // not closed. With no session, or with one already closed, the client receives no
            // disconnect reply at all.
            cleanup();

            if (session != null && !session.isClosed()) {
	            onDisconnect(true, (short) 0);
            }
            if (Log.isInfoEnabled()) {
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleDisconnectFromHost(int, int, int)"
                                + " return");
            }
        } catch (SABREException sabreException) {
            // A SABREException raised in the block is printed, and the request ends without a
            // reply.
            sabreException.printStackTrace();
        }
    }

    /**
     * Occurs when a request to disconnect from the host system has been
     * completed.
     * 
     * @param isDisconnected
     *            Boolean that identifies whether a successful disconnection was
     *            made.
     * @param errorCode
     *            SHORT error code if disconnection was not made
     * @return boolean
     * @throws SABREException
     */
    public boolean onDisconnect(boolean isDisconnected, short errorCode)
    throws SABREException {
        // Public; writes OnDisconnect_EVENT with the flag and the unsigned-short error code, and
        // returns false only when that write throws IOException.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onDisconnect("
                            + "boolean isDisconnected = \""
                            + isDisconnected
                            + "\""
                            + ", short errorCode = \""
                            + errorCode
                            + "\")"
                            + " boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException("UNABLE_TO_MARSHAL");
            marshal.addParam(isDisconnected);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_OnDisconnect_EVENT);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onDisconnectEvent", ioe);
        }
        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onDisconnect("
                    + "boolean, short)"
                    + " return boolean = \""
                    + retCode
                    + "\"");
        return retCode;
    }

    private void handleSendLoopback(final CSAPIRPCUnMarshal unMarshal, final int version,
                                    final int pktLength, final int dispID) {
        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            bbLog.append(unMarshal.getStringValue(0));

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleSendLoopback(CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexMaskedDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        // Loopback never touches the session or the lock. The bytes are acknowledged with
        // onSendLoopback(true, 0) and then echoed.
        ByteBuffer bb = unMarshal.getStringValue(0);
        try {
            if (Log.isInfoEnabled())
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleSendLoopback("
                                + "CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID)"
                                + " Sent Bytes: "
                                + "\r\n"
                                + bb.toHexMaskedDumpString("Cp037"));

            onSendLoopback(true, (short) 0);
        } catch (SABREException sabreException) {
            sabreException.printStackTrace();
        }
        // The echo runs in its own try block, so it still happens when the acknowledgement threw
        // SABREException.
        try {
            onRecieveLoopback(bb, (short) 0);
            if (Log.isInfoEnabled())
                Log.info((session == null ? "000000"
                        : session.getLineIaTa().toString())
                        + " JSabServWorker::handleSendLoopback("
                        + "CSAPIRPCUnMarshal, int, int, int)" + " return");
        } catch (SABREException sabreException) {
            sabreException.printStackTrace();
        }
    }

    private boolean onSendLoopback(boolean isSent, short errorCode)
    throws SABREException {
        // Acknowledges a loopback send under OnSendLoopback_EVENT. Failure handling matches the
        // other event methods: false only on IOException.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onSendLoopback("
                            + "boolean isSent = \""
                            + isSent
                            + "\""
                            + ", short errorCode = \""
                            + errorCode
                            + "\")"
                            + " boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException("UNABLE_TO_MARSHAL");
            marshal.addParam(isSent);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_OnSendLoopback_EVENT);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onSendLoopback", ioe);
        }
        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onSendLoopback("
                    + "boolean, short)" + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private boolean onRecieveLoopback(ByteBuffer data, short errorCode)
    throws SABREException {
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onRecieveLoopback("
                            + "ByteBuffer data = "
                            + "\r\n"
                            + data.toHexMaskedDumpString(isTranslateMessage() ? ""
                                    : "Cp037")
                            + "\r\n"
                            + ", short errorCode = \""
                            + errorCode
                            + "\")"
                            + " boolean");
        // The echo goes to the stream returned by JSabServ.getMDBCSAPIOutputStream rather than to
        // this worker's out, and it uses the ordinary OnReceive event ID.
        DataOutputStream MDBCSAPIOutputStream = JSabServ
        .getMDBCSAPIOutputStream();
        try {

            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(
                    MDBCSAPIOutputStream);
            // When that stream is null, the echo is skipped with an error log and the method still
            // returns true, since only an IOException clears retCode.
            if ((null == marshal) || (null == MDBCSAPIOutputStream))
                Log.error("UNABLE_TO_MARSHAL at onRecieveLoopback()");
            else {
                marshal.addParam(data);
                marshal.addUnSignedShortParam(errorCode);
                marshal.sendMethod(CSAPIRPC.DISP_ID_OnReceive_EVENT);
            }
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onReceiveEvent ", ioe);
        }
        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onRecieveLoopback("
                    + "ByteBuffer, short)"
                    + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private void handleTranslateMessages(final CSAPIRPCUnMarshal unMarshal, final int version,
                                         final int pktLength, final int dispID) {
        // The flag is stored before any logging, so the dump below already uses the new encoding
        // choice. Later SendString requests, dumps and events follow it until another
        // TranslateMessages request arrives or a connect with device type 1 or 2 overrides it.
        translateMessage = unMarshal.getBoolValue(0);

        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            // The new flag is dumped after the header as a single byte, 1 or 0.
            bbLog.append(translateMessage ? (byte) 1 : (byte) 0);

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleTranslateMessages(CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        try {
            if (Log.isInfoEnabled()) {
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleTranslateMessages(CSAPIRPCUnMarshal unMarshal, int version, "
                                + "int length, int dispID) "
                                + "\r\n"
                                + "       Translatemessage = \""
                                + translateMessage + "\"");
            }

            // The reply echoes the stored flag with error code 0 under TranslateMessages_RESPONSE.
            onTranslateMessages(translateMessage, (short) 0);
            if (Log.isInfoEnabled()) {
                Log.info((session == null ? "000000"
                        : session.getLineIaTa().toString())
                        + " JSabServWorker::handleTranslateMessages("
                        + "CSAPIRPCUnMarshal, int, int, int)" + " return");
            }
        } catch (Exception exception) {
            // Exception is caught, not only SABREException, so any failure while replying is
            // logged and the read loop carries on.
            Log.error("Exception in JSabServWorker handleTranslateMessages()", exception);
        }
    }

    private boolean onTranslateMessages(boolean isTranslated, short errorCode)
    throws SABREException {
        // Writes the translation flag and the error code. Unlike most events here, the ID used is
        // a RESPONSE constant.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onTranslateMessages("
                            + "boolean isTranslated = \""
                            + isTranslated
                            + "\""
                            + ", short errorCode = \""
                            + errorCode
                            + "\")"
                            + " boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException("UNABLE_TO_MARSHAL");
            marshal.addParam(isTranslated);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_TranslateMessages_RESPONSE);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onTranslateMessages", ioe);
        }
        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onTranslateMessages("
                    + "boolean, short)" + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    /**
     * Handles an AccumulateMessages request; the onAccumulateMessages event is
     * only sent back when accumulation is requested.
     * 
     * @param unMarshal
     * @param version
     * @param pktLength
     * @param dispID
     */
    private void handleAccumulateMessages(final CSAPIRPCUnMarshal unMarshal,
                                          final int version, final int pktLength, final int dispID) {

        // The flag only decides whether a reply is sent; this method does not store it.
        final boolean isAccumulateMessages = unMarshal.getBoolValue(0);

        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            bbLog.append(isAccumulateMessages ? (byte) 1 : (byte) 0);

            try {
                Log.debug((session == null ? "000000"
                        : session.getLineIaTa().toString())
                        + " JSabServWorker::handleAccumulateMessages(CSAPIRPCUnMarshal unMarshal, int version, "
                        + "int length, int dispID) DataInputStream in = "
                        + "\r\n"
                        + bbLog.toHexDumpString(isTranslateMessage() ? ""
                                : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        try {
            if (Log.isInfoEnabled()) {
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleAccumulateMessages(CSAPIRPCUnMarshal unMarshal, int version, "
                                + "int length, int dispID) isAccumulateMessages = \""
                                + isAccumulateMessages + "\"");
            }

            if (isAccumulateMessages) {
                onAccumulateMessages(true, (short) 0);
            }

            if (Log.isInfoEnabled()) {
                Log.info((session == null ? "000000"
                        : session.getLineIaTa().toString())
                        + " JSabServWorker::handleAccumulateMessages("
                        + "CSAPIRPCUnMarshal, int, int, int)" + " return");
            }
        } catch (SABREException sabreException) {
            Log.error("Exception in JSabServWorker handleAccumulateMessages():" +
                    sabreException);
        }
    }

    private boolean onAccumulateMessages(boolean isAccumulateMessages, short errorCode)
    throws SABREException {
        // Sends the flag and the unsigned-short code under AccumulateMessages_RESPONSE. retCode
        // turns false only on IOException.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onAccumulateMessages("
                            + "boolean isAccumulateMessages = \""
                            + isAccumulateMessages
                            + "\""
                            + ", short errorCode = \""
                            + errorCode
                            + "\")"
                            + " boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException(
                        "UNABLE_TO_MARSHAL in onAccumulateMessages()");
            marshal.addParam(isAccumulateMessages);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_AccumulateMessages_RESPONSE);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onAccumulateMessages", ioe);
        }

        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onAccumulateMessages("
                    + "boolean, short)"
                    + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private void handleMonitorConnection(final CSAPIRPCUnMarshal unMarshal,
                                         final int version, final int pktLength, final int dispID) {
        // Follows the same pattern as accumulate: a false flag gets no reply and nothing is
        // stored.
        final boolean isMonitorConnection = unMarshal.getBoolValue(0);

        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            bbLog.append(unMarshal.getStringValue(0));

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleMonitorConnection(CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexMaskedDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        try {
            if (Log.isInfoEnabled()) {
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleMonitorConnection(CSAPIRPCUnMarshal unMarshal, int version, "
                                + "int length, int dispID) isMonitorConnection = \""
                                + isMonitorConnection + "\"");
            }

            if (isMonitorConnection) {
                onMonitorConnection(true, (short) 0);
            }

            if (Log.isInfoEnabled()) {
                Log.info((session == null ? "000000"
                        : session.getLineIaTa().toString())
                        + " JSabServWorker::handleMonitorConnection("
                        + "CSAPIRPCUnMarshal, int, int, int)" + " return");
            }
        } catch (SABREException sabreException) {
            // A failure is logged at error level with the line id. If that lookup throws again,
            // the error is dropped.
            try {
                Log
                        .error((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " Exception in JSabServWorker::handleAccumulateMessages(CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID):"
                                + sabreException);
            } catch (SABREException e1) {
            }
        }
    }

    private boolean onMonitorConnection(boolean isMonitorConnection,
            short errorCode) throws SABREException {
        // Sends the flag and code under MonitorConnection_RESPONSE. retCode turns false only on
        // IOException.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onMonitorConnection("
                            + "boolean isMonitorConnection = \""
                            + isMonitorConnection
                            + "\""
                            + ", short errorCode = \""
                            + errorCode
                            + "\")"
                            + " boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException(
                        "UNABLE_TO_MARSHAL in onMonitorConnection()");
            marshal.addParam(isMonitorConnection);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_MonitorConnection_RESPONSE);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onMonitorConnection", ioe);
        }

        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onAccumulateMessages("
                    + "boolean, short)"
                    + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private void handleLock(final int version, final int pktLength, final int dispID) {
        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleLock(int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        try {
            if (Log.isInfoEnabled())
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleLock("
                                + "int version, int length, int dispID)"
                                + " applicationName = \""
                                + applicationName + "\"");
            // Auto-locking applications get success at once, with this worker recorded as last
            // sender and no call to lock. For other applications, lock receives all the connect
            // fields, this out stream and this worker; true becomes onLock(true, 0) and false
            // becomes onLock(false, 1). Before a ConnectToHost those fields are still null, false,
            // null and -1.
            if (JSabServUtil.isAutoLockingApplication(applicationName)) {
                JSabServ.jsabServLockUtil.setLastSender(sessionName, this);
                onLock(true, (short) 0);
            } else {
                if (JSabServ.jsabServLockUtil.lock(
                        applicationName, sessionName, session, shared,
                        deviceType, out, this))

                    onLock(true, (short) 0);
                else {
                    onLock(false, (short) 1);
                }
            }
            if (Log.isInfoEnabled()) {
                Log.info((session == null ? "000000"
                        : session.getLineIaTa().toString())
                        + " JSabServWorker::handleLock(int, int, int)"
                        + " return");
            }
        } catch (SABREException sabreException) {
            Log.error("Exception in JSabServWorker::handleLock():"
                    + sabreException);
        }
    }

    private boolean onLock(boolean isLocked, short errorCode)
    throws SABREException {
        // Sends Lock_EVENT with the lock result and error code. retCode turns false only on
        // IOException.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onLock("
                            + "boolean isLocked = \""
                            + isLocked
                            + "\""
                            + ", short errorCode = \""
                            + errorCode
                            + "\")"
                            + " boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException("UNABLE_TO_MARSHAL in onLock()");
            marshal.addParam(isLocked);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_Lock_EVENT);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onLockEvent", ioe);
        }

        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onLock("
                    + "boolean, short)"
                    + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private void handleReleaseWaitingMessages(final int version, final int pktLength,
                                              final int dispID) {
        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleReleaseWaitingMessages(int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        try {
            if (Log.isInfoEnabled()) {
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleReleaseWaitingMessages(int version, int length, int dispID)");
            }

            // Always reports release success with code 0, whatever the session state.
            onReleaseWaitingMessages(true, (short) 0);
            if (Log.isInfoEnabled()) {
                Log.info((session == null ? "000000"
                        : session.getLineIaTa().toString())
                        + " JSabServWorker::handleReleaseWaitingMessages(int, int, int)"
                        + " return");
            }
        } catch (SABREException sabreException) {
            sabreException.printStackTrace();
        }
    }

    private boolean onReleaseWaitingMessages(boolean isWaitingMessagesReleased,
            short errorCode) throws SABREException {

        // Sends the release flag and code under ReleaseWaitingMessages_RESPONSE.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onReleaseWaitingMessages("
                            + "boolean isWaitingMessagesReleased = \""
                            + isWaitingMessagesReleased
                            + "\""
                            + ", short errorCode = \""
                            + errorCode
                            + "\")"
                            + " boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException(
                        "UNABLE_TO_MARSHAL in onReleaseWaitingMessages()");
            marshal.addParam(isWaitingMessagesReleased);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_ReleaseWaitingMessages_RESPONSE);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onReleaseWaitingMessages response",
                    ioe);
        }

        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onReleaseWaitingMessages("
                    + "boolean, short)"
                    + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private void handleUnlock(final int version, final int pktLength, final int dispID) {
        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleUnlock(int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        try {
            if (Log.isInfoEnabled())
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleUnlock("
                                + "int version, int length, int dispID)"
                                + " sessionName = \""
                                + sessionName + "\"");
            // unLock receives sessionName, session and this worker, and its boolean becomes
            // onUnlock(true, 0) or onUnlock(false, 1). An auto-locking application goes through
            // unLock like any other, unlike in handleLock.
            if (JSabServ.jsabServLockUtil.unLock(sessionName, session, this))
                onUnlock(true, (short) 0);
            else {
                onUnlock(false, (short) 1);
            }
            if (Log.isInfoEnabled()) {
                Log.info((session == null ? "000000"
                        : session.getLineIaTa().toString())
                        + " JSabServWorker::handleUnlock(int, int, int)"
                        + " return");
            }

        } catch (SABREException sabreException) {
            sabreException.printStackTrace();
        }
    }

    private boolean onUnlock(boolean isLocked, short errorCode)
    throws SABREException {
        // The isLocked parameter carries the unlock result, so true here means the unlock
        // succeeded.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onUnlock("
                            + "boolean isLocked = \""
                            + isLocked
                            + "\""
                            + ", short errorCode = \""
                            + errorCode
                            + "\")"
                            + " boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException("UNABLE_TO_MARSHAL in onUnlock()");
            marshal.addParam(isLocked);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_Unlock_EVENT);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onUnlockEvent", ioe);
        }

        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onUnlock("
                    + "boolean, short)"
                    + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private void handleGetLastErrorMessage(final int version, final int pktLength,
                                           final int dispID) {
        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleGetLastErrorMessage(int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        byte[] bArray = null;
        try {
            if (Log.isInfoEnabled())
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleGetLastErrorMessage(int version, int length, int dispID)"
                                + " session.isClosed() = \""
                                + (session == null || session.isClosed()) + "\"");
            // The reply reflects only session state. No session, or a closed one, gives the bytes
            // of "Error", and an open session gives the bytes of "No Error".
            if (session == null || session.isClosed()) {
                final byte[] ebar = { (byte) 'E', (byte) 'r', (byte) 'r',
                        (byte) 'o', (byte) 'r' };
                bArray = ebar;
            } else {
                final byte[] nebar = { (byte) 'N', (byte) 'o', (byte) 32,
                        (byte) 'E', (byte) 'r', (byte) 'r', (byte) 'o',
                        (byte) 'r' };
                bArray = nebar;
            }
            final ByteBuffer bb = new ByteBuffer(bArray);
            onGetLastErrorMessage(bb);
            if (Log.isInfoEnabled())
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleGetLastErrorMessage(int, int, int)"
                                + " return");
        } catch (SABREException sabreException) {
            // Only the root cause of the SABREException is logged, and the client gets no reply.
            Log.error(sabreException.getRootCause());
        }
    }

    /**
     * Sends the error text under method id 7 (GetLastErrorMessage_RESPONSE).
     */
    private boolean onGetLastErrorMessage(ByteBuffer errorMessage)
    throws SABREException {
        // Sends only the message buffer, with no error code, as the sole parameter.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onGetLastErrorMessage("
                            + "ByteBuffer errorMessage = "
                            + "\r\n"
                            + errorMessage.toHexDumpString(isTranslateMessage() ? ""
                                    : "Cp037")
                            + "\r\n" + ") boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException(
                        "UNABLE_TO_MARSHAL in GetLastProtocolError()");
            marshal.addParam(errorMessage);
            marshal.sendMethod(CSAPIRPC.DISP_ID_GetLastErrorMessage_RESPONSE);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate GetLastProtocolError Response", ioe);
        }

        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onGetLastErrorMessage("
                    + "ByteBuffer)"
                    + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private void handleGetLastProtocolError(final int version, final int pktLength,
                                            final int dispID) {
        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleGetLastProtocolError(int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        try {
            if (Log.isInfoEnabled())
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleGetLastProtocolError(int version, int length, int dispID)");
            // Always answers with code 0.
            onGetLastProtocolError((short) 0);
            if (Log.isInfoEnabled())
                Log.info((session == null ? "000000"
                        : session.getLineIaTa().toString())
                        + " JSabServWorker::handleGetLastProtocolError(int, int, int)"
                        + " return");
        } catch (SABREException sabreException) {
            sabreException.printStackTrace();
        }
    }

    private boolean onGetLastProtocolError(short errorCode)
    throws SABREException {
        // The reply carries a single unsigned-short code and no flag.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onGetLastProtocolError("
                            + "short errorCode = \"" + errorCode + "\")" + " boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException(
                        "UNABLE_TO_MARSHAL in GetLastProtocolError()");
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_GetLastProtocolError_RESPONSE);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate GetLastProtocolError Response", ioe);
        }

        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onGetLastProtocolError("
                    + "short)" + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private void handleGetLastProtocolErrorMessage(final int version,
            final int pktLength, final int dispID) {
        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleGetLastProtocolErrorMessage(int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        // The reply text is fixed to the bytes of "Error", whatever the session state.
        final byte[] bArray = { (byte) 'E', (byte) 'r', (byte) 'r', (byte) 'o',
        		(byte) 'r' };
        final ByteBuffer bb = new ByteBuffer(bArray);
        try {
            if (Log.isInfoEnabled())
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleGetLastProtocolErrorMessage(int version, int length, int dispID)");
            onGetLastProtocolErrorMessage(bb);
            if (Log.isInfoEnabled())
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleGetLastProtocolErrorMessage(int, int, int)"
                                + " return");

        } catch (SABREException sabreException) {
            sabreException.printStackTrace();
        }
    }

    private boolean onGetLastProtocolErrorMessage(ByteBuffer errorMessage)
    throws SABREException {
        // Sends only the message buffer under GetLastProtocolErrorMessage_RESPONSE.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onGetLastProtocolErrorMessage("
                            + "ByteBuffer errorMessage = "
                            + "\r\n"
                            + errorMessage.toHexDumpString(isTranslateMessage() ? ""
                                    : "Cp037")
                            + "\r\n" + ") boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException(
                        "UNABLE_TO_MARSHAL in GetLastProtocolErrorMessage()");
            marshal.addParam(errorMessage);
            marshal.sendMethod(CSAPIRPC.DISP_ID_GetLastProtocolErrorMessage_RESPONSE);

        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate GetLastProtocolErrorMessage Response",
                    ioe);
        }

        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onGetLastProtocolErrorMessage("
                    + "ByteBuffer)"
                    + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private void handleGetStatusPROPERTY(final int version, final int pktLength,
                                         final int dispID) {
        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleGetStatusPROPERTY(int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        try {
            if (Log.isInfoEnabled())
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleGetStatusPROPERTY(int version, int length, int dispID)");
            // Status is always reported as 0.
            onGetStatusPROPERTY((short) 0);
            if (Log.isInfoEnabled())
                Log.info((session == null ? "000000"
                        : session.getLineIaTa().toString())
                        + " JSabServWorker::handleGetStatusPROPERTY(int, int, int)"
                        + " return");
        } catch (SABREException sabreException) {
            sabreException.printStackTrace();
        }
    }

    private boolean onGetStatusPROPERTY(short errorCode) throws SABREException {
        // Sends the status code under GetStatusPROPERTY_RESPONSE and returns false only on
        // IOException.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onGetStatusPROPERTY("
                            + "short errorCode = \""
                            + errorCode
                            + "\")"
                            + " boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException(
                        "UNABLE_TO_MARSHAL in onGetStatusPROPERTY()");
            marshal.addParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_GetStatusPROPERTY_RESPONSE);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onGetStatusPROPERTY Response", ioe);
        }
        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onGetStatusPROPERTY("
                    + "short)" + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private void handleChangeSystem(final CSAPIRPCUnMarshal unMarshal, final int version,
                                    final int pktLength, final int dispID) {
        // Parameter 0 names the requested system. It is only written to the logs, masked, and no
        // session or connection is changed.
        ByteBuffer bb = unMarshal.getStringValue(0);

        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            bbLog.append(unMarshal.getStringValue(0));

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleChangeSystem(CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexMaskedDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        try {
            if (Log.isInfoEnabled()) {
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleChangeSystem(CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID) New System:: "
                                + "\r\n"
                                + bb.toHexMaskedDumpString());
            }

            // Success is reported unconditionally, with code 0.
            onChangeSystem(true, (short) 0);

            if (Log.isInfoEnabled()) {
                Log.info((session == null ? "000000"
                        : session.getLineIaTa().toString())
                        + " JSabServWorker::handleChangeSystem("
                        + "CSAPIRPCUnMarshal, int, int, int)" + " return");
            }
        } catch (SABREException sabreException) {
            sabreException.printStackTrace();
        }
    }

    private boolean onChangeSystem(boolean isChanged, short errorCode)
    throws SABREException {
        // Sends the change flag and code under ChangeSystem_RESPONSE.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onChangeSystem("
                            + "boolean isChanged = \""
                            + isChanged
                            + "\""
                            + ", short errorCode = \""
                            + errorCode
                            + "\")"
                            + " boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException(
                        "UNABLE_TO_MARSHAL in onChangeSystem()");
            marshal.addParam(isChanged);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_ChangeSystem_RESPONSE);
        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onChangeSystem event", ioe);
        }
        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onChangeSystem("
                    + "boolean, short)" + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private void handleDisconnectEndSystem(final CSAPIRPCUnMarshal unMarshal,
                                           final int version, final int pktLength, final int dispID) {
        // Parameter 0 names the system to disconnect. It is only logged, and the session is left
        // untouched.
        ByteBuffer bb = unMarshal.getStringValue(0);

        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            bbLog.append(unMarshal.getStringValue(0));

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleDisconnectEndSystem(CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexMaskedDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }

        try {
            if (Log.isInfoEnabled()) {
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleDisconnectEndSystem(CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID) System to disconnect :: "
                                + "\r\n"
                                + bb.toHexMaskedDumpString());
            }

            // Success is reported unconditionally, with code 0.
            onDisconnectEndSystem(true, (short) 0);

            if (Log.isInfoEnabled()) {
                Log.info((session == null ? "000000"
                        : session.getLineIaTa().toString())
                        + " JSabServWorker::handleDisconnectEndSystem("
                        + "CSAPIRPCUnMarshal, int, int, int)" + " return");
            }

        } catch (SABREException sabreException) {
            sabreException.printStackTrace();
        }
    }

    private boolean onDisconnectEndSystem(boolean isEndSystemDisconnected,
            short errorCode) throws SABREException {
        // Sends the flag and code under DisconnectEndSystem_RESPONSE.
        boolean retCode = true;

        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onDisconnectEndSystem("
                            + "boolean isEndSystemDisconnected = \""
                            + isEndSystemDisconnected
                            + "\""
                            + ", short errorCode = \""
                            + errorCode
                            + "\")"
                            + " boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException(
                        "UNABLE_TO_MARSHAL in onDisconnectEndSystem()");
            marshal.addParam(isEndSystemDisconnected);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_DisconnectEndSystem_RESPONSE);

        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onDisconnectEndSystem event", ioe);
        }

        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onDisconnectEndSystem("
                    + "boolean, short)"
                    + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private void handleEnableBinaryMode(final CSAPIRPCUnMarshal unMarshal, final int version,
                                        final int pktLength, final int dispID) {

        // The flag only decides whether an acknowledgement is sent; it is not stored and does not
        // touch translateMessage.
        boolean isEnableBinaryMode = unMarshal.getBoolValue(0);
        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            bbLog.append(unMarshal.getStringValue(0));

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleEnableBinaryMode(CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexMaskedDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
        if (Log.isInfoEnabled()) {
            try {
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleEnableBinaryMode(CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID) "
                                + "boolean isEnableBinaryMode = \""
                                + isEnableBinaryMode + "\")");
            } catch (SABREException ex) {
            }
        }

        // Only a true flag is acknowledged. Any exception from onEnableBinaryMode is logged at
        // info level, so it does not reach the read loop.
        if (isEnableBinaryMode) {
            try {
                onEnableBinaryMode(true, (short) 0);
            } catch (Exception ex) {
                try {
                    Log
                            .info((session == null ? "000000"
                                    : session.getLineIaTa().toString())
                                    + " Exception in JSabServWorker::handleEnableBinaryMode(CSAPIRPCUnMarshal unMarshal, int version, int length, int dispID):"
                                    + ex);
                } catch (SABREException ex1) {
                }
            }
        }

        if (Log.isInfoEnabled()) {
            try {
                Log
                        .info((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleEnableBinaryMode(CSAPIRPCUnMarshal, int, int, int) return ");
            } catch (SABREException ex) {
            }
        }
    }

    private boolean onEnableBinaryMode(boolean isEnableBinaryMode, short errorCode)
    throws SABREException {
        // Sends the flag and code under EnableBinaryMode_RESPONSE and returns false only on
        // IOException.
        boolean retCode = true;
        if (Log.isInfoEnabled())
            Log
                    .info((session == null ? "000000"
                            : session.getLineIaTa().toString())
                            + " JSabServWorker::onEnableBinaryMode("
                            + "boolean isEnableBinaryMode = \""
                            + isEnableBinaryMode
                            + "\""
                            + ", short errorCode = \""
                            + errorCode
                            + "\")"
                            + " boolean");
        try {
            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(out);
            if (null == marshal)
                throw new SABREException(
                        "UNABLE_TO_MARSHAL onEnableBinaryMode response");

            marshal.addParam(isEnableBinaryMode);
            marshal.addUnSignedShortParam(errorCode);
            marshal.sendMethod(CSAPIRPC.DISP_ID_EnableBinaryMode_RESPONSE);

        } catch (IOException ioe) {
            retCode = false;
            Log.error("Unable to generate onEnableBinaryMode response", ioe);
        }

        if (Log.isInfoEnabled())
            Log.info((session == null ? "000000"
                    : session.getLineIaTa().toString())
                    + " JSabServWorker::onEnableBinaryMode("
                    + "boolean, short)"
                    + " return boolean = \"" + retCode + "\"");
        return retCode;
    }

    private void handleLogRequest(final CSAPIRPCUnMarshal unMarshal) {
        // getLongValue returns an int here; logLevelALL and logLevelOFF are the Integer bounds.
        final int logLevel = unMarshal.getLongValue(0);
        // Parameter 1 is the client's text. It is written with toMaskedString and prefixed with
        // the line id, or with "000000" before a connect.
        final ByteBuffer logString = unMarshal.getStringValue(1);
        try {
            // ALL, TRACE and DEBUG all map to Log.debug. INFO, WARN, ERROR and FATAL map one to
            // one, and OFF drops the text. Any other value is logged at error level along with the
            // number that was received.
            switch (logLevel) {
            case CSAPIRPC.logLevelALL:
                Log
                        .debug(((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabserv Log Request:" + "\r\n" + logString
                                .toMaskedString()));
                break;
            case CSAPIRPC.logLevelTRACE:
                Log
                        .debug(((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabserv Log Request:" + "\r\n" + logString
                                .toMaskedString()));
                break;
            case CSAPIRPC.logLevelDEBUG:
                Log
                        .debug(((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabserv Log Request:" + "\r\n" + logString
                                .toMaskedString()));
                break;
            case CSAPIRPC.logLevelINFO:
                Log
                        .info(((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabserv Log Request:" + "\r\n" + logString
                                .toMaskedString()));
                break;
            case CSAPIRPC.logLevelWARN:
                Log
                        .warn(((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabserv Log Request:" + "\r\n" + logString
                                .toMaskedString()));
                break;
            case CSAPIRPC.logLevelERROR:
                Log
                        .error(((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabserv Log Request:" + "\r\n" + logString
                                .toMaskedString()));
                break;
            case CSAPIRPC.logLevelFATAL:
                Log
                        .fatal(((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabserv Log Request:" + "\r\n" + logString
                                .toMaskedString()));
                break;
            case CSAPIRPC.logLevelOFF:
                break;
            default:
                Log
                        .error(((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabserv Log Requested Unknown Log Level: "
                                + logLevel + " :" + "\r\n" + logString
                                .toMaskedString()));

            }
        } catch (SABREException ex) {
            // A SABREException from the line id lookup is printed and the text is lost. Either
            // way, nothing is sent to the client.
            ex.printStackTrace();
        }
    }

    public boolean isTranslateMessage() {
        // Public read of the translation flag. Log dumps throughout this class pick Cp037 when it
        // is false.
        return translateMessage;
    }

    private void handleUnknownPacket(final int version, final int pktLength,
                                     final int dispID) throws IOException {
        // Only the header is dumped, and only when debug is on. The client gets no reply, and
        // nothing is written to out.
        if (Log.isDebugEnabled()) {
            final ByteBuffer bbLog = getLogByteBuffer(version, pktLength, dispID);

            try {
                Log
                        .debug((session == null ? "000000"
                                : session.getLineIaTa().toString())
                                + " JSabServWorker::handleUnknownPacket(DataInputStream istream, int version, int length, int dispID) DataInputStream in = "
                                + "\r\n"
                                + bbLog.toHexDumpString(isTranslateMessage() ? ""
                                        : "Cp037"));
            } catch (SABREException ex) {
            }
        }
    }

    void cleanup() {
        // releaseSession runs at most once until processInputStream clears the flag again, so a
        // repeated call in the same run does nothing. Before any connect, sessionName is still
        // null and is passed as it stands.
        if (!hasCleanupBeenCalled) {
            JSabServ.jsabServLockUtil.releaseSession(sessionName, this);
            hasCleanupBeenCalled = true;
        }
    }

    public String getApplicationName() {
        // Null until a ConnectToHost request has been read.
        return applicationName;
    }

    public String getSessionName() {
        // Null until a ConnectToHost request has been read; it is the name used for all lock
        // utility calls.
        return sessionName;
    }

}
