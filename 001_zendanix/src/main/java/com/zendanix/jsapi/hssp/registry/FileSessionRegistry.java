/*
 * Keeps a registry of session URLs in a MultiMap and persists it to a single file. Files whose
 * name ends in ".ini" are read and written through the ini-file multimap streams, and all others
 * through plain Java serialization. putSessionURL files a URL under its JVM, address, session-id
 * key and one key per URL property, and the takeSessionURL/removeSessionURL overloads look URLs up
 * by those keys. Every change goes through update(), which either writes at once or wakes the
 * daemon updater thread, which batches writes after lazyWriteLatency. An optional purging thread
 * drops entries whose "lastaccessed" time is older than a time-to-live.
 */
package com.zendanix.jsapi.hssp.registry;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.hssp.HSSPSessionPropertiesIterator;
import com.zendanix.jsapi.util.CompoundKey;
import com.zendanix.jsapi.util.IniFileMultimapInputStream;
import com.zendanix.jsapi.util.IniFileMultimapOutputStream;
import com.zendanix.jsapi.util.MultiMap;
import com.zendanix.jsapi.util.SerializationFile;
import com.zendanix.jsapi.util.URLFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class accesses a local session registry and
 * is only used from within a given JVM. 
 */
public class FileSessionRegistry implements ISessionRegistry, Runnable {
  private MultiMap store;
  private File storeFile;
  /**
   * Delay in milliseconds between a change and the write it triggers; zero or less means writes
   * are synchronous and no updater thread is started.
   */
  private long lazyWriteLatency;
  private Thread updater;
  private Object updateMonitor = new Object();
  /**
   * Set by update() and cleared by run(), always while holding updateMonitor.
   */
  private boolean fUpdateNeeded;
  private boolean isIniFileRegistry = false;
  
  FileSessionRegistry(File storeFile, long lazyWriteLatency) throws IOException {
	  if (Log.isInfoEnabled()) {
		  Log.info("Trying to open the local session registry:" + storeFile);
	  }
      
	  //Ensure directories are present
	  this.storeFile = storeFile;
      this.lazyWriteLatency = lazyWriteLatency;
	  // Only the parent directories are created here; the file itself is first created by
	  // writeToFile().
	  if (!storeFile.exists()){
		  String parent = storeFile.getParent();
		  if(parent != null){
			  File parentFile = new File(parent);
			  if (!parentFile.exists()){
				  parentFile.mkdirs();
			  }
		  }
	  }

      // Determine if the registry-file is of the .ini type.
      String fileName = storeFile.getName();
      //if the file name ends with .ini, use the .ini format, else use the serialized format
      if( (fileName != null) && (fileName.toLowerCase().endsWith(".ini"))){
    	  // The same flag later picks the output format in writeToFile(), so a registry is always
    	  // written back in the format it was read in.
    	  isIniFileRegistry = true;
      }     
      
      
      //try a maximum of 2 times (1 time if open succeeds first time)
      for (int counter = 0; counter < 2; counter++) {
	      try {

	          if (storeFile.exists()) { 

	        	  java.io.ObjectInputStream ois = null;
		          	if(isIniFileRegistry){
		        		  ois = new IniFileMultimapInputStream(storeFile);
		        	  }else{
		        		  java.io.FileInputStream fis = new java.io.FileInputStream(storeFile);
		        		  try {
		        		      ois = new java.io.ObjectInputStream(new java.io.BufferedInputStream(fis));
		        		  } catch (IOException e) {
		        		      // A corrupt or empty file fails in the header read, before ois exists.
		        		      fis.close();
		        		      throw e;
		        		  }
		        		  
		        	  }
	 
	        	  	  try {
	        	  	      store  = (MultiMap)ois.readObject();
	        	  
	        	  	  } finally {
	        	  	      ois.close();
	        	  	  }
	        	  	  ois = null;
	        	  	  
	        	  	  //break out of the for-iteration
	        	  	  break;
	          }
	      }
	      catch(ClassNotFoundException cnfe) {
	          Log.error("A class was not found.", cnfe);
	      } 
	      catch(FileNotFoundException fnfe) {
	          Log.error("Cannot find file: " + storeFile, fnfe);
	      } 
	      catch(SecurityException se) {
	          Log.error("A security manager exists and its checkPermission method " + 
	                "denies enabling subclassing: " + storeFile, se);
	      }
	      catch(java.io.InvalidClassException ice) {
	    	 // On the first failure only, the serialVersionUID recorded in the file for MultiMap
	    	 // (and its "Entry" class) is rewritten and the read is retried. If the repair itself
	    	 // fails, or the retry fails again, the error is logged and the registry starts empty.
	    	 if (counter == 0) {
	    		try {
    				SerializationFile serializationFile = new SerializationFile();
    				MultiMap serialObject = new MultiMap();
    				String serialClassName = serialObject.getClass().getName(); 
    				serialObject = null;
    				serializationFile.updateSerialVersionUID(storeFile, serialClassName, 6008191621354057315L, 
    					new String[]{"Entry"});
    				serializationFile = null;
    				//retry reading the updated file
    				continue;
			    }
	    		catch(Exception e1){
	    			//log the inner exception
	    			Log.warn("Unknown error while trying to fix \"InvalidClassException\"", e1);	    			
	    		}
	    	 }
	         Log.error("Something is wrong with a class used by serialization: " + storeFile, ice);
	      }
	      catch(java.io.StreamCorruptedException sce) {
	          Log.error("Control information in the stream is inconsistent: " + storeFile, sce);
	      } 
	      catch(java.io.OptionalDataException ode) {
	          Log.error("Primitive data was found in the stream instead of objects: " + storeFile, ode);
	      } 
	      catch(java.io.IOException ioe) {
	          Log.error("Cannot read file: " + storeFile, ioe);
	      }
	      catch (Exception e) {
	          Log.error("Unknown exception reading file: " + storeFile, e);
	      }
      }
      // A missing, unreadable or corrupt file leaves store null, so the registry starts empty
      // instead of failing construction.
      if (store == null) {
          store = new MultiMap();  
      }
      if (Log.isInfoEnabled()) {
          Log.info("Local session registry opened with " + store.size() + " unclosed sessions at:" + storeFile);
      }

      if (lazyWriteLatency > 0) {
          // The monitor is held while the updater starts, and wait() releases it. run() can
          // therefore only send its first notify after this wait has begun, so the constructor
          // returns only once the updater is running.
          synchronized (updateMonitor) {
              updater = new Thread(this, "HSSP Session Registry Updater");
              updater.setDaemon(true);
              updater.start();
              try {
                  updateMonitor.wait(0);
              } catch (InterruptedException ie) {}
          }
      }
  }

