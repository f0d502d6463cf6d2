/*
 * Signs data through SenderSunMSCAPIImpl with Alice's key from the MscapiStore file and checks
 * each PKCS#7 result by verifying it and reading its digest algorithm. It then checks the two
 * refusals: signing before a certificate with a key is set, and taking a certificate the store
 * holds no key for.
 */
package com.obrenor.cryptorole.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.MscapiStore;
import com.obrenor.cryptorole.WindowsCertStore;
import com.obrenor.security.pkcs.PKCS7;

public class SenderSunMSCAPIImplTest {

	private static WindowsCertStore store;

	@BeforeClass
	public static void makeStore() throws Exception {
		MscapiStore.create();
		store = new WindowsCertStore();
	}

	/**
	 * verify returns the signer's certificate on success, so its serial must be Alice's 8A01. The
	 * digest OID of the first signer info is returned so each test can compare it.
	 */
	private static String verifiedDigest(byte[] p7, byte[] data) throws Exception {
		PKCS7 pkcs7 = new PKCS7(p7);
		assertEquals(new BigInteger("8A01", 16), pkcs7.verify(data).getSerialNumber());
		return pkcs7.getSignerInfo(0).getDigestAlgorithm().getObjectId().getId();
	}

	@Test
	public void signsWithTheKeyOfTheStore() throws Exception {
		byte[] data = "pay 100 to Bob".getBytes("UTF-8");
		SenderSunMSCAPIImpl sender = new SenderSunMSCAPIImpl(store);
		sender.initCertWithKey(MscapiStore.alice);
		// Without setSignAlgorithm the digest is SHA-1, OID 1.3.14.3.2.26. After MD5WithRSA it is
		// MD5, 1.2.840.113549.2.5.
		assertEquals("1.3.14.3.2.26", verifiedDigest(sender.signMessage(data), data));

		sender.setSignAlgorithm("MD5WithRSA");
		byte[] p7 = sender.signMessage(data);
		assertEquals("1.2.840.113549.2.5", verifiedDigest(p7, data));
		// Changed data must make verify return null rather than throw.
		assertEquals(null, new PKCS7(p7).verify("pay 900 to Bob".getBytes("UTF-8")));
	}

	@Test
	public void refusesACertificateWithoutKeyAndAnUninitialisedSender() throws Exception {
		SenderSunMSCAPIImpl sender = new SenderSunMSCAPIImpl(store);
		try {
			sender.signMessage(new byte[] { 1 });
			fail("signed without a key");
		} catch (CryptoException expected) {
		}
		try {
			sender.initCertWithKey(MscapiStore.carol);
			fail("took a certificate without key");
		} catch (CryptoException expected) {
		}
	}
}
