package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREEvent;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREListener;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.BBRGGenerator;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.JCSAPIUtilities;
import com.zendanix.jsapi.util.URLFormat;
import com.zendanix.jsapi.version.Version;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

//==============================================================================
// Implements a lock and a collection of other necessary classes
// for jSabServ, to store all the shared sessions and provide a central area
// to obtain shared session and to lock/unlock a session
//==============================================================================

public class JSabServLockUtil
{
	private HashMap jSabServSessionHT = new HashMap();

	private ArrayList allJSabServSessions = new ArrayList();

	// serializes the look-up and creation of new shared sessions; not held by other look-ups
	private final Object newSharedSessionLock = new Object();

	interface SessionAccessor
	{
	    SessionVO getSession(String sessionName, JSabServLockUtil ljsu, JSabServWorker currentWorker);
	    Session storeNewSession(String applicationName, String sessionName, boolean shareable, DataOutputStream out, JSabServLockUtil ljsu, JSabServWorker currentWorker) throws SABREException;
	    void removeSession(String sessionName, JSabServLockUtil ljsu, JSabServWorker currentWorker);
	}
	
	public static class LockUtilSessionAccessor implements SessionAccessor
	{
	    public SessionVO getSession(String sessionName, JSabServLockUtil ljsu, JSabServWorker currentWorker)
	    {
	        synchronized (ljsu.jSabServSessionHT)
	        {
	            return (SessionVO)ljsu.jSabServSessionHT.get(sessionName);
	        }
	    }
	
	    public Session storeNewSession(String applicationName, String sessionName, boolean shareable, DataOutputStream out, JSabServLockUtil ljsu, JSabServWorker currentWorker) throws SABREException
	    {
	        SessionVO sessionVO = ljsu.new SessionVO(applicationName, sessionName, shareable, out, currentWorker);
	        Session result = null;
	        if (null != sessionVO)
	        {
	            synchronized (ljsu.jSabServSessionHT)
		    {
		        synchronized(ljsu.allJSabServSessions)
			{
			    ljsu.allJSabServSessions.add(sessionVO);
			}
		        ljsu.jSabServSessionHT.put(sessionName, sessionVO);
		    }
	            currentWorker.setSessionAccessor(this);
	            result = sessionVO.getSession();
	        }
	
	        return result;
	    }
	
	    public void removeSession(String sessionName, JSabServLockUtil ljsu, JSabServWorker currentWorker)
	    {
	        synchronized (ljsu.jSabServSessionHT)
	        {
	            SessionVO sessionVO = (SessionVO)ljsu.jSabServSessionHT.get(sessionName);
	            if (null != sessionVO)
		    {
			synchronized(ljsu.allJSabServSessions)
			{
			    ljsu.allJSabServSessions.remove(sessionVO);
			}
		    }
	            ljsu.jSabServSessionHT.remove(sessionName);
	        }
	    }
	}

	public static class WorkerSessionAccessor implements SessionAccessor
	{
	    public SessionVO getSession(String sessionName, JSabServLockUtil ljsu, JSabServWorker currentWorker)
	    {
	        return currentWorker.getSessionVO();
	    }
	
	    public Session storeNewSession(String applicationName, String sessionName, boolean shareable, DataOutputStream out, JSabServLockUtil ljsu, JSabServWorker currentWorker) throws SABREException
	    {
	        SessionVO sessionVO = ljsu.new SessionVO(applicationName, sessionName, shareable, out, currentWorker);
	        Session result = null;
	        if (null != sessionVO)
	        {
		    synchronized(ljsu.allJSabServSessions)
		    {
			ljsu.allJSabServSessions.add(sessionVO);
		    }
	            // set session and sessionVO in JSabServWorker
	            currentWorker.setSessionVO(sessionVO);
	            // set SessionAccessor in JSabServWorker
	            currentWorker.setSessionAccessor(this);

	            result = sessionVO.getSession();
	        }
	
	        return result;
	    }
	
