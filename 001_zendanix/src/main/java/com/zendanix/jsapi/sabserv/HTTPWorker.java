package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * <p>Worker to handle an HTTP client's request in its own thread.</p> 
 * 
 * <p>Requested files are served from docRoot on the classpath; a request for the
 * root (or an empty path) is answered with generateDynamicHTMLContent().</p>
 */

public class HTTPWorker extends Worker {
	
	private String docRoot = null;

	/**
	 * Constructor
	 * 
	 * @param workerPriority
	 * @param idleWorkers
	 * @param docRoot
	 */
	public HTTPWorker(int workerPriority, ObjectFIFO idleWorkers, String docRoot) {
		addWorker(workerPriority, idleWorkers);
		this.docRoot = docRoot;
	}//end of HTTPWorker

	/**
	 * Reads the request line and writes the requested resource, a 404 response,
	 * or the dynamically generated index page.
	 * 
	 * @exception IOException
	 */
	void processInputStream() throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(in));

		String requestLine = reader.readLine();

		if (requestLine == null || requestLine.length() < 1) throw new IOException("could not read request");

		String[] tokenized = new String[2];
		StringTokenizer st = new StringTokenizer(requestLine);
		String filename = null;
		try {
			tokenized[0] = st.nextToken();
			tokenized[1] = st.nextToken();
			filename = tokenized[1];
		} catch (NoSuchElementException x) {
			throw new IOException("could not parse request line");
		}
		
		BufferedOutputStream buffOut = new BufferedOutputStream(out);
		if(filename != null && (!"".equalsIgnoreCase(filename.trim())  &&  !"/".equalsIgnoreCase(filename.trim()))) {	
			//Index file is not accessed.
			String resourcePath = normalizeRequestPath(filename);
			InputStream is = resourcePath == null ? null : this.getClass().getResourceAsStream(docRoot + resourcePath);
			if(is != null) { //a file was accessed.
				String contentType = "";
				byte[] buf = new byte [2 * 1024];
				ByteBuffer bb = null;
				int n = 0;
				int size = 0;				
				try {
				while ((n = is.read(buf)) != -1) {
					size += n;
					if (null == bb) {
						bb = new ByteBuffer(n);
					}
					bb.append(buf, 0, n);
				}
				} finally {
					is.close();
				}
				try {
					if (null != bb) {
						contentType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bb.toByteArray()));
					}
				} catch(IOException e) {
					Log.error("Exception in HTTPWorker.processInputStream() " + e);							
				}

				byte[] headerBytes = createHeaderBytes("HTTP/1.0 200 OK", size, contentType);
				buffOut.write(headerBytes);
				if (null != bb) {
					buffOut.write(bb.toByteArray(), 0, size);
				}
			}else{ //file not found
				StringBuffer contentBuffer = new StringBuffer("HTTP/1.0 404 Not Found");
				byte[] headerBytes = createHeaderBytes("HTTP/1.0 404 Not Found" + "\r\n" + 
						"Content-Type: text/html" + "\r\n" + 
						"Content-Length: " + contentBuffer.length() + "\r\n" + "\r\n" + contentBuffer.toString(), -1, null);
				buffOut.write(headerBytes);
			}
		}else{ //index file is accessed; generate the contents of the file.
			StringBuffer contentBuffer = generateDynamicHTMLContent();
			byte[] headerBytes = createHeaderBytes("HTTP/1.0 200 OK" + "\r\n" + 
					"Content-Type: text/html" + "\r\n" + 
					"Content-Length: " + contentBuffer.length() + "\r\n" + "\r\n" + contentBuffer.toString(), -1, null);
			buffOut.write(headerBytes);
		}
					
		buffOut.flush();
		
	}//end of processInputStream
	
	/**
	 * Resolves "." and ".." segments of a request path so that it names a
	 * resource below docRoot. Returns null if the path leads above docRoot.
	 */
	private static String normalizeRequestPath(String path) {
		StringTokenizer segments = new StringTokenizer(path.replace('\\', '/'), "/");
		ArrayList parts = new ArrayList();
		while (segments.hasMoreTokens()) {
			String segment = segments.nextToken();
			if (".".equals(segment)) {
				continue;
			}
			if ("..".equals(segment)) {
				if (parts.isEmpty()) {
					return null;
				}
				parts.remove(parts.size() - 1);
			} else {
				parts.add(segment);
			}
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < parts.size(); i++) {
			result.append('/').append((String) parts.get(i));
		}
		return result.toString();
	}

	public StringBuffer generateDynamicHTMLContent() throws IOException{
		StringBuffer contentBuffer = new StringBuffer();		
		String gifFileName = "sabreHoldingsLogo.gif";
		contentBuffer.append("<img src='"+gifFileName+"' />");
		contentBuffer.append("HTTP/1.0 404 Index File Not Found");
		return contentBuffer;
	}

	public static String replace( String aInput, String aOldPattern, String aNewPattern){
		if ( aOldPattern.equals("") ) {
			throw new IllegalArgumentException("Old pattern must have content.");
		}
		final StringBuffer result = new StringBuffer();
		//startIdx and idxOld delimit various chunks of aInput; these 
		//chunks always end where aOldPattern begins
		int startIdx = 0;
		int idxOld = 0;
		while ((idxOld = aInput.indexOf(aOldPattern, startIdx)) >= 0) {
			//grab a part of aInput which does not include aOldPattern
			result.append( aInput.substring(startIdx, idxOld) );
			//add aNewPattern to take place of aOldPattern
			result.append( aNewPattern );

			//reset the startIdx to just after the current match, to see 
			//if there are any further matches
			startIdx = idxOld + aOldPattern.length();
		}
		//the final chunk will go to the end of aInput
		result.append( aInput.substring(startIdx) );
		return result.toString();
	}

	/**
	 * Builds the response status line and headers, terminated by an empty line,
	 * and returns them as bytes.
	 * 
	 * @param resp The status line (or a prebuilt response)
	 * @param contentLen The Content-Length, or -1 to omit it
	 * @param contentType The Content-Type, or null to omit it
	 *                    (with contentLen -1 too, resp is the whole prebuilt response, body included)
	 * 
	 * @return bytes[] The resultant header as bytes
	 * 
	 * @exception IOException Thrown if unable to write to the BufferedWriter
	 */
	private byte[] createHeaderBytes(String resp, int contentLen, String contentType) throws IOException {
			if (contentLen == -1 && contentType == null) return resp.getBytes();
		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedWriter writer = new BufferedWriter(
			                        new OutputStreamWriter(baos));
			writer.write(resp+"\r\n");
			if(contentLen != -1){
				writer.write("Content-Length: " + contentLen + "\r\n");
			}			
			if(contentType != null){
				writer.write("Content-Type: " + contentType + "\r\n");
			}	
			writer.write("\r\n");
			writer.flush();
			byte[] data = baos.toByteArray();
			writer.close();
			return data;

	} //createHeaderBytes
	
	/**
	 * Nothing to reset when this worker is taken out of the idle worker queue.
	 */
	void cleanup(){
	}
	
}