  public synchronized void startSessionPurgingThread(long timeToLive, long timeToSleep) {
  		// Non-positive values start nothing. Each call with positive values starts one more
  		// purging thread.
  		if (timeToLive > 0 && timeToSleep > 0) {
  		Thread sessPurgingThread = new InvalidSessionPurgingThread(this, timeToLive, timeToSleep);
  			sessPurgingThread.setDaemon(true);
  			sessPurgingThread.start();
  		}
  }

  private static class InvalidSessionPurgingThread extends Thread {
      private long m_timeToLive;
      private long m_timeToSleep;
      private final FileSessionRegistry registry;

      InvalidSessionPurgingThread(FileSessionRegistry registry, long timeToLive, long timeToSleep) {
          this.registry = registry;
          m_timeToLive = 1000 * 60 * 60 * 24;
          m_timeToSleep = 10000;
          m_timeToLive = timeToLive;
          m_timeToSleep = timeToSleep;
      }

      public void run() {
              if (Log.isInfoEnabled()) {
                 Log.info("Session (expired) purging thread running...");
              }
         // The thread never ends by itself; it is a daemon, so it does not keep the JVM alive.
         while (true) {
              try {
                  Thread.sleep(m_timeToSleep);
		// Locks the registry itself, the same lock its public methods take, so a purge pass never
		// interleaves with a put or take.
		synchronized (registry) {
 		Enumeration data = registry.store.elements();
		while (data.hasMoreElements()) {
			Object element = data.nextElement();
			Object[] results = registry.store.getKeys(element);
			for (int i = 0; i < results.length; i++) {
				Object[] keys = ((CompoundKey)results[i]).getKeys();
				// putSessionURL stores the access time as a string inside a CompoundKey, which is
				// why it is parsed back here. For example, with timeToLive 86400000, an entry last
				// accessed 90000000 ms ago is removed.
				if (keys[0].equals("lastaccessed")) {
					Long ptime = new Long((String)keys[1]);
					long prevAccTime =  ptime.longValue();
					long currTime = System.currentTimeMillis();
					if (currTime - prevAccTime > m_timeToLive) {
						registry.store.removeElement(element);
					        registry.update();
			            		
						if( Log.isInfoEnabled() ) {
                					Log.info("Session removed from the registry at" + new Date(System.currentTimeMillis()) + "\n"+  element + "\n");
            					}
						// Once an element is removed, the scan of its remaining keys stops.
						break;
					}
				}
			}
		}
		}
  	     } catch(InterruptedException ie) {
                 }
        }

      }
  }

