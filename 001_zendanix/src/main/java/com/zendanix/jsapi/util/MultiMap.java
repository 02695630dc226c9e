package com.zendanix.jsapi.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements a multi-map data structure.  In this map, elements can be added 
 * with one or more key values,  Elements can be retrieved using collections of 
 * keys -- in this case an element is only returned if it has <b>all</b> the 
 * specified keys.
 */
public class MultiMap implements Serializable
{	
    /** 
	 * The Serial version UID must remain constant for serialization to work across JVM instances.
	 */
	public static final long serialVersionUID = 6008191621354057315L;
	
	/** The element to entry Map. */
	private Hashtable elementToEntry = new Hashtable();
	/** The key to entry Map. */
	private Hashtable keyToEntrySet = new Hashtable();

	/**
	 * Class implementing data structure to hold object added to multimap.
	 * This class is implemented in order to have the stored objects on both
	 * sides of the MultiMap pointing to the same structure.
	 */	
	class Entry implements Serializable
	{
	    /** 
		 * The Serial version UID must remain constant for serialization to work across JVM instances.
		 */
		public static final long serialVersionUID = 6008191621354057315L;
		
		/** The stored element. */
		private Object element;
		/** The keys for the stored element. */
		private Vector keySet = new Vector();
		
		/**
		 * Construct the entry object with an element and its keys.
		 * @param element the element to be contained in the entry.
		 * @param keys the keys to be stored in the entry.
		 */
		Entry(Object element, Object[] keys)
		{
			this.element = element;
			for (int i=0; i<keys.length; i++)
			{
				if (!keySet.contains(keys[i]))
				{
					this.keySet.addElement(keys[i]);
				}
			}
		}
		
		/**
		 * Get entry's element.
		 * @return the entry's element.
		 */
		synchronized Object getElement()
		{
			return element;
		}
		
		/**
		 * Get the entry's keys.
		 * @return the entry's keys. 
		 */
		synchronized Vector getKeys()
		{
			return this.keySet;
		}
		
		/**
		 * Checks if the entry has a specific key.
		 * @param key the key to search for.
		 * @return true if the entry has the key, false otherwise.
		 */
		synchronized boolean hasKey(Object key)
		{
			return this.keySet.contains(key);
		}
		
		/**
		 * Checks if the entry has a set of keys.
		 * @param keys the keys to search for.
		 * @return true if the entry has all keys, false otherwise.
		 */
		synchronized boolean hasAllKeys(Object[] keys)
		{
			boolean rval = true;
			for (int i=0; rval && i<keys.length ; i++)
			{
				rval = this.keySet.contains(keys[i]);
			}
			return rval;
		}
		
		/**
		 * Add given set of keys to the entry.
		 * @param keys the set of keys that need to be added to entry.
		 */
		synchronized void addKeys(Object[] keys)
		{
			for (int i=0; i<keys.length; i++)
			{
				if (!keySet.contains(keys[i]))
				{
					this.keySet.addElement(keys[i]);
				}
			}
		}
		
		/**
		 * Remove given set of keys from entry.
		 * @param keys the set of keys to be removed from the entry.
		 */
		synchronized void removeKeys(Object[] keys)
		{
			for (int i=0; i<keys.length; i++)
			{
				this.keySet.removeElement(keys[i]);
			}
		}
	}
	
	/**
	 * Add an element into the multimap using the given set of keys.
	 * @param keys the keys to be used be used to reference the element.
	 * @param element the element to be added as a multi-map entry.
	 */
	public synchronized void put(Object[] keys, Object element)
	{
		Entry entry = (Entry)elementToEntry.get(element);
		if (entry == null)
		{
			entry = new Entry(element, keys);
			elementToEntry.put(element, entry);
		}
		else
		{
			entry.addKeys(keys);
		}
		
		for (int i=0; i<keys.length; i++)
		{
			Hashtable entrySet = (Hashtable)keyToEntrySet.get(keys[i]);
			if (entrySet == null)
			{
				entrySet = new Hashtable();
				keyToEntrySet.put(keys[i], entrySet);
			}
			entrySet.put(entry, entry);
		}
	}
	
	/**
	 * Get the set of elements that have the given of keys.
	 * @param keys the set of keys to search by.
	 * @return the set of elements that have the set of keys.
	 */
	public synchronized Object[] get(Object[] keys)
	{
	    Vector entries = new Vector();
		for (int i=0; i<keys.length; i++)
		{
			Hashtable entrySet = 
			    (Hashtable)keyToEntrySet.get(keys[i]);
			if (entrySet != null)
			{
				Enumeration p = entrySet.keys();
				while (p.hasMoreElements())
				{
					Entry entry = (Entry)p.nextElement(); 
					if (!entries.contains(entry.getElement()))
					{
						if (entry.hasAllKeys(keys))
						{
							entries.addElement(entry.getElement());
						}
					}
				}
			}
		}
	    Object[] rval = new Object[entries.size()];
	    entries.copyInto(rval);
	    return rval;
	}
	
