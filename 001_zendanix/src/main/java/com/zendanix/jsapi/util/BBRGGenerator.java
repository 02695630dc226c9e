/*
 * Builds a message made of the tag "BBRG" followed directly by comma-separated fields: application
 * name, application version, an MD5 fingerprint of the calling application class, API name,
 * library version, an optional key and a hardware address, closed by Message.ASCII_EOMC_CHAR. To
 * find the calling class, it renders the current stack trace to text and scans it from the
 * outermost frame inward: first for an Applet subclass, then for a class declaring a standard main
 * method, and last for a Runnable whose run frame is outermost. Missing inputs fall back to fixed
 * defaults, so every field except the key is always appended.
 */
package com.zendanix.jsapi.util;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.plugin.network.NetworkAccess;
import com.zendanix.jsapi.version.Version;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class BBRGGenerator {

	public static Message getMessage(String clientAppName, String clientAppVersion, String key) {
		// Delegates with "JCSAPI.JAR" as the API name.
		return getMessage(clientAppName, clientAppVersion, "JCSAPI.JAR", key);
	}

	public static Message getMessage(String clientAppName, String clientAppVersion, String apiName, String key) {
		Message message = new Message();
		String md5Hash = "";
		String jcsapiVersion = "0.0.0.0";
		String appName = null;
		String appVersion = null;
		String className = null;
		try {
			className = getApplicationClassName();
			if (className != null) {
				md5Hash = getApplicationMd5Hash(className);
			}

			Version v = new Version();
			jcsapiVersion = v.getShortVersionString();

		} catch (Exception e) {
			Log.warn("Exception while building BBRG message", e);
		}

		// A null or blank name falls back to the discovered class, so "pkg.MyApp" becomes
		// "PKG.MYAPP.CLASS", or to "UNKNOWN" when no class was found.
		if (clientAppName == null || clientAppName.trim().length() == 0) {
			if (className == null) {
				appName = "UNKNOWN";
			} else {
				appName = className.trim().toUpperCase() + ".CLASS";
			}
		} else {
			appName = clientAppName;
		}

		if (clientAppVersion == null || clientAppVersion.trim().length() == 0) {
			appVersion = "0.0.0.0";
		} else {
			appVersion = clientAppVersion;
		}

		if (apiName == null || apiName.trim().length() == 0) {
			apiName = "JCSAPI.JAR";
		}

		
		
		message.append("BBRG");
		message.append(appName);
		message.append("," + appVersion);
		message.append("," + md5Hash);
		message.append("," + apiName);
		message.append("," + jcsapiVersion);

        // Key is only appended if one is passed in.
        if (key != null) {
        	 message.append("," + key);
        }


		// A blank address is replaced by twelve zeros, so the last field is never empty.
		String macAddress = getHardwareAddress();
		if (macAddress == null || macAddress.trim().length() == 0) {
			message.append(",000000000000");
		} else {
			message.append("," + macAddress);
		}


		message.append(Message.ASCII_EOMC_CHAR);

		return message;
	}

	/**
	 * This API will identify the client application class name.
	 * 
	 * @return The class name of the Java base application or Applet.
	 */
	public static String getApplicationClassName() {
		String applicationName = null;
		Class appClass = null;
		List stackTrace = null;
		stackTrace = getCurrentStackTrace();
		// The checks run in priority order: an applet wins over a main class, which wins over a
		// thread class. Null is returned when none matches.
		if (stackTrace != null) {
			// Check Applet execution
			appClass = getAppletClassName(stackTrace);
			if (appClass == null) {
				// Check Console based Application
				appClass = getMainClassName(stackTrace);
				if (appClass == null) {
					// Check Java Thread execution
					appClass = getThreadClassName(stackTrace);
				}
			}
		}
		if (appClass != null) {
			applicationName = appClass.getName();
		}
		return applicationName;
	}

	private static Class getAppletClassName(List stackTrace) {
		Class appletClassName = null;

		try {
			String currClassName = null;
			Class currClass = null;

			// Scans from the last line, the outermost frame, toward index 0, which holds the
			// "java.lang.Throwable" header printed before the frames. Reaching that header ends
			// the scan.
			outer: for (int i = stackTrace.size() - 1; i >= 0; i--) {
				currClassName = stackTrace.get(i).toString();

				if (currClassName.equals("java.lang.Throwable") && i == 0) {
					break outer;
				}

				// A frame such as "\tat pkg.Foo.bar(Foo.java:10)" is cut at "(" to "\tat
				// pkg.Foo.bar", then at the last dot to "\tat pkg.Foo", then after the last space
				// to "pkg.Foo". A line without "(" makes substring throw, which is caught below as
				// IndexOutOfBoundsException and gives null.
				currClassName = currClassName.substring(0, currClassName.indexOf("("));
				currClassName = currClassName.substring(0, currClassName.lastIndexOf("."));
				currClassName = currClassName.substring(currClassName.lastIndexOf(" ") + 1);
				// Class.forName is tried first and then the thread context loader. If both fail,
				// the whole search ends with null rather than moving on to the next frame.
				try {
					currClass = Class.forName(currClassName);
				} catch (ClassNotFoundException e1) {
					if (Log.isDebugEnabled()) {
						Log.debug("Exception in loading the class through current thread context class loader:" + e1);
					}
					try {
						ClassLoader cl = Thread.currentThread().getContextClassLoader();
						currClass = cl.loadClass(currClassName);
					} catch (ClassNotFoundException e2) {
						if (Log.isDebugEnabled()) {
							Log.debug(
									"Exception in loading the class through current thread context class loader:" + e2);
						}
						break outer;
					}
				}

				// check here for super class as java.applet
				Class tmpClass = currClass;
				boolean isApplet = false;

				// Walks superclasses up to but not including Object, so only a subclass of
				// java.applet.Applet matches, never Applet itself.
				while (tmpClass.getSuperclass() != null && !tmpClass.getSuperclass().getName().equals("java.lang.Object")) {

					if (tmpClass.getSuperclass().getName().equals("java.applet.Applet")) {
						isApplet = true;
						break;
					}
					tmpClass = tmpClass.getSuperclass();
				}

				if (isApplet) {
					appletClassName = currClass;
					break outer;
				}

			}

		} catch (IndexOutOfBoundsException ioobe) {

			// A failure while logging is swallowed, so the method still returns null.
			try {
				Log.warn("Exception in finding applet client class name " + ioobe);
			} catch (Exception e) {
				// swallow the exception
			}
		}
		return appletClassName;
	}

	private static Class getThreadClassName(List stackTrace) {
		Class threadClass = null;
		Class returnThreadClass = null;
		// Only the outermost frame is considered, and it must be a run( call.
		String rootStackFrame = stackTrace.get(stackTrace.size() - 1).toString();
		if (rootStackFrame.indexOf(".run(") == -1) {
			return threadClass;
		}
		rootStackFrame = rootStackFrame.substring(0, rootStackFrame.indexOf("("));
		rootStackFrame = rootStackFrame.substring(0, rootStackFrame.lastIndexOf("."));
		// A frame may name its module first: "\tat java.base/java.lang.Thread" gives "java.lang.Thread".
		String threadClassName = rootStackFrame.substring(Math.max(rootStackFrame.lastIndexOf(" "), rootStackFrame.lastIndexOf("/")) + 1);

		// If neither loader finds the class, threadClass stays null, the loop below is skipped and
		// null is returned.
		try {
			threadClass = Class.forName(threadClassName);
		} catch (ClassNotFoundException e1) {
			if (Log.isDebugEnabled()) {
				Log.debug("Exception in loading the class through current thread context class loader:" + e1);
			}
			try {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				threadClass = cl.loadClass(threadClassName);
			} catch (ClassNotFoundException e2) {
				if (Log.isDebugEnabled()) {
					Log.debug("Exception in loading the class through current thread context class loader:" + e2);
				}
			}
		}

		Class tmpClass = threadClass;
		// Checks only the interfaces each class declares directly, walking up the superclass
		// chain. A class that reaches Runnable only through another interface is not matched.
		// java.lang.Thread declares Runnable itself, so a Thread.run frame yields Thread.
		outer: while (tmpClass != null && !tmpClass.getName().equals("java.lang.Object")) {
			Class[] interfaces = tmpClass.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				if (interfaces[i].getName().equals("java.lang.Runnable")) {
					returnThreadClass = threadClass;
					break outer;
				}
			}
			tmpClass = tmpClass.getSuperclass();
		}

		return returnThreadClass;
	}

	private static Class getMainClassName(List stackTrace) {

		String currClassName = null;
		Class currClass = null;
		Class mainClass = null;

		// Scans outermost-first for frames calling main(. The first whose class declares public
		// static void main(String[]) is returned; otherwise scanning continues inward.
		outer: for (int i = stackTrace.size() - 1; i >= 0; i--) {

			currClassName = stackTrace.get(i).toString();

			if (currClassName.indexOf(".main(") > 0) {

				currClassName = currClassName.substring(0, currClassName.indexOf("("));
				currClassName = currClassName.substring(0, currClassName.lastIndexOf("."));
				// Taking the text after the later of the last space or slash drops both the "at "
				// prefix and any module prefix such as "java.base/".
				currClassName = currClassName.substring(Math.max(currClassName.lastIndexOf(" "), currClassName.lastIndexOf("/")) + 1);

				try {
					currClass = Class.forName(currClassName);
				} catch (ClassNotFoundException e1) {
					if (Log.isDebugEnabled()) {
						Log.debug("Exception in loading the class through current thread context class loader:" + e1);
					}
					try {
						ClassLoader cl = Thread.currentThread().getContextClassLoader();
						currClass = cl.loadClass(currClassName);
					} catch (ClassNotFoundException e2) {
						if (Log.isDebugEnabled()) {
							Log.debug(
									"Exception in loading the class through current thread context class loader:" + e2);
						}
						// A class that neither loader can find ends the whole search with null.
						break outer;
					}
				}

				// getDeclaredMethods lists only methods declared on this class, so an inherited
				// main does not count.
				Method methods[] = currClass.getDeclaredMethods();
				boolean isMain = false;
				inner: for (int j = 0; j < methods.length; j++) {
					if (methods[j].getName().equals("main")) {
						Class params[] = methods[j].getParameterTypes();
						if (params.length == 1 && params[0].isArray()
								&& params[0].getComponentType().getName().equals("java.lang.String")) {

							int modifiers = methods[j].getModifiers();
							if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)
									&& methods[j].getReturnType().getName().equals("void")) {

								isMain = true;
								break inner;
							}
						}
					}
				}

				// check here for func main() in the current class
				if (isMain) {
					mainClass = currClass;
					break outer;
				}
			}

		}
		return mainClass;

	}

	/**
	 * Upper-case hex digits indexed by nibble value.
	 */
	private static final char digits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
			'F' };

	private static String getApplicationMd5Hash(String className) {
		Class clientClass = null;
		String md5Hash = null;
		try {
			clientClass = Class.forName(className);
		} catch (ClassNotFoundException e1) {
			if (Log.isDebugEnabled()) {
				Log.debug("Exception in loading the class through current thread context class loader:", e1);
			}
			try {
				Thread t = Thread.currentThread();
				ClassLoader cl = t.getContextClassLoader();
				clientClass = cl.loadClass(className);
			} catch (ClassNotFoundException e2) {
				if (Log.isDebugEnabled()) {
					Log.debug("Exception in loading the class through current thread context class loader:", e2);
				}
			}
		}

		// The hash input is the toString of every declared method followed by the class name. A
		// class that cannot be loaded yields null instead of a hash.
		StringBuffer methodNameString = new StringBuffer();
		if (clientClass != null) {
			Method methods[] = clientClass.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				methodNameString.append(methods[i].toString());
			}
			methodNameString.append(className);

			byte hash_data[] = null;
			try {
				MessageDigest md = null;
				StringBuffer result = new StringBuffer();
				md = MessageDigest.getInstance("MD5");

				// getBytes() encodes with the platform default charset.
				md.update(methodNameString.toString().getBytes());
				hash_data = md.digest();
				for (int idx = 0; idx < hash_data.length; idx++) {
					byte b = hash_data[idx];
					// The byte 0xA7 is negative as a Java byte, but b & 0xf0 gives 0xA0, which
					// shifts to 10 for 'A', and b & 0xf gives 7. Each byte thus adds two
					// characters, turning the 16-byte digest into 32.
					result.append(digits[(b & 0xf0) >> 4]);
					result.append(digits[b & 0xf]);
				}
				md5Hash = result.toString();
			} catch (NoSuchAlgorithmException e) {
				// Without an MD5 provider the trace is printed and null is returned.
				e.printStackTrace();
			}
		}
		return md5Hash;
	}

	private static List getCurrentStackTrace() {

		// A new Throwable captures the stack at this point. Printing it gives the header line,
		// then one "\tat ..." line per frame, innermost first, so index 0 is the header and the
		// last index is the outermost caller.
		Throwable tracer = new Throwable();
		StringWriter sw = new StringWriter(1024);
		PrintWriter out = new PrintWriter(sw, false);

		ArrayList stackTrace = new ArrayList();

		sw.getBuffer().setLength(0);
		tracer.fillInStackTrace();
		tracer.printStackTrace(out);
		LineNumberReader in = new LineNumberReader(new StringReader(sw.toString()));
		String s;
		try {
			int i = 0;
			while ((s = in.readLine()) != null) {
				// Each printed line becomes one list element, in the same order.
				stackTrace.add(i, s);
				i++;
			}
		} catch (IOException ioe) {
			Log.warn("Exception in finding app. call stack trace" + ioe);
		}

		return stackTrace;
	}

	private static String getHardwareAddress() {
		String macAddress = "000000000000";
		try {
			// The network plugin is loaded by class name. A null plugin, an exception or a null
			// result all leave twelve zeros, while a blank string from the plugin is passed on to
			// the check in getMessage.
			NetworkAccess macAccessor = (NetworkAccess) JCSAPIUtilities
					.loadPlugIn("com.zendanix.jsapi.plugin.network.NetworkAccessImpl");
			if (macAccessor != null) {
				macAddress = macAccessor.getHardwareAddress();
			}
		} catch (Exception e) {
			Log.warn("The MAC Address couldn't be resolved: " + e.toString());
		}

		if (macAddress == null) {
			macAddress = "000000000000";
		}

		return macAddress;
	}

}
