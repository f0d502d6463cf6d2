/*
 * Maps each key to a Vector of strings, read as a whole list or by its first entry.
 */
package com.obrenor.cert;

import java.util.LinkedHashMap;
import java.util.Vector;

public class CertNames extends LinkedHashMap {
	public String getItem(String key) {
		Vector v = (Vector) get(key);
		// An absent key gives null, but an empty Vector makes firstElement throw
		// NoSuchElementException.
		return (v == null ? null : (String) v.firstElement());
	}
	
	public Vector getItems(String key){
		return (Vector) get(key);
	}
}
