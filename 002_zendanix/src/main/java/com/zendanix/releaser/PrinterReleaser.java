/*
 * Signs in to a host session, then on a fixed interval sends one command per entry of a printer
 * list file and, if a second file is given, a command pair per entry of a queue list file, until
 * the user types q. startApp opens the session and loops over executeCommands, which retries
 * execute. execute builds each command with makeCommand, sends it with sendReceive, and calls
 * signIn again whenever a reply signals that sign-in is needed. The two list iterators carry each
 * cycle's position between these calls. A shutdown hook calls terminateApp to sign out and close
 * the file readers.
 */
package com.zendanix.releaser;

import com.zendanix.helper.FileHelper;
import com.zendanix.helper.FileHelperException;
import com.zendanix.helper.LoggingHelper;
import com.zendanix.helper.StringHelper;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.listener.KeyListenerImpl;

import java.text.DateFormat;
import java.util.Date;
import java.util.ListIterator;

import org.apache.log4j.Logger;

public class PrinterReleaser {
	private	Logger logger = org.apache.log4j.Logger.getLogger(PrinterReleaser.class);
	private Session session;
	private long sleepInterval;	
	private String loginId;
	private String suffix;	
	private String lniata;
	private String password;
	private FileHelper TAsFileHelper;
	private FileHelper IURPCCsFileHelper;
	
	/**
	 * Runs the same sign-in sequence as signIn with fixed values against a fixed URL and prints
	 * the outcome; it uses no instance state.
	 */
	public static void main(String[] args) {
		Session session = null ; 
		try{
			session = SABREManager.getSession("sabre:hssp:uii_client://access.tsts.zendanix.com/lniata=");
		}catch (Exception e){
			System.out.println("\nERROR: Could not obtain session: " + e + "\n");
			return;
		}
		SABREException exception =null;
		try {
			
			String lastLine = null; 
			session.send(new Message("SI1111A6JE" + "\n" + "PASSWORD"));
			session.receive();
			Message response = session.receive();
			lastLine = StringHelper.getFirstLine(response != null ? response.getText() : null);			
			if (response != null && response.getC1() == '3' && response.getC2()== '/') {
				// AG<password><SP or ,loginId><SP or 0>..<suffix><a=ascii>
				session.send(new Message("AG<" + StringHelper.padLeft("PASSWORD", 8, ".") + ">" + "<" + StringHelper.padRight("1111", 6, "0") + ">" + "<" + StringHelper.padLeft("A6JE", 5, " ") + ">" +"<.><A><........>" ));
				session.receive();
				response = session.receive();
				String errorMessage = (response != null ? response.getText() : null);
				if (errorMessage != null && errorMessage.startsWith("3/")) {
					System.out.println("\nERROR: " + errorMessage +"\n");					
				}
				lastLine = StringHelper.getFirstLine(errorMessage);
			}
			
			session.send(new Message("*S*"));		
			Message currentResponse = session.receive();
			String currentLine = StringHelper.getFirstLine(currentResponse != null ? currentResponse.getText() : null);
			
			if (lastLine != null && currentLine != null && lastLine.equals(currentLine) ) {
				System.out.println("ERRORRRRR");
			}
			else {
				System.out.println((response != null ? "\nERROR: "  + response.getText() + "\n" : "\nERROR: Could not login user 1111\n"));
			}
		} catch (Throwable t) {
			System.out.println("\nERROR: " + t + "\n");
		}
	}
	
