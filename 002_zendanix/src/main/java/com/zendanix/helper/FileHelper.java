/*
 * Wraps one text file for reading and for rereading when it changes. The constructor records the
 * file's modification time and opens a reader. load() collects trimmed lines until end of file or
 * the first blank line. reload() reopens and loads again only when the modification time differs
 * from the recorded one, and isReloaded() reports whether the last reload() call did so.
 */
package com.zendanix.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class FileHelper {
	private String path;
	private long lastModified;
	private ArrayList content;
	private boolean reloaded = false;
	private BufferedReader buffer;
	
	public FileHelper (String path) throws FileHelperException {
		this.path = path;
		File file = new File(path);
		this.lastModified = file.lastModified();
		createBuffer(file);
	}
	
	public FileHelper () {}
	
	/**
	 * Null until load() or a reload that rereads the file has run.
	 */
	public ArrayList getFileContent () {
		return this.content;
	}

	public String getPath() {
		return path;
	}

	public String readLine () throws FileHelperException {
		try {
			return buffer.readLine();
		} catch (IOException e) {
			throw new FileHelperException("Could not read a line.");
		}
	}
	
	private void createBuffer (File file) throws FileHelperException {
		try {
			buffer = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			throw new FileHelperException("Could not create the buffer.");			
		}
	}
	
	public void closeBuffer () throws FileHelperException {
		try {
			if (this.buffer != null) {
				this.buffer.close();
				this.buffer = null;				
			}
		} catch (IOException e) {
			throw new FileHelperException("Could not close the buffer.");			
		}
	}
	
	/**
	 * Reads from the reader's current position, so a second call without reopening continues after
	 * the blank line that stopped the first. Lines after the first empty or whitespace-only line
	 * are dropped: for lines "A", "", "B" the list is ["A"].
	 */
	public ArrayList load () throws FileHelperException {
		this.content = new ArrayList();
		try {
			String line;
			while ((line = buffer.readLine()) != null && !line.trim().equals("")) {
				content.add(line.trim());
			}
		} catch (IOException e) {
			throw new FileHelperException("Could not load file.");
		}
		return this.content;
	}
	
	private void reload (File file) throws FileHelperException {
		try {
			this.lastModified = file.lastModified();
			this.closeBuffer();
			this.createBuffer(file);
			this.content = null;		
			this.load();
		} catch (FileHelperException e) {
			throw new FileHelperException("Could not reload file.");
		}
	}	
	
	/**
	 * When the modification time is unchanged, the list from the previous load is returned
	 * unchanged, so a caller can take a fresh iterator over the same entries.
	 */
	public ArrayList reload () throws FileHelperException {		
		File file = new File(path);
		this.reloaded = false;
		if (file.lastModified() != this.lastModified) {
			this.reload(file);
			this.reloaded = true;
		}
		return this.content;
	}

	public boolean isReloaded() {
		return this.reloaded;
	}
}
