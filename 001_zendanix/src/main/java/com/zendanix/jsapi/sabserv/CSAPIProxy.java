/*
 * Client end of a socket RPC link to a local or remote server process. The constructor may launch
 * that server and opens the socket. connectToHost then starts a daemon reader thread and sends the
 * connect request; the other request methods marshal their calls onto the shared output stream.
 * run() decodes each packet header and passes the packet by id to a handler, which stores the
 * error code and message in shared fields and wakes any requester blocked on the lock monitor.
 * Incoming data segments queue in receiveQ for the receive methods, which can convert bytes into
 * Message form through the translation tables. Sending, locking and receiving need a successful
 * connectToHost first, since that sets isConnected.
 */
package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.CommonTranslationTables;
import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREEvent;
import com.zendanix.jsapi.SABREEventMulticaster;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREListener;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.INIFile;
import com.zendanix.jsapi.util.Masker;
import com.zendanix.jsapi.util.nativecode.WindowsRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Properties;

class CSAPIProxy implements Runnable {
    /**
     * Shared by all instances and reloaded by every constructor with an empty locale, so the base
     * TextResource bundle is used. Its keys also act as error identifiers: several methods pass
     * lastErrorMessage to getString.
     */
    static java.util.ResourceBundle resource =
        java.util.ResourceBundle.getBundle(
            "com.zendanix.jsapi.sabserv.TextResource",
            new java.util.Locale("", ""));

    /**
     * Lookup tables indexed by byte value or by char. In sabre2ascii the low byte of an entry is
     * the plain mapping and the high byte is the mapping used after a SABRE_DLE_CHAR. In
     * ascii2sabre, bit 0x8000 asks for a DLE prefix and the low byte is the code to emit, where 0
     * means emit nothing.
     */
    static final char[] sabre2ascii = CommonTranslationTables.sabre2ascii;
    static final char[] ascii2sabre = CommonTranslationTables.ascii2sabre;
    /**
     * Byte values used by translateToJSAPI and send(Message). DLE marks an escaped byte and the
     * EOM values end outgoing messages. A NOP control byte is mapped to 0x85 instead of going
     * through the table.
     */
    private static final char SABRE_DLE_CHAR = (char)0x5D;
    private static final char SABRE_EOMC_CHAR = (char)0x4E;
    private static final char SABRE_EOMU_CHAR = (char)0x5F;
    private static final char SABRE_EOMPB_CHAR = (char)0x7E;
    private static final char SABRE_NOP_CHAR = (char)0x6C;


    /**
     * Wait limit in milliseconds for replies to the connect, lock, unlock, monitor and send
     * requests. It is static, so each five-argument constructor that completes replaces it for
     * every instance.
     */
    private static long COMMAND_TIMEOUT = 20000; //default timeout in milli seconds

    private Socket socket;
    private DataInputStream is;
    private DataOutputStream os;
    /**
     * Identity check for the reader loop: run() continues only while this field holds the running
     * thread. stop() or a later start() therefore ends an existing loop at its next check.
     */
    private volatile Thread readerThread = null;
    /**
     * Monitor that pairs a request with its reply. Requesters send and wait while holding it, and
     * the reply handlers on the reader thread call notifyAll under it.
     */
    private java.lang.Object lock = new java.lang.Object();
    private LineIaTa lniata;
    /**
     * Reply status written by the handlers on the reader thread and read by the waiting requester
     * after it wakes; 0 means no error. Requesters reset it before sending so that an older
     * failure is not read as the result of this request.
     */
    private int lastErrorCode = 0;
    private String lastErrorMessage;
    private boolean isConnected = false;
    /**
     * FIFO of received ByteBuffer segments. handleOnReceiveEvent appends to it on the reader
     * thread, and the receive methods take from the front. It is also the monitor those receivers
     * wait on.
     */
    private java.util.Vector receiveQ = new java.util.Vector(); //Used by the receive() method.

    private SABREListener sabreListener;
    /**
     * True until the first send of any kind has sent the translate-messages setting. sendString
     * and sendLoopback send true and the two send overloads send false, so whichever runs first
     * fixes the setting for the connection.
     */
    private boolean isTranslationOn = true;

    boolean onConnectResult = false;
    boolean onResourceResult = false;
    boolean onSendLoopbackResult = false;
    boolean onSendResult= false;
    boolean monitorConnectionResult = false;

    /**
     * Loads the resource bundle and nothing else; socket, streams and reader thread stay unset, so
     * isClosed() reports true.
     */
    CSAPIProxy() {
      resource = java.util.ResourceBundle.getBundle(
                      "com.zendanix.jsapi.sabserv.TextResource",
                      new java.util.Locale("", ""));
    }

    /**
     * Delegates with the legacy-server choice taken from JSabServUtil and with no settings, so the
     * JSabServ configuration is not refreshed.
     */
    CSAPIProxy(String host) throws SABREException {
        // Uses port 1001 and a 10 second command timeout, passed in milliseconds as the
        // three-argument constructor expects.
        this(host, 1001, 10 * 1000,JSabServUtil.isUseLegacySabServ(),null); //host, port, timeout
    }

    /**
     * Starts a local server when asked, then opens the socket; no request is sent until
     * connectToHost. A host that cannot be resolved becomes UNKNOWN_HOST with the host in the
     * text, and any other socket failure becomes SABSERV_CONNECT_FAIL. In both cases
     * COMMAND_TIMEOUT keeps its earlier value.
     */
    CSAPIProxy(String host,
              int portNum,
              int cmdTimeOut,
              boolean useLegacySabServ,Properties jSabServSettings) throws SABREException{

        resource = java.util.ResourceBundle.getBundle(
                         "com.zendanix.jsapi.sabserv.TextResource",
                         new java.util.Locale("", ""));
        try {
           if(Log.isDebugEnabled()) {
            Log.debug("CSAPIProxy host: " + host);
            Log.debug("CSAPIProxy portNum: " + portNum);
            Log.debug("CSAPIProxy cmdTimeOut (in milli sec): " + cmdTimeOut);
          }

           // Legacy mode launches sabserv.exe through the native registry helper. A missing native
           // library only logs a warning, and the socket attempt below still runs.
           if(useLegacySabServ){
             try{
               Log.info("Starting sabserv.exe");
               if(!WindowsRegistry.startWinApp("sabserv.exe")){
                 Log.warn("Unable to Start Sabserv.exe. Try manually.");
               }
             }catch(UnsatisfiedLinkError ule){
               Log.warn("CSAPIProxy:JNIREG.DLL Missing. Try to start Sabserv.exe manually "+ule);
             }
           }else{
            // A null settings object leaves the configuration JSabServUtil already holds
            // unchanged.
            if(jSabServSettings != null){
              JSabServUtil.refreshConfig(jSabServSettings);
            }
            Log.info("Starting JSabServ on port:"+JSabServUtil.getJSabServPort());
            // Starting the in-process JSabServ can fail, for example when its port is taken. The
            // exception is only logged and the proxy still connects, so a server already running
            // on that port can answer.
            try{
             new JSabServ(
                       JSabServUtil.getJSabServNumberOfWorkers(),
                       JSabServUtil.getJSabServMaxPriority(),
                       JSabServUtil.getJSabServPort());

            }catch(Exception se){
               //In case the local SabServ is running we need to connect to that.
               Log.info("Unable to start JSabServ maybe the PORT:"+
                         JSabServUtil.getJSabServPort() +
                         " is not available.");
            }
           }

            // Null, or "local" in any letter case, resolves to this machine's host name. The
            // socket uses portNum, which need not equal the JSabServ port configured above.
            if(host == null || host.equalsIgnoreCase("local")) {
               host = InetAddress.getLocalHost().getHostName();
            }
            socket = new Socket(host, portNum);

            if(Log.isInfoEnabled()) {
              Log.info("CSAPIProxy:Connected to " + host + " on port " + portNum+'.');
            }
        } catch (UnknownHostException uhe) {
            Object[] arg = {host};
            throw new SABREException(
                       java.text.MessageFormat.format(resource.getString("UNKNOWN_HOST"), arg),uhe);
        } catch (IOException ioe) {
            throw new SABREException(resource.getString("SABSERV_CONNECT_FAIL"), ioe);
        }

        // Reached only once the socket is open.
        COMMAND_TIMEOUT = cmdTimeOut;
    }

