/*
 * Runs CRLContext against a local HTTP server and an in-memory LDAP directory, and asserts what it
 * fetches, saves and refuses. The cases are HTTP and LDAP sources, the user certificate's URL when
 * no URL is configured, retry timing, timed refetching, and rejection of a list with a foreign
 * signature or a past validity. Downloads run off the calling thread, so every check polls with
 * CvmKit.await and a time limit instead of reading once. Each test gets a fresh temporary folder
 * holding ca.cer and ca.crl.
 */
package com.obrenor.cvm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obrenor.util.SystemUtils;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/** CRL download by CRLContext and CRLDownloadThread. */
public class CRLDownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static CvmKit.Ca ca;
	static X509CRL good;
	HttpServer server;
	/**
	 * JUnit makes a new instance per test, so every test starts with zero hits and its own server,
	 * which stop shuts down.
	 */
	AtomicInteger hits = new AtomicInteger();

	@BeforeClass
	public static void makeCa() throws Exception {
		ca = new CvmKit.Ca("Download CA");
		good = ca.crl(CvmKit.DAY, 9);
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Writes the CA certificate to ca.cer and points the context at ca.crl in the same folder. The
	 * varargs become the retry policy.
	 */
	CRLContext context(String crlUrl, boolean notCheckCRL, boolean timing, int... retryPolicy) throws Exception {
		CRLContextConfInfo conf = new CRLContextConfInfo();
		conf.setCAFilePath(CvmKit.write(new File(tmp.getRoot(), "ca.cer"), ca.cert.getEncoded()).getPath());
		conf.setCRLFilePath(new File(tmp.getRoot(), "ca.crl").getPath());
		conf.setCRLUrl(crlUrl);
		conf.setRetryPolicy(retryPolicy);
		conf.setNotCheckCRL(notCheckCRL);
		conf.setTimingDownload(timing);
		return new CRLContext(conf);
	}

	String serve(CvmKit.Body body) throws Exception {
		server = CvmKit.serve(body, hits);
		return CvmKit.url(server, "/ca.crl");
	}

	byte[] crlFile() throws Exception {
		File f = new File(tmp.getRoot(), "ca.crl");
		return f.exists() ? Files.readAllBytes(f.toPath()) : null;
	}

	@Test
	public void httpDownloadIsKeptAndWrittenToTheCrlFile() throws Exception {
		final CRLContext ctx = context(serve(n -> good.getEncoded()), false, false);
		// The context begins downloading on its own once constructed, so the list appears without
		// any further call.
		assertNotNull(CvmKit.await(() -> ctx.getX509CRL(), 5000));
		assertTrue(ctx.getX509CRL().isRevoked(ca.user(9, false, null, null)));
		assertArrayEquals(good.getEncoded(), CvmKit.await(this::crlFile, 2000));
	}

	@Test
	public void ldapDownloadWithDefaultAndNamedAttribute() throws Exception {
		InMemoryDirectoryServerConfig conf = new InMemoryDirectoryServerConfig("o=Test,c=CN");
		// With no schema, the directory accepts the device entry and its made-up myCrl attribute.
		conf.setSchema(null);
		conf.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"),
				0, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(conf);
		ldap.add(new Entry("o=Test,c=CN", new Attribute("objectClass", "organization"), new Attribute("o", "Test")));
		ldap.add(new Entry("cn=CA1,o=Test,c=CN", new Attribute("objectClass", "certificationAuthority"),
				new Attribute("certificateRevocationList;binary", good.getEncoded())));
		ldap.add(new Entry("cn=CA2,o=Test,c=CN", new Attribute("objectClass", "device"), new Attribute("myCrl",
				good.getEncoded())));
		ldap.startListening();
		try {
			String base = "ldap://127.0.0.1:" + ldap.getListenPort() + "/";
			final CRLContext byDefault = context(base + "cn=CA1,o=Test,c=CN", false, false);
			assertNotNull(CvmKit.await(() -> byDefault.getX509CRL(), 5000));
			assertArrayEquals(good.getEncoded(), byDefault.getX509CRL().getEncoded());
			// The folder is recreated so the file checked below can only have come from the second
			// context.
			tmp.delete();
			tmp.create();
			// The @myCrl suffix names the attribute to read; without it, CA1 is read from
			// certificateRevocationList;binary.
			final CRLContext named = context(base + "cn=CA2,o=Test,c=CN@myCrl", false, false);
			assertNotNull(CvmKit.await(() -> named.getX509CRL(), 5000));
			assertArrayEquals(good.getEncoded(), CvmKit.await(this::crlFile, 2000));
		} finally {
			ldap.shutDown(true);
		}
	}

	@Test
	public void userCertificateDistributionPointWhenNoUrlIsSet() throws Exception {
		String url = serve(n -> good.getEncoded());
		com.obrenor.cert.X509Certificate caCert = com.obrenor.cert.X509Certificate.getInstance(ca.cert);
		File tmpDir = SystemUtils.getJavaIoTmpDir();
		try {
			CVM.addSupportCA(caCert, null, null, false);
			// The first check finds no list, and the await then shows that a download from the
			// user certificate's URL follows until the check reports REVOKED.
			assertEquals(CertificateStatus.NO_CRL, CVM.verifyCertificate(ca.user(9, false, url, null)));
			assertNotNull(CvmKit.await(() -> CVM.verifyCertificate(ca.user(9, false, url, null))
					== CertificateStatus.REVOKED ? "" : null, 5000));
			assertEquals(url, CVM.getCRLContext(caCert.getSubjectDNString()).getUserCrlUrl());
		} finally {
			// CVM keeps its files in the Java temp folder under the certificate id, so they are
			// removed here.
			new File(tmpDir, caCert.getCertID() + ".cer").delete();
			new File(tmpDir, caCert.getCertID() + ".crl").delete();
		}
	}

	@Test
	public void retryPolicyWaitsBeforeEachRetry() throws Exception {
		long start = System.currentTimeMillis();
		// The first request fails, and policy {1} waits at least 1000 ms before one retry, so the
		// list arrives on hit 2.
		final CRLContext ctx = context(serve(n -> n <= 1 ? null : good.getEncoded()), false, false, 1);
		assertNotNull(CvmKit.await(() -> ctx.getX509CRL(), 5000));
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(2, hits.get());

		tmp.delete();
		tmp.create();
		hits.set(-100); // from now on every request fails
		final CRLContext failing = context(CvmKit.url(server, "/none"), false, false, 0, 0);
		// Policy {0, 0} means one try plus two immediate retries: from -100, three requests end at
		// -97.
		assertNotNull(CvmKit.await(() -> hits.get() == -97 ? "" : null, 3000));
		Thread.sleep(500);
		// The pause shows that no fourth request follows.
		assertEquals("one try and two retries", -97, hits.get());
	}

	@Test
	public void timedDownloadFetchesAgainAtNextUpdate() throws Exception {
		final CRLContext ctx = context(serve(n -> ca.crl(1500, n).getEncoded()), false, true);
		try {
			assertNotNull(CvmKit.await(this::crlFile, 5000));
			for (int i = 0; i < 5; i++) {
				ctx.getX509CRL(); // each verify asks; no further download may start
			}
			Thread.sleep(300);
			// Five reads within 300 ms start no further download; the next fetch waits for the
			// timer, and its list revokes serial 2.
			assertEquals(1, hits.get());
			assertNotNull(CvmKit.await(() -> revokes(2) ? "" : null, 5000));
			assertEquals(2, hits.get());
		} finally {
			ctx.cancelTimingDownload();
		}
	}

	boolean revokes(long serial) throws Exception {
		byte[] file = crlFile();
		return file != null
				&& com.obrenor.cert.X509CRL.getInstance(file).getRevokedCertificate(BigInteger.valueOf(serial)) != null;
	}

	@Test
	public void foreignOrExpiredCrlIsRefused() throws Exception {
		final X509CRL foreign = ca.crlSignedBy(CvmKit.rsa().getPrivate(), CvmKit.DAY);
		final X509CRL expired = ca.crl(-1000);
		final CRLContext ctx = context(serve(n -> (n == 2 ? expired : foreign).getEncoded()), false, false, 0);
		// Policy {0} allows one retry. The foreign list comes on the first hit and the expired one
		// on the second, and neither is saved or kept.
		assertNotNull(CvmKit.await(() -> hits.get() == 2 ? "" : null, 3000));
		Thread.sleep(300);
		assertNull(crlFile());
		assertNull(ctx.getX509CRL());

		tmp.delete();
		tmp.create();
		// With checking turned off, the third request still receives the foreign list, and it is
		// accepted as is.
		final CRLContext unchecked = context(CvmKit.url(server, "/"), true, false);
		assertNotNull(CvmKit.await(() -> unchecked.getX509CRL(), 3000));
		assertArrayEquals(foreign.getEncoded(), unchecked.getX509CRL().getEncoded());
	}
}
