package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * <p>Create an instance of JSabServ to manipulate sessions with CRS and process ML requests 
 * from CSAPI's.</p>
 */
public class JSabServ {

	private ObjectFIFO idleJSabServWorkers;
	private ObjectFIFO idleJSabServHTTPWorkers;
	private JSabServWorker[] jSabServWorkerList;
	private JSabServHTTPWorker[] jSabServHTTPWorkerList;
	private static DataOutputStream MDBCSAPIOutputStream = null;
	/**
	 * The socket connection that the JSabServ is listening on for requests.
	 */
	private ServerSocket jSabServ = null;

	private Thread internalThread;
	private volatile boolean noStopRequested;

	//This class will be used to maintain the synchronism across Sessions & JSabServ
	static JSabServLockUtil jsabServLockUtil = new JSabServLockUtil();

	private static final String docRoot = "/com/zendanix/jsapi/sabserv/docroot";

	/**
	 * Constructor
	 * 
	 * @param numberOfWorkers Number of JSabServ and HTTP workers to instantiate (each)
	 * @param maxPriority The maximum priority
	 * @param portNum The port number
	 * @exception IOException If an error occurs  
	 */
	public JSabServ(int numberOfWorkers, 
					int maxPriority,
					int portNum)
		throws IOException {

		if (Log.isInfoEnabled()) Log.info("000000 JSabServ Starting");
		//This is where we run requests from the socket connection to the JSabServ.
		jSabServ = new ServerSocket(portNum);

		numberOfWorkers = Math.max(1, numberOfWorkers); // minimum of 1
		int serverPriority = Math.max(3, Math.min(maxPriority, 9));
		int workerPriority = serverPriority - 1;

		idleJSabServWorkers = new ObjectFIFO(numberOfWorkers);
		idleJSabServHTTPWorkers = new ObjectFIFO(numberOfWorkers);

		jSabServWorkerList = new JSabServWorker[numberOfWorkers];
		jSabServHTTPWorkerList = new JSabServHTTPWorker[numberOfWorkers];


		for (int i = 0; i < numberOfWorkers; ++i) {
			jSabServWorkerList[i] = new JSabServWorker(workerPriority, idleJSabServWorkers);
			jSabServHTTPWorkerList[i] = new JSabServHTTPWorker(workerPriority, idleJSabServHTTPWorkers, docRoot);
		} //for

		noStopRequested = true;
		Runnable r = new Runnable() {
			public void run() {
				try {
					runWork();
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}; //run

		internalThread = new Thread(r);
		internalThread.setPriority(serverPriority);
		internalThread.start();

	} //Constructor
	
	public static void setMDBCSAPIOutputStream(DataOutputStream out) {
		MDBCSAPIOutputStream = out;
	}
	
	public static DataOutputStream getMDBCSAPIOutputStream() {
		return MDBCSAPIOutputStream;
	}

	/**
	 * This method is the thread that runs requests from the socket connection to the JSabServ.
	 */
	public void runWork() {
		Socket socket = null;

		while (noStopRequested) {
			try {
				socket = jSabServ.accept();

				DataInputStream in=new DataInputStream(socket.getInputStream());
				
				int firstByte = in.readUnsignedByte();		

				Worker worker = null;

				// 1 = CSAPI, otherwise HTTP
				if ((firstByte & 0xFF) == 1) {
					if (!idleJSabServWorkers.isEmpty()) {
						worker = (JSabServWorker) idleJSabServWorkers.remove();
					}
				} else {
					if (!idleJSabServHTTPWorkers.isEmpty()) {
						worker = (JSabServHTTPWorker) idleJSabServHTTPWorkers.remove();
					}
				}
				if (worker == null) worker = (Worker) ((firstByte & 0xFF) == 1 ? idleJSabServWorkers : idleJSabServHTTPWorkers).remove(); // wait for a free worker
				worker.processRequest(socket, firstByte & 0xFF);
				socket = null;
			}catch (SocketException ex) {
				MDBCSAPIOutputStream = null; //Reinit the MDBCSAPI OutputStream whenever client side gets disconnected
				if (socket != null) {
					try {
						socket.close();
					}catch (Exception x2) {
					}
					socket = null;
				}
	    	} catch (IOException ioe) {
				Log.error("JSabServ::runWork(): An I/O error occurred." + ioe );
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception x2) {
					}
					socket = null;
				}
			} catch (InterruptedException e) {
				Log.error("JSabServ::runWork(): An InterruptedException error occurred." + e );
			}
		}
	}

	/**
	 * main() bootstraps the JSabServ.  
	 */
	public static void main(String[] args) {
		try {
			new JSabServ(JSabServUtil.getJSabServNumberOfWorkers(),
				JSabServUtil.getJSabServMaxPriority(), 
				JSabServUtil.getJSabServPort());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

} //end of JSabServ
