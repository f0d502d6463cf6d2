package com.obrenor.cryptorole;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Test helper: writes a PKCS#12 file for the Windows-MY stand-in into a temp folder and names it
 * by -Dmscapi.pkcs12 (store password 123456, the one WindowsCertStore loads with).
 */
public final class MscapiStore {
	private static final String ROOT_A = "CN=Root A,O=Test";
	private static final String ROOT_B = "CN=Root B,O=Test";
	public static final long DAY = 24L * 3600 * 1000;

	/** Root A, serial 8A01, valid now, with key. */
	public static X509Certificate alice;
	/** Root B, serial 0A1B, valid now, with key. */
	public static X509Certificate bob;
	/** Root A, serial 03, valid from a year on, no key. */
	public static X509Certificate carol;
	/** Root B, serial 04, expired a year ago, with key. */
	public static X509Certificate dave;

	public static void create() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair rootA = generator.generateKeyPair(), rootB = generator.generateKeyPair();
		KeyPair a = generator.generateKeyPair(), b = generator.generateKeyPair(), d = generator.generateKeyPair();
		long now = System.currentTimeMillis();
		alice = cert(ROOT_A, rootA, "CN=Alice,O=Org,C=CN", a, 0x8A01, now - DAY, now + 365 * DAY);
		bob = cert(ROOT_B, rootB, "CN=Bob,O=Other,C=CN", b, 0xA1B, now - DAY, now + 365 * DAY);
		carol = cert(ROOT_A, rootA, "CN=Carol,O=Org,C=CN", generator.generateKeyPair(), 3, now + 365 * DAY, now + 730 * DAY);
		dave = cert(ROOT_B, rootB, "CN=Dave,C=CN", d, 4, now - 730 * DAY, now - 365 * DAY);

		char[] password = "123456".toCharArray();
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, password);
		p12.setKeyEntry("alice", a.getPrivate(), password, new Certificate[] { alice });
		p12.setKeyEntry("bob", b.getPrivate(), password, new Certificate[] { bob });
		p12.setCertificateEntry("carol", carol);
		p12.setKeyEntry("dave", d.getPrivate(), password, new Certificate[] { dave });
		File file = File.createTempFile("windows-my", ".p12");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		p12.store(out, password);
		out.close();
		System.setProperty("mscapi.pkcs12", file.getPath());
	}

	private static X509Certificate cert(String issuer, KeyPair issuerKeys, String subject, KeyPair keys,
			long serial, long notBefore, long notAfter) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setIssuerDN(new X500Principal(issuer));
		generator.setSubjectDN(new X500Principal(subject));
		generator.setSerialNumber(BigInteger.valueOf(serial));
		generator.setNotBefore(new Date(notBefore));
		generator.setNotAfter(new Date(notAfter));
		generator.setPublicKey(keys.getPublic());
		generator.setSignatureAlgorithm("SHA256withRSA");
		return generator.generate(issuerKeys.getPrivate());
	}
}
