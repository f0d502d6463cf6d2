package com.obrenor.cvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** OCSP checks against a real responder, Debian's "openssl ocsp", on a loopback port. */
public class CVMOcspTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static CvmKit.Ca ca;
	static Process responder;
	static String url;

	@BeforeClass
	public static void startResponder() throws Exception {
		ca = new CvmKit.Ca("OCSP CA");
		File dir = tmp.getRoot();
		CvmKit.write(new File(dir, "ca.pem"), CvmKit.pem("CERTIFICATE", ca.cert.getEncoded()).getBytes());
		CvmKit.write(new File(dir, "ca.key"), CvmKit.pem("PRIVATE KEY", ca.keys.getPrivate().getEncoded()).getBytes());
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String end = utc.format(new Date(System.currentTimeMillis() + 30 * CvmKit.DAY));
		String index = "V\t" + end + "\t\t0B\tunknown\t/CN=user11\n" // serials 11 good, 12 revoked
				+ "R\t" + end + "\t" + utc.format(new Date()) + "\t0C\tunknown\t/CN=user12\n";
		CvmKit.write(new File(dir, "index.txt"), index.getBytes("US-ASCII"));
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		responder = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port", "" + port, "-rsigner",
				"ca.pem", "-rkey", "ca.key", "-CA", "ca.pem", "-ignore_err").directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "responder.log")).start();
		url = "http://127.0.0.1:" + port + "/";
		// wait for its log line: a connection without a request would hang this responder
		for (int i = 0; i < 100; i++) {
			if (new String(Files.readAllBytes(new File(dir, "responder.log").toPath())).contains("waiting for")) {
				return;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("openssl ocsp did not start");
	}

	@AfterClass
	public static void stopResponder() {
		if (responder != null) {
			responder.destroy();
		}
	}

	static int verify(X509Certificate user, String ocspUrl) throws Exception {
		return CVM.verifyCertificate(user, ca.cert, ocspUrl);
	}

	@Test
	public void responderAnswersGoodRevokedAndUnknown() throws Exception {
		assertEquals(CertificateStatus.VALID, verify(ca.user(11, false, null, null), url));
		assertEquals(CertificateStatus.REVOKED, verify(ca.user(12, false, null, null), url));
		assertEquals(CertificateStatus.OCSP_UNKNOWN, verify(ca.user(13, false, null, null), url));
	}

	@Test
	public void expiredOrForeignCertificateIsNotSent() throws Exception {
		assertEquals(CertificateStatus.EXPIRED, verify(ca.user(11, true, null, null), url));
		X509Certificate foreign = new CvmKit.Ca("Other CA").user(11, false, null, null);
		foreign = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(foreign.getEncoded())); // as a caller parses it
		assertEquals(CertificateStatus.SIGNATURE_INVALID, verify(foreign, url));
	}

	@Test
	public void userAndPasswordInUrlSendBasicAuthorization() throws Exception {
		final AtomicReference<String> auth = new AtomicReference<String>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", (HttpExchange ex) -> {
			auth.set(ex.getRequestHeaders().getFirst("Authorization"));
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/ocsp-request");
			try (OutputStream out = c.getOutputStream(); InputStream req = ex.getRequestBody()) {
				IOUtils.copy(req, out);
			}
			byte[] answer = IOUtils.toByteArray(c.getInputStream());
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		proxy.start();
		try {
			String withUser = "http://ocspuser:s3cret@127.0.0.1:" + proxy.getAddress().getPort() + "/ocsp";
			assertEquals(CertificateStatus.REVOKED, verify(ca.user(12, false, null, null), withUser));
			assertEquals("Basic b2NzcHVzZXI6czNjcmV0", auth.get()); // ocspuser:s3cret
		} finally {
			proxy.stop(0);
		}
	}

	/** A responder that answers "good" for serial 11 of the CA, signed by key and sent with cert. */
	static HttpServer goodFor11(final KeyPair key, final X509Certificate cert, final Date nextUpdate) throws Exception {
		return CvmKit.serve(n -> {
			BasicOCSPRespGenerator g = new BasicOCSPRespGenerator(key.getPublic());
			g.addResponse(new CertificateID(CertificateID.HASH_SHA1, ca.cert, BigInteger.valueOf(11)), null,
					new Date(System.currentTimeMillis() - 60000), nextUpdate, null);
			return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, g.generate("SHA256withRSA",
					key.getPrivate(), new X509Certificate[] { cert }, new Date(), "BC")).getEncoded();
		}, new AtomicInteger());
	}

	/** A certificate of the CA for a responder, with or without the OCSP signing purpose. */
	static X509Certificate responderCert(KeyPair key, boolean ocspSigning) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(99));
		g.setIssuerDN(ca.cert.getSubjectX500Principal());
		g.setSubjectDN(new X500Principal("CN=responder,O=Test,C=CN"));
		g.setNotBefore(new Date(System.currentTimeMillis() - CvmKit.DAY));
		g.setNotAfter(new Date(System.currentTimeMillis() + CvmKit.DAY));
		g.setPublicKey(key.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		if (ocspSigning) {
			g.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
		}
		return g.generate(ca.keys.getPrivate());
	}

	@Test
	public void responderIsTheCaOrACertificateItIssuedForOcspSigning() throws Exception {
		KeyPair key = CvmKit.rsa();
		HttpServer plain = goodFor11(key, responderCert(key, false), null);
		HttpServer delegated = goodFor11(key, responderCert(key, true), null);
		try {
			assertThrows(OCSPException.class, () -> verify(ca.user(11, false, null, null), CvmKit.url(plain, "/")));
			assertEquals(CertificateStatus.VALID, verify(ca.user(11, false, null, null), CvmKit.url(delegated, "/")));
		} finally {
			plain.stop(0);
			delegated.stop(0);
		}
	}

	@Test
	public void answerForAnotherCertificateOrPastItsNextUpdateIsRefused() throws Exception {
		HttpServer current = goodFor11(ca.keys, ca.cert, new Date(System.currentTimeMillis() + 3600000));
		HttpServer stale = goodFor11(ca.keys, ca.cert, new Date(System.currentTimeMillis() - 3600000));
		try {
			assertEquals(CertificateStatus.VALID, verify(ca.user(11, false, null, null), CvmKit.url(current, "/")));
			assertThrows(OCSPException.class, () -> verify(ca.user(12, false, null, null), CvmKit.url(current, "/")));
			assertThrows(OCSPException.class, () -> verify(ca.user(11, false, null, null), CvmKit.url(stale, "/")));
		} finally {
			current.stop(0);
			stale.stop(0);
		}
	}
}