    /**
     * Opens the streams and starts the reader before the first request, then sends ConnectToHost
     * and waits to be woken. handleOnResourceEvent signals success and sets isConnected;
     * handleOnConnectEvent signals a refused connect, storing the error and closing the socket.
     * The method returns true when it succeeds and throws on every failure it detects.
     */
    boolean connectToHost(String appName, String sessionName, Boolean shared,
                          String requiredProvider) throws SABREException{

        boolean retCode = true;
        long startTime = 0, endTime = 0;

        try {
            // Runs before any stream is opened, so a TASHARE check that throws leaves no reader
            // thread behind. The catch below still releases the socket.
            sessionName = getValidSessionName(appName, sessionName, requiredProvider);
            os = new DataOutputStream(socket.getOutputStream());
            is = new DataInputStream(socket.getInputStream());
            // The reader must be running before the request goes out, because only the reader
            // delivers the reply that ends the wait.
            start();

            CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(os);

            if(null == marshal) {
                stop();
                throw new SABREException(resource.getString("UNABLE_TO_MARSHAL"));
            }

            // The ConnectToHost request fixes the parameter order: application, session, shared
            // flag, then session type 1.
            marshal.addParam(appName);      //Application Name.
            marshal.addParam(sessionName);  //Session Name.
            marshal.addParam(shared.booleanValue()); //SharedSession.
            marshal.addParam((short)1);      //SessionType

            if(Log.isDebugEnabled()) {
              Log.debug("CSAPIProxy:appName=" + appName + "\nsessionName=" + sessionName +
                 "\nshared=" + shared.booleanValue());
            }

            lastErrorCode = 0;

            // Sending while holding lock keeps a fast reply from being lost. The reader must take
            // lock before it can notify, and it cannot do that until wait() releases the monitor.
            synchronized (lock) {
               marshal.sendMethod( CSAPIRPC.DISP_ID_ConnectToHost_REQUEST ); // connect

               try {
                 startTime = System.currentTimeMillis();
                 lock.wait(COMMAND_TIMEOUT);
                 endTime = System.currentTimeMillis();
               } catch (InterruptedException e) {
                 retCode = false;
                 throw new SABREException(resource.getString("WAIT_INTERRUPTED"));
               }
           }
        } catch (SABREException se) {
             releaseConnection();
             throw se;
        } catch (IOException ioe) {
             retCode = false;
             releaseConnection();
             Log.error("CSAPIProxy:Unable to obtain a data stream.",ioe);
             throw new SABREException(resource.getString("SESS_REQUEST_FAILED"));
        }

        // A reply that wakes the wait early gives an elapsed time below COMMAND_TIMEOUT. Only a
        // wait that ran past the limit counts as a timeout, for example 20001 ms against 20000,
        // and it drops the connection.
        if((endTime - startTime) > COMMAND_TIMEOUT) {
          releaseConnection();
          throw new SABREException(resource.getString("CMD_TIMED_OUT"));
        }

        // Here lastErrorMessage is used as a resource key. A refused connect already had its
        // socket closed by handleOnConnectEvent.
        if (lastErrorCode != 0) {
            if (lastErrorMessage != null) {
              throw new SABREException(resource.getString(lastErrorMessage));
            } else {
              throw new SABREException(resource.getString("UNKNOWN_ERROR"));
            }
        }

        return retCode;
    }

    /**
     * Returns sessionName unchanged unless it equals TASHARE, ignoring case; it must not be null,
     * since equalsIgnoreCase is called on it. For TASHARE the name is replaced by the LineIaTa
     * text built from LINE, IA and TA in the [LNIATA] section of SABRE.INI, each defaulting to 0
     * when absent. If the file cannot be read the name stays TASHARE, and the registry checks
     * below still apply.
     */
    private String getValidSessionName(String appName, String sessionName, String requiredProvider)
                   throws SABREException{

      if(Log.isInfoEnabled()) {
         Log.info("CSAPIProxy:Checking for the session name to be TASHARE...");
      }

      if (sessionName.equalsIgnoreCase("TASHARE")) {
          INIFile iniFile = null;
          try {
            iniFile = INIFile.loadINIFile("SABRE.INI");
            // Just look at the Location from the [LNIATA] section in SABRE.INI.
            if (null != iniFile) {
                int LINE = iniFile.getPrivateProfileInt("LNIATA", "LINE", 0);
                int IA = iniFile.getPrivateProfileInt("LNIATA", "IA", 0);
                int TA = iniFile.getPrivateProfileInt("LNIATA", "TA", 0);

                LineIaTa lnIaTa = new LineIaTa(LINE, IA, TA);
                sessionName = lnIaTa.toString();
                if(Log.isDebugEnabled()) {
                  Log.debug("CSAPIProxy:Session Name from SABRE.INI (Line+IA+TA): "+sessionName);
                }
            } else {
                Log.warn("CSAPIProxy: Unable to open SABRE.INI to get LNIATA");
            }
          } catch(Exception e) {
            Log.warn("CSAPIProxy:getValidSessionName->Exception while loading SABRE.INI",e);
          }

          try {
            String csapi = "SOFTWARE\\The SABRE Group\\Common SABRE API";
            boolean result = false;
            String keyValue = null;

            // The Default Session value under the MDBCSAPI application key must exist; otherwise
            // NOT_IN_LEGACY_MODE is thrown before any key is written.
            result = WindowsRegistry.isKeyPresent( WindowsRegistry.RegistryRoot.LocalMachine,
                        csapi + "\\Applications\\MDBCSAPI", "Default Session");

            if (!result) {
                throw new SABREException(resource.getString("NOT_IN_LEGACY_MODE"));
            } else {
                // If successful, add the JAVA application appName to registry.
                if (appName != null) {
                   // Registers the calling application under the Applications key when a name is
                   // given.
                   result = WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine,
                   csapi + "\\Applications\\" + appName, null, null,
                   WindowsRegistry.RegistryKeyValueType.REG_SZ);
                }

                // If required provider was specified, check to see if it matches
                // the registry provider for the specified session.
                if ((requiredProvider != null) &&
                   (requiredProvider.trim().length() > 0)) {
                   // When a provider is required, the Routes entry for the resolved session name
                   // must name that provider, compared ignoring case. A missing entry counts as a
                   // mismatch.
                   keyValue = WindowsRegistry.getKeyValue(WindowsRegistry.RegistryRoot.LocalMachine,
                                     csapi + "\\Routes\\" + sessionName, "Service Provider");

                   if ((keyValue == null) || !(keyValue.equalsIgnoreCase(requiredProvider))) {
                      throw new SABREException(resource.getString("REQ_SP_DOES_NOT_MATCH"));
                   }
                } //end-if
            } // end-else
          } catch (java.lang.UnsatisfiedLinkError ule) {
               throw new SABREException(resource.getString("JNIREG_DLL_MISING"),ule);
          }
       } //end-if

