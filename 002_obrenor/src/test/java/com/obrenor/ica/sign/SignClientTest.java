package com.obrenor.ica.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrenor.icaserver.IcaServer;
import com.obrenor.ica.IcaUnavailable;
import com.obrenor.raapi.IcaStandIn;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The signing service through SignClient, and the ICA connection settings.
 */
public class SignClientTest {
	/**
	 * The data includes a zero byte and two bytes above 0x7F, not only ASCII letters.
	 */
	private static final byte[] DATA = { 'd', 'a', 't', 'a', 0, (byte) 0xFF, (byte) 0x80 };
	private static IcaServer ica;
	private static X509Certificate signer;

	@BeforeClass
	public static void startStandIn() throws Exception {
		ica = IcaStandIn.start(Charset.defaultCharset());
		signer = IcaStandIn.cert(ica, "signer.cer");
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		IcaStandIn.stop(ica);
	}

	private static SignClient client(String... urls) {
		SignClient client = new SignClient();
		for (String url : urls) {
			client.addIcaService(url);
		}
		return client;
	}

	private static boolean verifies(String algorithm, byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(signer.getPublicKey());
		verifier.update(DATA);
		return verifier.verify(signature);
	}

	@Test
	public void signatureVerifiesWithTheSigningCertificate() throws Exception {
		String serial = signer.getSerialNumber().toString(16);
		// The key hash is the MD5 of the encoded public key as 32 lower-case hex digits; %032x
		// restores the leading zeros that BigInteger drops when the digest starts with zero bits.
		String keyHash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(
				signer.getPublicKey().getEncoded())));
		SignDataResult signed = client(IcaStandIn.url(ica, "")).signData(null, serial, keyHash, DATA);
		assertTrue(signed.isSuccess());
		// With a null algorithm the signature verifies as SHA1withRSA. Passing SHA256 with no key
		// hash gives a signature that verifies as SHA256withRSA.
		assertTrue(verifies("SHA1withRSA", signed.getSignRetData()));
		assertTrue(verifies("SHA256withRSA", client(IcaStandIn.url(ica, "")).signData("SHA256", serial, null, DATA)
				.getSignRetData()));

		// An unknown serial gives A102, a key hash that does not match gives A105, and an unknown
		// algorithm name gives A003.
		assertEquals("A102", client(IcaStandIn.url(ica, "")).signData(null, "0123", null, DATA).getHexCode());
		assertEquals("A105", client(IcaStandIn.url(ica, "")).signData(null, serial, "00", DATA).getHexCode());
		assertEquals("A003", client(IcaStandIn.url(ica, "")).signData("NOSUCH", serial, null, DATA).getHexCode());
	}

	@Test
	public void connectionSettings() throws Exception {
		String serial = signer.getSerialNumber().toString(16);
		// Protocol version, timeout and character encoding are passed as properties in the URL
		// path after the port.
		String v2 = IcaStandIn.url(ica, "/version=2&timeout=5&characterEncoding=" + Charset.defaultCharset().name());
		assertTrue(verifies("SHA1withRSA", client(v2).signData(null, serial, null, DATA).getSignRetData()));
		assertEquals("A102", client(v2).signData(null, "0123", null, DATA).getHexCode());

		String dead = "ica://127.0.0.1:" + IcaStandIn.deadPort();
		// On each of four calls, the dead first URL is skipped and the live one answers.
		for (int i = 0; i < 4; i++) {
			assertTrue(client(dead, IcaStandIn.url(ica, "")).signData(null, serial, null, DATA).isSuccess());
		}
		try {
			// With only a dead URL, signData throws IcaUnavailable rather than returning a result;
			// the AssertionError is reached only if it returns.
			client(dead).signData(null, serial, null, DATA);
			throw new AssertionError("no service answered");
		} catch (IcaUnavailable expected) {
		}
		// A missing serial or missing data is refused with A002 before any connection is made,
		// since these calls return a result even with a dead URL or with no URL at all.
		assertEquals("A002", client(dead).signData(null, null, null, DATA).getHexCode());
		assertEquals("A002", client().signData(null, serial, null, null).getHexCode());
	}
}
