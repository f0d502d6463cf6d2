package com.obrenor.ica;

/**
 * No registered ICA service could be connected.
 */
public class IcaUnavailable extends Exception {
	private static final long serialVersionUID = 1L;

	public IcaUnavailable(String message) {
		super(message);
	}
}
