package com.obrenor.cert;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A distinguished name parsed into attribute name -> values (e.g. "CN" -> ["Alice"], "OU" ->
 * ["Dept A", "Team 1"]). Names keep the order of their first appearance in the DN and values the
 * order in which they appear. Built by CertUtils.parseDistinguishName.
 */
public class Names {
	private final Map<String, Vector<String>> items = new LinkedHashMap<String, Vector<String>>();

	/**
	 * Adds one value under a name, after any values the name already has.
	 */
	public void addItem(String name, String value) {
		Vector<String> values = items.get(name);
		if (values == null) {
			values = new Vector<String>();
			items.put(name, values);
		}
		values.add(value);
	}

	/**
	 * @return the first value of the name, or null when the DN does not have it
	 */
	public String getItem(String name) {
		Vector<String> values = items.get(name);
		return (values == null || values.isEmpty()) ? null : values.firstElement();
	}

	/**
	 * @return all values of the name in DN order, or null when the DN does not have it
	 */
	public Vector getItems(String name) {
		return items.get(name);
	}

	/**
	 * @return the attribute names in the order of their first appearance in the DN
	 */
	public Enumeration keys() {
		return Collections.enumeration(items.keySet());
	}
}
