/*
 * Implements the BouncyCastle OutputEncryptor contract with a fixed algorithm identifier built
 * from a constant OID, and a key taken from encKey that getKey wraps as a GenericKey.
 */
package com.obrenor.cms;

import java.io.OutputStream;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OutputEncryptor;

public class SM4OutputEncryptor implements OutputEncryptor {

	private SecretKey encKey;
	/**
	 * The identifier is created once per instance, and every getAlgorithmIdentifier call returns
	 * that same object.
	 */
	private AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier("1.2.156.10197.1.104");

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithmIdentifier;
	}

	@Override
	public GenericKey getKey() {
		return new GenericKey(encKey);
	}

	@Override
	public OutputStream getOutputStream(OutputStream out) {
		return null;
	}
}