	    public void removeSession(String sessionName, JSabServLockUtil ljsu, JSabServWorker currentWorker)
	    {
	        SessionVO sessionVO = currentWorker.getSessionVO();
		if (null != sessionVO)
		{
		    synchronized(ljsu.allJSabServSessions)
		    {
		        ljsu.allJSabServSessions.remove(sessionVO);
		    }
		}
	        currentWorker.setSessionVO(null);
	    }
	}

	public boolean lock(String applicationName, String sessionName, Session session, boolean shared, short deviceType, DataOutputStream out, JSabServWorker currentWorker)
	{
		boolean retCode = false;
		
		if (Log.isInfoEnabled())
		{
			try
			{
				Log.info(((session == null)? "000000" : session.getLineIaTa().toString()) + " " + "JSabServLockUtil::lock(String applicationName = \"" + applicationName + "\", String sessionName = \"" + sessionName + "\", Session session = \"" + session + "\", boolean shared = \"" + shared + "\", short deviceType = \"" + deviceType + "\", DataOutputStream out = \"" + out + "\", JSabServWorker jSabServWorker = \"" + currentWorker + "\") boolean");
			}
			catch ( SABREException e )
			{
			}
		}
		
		// get the sessionVO from whatever current SessionAccessor knows about (WorkerSessionAccessor 
		// vs LockUtilSessionAccessor)
		SessionAccessor sessionAccessor = currentWorker.getSessionAccessor();
		if (null != sessionAccessor)
		{
		    SessionVO sessionVO = sessionAccessor.getSession(sessionName, this, currentWorker);
		    // if the sessionVO exists within that container
		    if (null != sessionVO)
			{
				// synch on it and check to see if the LockOwner is set
		        synchronized(sessionVO)
		        {
		            if (null == sessionVO.getLockOwner())
		            {
		                // if it is not, set it, and allow the lock to occur
		                sessionVO.setLockOwner(currentWorker);
						sessionVO.setLastSender(null);
		                retCode = true;
		            }
		            
					if (retCode)
					{
						if (null != sessionVO.getSession())
							if ("".equals(sessionVO.getLastBBRGApp()) || !applicationName.equals(sessionVO.getLastBBRGApp())) {
							try
							{                            
								sessionVO.sendBBRG(applicationName);
								sessionVO.setLastBBRGApp(applicationName);
							}
							catch( SABREException e )
							{
								Log.error("Exception while registering",e);
								
								retCode = false;
								sessionVO.setLockOwner(null);
							}
						}
					}
		        } // synch
			}
		}
		
		
		if (Log.isInfoEnabled())
		{
			try
			{
				Log.info(((session == null)? "000000" : session.getLineIaTa().toString()) + " " + "JSabServLockUtil::lock(String, String, Session, boolean, short, DataOutputStream, JSabServWorker) return boolean = \"" + retCode + "\"");
			}
			catch ( SABREException e )
			{
			}
		}
		return retCode;
	}
	
