package com.obrenor.security;

import com.obrenor.CryptoFixtures;
import com.obrenor.security.cert.CertificateUtil;
import com.obrenor.security.pkcs.PKCS10Generator;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import static org.junit.Assert.*;

/** PKCS10Generator requests (checked by BouncyCastle and Kona) and CertificateUtil.getPublicKey: RSA, SM2 (1.2.156.10197.1.301, 65- or 64-byte point), garbage. */
public class CsrAndPublicKeyTest {

	private static byte[] sign(String alg, KeyPair pair, CertificationRequestInfo info) throws Exception {
		Signature s = Signature.getInstance(alg);
		s.initSign(pair.getPrivate());
		s.update(info.getDEREncoded());
		return s.sign();
	}

	@Test
	public void rsaRequestVerifiesWithBouncyCastle() throws Exception {
		KeyPair pair = CryptoFixtures.rsa();
		CertificationRequestInfo info = PKCS10Generator.buildCertReqInfo("C=CN,O=Example,CN=Alice", pair.getPublic());
		CertificationRequest req = PKCS10Generator.buildCSR(info, sign("SHA1withRSA", pair, info), "SHA1withRSA");
		PKCS10CertificationRequest parsed = new PKCS10CertificationRequest(req.getDEREncoded());
		assertTrue(parsed.verify("BC"));
		assertEquals(pair.getPublic(), parsed.getPublicKey("BC"));
		assertEquals("C=CN,O=Example,CN=Alice", parsed.getCertificationRequestInfo().getSubject().toString());

		byte[] forged = sign("SHA1withRSA", CryptoFixtures.rsa(), info);
		assertFalse(new PKCS10CertificationRequest(PKCS10Generator.buildCSR(info, forged, "SHA1withRSA").getDEREncoded())
				.verify("BC"));
	}

	@Test
	public void sm2RequestCarriesAnSm3withSm2Signature() throws Exception {
		KeyPair pair = CryptoFixtures.sm2();
		CertificationRequestInfo info = PKCS10Generator.buildCertReqInfo("CN=Bob SM2", pair.getPublic());
		CertificationRequest req = PKCS10Generator.buildCSR(info, sign("SM3withSM2", pair, info), "SM3withSM2");
		PKCS10CertificationRequest parsed = new PKCS10CertificationRequest(req.getDEREncoded());
		assertEquals("1.2.156.10197.1.501", parsed.getSignatureAlgorithm().getObjectId().getId());
		java.security.cert.X509Certificate holder = CryptoFixtures.ca("CN=Bob SM2", pair);
		assertTrue(CryptoFixtures.verifies(holder, parsed.getCertificationRequestInfo().getDEREncoded(),
				parsed.getSignature().getBytes(), null));
	}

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
