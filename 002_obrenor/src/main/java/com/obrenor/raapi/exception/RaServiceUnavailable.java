package com.obrenor.raapi.exception;

/**
 * No configured RA service could be connected.
 */
public class RaServiceUnavailable extends Exception {
	private static final long serialVersionUID = 1L;

	public RaServiceUnavailable(String message) {
		super(message);
	}
}
