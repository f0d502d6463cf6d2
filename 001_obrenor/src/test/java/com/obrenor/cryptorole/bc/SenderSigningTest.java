package com.obrenor.cryptorole.bc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obrenor.CryptoFixtures;
import com.obrenor.cms.jcajce.EasySignerInfoGenerator;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.security.pkcs.PKCS7;

/** Loading a signer into SenderBcImpl, raw signatures, detached and attached PKCS#7, RSA and SM2. */
public class SenderSigningTest {

	private static final byte[] DATA = "pay 100 to alice".getBytes();
	private static KeyPair rsa, sm2;
	private static X509Certificate rsaCert, sm2Cert;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void keys() throws Exception {
		rsa = CryptoFixtures.rsa();
		rsaCert = CryptoFixtures.ca("CN=RSA Signer,O=Test,C=CN", rsa);
		sm2 = CryptoFixtures.sm2();
		sm2Cert = CryptoFixtures.ca("CN=SM2 Signer,O=Test,C=CN", sm2);
	}

	private static SenderBcImpl sender(boolean useSM2) {
		SenderBcImpl s = new SenderBcImpl();
		s.initCertWithKey(useSM2 ? sm2.getPrivate() : rsa.getPrivate(), useSM2 ? sm2Cert : rsaCert);
		return s;
	}

