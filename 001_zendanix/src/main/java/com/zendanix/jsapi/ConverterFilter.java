package com.zendanix.jsapi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Filter that replaces occurrences of the keys of its translation properties
 * with the mapped values.
 */
public abstract class ConverterFilter extends Filter {

	protected String message = null;

	/**
	 * Returns the filter translation. This method is specific to the extending
	 * class.
	 * 
	 * @return Properties the properties mapped for the filter.
	 */
	protected abstract Properties getTranslations();

	/**
	 * Loads the translations for the filter.
	 * 
	 * @param fileName
	 *            the file from which the translation properties are to be loaded.
	 * @return Properties the filter translation properties.
	 */
	protected static Properties loadProperties(String fileName) {
		Properties retVal = null;
		InputStream in = null;
		in = (converterFilterClass==null?(converterFilterClass=classForName("com.zendanix.jsapi.ConverterFilter")):converterFilterClass).getResourceAsStream(fileName);
		if (in != null) {
			try {
				// The Properties object is created before load(), so an IOException returns the
				// entries read so far rather than null.
				retVal = new Properties();
				retVal.load(in);
			} catch (IOException e) {
				Log.warn(fileName + " could not be loaded", e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// nothing more to do once the properties are read
				}
			}
		} else {
			Log.warn(fileName + " was not found");
		}
		return retVal;
	}

	/**
	 * @see Filter#isProcessableImpl(String)
	 */
	protected boolean isProcessableImpl(String origMessage) {
		// Null translations make Filter.process pass the message on unchanged.
		return getTranslations() != null;
	}

	/**
	 * @see Filter#processImpl(String)
	 */
	protected void processImpl(String origMessage) {
		String message = origMessage;
		for (Enumeration enu = getTranslations().keys(); enu.hasMoreElements();) {
			String key = String.valueOf(enu.nextElement());
			// Keys act as regular expressions and values as replacement strings, so "$" and "\" in
			// a value are special. Keys come in Properties hash order, and each key sees the
			// output of the earlier replacements.
			if (message.indexOf(key) != -1) {
				message = message.replaceAll(key, getTranslations()
						.getProperty(key));
			}
		}
		// Once set, isComplete() stays true for this instance.
		this.message = message;
	}

	/**
	 * @see Filter#isComplete()
	 */
	protected boolean isComplete() {
		return message != null;
	}

	/**
	 * @see Filter#getResult()
	 */
	protected String getResult() {
		return message;
	}
	static Class converterFilterClass;
	static Class classForName(String className)
	{
		try {
			try {
				return Class.forName(className);
			}
			catch (java.lang.ClassNotFoundException e)
			{
				
				throw new NoClassDefFoundError().initCause(e);
			}
        } catch (Throwable t) {
            throw ConverterFilter.<RuntimeException>rethrow(t);
        }
	}
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
		throw (T) thrown;
	}
}
