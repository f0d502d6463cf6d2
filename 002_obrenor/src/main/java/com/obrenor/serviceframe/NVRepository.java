package com.obrenor.serviceframe;

import java.util.Vector;

/**
 * The fields of a {@link DataPacket}, in the order they were added or received. A name may occur
 * more than once (query replies repeat their record fields).
 */
public class NVRepository {
	private Vector pairs = new Vector();

	public void add(NameValuePair pair) {
		pairs.add(pair);
	}

	public int size() {
		return pairs.size();
	}

	public NameValuePair elementAt(int index) {
		return (NameValuePair) pairs.elementAt(index);
	}
}
