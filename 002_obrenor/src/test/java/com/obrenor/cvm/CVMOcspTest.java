package com.obrenor.cvm;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Job 4: OCSP checks against a real responder, Debian's "openssl ocsp", on a loopback port. */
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
}