	/**
	 * params holds, in order, the interval in seconds, login id, suffix, LNIATA and the printer
	 * file name under conf/. A sixth element names the queue file, which is used only when the
	 * array has exactly six elements. Suffix and password are uppercased here, and a file that
	 * cannot be opened ends construction with FileHelperException.
	 */
	public PrinterReleaser (String[] params, String password) throws FileHelperException {
		this.sleepInterval = Long.parseLong(params[0]) * 1000; //convert to milliseconds 
		this.loginId = params[1];
		this.suffix = params[2].toUpperCase();
		this.lniata = params[3];		
		this.TAsFileHelper = new FileHelper("conf/" + params[4]);
		this.IURPCCsFileHelper =  (params.length == 6 ? new FileHelper("conf/" + params[5]) : null);
		this.password = password.toUpperCase();
		
		//shutdown thread
		Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run () {
	            terminateApp();
	        }
		});
	}
	
	/**
	 * Stores values as given, with no uppercasing; the launcher uppercases suffix and password
	 * before calling. The interval is in seconds, e.g. 3600 becomes 3600000 ms.
	 */
	public PrinterReleaser (long sleepInterval, String loginId, String suffix, String lniata, 
			FileHelper TAsFileHelper, FileHelper IURPCCsFileHelper, String password) {
		
		this.sleepInterval = sleepInterval * 1000; //convert to milliseconds 
		this.loginId = loginId;
		this.suffix = suffix;
		this.lniata = lniata;		
		this.TAsFileHelper = TAsFileHelper;
		this.IURPCCsFileHelper = IURPCCsFileHelper;
		this.password = password;
		
		//shutdown thread
		Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run () {
	            terminateApp();
	        }
		});		
	}
	
	/**
	 * Sends "SO" and reads one reply before closing the session, then closes both readers.
	 * Failures are only logged, because this runs inside the shutdown hook.
	 */
	final void terminateApp () {
		try {
			if (session != null) {
				session.send(new Message("SO"));
				session.receive();
				session.close();			
			}
			
			if (this.TAsFileHelper != null) {
				this.TAsFileHelper.closeBuffer();
			}
			if (this.IURPCCsFileHelper != null) {
				this.IURPCCsFileHelper.closeBuffer();
			}
		} catch (SABREException e) {
			this.logger.error("Could not close a session.");
		} catch (FileHelperException e) {
			this.logger.error("Could not close FileHelper.");
		}
	}	
	
	public void startApp () throws PrinterReleaserException {		
		this.logger.info("Starting communication...");
		System.out.println("\nPrinter Releaser running...\nSigned in using ID " + this.loginId + "...\nPress q to exit\n");
		
		// The listener is given the current thread so that q interrupts the Thread.sleep below,
		// which ends the loop through the InterruptedException catch.
		KeyListenerImpl keyListener = new KeyListenerImpl(Thread.currentThread());
		new Thread(keyListener).start();
		
		try {
			this.logger.debug("Getting Session...");
			String url = SABREManager.getProperty("jsapi.hssp.default.url", "sabre:hssp:uii_client://access.zendanix.com/");
			this.logger.debug("Retreived URL: " + url);
					
			String full_url = url + "appname=PrinterReleaser;lniata=" + this.lniata;
			this.logger.debug("full URL: " + full_url);	

			// If signIn fails, no entries are processed and the method returns normally after
			// logging.
			this.session = SABREManager.getSession(full_url);
			this.logger.debug("Session obtained succesfully!!");
				
			if (this.signIn()) {
				// These iterators are advanced by execute and stepped back by executeCommands on
				// failure, so their position carries across calls.
				ListIterator TAsIterator = this.TAsFileHelper.load().listIterator();
				System.out.println(LoggingHelper.consoleTAsLogging(this.TAsFileHelper.getFileContent(), true, this.sleepInterval, this.TAsFileHelper.getPath(), "PTR"));
				
				//PCC queues are only processed when a PCC file was given
				ListIterator IURPCCsIterator = null;
				if (this.IURPCCsFileHelper != null) {
					IURPCCsIterator = this.IURPCCsFileHelper.load().listIterator();
					System.out.println(LoggingHelper.consoleTAsLogging(this.IURPCCsFileHelper.getFileContent(), true, this.sleepInterval, this.IURPCCsFileHelper.getPath(), "PCC"));
				}
								
				//loop until the user presses the quit option
			    while (!keyListener.isQuit()) {
			    	// Each printer entry becomes "RL/<entry>" with the reply shown; each queue
			    	// entry becomes "AAA<entry>" followed by "DX TRANSMIT".
			    	this.executeCommands(TAsIterator, new String[] {"RL/?"},"Released Printer " , true );
			    	if (this.IURPCCsFileHelper != null) {
			    		this.executeCommands(IURPCCsIterator, new String[] { "AAA?", "DX TRANSMIT" },"Released Queue " , false  );
			    		// A null iterator makes execute run the commands once with no entry, so
			    		// "AAA" plus the suffix is sent once per cycle.
			    		this.executeCommands(null, new String[] { "AAA" + this.suffix }, null , false  );
			    	}
			    	
		    		// Leaves the loop without sleeping when q was seen while commands were being
		    		// sent.
		    		if (keyListener.isQuit()) {
		    			break;
		    		}
		    		
		    		Thread.sleep(this.sleepInterval); //interval has to be milli seconds
					
			    	//Reload files when needed
					try {
						// A fresh iterator restarts from the first entry each cycle, whether or
						// not the file changed.
						TAsIterator = this.TAsFileHelper.reload().listIterator();
						if (this.TAsFileHelper.isReloaded()) {
							System.out.println(LoggingHelper.consoleTAsLogging(this.TAsFileHelper.getFileContent(), false, 0, this.TAsFileHelper.getPath(), "PTR"));				
						}
					} catch (Throwable r) {
						// reload() threw, so TAsIterator is still the one the last cycle walked
						// forward; rewinding it makes the next cycle resend every entry.
						System.out.println("\nWARNING: Could not reload " + this.TAsFileHelper.getPath() + " file.\n");					
						while (TAsIterator.hasPrevious()) {
							TAsIterator.previous();
						}
					}
					
					try {
						if (this.IURPCCsFileHelper != null) {
							IURPCCsIterator = this.IURPCCsFileHelper.reload().listIterator();
							if (this.IURPCCsFileHelper.isReloaded()) {
								System.out.println(LoggingHelper.consoleTAsLogging(this.IURPCCsFileHelper.getFileContent(), false, 0, this.IURPCCsFileHelper.getPath(), "PCC"));							
							}
						}
					} catch (Throwable r) {
						System.out.println("\nWARNING: Could not reload " + this.IURPCCsFileHelper.getPath() + " file.\n");	
						while (IURPCCsIterator != null && IURPCCsIterator.hasPrevious()) {
							IURPCCsIterator.previous();
						}
					}
				}				
			}
		} catch (SABREException e) {
			throw new PrinterReleaserException(e);
		} catch (InterruptedException e) {
    		this.logger.info("Main thread has been stopped.");
    	} catch (FileHelperException e) {
    		throw new PrinterReleaserException(e);
		}
		
		this.logger.info("Communication terminated");
	}

		/**
		 * Calls execute up to 10 times. On an exception it steps the iterator back one, because
		 * execute had already taken the failing entry with next(). With entries A, B, C and a
		 * failure on B, the cursor moves back before B, so the next attempt resumes at B and A is
		 * not resent. After 10 failed attempts it prints a message and returns, and the cycle
		 * continues.
		 */
		private void executeCommands (ListIterator TAsIterator, String[] commands, String exceptionMessage, boolean show) {
			int tries = 0;
			boolean failed = false;
			
			do {
				try {
					tries++;
					execute(TAsIterator, commands, exceptionMessage, show);
					failed = false;
				} catch (Exception e) {
					failed = true;
					if (TAsIterator !=null && TAsIterator.hasPrevious()){
						TAsIterator.previous();
					}
				}
			} while (failed && tries < 10);
			
			if (failed && tries == 10) {
				System.out.println("\nERROR: Sabre connectivity timed out, please check for connectivity problems.");								
				System.out.println("Will try again in " + (sleepInterval/1000) + " seconds.\n");
				this.logger.warn("Could not release TAs: Probably we are having connectivity problems.");				
			}
			
		}
		
		/**
		 * With a null iterator the entry is "" and the commands run once; with an empty list no
		 * command is sent. For each entry every command is sent in order. A failed send triggers
		 * signIn and repeats that command, and a failed signIn throws, which executeCommands
		 * counts as one attempt.
		 */
		private void execute (ListIterator TAsIterator, String[] commands, String exceptionMessage, boolean show) throws SABREException, PrinterReleaserException {
			String ta = "";		    					
			if (TAsIterator != null)
				ta = (TAsIterator.hasNext() ? TAsIterator.next().toString() : null);
			
			while (ta != null) {
		    	boolean anySuccess = false;
		    	
		    	for (int x = 0; x < commands.length; x++) {
					// The timestamped line is printed only for commands with a "?" placeholder and
					// a label, so the queue pair logs once per entry, before "AAA?".
					if (exceptionMessage != null && commands[x].indexOf("?") != -1) {
						System.out.println(DateFormat.getDateTimeInstance().format(new Date()) + " - " + exceptionMessage + ta);
					}
					
					String command = this.makeCommand(commands[x], ta);
					anySuccess = sendReceive(command, show);
		 			if (!anySuccess) {
		 				this.logger.debug("Couldn't send " + command);
		 				if (!signIn()) {
		 					this.logger.warn("Could not re sign in to user.");
		 					throw new PrinterReleaserException("Sign in failed.");
		 				}
		 				// Together with the loop's x++, this resends the same command after a
		 				// successful sign-in; nothing here limits how often that happens.
		 				x--; //repeat last command
		 			}	
		    	}
		 			
		 		// Whenever commands is non-empty this is true, because a failed command is either
		 		// repeated or ends in an exception.
		 		if (anySuccess) {
		 			ta = (TAsIterator != null && TAsIterator.hasNext() ? TAsIterator.next().toString() : null);
		 		}
			}
		}
		
		/**
		 * Replaces the first "?" with code, e.g. "RL/?" with "P1" gives "RL/P1"; a command without
		 * "?" is returned unchanged.
		 */
		private String makeCommand (String command, String code) {
			StringBuffer result =  new StringBuffer(command);
			int pos = command.indexOf("?");
			
			if (pos != -1) {
				result.deleteCharAt(pos);
				result.insert(pos, code);
			}
			
			return result.toString();
		}
		
		
		
		/**
		 * Reads exactly one reply per command. Replies to "DX TRANSMIT" are printed unless they
		 * start with "*-----". A null reply, or one whose toString() contains "SIGN IN", counts as
		 * a failed send.
		 */
		private boolean sendReceive (String command, boolean show) throws SABREException, PrinterReleaserException {
			this.logger.info("Sending " + command);
			session.send(new Message(command));
			Message response = session.receive();
			
			if (show && response != null) {
				System.out.println(response.getText());
			}
			
			if (command.startsWith("DX TRANSMIT") && response != null && !response.getText().startsWith("*-----")) {
				System.out.println(response.getText());				
			}
			
			return (response != null && response.toString().indexOf("SIGN IN") == -1);
		}
	
	/**
	 * Signs in to the session with the configured credentials.
	 * @return true if the sign in succeeded
	 */
	private boolean signIn () {
		// Returns false on any failure, never throws, so callers only check the result.
		SABREException exception = null;
		boolean result = false;
		
		this.logger.debug("Try to sign in");
		try {
			String lastLine = null;
			
			// A suffix longer than 3 characters is joined with a dash: login "1234" with suffix
			// "ABCD" gives "SI1234-ABCD", and with suffix "ABC" gives "SI1234ABC". The password
			// follows on a new line.
			session.send(new Message("SI" + this.loginId + (suffix.length() > 3 ? "-" + this.suffix : this.suffix)  + '\n' + this.password ));
			// The first reply is discarded; only the second decides the next step.
			session.receive();
			Message response = session.receive();
			lastLine = StringHelper.getFirstLine(response != null ? response.getText() : null);			
			if (response != null && response.getC1() == '3' && response.getC2()== '/') {
				// AG<password><SP or ,loginId><SP or 0>..<suffix><a=ascii>
				session.send(new Message("AG<" + StringHelper.padLeft(this.password, 8, ".") + ">" + "<" + StringHelper.padRight(this.loginId, 6, "0") + ">" + "<" + StringHelper.padLeft(this.suffix, 5, " ") + ">" +"<.><A><........>" ));
				session.receive();
				response = session.receive();
				String errorMessage = (response != null ? response.getText() : null);
				// A second reply starting with "3/" here ends sign-in as failed.
				if (errorMessage != null && errorMessage.startsWith("3/")) {
					System.out.println("\nERROR: " + errorMessage +"\n");
					return false;
				}
				lastLine = StringHelper.getFirstLine(errorMessage);
			}
			
			// Sign-in counts as successful only when the first line of this reply equals the first
			// line of the last sign-in reply; a null on either side counts as failure.
			session.send(new Message("*S*"));		
			Message currentResponse = session.receive();
			String currentLine = StringHelper.getFirstLine(currentResponse != null ? currentResponse.getText() : null);
			
			if (lastLine != null && currentLine != null && lastLine.equals(currentLine) ) {
				result = true;
			}
			else {
				System.out.println((response != null ? "\nERROR: "  + response.getText() + "\n" : "\nERROR: Could not login user " + this.loginId + "\n"));
			}
		} catch (Throwable t) {
			this.logger.error("Sign In failed with SABREException", t);
		}
		
		this.logger.debug("Result SI: " + result);
		return result;
	}
}