  public synchronized void putSessionURL(JVM jvm, InetAddress address, int sessionID, String url) {
      // Session ids are wrapped in a CompoundKey so they cannot clash with plain address or JVM
      // keys.
      Object sessID = new CompoundKey(new Object[] {"SESSIONID", new Integer(sessionID)});

      // Remove the session id, which could be there twice.
      // Remember that store is a multimap!
      if (address != null) {
          // Drops any earlier entry for this session id, scoped to the address when one is given,
          // before the new URL is stored.
          store.remove(new Object[] {address, sessID});
      } else {
          store.remove(new Object[] {sessID});
      }

      // Put the new session id, which could have changed.
      URLFormat urlf = new URLFormat();
      try {
          Properties urlProps = (Properties)urlf.parseObject(url);
          if (urlProps != null) {
	      // Record the session access time
              urlProps.put("lastaccessed", new Long(System.currentTimeMillis() ) );
	      
              Vector keyList = new Vector();
	      // A null JVM is left out, so such an entry counts as unowned in takeSessionURL's
	      // liveness check.
	      if ( jvm != null ) keyList.addElement(jvm);
              if (address != null) keyList.addElement(address);
              keyList.addElement(sessID);
              Enumeration propNames = urlProps.propertyNames();
              while (propNames.hasMoreElements()) {
                  String propName = (String)propNames.nextElement();
                  // Values are upper-cased here and in the property lookup below, so values match
                  // regardless of case, while property names stay case-sensitive. For example, a
                  // property value "abc" becomes CompoundKey {name, "ABC"}, and the access-time
                  // Long becomes its decimal string.
                  Object propValue = urlProps.get(propName).toString().toUpperCase();
                  Object[] pair = {propName, propValue};
                  keyList.addElement(new CompoundKey(pair));
              }

              Object[] keys = new Object[keyList.size()];
              keyList.copyInto(keys);

              if (Log.isInfoEnabled()) {
                  StringWriter sw = new StringWriter();
                  PrintWriter pw = new PrintWriter(sw);
                  pw.println("Writing into the registry:");
                  for (int i=0; i<keys.length; ++i) {
                      pw.print("keys[" + i + "]: ");
                      printCompoundKey(pw, keys[i]);
                  }
                  pw.flush();
                  pw.close();
                  Log.info(sw.toString());
              }

              // The URL string is the stored value, and all collected keys point to it.
              store.put(keys, url);
              update();
          }   
      } catch(ParseException pe) {
            Log.warn("Parse Exception in FileSessionRegistry.putSessionURL:", pe);
      }   
  }

  public synchronized String takeSessionURL(InetAddress address, Properties urlProps) {
      return takeSessionURL(address, urlProps, false);
  }

  public synchronized String removeSessionURL(InetAddress address, Properties urlProps) {
      return takeSessionURL(address, urlProps, true);
  }

  /**
   * Looks up by address and URL properties only, with no session id or JVM among the input keys.
   * The loop then accepts the first result whose own keys hold no JVM, or a JVM that is no longer
   * alive, so URLs owned by a live JVM are skipped.
   */
  private synchronized String takeSessionURL(InetAddress address, Properties urlProps, boolean bRemove) {
      String rval = null;
      Vector keyList = new Vector();
      if (address != null) {
          keyList.addElement(address);
      }

      Enumeration propNames = urlProps.propertyNames();
      while (propNames.hasMoreElements()) {
          String propName = (String)propNames.nextElement();
          Object propValue = urlProps.get(propName).toString().toUpperCase();
          Object[] pair = {propName, propValue};
          keyList.addElement(new CompoundKey(pair));
      }

      Object[] keys = new Object[keyList.size()];
      keyList.copyInto(keys);

      if (Log.isInfoEnabled()) {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          pw.println("Reading an URL from the registry with input keys:");
          for (int i=0; i<keys.length; ++i) {
              pw.println("keys[" + i + "]: ");
              printCompoundKey(pw, keys[i]);
          }
          pw.flush();
          pw.close();
          Log.info(sw.toString());
      }

      Object[] results = store.get(keys);

      if (Log.isInfoEnabled()) {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          pw.println("URL(s) read from the registry:");
          if (results.length == 0) {
              pw.println("null");
          }
          for (int i=0; i<results.length; ++i) {
              pw.println("results[" + i + "]: " + results[i]);
          }
          pw.flush();
          pw.close();
          Log.info(sw.toString());
      }
      for (int i=0; (rval==null && i<results.length); i++) {
         String url = (String)results[i];
         if (Log.isInfoEnabled()) Log.info("takeSessionURL->Looking for JVM...");
         // Fetches every key filed under this URL value, to find its owning JVM and session id.
         keys = store.getKeys(url);
 	 JVM otherJVM = null;
 	 for(int j = 0; otherJVM == null && j<keys.length; j++){
 		if (keys[j] instanceof JVM){
			 otherJVM = (JVM)keys[j];
		}
	}
         if (otherJVM == null|| !otherJVM.isAlive()) {
           // The stored URL has its session id restored from the session-id key before it is
           // returned.
           rval = getSessionURLWithSessionID(keys, url);

           if (bRemove) {
              if (Log.isInfoEnabled()) {
                 Log.info("Removing the URL from the registry:" + rval);
               }
               // Removes the URL value together with all the keys filed under it.
               store.removeElement(url);
               update();
           }
       }
      }
      return rval;
  }

