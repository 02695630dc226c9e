package com.zendanix.jsapi.util;

import java.io.Serializable;

/**
 * <p> Utility class intended to be used for implementing compound keys in
 * Hashtables. For example, when multiple fields of an object
 * represent uniquly identifying information of that object.</p>
 *
 */
public class CompoundKey implements Serializable {
	private Object[] keys;
	
	public CompoundKey(Object[] keys) {
		// The array is kept as given, so changing it later changes the hash of a key already
		// stored.
		this.keys = keys;
	}
	
	public Object[] getKeys() {
		return keys;
	}
	
	public int hashCode() {
		int rval = 0;
		// XOR ignores element order, but equals() does not. A null element makes hashCode() and
		// equals() throw NullPointerException.
		for (int i = 0; i < keys.length; i++)
			rval ^= keys[i].hashCode();
		
		return rval;
	}
	
	public boolean equals(Object o) {
		boolean rval = false;
		if (o != null && (o instanceof CompoundKey)) {
			CompoundKey kl = (CompoundKey)o;
			if (keys.length == kl.keys.length) {
				rval = true;
				for (int i = 0; rval && i < keys.length; i++)
					rval = keys[i].equals(kl.keys[i]);
			}
		}
		
		return rval;
	}
	
	public String toString() {
		StringBuffer rval = new StringBuffer();
		rval.append(this.getClass().getName());
		rval.append("[keys={");
		for (int i =0; i < keys.length; i++) {
			if (i > 0) rval.append(',');
			rval.append(keys[i]);
		}
		rval.append("}]");
		
		return rval.toString();
	}
}