	public Session getSession(String applicationName, String sessionName, boolean shareable, DataOutputStream out, JSabServWorker currentWorker) throws SABREException
	{
		Session result = null;
		
		if (Log.isInfoEnabled()) {
			Log.info("000000" + " " + "JSabServLockUtil::getSession(String applicationName = \"" + applicationName + "\", String sessionName = \"" + sessionName + "\", boolean shareable = \"" + shareable + "\", DataOutputStream out = \"" + out + "\", JSabServWorker jSabServWorker = \"" + currentWorker + "\") Session");
		}
	    
		SessionAccessor sessionAccessor = null;
		
		if ( shareable )
		  {
		    // set the sessionAccessor to be the LockUtil accessor
                    sessionAccessor = new LockUtilSessionAccessor();
		    // get SessionVO from the accessor
		    SessionVO sessionVO;
		    synchronized (newSharedSessionLock)
		      {
		        sessionVO = sessionAccessor.getSession(sessionName, this, currentWorker);
		        // is it null?
		        if (null == sessionVO)
		          {
		            // then try to create one via the accessor
                            result = sessionAccessor.storeNewSession(applicationName, sessionName, shareable, out, this, currentWorker);
		          }
		      }
		    if (null != sessionVO)
		      {
		        synchronized(sessionVO)
		          {
		            // is the sessionVO already shareable?
		            if (sessionVO.isShareable())
		              {
                                JCSAPIUtilities.validateAndReformatKey(JSabServUtil.getApplicationKey(applicationName));
		                // yes, so use the SessionVO to get the session
		                result = sessionVO.getSession();
				sessionVO.setAppName(applicationName);
				sessionVO.sessionUsageCntIncr();                                                                   
	                        sessionVO.applicationNames.add(applicationName);
		                // set the sessionAccessor for this worker to be the one previously used (LockUtil accessor)
		                currentWorker.setSessionAccessor(sessionAccessor);
		              }
			    else
			      {
		                // no, clear the worker's accessor and sessionVO, set result to null, and indicate the error
		                currentWorker.setSessionAccessor(null);
		                currentWorker.setSessionVO(null);
		                result = null;
                                Log.error("000000" + " " + "JSabServLockUtil::getSession(String, String, boolean, short, DataOutputStream, JSabServWorker) " + resource.getString("SABSERV_SHARED_ACCESS_DENIED"));
			      }
		          }
		      }
		  }
		else
		  {
                    // determine if the session url describes a pooled session
                    // JCSAPI\SessName=0\FuncType=JRAPI\SessMgr=JRAPI6110
		    boolean isPooledSession = false; 
                    String url = "";
                    url = JSabServUtil.getUrl (
                            applicationName, sessionName, 
                            "JSabServ.class",
                            new Version().getShortVersionString());
                    URLFormat temp = new URLFormat();
                    isPooledSession = temp.isPooledSession(url);

	            if (isPooledSession)
	            {
			// the worker holds the sessionVO
			sessionAccessor = new WorkerSessionAccessor();
	                // then try to create one via the accessor
	                result = sessionAccessor.storeNewSession(applicationName, sessionName, shareable, out, this, currentWorker);
	            }
	            else
	            {
			// the lock util holds the sessionVO
			sessionAccessor = new LockUtilSessionAccessor();
		        // get SessionVO from the accessor
			SessionVO sessionVO = sessionAccessor.getSession(sessionName, this, currentWorker);
			// is it null?
			if (null == sessionVO)
			{
	                    // then try to create one via the accessor
	                    result = sessionAccessor.storeNewSession(applicationName, sessionName, shareable, out, this, currentWorker);
			}
			else
			{
	                    // unsupported, clear the worker's accessor and sessionVO, set result to null, and indicate the error
	                    currentWorker.setSessionAccessor(null);
	                    currentWorker.setSessionVO(null);
	                    result = null;
	                    Log.error("000000" + " " + "JSabServLockUtil::getSession(String, String, boolean, short, DataOutputStream, JSabServWorker) " + resource.getString("SABSERV_UNSHARED_ACCESS_DENIED"));
			}
		    }
		}

	if ("MDBCSAPI".equalsIgnoreCase(applicationName) || applicationName.toUpperCase().startsWith("MDBCSAPI:")) {
	    Log.info("setting MDBCSAPI outputstream");
	    com.zendanix.jsapi.sabserv.JSabServ.setMDBCSAPIOutputStream(out);
	}

		if (Log.isInfoEnabled())
		{
			try
			{
				Log.info(((result == null)? "000000" : result.getLineIaTa().toString()) + " " + "JSabServLockUtil::getSession(String, String, boolean, short, DataOutputStream, JSabServWorker) return Session = \"" + result + "\"");
			}
			catch ( SABREException e )
			{
			}
		}
		return result;
	}

