/*
 * Runs CaCertManager against an IcaServer that IcaStandIn starts once for the class. It covers
 * single and double issuance, refused requests, renewal, revocation and publication. Every request
 * built by holder carries the organization and unit the server knows, so the expected account hash
 * HASH is the upper-case MD5 of those two strings joined. All tests share the one server, so each
 * uses its own user names and fresh keys.
 */
package com.obrenor.ica.ca;

import static com.obrenor.raapi.IcaStandIn.cert;
import static com.obrenor.raapi.IcaStandIn.keyPair;
import static com.obrenor.raapi.IcaStandIn.pkcs10;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrenor.cert.X509Certificate;
import com.obrenor.icaserver.IcaServer;
import com.obrenor.raapi.IcaStandIn;
import com.obrenor.raapi.RaConnection;
import com.obrenor.raapi.RaFactory;
import com.obrenor.util.CipherUtils;

import java.nio.charset.Charset;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CA client against the ICA stand-in: issue, double issue, renewal, revocation, publication.
 */
public class CaCertManagerTest {
	/**
	 * The issuance test compares this value with the account hash read from the issued
	 * certificate.
	 */
	private static final String HASH = CipherUtils.md5(IcaServer.ORGANIZATION + IcaServer.UNIT).toUpperCase();
	private static IcaServer ica;
	private static CaCertManager ca;

	@BeforeClass
	public static void startStandIn() throws Exception {
		ica = IcaStandIn.start(Charset.defaultCharset());
		ca = new CaCertManager();
		ca.addCaService(IcaStandIn.url(ica, ""));
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		IcaStandIn.stop(ica);
	}

	private static IssueCertInfo holder(String name, KeyPair key) throws Exception {
		IssueCertInfo info = new IssueCertInfo();
		info.setUserOrganization(IcaServer.ORGANIZATION);
		info.setUserOrgUnit(IcaServer.UNIT);
		info.setUserName(name);
		info.setUserEmail(name + "@example.test");
		// The request is a Base64 PKCS#10 made from key, so the certificate issued for it must
		// carry that key's public key.
		info.setCertReqBuffer(pkcs10(key));
		return info;
	}

	@Test
	public void issueAndIssueDouble() throws Exception {
		KeyPair key = keyPair();
		IssueCertResult issued = ca.issueCert(holder("quinn", key));
		assertTrue(issued.isSuccess());
		// This proves the server certified the submitted public key rather than one of its own.
		assertEquals(key.getPublic(), cert(issued.getCertSignBuf()).getPublicKey());
		assertEquals("SINGLE", issued.getCertType());
		assertEquals(HASH, X509Certificate.getInstance(issued.getCertSignBuf()).getAccountHash());

		IssueCertResult dual = ca.issueDoubleCert(holder("rosa", keyPair()));
		assertEquals("DOUBLE", dual.getCertType());
		// A double issue also returns a second certificate in getCertKmcRep1, which must parse.
		assertNotNull(cert(dual.getCertKmcRep1()));

		IssueCertInfo stranger = holder("sam", keyPair());
		stranger.setUserOrgUnit("elsewhere");
		// An org unit that differs from the server's gives A101, and a request body that is not
		// valid PKCS#10 gives A003.
		assertEquals("A101", ca.issueCert(stranger).getHexCode());
		IssueCertInfo broken = holder("tom", keyPair());
		broken.setCertReqBuffer("AAAA");
		assertEquals("A003", ca.issueCert(broken).getHexCode());
	}

	@Test
	public void renewalAndRevocation() throws Exception {
		IssueCertResult old = ca.issueCert(holder("uma", keyPair()));
		RenewalCertInfo renewal = new RenewalCertInfo();
		renewal.setAccountHash(HASH);
		renewal.setCertReqBuf(pkcs10(keyPair()));
		renewal.setCertReqBufType("PKCS10");
		// Renewal names the old certificate both by its serial and by its Base64 body, and the
		// result must carry a new serial.
		renewal.setOrigCertSerialNumber(old.getCertSerialNumber());
		renewal.setOrigCert(old.getCertSignBuf());
		IssueCertResult renewed = ca.renewalCert(renewal);
		assertTrue(renewed.isSuccess());
		assertFalse(renewed.getCertSerialNumber().equals(old.getCertSerialNumber()));

		RevokeCertInfo revoke = new RevokeCertInfo();
		revoke.setAccountHash(HASH);
		revoke.setCertSerialNumber(renewed.getCertSerialNumber());
		revoke.setCertRevokeReason("Key compromise");
		RevokeCertResult revoked = ca.revokeCert(revoke);
		assertTrue(revoked.isSuccess());
		assertEquals(renewed.getCertSerialNumber(), revoked.getCertSerialNumber());
		// Revoking the same serial a second time gives A104, and so does a renewal from the
		// certificate that is now revoked.
		assertEquals("A104", ca.revokeCert(revoke).getHexCode());
		renewal.setOrigCertSerialNumber(renewed.getCertSerialNumber());
		renewal.setOrigCert(renewed.getCertSignBuf());
		assertEquals("A104", ca.renewalCert(renewal).getHexCode());
	}

	@Test
	public void publishRecordsTheCertificate() throws Exception {
		IssueCertResult issued = ca.issueCert(holder("vera", keyPair()));
		FullCertInfo full = new FullCertInfo();
		full.setUserOrganization(IcaServer.ORGANIZATION);
		full.setUserOrgUnit(IcaServer.UNIT);
		full.setUserName("vera");
		full.setCertSignBuf(issued.getCertSignBuf());
		assertTrue(ca.publishUserCert(full).isSuccess());

		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("OPERATION", "Query");
		in.setProperty("SQL_TEMPLATE_FILENAME", "ra_UserCertDetail");
		in.setProperty("CERT_SERIALNUMBER", issued.getCertSerialNumber());
		// The test queries the server directly over RaConnection with the ra_UserCertDetail
		// template. A return of 0 and a non-null CERT_PUBLISH_DATE show that publishing stored a
		// date.
		RaConnection connection = RaFactory.getConnection(IcaStandIn.url(ica, ""));
		assertEquals(0, connection.request(in, out));
		connection.close();
		assertNotNull(out.getProperty("CERT_PUBLISH_DATE"));

		// The server's own ca.cer was not issued to this user, so publishing it gives A102.
		full.setCertSignBuf(Base64.getEncoder().encodeToString(cert(ica, "ca.cer").getEncoded()));
		assertEquals("A102", ca.publishUserCert(full).getHexCode());
	}
}
