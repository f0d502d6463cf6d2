/*
 * Generates RSA and DSA pairs through KeyPairUtils, checks that the reported key length matches
 * the requested size, and makes a sign/verify round trip with each pair. It also checks that a bad
 * size, a made-up KeyPairType and the length of the key from CryptoFixtures.sm2 each end in
 * CryptoException.
 */
package com.obrenor.cert.util;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.Signature;

import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.junit.Test;

import com.obrenor.CryptoFixtures;
import com.obrenor.cert.KeyPairType;
import com.obrenor.cryptorole.CryptoException;

/** KeyPairUtils: RSA and DSA pairs of the asked size, key lengths, refusals. */
public class KeyPairUtilsTest {

	@Test
	public void generatesUsablePairsOfTheAskedSize() throws Exception {
		Object[][] cases = { { KeyPairType.RSA, 1024, "SHA1withRSA" }, { KeyPairType.DSA, 1024, "SHA1withDSA" } };
		for (Object[] c : cases) {
			KeyPair pair = KeyPairUtils.generateKeyPair((KeyPairType) c[0], (Integer) c[1]);
			assertEquals(c[1], KeyPairUtils.getKeyLength(pair.getPublic()));
			// The same length must come back for the JCA public key and for the Bouncy Castle key
			// parameters rebuilt from its encoding.
			assertEquals(c[1], KeyPairUtils.getKeyLength(PublicKeyFactory.createKey(pair.getPublic().getEncoded())));
			Signature s = Signature.getInstance((String) c[2]);
			s.initSign(pair.getPrivate());
			s.update(new byte[] { 1, 2, 3 });
			byte[] sig = s.sign();
			// Verifying with the public key what the private key signed proves that the two halves
			// of the generated pair belong together.
			s.initVerify(pair.getPublic());
			s.update(new byte[] { 1, 2, 3 });
			assertEquals(true, s.verify(sig));
		}
	}

	@Test
	public void unusableSizeTypeOrKeyGivesCryptoException() throws Exception {
		for (int i = 0; i < 4; i++) {
			try {
				switch (i) {
				case 0: KeyPairUtils.generateKeyPair(KeyPairType.RSA, 100); break;
				case 1: KeyPairUtils.generateKeyPair(KeyPairType.DSA, 1000); break;
				case 2: KeyPairUtils.generateKeyPair(new KeyPairType("NOPE", 9), 1024); break;
				default: KeyPairUtils.getKeyLength(CryptoFixtures.sm2().getPublic());
				}
				// fail sits inside the try, so a call that returns normally is reported with its
				// case number. A CryptoException skips fail, and any other exception ends the
				// test.
				fail("case " + i + " must fail");
			} catch (CryptoException expected) {
			}
		}
	}
}
