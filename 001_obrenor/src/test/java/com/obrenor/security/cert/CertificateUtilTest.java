package com.obrenor.security.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import com.obrenor.CryptoFixtures;

/** CertificateUtil.getPublicKey: RSA, SM2 (1.2.156.10197.1.301 with a 65- or 64-byte point), garbage. */
public class CertificateUtilTest {

	@Test
	public void givesRsaAndSm2KeysFromBase64OrSequence() throws Exception {
		KeyPair rsa = CryptoFixtures.rsa();
		X509Certificate rsaCert = CryptoFixtures.ca("CN=RSA", rsa);
		assertEquals(rsa.getPublic(), CertificateUtil.getPublicKey(new String(Base64.encode(rsaCert.getEncoded()))));
		assertEquals(rsa.getPublic(), CertificateUtil.getPublicKey((ASN1Sequence) ASN1Object.fromByteArray(rsaCert.getEncoded())));

		KeyPair sm2 = CryptoFixtures.sm2();
		for (boolean prefixed : new boolean[] { true, false }) {
			byte[] der = CryptoFixtures.sm2OidCert(sm2, prefixed).getEncoded();
			assertEquals(sm2.getPublic(), CertificateUtil.getPublicKey(new String(Base64.encode(der))));
			assertEquals(sm2.getPublic(), CertificateUtil.getPublicKey((ASN1Sequence) ASN1Object.fromByteArray(der)));
		}
	}

	@Test
	public void garbageGivesNull() throws Exception {
		assertNull(CertificateUtil.getPublicKey("bm90IGEgY2VydGlmaWNhdGU="));
		assertNull(CertificateUtil.getPublicKey("%%%"));
		assertNull(CertificateUtil.getPublicKey(new DERSequence()));
	}
}
