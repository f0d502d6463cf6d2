/*
 * STAND-IN for the outside ICA server (RA, RA administration, CA and signing service) that
 * RaConnectionImpl and IcaConnectionImpl talk to; the real server cannot be had here. It reads
 * each request with the serviceframe classes, answers in the request's layout and version, and
 * keeps everything in memory: an RSA CA, two accounts (organization ORGANIZATION, units
 * UNIT, whose requests are issued at once, and APPROVAL_UNIT, whose requests
 * wait for an administrator), one RA administrator of the first account, a signing key, and the
 * certificate records. Values are text in one charset (the platform default, or the system
 * property ica.charset), except SIGNSOURCEDATA/SIGNRETDATA, which are raw bytes.
 * <p>
 * Start: {@code java com.obrenor.icaserver.IcaServer [port [folder]]} (port 5501, folder a new
 * temporary one); the folder receives ca.cer, admin.cer, signer.cer (DER) and admin.p12.
 */
package com.obrenor.icaserver;

import com.obrenor.serviceframe.DataPacket;
import com.obrenor.serviceframe.NVRepository;
import com.obrenor.serviceframe.NameValuePair;
import com.obrenor.util.CertUtils;
import com.obrenor.util.CipherUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class IcaServer implements Runnable {
	public static final String ORGANIZATION = "Obrenor";
	public static final String UNIT = "RA";
	public static final String APPROVAL_UNIT = "RA Approval";
	public static final String P12_PASSWORD = "123456";

	/** Reply codes (16-bit, sent sign-extended). */
	public static final int UNKNOWN_OPERATION = 0xA001, MISSING = 0xA002, BAD_VALUE = 0xA003,
			UNKNOWN_ACCOUNT = 0xA101, NOT_FOUND = 0xA102, UNKNOWN_ADMIN = 0xA103, WRONG_STATE = 0xA104,
			MISMATCH = 0xA105, AWAITING_APPROVAL = 0xA115, ALREADY_ISSUED = 0xA119;

	private static final String ACCOUNT_HASH_OID = "1.2.156.112535.1.2.1";
	private static final String SIG_ALG = "SHA256WithRSAEncryption";
	private static final String[] SERIAL_FIELDS = { "CERT_SERIALNUMBER", "ORIG_CERT_SERIALNUMBER",
			"ICA_ADMIN_CERT_SERIALNUMBER", "SIGNCERTSERIAL" };
	private static final String[] REASONS = { "unspecified", "keycompromise", "cacompromise",
			"affiliationchanged", "superseded", "cessationofoperation", "certificatehold" };

	private final ServerSocket server;
	private final File folder;
	private final Charset charset;
	private final SecureRandom random = new SecureRandom();
	private final X509Name caName = name("CN", "Obrenor Test CA", "OU", "ICA", "O", ORGANIZATION, "C", "CN");
	private final KeyPair caKey;
	private final X509Certificate caCert;
	private final X509Certificate adminCert;
	private final PrivateKey signKey;
	private final X509Certificate signCert;
	private final List<Map<String, String>> accounts = new ArrayList<Map<String, String>>();
	private final Map<String, String> admin = new LinkedHashMap<String, String>();
	private final List<Map<String, String>> records = new ArrayList<Map<String, String>>();
	private int crlNumber = 0;

	/** A reply code other than success. */
	static class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Fault(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * Makes the CA, accounts, administrator and signer, writes their files into folder and binds
	 * the port (0: a free one); {@link #start} or {@link #run} then serves.
	 */
	public IcaServer(int port, File folder, Charset charset) throws Exception {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		this.folder = folder;
		this.charset = charset;
		caKey = keyPair();
		caCert = certificate(caName, caKey.getPublic(), caKey.getPrivate(), 3650, true, KeyUsage.keyCertSign
				| KeyUsage.cRLSign, null);
		accounts.add(account(1, UNIT, "0"));
		accounts.add(account(2, APPROVAL_UNIT, "1"));
		Map<String, String> adminAccount = accounts.get(0);
		KeyPair adminKey = keyPair();
		adminCert = certificate(name("CN", "RA Admin", "OU", UNIT, "O", ORGANIZATION, "C", "CN", "E", "raadmin@obrenor.test"),
				adminKey.getPublic(), caKey.getPrivate(), 730, false, KeyUsage.digitalSignature,
				adminAccount.get("ACCOUNT_HASH"));
		admin.put("ADMIN_ID", "1");
		admin.put("ADMIN_CERT_SERIALNUMBER", serial(adminCert));
		admin.put("ADMIN_STATUS", "VALID");
		admin.put("ADMIN_SECURITY", "1");
		admin.put("ADMIN_NAME", "RA Admin");
		admin.put("ADMIN_EMAIL", "raadmin@obrenor.test");
		admin.put("ADMIN_CERT", b64(adminCert.getEncoded()));
		admin.put("ADMIN_SUBJECT", com.obrenor.cert.X509Certificate.getInstance(adminCert).getICASubjectDNString());
		KeyPair signPair = keyPair();
		signKey = signPair.getPrivate();
		signCert = certificate(name("CN", "Sign Server", "OU", "Sign", "O", ORGANIZATION, "C", "CN"),
				signPair.getPublic(), caKey.getPrivate(), 730, false, KeyUsage.digitalSignature
						| KeyUsage.nonRepudiation, null);

		folder.mkdirs();
		write("ca.cer", caCert.getEncoded());
		write("admin.cer", adminCert.getEncoded());
		write("signer.cer", signCert.getEncoded());
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setKeyEntry("admin", adminKey.getPrivate(), P12_PASSWORD.toCharArray(),
				new java.security.cert.Certificate[] { adminCert, caCert });
		try (OutputStream out = new FileOutputStream(new File(folder, "admin.p12"))) {
			p12.store(out, P12_PASSWORD.toCharArray());
		}
		server = new ServerSocket(port);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5501;
		File folder = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("ica-server").toFile();
		String charset = System.getProperty("ica.charset");
		IcaServer ica = new IcaServer(port, folder, charset == null ? Charset.defaultCharset() : Charset.forName(charset));
		System.out.println("ICA stand-in on port " + ica.getPort() + ", charset " + ica.charset);
		System.out.println("files in " + folder.getAbsolutePath()
				+ ": ca.cer admin.cer signer.cer admin.p12 (password " + P12_PASSWORD + ")");
		for (Map<String, String> account : ica.accounts) {
			System.out.println("account " + account.get("ACCOUNT_ORGANIZATION") + "/" + account.get("ACCOUNT_ORGUNIT")
					+ " ACCOUNT_HASH=" + account.get("ACCOUNT_HASH")
					+ ("0".equals(account.get("ACCOUNT_MIN_ADMIN")) ? "" : " (requests need approval)"));
		}
		System.out.println("admin serial " + ica.admin.get("ADMIN_CERT_SERIALNUMBER") + ", signer serial "
				+ serial(ica.signCert));
		ica.run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public File getFolder() {
		return folder;
	}

	/** Serves in a daemon thread. */
	public IcaServer start() {
		Thread thread = new Thread(this, "ica-server");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void close() throws IOException {
		server.close();
	}

	/** Accepts connections until closed; each connection may carry several requests. */
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				});
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				in.mark(2);
				int n = in.read();
				int v = in.read();
				if (v < 0) {
					break;
				}
				in.reset();
				// 'N' 'V' opens the versioned layout; a version-2 request starts with its status 0
				answer(DataPacket.getInstance(in, !(n == 'N' && v == 'V'))).serialize(out);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/** Computes the reply to one request, in its layout and version. */
	synchronized DataPacket answer(DataPacket request) {
		Map<String, String> in = new LinkedHashMap<String, String>();
		Map<String, byte[]> raw = new LinkedHashMap<String, byte[]>();
		NVRepository fields = request.getNVRepository();
		for (int i = 0; i < fields.size(); i++) {
			raw.put(fields.elementAt(i).getName(), fields.elementAt(i).getValue());
			in.put(fields.elementAt(i).getName(), new String(fields.elementAt(i).getValue(), charset));
		}
		for (String field : SERIAL_FIELDS) {
			if (in.get(field) != null) {
				in.put(field, CertUtils.getICAValidSerialNumber(in.get(field)));
			}
		}
		if (in.get("ACCOUNT_HASH") != null) {
			in.put("ACCOUNT_HASH", in.get("ACCOUNT_HASH").toUpperCase());
		}
		DataPacket reply = new DataPacket(request.getVersion());
		try {
			reply.setStatus((short) dispatch(in, raw, reply.getNVRepository()));
		} catch (Fault f) {
			reply = new DataPacket(request.getVersion());
			reply.setStatus((short) f.code);
			put(reply.getNVRepository(), "ERROR_MESSAGE", f.getMessage());
		} catch (Exception e) {
			reply = new DataPacket(request.getVersion());
			reply.setStatus((short) BAD_VALUE);
			put(reply.getNVRepository(), "ERROR_MESSAGE", String.valueOf(e));
		}
		return reply;
	}

	private int dispatch(Map<String, String> in, Map<String, byte[]> raw, NVRepository out) throws Exception {
		if ("DATASIGN".equals(in.get("DOOPERATE"))) {
			return sign(in, raw, out);
		}
		String op = in.get("OPERATION");
		if (op == null) {
			return publish(in);
		}
		if (op.startsWith("Admin") || op.equals("OnSiteAdminLogin")) {
			checkAdmin(in);
		}
		if (op.equals("EEEnroll")) {
			return enroll(in, out, true);
		} else if (op.equals("AdminEnrollUser") || op.equals("IssueCert")) {
			return enroll(in, out, false);
		} else if (op.equals("EEPickup")) {
			return pickup(in, out);
		} else if (op.equals("EERenewal")) {
			return renew(in, out, true);
		} else if (op.equals("RenewalCert")) {
			return renew(in, out, false);
		} else if (op.equals("EERevoke") || op.equals("AdminRevoke") || op.equals("RevokeCert")) {
			return revoke(in, out);
		} else if (op.equals("AdminSuspend")) {
			return suspend(in, out, "VALID", "SUSPENDED");
		} else if (op.equals("AdminResume")) {
			return suspend(in, out, "SUSPENDED", "VALID");
		} else if (op.equals("AdminApprove")) {
			return decide(in, "APPROVED", "CERT_APPROVE_DATE");
		} else if (op.equals("AdminReject")) {
			return decide(in, "REJECTED", "CERT_REJECT_DATE");
		} else if (op.equals("Query")) {
			return query(in, out);
		} else if (op.equals("EEDownloadCA")) {
			return downloadCA(in, out);
		} else if (op.equals("EEDownloadCRL")) {
			return downloadCRL(in, out);
		} else if (op.equals("OnSiteAdminLogin")) {
			put(out, admin);
			put(out, accounts.get(0));
			put(out, "FEATURE_PASSCODE", "YES");
			put(out, "FEATURE_KMC", "YES");
			put(out, "FEATURE_AUTO_ADMIN", "NO");
			put(out, "SQL_RECORDS_INDEX", "0");
			put(out, "SQL_RECORDS_COUNT", "1");
			return 0;
		}
		throw new Fault(UNKNOWN_OPERATION, "unknown OPERATION " + op);
	}

	// ---- operations ----

	private int enroll(Map<String, String> in, NVRepository out, boolean endEntity) throws Exception {
		Map<String, String> account = account(in, true);
		need(in, "USER_NAME");
		need(in, "USER_EMAIL");
		boolean download = "DOWNLOAD".equals(in.get("KEYMODE"));
		PKCS10CertificationRequest request = download ? null : request(need(in, "CERT_REQ_BUF"));
		if (request != null) {
			String keyHash = md5(request.getPublicKey("BC").getEncoded());
			for (Map<String, String> r : records) {
				if (keyHash.equals(r.get("CERT_REQ_PUBLICKEY_HASH_MD5"))) {
					put(out, r);
					return ALREADY_ISSUED;
				}
			}
		}
		Map<String, String> r = new LinkedHashMap<String, String>();
		for (String field : in.keySet()) {
			if (field.startsWith("USER_") && !field.equals("USER_ID")) {
				r.put(field, in.get(field));
			}
		}
		copy(in, r, "CERT_REQ_BUF", "CERT_REQ_CHALLENGE", "CERT_REQ_COMMENT", "CERT_REQ_OVERRIDE_VALIDITY",
				"CERT_KMC_REQ2", "PASSCODE", "KEYMODE");
		String userId = String.valueOf(records.size() + 1);
		for (Map<String, String> other : records) {
			if (other.get("USER_NAME").equals(in.get("USER_NAME")) && other.get("USER_EMAIL").equals(in.get("USER_EMAIL"))
					&& other.get("ACCOUNT_ID").equals(account.get("ACCOUNT_ID"))) {
				userId = other.get("USER_ID");
			}
		}
		r.put("USER_ID", userId);
		return open(r, account, request, out, endEntity);
	}

	/** Adds a new request record; issues it now unless it waits for approval or pickup. */
	private int open(Map<String, String> r, Map<String, String> account, PKCS10CertificationRequest request,
			NVRepository out, boolean endEntityEnroll) throws Exception {
		r.put("CERT_ID", String.valueOf(records.size() + 1));
		r.put("ACCOUNT_ID", account.get("ACCOUNT_ID"));
		r.put("ACCOUNT_HASH", account.get("ACCOUNT_HASH"));
		r.put("CERT_PIN", String.format("%08d", random.nextInt(100000000)));
		r.put("CERT_REQ_DATE", now());
		r.put("CERT_REQ_BUF_TYPE", "PKCS10");
		if (r.get("PASSCODE") != null) {
			r.put("PASSCODE_ID", r.get("CERT_ID"));
			r.put("PASSCODE_STATUS", "UNUSED");
		}
		records.add(r);
		boolean approval = endEntityEnroll && !"0".equals(account.get("ACCOUNT_MIN_ADMIN"));
		if (approval || request == null) {
			r.put("CERT_STATUS", approval ? "UNAPPROVED" : "APPROVED");
			put(out, "CERT_ID", r.get("CERT_ID"));
			return AWAITING_APPROVAL;
		}
		issue(r, request);
		put(out, r);
		return 0;
	}

	private int pickup(Map<String, String> in, NVRepository out) throws Exception {
		Map<String, String> account = account(in, true);
		Map<String, String> r = find("CERT_PIN", need(in, "CERT_PIN"));
		if (r == null || !r.get("ACCOUNT_HASH").equals(account.get("ACCOUNT_HASH"))) {
			throw new Fault(NOT_FOUND, "no request with this CERT_PIN");
		}
		if (r.get("CERT_PICKUP_DATE") != null) {
			put(out, r);
			return ALREADY_ISSUED;
		}
		if ("UNAPPROVED".equals(r.get("CERT_STATUS"))) {
			return AWAITING_APPROVAL;
		}
		if (!"APPROVED".equals(r.get("CERT_STATUS"))) {
			throw new Fault(WRONG_STATE, "request is " + r.get("CERT_STATUS"));
		}
		if (in.get("CERT_REQ_BUF") != null) {
			if (!eq(in.get("CERT_REQ_CHALLENGE"), r.get("CERT_REQ_CHALLENGE"))) {
				throw new Fault(MISMATCH, "CERT_REQ_CHALLENGE differs");
			}
			r.put("CERT_REQ_BUF", in.get("CERT_REQ_BUF"));
		}
		issue(r, request(need(r, "CERT_REQ_BUF")));
		put(out, r);
		return 0;
	}

	private int renew(Map<String, String> in, NVRepository out, boolean endEntity) throws Exception {
		Map<String, String> account = account(in, true);
		Map<String, String> old = certificate(in, "ORIG_CERT_SERIALNUMBER", account);
		if (!"VALID".equals(old.get("CERT_STATUS"))) {
			throw new Fault(WRONG_STATE, "certificate is " + old.get("CERT_STATUS"));
		}
		if (!Arrays.equals(b64(need(in, "ORIG_CERT")), b64(old.get("CERT_SIGN_BUF")))) {
			throw new Fault(MISMATCH, "ORIG_CERT is not the certificate of ORIG_CERT_SERIALNUMBER");
		}
		if ("PASSCODE".equals(in.get("RENEWMODE")) && !eq(in.get("PASSCODE"), old.get("PASSCODE"))
				|| in.get("CERT_REQ_CHALLENGE_OLD") != null
				&& !eq(in.get("CERT_REQ_CHALLENGE_OLD"), old.get("CERT_REQ_CHALLENGE"))) {
			throw new Fault(MISMATCH, "PASSCODE or CERT_REQ_CHALLENGE_OLD differs");
		}
		PKCS10CertificationRequest request = request(need(in, "CERT_REQ_BUF"));
		Map<String, String> r = new LinkedHashMap<String, String>();
		for (String field : old.keySet()) {
			if (field.startsWith("USER_")) {
				r.put(field, old.get(field));
			}
		}
		copy(old, r, "CERT_REQ_CHALLENGE", "PASSCODE", "CERT_KMC_REQ2");
		copy(in, r, "CERT_REQ_BUF", "CERT_REQ_CHALLENGE", "CERT_REQ_COMMENT", "CERT_REQ_OVERRIDE_VALIDITY",
				"PKCSINFORMATION");
		r.put("CERT_RENEWAL_PREV_ID", old.get("CERT_ID"));
		old.put("CERT_RENEWAL_NEXT_ID", String.valueOf(records.size() + 1));
		old.put("CERT_RENEWAL_DATE", now());
		return open(r, account, request, out, endEntity);
	}

	private int revoke(Map<String, String> in, NVRepository out) throws Exception {
		Map<String, String> r = certificate(in, "CERT_SERIALNUMBER", account(in, false));
		if (in.containsKey("CERT_REQ_CHALLENGE") && !eq(in.get("CERT_REQ_CHALLENGE"), r.get("CERT_REQ_CHALLENGE"))) {
			throw new Fault(MISMATCH, "CERT_REQ_CHALLENGE differs");
		}
		if (!"VALID".equals(r.get("CERT_STATUS")) && !"SUSPENDED".equals(r.get("CERT_STATUS"))) {
			throw new Fault(WRONG_STATE, "certificate is " + r.get("CERT_STATUS"));
		}
		r.put("CERT_STATUS", "REVOKED");
		r.put("CERT_REVOKE_DATE", now());
		r.put("CERT_REVOKE_REASON", in.get("CERT_REVOKE_REASON") == null ? "Unspecified" : in.get("CERT_REVOKE_REASON"));
		put(out, "CERT_SERIALNUMBER", r.get("CERT_SERIALNUMBER"));
		put(out, "CERT_REVOKE_DATE", r.get("CERT_REVOKE_DATE"));
		put(out, "CERT_REVOKE_REASON", r.get("CERT_REVOKE_REASON"));
		return 0;
	}

	private int suspend(Map<String, String> in, NVRepository out, String from, String to) throws Exception {
		Map<String, String> r = certificate(in, "CERT_SERIALNUMBER", null);
		if (!from.equals(r.get("CERT_STATUS"))) {
			throw new Fault(WRONG_STATE, "certificate is " + r.get("CERT_STATUS"));
		}
		r.put("CERT_STATUS", to);
		if (to.equals("SUSPENDED")) {
			r.put("CERT_SUSPEND_DATE", now());
		}
		put(out, "CERT_SERIALNUMBER", r.get("CERT_SERIALNUMBER"));
		put(out, "CERT_SUSPEND_DATE", r.get("CERT_SUSPEND_DATE"));
		return 0;
	}

	private int decide(Map<String, String> in, String status, String dateField) throws Fault {
		Map<String, String> r = find("CERT_ID", need(in, "CERT_ID"));
		if (r == null) {
			throw new Fault(NOT_FOUND, "no request with this CERT_ID");
		}
		if (!"UNAPPROVED".equals(r.get("CERT_STATUS"))) {
			throw new Fault(WRONG_STATE, "request is " + r.get("CERT_STATUS"));
		}
		r.put("CERT_STATUS", status);
		r.put(dateField, now());
		r.put("CERT_APPROVE_ADMIN1", admin.get("ADMIN_ID"));
		copy(in, r, "CERT_REQ_OVERRIDE_VALIDITY");
		return 0;
	}

	/**
	 * ra_SelectAdminByOOU finds the administrator of an account; every other template selects the
	 * records whose USER_*, CERT_*, ACCOUNT_* and PASSCODE* fields equal those sent. With
	 * NEXT_RESULT_TAG and TOTAL_TAG the reply pages the records (SQL_RECORDS_INDEX,
	 * SQL_WANTTOGET_RECORDS or SQL_RECORDS_ALL=YES), each opened by NEXT_RESULT_TAG and closed by
	 * TOTAL_TAG carrying the number of matches; otherwise it holds the first match
	 * (caCheckCertAccount: only its ids).
	 */
	private int query(Map<String, String> in, NVRepository out) throws Fault {
		String template = need(in, "SQL_TEMPLATE_FILENAME");
		Map<String, String> account = account(in, false);
		if (in.get("ADMIN_ID") != null && !in.get("ADMIN_ID").equals(admin.get("ADMIN_ID"))) {
			throw new Fault(UNKNOWN_ADMIN, "unknown ADMIN_ID");
		}
		if (template.equals("ra_SelectAdminByOOU")) {
			Map<String, String> adminAccount = accounts.get(0);
			boolean his = account != null ? account == adminAccount
					: adminAccount.get("ACCOUNT_ORGANIZATION").equals(in.get("ADMIN_ORGANIZATION"))
							&& adminAccount.get("ACCOUNT_ORGUNIT").equals(in.get("ADMIN_ORGUNIT"));
			if (!his || in.get("ADMIN_STATUS") != null && !in.get("ADMIN_STATUS").equals(admin.get("ADMIN_STATUS"))) {
				throw new Fault(UNKNOWN_ADMIN, "no such administrator");
			}
			put(out, "SQL_RECORDS_COUNT", "1");
			put(out, admin);
			return 0;
		}
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : records) {
			boolean match = true;
			for (String field : in.keySet()) {
				if ((field.startsWith("USER_") || field.startsWith("CERT_") || field.startsWith("ACCOUNT_") || field
						.startsWith("PASSCODE")) && !in.get(field).equals(r.get(field))) {
					match = false;
				}
			}
			if (match) {
				found.add(r);
			}
		}
		put(out, "SQL_RECORDS_COUNT", String.valueOf(found.size()));
		String next = in.get("NEXT_RESULT_TAG");
		String total = in.get("TOTAL_TAG");
		if (next != null && total != null) {
			int index = number(in.get("SQL_RECORDS_INDEX"), 0);
			int end = "YES".equals(in.get("SQL_RECORDS_ALL")) ? found.size() : index
					+ number(in.get("SQL_WANTTOGET_RECORDS"), found.size());
			put(out, "SQL_RECORDS_INDEX", String.valueOf(index));
			for (int i = index; i < Math.min(end, found.size()); i++) {
				Map<String, String> r = found.get(i);
				put(out, next, r.get(next) == null ? "" : r.get(next));
				for (Map.Entry<String, String> e : record(r).entrySet()) {
					if (!e.getKey().equals(next) && !e.getKey().equals(total)) {
						put(out, e.getKey(), e.getValue());
					}
				}
				put(out, total, String.valueOf(found.size()));
			}
		} else if (!found.isEmpty()) {
			Map<String, String> r = found.get(0);
			if (template.equals("caCheckCertAccount")) {
				put(out, "USER_ID", r.get("USER_ID"));
				put(out, "CERT_ID", r.get("CERT_ID"));
			} else {
				put(out, r);
			}
		}
		return 0;
	}

	private int downloadCA(Map<String, String> in, NVRepository out) throws Exception {
		account(in, false);
		put(out, "CA_CERT_BUF", b64(caCert.getEncoded()));
		put(out, "CA_CERT_BUF_P7", p7(caCert));
		put(out, "CA_NAME", "Obrenor Test CA");
		put(out, "CA_ORGANIZATION", ORGANIZATION);
		put(out, "CA_ORGUNIT", "ICA");
		put(out, "CA_SERIALNUMBER", serial(caCert));
		put(out, "CA_NOT_BEFORE", format(caCert.getNotBefore()));
		put(out, "CA_NOT_AFTER", format(caCert.getNotAfter()));
		put(out, "CA_ISSUER_DN", CertUtils.getX509NameString(caCert.getIssuerX500Principal()));
		put(out, "CA_ISSUER_HASH_MD5", md5(caCert.getIssuerX500Principal().getEncoded()));
		put(out, "CA_SUBJECT_HASH_MD5", md5(caCert.getSubjectX500Principal().getEncoded()));
		put(out, "CA_SUBJECT_HASH_SHA1", hex("SHA-1", caCert.getSubjectX500Principal().getEncoded()));
		return 0;
	}

	/** A CRL signed by the CA listing revoked (their reason) and suspended (certificateHold) serials. */
	private int downloadCRL(Map<String, String> in, NVRepository out) throws Exception {
		account(in, false);
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		generator.setIssuerDN(caName);
		Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
		generator.setThisUpdate(now);
		generator.setNextUpdate(new Date(now.getTime() + 86400000L));
		generator.setSignatureAlgorithm(SIG_ALG);
		int last = 0;
		for (Map<String, String> r : records) {
			if ("REVOKED".equals(r.get("CERT_STATUS")) || "SUSPENDED".equals(r.get("CERT_STATUS"))) {
				boolean hold = "SUSPENDED".equals(r.get("CERT_STATUS"));
				String reason = hold ? "certificatehold" : r.get("CERT_REVOKE_REASON").replace(" ", "").toLowerCase();
				generator.addCRLEntry(new BigInteger(r.get("CERT_SERIALNUMBER"), 16),
						parse(r.get(hold ? "CERT_SUSPEND_DATE" : "CERT_REVOKE_DATE")),
						Math.max(0, Arrays.asList(REASONS).indexOf(reason)));
				last = Math.max(last, Integer.parseInt(r.get("CERT_ID")));
			}
		}
		generator.addExtension(X509Extensions.CRLNumber, false, new CRLNumber(BigInteger.valueOf(++crlNumber)));
		X509CRL crl = generator.generate(caKey.getPrivate(), "BC");
		put(out, "CRL_BUF", b64(crl.getEncoded()));
		put(out, "CA_NAME", "Obrenor Test CA");
		put(out, "CA_SERIALNUMBER", serial(caCert));
		put(out, "CRL_LASTUPDATE", format(crl.getThisUpdate()));
		put(out, "CRL_NEXTUPDATE", format(crl.getNextUpdate()));
		put(out, "CRL_VERSION", String.valueOf(crlNumber));
		put(out, "REVOKE_ID_END", String.valueOf(last));
		return 0;
	}

	/** Signs SIGNSOURCEDATA with the signer's key; SIGNALG is a digest name (SHA1) or a full name. */
	private int sign(Map<String, String> in, Map<String, byte[]> raw, NVRepository out) throws Exception {
		if (!serial(signCert).equals(need(in, "SIGNCERTSERIAL"))) {
			throw new Fault(NOT_FOUND, "no signing key for SIGNCERTSERIAL");
		}
		String keyHash = in.get("SIGNCERTPUBKEYMD5HASH");
		if (keyHash != null && !keyHash.equalsIgnoreCase(md5(signCert.getPublicKey().getEncoded()))) {
			throw new Fault(MISMATCH, "SIGNCERTPUBKEYMD5HASH differs");
		}
		need(in, "SIGNSOURCEDATA");
		String alg = in.get("SIGNALG") == null ? "SHA1" : in.get("SIGNALG");
		Signature signature;
		try {
			signature = Signature.getInstance(alg.toUpperCase().contains("WITH") ? alg : alg.replace("-", "")
					+ "withRSA");
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new Fault(BAD_VALUE, "unknown SIGNALG " + alg);
		}
		signature.initSign(signKey);
		signature.update(raw.get("SIGNSOURCEDATA"));
		out.add(new NameValuePair("SIGNRETDATA", signature.sign()));
		return 0;
	}

	/** A request without OPERATION publishes the certificate in CERT_SIGN_BUF (one of this CA's). */
	private int publish(Map<String, String> in) throws Exception {
		X509Certificate cert;
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new java.io.ByteArrayInputStream(b64(need(in, "CERT_SIGN_BUF"))));
			cert.verify(caKey.getPublic());
		} catch (Fault f) {
			throw f;
		} catch (Exception e) {
			throw new Fault(BAD_VALUE, "CERT_SIGN_BUF is no certificate of this CA");
		}
		Map<String, String> r = find("CERT_SERIALNUMBER", serial(cert));
		if (r == null) {
			throw new Fault(NOT_FOUND, "unknown certificate");
		}
		r.put("CERT_PUBLISH_DATE", now());
		return 0;
	}

	// ---- records, accounts, administrator ----

	private void issue(Map<String, String> r, PKCS10CertificationRequest request) throws Exception {
		PublicKey key = request.getPublicKey("BC");
		int days = number(r.get("CERT_REQ_OVERRIDE_VALIDITY"), 365);
		X509Name subject = name("C", r.get("USER_COUNTRY"), "ST", r.get("USER_STATE"), "L", r.get("USER_LOCALITY"),
				"O", or(r.get("USER_ORGANIZATION"), ORGANIZATION), "OU", or(r.get("USER_ORGUNIT"), account(r).get(
						"ACCOUNT_ORGUNIT")), "CN", r.get("USER_NAME"), "E", r.get("USER_EMAIL"));
		X509Certificate cert = certificate(subject, key, caKey.getPrivate(), days, false, KeyUsage.digitalSignature
				| KeyUsage.nonRepudiation, r.get("ACCOUNT_HASH"));
		r.put("CERT_STATUS", "VALID");
		r.put("CERT_SERIALNUMBER", serial(cert));
		r.put("CERT_SIGN_BUF", b64(cert.getEncoded()));
		r.put("CERT_SIGN_BUF_P7", p7(cert));
		r.put("CERT_SIGN_DATE", now());
		r.put("CERT_PICKUP_DATE", now());
		if (r.get("CERT_APPROVE_DATE") == null) {
			r.put("CERT_APPROVE_DATE", now());
		}
		r.put("CERT_NOTBEFORE", format(cert.getNotBefore()));
		r.put("CERT_NOTAFTER", format(cert.getNotAfter()));
		r.put("CERT_SUBJECT_DN", CertUtils.getX509NameString(cert.getSubjectX500Principal()));
		r.put("CERT_ISSUER_DN", CertUtils.getX509NameString(cert.getIssuerX500Principal()));
		r.put("CERT_SUBJECT_HASH_MD5", md5(cert.getSubjectX500Principal().getEncoded()));
		r.put("CERT_ISSUER_HASH_MD5", md5(cert.getIssuerX500Principal().getEncoded()));
		r.put("CERT_SUBJECT_HASH_SHA1", hex("SHA-1", cert.getSubjectX500Principal().getEncoded()));
		r.put("CERT_ISSUER_HASH_SHA1", hex("SHA-1", cert.getIssuerX500Principal().getEncoded()));
		r.put("CERT_REQ_PUBLICKEY", b64(key.getEncoded()));
		r.put("CERT_REQ_PUBLICKEY_HASH_MD5", md5(key.getEncoded()));
		r.put("CERT_TYPE", r.get("CERT_KMC_REQ2") == null ? "SINGLE" : "DOUBLE");
		if (r.get("PASSCODE") != null) {
			r.put("PASSCODE_STATUS", "USED");
		}
		if (r.get("CERT_KMC_REQ2") != null) {
			// double certificate: an encryption key made here, its certificate, and its PKCS#8
			// private key in a CMS envelope for the requester's key
			KeyPair encryption = keyPair();
			r.put("CERT_KMC_REP1", b64(certificate(subject, encryption.getPublic(), caKey.getPrivate(), days, false,
					KeyUsage.keyEncipherment | KeyUsage.dataEncipherment, r.get("ACCOUNT_HASH")).getEncoded()));
			CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
			envelope.addKeyTransRecipient(key, MessageDigest.getInstance("SHA-1").digest(key.getEncoded()));
			r.put("CERT_KMC_REP2", b64(envelope.generate(new CMSProcessableByteArray(encryption.getPrivate()
					.getEncoded()), CMSEnvelopedDataGenerator.AES128_CBC, "BC").getEncoded()));
		}
	}

	/** A record as paged query replies carry it, with the NAME, EMAIL and STATUS columns of the admin templates. */
	private static Map<String, String> record(Map<String, String> r) {
		Map<String, String> fields = new LinkedHashMap<String, String>(r);
		fields.put("NAME", r.get("USER_NAME"));
		fields.put("EMAIL", r.get("USER_EMAIL"));
		fields.put("STATUS", r.get("CERT_STATUS"));
		return fields;
	}

	/** The issued certificate named by a serial field, in the account when one is given. */
	private Map<String, String> certificate(Map<String, String> in, String field, Map<String, String> account)
			throws Fault {
		Map<String, String> r = find("CERT_SERIALNUMBER", need(in, field));
		if (r == null || account != null && !account.get("ACCOUNT_HASH").equals(r.get("ACCOUNT_HASH"))) {
			throw new Fault(NOT_FOUND, "unknown " + field);
		}
		return r;
	}

	private Map<String, String> find(String field, String value) {
		for (Map<String, String> r : records) {
			if (value.equals(r.get(field))) {
				return r;
			}
		}
		return null;
	}

	private Map<String, String> account(Map<String, String> in, boolean required) throws Fault {
		String hash = in.get("ACCOUNT_HASH");
		if (hash == null) {
			if (required) {
				throw new Fault(MISSING, "ACCOUNT_HASH missing");
			}
			return null;
		}
		for (Map<String, String> account : accounts) {
			if (account.get("ACCOUNT_HASH").equals(hash)) {
				return account;
			}
		}
		throw new Fault(UNKNOWN_ACCOUNT, "unknown ACCOUNT_HASH " + hash);
	}

	private static Map<String, String> account(int id, String unit, String minAdmin) {
		Map<String, String> account = new LinkedHashMap<String, String>();
		account.put("ACCOUNT_ID", String.valueOf(id));
		account.put("ACCOUNT_HASH", CipherUtils.md5(ORGANIZATION + unit).toUpperCase());
		account.put("ACCOUNT_ORGANIZATION", ORGANIZATION);
		account.put("ACCOUNT_ORGUNIT", unit);
		account.put("ACCOUNT_MIN_ADMIN", minAdmin);
		account.put("ACCOUNT_TYPE", "RA");
		account.put("ACCOUNT_STATUS", "VALID");
		return account;
	}

	/** The administrator's serial (and subject, when sent) must be the known one. */
	private void checkAdmin(Map<String, String> in) throws Fault {
		if (!admin.get("ADMIN_CERT_SERIALNUMBER").equals(in.get("ICA_ADMIN_CERT_SERIALNUMBER"))
				|| in.get("ICA_ADMIN_SUBJECT") != null && !in.get("ICA_ADMIN_SUBJECT").equals(admin.get("ADMIN_SUBJECT"))
				|| in.get("ADMIN_TYPE") != null && !"RA".equals(in.get("ADMIN_TYPE"))) {
			throw new Fault(UNKNOWN_ADMIN, "unknown administrator");
		}
	}

	// ---- helpers ----

	private KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, random);
		return generator.generateKeyPair();
	}

	private X509Certificate certificate(X509Name subject, PublicKey key, PrivateKey issuerKey, int days, boolean ca,
			int usage, String accountHash) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(new BigInteger(63, random).add(BigInteger.ONE));
		generator.setIssuerDN(caName);
		generator.setSubjectDN(subject);
		Date from = new Date(System.currentTimeMillis() / 1000 * 1000);
		generator.setNotBefore(from);
		generator.setNotAfter(new Date(from.getTime() + days * 86400000L));
		generator.setPublicKey(key);
		generator.setSignatureAlgorithm(SIG_ALG);
		generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
		generator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(usage));
		if (accountHash != null) {
			generator.addExtension(new DERObjectIdentifier(ACCOUNT_HASH_OID), false, new DERUTF8String(accountHash));
		}
		return generator.generate(issuerKey, "BC");
	}

	/** A DN from (type, value) pairs, skipping absent values. */
	private static X509Name name(String... pairs) {
		Vector<Object> oids = new Vector<Object>();
		Vector<Object> values = new Vector<Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null && !pairs[i + 1].isEmpty()) {
				oids.add(X509Name.DefaultLookUp.get(pairs[i].toLowerCase()));
				values.add(pairs[i + 1]);
			}
		}
		return new X509Name(oids, values);
	}

	private PKCS10CertificationRequest request(String base64) throws Fault {
		try {
			PKCS10CertificationRequest request = new PKCS10CertificationRequest(b64(base64));
			if (request.verify("BC")) {
				return request;
			}
		} catch (Exception e) {
			// reported below
		}
		throw new Fault(BAD_VALUE, "CERT_REQ_BUF is no valid PKCS#10 request");
	}

	private Map<String, String> account(Map<String, String> record) {
		for (Map<String, String> account : accounts) {
			if (account.get("ACCOUNT_ID").equals(record.get("ACCOUNT_ID"))) {
				return account;
			}
		}
		return accounts.get(0);
	}

	private static String need(Map<String, String> in, String field) throws Fault {
		if (in.get(field) == null || in.get(field).isEmpty()) {
			throw new Fault(MISSING, field + " missing");
		}
		return in.get(field);
	}

	private static void copy(Map<String, String> from, Map<String, String> to, String... fields) {
		for (String field : fields) {
			if (from.get(field) != null) {
				to.put(field, from.get(field));
			}
		}
	}

	private void put(NVRepository out, Map<String, String> fields) {
		for (Map.Entry<String, String> e : fields.entrySet()) {
			put(out, e.getKey(), e.getValue());
		}
	}

	private void put(NVRepository out, String name, String value) {
		out.add(new NameValuePair(name, value.getBytes(charset)));
	}

	private void write(String file, byte[] content) throws IOException {
		Files.write(new File(folder, file).toPath(), content);
	}

	private static String serial(X509Certificate cert) {
		return CertUtils.getICAValidSerialNumber(cert.getSerialNumber().toString(16));
	}

	private String p7(X509Certificate cert) throws Exception {
		List<X509Certificate> chain = cert == caCert ? Arrays.asList(caCert) : Arrays.asList(cert, caCert);
		return b64(CertificateFactory.getInstance("X.509").generateCertPath(chain).getEncoded("PKCS7"));
	}

	private static String md5(byte[] data) throws Exception {
		return hex("MD5", data);
	}

	private static String hex(String digest, byte[] data) throws Exception {
		return String.format("%0" + (MessageDigest.getInstance(digest).getDigestLength() * 2) + "X", new BigInteger(1,
				MessageDigest.getInstance(digest).digest(data)));
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static byte[] b64(String data) {
		return Base64.getMimeDecoder().decode(data);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private static String or(String value, String otherwise) {
		return value == null || value.isEmpty() ? otherwise : value;
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	private static String now() {
		return format(new Date());
	}

	private static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	private static Date parse(String date) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
	}
}
