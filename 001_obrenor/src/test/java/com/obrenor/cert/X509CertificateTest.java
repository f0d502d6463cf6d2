/*
 * Tests the library's X509Certificate class and its twin in com.obrenor.security.cert against
 * certificates made once per class: an RSA root and leaf, and an SM2 root and leaf. Every way of
 * loading must give a certificate equal to the JDK original. After that, names, serial number
 * forms, extensions and verify results are checked. A dynamic proxy implements HttpServletRequest
 * so that only the client certificate attribute returns a value.
 */
package com.obrenor.cert;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obrenor.CryptoFixtures;
import com.obrenor.util.FileUtils;

/** The two certificate classes: every way in, names, serial forms, verify against RSA and SM2 CAs, extensions. */
public class X509CertificateTest {

	private static final String SUBJECT = "C=CN,O=Example,CN=Alice,E=alice@example.com";
	private static KeyPair rsaCa, sm2Ca;
	private static java.security.cert.X509Certificate rsaCaCert, sm2CaCert, rsaLeaf, sm2Leaf;
	private static String pem;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void certs() throws Exception {
		rsaCa = CryptoFixtures.rsa();
		rsaCaCert = CryptoFixtures.ca("C=CN,O=Example,CN=Root RSA", rsaCa);
		// The RSA leaf carries the extensions and serial 0x8A01, whose top bit is set; the
		// serial-form assertions depend on that.
		rsaLeaf = CryptoFixtures.cert(SUBJECT, CryptoFixtures.rsa().getPublic(), "C=CN,O=Example,CN=Root RSA",
				rsaCa.getPrivate(), 0x8A01);
		sm2Ca = CryptoFixtures.sm2();
		sm2CaCert = CryptoFixtures.ca("C=CN,O=Example,CN=Root SM2", sm2Ca);
		// The SM2 leaf has no CN in its subject, and its serial 0xA1B has an odd count of hex
		// digits.
		sm2Leaf = CryptoFixtures.cert("C=CN,O=Example,OU=Dept", CryptoFixtures.sm2().getPublic(),
				"C=CN,O=Example,CN=Root SM2", sm2Ca.getPrivate(), 0xA1B);
		// CRLF line breaks around a single unwrapped Base64 line; every PEM reader in these tests
		// must accept this layout.
		pem = "-----BEGIN CERTIFICATE-----\r\n" + new String(Base64.encode(rsaLeaf.getEncoded())) + "\r\n-----END CERTIFICATE-----\r\n";
	}

