package com.obrenor.cvm;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers every authentication request with one user name and password (used for OCSP addresses
 * of the form http://user:password@host/...).
 */
public class SimpleAuthenticator extends Authenticator {
	private final String userName;
	private final char[] password;

	public SimpleAuthenticator(String userName, String password) {
		this.userName = userName;
		this.password = password == null ? new char[0] : password.toCharArray();
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userName, password.clone());
	}
}