       return sessionName;

     }

    /**
     * Sends text as a SendString request and blocks in sendAndWait until the onSend reply arrives
     * or the timeout passes. Every path that returns gives false; success shows as the absence of
     * an exception, and a refused send throws using the stored message key.
     */
    boolean sendString(String message) throws SABREException {

        boolean retCode = false;

        if(!isConnected) {
            throw new SABREException(resource.getString("NO_CONNECTION"));
        }

        // On the first send of the connection this turns server-side translation on for text, then
        // clears the flag so later sends skip the request.
        if (isTranslationOn) {
            translateMessages(true);
            isTranslationOn = false;
        }

        CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(os);

        try {
            if( null == marshal) {
                throw new SABREException(resource.getString("UNABLE_TO_MARSHAL"));
            }

            marshal.addParam(message);

            Log.debug("CSAPIProxy:send(String message): Sending Data To SabServ: "+
                         Masker.mask(message,true,false));

            sendAndWait(marshal); // send

        } catch(IOException ioe) {
           retCode = false;
           throw new SABREException(resource.getString("SEND_FAIL"),ioe);
        }
       lastErrorCode = 0;
       return retCode;
    }

    /**
     * Writes the SendLoopback request and returns once it is written; no reply is awaited here and
     * lastErrorCode is not checked. Every path that returns gives false, and a write failure
     * throws SEND_LOOPBACK_FAIL.
     */
    boolean sendLoopback(String message) throws SABREException{
        boolean retCode = false;
        if(!isConnected) {
            throw new SABREException(resource.getString("NO_CONNECTION"));
        }
        if (isTranslationOn) {
            translateMessages(true);
            isTranslationOn = false;
        }
        CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(os);
        try{
            if( null == marshal) {
                throw new SABREException(resource.getString("UNABLE_TO_MARSHAL"));
            }
              marshal.addParam(message);

              Log.debug("CSAPIProxy:sendLoopBack(String message): Sending Loopback Data To SabServ: "+
                         Masker.mask(message,true,false));

              marshal.sendMethod(CSAPIRPC.DISP_ID_SendLoopback_REQUEST); // send loopback

            } catch(IOException ioe) {
              retCode = false;
              throw new SABREException(resource.getString("SEND_LOOPBACK_FAIL"),ioe);
            }
            lastErrorCode = 0;
            return retCode;
       }


    /**
     * Takes the oldest queued segment as text and blocks without a time limit while the queue is
     * empty. The reader wakes waiters only when a segment that ends a message arrives, but the
     * waiter then takes the oldest segment, so a reply split into several segments needs one call
     * per segment. An empty queue after waking becomes SESS_DISC_NOT_ALIVE.
     */
    String receiveString() throws SABREException {

        ByteBuffer buffer = null;
        String receivedData = "";

        synchronized(receiveQ) {

            if (receiveQ.isEmpty()) {
               try{
                 receiveQ.wait();
                 if(receiveQ.isEmpty()) {
                   throw new SABREException(resource.getString("SESS_DISC_NOT_ALIVE"));
                 }
                 buffer = (ByteBuffer)receiveQ.elementAt(0);
                 receivedData = new String(buffer.toString());
                 receiveQ.removeElementAt(0);
               } catch (InterruptedException e) {
                 throw new SABREException(resource.getString("WAIT_INTERRUPTED"));
               }
            } else {
              buffer = (ByteBuffer)receiveQ.elementAt(0);
              receivedData = new String(buffer.toString());
              receiveQ.removeElementAt(0);
            }
       }
      return receivedData;
    }

    /**
     * Sends the disconnect request without waiting for a reply, stops the reader, then closes the
     * streams and socket. readerThread is cleared before the socket closes, so the SocketException
     * this causes in the blocked reader ends its loop quietly instead of raising a
     * session-disconnected event. A write failure becomes SEND_FAIL, and stop() in finally also
     * covers that path.
     */
    void disconnect()throws SABREException {

        if(!isConnected) {
            throw new SABREException(resource.getString("NO_CONNECTION"));
        }

        CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(os);

        try {
           if (null != marshal) {
              marshal.sendMethod( CSAPIRPC.DISP_ID_DisconnectFromHost_REQUEST ); // disconnect
           }

           stop();
           is.close();
           os.close();

           if(socket != null){
             try{
              socket.close();
             }catch(Exception e){
               //do nothing
             }
             socket = null;
           }

           isConnected = false;

       } catch(IOException e) {
           throw new SABREException(resource.getString("SEND_FAIL"));
       }finally{
         lastErrorCode = 0;
           stop();
       }
    }

    /**
     * True once disconnect, releaseConnection, closeSocket or the reader's error handling has
     * dropped the socket, and also for an instance built by the no-argument constructor.
     */
    boolean isClosed(){
      return (socket == null);
    }

    /**
     * Returns the code stored by the latest reply handler, or 0 after a request method has reset
     * it; a new Integer is made on each call.
     */
    Integer getLastError() {
        return new Integer(lastErrorCode);
    }

    /**
     * Returns null without consulting lastErrorMessage.
     */
    String getLastErrorMessage(){
       return null;
    }

    /**
     * Does not contact the server and returns true for either argument.
     */
    boolean accumulateMessages(boolean accMsg) {
        return true;
    }

    /**
     * Writes the TranslateMessages request and returns true once it is written; a write failure
     * throws SEND_FAIL. The send methods call it on first use through the isTranslationOn flag.
     */
    boolean translateMessages(boolean trlMsg) throws SABREException {
        boolean retCode = true;
        try {
           CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(os);

           if( marshal == null ) {
             throw new SABREException(resource.getString("UNABLE_TO_MARSHAL"));
           }

           marshal.addParam(trlMsg);
           marshal.sendMethod( CSAPIRPC.DISP_ID_TranslateMessages_REQUEST ); // translate messages
      } catch (IOException ioe) {
           retCode = false;
           throw new SABREException(resource.getString("SEND_FAIL"),ioe);
      }

      return retCode;
    }

    /**
     * Sends MonitorConnection, then waits on lock for handleMonitorResponse. Elapsed time is not
     * measured, so when no error is recorded a wait that ran to COMMAND_TIMEOUT also returns true.
     * A recorded error throws with lastErrorMessage as the resource key.
     */
    boolean monitorConnection(boolean monitor) throws SABREException{
      boolean retCode = true;

      try {
         CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(os);

         if( marshal == null ) {
           throw new SABREException(resource.getString("UNABLE_TO_MARSHAL"));
         }

         marshal.addParam(monitor);
         marshal.sendMethod( CSAPIRPC.DISP_ID_MonitorConnection_REQUEST ); // monitor connection
      } catch (IOException ioe) {
           retCode = false;
           throw new SABREException(resource.getString("SEND_FAIL"),ioe);
      }
      lastErrorCode = 0;

      synchronized (lock) {
        try {
          lock.wait(COMMAND_TIMEOUT);
         } catch (InterruptedException e) {
                   retCode = false;
                   throw new SABREException(resource.getString("WAIT_INTERRUPTED"));
         }
      }
      if (lastErrorCode != 0) {
         throw new SABREException(resource.getString(lastErrorMessage));
      }
      return retCode;
    }

    /**
     * Asks the server to lock the session and waits for handleLock. Unlike connectToHost, a
     * timeout or an error reply gives false instead of an exception; only a missing connection, a
     * write failure or an interrupt throws.
     */
    boolean lock() throws SABREException {
        boolean retCode = true;
        long startTime = 0, endTime = 0;

        if(!isConnected) {
            throw new SABREException(resource.getString("NO_CONNECTION"));
        }

        // Cleared before sending so that a code left by an earlier reply cannot be read as the
        // result of this lock.
        lastErrorCode = 0;

        synchronized (lock) {
            try {
              CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(os);

              if (marshal == null) {
                 Log.error("CSAPIProxy:lock(): throws UNABLE_TO_MARSHAL exception.");
                 throw new SABREException(resource.getString("UNABLE_TO_MARSHAL"));
              }

              Log.debug("CSAPIProxy:lock(): Sending Lock Request");

              marshal.sendMethod( CSAPIRPC.DISP_ID_Lock_REQUEST ); // lock

              try {
                 startTime = System.currentTimeMillis();
                 lock.wait(COMMAND_TIMEOUT);
                 endTime = System.currentTimeMillis();
              } catch (InterruptedException e) {
                 retCode = false;
                 Log.error("CSAPIProxy:lock(): throws WAIT_INTERRUPTED exception.");
                 throw new SABREException(resource.getString("WAIT_INTERRUPTED"));
              }
            } catch(IOException ioe) {
               retCode = false;
               Log.error("CSAPIProxy:lock(): throws SEND_FAIL exception.");
               throw new SABREException(resource.getString("SEND_FAIL"),ioe);
            }
        }

        // Timeout is checked first, so an error code that arrives after an overrun is not logged.
        // Both outcomes return false.
        if ((endTime - startTime) > COMMAND_TIMEOUT) {
            Log.info("CSAPIProxy:lock(): Command timed out.");
            retCode = false;
        } else if (lastErrorCode != 0) {
                   Log.error("CSAPIProxy:lock(): Last error code = "+lastErrorCode);
                   retCode = false;
        }
        Log.debug("CSAPIProxy:lock()completed.");
        return retCode;
    }

    /**
     * Same flow as lock() for the Unlock request. handleUnlock wakes it, and a timeout or error
     * reply again gives false rather than an exception.
     */
    boolean unLock()throws SABREException {
        boolean retCode = true;
        long startTime = 0, endTime = 0;

        if(!isConnected) {
            throw new SABREException(resource.getString("NO_CONNECTION"));
        }

        lastErrorCode = 0;

        synchronized (lock) {
            try {
               CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(os);
               if (marshal == null) {
                 Log.error("CSAPIProxy:unLock(): throws UNABLE_TO_MARSHAL exception.");
                 throw new SABREException(resource.getString("UNABLE_TO_MARSHAL"));
               }

               Log.debug("CSAPIProxy:unLock(): Sending Unlock Request");

               marshal.sendMethod( CSAPIRPC.DISP_ID_Unlock_REQUEST ); // unlock

               try {
                  startTime = System.currentTimeMillis();
                  lock.wait(COMMAND_TIMEOUT);
                  endTime = System.currentTimeMillis();
               } catch (InterruptedException e) {
                 retCode = false;
                 Log.error("CSAPIProxy:unLock(): throws WAIT_INTERRUPTED exception.");
                 throw new SABREException(resource.getString("WAIT_INTERRUPTED"));
               }
             } catch(IOException ioe) {
               retCode = false;
               Log.error("CSAPIProxy:unLock(): throws SEND_FAIL exception.");
               throw new SABREException(resource.getString("SEND_FAIL"),ioe);
             }
       }

       if ((endTime - startTime) > COMMAND_TIMEOUT) {
          Log.info("CSAPIProxy:unLock(): Command timed out.");
          retCode = false;
       } else if (lastErrorCode != 0) {
                   Log.error("CSAPIProxy:unLock(): Last error code = "+lastErrorCode);
                   retCode = false;
       }
       Log.debug("CSAPIProxy:unLock()completed.");
       return retCode;
    }

    /**
     * This method and the setters and getters down to setDefaultSession do not contact the server:
     * the boolean ones return true and the others return null.
     */
    boolean changeSystem(String endSystem) {
        return true;
    }

    Integer getLastProtocolError(){
         return null;
    }

    String getLastProtocolErrorMessage(){
        return null;
    }

    boolean setDefaultEndSystem(String session, String endSystem) {
        return true;
    }

    String getDefaultSession(String appName) {
        return null;
    }

    String getDefaultEndSystem(String session) {
        return null;
    }

    boolean setDefaultSession(String appName, String session) {
       return true;
    }

    //Reader thread: reads callbacks from SabServ and dispatches them.
    public void run() {
        // Each packet starts with three 4-byte ints (version, length and dispatch id), each passed
        // through CSAPIRPC.htonl. CSAPIRPCUnMarshal then reads the parameters for that id from the
        // same stream.
        int version = 0, pktLength = 0, dispId = 0;

        // Loops only while this thread is the registered reader. stop() or a newer start()
        // replaces the field, and the loop ends at the next check.
        while(readerThread == Thread.currentThread()) {

          try {

             version = is.readInt(); //VersionNo
             version = CSAPIRPC.htonl(version);

             pktLength = is.readInt(); //Length
             pktLength = CSAPIRPC.htonl(pktLength);

             dispId = is.readInt();
             dispId = CSAPIRPC.htonl(dispId);

             CSAPIRPCUnMarshal unMarshal = new CSAPIRPCUnMarshal(is, dispId);

             // When parameter validation fails no handler runs, and listeners get an
             // ERROR_OCCURRED event carrying INV_PACKET_FORMAT text.
             if(unMarshal.isParametersValid()) {

               switch(dispId){
                 // Handlers and listener callbacks run on this thread, so a slow listener delays
                 // every later reply, including those that waiting requesters depend on.
                 case CSAPIRPC.DISP_ID_MonitorConnection_RESPONSE : // monitor connection response, carries an error code
                   handleMonitorResponse(unMarshal);
                   break;
                 case CSAPIRPC.DISP_ID_OnReceive_EVENT: // on receive
                   handleOnReceiveEvent(unMarshal);
                   break;

                 case CSAPIRPC.DISP_ID_OnSend_EVENT: // on send
                   handleOnSendEvent(unMarshal);
                   break;

                 case CSAPIRPC.DISP_ID_Lock_EVENT: // lock response
                   handleLock(unMarshal);
                   break;

                 case CSAPIRPC.DISP_ID_Unlock_EVENT: // unlock response
                   handleUnlock(unMarshal);
                   break;

                 case CSAPIRPC.DISP_ID_OnConnect_EVENT: // on connect
                   handleOnConnectEvent(unMarshal);
                   break;

                 case CSAPIRPC.DISP_ID_OnDisconnect_EVENT: // on disconnect
                   handleOnDisconnectEvent(unMarshal);
                   break;

                 case CSAPIRPC.DISP_ID_OnResource_EVENT: // on resource
                   handleOnResourceEvent(unMarshal);
                   break;

                 case CSAPIRPC.DISP_ID_OnSABREAvailable_EVENT: // on SABRE available
                   handleOnSABREAvailable(unMarshal);
                   break;

                 case CSAPIRPC.DISP_ID_TranslateMessages_RESPONSE: // translate messages response
                   handleTransMsgEvent(unMarshal);
                   break;

                 case CSAPIRPC.DISP_ID_AccumulateMessages_RESPONSE: // accumulate messages response
                   handleAccMsgEvent(unMarshal);
                   break;

                 default:
                   // The unmarshaller has already read this event's parameters, so nothing is left
                   // to skip.
                   Log.warn("CSAPIProxy:Received unknown event: "+dispId);
              } // end-switch

            } else {
              Log.error("CSAPIProxy:Received packet with invalid parameter types.");
              if(sabreListener != null){
                sabreListener.errorOccurred(
                         new SABREEvent(this,SABREEvent.ERROR_OCCURRED,
                                        resource.getString("INV_PACKET_FORMAT")));
              }
            }
         } catch(SocketException se){
             // disconnect and releaseConnection clear readerThread before closing the socket, so
             // the exception their close causes ends the loop here without an event.
             if(readerThread != Thread.currentThread()) break;
             Log.error("CSAPIProxy:A socket error occurred.", se);
             // Any socket or I/O failure while this thread is still the reader is treated as the
             // end of the session. The proxy marks
             // itself disconnected, drops the socket, reports event 1002 and ends this loop.
             isConnected = false;
             if(socket != null){
                try{
                  socket.close();
                }catch(Exception e){}
                socket = null;
             }
             if(sabreListener != null){
               sabreListener.sessionDisconnected(
                         new SABREEvent(this,SABREEvent.SESSION_DISCONNECTED,
                                        resource.getString("SESS_CLOSED")));

             }
             // Called from the reader itself, stop() only clears the field, and the while
             // condition then ends the loop.
             stop();
         } catch(IOException ioe) {
             // Same handling as a socket error. For example, an EOFException from readInt when the
             // server closes its end also ends the session and notifies listeners.
             if(readerThread != Thread.currentThread()) break;
             Log.error("CSAPIProxy:An I/O error occurred.", ioe);
             isConnected = false;
             if(socket != null){
                try{
                  socket.close();
                }catch(Exception e){}
                socket = null;
             }
             if(sabreListener != null){
               sabreListener.sessionDisconnected(
                         new SABREEvent(this,SABREEvent.SESSION_DISCONNECTED,
                                        resource.getString("SESS_CLOSED")));
             }
             stop();
         }
      } // end-while
    }

    /**
     * Creates a fresh daemon reader each time, so the JVM can exit while the reader is blocked in
     * a read. Any earlier reader stops at its next loop check, because the field no longer names
     * it.
     */
    private void start() {
       readerThread = new Thread(this);
       readerThread.setDaemon(true);
       readerThread.start();
    }


    /**
     * Never interrupts the calling thread, which is the case when the reader ends its own loop
     * after an I/O error. An interrupt does not unblock a classic socket read; closing the socket
     * is what ends a blocked reader.
     */
    private void stop() {
       if(readerThread != null) {
          if(Thread.currentThread() != readerThread) {
             readerThread.interrupt();
          }
          readerThread = null;
       }
    }

    /**
     * Stops the reader and drops the socket without sending a disconnect request and without
     * closing the data streams; isConnected is left as it is.
     */
    private void releaseConnection() {
       stop();
       if(socket != null){
         try{
           socket.close();
         }catch(Exception e){
           //do nothing
         }
         socket = null;
       }
    }

    /**
     * While the reader thread is alive it holds this object as its Runnable, so the object stays
     * reachable and this method cannot run. It matters only once no reader is active.
     */
    protected void finalize() throws Throwable{

      if(socket != null){
        try{
            socket.close();
        }catch(Exception e){
          //do nothing
        }
        socket = null;
      }

      stop();
      super.finalize();
    }

    /**
     * Handles only a refused connect: it stores the code and message, wakes connectToHost and
     * closes the streams and socket. The reader is still registered, so its next read fails and
     * run() then reports SESSION_DISCONNECTED. A successful connect does nothing here and leaves
     * the wake-up to handleOnResourceEvent.
     */
    private void handleOnConnectEvent(CSAPIRPCUnMarshal unMarshal) {
        boolean result = unMarshal.getBoolValue(0);

        if(Log.isDebugEnabled()) {
          Log.debug("CSAPIProxy:On Connect Event Result: " + result);
        }

        if (!result) {
            short error = 0;
            error = unMarshal.getShortValue(1);
            lastErrorCode = (int)error;
            lastErrorMessage = unMarshal.getError(error);

           synchronized (lock) {
              lock.notifyAll();
           }

           try{
             closeSocket();
           }catch(java.io.IOException ioe){
             //do nothing.
           }
        }
    }

    /**
     * Completes a connect. Parameter 1 is parsed as a LineIaTa; when parsing succeeds, isConnected
     * is set and listeners get INTERNAL_BROADCAST before connectToHost is woken. A false result
     * notifies nobody.
     */
    private void handleOnResourceEvent(CSAPIRPCUnMarshal unMarshal) {
        boolean result = unMarshal.getBoolValue(0);

        if(Log.isDebugEnabled()) {
          Log.debug("CSAPIProxy:On Resource Event Result: " + result);
        }

        if (result) {
            String strLniata = new String(unMarshal.getStringValue(1).toString());
            try {
                lniata = new LineIaTa(strLniata);
                if(Log.isDebugEnabled()) {
                  Log.debug("CSAPIProxy: In On Resource Event Line IA TA:"+lniata);
                }

                isConnected = true;

                if(sabreListener != null){
                  sabreListener.internalBroadcast(
                             new SABREEvent(this,SABREEvent.INTERNAL_BROADCAST));
                }
            } catch (SABREException e) {
              synchronized (lock) {
                 lock.notifyAll();
              }
            }

            synchronized (lock) {
              lock.notifyAll();
            }
        }
    }

    /**
     * Wakes the waiter whether or not the send succeeded. On failure the stored message becomes
     * the resource key that sendAndWait throws with.
     */
    private void handleOnSendEvent(CSAPIRPCUnMarshal unMarshal) {
        boolean result = unMarshal.getBoolValue(0);
        Log.debug("CSAPIProxy:handleOnSendEvent(): Got Acknoledgement for Send");
        if (!result) {
            short error = 0;
            error = unMarshal.getShortValue(1);
            lastErrorCode = (int)error;
            lastErrorMessage = unMarshal.getError(error);
        }
        synchronized (lock) {
           Log.debug("CSAPIProxy:handleOnSendEvent(): Releasing Lock");
           lock.notifyAll();
        }
    }

    /**
     * A non-empty segment is queued. When its last byte is 'N' or '_' (the same values as
     * SABRE_EOMC_CHAR and SABRE_EOMU_CHAR) it ends a message: receivers waiting on receiveQ are
     * woken and listeners get MESSAGE_READY. Segments ending in any other byte are queued without
     * waking anyone. A null or empty segment means parameter 1 holds an error code, which is
     * recorded and logged.
     */
    private void handleOnReceiveEvent(CSAPIRPCUnMarshal unMarshal) {
        ByteBuffer data = null;
        boolean isLastSeg = false;
        data = unMarshal.getStringValue(0);

        if(data != null && data.length() > 0){
         synchronized(receiveQ) {
           receiveQ.addElement(data);
           isLastSeg = ((data.byteAt(data.length()-1)) == 'N') ||
                       ((data.byteAt(data.length()-1)) == '_') ;
           if(isLastSeg) {
             receiveQ.notifyAll();
           }
         }

         if(sabreListener != null && isLastSeg) {
           sabreListener.messageReady(new SABREEvent(this,SABREEvent.MESSAGE_READY));
         }
        }else{
          short error =  unMarshal.getShortValue(1);
          this.lastErrorCode = (int)error;
          this.lastErrorMessage = unMarshal.getError(error);
          Log.error("CSAPIProxy:Error in handleOnReceiveEvent: ("+this.lastErrorCode+
                    ") \""+this.lastErrorMessage+"\"");
        }
    }

    private void handleTransMsgEvent(CSAPIRPCUnMarshal unMarshal) {
        boolean result = unMarshal.getBoolValue(0);
        // Records the code and its message. No waiter is woken, because
        // translateMessages() does not wait for this reply.
        if (!result) {
          short error = unMarshal.getShortValue(1);
          lastErrorCode = (int)error;
          lastErrorMessage = unMarshal.getError(error);
        }
    }

    /**
     * Records only the code; lastErrorMessage keeps whatever an earlier reply left there.
     */
    private void handleAccMsgEvent(CSAPIRPCUnMarshal unMarshal) {
        boolean result = unMarshal.getBoolValue(0);
        if (!result){
          lastErrorCode = unMarshal.getShortValue(1);
        }
    }

    /**
     * Records a failure before waking lock(), so the waiter sees the code when it resumes; the
     * wake-up happens whatever the result.
     */
    private void handleLock(CSAPIRPCUnMarshal unMarshal) {

        boolean result = unMarshal.getBoolValue(0);

        if (!result) {
           short error = unMarshal.getShortValue(1);
           lastErrorCode = (int)error;
           lastErrorMessage = unMarshal.getError(error);
        }

        Log.debug("CSAPIProxy:handleLock(): Got Acknowledgement for Lock");

        synchronized (lock) {
          Log.debug("CSAPIProxy:handleLock(): Releasing Lock");
          try {
            java.lang.Thread.sleep(1);//brief pause before waking the waiters
          } catch(java.lang.InterruptedException x) {}

          lock.notifyAll();
        }
    }

    /**
     * Errors are only recorded and logged; no waiter or listener is told.
     */
    private void handleOnSABREAvailable(CSAPIRPCUnMarshal unMarshal){
            boolean result = unMarshal.getBoolValue(0);
        if (!result) {
                short error = 0;
                error = unMarshal.getShortValue(1);
                lastErrorCode = (int)error;
                lastErrorMessage = unMarshal.getError(error);
        Log.error("CSAPIProxy:Error in handleOnSABREAvailable(): ("+this.lastErrorCode+
                      ") \""+this.lastErrorMessage+"\"");
        }
    }

    /**
     * Same pattern as handleLock, serving unLock().
     */
    private void handleUnlock(CSAPIRPCUnMarshal unMarshal) {
        boolean result = unMarshal.getBoolValue(0);

        if (!result) {
          short error = unMarshal.getShortValue(1);
          lastErrorCode = (int)error;
          lastErrorMessage = unMarshal.getError(error);
        }
        Log.debug("CSAPIProxy:handleUnlock(): Got Acknoledgement for Unlock");
        synchronized (lock) {
          Log.debug("CSAPIProxy:handleUnlock(): Releasing Lock");
          try {
            java.lang.Thread.sleep(1);//brief pause before waking the waiters
          } catch(java.lang.InterruptedException x) {}

          lock.notifyAll();
        }
    }

    /**
     * Overwrites the stored code and message on every call, even when the code is 0. If the flag
     * says the disconnect did not take place, listeners get ERROR_OCCURRED. isConnected and the
     * socket are not changed here.
     */
    private void handleOnDisconnectEvent(CSAPIRPCUnMarshal unMarshal) {

      boolean isDisconnected = unMarshal.getBoolValue(0);
      short error = unMarshal.getShortValue(1);
      lastErrorCode = (int)error;
      lastErrorMessage = unMarshal.getError(error);



      if (!isDisconnected) {

         if(sabreListener != null){
           sabreListener.errorOccurred(
                         new SABREEvent(this,SABREEvent.ERROR_OCCURRED,
                                        lastErrorMessage));
         }


      }

    }

    /**
     * Closes the streams before the socket. An IOException from either stream close propagates
     * before the socket is touched.
     */
    private void closeSocket() throws IOException{
      is.close();
      os.close();
      if(socket != null){
         try{
           socket.close();
         }catch(Exception e){
           //do nothing
         }
         socket = null;
      }
    }

    /**
     * Wakes monitorConnection on every reply, first recording the code and message when the result
     * is false.
     */
    private void handleMonitorResponse(CSAPIRPCUnMarshal unMarshal) {
      boolean result = unMarshal.getBoolValue(0);

      if (!result) {
         short error = unMarshal.getShortValue(1);
         lastErrorCode = (int)error;
         lastErrorMessage = unMarshal.getError(error);
      }

      synchronized (lock) {
         lock.notifyAll();
      }
    }

    /**
     * Null until a resource event has parsed the line address.
     */
    LineIaTa getLniata() {
         return lniata;
    }

    /**
     * Synchronized so that concurrent adds and removes do not overwrite each other.
     * SABREEventMulticaster folds the listeners into the single sabreListener field that the
     * handlers call.
     */
    synchronized void addSABREListener(SABREListener l) {
        sabreListener = SABREEventMulticaster.add(sabreListener,l);
    }

    synchronized void removeSABREListener(SABREListener l) {
        sabreListener = SABREEventMulticaster.remove(sabreListener,l);
    }

    /**
     * Checks the queue without taking its monitor, so a true result can go stale if another thread
     * receives first.
     */
    boolean isMessageAvail() {
        if( receiveQ.isEmpty())
            return false;
        else
            return true;
    }

    /**
     * Sends a SendString request and waits for its onSend. A refused send (JSabServ answers
     * DEV_NOT_LOCKED when the session is not locked) throws.
     */
    private void sendAndWait(CSAPIRPCMarshal marshal) throws IOException, SABREException {
        lastErrorCode = 0;
        // As in connectToHost, sending while holding lock keeps the reply's notifyAll from firing
        // before this thread waits.
        synchronized (lock) {
            marshal.sendMethod(CSAPIRPC.DISP_ID_SendString_REQUEST);
            try {
                lock.wait(COMMAND_TIMEOUT);
            } catch (InterruptedException e) {
                throw new SABREException(resource.getString("WAIT_INTERRUPTED"));
            }
        }
        // Elapsed time is not measured here, so a reply and an expired wait are treated alike when
        // no error was recorded.
        if (lastErrorCode != 0) {
            throw new SABREException(resource.getString(lastErrorMessage));
        }
    }

    /**
     * Skips a packet body by reading length minus the 12 header bytes; a length of 20 skips 8
     * bytes. A length of 12 or less skips nothing.
     */
    private void handleUnknownPacket(java.io.DataInputStream istream,int length) throws IOException {
       for( int i=0; i < (length-12); i++){
          istream.readByte();
       }
    }

    /**
     * Raw-byte counterpart of sendString: it sends the buffer as given and, on first use, passes
     * false to translateMessages. Every path that returns gives false; failures throw.
     */
    boolean send(ByteBuffer message) throws SABREException {
       boolean retCode = false;

        if(!isConnected) {
            throw new SABREException(resource.getString("NO_CONNECTION"));
        }

        if (isTranslationOn) {
            translateMessages(false);
            isTranslationOn = false;
        }

        CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(os);

        try {
            if(marshal == null) {
                throw new SABREException(resource.getString("UNABLE_TO_MARSHAL"));
            }

            marshal.addParam(message);

            Log.debug("CSAPIProxy:send(ByteBuffer buffer): Sending Data To SabServ: "
                       +message.toMaskedString());

            sendAndWait(marshal); // send

        } catch(IOException ioe) {
           retCode = false;
           throw new SABREException(resource.getString("SEND_FAIL"), ioe);
        }
       lastErrorCode = 0;
       return retCode;
    }

    /**
     * Waits up to timeout ms for a segment, returns the oldest one and removes it from the queue;
     * CSA_TIMEOUT is thrown if none arrived. A timeout of 0 waits without limit, as Object.wait(0)
     * does, and a negative one makes wait throw IllegalArgumentException.
     */
    ByteBuffer receive(long timeout) throws SABREException {

        ByteBuffer receivedData = null;

        synchronized(receiveQ) {

           if (receiveQ.isEmpty()) {
             try {
               receiveQ.wait(timeout);
               if(receiveQ.isEmpty()) {
                 throw new SABREException(resource.getString("CSA_TIMEOUT"));
               }
               receivedData = (ByteBuffer)receiveQ.elementAt(0);
             } catch (InterruptedException e) {
               throw new SABREException(resource.getString("WAIT_INTERRUPTED"));
           }
        } else {
          receivedData = (ByteBuffer)receiveQ.elementAt(0);
        }
      }
       receiveQ.removeElementAt(0);
      return receivedData;
    }

    /**
     * Appends the oldest segment byte by byte to the caller's buffer, keeping what the buffer
     * already holds, and blocks without limit like receiveString.
     */
    void receive(ByteBuffer buffer) throws SABREException {
      ByteBuffer receivedData = null;

      synchronized(receiveQ) {

           if (receiveQ.isEmpty()) {
               try{
                receiveQ.wait();
                if(receiveQ.isEmpty()) {
                   throw new SABREException(resource.getString("SESS_DISC_NOT_ALIVE"));
                }
                receivedData = (ByteBuffer)receiveQ.elementAt(0);
             } catch (InterruptedException e) {
                throw new SABREException(resource.getString("WAIT_INTERRUPTED"));
             }
           } else {
             receivedData = (ByteBuffer)receiveQ.elementAt(0);

           }
      }

      for(int i=0;i<receivedData.length(); i++) {
        buffer.append(receivedData.byteAt(i));
      }

      receiveQ.removeElementAt(0);
    }

    /**
     * This method '<code>translateToJSAPI</code>' translates the message to JSAPI
     * standard format.
     *
     * @param   ebcdicResponse - Sabre format message.
     * @param   asciiMessage   - JSAPI format message.
     */
    private void translateToJSAPI( ByteBuffer ebcdicResponse,Message asciiMessage) {

        // Bytes 0 and 1 become the message's two control characters, and the body then runs
        // through three states. State 0 maps a plain byte through the low byte of sabre2ascii,
        // drops zero results, and moves to state 1 on a DLE. State 1 uses the high byte of the
        // next byte's entry. State 2 expands a letter into spaces.
        int state = 0;
        char c = 0;
        int respLen = ebcdicResponse.length();

        // A NOP control byte becomes 0x85 instead of its table entry. The response needs at least
        // two bytes.
        char ebcdicControlChar = (char)(ebcdicResponse.byteAt(0) & 0xFF);
        char asciiControlChar = (ebcdicControlChar == SABRE_NOP_CHAR) ?
                                (char)0x85 : (char)(sabre2ascii[ebcdicControlChar] & 0xFF);
        asciiMessage.setC1(asciiControlChar);
        ebcdicControlChar = (char)(ebcdicResponse.byteAt(1) & 0xFF);
        asciiControlChar = (ebcdicControlChar == SABRE_NOP_CHAR)?
                                 (char)0x85 : (char)(sabre2ascii[ebcdicControlChar] & 0xFF);
        asciiMessage.setC2(asciiControlChar);

        //This is added as proxy buffer contains the EOM char in the end.
        if(ebcdicResponse.byteAt(ebcdicResponse.length()-1) != SABRE_EOMC_CHAR) {
             respLen = respLen-1;
        }

        //Remove the first 2 ebcdic control characters and the last ebcdic EOM char.
        for( int j = 2; j < respLen; j++) {
           c = (char)(ebcdicResponse.byteAt(j) & 0xFF);
           switch(state) {
               case 0:
                     switch(c) {
                      case SABRE_DLE_CHAR:
                          state = 1;
                          break;
                      default:
                          c = (char)(sabre2ascii[c] & 0xFF);
                          if( c != 0) {
                             asciiMessage.append(c);
                          }
                          break;
                      }
                      break;

               case 1:
                      // Takes the escaped meaning from the high byte of the entry. A result of 0
                      // emits nothing, a space starts a space run, and anything else is appended.
                      c = (char)(sabre2ascii[c] >> 8 & 0xFF);
                      switch( c ) {
                       case 0:
                          state = 0;
                          break;
                       case 32: // Space
                          state = 2;
                          break;
                       default:
                          asciiMessage.append(c);
                          state = 0;
                          break;
                       }
                       break;

            case 2:
                       c = (char)(sabre2ascii[c] & 0xFF);
                       // A letter gives a run of spaces equal to its alphabet position plus 4: 'A'
                       // appends 4 spaces, 'C' 6 and 'Z' 29. Any other character appends nothing
                       // but still ends the escape.
                       if ( c >= 'A' && c <= 'Z') {
                            for (int n = c - 'A' + 4; n > 0; n--) {
                                 asciiMessage.append(' ');
                            }
                       }
                       state = 0;
                       break;
            }
        }
    }

    /**
     * Translates the oldest segment into the caller's Message instead of returning it;
     * translateToJSAPI sets the two control characters and appends the body. The segment is then
     * removed from the queue.
     */
    void receive(Message sabreMessage, long timeout) throws SABREException {

        synchronized(receiveQ) {

            if (receiveQ.isEmpty()) {
                try{
                    // 0 waits with no limit; a queue still empty after a finite wait means CSA_TIMEOUT.
                    receiveQ.wait(timeout);
                    if(receiveQ.isEmpty()) {
                        throw new SABREException(resource.getString(timeout > 0 ? "CSA_TIMEOUT" : "SESS_DISC_NOT_ALIVE"));
                    }
                    translateToJSAPI((ByteBuffer)receiveQ.elementAt(0),sabreMessage);
                } catch (InterruptedException e) {
                    throw new SABREException(resource.getString("WAIT_INTERRUPTED"));
                }
            } else {
                translateToJSAPI( (ByteBuffer)receiveQ.elementAt(0),sabreMessage);
            }
        }
        receiveQ.removeElementAt(0);
        if(Log.isDebugEnabled()) {
           Log.debug("CSAPIProxy:receive(Message sabreMessage): Receiving Data From SabServ: "+
                      sabreMessage.toMaskedResponseString());
        }
    }

    /**
     * Converts each character through ascii2sabre. A SABRE_DLE_CHAR is prefixed when bit 0x8000 is
     * set, and characters whose low byte is 0 are skipped. A trailing EOM character is then turned
     * into its SABRE byte. The buffer is sized at two bytes per character, the most one character
     * can produce.
     */
    boolean send(Message message) throws SABREException {
        boolean retCode = false;
        boolean bXlateLastEOMChar = true;

        if(!isConnected) {
            throw new SABREException(resource.getString("NO_CONNECTION"));
        }

        ByteBuffer sendBuffer = new ByteBuffer(message.length()*2); // Create Application buffer.

        if (isTranslationOn) {
            translateMessages(false);
            isTranslationOn = false;
        }

        // A final character that is one of the four EOM characters is kept out of the loop and
        // translated separately below. Otherwise msgLen grows back to cover that character, and no
        // EOM byte is added. For example, "AB" followed by ASCII_EOMC_CHAR loops over 2 characters
        // and ends with SABRE_EOMC_CHAR.
        int msgLen = message.length() - 1;
        char lastChar = message.charAt(msgLen);

        // Check whether the message ends with an EOM character
        if (!(lastChar == Message.ASCII_EOMC_CHAR ||
              lastChar == Message.ASCII_EOMI_CHAR ||
              lastChar == Message.ASCII_EOMU_CHAR ||
              lastChar == Message.ASCII_EOMPB_CHAR))
        {
           bXlateLastEOMChar = false;
           msgLen = msgLen + 1;
        }

        for( int i=0; i < msgLen; i++) {
           if((ascii2sabre[message.charAt(i)] & 0x8000) != 0) {
               sendBuffer.append((byte)SABRE_DLE_CHAR);
           }
           byte c = (byte)(ascii2sabre[message.charAt(i)] & 0xFF);
           if(c != 0) {
                 sendBuffer.append(c);
           }
        }

        if (bXlateLastEOMChar)
        {
          // If last character is EOM
          if( lastChar == Message.ASCII_EOMC_CHAR)
          {
            sendBuffer.append((byte)SABRE_EOMC_CHAR);
          }
          else if( lastChar == Message.ASCII_EOMI_CHAR)
          {
            // The byte appended when the message ends in ASCII_EOMI_CHAR.
            sendBuffer.append((byte)0x6D);
          }
          else if( lastChar == Message.ASCII_EOMU_CHAR)
          {
            sendBuffer.append((byte)SABRE_EOMU_CHAR);
          }
          else if( lastChar == Message.ASCII_EOMPB_CHAR)
          {
            sendBuffer.append((byte)SABRE_EOMPB_CHAR);
          }
          // else add nothing.
          else //For Safty
          {
            Log.warn("SABServ->No EOM in the message to the host:"+message);
          }
        }

        CSAPIRPCMarshal marshal = new CSAPIRPCMarshal(os);

        try {
          if(marshal == null) {
            throw new SABREException(resource.getString("UNABLE_TO_MARSHAL"));
          }

          marshal.addParam(sendBuffer);

          Log.debug("CSAPIProxy:send(Message message): Sending Data To SabServ: "+
                     message.toMaskedRequestString());

          sendAndWait(marshal); // send

        } catch(IOException ioe) {
          retCode = false;
          throw new SABREException(resource.getString("SEND_FAIL"), ioe);
        }
        lastErrorCode = 0;

        return retCode;
    }
}