  private void printCompoundKey(PrintWriter pw, Object key) {
      // address and JVM keys are printed as they are
      if (!(key instanceof CompoundKey)) {
          pw.println(key);
          return;
      }
      Object[] ckKeys = ((CompoundKey)key).getKeys();
      // The CompoundKey Class object is looked up once and cached in the static field below; only
      // its name is printed.
      pw.print((compoundKeyClass==null ? (compoundKeyClass=classForName("com.zendanix.jsapi.util.CompoundKey")) : compoundKeyClass).getName());
      pw.print("[keys={");
      // Session ids are printed in upper-case hex, so a session id of 255 prints as
      // "SESSIONID,FF".
      if (((String)ckKeys[0]).equalsIgnoreCase("SESSIONID") && (ckKeys[1] instanceof Integer)) {
          int id = ((Integer)ckKeys[1]).intValue();
          pw.print("SESSIONID,");
          pw.print(Integer.toHexString(id).toUpperCase());
      } else {
          for (int j=0; j<ckKeys.length; ++j) {
              if (j>0) {
                  pw.print(',');
              }
              pw.print(ckKeys[j]);
          }
      }
      pw.print("}]");
      pw.println();
  }

  static Class compoundKeyClass;

  /**
   * Looks for a two-item CompoundKey with "SESSIONID" (trimmed, any case) in either position and
   * takes the other item as the id. The URL is then reparsed, given a "sessionid" property and
   * reformatted. With no such key, or on a parse error, the URL comes back unchanged.
   */
  private String getSessionURLWithSessionID(Object[] keys, String url) {
    Object sessionIDValue = null;
    for (int i=0; (url != null) && (keys != null) && (sessionIDValue == null && i<keys.length); i++) {
      if (keys[i] instanceof CompoundKey) {
        CompoundKey key = (CompoundKey)keys[i];
        Object[] items = key.getKeys();
        for (int j=0; (sessionIDValue == null && items != null && items.length == 2 && (j<items.length)); j++) {
        if (items[j] != null && items[j] instanceof String) {
            String sessionIDStr = ((String)items[j]).trim().toUpperCase();
            if ( sessionIDStr.equals("SESSIONID")) {
              if ( j==0 ) {
            	  sessionIDValue = items[1];
              } else {
            	  sessionIDValue = items[0];
              }
            }
          } 
        }
      }
    }

  // if a session id was found among the keys, add it to the returned url.
      if (sessionIDValue != null) {
           URLFormat urlf = new URLFormat();
           try {
              Properties urlProps = (Properties)urlf.parseObject(url);
              if (urlProps != null) {
                   urlProps.put("sessionid", sessionIDValue);
                   url = urlf.format(urlProps);
              }
           } catch(ParseException pe) {
              Log.warn("Parse Exception in FileSessionRegistry.addSessionIDToTheURL:", pe);
           }
      }
      return url;
  }

  public synchronized String takeSessionURL(InetAddress address, int sessionID) {
      return takeSessionURL(address, sessionID, false);
  }

  public synchronized String removeSessionURL(InetAddress address, int sessionID) {
      return takeSessionURL(address, sessionID, true);
  }


  /**
   * The emptied registry is persisted too, so the file is left with no sessions.
   */
  public synchronized void clear() {
      store.clear(); 
      update();
  }

