package com.obrenor.cryptorole;

/**
 * 签名验证不通过时抛出。
 */
public class SignatureVerifyException extends Exception {

	private static final long serialVersionUID = 1L;
}
