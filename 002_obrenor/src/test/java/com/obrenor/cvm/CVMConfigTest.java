package com.obrenor.cvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CVM configured from cvm.xml gives each status code; the CA list can be managed. */
public class CVMConfigTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static CvmKit.Ca a, b, c;
	static String config;

	@BeforeClass
	public static void writeConfig() throws Exception {
		a = new CvmKit.Ca("CA A");
		b = new CvmKit.Ca("CA B");
		c = new CvmKit.Ca("CA C");
		File dir = tmp.getRoot();
		CvmKit.write(new File(dir, "ca/a.cer"), a.cert.getEncoded());
		CvmKit.write(new File(dir, "ca/a.crl"), a.crl(CvmKit.DAY, 2, 3).getEncoded()); // default <crlfile>
		CvmKit.write(new File(dir, "ca/b.pem"), CvmKit.pem("CERTIFICATE", b.cert.getEncoded()).getBytes());
		CvmKit.write(new File(dir, "crl/b-current.crl"), b.crl(CvmKit.DAY).getEncoded());
		CvmKit.write(new File(dir, "c.crt"), c.cert.getEncoded());
		String xml = "<cvm>\n<ca><cafile>ca/a.cer</cafile></ca>\n"
				+ "<ca><cafile>ca/b.pem</cafile><crlfile>crl/b-current.crl</crlfile>"
				+ "<crlurl>http://127.0.0.1:1/b.crl</crlurl><retrypolicy>5,30</retrypolicy>"
				+ "<accounthash>00112233445566778899AABBCCDDEEFF</accounthash></ca>\n"
				+ "<ca><cafile>" + new File(dir, "c.crt").getAbsolutePath() + "</cafile></ca>\n</cvm>\n";
		config = CvmKit.write(new File(dir, "cvm.xml"), xml.getBytes("UTF-8")).getPath();
	}

	@Before
	public void reset() {
		CVM.config(config);
		CVM.reconfig(config);
	}

	@Test
	public void configuredCvmGivesEachCode() throws Exception {
		assertEquals(CertificateStatus.VALID, CVM.verifyCertificate(a.user(1, false, null, null)));
		assertEquals(CertificateStatus.EXPIRED, CVM.verifyCertificate(a.user(4, true, null, null)));
		assertEquals(CertificateStatus.REVOKED, CVM.verifyCertificate(a.user(2, false, null, null)));
		assertEquals(CertificateStatus.REVOKED_AND_EXPIRED, CVM.verifyCertificate(a.user(3, true, null, null)));
		assertEquals(CertificateStatus.UNKNOWN_ISSUER, CVM.verifyCertificate(new CvmKit.Ca("CA X").user(1, false,
				null, null)));
		X509Certificate forged = CvmKit.sign(a.cert.getSubjectX500Principal(), a.cert.getSubjectX500Principal(),
				a.cert.getPublicKey(), CvmKit.rsa().getPrivate(), BigInteger.TEN, -CvmKit.DAY, CvmKit.DAY, null, null);
		assertEquals(CertificateStatus.SIGNATURE_INVALID, CVM.verifyCertificate(forged));
		assertEquals(CertificateStatus.NO_CRL, CVM.verifyCertificate(c.user(1, false, null, null)));
		assertEquals(CertificateStatus.ACCOUNT_HASH_MISMATCH, CVM.verifyCertificate(b.user(1, false, null, null)));
		assertEquals(CertificateStatus.ACCOUNT_HASH_MISMATCH, CVM.verifyCertificate(b.user(1, false, null,
				"FFFF2233445566778899AABBCCDDEEFF")));
		assertEquals(CertificateStatus.VALID, CVM.verifyCertificate(b.user(1, false, null,
				"00112233445566778899aabbccddeeff")));
	}

	@Test
	public void listRemoveClearAndReconfig() throws Exception {
		String dnA = com.obrenor.cert.X509Certificate.getInstance(a.cert).getSubjectDNString();
		String dnB = com.obrenor.cert.X509Certificate.getInstance(b.cert).getSubjectDNString();
		String list = CVM.listCRLContexts();
		assertTrue(list, list.contains("SubjectDN=[" + dnA + "]"));
		assertTrue(list, list.contains("CrlFileName=[" + new File(tmp.getRoot(), "ca/a.crl").getPath() + "]"));
		assertTrue(list, list.contains("CrlUrl=[http://127.0.0.1:1/b.crl]\r\nUserCrlUrl=[null]\r\nRetryPolicy=[5,30]"));
		assertEquals(3, list.split("-----BEGIN CRLContext-----").length - 1);
		assertEquals("00112233445566778899AABBCCDDEEFF", CVM.getCRLContext(dnB).getAccountHash());

		X509Certificate userA = a.user(1, false, null, null);
		X509Certificate userB = b.user(1, false, null, "00112233445566778899AABBCCDDEEFF");
		CVM.removeSupportCA(com.obrenor.cert.X509Certificate.getInstance(a.cert));
		CVM.removeSupportCA(dnB);
		assertNull(CVM.getCRLContext(dnA));
		assertEquals(CertificateStatus.UNKNOWN_ISSUER, CVM.verifyCertificate(userA));
		assertEquals(CertificateStatus.UNKNOWN_ISSUER, CVM.verifyCertificate(userB));

		CVM.reconfig(config);
		assertEquals(CertificateStatus.VALID, CVM.verifyCertificate(userA));
		CVM.clear();
		assertEquals(CertificateStatus.UNKNOWN_ISSUER, CVM.verifyCertificate(userA));
		CVM.config(config); // already configured: the empty list stays
		assertTrue(CVM.getCRLContexts().isEmpty());
		CVM.reconfig(config);
		assertNotNull(CVM.getCRLContext(dnA));
		assertEquals(CertificateStatus.VALID, CVM.verifyCertificate(userA));
	}
}