	public boolean releaseSession(String sessionName, JSabServWorker currentWorker)
	{
		boolean retCode = false;
		
		if (Log.isInfoEnabled())
		{
			try
			{
				Log.info(((currentWorker.session == null)? "000000" : currentWorker.session.getLineIaTa().toString()) + " " + "JSabServLockUtil::releaseSession(" + "String sessionName = \"" + sessionName + "\", JSabServWorker jSabServWorker = \"" + currentWorker + "\" ) boolean");
			}
			catch ( SABREException e )
			{
			}
		}
	
	if ("MDBCSAPI".equalsIgnoreCase(sessionName) || currentWorker.out == com.zendanix.jsapi.sabserv.JSabServ.getMDBCSAPIOutputStream()) {
	    com.zendanix.jsapi.sabserv.JSabServ.setMDBCSAPIOutputStream(null);
	}

		// check the session VO location via the accessor
		SessionAccessor sessionAccessor = currentWorker.getSessionAccessor();
		if (null != sessionAccessor)
		{
			SessionVO sessionVO = sessionAccessor.getSession(sessionName, this, currentWorker);
		
			// if it exists, synchronize on it
			if (null != sessionVO)
			{
				synchronized(sessionVO)
				{
					sessionVO.sessionUsageCntDecr();

					// drop this worker's application from the session's application list
					for (int ctr = 0; ctr<sessionVO.applicationNames.size();ctr++)
						if (((String)sessionVO.applicationNames.get(ctr)).equalsIgnoreCase(currentWorker.applicationName)) {
							sessionVO.applicationNames.remove(ctr);
							break;
					}

					// if the sessionVO is no longer being referenced
					// i.e., previous session usage count was just 1
					if (0 == sessionVO.getSessionUsageCnt())
					{
						try
						{
					        Session session = sessionVO.getSession();
					        
					        if (null != session)
					        {
			                            sessionAccessor.removeSession(sessionName, this, currentWorker);
					            // close the session
					            session.close();
					        }
					    } 
						catch ( SABREException e )
						{
							try
							{
								Log.error(((currentWorker.session == null)? "000000" : currentWorker.session.getLineIaTa().toString()) + " " + "JSabServLockUtil::releaseSession(String, JSabServWorker)", e);
							}
							catch ( SABREException se )
							{
							}
						}
					}
					else
					{
						// the sessionVO is still in use, so clear this worker's references to it
	                    if (sessionVO.getLockOwner() == currentWorker)
	                        sessionVO.setLockOwner(null);
						if (sessionVO.getLastSender() == currentWorker)
	                        sessionVO.setLastSender(null);
						if (sessionVO.getAutoLockOwner() == currentWorker)
	                        sessionVO.setAutoLockOwner(null);
					}
					
					retCode = true;
				}
			}
		}

		
		if (Log.isInfoEnabled())
		{
			
			try
			{
				Log.info(((currentWorker.session == null)? "000000" : currentWorker.session.getLineIaTa().toString()) + " " + "JSabServLockUtil::releaseSession(String, JSabServWorker) return boolean = \"" + retCode + "\"");
			}
			catch ( SABREException e )
			{
			}
		}
		
		return retCode;
	}

	public boolean unLock(String sessionName, Session session, JSabServWorker jSabServWorkerWithLock)
	{
		boolean retCode = false;

		if (Log.isInfoEnabled())
		{
			try
			{
				Log.info(((jSabServWorkerWithLock.session == null)? "000000" : jSabServWorkerWithLock.session.getLineIaTa().toString()) + " " + "JSabServLockUtil::unLock(" + "String sessionName = \"" + sessionName + "\", Session session = \"" + session + "\", JSabServWorker jSabServWorker = \"" + jSabServWorkerWithLock + "\" ) boolean");
			}
			catch ( SABREException e )
			{
			}
		}
		
		// determine location of the sessionVO via the accessor
		SessionAccessor sessionAccessor = jSabServWorkerWithLock.getSessionAccessor();
		if (null != sessionAccessor)
		{
			SessionVO sessionVO = sessionAccessor.getSession(sessionName, this, jSabServWorkerWithLock);
					
			// if it exists
			if (null != sessionVO)
			{
				// synch on it
				synchronized(sessionVO)
				{
					// if the worker with the lock is still the lock owner, then release lock
					if (sessionVO.lockOwner == jSabServWorkerWithLock)
					{
						sessionVO.lockOwner = null;
						retCode = true;
					}
				}
			}
		}
					

		if (Log.isInfoEnabled())
		{
			try
			{
				Log.info(((jSabServWorkerWithLock.session == null)? "000000" : jSabServWorkerWithLock.session.getLineIaTa().toString()) + " " + "JSabServLockUtil::unLock(String, Session, JSabServWorker) return boolean = \"" + retCode + "\"");
			}
			catch ( SABREException e )
			{
			}
		}
		
		return retCode;
	}

