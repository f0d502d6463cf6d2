package com.obrenor.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers.
 */
public class CipherUtils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * MD5 of the UTF-8 bytes of the text, as 32 lower-case hex digits (callers upper-case it where
	 * the server wants that form, e.g. ACCOUNT_HASH).
	 * 
	 * @param text
	 *            the text to digest
	 * @return the hex digest
	 */
	public static String md5(String text) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform must provide MD5
			throw new IllegalStateException(e);
		}
		byte[] digest = md.digest(text.getBytes(Charset.forName("UTF-8")));
		return toHex(digest);
	}

	static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
			out[2 * i + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(out);
	}
}
