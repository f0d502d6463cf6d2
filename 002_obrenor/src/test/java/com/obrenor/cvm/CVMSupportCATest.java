/*
 * Checks that CVM accepts extra CAs at run time and applies their CRLs. One CA is given as a
 * certificate file with a CRL file of the same base name beside it, and one as an already parsed
 * certificate, with or without an X509CRL. Each test starts from CVM.clear() and builds its CA,
 * CRLs and user certificates with CvmKit.
 */
package com.obrenor.cvm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509CRL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obrenor.cert.X509Certificate;
import com.obrenor.util.SystemUtils;

/** CAs added at run time, by file or by parsed certificate. */
public class CVMSupportCATest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void reset() {
		// CVM is reached only through static calls, so a CA registered by another test would
		// otherwise still be present and could change the expected status.
		CVM.clear();
	}

	@Test
	public void addByCaFileUsesTheCrlBesideIt() throws Exception {
		CvmKit.Ca ca = new CvmKit.Ca("File CA");
		// The certificate file has an upper-case .PEM extension, and the CRL sits beside it as
		// ca.crl with the same base name; the REVOKED result below proves that CRL was found.
		File cer = CvmKit.write(new File(tmp.getRoot(), "ca.PEM"), CvmKit.pem("CERTIFICATE", ca.cert.getEncoded())
				.getBytes());
		CvmKit.write(new File(tmp.getRoot(), "ca.crl"), ca.crl(CvmKit.DAY, 7).getEncoded());
		CVM.addSupportCA(cer.getPath(), null, null, false);
		// Serial 7 is listed on the CRL built above, so it is REVOKED; serial 8 is not listed, so
		// it is VALID.
		assertEquals(CertificateStatus.REVOKED, CVM.verifyCertificate(ca.user(7, false, null, null)));
		assertEquals(CertificateStatus.VALID, CVM.verifyCertificate(ca.user(8, false, null, null)));
	}

	@Test
	public void caFileMustBeCerCrtOrPem() throws Exception {
		CvmKit.Ca ca = new CvmKit.Ca("Txt CA");
		File txt = CvmKit.write(new File(tmp.getRoot(), "ca.txt"), ca.cert.getEncoded());
		CvmKit.write(new File(tmp.getRoot(), "ca.crl"), ca.crl(CvmKit.DAY).getEncoded());
		// A .txt file holding the DER certificate is not taken as a CA, so its user gets
		// UNKNOWN_ISSUER; the same bytes saved as .crt are accepted.
		CVM.addSupportCA(txt.getPath(), null, null, false, false);
		assertEquals(CertificateStatus.UNKNOWN_ISSUER, CVM.verifyCertificate(ca.user(1, false, null, null)));
		File crt = CvmKit.write(new File(tmp.getRoot(), "ca.crt"), ca.cert.getEncoded());
		CVM.addSupportCA(crt.getPath(), null, null, false, false);
		assertEquals(CertificateStatus.VALID, CVM.verifyCertificate(ca.user(1, false, null, null)));
	}

	@Test
	public void addParsedCaWithAndWithoutCrl() throws Exception {
		CvmKit.Ca withCrl = new CvmKit.Ca("Parsed CA 1");
		CvmKit.Ca without = new CvmKit.Ca("Parsed CA 2");
		X509CRL crl = withCrl.crl(CvmKit.DAY, 5);
		X509Certificate caCert = X509Certificate.getInstance(withCrl.cert);
		// The parsed-certificate overload writes the certificate and CRL into the Java temp
		// directory, named by the certificate ID; these paths let the test compare the bytes
		// written and delete the files afterwards.
		File cer = new File(SystemUtils.getJavaIoTmpDir(), caCert.getCertID() + ".cer");
		File crlFile = new File(SystemUtils.getJavaIoTmpDir(), caCert.getCertID() + ".crl");
		try {
			CVM.addSupportCA(caCert, crl, null, null, false);
			CVM.addSupportCA(X509Certificate.getInstance(without.cert), null, null, false);
			assertArrayEquals(withCrl.cert.getEncoded(), Files.readAllBytes(cer.toPath()));
			assertArrayEquals(crl.getEncoded(), Files.readAllBytes(crlFile.toPath()));
			assertEquals(CertificateStatus.REVOKED, CVM.verifyCertificate(withCrl.user(5, false, null, null)));
			assertEquals(CertificateStatus.VALID, CVM.verifyCertificate(withCrl.user(6, false, null, null)));
			// The second CA was added without a CRL, so its user gets NO_CRL even though serial 6
			// is listed nowhere.
			assertEquals(CertificateStatus.NO_CRL, CVM.verifyCertificate(without.user(6, false, null, null)));
		} finally {
			// This runs even when an assertion fails, so the written files do not outlive the test
			// in the shared temp directory.
			cer.delete();
			crlFile.delete();
			new File(SystemUtils.getJavaIoTmpDir(), X509Certificate.getInstance(without.cert).getCertID() + ".cer")
					.delete();
		}
	}
}