	private static HttpServletRequest request(final Object attribute) {
		return (HttpServletRequest) Proxy.newProxyInstance(X509CertificateTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						// getAttribute with any other name and every other method return null; a
						// method with a primitive return type would fail unboxing that null.
						return "getAttribute".equals(m.getName())
								&& "javax.servlet.request.X509Certificate".equals(args[0]) ? attribute : null;
					}
				});
	}

	@Test
	public void readsEveryInputForm() throws Exception {
		File pemFile = tmp.newFile("leaf.pem");
		FileUtils.saveBytesToFile(pem.getBytes(), pemFile.getPath());
		File derFile = tmp.newFile("leaf.cer");
		FileUtils.saveBytesToFile(rsaLeaf.getEncoded(), derFile.getPath());
		// Seven inputs: PEM file, DER file, DER bytes, PEM string, PEM stream, a JDK certificate
		// and a client chain; for the chain the expected result is the leaf at index 0.
		X509Certificate[] all = { X509Certificate.getInstanceFromFile(pemFile.getPath()),
				X509Certificate.getInstanceFromFile(derFile.getPath()), X509Certificate.getInstance(rsaLeaf.getEncoded()),
				X509Certificate.getInstance(pem), X509Certificate.getInstance(new ByteArrayInputStream(pem.getBytes())),
				X509Certificate.getInstance(rsaLeaf),
				X509Certificate.getInstanceFromHttpsClient(request(new java.security.cert.X509Certificate[] { rsaLeaf, rsaCaCert })) };
		for (X509Certificate c : all) {
			assertEquals(rsaLeaf, c);
			assertEquals(rsaLeaf.getPublicKey(), c.getPublicKey());
		}
		// A request without the certificate attribute gives null, not an exception.
		assertNull(X509Certificate.getInstanceFromHttpsClient(request(null)));
		X509Certificate sm2 = X509Certificate.getInstance(sm2Leaf.getEncoded());
		// The SM2 leaf must decode to a key named "SM2" that equals the generated one.
		assertEquals("SM2", sm2.getPublicKey().getAlgorithm());
		assertEquals(sm2Leaf.getPublicKey(), sm2.getPublicKey());
	}

	@Test
	public void namesSerialsAndExtensions() throws Exception {
		X509Certificate c = X509Certificate.getInstance(rsaLeaf.getEncoded());
		assertEquals(SUBJECT, c.getSubjectDNString());
		// The ICA form writes the E attribute as emailAddress and keeps the other attributes in
		// order.
		assertEquals("C=CN,O=Example,CN=Alice,emailAddress=alice@example.com", c.getICASubjectDNString());
		assertEquals(c.getIssuerDNString(), c.getICAIssuerDNString());
		assertEquals("Alice", c.getSubjectNames().getItem("CN"));
		assertEquals("alice@example.com", c.getCertSubjectNames().getItem("E"));
		assertEquals("Root RSAExample", c.getIssuerNames().getItem("CN") + c.getCertIssuerNames().getItem("O"));
		assertEquals("Alice", c.getAlias());
		// The SM2 leaf's subject has no CN, and the expected alias "CN" is the text of its C
		// attribute.
		assertEquals("CN", X509Certificate.getInstance(sm2Leaf.getEncoded()).getAlias());
		// 0x8A01 has its top bit set, so its DER INTEGER carries a leading zero byte: the hex form
		// is 008A01, and the ICA form without that byte is 8A01.
		assertEquals("008A01/8A01", c.getHexSerialNumber() + "/" + c.getICASerialNumber());
		// 0xA1B has no zero byte to drop but is padded to an even digit count: 0A1B.
		assertEquals("0A1B", X509Certificate.getInstance(sm2Leaf.getEncoded()).getICASerialNumber());
		assertTrue(c.isOnValidPeriod());
		assertEquals(CryptoFixtures.CRL_URL, c.getCRLDistributionPointURL());
		assertEquals(CryptoFixtures.ACCOUNT_HASH, c.getAccountHash());
		// The certificate ID is the uppercase hex SHA-1 of the whole DER encoding.
		assertEquals(new String(Hex.encode(MessageDigest.getInstance("SHA-1").digest(rsaLeaf.getEncoded()))).toUpperCase(), c.getCertID());
		assertEquals(rsaLeaf.getSerialNumber(), c.getIssuerAndSerialNumber().getSerialNumber().getValue());
		// Built without extensions, so both readers must return null rather than throw.
		X509Certificate ca = X509Certificate.getInstance(CryptoFixtures.sm2OidCert(sm2Ca, true).getEncoded());
		assertNull(ca.getCRLDistributionPointURL());
		assertNull(ca.getAccountHash());
	}

	@Test
	public void verifiesAgainstRsaAndSm2Cas() throws Exception {
		X509Certificate rsa = X509Certificate.getInstance(rsaLeaf.getEncoded());
		X509Certificate sm2 = X509Certificate.getInstance(sm2Leaf.getEncoded());
		X509Certificate rsaRoot = X509Certificate.getInstance(rsaCaCert.getEncoded());
		X509Certificate sm2Root = X509Certificate.getInstance(sm2CaCert.getEncoded());
		// The JDK check runs first, so a failure further down points at the library rather than
		// the fixture.
		rsaLeaf.verify(rsaCaCert.getPublicKey());
		assertTrue(rsa.verify(rsaRoot));
		assertTrue(sm2.verify(sm2Root));
		// A self-signed root verifies against itself.
		assertTrue(sm2Root.verify(sm2Root));
		// Checks across algorithms return false rather than throwing.
		assertFalse(rsa.verify(sm2Root));
		assertFalse(sm2.verify(rsaRoot));
		// Same issuer name as the real SM2 root but a new key pair, so verify must check the
		// signature and not just the name.
		assertFalse(sm2.verify(X509Certificate.getInstance(CryptoFixtures.ca("C=CN,O=Example,CN=Root SM2",
				CryptoFixtures.sm2()).getEncoded())));
	}

	@Test
	public void securityCertTwinReadsAndVerifies() throws Exception {
		File derFile = tmp.newFile("twin.cer");
		FileUtils.saveBytesToFile(rsaLeaf.getEncoded(), derFile.getPath());
		com.obrenor.security.cert.X509Certificate c = twin(pem.getBytes());
		assertEquals(rsaLeaf, com.obrenor.security.cert.X509Certificate.getInstance(pem));
		assertEquals(rsaLeaf, com.obrenor.security.cert.X509Certificate.getInstanceFromFile(derFile.getPath()));
		assertEquals(rsaLeaf, com.obrenor.security.cert.X509Certificate.getInstanceFromHttpsClient(
				request(new java.security.cert.X509Certificate[] { rsaLeaf })));
		assertEquals("C=CN,O=Example,CN=Alice,emailAddress=alice@example.com", c.getICASubjectDNString());
		assertEquals("008A01/8A01", c.getHexSerialNumber() + "/" + c.getICASerialNumber());
		assertTrue(c.isOnValidPeriod());
		// Concatenated so that one assertion covers both extension readers.
		assertEquals(CryptoFixtures.CRL_URL + CryptoFixtures.ACCOUNT_HASH, c.getCRLDistributionPointURL() + c.getAccountHash());
		// Both classes must give the same ID for the same certificate.
		assertEquals(X509Certificate.getInstance(pem).getCertID(), c.getCertID());
		assertTrue(c.verify(twin(rsaCaCert.getEncoded())));
		assertEquals("SM2", twin(sm2Leaf.getEncoded()).getPublicKey().getAlgorithm());
		assertTrue(twin(sm2Leaf.getEncoded()).verify(twin(sm2CaCert.getEncoded())));
		assertFalse(c.verify(twin(sm2CaCert.getEncoded())));
	}

	private static com.obrenor.security.cert.X509Certificate twin(byte[] b) throws Exception {
		// Every twin here comes from the stream factory, which is fed PEM bytes and DER bytes
		// alike.
		return com.obrenor.security.cert.X509Certificate.getInstance(new ByteArrayInputStream(b));
	}
}
