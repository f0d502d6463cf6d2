package com.obrenor.security.pkcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.Signature;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.Test;

import com.obrenor.CryptoFixtures;

/** PKCS10Generator: request info, a signature over it, the CSR; BouncyCastle and Kona check the result. */
public class PKCS10GeneratorTest {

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
}
