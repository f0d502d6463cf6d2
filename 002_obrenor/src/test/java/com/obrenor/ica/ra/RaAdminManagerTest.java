/*
 * Drives RaAdminManager against an IcaServer started for the class, and signs every administrator
 * call with the admin.cer the server wrote to its folder. request pages through account 1 or 2
 * with the UserCertQueryAll template to find a user's single entry, which ties each admin result
 * back to stored state. ra builds an ordinary RaCertManagerImpl for a given unit, so tests can
 * enroll users whose requests wait for approval and later pick them up by PIN. The server is
 * shared, so each test uses distinct user names.
 */
package com.obrenor.ica.ra;

import static com.obrenor.raapi.IcaStandIn.cert;
import static com.obrenor.raapi.IcaStandIn.keyPair;
import static com.obrenor.raapi.IcaStandIn.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrenor.cert.X509Certificate;
import com.obrenor.icaserver.IcaServer;
import com.obrenor.raapi.IcaStandIn;
import com.obrenor.raapi.implement.RaCertManagerImpl;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.QueryResult;

import java.io.File;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RA administrator's calls against the ICA stand-in, with the administrator certificate the
 * stand-in wrote.
 */
public class RaAdminManagerTest {
	private static IcaServer ica;
	private static X509Certificate adminCert;
	private static RaAdminManager manager;

	@BeforeClass
	public static void startStandIn() throws Exception {
		ica = IcaStandIn.start(Charset.defaultCharset());
		adminCert = X509Certificate.getInstanceFromFile(new File(ica.getFolder(), "admin.cer").getPath());
		manager = new RaAdminManager();
		// The admin service URL carries timeout=10 as a connection property in its path.
		manager.addRaService(IcaStandIn.url(ica, "/timeout=10"));
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		IcaStandIn.stop(ica);
	}

	private static RaCertManagerImpl ra(String unit) {
		RaCertManagerImpl ra = new RaCertManagerImpl();
		ra.addRaService(IcaStandIn.url(ica, ""));
		// In these tests, IcaServer.UNIT puts enrollments in account 1 and APPROVAL_UNIT puts them
		// in account 2, as the request lookups show.
		ra.setAccountHash(IcaServer.ORGANIZATION, unit);
		return ra;
	}

	/** The user's only request, found the way an administrator pages through an account. */
	private static CertInfo request(int accountId, String name) throws Exception {
		UserInfo query = new UserInfo();
		query.setUserName(name);
		// The query asks for page 1 with 10 rows, filtered by user name. Asserting a total of 1
		// means a name must not repeat within an account.
		QueryResult found = manager.raQueryCerts(accountId, 1, query, 1, 10, "UserCertQueryAll", "USER_ID", "USER_TOTAL");
		assertEquals(1, found.getTotal());
		return (CertInfo) found.getResults().get(0);
	}

	@Test
	public void loginAnswersForTheAdministrator() throws Exception {
		RaAdminLoginResult login = manager.raAdminLogin(adminCert);
		assertTrue(login.isSuccess());
		// Login echoes the admin certificate's ICA serial and its account's org unit. The signer
		// certificate is not an administrator's, so both login and suspend with it give A103.
		assertEquals(adminCert.getICASerialNumber(), login.getAdminCertSerialNumber());
		assertEquals(IcaServer.UNIT, login.getAccountOrgUnit());

		X509Certificate signer = X509Certificate.getInstanceFromFile(new File(ica.getFolder(), "signer.cer").getPath());
		assertEquals("A103", manager.raAdminLogin(signer).getHexCode());
		assertEquals("A103", manager.raAdminSuspend(signer, "01").getHexCode());
	}

	@Test
	public void enrollUserIssuesInTheAdministratorsAccount() throws Exception {
		KeyPair key = keyPair();
		AdminEnrollResult single = manager.raAdminEnrollUser(adminCert, user("kim", key));
		assertTrue(single.isSuccess());
		assertEquals(key.getPublic(), cert(single.getCertSignBuf()).getPublicKey());
		// The serial returned by enrollment must match the serial the account query lists.
		assertEquals(single.getCertSerialNumber(), request(1, "kim").getCertSerialNumber());

		AdminEnrollResult dual = manager.raAdminEnrollDoubleUser(adminCert, user("lee", keyPair()));
		assertTrue(dual.isSuccess());
		assertEquals("DOUBLE", request(1, "lee").getCertType());
		java.security.cert.X509Certificate encryption = cert(dual.getCertKmcRep1());
		// The encryption certificate has the same subject as the signing certificate but a
		// different public key, and a second KMC part is also returned.
		assertEquals(cert(dual.getCertSignBuf()).getSubjectX500Principal(), encryption.getSubjectX500Principal());
		assertFalse(encryption.getPublicKey().equals(cert(dual.getCertSignBuf()).getPublicKey()));
		assertNotNull(dual.getCertKmcRep2());
	}

