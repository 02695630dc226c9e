/*
 * Reads standard input line by line on its own thread until end of stream. Each line equal to "q"
 * in any case sets the quit flag and interrupts the thread given to the constructor, which wakes
 * that thread if it is sleeping.
 */
package com.zendanix.listener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class KeyListenerImpl implements Runnable {
	private Logger logger = Logger.getLogger(KeyListenerImpl.class);
	private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	private Thread thread;
    /**
     * Volatile because this listener thread writes it while another thread polls isQuit().
     */
    private volatile boolean quit = false;
	
	public KeyListenerImpl (Thread thread) {
		this.thread = thread;
	}
	
	public boolean isQuit () {
		return quit;
	}

	public void run () { 
           start();
	}
	
	private void start () {
		try {
			String input;
			while ( (input = this.in.readLine()) != null ) {
				if (input.equalsIgnoreCase("q")) {
					System.out.println("Quit application...");
					logger.info("User has pressed quit option.");
					quit = true;
					
				    thread.interrupt();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
