/*
 * Checks that X509CRL reads the same CRL from a DER file, raw bytes, a PEM string and an http URL
 * served by an in-process server. It also checks that the validity period follows nextUpdate, and
 * that verify and isRevoked work for RSA and SM2 issuers. Every CRL is built fresh by
 * CryptoFixtures.crl.
 */
package com.obrenor.cert;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obrenor.CryptoFixtures;
import com.obrenor.util.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** X509CRL: DER file, bytes, PEM string and http URL; validity period; RSA and SM3withSM2 signatures; revocation. */
public class X509CRLTest {

	private static final String CA = "C=CN,O=Example,CN=CRL CA";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsFileBytesPemAndUrl() throws Exception {
		KeyPair ca = CryptoFixtures.rsa();
		// Valid for 7 days and revoking serials 5 and 6, hence the count of 2 checked for each way
		// of reading.
		final byte[] der = CryptoFixtures.crl(CA, ca.getPrivate(), 7, 5, 6);
		File file = tmp.newFile("ca.crl");
		FileUtils.saveBytesToFile(der, file.getPath());
		String pem = "-----BEGIN X509 CRL-----\n" + new String(Base64.encode(der)) + "\n-----END X509 CRL-----\n";
		// Port 0 lets the system choose a free port, which the URL below reads back from the
		// server address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ca.crl", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// The content length is sent before the body; the handler answers every request to
				// this context the same way.
				ex.sendResponseHeaders(200, der.length);
				OutputStream out = ex.getResponseBody();
				out.write(der);
				out.close();
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crl";
			X509CRL[] all = { X509CRL.getInstanceFromFile(file.getPath()), X509CRL.getInstance(der),
					X509CRL.getInstance(pem), X509CRL.getInstanceFromURL(url) };
			for (X509CRL crl : all) {
				assertEquals(CA, crl.getIssuerDNString());
				assertEquals(2, crl.getRevokedCertificates().size());
				crl.verify(ca.getPublic());
			}
		} finally {
			// Runs even when an assertion fails, so no listener outlives the test.
			server.stop(0);
		}
	}

	@Test
	public void validityPeriod() throws Exception {
		KeyPair ca = CryptoFixtures.rsa();
		assertTrue(X509CRL.getInstance(CryptoFixtures.crl(CA, ca.getPrivate(), 1)).isOnValidPeriod());
		// -1 puts nextUpdate one day in the past, so the CRL is out of its period.
		assertFalse(X509CRL.getInstance(CryptoFixtures.crl(CA, ca.getPrivate(), -1)).isOnValidPeriod());
		assertTrue("no nextUpdate", X509CRL.getInstance(CryptoFixtures.crl(CA, ca.getPrivate(), 0)).isOnValidPeriod());
	}

	@Test
	public void verifiesRsaAndSm2SignaturesAndFindsRevokedCerts() throws Exception {
		for (KeyPair ca : new KeyPair[] { CryptoFixtures.rsa(), CryptoFixtures.sm2() }) {
			X509CRL crl = X509CRL.getInstance(CryptoFixtures.crl(CA, ca.getPrivate(), 7, 0x8A01));
			crl.verify(ca.getPublic());
			KeyPair other = CryptoFixtures.isSM2(ca.getPublic()) ? CryptoFixtures.sm2() : CryptoFixtures.rsa();
			try {
				// Another key pair of the same type must fail with SignatureException; any other
				// exception type fails the test.
				crl.verify(other.getPublic());
				fail("a CRL must not verify with another CA's key");
			} catch (SignatureException expected) {
			}
			// Both certificates come from the CRL's CA and differ in name and serial only, so
			// isRevoked turns on serial 0x8A01, which the CRL lists.
			X509Certificate revoked = CryptoFixtures.cert("CN=Gone", other.getPublic(), CA, ca.getPrivate(), 0x8A01);
			X509Certificate good = CryptoFixtures.cert("CN=Kept", other.getPublic(), CA, ca.getPrivate(), 0x8A02);
			assertTrue(crl.isRevoked(revoked));
			assertFalse(crl.isRevoked(good));
		}
	}
}
