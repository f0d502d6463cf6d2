package com.obrenor.cryptorole;

/**
 * 所用的实现不支持该操作时抛出。
 */
public class NotSupportException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotSupportException(String message) {
		super(message);
	}
}
