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
		// XOR ignores element order, but equals() does not. A null element contributes 0 to
		// hashCode() and equals only another null.
		for (int i = 0; i < keys.length; i++)
			rval ^= (keys[i] == null ? 0 : keys[i].hashCode());
		
		return rval;
	}
	
	public boolean equals(Object o) {
		boolean rval = false;
		if (o != null && (o instanceof CompoundKey)) {
			CompoundKey kl = (CompoundKey)o;
			if (keys.length == kl.keys.length) {
				rval = true;
				for (int i = 0; rval && i < keys.length; i++)
					rval = (keys[i] == null ? kl.keys[i] == null : keys[i].equals(kl.keys[i]));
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