	public boolean isLocked(String sessionName, JSabServWorker currentWorker)
	{
		boolean retCode = false;
		
		// first find worker's accessor
		SessionAccessor sessionAccessor = currentWorker.getSessionAccessor();
	
		if (null != sessionAccessor)
		{
			// get the sessionVO from the accessor
			SessionVO sessionVO = sessionAccessor.getSession(sessionName, this, currentWorker);
			
			// if not null
			if (null != sessionVO)
			{
				// synch on it
				synchronized (sessionVO)
				{
					// report if the lock is owned by the requesting worker
					retCode = ( sessionVO.lockOwner == currentWorker);
				}
			}
		}
					
		return retCode;
	}

	public void setLockOwner(String sessionName, JSabServWorker lockOwner)
	{
		// get the current worker's accessor
		SessionAccessor sessionAccessor = lockOwner.getSessionAccessor();
	
		if (null != sessionAccessor)
		{
			// get the sessionVO via accessor
			SessionVO sessionVO = sessionAccessor.getSession(sessionName, this, lockOwner);

			// if not null
			if (null != sessionVO)
			{
				synchronized(sessionVO)
				{	
					// set as the lock owner
					sessionVO.setLockOwner(lockOwner);
				}
			}
		}
	}

	public void setLastSender(String sessionName, JSabServWorker lastSender)	{
		SessionAccessor sessionAccessor = lastSender.getSessionAccessor();
	
		if (null != sessionAccessor)
		{
			SessionVO sessionVO = sessionAccessor.getSession(sessionName, this, lastSender);

			if (null != sessionVO)
			{
				synchronized(sessionVO)
				{	
					sessionVO.setLastSender(lastSender);
				}
			}
		}
	}

	public void setAutoLockOwner(String sessionName, JSabServWorker autoLockOwner)	{
		SessionAccessor sessionAccessor = autoLockOwner.getSessionAccessor();
	
		if (null != sessionAccessor)
		{
			SessionVO sessionVO = sessionAccessor.getSession(sessionName, this, autoLockOwner);

			if (null != sessionVO)
			{
				synchronized(sessionVO)
				{	
					sessionVO.setAutoLockOwner(autoLockOwner);
				}
			}
		}
	}

	public JSabServWorker getLockOwner(String sessionName, JSabServWorker requestingJSabServWorker)
	{
		JSabServWorker result = null;
		
		SessionAccessor sessionAccessor = requestingJSabServWorker.getSessionAccessor();
		
		if (null != sessionAccessor)
		{
			SessionVO sessionVO = sessionAccessor.getSession(sessionName, this, requestingJSabServWorker);

			if (null != sessionVO)
			{
				synchronized(sessionVO)
				{
					result = sessionVO.getLockOwner();
				}
			}
		}
				
		return result;
	}

	public JSabServWorker getLastSender(String sessionName, JSabServWorker requestingJSabServWorker)
	{
		JSabServWorker result = null;
		
		SessionAccessor sessionAccessor = requestingJSabServWorker.getSessionAccessor();
		
		if (null != sessionAccessor)
		{
			SessionVO sessionVO = sessionAccessor.getSession(sessionName, this, requestingJSabServWorker);

			if (null != sessionVO)
			{
				synchronized(sessionVO)
				{
					result = sessionVO.getLastSender();
				}
			}
		}
				
		return result;
	}

	public JSabServWorker getAutoLockOwner(String sessionName, JSabServWorker requestingJSabServWorker)
	{
		JSabServWorker result = null;
		
		SessionAccessor sessionAccessor = requestingJSabServWorker.getSessionAccessor();
		
		if (null != sessionAccessor)
		{
			SessionVO sessionVO = sessionAccessor.getSession(sessionName, this, requestingJSabServWorker);

			if (null != sessionVO)
			{
				synchronized(sessionVO)
				{
					result = sessionVO.getAutoLockOwner();
				}
			}
		}
				
		return result;
	}

