package com.obrenor.raapi.info;

/**
 * An int passed to a method that sets it, e.g. the record count of a query.
 */
public class PipeInteger {
	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