	private File store(String type, String alias, char[] storePw, char[] keyPw) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		ks.load(null, null);
		ks.setKeyEntry(alias, rsa.getPrivate(), keyPw, new Certificate[] { rsaCert });
		File f = tmp.newFile(alias + "." + type);
		FileOutputStream out = new FileOutputStream(f);
		ks.store(out, storePw);
		out.close();
		return f;
	}

	@Test
	public void loadsSignerFromJksPfxOrKeyAndCert() throws Exception {
		File jks = store("JKS", "signer", "store".toCharArray(), "keypw".toCharArray());
		SenderBcImpl s = new SenderBcImpl();
		s.initCertWithKey(jks.getPath(), "store".toCharArray(), "signer", "keypw".toCharArray());
		assertEquals(rsaCert, s.getSignerCert());
		assertTrue(CryptoFixtures.verifies(rsaCert, DATA, s.doSign(DATA), "SHA1withRSA"));

		File pfx = store("PKCS12", "p12", "pw".toCharArray(), "pw".toCharArray());
		s = new SenderBcImpl();
		s.initCertWithKey(pfx.getPath(), "pw".toCharArray());
		assertEquals(rsaCert, s.getSignerCert());
		s = new SenderBcImpl();
		s.initCertWithKey(pfx.getPath(), "pw");
		assertTrue(CryptoFixtures.verifies(rsaCert, DATA, s.doSign(DATA), "SHA1withRSA"));

		assertEquals(sm2Cert, sender(true).getSignerCert());
		try {
			s.initCertWithKey(pfx.getPath(), "wrong");
			fail("a wrong PFX password must fail");
		} catch (CryptoException expected) {
		}
	}

	@Test
	public void uninitialisedSenderRefusesEveryCall() throws Exception {
		SenderBcImpl s = new SenderBcImpl();
		for (int call = 0; call < 4; call++) {
			try {
				switch (call) {
				case 0: s.getSignerCert(); break;
				case 1: s.doSign(DATA); break;
				case 2: s.signMessage(DATA); break;
				default: s.signMessageIncludeOriginal(DATA);
				}
				fail("call " + call + " must fail without a signer");
			} catch (CryptoException expected) {
			}
		}
	}

	@Test
	public void doSignUsesTheSetAlgorithmOrSM3withSM2() throws Exception {
		SenderBcImpl s = sender(false);
		assertTrue(CryptoFixtures.verifies(rsaCert, DATA, s.doSign(DATA), "SHA1withRSA"));
		s.setSignAlgorithm("SHA256withRSA");
		assertTrue(CryptoFixtures.verifies(rsaCert, DATA, s.doSign(DATA), "SHA256withRSA"));

		s = sender(true);
		s.setSignAlgorithm("SHA256withRSA");
		byte[] sig = s.doSign(DATA);
		assertTrue(CryptoFixtures.verifies(sm2Cert, DATA, sig, null));
		assertTrue("SM2 signature checks with another message", !CryptoFixtures.verifies(sm2Cert, "x".getBytes(), sig, null));
	}

	@Test
	public void detachedPkcs7VerifiesAgainstTheOriginal() throws Exception {
		byte[] p7 = sender(false).signMessage(DATA);
		assertEquals(rsaCert.getSerialNumber(), new PKCS7(p7).verify(DATA).getSerialNumber());
		SignerInformation si = (SignerInformation) new CMSSignedData(new CMSProcessableByteArray(DATA), p7)
				.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(rsaCert, "BC"));
		assertNull("tampered original", new PKCS7(p7).verify("pay 900 to alice".getBytes()));

		String b64 = sender(false).signMessage(new String(DATA, "iso8859-1"));
		assertTrue(new PKCS7(Base64.decode(b64)).isDetached());
		assertEquals(rsaCert.getSerialNumber(), new PKCS7(Base64.decode(b64)).verify(DATA).getSerialNumber());

		p7 = sender(true).signMessage(DATA);
		PKCS7 parsed = new PKCS7(p7);
		assertEquals(sm2Cert.getSerialNumber(), parsed.verify(DATA).getSerialNumber());
		assertTrue(CryptoFixtures.verifies(sm2Cert, DATA, parsed.getSignerInfo(0).getEncryptedDigest().getOctets(), null));
		assertNull(new PKCS7(p7).verify("pay 900 to alice".getBytes()));
	}

	@Test
	public void attachedPkcs7CarriesTheOriginal() throws Exception {
		for (boolean useSM2 : new boolean[] { false, true }) {
			X509Certificate cert = useSM2 ? sm2Cert : rsaCert;
			byte[] p7 = sender(useSM2).signMessageIncludeOriginal(DATA);
			PKCS7 parsed = new PKCS7(p7);
			assertArrayEquals(DATA, parsed.getContent());
			assertEquals(cert.getSerialNumber(), parsed.verify(null).getSerialNumber());
			CMSSignedData cms = new CMSSignedData(p7);
			assertArrayEquals(DATA, (byte[]) cms.getSignedContent().getContent());
			SignerInformation si = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
			assertEquals(useSM2 ? "1.2.156.10197.1.401" : "1.3.14.3.2.26", si.getDigestAlgOID());
			assertTrue("signer id names the certificate", si.getSID().match(cert));
			assertTrue(CryptoFixtures.verifies(cert, DATA, si.getSignature(), "SHA1withRSA"));
			if (!useSM2) {
				assertTrue(si.verify(rsaCert, "BC"));
			}
		}
	}

	@Test
	public void pkcs7WithAuthenticatedAttributesVerifies() throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator(); // adds signed attributes
		gen.addSigner(rsa.getPrivate(), rsaCert, CMSSignedDataGenerator.DIGEST_SHA1);
		gen.addCertificatesAndCRLs(java.security.cert.CertStore.getInstance("Collection",
				new java.security.cert.CollectionCertStoreParameters(Arrays.asList(rsaCert)), "BC"));
		byte[] attached = gen.generate(new CMSProcessableByteArray(DATA), true, "BC").getEncoded();
		assertEquals(rsaCert.getSerialNumber(), new PKCS7(attached).verify(null).getSerialNumber());
		byte[] detached = gen.generate(new CMSProcessableByteArray(DATA), false, "BC").getEncoded();
		assertEquals(rsaCert.getSerialNumber(), new PKCS7(detached).verify(DATA).getSerialNumber());
		assertNull("other original", new PKCS7(detached).verify("pay 900 to alice".getBytes()));
	}

	@Test
	public void signatureMadeElsewhereGoesIntoCms() throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(rsa.getPrivate());
		s.update(DATA);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new EasySignerInfoGenerator(rsaCert,
				new AlgorithmIdentifier(new DERObjectIdentifier("1.3.14.3.2.26"), new DERNull()),
				new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.113549.1.1.1"), new DERNull()), s.sign()));
		gen.addCertificatesAndCRLs(java.security.cert.CertStore.getInstance("Collection",
				new java.security.cert.CollectionCertStoreParameters(Arrays.asList(rsaCert)), "BC"));
		CMSSignedData cms = gen.generate(new CMSProcessableByteArray(DATA), true, "BC");
		CMSSignedData parsed = new CMSSignedData(cms.getEncoded());
		SignerInformation si = (SignerInformation) parsed.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.getSID().match(rsaCert));
		assertTrue(si.verify(rsaCert, "BC"));
		assertEquals(rsaCert.getSerialNumber(), new PKCS7(cms.getEncoded()).verify(null).getSerialNumber());
	}
}