	/**
	 * Get an enumeration of the elements in the multi-map.
	 * @return the enumeration of all the elements in the multi-map.
	 */
	public synchronized Enumeration elements() 
	{
	    Vector entries = new Vector();
	    Enumeration elems = elementToEntry.elements();
	    while (elems.hasMoreElements())
	    {
	        Entry entry = (Entry)elems.nextElement();
	        entries.addElement(entry.getElement());
	    }
		return entries.elements();
	}
	
	/**
	 * Get the keys for a given element.
	 * @param element the entry of multimap to get keys for.
	 * @return the set of keys associated with the element.
	 */
	public synchronized Object[] getKeys(Object element)
	{
	    Object[] rval = null;
	    Entry entry = (Entry)elementToEntry.get(element);
		if (entry != null) 
		{
		    rval = new Object[entry.getKeys().size()];
		    entry.getKeys().copyInto(rval);
		}
		else
		{
		    rval = new Object[0];
		}
		return rval;
	}
	
	/**
	 * Remove all the elements from the multi-map which have the specified set of
	 * keys.
	 * @param keys the set of keys to be used to find the objects.
	 * @return an array of all objects that had the set of keys and were 
	 * removed from the multi-map.
	 */
	public synchronized Object[] remove(Object[] keys)
	{
		// Get all the entries with the keys set ..
		Object[] rval =  get(keys);
		for (int i=0; i<rval.length; i++) 
		{
		    // Remove from element to entry
		    Entry entry = (Entry)elementToEntry.remove(rval[i]); 
		    
		    if (entry != null)
		    {
		        // Loop throught keys and remove from key to entry.
		        Vector eKeys = entry.getKeys();
		        for (int j=0; j<eKeys.size(); j++)
		        {
		            Object key = eKeys.elementAt(j);
		            Hashtable entrySet = (Hashtable)keyToEntrySet.get(key);
		            if (entrySet != null)
		            {
		                entrySet.remove(entry);
		                if (entrySet.isEmpty())
		                {
		                    keyToEntrySet.remove(key);
		                }
		            }
		        }
			}
		}
		return rval;
	}
	
	/**
	 * Removes the given element's entry from the multi-map.
	 * @param element the element to remove from the multi-map.
	 */
	public synchronized void removeElement(Object element)
	{
	    // Remove entry from element to entry
	    Entry entry = (Entry)elementToEntry.remove(element);
	    if (entry != null)
	    {
	        Vector eKeys = entry.getKeys();
	        for (int j=0; j<eKeys.size(); j++)
	        {
	            Object key = eKeys.elementAt(j);
	            Hashtable entrySet = (Hashtable)keyToEntrySet.get(key);
	            if (entrySet != null)
	            {
	                entrySet.remove(entry);
	                if (entrySet.isEmpty())
	                {
	                    keyToEntrySet.remove(key);
	                }
	            }
	        }	        
	    }
	}
	
	/**
	 * Remove the specified set of keys from the specified element's entry.
	 * @param keys the keys that need to be removed.
	 * @param element the element that is associated with the keys.
	 */
	public synchronized void removeKeys(Object[] keys, Object element)
	{
		Entry entry = (Entry)elementToEntry.get(element);
		if (entry != null)
		{
			entry.removeKeys(keys);
			if (entry.getKeys().isEmpty())
			{
				elementToEntry.remove(element);
			}
			
			for (int i=0; i<keys.length; i++)
			{
				Hashtable entrySet = (Hashtable)keyToEntrySet.get(keys[i]);
				if (entrySet != null)
				{
					entrySet.remove(entry);
					if (entrySet.isEmpty())
					{
						keyToEntrySet.remove(keys[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Clears all the entries and keys from the multi-map.
	 */
	public synchronized void clear()
	{
		elementToEntry.clear();
		keyToEntrySet.clear();
	}
	
	/**
	 * Get the size of the multi-map.
	 * @return the number of entries in the multi-map.
	 */
	public synchronized int size()
	{
		return elementToEntry.size();
	}
	
	/**
	 * Get a string representation of the multi-map for debugging purposes.
	 */
	public synchronized String toString()
	{
	    StringBuffer strbuf = new StringBuffer();
	    strbuf.append("----------- MultiMap -----------\n");
	    strbuf.append("ElementToEntry\n");
	    strbuf.append(elementToEntry + "\n");
	    strbuf.append("Key to Entry Set\n");
	    strbuf.append(keyToEntrySet + "\n");
	    strbuf.append("----------- End MultiMap ---------\n");
	    return strbuf.toString();
	}
}
