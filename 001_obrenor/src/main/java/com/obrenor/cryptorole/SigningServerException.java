package com.obrenor.cryptorole;

/**
 * 签名服务器出错时抛出。
 */
public class SigningServerException extends Exception {

	private static final long serialVersionUID = 1L;
}