	public ArrayList getJSabServSessions()
	{
		synchronized(allJSabServSessions)
		{
		    return (ArrayList)allJSabServSessions.clone();
		}
	}
	
	public class SessionVO implements SABREListener
	{
		// JCSAPI Session Instance Variables
		private Session session;
		private boolean shareable;
		
		// JSabServ Worker and other SessionVO Instance Variables
		private ArrayList monitoringWorkers;
		private JSabServWorker lockOwner;
		private JSabServWorker lastSender;
		private JSabServWorker autoLockOwner;
		private String sessionName;
		private int sessionUsageCnt;
		private boolean messageReadyDisabled = false;
		private String appName;
		private ArrayList applicationNames;
		private String lastBBRGApp = "";
		
		
		//
		// Constructor creates a session for the Session Value Object
		//
		// (public b/c it has to be called from outside this object
		// e.g., from the JSabServLockUtil
		public SessionVO(String applicationName, String sessionName,
						 boolean shareable, DataOutputStream out,
						 JSabServWorker currentWorker)
			throws SABREException
		{
		    if (Log.isInfoEnabled()) {
				try {
				    Log.info(((session == null) ? "000000" : session.getLineIaTa().toString()) + " " + "SessionVO(String applicationName = \"" + applicationName + "\", String sessionName = \"" + sessionName + "\", boolean shareable = \"" + shareable + "\", DataOutputStream out = \"" + out + "\", JSabServWorker jSabServWorker = \"" + currentWorker + "\") SessionVO");
				} catch (SABREException e) {
				    e.printStackTrace();
				}
		    }
		
		    // **************************************
		    // ******      JCSAPI Instance      *****
		    // **************************************
		
		    setAppName(applicationName);
		    String url = "";
		    
		    // JCSAPI\SessName=0\FuncType=JRAPI\SessMgr=JRAPI6110
		    url = JSabServUtil.getUrl ( applicationName,
						sessionName,
						"JSabServ.class",
						new Version().getShortVersionString()
						);

		    Log.info("Creating new JCSAPI Session: " + url);
		    // Create new Jcsapi Session
		    if (url != null) {
				session = SABREManager.getSession(url);

				// handle a non-null session
				if (null != session) {
					// only some applications use auto-locking
					if ( JSabServUtil.isAutoLockingApplication(applicationName) )
					{
						// all messages received will be sent to the auto-locker
						// do not set a lockOwner
						setLockOwner(null);
						setAutoLockOwner(currentWorker);
					}
					else
					{
						// all messages received will be sent to the lock owner 
						// or to the last sender if not explicitly locked
						setLastSender(currentWorker);
						setAutoLockOwner(null);
					}
										
					// register the internal (implemented SessionVO object) 
					// listener  with session			
					session.addSABREListener(this);
				}
		    }
			
		    // **************************************
		    // ******        JSabServ Instance Variables    *****
		    // **************************************
		    this.sessionName = sessionName;
		    this.shareable = shareable;
		
		    monitoringWorkers = null;
		
		    sessionUsageCnt = 1;
		    applicationNames = new ArrayList();
	            applicationNames.add(applicationName);
		if (Log.isInfoEnabled()) {
	            try {
	                Log.info(((session == null) ? "000000" : session.getLineIaTa().toString()) + " " + "SessionVO(String, String, boolean, short, DataOutputStream, JSabServWorker) instantiates  SessionVO");
	            } catch (SABREException e) {
	                e.printStackTrace();
	            }
		}
		}
		