  /**
   * Unlike the property lookup, this returns the first URL found under the session id without
   * checking whether its JVM is alive.
   */
  private synchronized String takeSessionURL(InetAddress address, int sessionID, boolean bRemove) {
      String rval = null;
      Object[] keys = null;

      if (address != null) {
          keys = new Object[2];
          keys[0] = address;
          keys[1] = new CompoundKey(new Object[] {"SESSIONID", new Integer(sessionID)});
      } else {
          keys = new Object[1];
          keys[0] = new CompoundKey(new Object[] {"SESSIONID", new Integer(sessionID)});
      }

      if (Log.isInfoEnabled()) {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          pw.println("Reading an URL from the registry with input keys:");
          for (int i=0; i<keys.length; ++i) {
              pw.println("keys[" + i + "]: ");
              printCompoundKey(pw, keys[i]);
          }
          pw.flush();
          pw.close();
          Log.info(sw.toString());
      }

      Object[] results = store.get(keys);

      if (Log.isInfoEnabled()) {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          pw.println("URL(s) read from the registry:");
          if (results.length == 0) {
              pw.println("null");
          }
          for (int i=0; i<results.length; ++i) {
              pw.println("results[" + i + "]: " + results[i]);
          }
          pw.flush();
          pw.close();
          Log.info(sw.toString());
      }

      if (results.length > 0) {
          rval = (String)results[0];
          if (bRemove) {
              if (Log.isInfoEnabled()) {
                 Log.info("Removing the URL from the registry:" + rval);
              }
              // Removes every key of that URL, not only the session-id key used for the lookup.
              store.removeElement(rval);
              update();
          }
      }

      return rval;
  }

  /**
   * Takes this object's lock and then updateMonitor, the same order the updater uses, so the two
   * threads cannot deadlock on each other.
   */
  private synchronized void update() {
      if (updater != null) {
          synchronized (updateMonitor) {
              fUpdateNeeded = true;
              updateMonitor.notify();
          }
      } else {
          writeToFile();
      }
  }

  public void run() {
      // Releases the constructor, which is waiting on updateMonitor until this thread runs.
      synchronized (updateMonitor) {
          updateMonitor.notify();
      }

      // The loop stops once updater no longer refers to this thread.
      while (Thread.currentThread() == updater) {
          synchronized (updateMonitor) {
              while (!fUpdateNeeded) {
                  try {
                      updateMonitor.wait(0);
                  } catch (InterruptedException ie) {}
              }
          }

          // Sleeps until the full latency has passed, re-sleeping for the remainder after any
          // interrupt. Changes made during the wait are covered by the one write that follows. For
          // example, with a latency of 5000 ms, updates at 0 and 2000 ms produce a single write at
          // about 5000 ms.
          long now = System.currentTimeMillis();
          long updateTime = now + lazyWriteLatency;
          while (now < updateTime) {
              try {
                  Thread.sleep(updateTime - now);
              } catch (InterruptedException ie) {}
              now = System.currentTimeMillis();
          }
      
          // Cleared before the write, which takes this object's lock outside updateMonitor (the
          // order update() uses); an update flagged during the write is written on the next pass.
          synchronized (updateMonitor) {
              fUpdateNeeded = false;
          }
          writeToFile();
      }
  }

  /**
   * Synchronized so the store cannot change while it is being written. The whole file is rewritten
   * with the full store on each call.
   */
  private synchronized void writeToFile() {
      try {
    	//write either the .ini file type, or the serialized file type
    	java.io.ObjectOutputStream oos = null;
        if(isIniFileRegistry){
    			oos = new IniFileMultimapOutputStream(storeFile, new HSSPSessionPropertiesIterator());
    	  }else{
    		  oos = new java.io.ObjectOutputStream(new java.io.BufferedOutputStream(new java.io.FileOutputStream(storeFile)));
    	  }
    	
    	try {
    	    oos.writeObject(store);

    	    oos.flush();
    	} finally {
    	    // The stream is closed even when writing fails.
    	    oos.close();
    	}
    	
    	oos = null;

        if (Log.isInfoEnabled()) {
           Log.info("Finished saving " + store.size() + " session(s) into:" + storeFile);
        }
      
      } catch(java.io.IOException ioe) {
        // Write failures are only logged, so callers carry on and the in-memory store remains the
        // current state.
        Log.error("Cannot write file: " + storeFile, ioe);
      } catch (Exception e) {
        Log.error("Unknown exception writing file: " + storeFile, e);
      }
  }
  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
   * need no try block.
   */
  static Class classForName(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }

}