	@Test
	public void approveAndRejectDecideWaitingRequests() throws Exception {
		RaCertManagerImpl ra = ra(IcaServer.APPROVAL_UNIT);
		// In the approval unit, enrollment answers A115, and pickup by PIN also answers A115 while
		// the entry is still UNAPPROVED.
		assertEquals("A115", ra.enrollCert(user("mia", keyPair())).getHexCode());
		CertInfo waiting = request(2, "mia");
		assertEquals("UNAPPROVED", waiting.getCertStatus());
		assertEquals("A115", ra.pickupCert(waiting.getCertPin()).getHexCode());
		assertTrue(manager.raAdminApprove(adminCert, waiting.getCertId(), 30).isSuccess());
		// A second decision on the same request gives A104. The approval value of 30 sets the
		// validity, so the issued certificate spans exactly 30 × 86400000 ms.
		assertEquals("A104", manager.raAdminApprove(adminCert, waiting.getCertId(), 0).getHexCode());
		java.security.cert.X509Certificate issued = cert(ra.pickupCert(waiting.getCertPin()).getCertSignBuf());
		assertEquals(30L * 86400000L, issued.getNotAfter().getTime() - issued.getNotBefore().getTime());

		assertEquals("A115", ra.enrollCert(user("ned", keyPair())).getHexCode());
		CertInfo rejected = request(2, "ned");
		assertTrue(manager.raAdminReject(adminCert, rejected.getCertId()).isSuccess());
		// A rejected request cannot be picked up and gives A104, and rejecting the unknown cert id
		// 9999 gives A102.
		assertEquals("A104", ra.pickupCert(rejected.getCertPin()).getHexCode());
		assertEquals("A102", manager.raAdminReject(adminCert, 9999).getHexCode());
	}

	@Test
	public void revokeSuspendAndResumeChangeTheStatus() throws Exception {
		String serial = manager.raAdminEnrollUser(adminCert, user("olga", keyPair())).getCertSerialNumber();
		assertTrue(manager.raAdminSuspend(adminCert, serial).isSuccess());
		assertEquals("SUSPENDED", request(1, "olga").getCertStatus());
		// Resume gets the serial in lower case and still succeeds, so serial matching ignores
		// case; a second resume gives A104.
		assertTrue(manager.raAdminResume(adminCert, serial.toLowerCase()).isSuccess());
		assertEquals("A104", manager.raAdminResume(adminCert, serial).getHexCode());
		assertTrue(manager.raAdminRevoke(adminCert, serial, "Superseded").isSuccess());
		assertEquals("REVOKED", request(1, "olga").getCertStatus());

		Properties unknown = new Properties();
		// An unknown operation name gives A001, and a null revoke reason gives A002.
		assertEquals("A001", manager.raAdminOperation(adminCert, "AdminUnknown", unknown).getHexCode());
		assertEquals("A002", manager.raAdminRevoke(adminCert, serial, null).getHexCode());
	}

	@Test
	public void queriesByTemplate() throws Exception {
		UserInfo paul = user("paul", keyPair());
		// The passcode set at enrollment is later returned by ra_SelectPassCode with
		// PASSCODE_STATUS USED.
		paul.setPasscode("P-4711");
		ra(IcaServer.UNIT).enrollCert(paul);
		Map passCode = manager.raQueryPassCode("paul", paul.getUserEmail(), "ra_SelectPassCode");
		assertEquals("true", passCode.get("result"));
		assertEquals("P-4711", passCode.get("PASSCODE"));
		assertEquals("USED", passCode.get("PASSCODE_STATUS"));

		CertInfo listed = request(1, "paul");
		CertInfo detail = manager.raQueryCert(1, 1, listed.getUserId(), listed.getCertId(), "ra_UserCertDetail")
				.getResult();
		assertEquals("paul", detail.getUserName());
		assertEquals(paul.getUserEmail(), detail.getUserEmail());
		assertEquals("VALID", detail.getCertStatus());
		// The same lookup with its second argument changed from 1 to 2 gives A103 instead of the
		// detail.
		assertEquals("A103", manager.raQueryCert(1, 2, listed.getUserId(), listed.getCertId(), "ra_UserCertDetail")
				.getHexCode());
	}
}