		//
		// Handler for messageReady to get message from JCSAPI Session
		// The message bytes are written into a ByteBuffer and passed
		// to the recipient worker.
		//			
		public void messageReady(SABREEvent evt){
		    // Get scope
		    Session localSession = (Session)evt.getSource();
		    
			ByteBuffer bb = null;
			if (!isMessageReadyDisabled()) {
					   
	
				try {
	
					// recipient
					JSabServWorker recipient = null;
	
					// set the recipient via lock owner
					if (null != getLockOwner() &&
						getLastSender() == getLockOwner() ) {
						
					recipient = getLockOwner();						
				}
	
				// else if there is only a last sender, this is the recipient
				else if (null != getLastSender()) {
					recipient = getLastSender();
				}
	
				// else if we are auto locking and there is no last sender, set recipient to the auto locker
				else if (null != getAutoLockOwner()) {
					recipient = getAutoLockOwner();
				}
	
				// if recipient is not null
				if (recipient != null) {
					if(recipient.isTranslateMessage()) {
					// call JCSAPI's receive()
					Message msg = localSession.receive();
					bb = new ByteBuffer(msg.length() * 2);
					byte tempC1Byte = (byte)msg.getC1();
					byte tempC2Byte = (byte)msg.getC2();
					tempC1Byte = (tempC1Byte == (byte)0x85) ? (byte)0x1F : tempC1Byte;
					tempC2Byte = (tempC2Byte == (byte)0x85) ? (byte)0x1F : tempC2Byte;
					bb.append(tempC1Byte);
					bb.append(tempC2Byte);
	
					StringBuffer msgTextBuf = 
							new StringBuffer(msg.getText().substring(0, msg.length()));
	
					char chr;
					for (int i = 0; i < msgTextBuf.length(); i++) {
						chr = msgTextBuf.charAt(i);
						if (JSabServUtil.convertAsciiJSabservToClient(
									chr&0x00ff) != '\u0000') {
							bb.append((byte)JSabServUtil.convertAsciiJSabservToClient(
											chr&0x00ff));
						}																
					}
	
					bb.deleteByteAt(bb.length() - 1);
				} else {
					// call JCSAPI's receiveRaw()
					bb = localSession.receiveRaw();
				}
					// call JSabServWorker's onRecieve() method passing byte buffer
					recipient.onRecieve(bb, (short) 0);
				}		
			} catch( SABREException e ) {
	
				e.printStackTrace();
			}						
		}
		}
		
		public void internalBroadcast(SABREEvent evt) {
		    LineIaTa lniata = null;
	
		    Session localSession = (Session)evt.getSource();
	    
		    try {
			lniata = new LineIaTa("000000");
			lniata = localSession.getLineIaTa();
			// set recipient to last sender, unless there is an explicit lock owner
			JSabServWorker recipient = null;
			
			if (null != getLockOwner() &&
						getLastSender() == getLockOwner() )
			{
							
				recipient = getLockOwner();						
			}

			// else if there is only a last sender, this is the recipient
			else if (null != getLastSender())
			{
				recipient = getLastSender();
			}

			// else if we are auto locking and there is no last sender, set recipient to the auto locker
			else if (null != getAutoLockOwner())
			{
				recipient = getAutoLockOwner();
			}

			// if recipient is not null
			if (recipient != null)
			{
				if(recipient.isConnected){
					recipient.onResource(true, lniata != null ? lniata.toString() : "000000", (short) 0);
				} else {
					Log.warn("Ignoring internalBroadcast event because the session is not connected");
				}
			}
		    }
			
		    catch( SABREException e )
		    {
			e.printStackTrace();
		    }
		
		}
		
		public void errorOccurred(SABREEvent evt) {
		    Session localSession = (Session)evt.getSource();
		{
		    try {
			if (Log.isInfoEnabled())
			Log.info(((localSession == null)? "000000" : localSession.getLineIaTa().toString()) + " " + "SessionVO::errorOccurred(" + "SABREEvent evt = \"" + evt + "\" ) void");
			
			// set recipient to last sender, unless there is an explicit lock owner
			JSabServWorker recipient = null;
			
			if (null != getLockOwner() &&
						getLastSender() == getLockOwner() )
			{
							
				recipient = getLockOwner();						
			}

			// else if there is only a last sender, this is the recipient
			else if (null != getLastSender())
			{
				recipient = getLastSender();
			}

			// else if we are auto locking and there is no last sender, set recipient to the auto locker
			else if (null != getAutoLockOwner())
			{
				recipient = getAutoLockOwner();
			}
					
			// if recipient is not null
			if (recipient != null)
			{
				// call the internal onDisconnect method								
				recipient.onDisconnect(false, (short) 1012);
			}
		    } catch( SABREException e ) {
			e.printStackTrace();
		    }
		}	    
		}
		
