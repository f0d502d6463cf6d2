/*
 * Drives RaCertManagerImpl against one IcaServer that IcaStandIn starts before all tests and stops
 * after them. Each test builds fresh managers pointed at that server, so certificates accumulate
 * on the server while client settings do not carry over. Outcomes are read from hex codes and
 * isSuccess, and returned buffers are parsed with IcaStandIn.cert or crl and verified against the
 * key from downloadCA. User names differ between tests, so name-based queries such as those for
 * bob and pager see only their own test's certificates.
 */
package com.obrenor.raapi.implement;

import static com.obrenor.raapi.IcaStandIn.cert;
import static com.obrenor.raapi.IcaStandIn.keyPair;
import static com.obrenor.raapi.IcaStandIn.pkcs10;
import static com.obrenor.raapi.IcaStandIn.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrenor.icaserver.IcaServer;
import com.obrenor.raapi.IcaStandIn;
import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.RenewInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.DownloadCAResult;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.util.CertUtils;
import com.obrenor.util.CipherUtils;

import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RA client against the ICA stand-in: enrolment, pickup, renewal, revocation, suspension,
 * queries, CA and CRL download, and the connection settings.
 */
public class RaCertManagerImplTest {
	/**
	 * Set once in startStandIn; the manager helper and the URL-based tests read its port from
	 * here.
	 */
	private static IcaServer ica;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Uses the default charset; the GBK test starts its own server and names that encoding in
		// the service URL to match it.
		ica = IcaStandIn.start(Charset.defaultCharset());
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		IcaStandIn.stop(ica);
	}

	/**
	 * Builds a manager for the shared server by host and port, with the account given as
	 * organization and unit; the suspend test passes a null unit for an organization-only account.
	 */
	private static RaCertManagerImpl manager(String unit) {
		RaCertManagerImpl ra = new RaCertManagerImpl();
		ra.addRaService("127.0.0.1", ica.getPort());
		// The suspend test passes this manager's getAccountHash to a URL-configured manager that
		// then acts on the same certificate, so both account forms address one account.
		ra.setAccountHash(IcaServer.ORGANIZATION, unit);
		return ra;
	}

	/**
	 * Used only for users with a key pair, whose enrolment returns a PickupResult carrying the
	 * signed certificate.
	 */
	private static PickupResult enroll(RaCertManagerImpl ra, String name, KeyPair key) throws Exception {
		return (PickupResult) ra.enrollCert(user(name, key));
	}

	/**
	 * The expected serial is the certificate's serial in hex, normalised by CertUtils just as the
	 * downloadCA serial check does.
	 */
	private static String serial(PickupResult issued) throws Exception {
		return CertUtils.getICAValidSerialNumber(cert(issued.getCertSignBuf()).getSerialNumber().toString(16));
	}

	@Test
	public void enrollIssuesACertificateForTheRequestKey() throws Exception {
		RaCertManagerImpl ra = new RaCertManagerImpl();
		ra.addRaService(IcaStandIn.url(ica, ""));
		// An account hash built by hand as upper-case MD5 of organization plus unit, instead of
		// the two-argument form.
		ra.setAccountHash(CipherUtils.md5(IcaServer.ORGANIZATION + IcaServer.UNIT).toUpperCase());
		KeyPair key = keyPair();
		PickupResult issued = enroll(ra, "alice", key);
		assertTrue(issued.isSuccess());
		X509Certificate cert = cert(issued.getCertSignBuf());
		// The certificate carries the public key of the request built from this key pair.
		assertEquals(key.getPublic(), cert.getPublicKey());
		assertEquals(serial(issued), issued.getCertSerialNumber());
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=alice"));

		// the same request again: A119, handed back as the issued certificate
		OperationResult again = ra.enrollPfx(user("alice", key));
		assertEquals("A119", again.getHexCode());
		// A119 counts as success here, unlike a bare OperationResult given that code in
		// OperationResultTest.
		assertTrue(again.isSuccess());
		assertEquals(issued.getCertSerialNumber(), ((PickupResult) again).getCertSerialNumber());
	}

	@Test
	public void downloadModeWaitsForPickupWithChallengeAndRequest() throws Exception {
		RaCertManagerImpl ra = manager(IcaServer.UNIT);
		UserInfo bob = user("bob", null);
		// DOWNLOAD mode with no key: the server answers A115 and the certificate waits for a
		// pickup.
		bob.setKeyMode("DOWNLOAD");
		OperationResult accepted = ra.enrollCert(bob);
		assertEquals("A115", accepted.getHexCode());
		assertTrue(accepted.isSuccess());

		UserInfo query = new UserInfo();
		query.setUserName("bob");
		// The pickup pin is found by querying bob's certificates, page 1 of size 10; bob is
		// enrolled only in this test, so the first result is his.
		String pin = ((CertInfo) ra.queryCerts(query, 1, 10, null, null, null).getResults().get(0)).getCertPin();
		KeyPair key = keyPair();
		// A wrong challenge fails; the challenge pass, which also works for revocation, is
		// accepted with a fresh PKCS#10 request.
		assertFalse(ra.pickupCert(pin, "wrong", pkcs10(key)).isSuccess());
		PickupResult picked = ra.pickupCert(pin, "pass", pkcs10(key));
		assertTrue(picked.isSuccess());
		assertEquals(key.getPublic(), cert(picked.getCertSignBuf()).getPublicKey());

		// After a successful pickup, the pin alone gives A119; an unknown pin fails.
		PickupResult twice = ra.pickupCert(pin);
		assertEquals("A119", twice.getHexCode());
		assertFalse(ra.pickupCert("00000000x").isSuccess());
	}

	@Test
	public void renewIssuesANewCertificateForTheOldOne() throws Exception {
		RaCertManagerImpl ra = manager(IcaServer.UNIT);
		PickupResult old = enroll(ra, "carol", keyPair());
		KeyPair key = keyPair();
		RenewInfo renew = new RenewInfo();
		// The serial is lower-cased, and the renewal must still match the original certificate.
		renew.setOrigCertSerialNumber(old.getCertSerialNumber().toLowerCase());
		renew.setOrigCert(old.getCertSignBuf());
		renew.setPkcsInformation("renewal");
		renew.setCertReqBuf(pkcs10(key));
		PickupResult renewed = (PickupResult) ra.renewCert(renew);
		assertEquals(key.getPublic(), cert(renewed.getCertSignBuf()).getPublicKey());
		assertFalse(old.getCertSerialNumber().equals(renewed.getCertSerialNumber()));

		// The same renewal, now with the renewed certificate as the original but the old serial,
		// is refused with A105, the code a wrong challenge gets on revocation.
		renew.setOrigCert(renewed.getCertSignBuf());
		assertEquals("A105", ra.renewCert(renew).getHexCode());
	}

	@Test
	public void revokedSerialIsOnTheCrl() throws Exception {
		RaCertManagerImpl ra = manager(IcaServer.UNIT);
		PickupResult issued = enroll(ra, "dave", keyPair());
		assertEquals("A105", ra.revokeCert(issued.getCertSerialNumber(), "wrong", null).getHexCode());
		assertTrue(ra.revokeCert(issued.getCertSerialNumber(), "pass", null).isSuccess());
		// Revoking again gives A104, as suspending twice does; an unknown serial gives A102.
		assertEquals("A104", ra.revokeCert(issued.getCertSerialNumber(), null, null).getHexCode());
		assertEquals("A102", ra.revokeCert("0123456789", null, null).getHexCode());

		X509CRL crl = IcaStandIn.crl(ra.downloadCRL().getCRLBuf());
		// verify throws unless the CRL was signed by the CA that downloadCA returns.
		crl.verify(cert(ra.downloadCA().getCACertBuf()).getPublicKey());
		assertNotNull(crl.getRevokedCertificate(cert(issued.getCertSignBuf()).getSerialNumber()));
	}

	@Test
	public void suspendAndUnsuspendThroughTheAccountsAdministrator() throws Exception {
		RaCertManagerImpl ra = manager(IcaServer.UNIT);
		String serial = enroll(ra, "erin", keyPair()).getCertSerialNumber();
		assertTrue(ra.suspendCert(serial).isSuccess());
		assertEquals("SUSPENDED", ra.queryCertBySerialNumber(serial, null).getResult().getCertStatus());
		assertEquals("A104", ra.suspendCert(serial).getHexCode());

		// A second manager, configured by URL and by the first one's account hash, unsuspends the
		// same certificate.
		RaCertManagerImpl byHash = new RaCertManagerImpl();
		byHash.addRaService(IcaStandIn.url(ica, ""));
		byHash.setAccountHash(ra.getAccountHash());
		assertTrue(byHash.unsuspendCert(serial).isSuccess());
		assertEquals("VALID", ra.queryCertBySerialNumber(serial, null).getResult().getCertStatus());

		// the approval account has no administrator
		assertEquals("A002", manager(IcaServer.APPROVAL_UNIT).suspendCert(serial).getHexCode());
		// an organization without a unit: the administrator is looked up by the account hash
		assertEquals("A002", manager(null).suspendCert(serial).getHexCode());
		assertEquals("A002", manager(null).unsuspendCert(serial).getHexCode());
	}

	@Test
	public void queriesFindCertificatesBySerialIdAndPage() throws Exception {
		RaCertManagerImpl ra = manager(IcaServer.UNIT);
		PickupResult issued = enroll(ra, "frank", keyPair());
		CertInfo twoStep = ra.queryCertBySerialNumber(issued.getCertSerialNumber(), null).getResult();
		assertEquals("frank", twoStep.getUserName());
		assertEquals(issued.getCertSignBuf(), twoStep.getCertSignBuf());
		// A null query name and ra_UserCertDetail must find the same certificate, compared by
		// certId.
		CertInfo oneStep = ra.queryCertBySerialNumber(issued.getCertSerialNumber(), "ra_UserCertDetail").getResult();
		assertEquals(twoStep.getCertId(), oneStep.getCertId());
		assertEquals("frank", ra.queryCertByCertId(twoStep.getCertId(), "ra_UserCertDetail").getResult().getUserName());
		// An unknown serial is not an error: it gives success with a null result.
		QueryResult none = ra.queryCertBySerialNumber("0123456789", null);
		assertTrue(none.isSuccess());
		assertNull(none.getResult());
		// a certificate of another account is not found
		assertNull(manager(IcaServer.APPROVAL_UNIT).queryCertBySerialNumber(issued.getCertSerialNumber(), null)
				.getResult());

		// Four certificates for pager, so pages of size 3 split them 3 and 1.
		for (int i = 0; i < 4; i++) {
			enroll(ra, "pager", keyPair());
		}
		UserInfo query = new UserInfo();
		query.setUserName("pager");
		// Page 2 of size 3: the total stays 4, but only 4 − 3 = 1 certificate is left on the page.
		QueryResult page = ra.queryCerts(query, 2, 3, null, "CERT_ID", "CERT_TOTAL");
		assertEquals(4, page.getTotal());
		Vector results = page.getResults();
		assertEquals(1, results.size());
		assertEquals("pager", ((CertInfo) results.get(0)).getUserName());
		assertEquals(3, ra.queryCerts(query, 1, 3, null, null, null).getResults().size());
	}

	@Test
	public void downloadCAGivesTheIssuerOfTheCertificates() throws Exception {
		RaCertManagerImpl ra = manager(IcaServer.UNIT);
		DownloadCAResult ca = ra.downloadCA();
		X509Certificate caCert = cert(ca.getCACertBuf());
		// The freshly issued certificate verifies against the downloaded CA key, so downloadCA
		// returns the issuer.
		cert(enroll(ra, "gina", keyPair()).getCertSignBuf()).verify(caCert.getPublicKey());
		assertEquals(CertUtils.getICAValidSerialNumber(caCert.getSerialNumber().toString(16)), ca.getCASerialNumber());
	}

	@Test
	public void unknownAccountIsRefused() throws Exception {
		RaCertManagerImpl ra = manager("no such unit");
		assertEquals("A101", ra.enrollCert(user("henry", keyPair())).getHexCode());
	}

	@Test
	public void connectionSettings() throws Exception {
		// version 2 (headerless) and an explicit encoding
		RaCertManagerImpl v2 = new RaCertManagerImpl();
		// version=2 and characterEncoding are options in the path part of the URL, joined with &.
		v2.addRaService(IcaStandIn.url(ica, "/version=2&characterEncoding=" + Charset.defaultCharset().name()));
		v2.setAccountHash(IcaServer.ORGANIZATION, IcaServer.UNIT);
		assertTrue(enroll(v2, "ivan", keyPair()).isSuccess());
		// An unknown pin over the version-2 connection gives A102.
		assertEquals("A102", v2.pickupCert("1").getHexCode());

		// a dead service beside a live one
		RaCertManagerImpl both = manager(IcaServer.UNIT);
		// A dead port is added after the live service; none of the four downloads may fail.
		both.addRaService("127.0.0.1", IcaStandIn.deadPort());
		for (int i = 0; i < 4; i++) {
			assertTrue(both.downloadCA().isSuccess());
		}

		RaCertManagerImpl dead = new RaCertManagerImpl();
		dead.addRaService("127.0.0.1", IcaStandIn.deadPort());
		// With an account hash set, downloadCA goes on to connect; with only a dead service it
		// throws RaServiceUnavailable instead of returning a code.
		dead.setAccountHash("X");
		try {
			dead.downloadCA();
			throw new AssertionError("no service answered");
		} catch (RaServiceUnavailable expected) {
		}
		// checks before connecting: no exception although nothing answers
		assertEquals("A002", dead.enrollCert(new UserInfo()).getHexCode());
		// A manager with no service and no account returns A002 from downloadCRL without throwing.
		assertEquals("A002", new RaCertManagerImpl().downloadCRL().getHexCode());
	}

	/**
	 * The 10-second limit fails the test if the client waits without end.
	 */
	@Test(timeout = 10000)
	public void timeoutOfTheAddressEndsAWaitForASilentService() throws Exception {
		// the kernel accepts the connection; nothing ever answers
		try (ServerSocket silent = new ServerSocket(0)) {
			RaCertManagerImpl ra = new RaCertManagerImpl();
			// timeout=1 in the address ends the wait, and the call returns code 0001 instead of
			// throwing.
			ra.addRaService("ica://127.0.0.1:" + silent.getLocalPort() + "/timeout=1");
			ra.setAccountHash(IcaServer.ORGANIZATION, IcaServer.UNIT);
			assertEquals("0001", ra.downloadCA().getHexCode());
		}
	}

	@Test
	public void encodingMustMatchTheServers() throws Exception {
		// A second server that uses GBK; the finally block stops it.
		IcaServer gbk = IcaStandIn.start(Charset.forName("GBK"));
		try {
			RaCertManagerImpl ra = new RaCertManagerImpl();
			ra.addRaService(IcaStandIn.url(gbk, "/characterEncoding=GBK"));
			ra.setAccountHash(IcaServer.ORGANIZATION, IcaServer.UNIT);
			// A two-character Chinese common name must reach both the certificate subject and
			// getCertSubjectDN intact.
			PickupResult issued = enroll(ra, "\u5f20\u4e09", keyPair());
			assertTrue(cert(issued.getCertSignBuf()).getSubjectX500Principal().getName().contains("CN=\u5f20\u4e09"));
			assertTrue(issued.getCertSubjectDN().contains("\u5f20\u4e09"));
		} finally {
			IcaStandIn.stop(gbk);
		}
	}
}