		public void sessionDisconnected(SABREEvent evt) {
								
			try{
				// set recipient to last sender, unless there is an explicit lock owner
				JSabServWorker recipient = null;
				
				if (null != getLockOwner() &&
							getLastSender() == getLockOwner() )
				{
								
					recipient = getLockOwner();						
				}

				// else if there is only a last sender, this is the recipient
				else if (null != getLastSender())
				{
					recipient = getLastSender();
				}

				// else if we are auto locking and there is no last sender, set recipient to the auto locker
				else if (null != getAutoLockOwner())
				{
					recipient = getAutoLockOwner();
				}
					
				// if recipient is not null
				if (recipient != null)
				{
					// call the internal onDisconnect method
					recipient.onDisconnect(true, (short) 0);
				}
			}
				
			catch( SABREException e )
            {
               e.printStackTrace();
            }
			
		}
		
		//
		// Other getter and setter methods
		//
		public boolean isShareable()
		{
			return shareable;
		}

		public Session getSession() {
			return session;
		}
	
		public void setSession(Session session) {
			this.session = session;
		}
	
		public void setShareable(boolean shareable) {
			this.shareable = shareable;
		}

		public JSabServWorker getLockOwner() {
			return lockOwner;
		}
	
		private void setLockOwner(JSabServWorker lockOwner) {
			this.lockOwner = lockOwner;
		}

		public ArrayList getMonitoringWorkers() {
			return monitoringWorkers;
		}
	
		public void setMonitoringWorkers(ArrayList monitoringWorkers) {
			this.monitoringWorkers = monitoringWorkers;
		}
		
		public String getSessionName() {
			return sessionName;
		}
		
		public void setSessionName(String sessionName) {
			this.sessionName = sessionName;
		}
		
		private void sessionUsageCntIncr() {
			sessionUsageCnt += 1;
		}
		
		private void sessionUsageCntDecr() {
			sessionUsageCnt -= 1;
		}
		
		private int getSessionUsageCnt() {
			return sessionUsageCnt;
		}
	
		private void setLastSender(JSabServWorker lastSender) {
			this.lastSender = lastSender;
		}
	
		public JSabServWorker getLastSender() {
			return lastSender;
		}

		public String getLastBBRGApp(){
			return lastBBRGApp;
		}

		public void setLastBBRGApp(String ApplicationName){
			lastBBRGApp = ApplicationName;
		}

		public JSabServWorker getAutoLockOwner() {
			return autoLockOwner;
		}
	
	private void setAutoLockOwner(JSabServWorker autoLockOwner) {
		this.autoLockOwner = autoLockOwner;

		if(autoLockOwner != null) {
			String applicationName = autoLockOwner.getApplicationName();
				if ("".equals(getLastBBRGApp()) || !applicationName.equals(getLastBBRGApp())){
					try
					{
						sendBBRG(applicationName);
						setLastBBRGApp(applicationName);
					}
					catch( SABREException e )
					{
						Log.error("Exception while registering",e);
					}
				}
			}
	}
	
	private void sendBBRG(String appName) throws SABREException {	      
	        String tempAppName = JSabServUtil.
	            getApplicationName(appName);
	        String appkey = JSabServUtil.
	            getApplicationKey(appName);
	        String appVersion = JSabServUtil.
	            getApplicationVersion(tempAppName);
	        setMessageReadyDisabled(true);
	        try {
	        Message bbrgMessage = BBRGGenerator.
				getMessage(tempAppName, appVersion, "JSABSERV", appkey);
	        session.send(bbrgMessage);
	        session.receive();
	        } finally {
	        setMessageReadyDisabled(false);
	        }
	}

	public boolean isMessageReadyDisabled() {
		return messageReadyDisabled;
	}

	public void setMessageReadyDisabled(boolean messageReadyDisabled) {
		this.messageReadyDisabled = messageReadyDisabled;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

        public ArrayList getApplicationNames()
        {
            return applicationNames;
        }
      }
	
	static ResourceBundle resource = java.util.ResourceBundle.getBundle("com.zendanix.jsapi.sabserv.TextResource",new Locale("",""));
}
