/*
 * Checks X.509 user certificates in one of two ways: offline against a shared table of supported
 * CAs, each with a CRLContext that supplies the CA certificate and its CRL, or online by posting
 * an OCSP request to a given responder. The static table crlContexts is shared by every method. It
 * is filled from a configuration file through config and init, lazily by the first CRL-based
 * verifyCertificate call if nobody configured it, or entry by entry through the addSupportCA
 * overloads. It is emptied or rebuilt by clear, removeSupportCA and reconfig. Both verify paths
 * return the first failing status constant from CertificateStatus, or VALID.
 */
package com.obrenor.cvm;

import com.obrenor.cert.X509Certificate;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.util.CertUtils;
import com.obrenor.util.FileUtils;
import com.obrenor.util.RegexUtils;
import com.obrenor.util.SystemUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.util.encoders.Base64;

/**
 * Every member is static, so all callers in one JVM share a single set of supported CAs; the
 * status constants returned by the verify methods come from the implemented CertificateStatus
 * interface.
 */
public class CVM implements CertificateStatus {
	private static Log log = LogFactory.getLog("OBRENOR-CVM");

	/**
	 * Maps a CA subject DN string to its CRLContext; it stays null until init or an addSupportCA
	 * call creates it, and config and verifyCertificate use that null to tell whether
	 * initialization has happened yet.
	 */
	private static Hashtable crlContexts = null;

	/**
	 * File name appended to the directory derived from the classpath root when verifyCertificate
	 * has to initialize itself.
	 */
	private static String DEFAULT_CONFIG_FILE_NAME = "cvm.xml";

	/**
	 * Path read by init; verifyCertificate fills it with the default path only when it is still
	 * null.
	 */
	private static String configFileName = null;

	/**
	 * OCSP签名所用的提供者
	 */
	private static String OCSP_PROVIDER = "BC";

	/**
	 * 配置
	 * 
	 * @param fileName
	 *            配置文件名称
	 */
	public static void config(String fileName) {
		// Acts only once: if the table already exists, the new file name is merely logged and
		// ignored, so reconfig is the way to load a different file.
		if (null != crlContexts) {
			log.debug("CVM已经初始化。" + configFileName);
		} else {
			configFileName = fileName;
			init();
		}
	}

	/**
	 * Expects the table to exist already; each old context's timed CRL download is cancelled
	 * before the table is dropped so the old contexts' scheduled tasks stop.
	 */
	public static void reconfig(String fileName) {
		log.debug("读取配置文件，重新初始化CVM。");
		Enumeration e = crlContexts.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			CRLContext cRLContext = (CRLContext) crlContexts.get(key);
			// 取消已经启动定时下载CRL任务
			cRLContext.cancelTimingDownload();
		}
		// Resetting to null is what lets config pass its guard and run init again with the new
		// file name.
		crlContexts = null;
		config(fileName);
	}

	/**
	 * 获取支持的CA列表
	 * 
	 * @return 支持CA列表
	 */
	public static Hashtable getCRLContexts() {
		// Returns the live table itself, or null before initialization, so changes made by a
		// caller affect later verifications.
		return crlContexts;
	}

	/**
	 * 清空支持的CA列表
	 */
	public static synchronized void clear() {
		// Empties the table but keeps the object, so verifyCertificate does not reinitialize and
		// reports UNKNOWN_ISSUER for every certificate until CAs are added again.
		if (null == crlContexts) {
			return;
		}
		crlContexts.clear();
	}

	/**
	 * 增加CA及与之相关的配置等信息
	 * 
	 * @param cAFileName
	 *            CA证书文件路径
	 * @param cRLURL
	 *            CRL文件下载地址
	 * @param strRetryPolicy
	 *            重试策略
	 * @param notCheckCRL
	 *            是否不对此CA所发证书进行CRL验证，false：需要CRL验证
	 * @param timingDownload
	 *            是否定时下载CRL
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws CertificateException
	 *             解析CA证书文件失败
	 */
	public static synchronized void addSupportCA(String cAFileName,
			String cRLURL, String strRetryPolicy, boolean notCheckCRL,
			boolean timingDownload) throws CertificateException,
			NoSuchProviderException, IOException {
		// A path not ending in .cer, .crt or .pem (ignoring case) is only logged, and the method
		// returns without an exception.
		boolean match = RegexUtils.matchesIgnoreCase(cAFileName,
				".*(.cer|.crt|.pem)$");
		if (!match) {
			log
					.error("(addSupportCA)第一个参数必须是后缀名为.cer或者.crt或者.pem的证书文件的绝对路径！");
			return;
		}
		// The CA file is parsed before the table is touched, so a parse failure throws and leaves
		// the table unchanged.
		X509Certificate cACert = X509Certificate.getInstanceFromFile(cAFileName);
		if (null == crlContexts) {
			crlContexts = new Hashtable<String, CRLContext>();
		}
		// The first registration for a subject DN wins; a later one with the same DN is ignored
		// even if its URL or retry policy differ.
		if (null != crlContexts.get(cACert.getSubjectDNString())) {
			log.info("(addSupportCA)[" + cACert.getSubjectDNString() + "]已存在。");
			return;
		}
		CRLContextConfInfo confInfo = new CRLContextConfInfo();
		// The CRL file is expected beside the CA file, e.g. /ca/root.pem gives /ca/root.crl.
		String cRLFileName = RegexUtils.replaceLastIgnoreCase(cAFileName,
				".cer|.crt|.pem", ".crl");
		confInfo.setCAFilePath(cAFileName);
		confInfo.setCRLFilePath(cRLFileName);
		confInfo.setCRLUrl(cRLURL);
		int[] retryPolicy = null;
		// Comma-separated integers with spaces trimmed, e.g. "5, 10,30" gives {5,10,30}; null or
		// empty leaves the policy null, and a non-numeric entry throws NumberFormatException
		// before anything is stored.
		if (null != strRetryPolicy && !strRetryPolicy.equals("")) {
			String[] arrayRetryPolicy = strRetryPolicy.split(",");
			retryPolicy = new int[arrayRetryPolicy.length];
			for (int j = 0; j < arrayRetryPolicy.length; j++) {
				retryPolicy[j] = Integer.parseInt(arrayRetryPolicy[j].trim());
			}
		}
		confInfo.setRetryPolicy(retryPolicy);
		confInfo.setNotCheckCRL(notCheckCRL);
		confInfo.setTimingDownload(timingDownload);

		CRLContext crlContext = new CRLContext(confInfo);
		// The key comes from the CA certificate the context loaded from its file path, not from
		// cACert parsed above.
		crlContexts.put(crlContext.getCaCert().getSubjectDNString(), crlContext);
		log.debug("CVM.addSupportCA，增加CA["
				+ crlContext.getCaCert().getSubjectDNString() + "]");
	}

	/**
	 * 增加CA及与之相关的配置等信息
	 * 
	 * @param cAFileName
	 *            CA证书文件路径
	 * @param cRLURL
	 *            CRL文件下载地址
	 * @param strRetryPolicy
	 *            重试策略
	 * @param notCheckCRL
	 *            是否不对此CA所发证书进行CRL验证，false：需要CRL验证
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws CertificateException
	 *             解析CA证书文件失败
	 */
	public static synchronized void addSupportCA(String cAFileName,
			String cRLURL, String strRetryPolicy, boolean notCheckCRL)
			throws CertificateException, NoSuchProviderException, IOException {
		// 默认不定时下载CRL
		addSupportCA(cAFileName, cRLURL, strRetryPolicy, notCheckCRL, false);
	}

	/**
	 * 增加CA及与之相关的配置等信息
	 * 
	 * @param cACert
	 *            已解析的CA证书
	 * @param crl
	 *            已解析的CRL
	 * @param cRLURL
	 *            CRL文件下载地址
	 * @param strRetryPolicy
	 *            重试策略
	 * @param notCheckCRL
	 *            是否不对此CA所发证书进行CRL验证，false：需要CRL验证
	 * @param timingDownload
	 *            是否定时下载CRL
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws CertificateException
	 */
	public static synchronized void addSupportCA(X509Certificate cACert,
			X509CRL crl, String cRLURL, String strRetryPolicy,
			boolean notCheckCRL, boolean timingDownload) throws IOException,
			CertificateException, NoSuchProviderException, CRLException {
		// A missing CA certificate is reported as an IOException.
		if (null == cACert) {
			throw new IOException("CACert is null");
		}
		if (null == crlContexts) {
			crlContexts = new Hashtable<String, CRLContext>();
		}
		if (null != crlContexts.get(cACert.getSubjectDNString())) {
			log.info("(addSupportCA)[" + cACert.getSubjectDNString() + "]已存在。");
			return;
		}
		CRLContextConfInfo confInfo = new CRLContextConfInfo();
		// 生成上下文文件信息
		String tmpPath = SystemUtils.getJavaIoTmpDir().getAbsolutePath();
		// Both files go into java.io.tmpdir, named by the CA's certificate ID, so the CRLContext
		// can load from paths just as in the file-based overload.
		String cAFileName = tmpPath + SystemUtils.FILE_SEPARATOR
				+ cACert.getCertID() + ".cer";
		String cRLFileName = tmpPath + SystemUtils.FILE_SEPARATOR
				+ cACert.getCertID() + ".crl";
		// CA证书不存在则保存
		if (!FileUtils.exists(cAFileName)) {
			// An existing file with the same certificate ID is reused rather than overwritten.
			FileUtils.saveBytesToFile(cACert.getEncoded(), cAFileName);
		}
		// CRL 不更新, 不存在则保存
		if (null != crl && !FileUtils.exists(cRLFileName)) {
			FileUtils.saveBytesToFile(crl.getEncoded(), cRLFileName);
		}
		// 基本信息
		confInfo.setCAFilePath(cAFileName);
		// The CRL path is set even when crl is null, so the context sees whatever file, if any,
		// already sits there.
		confInfo.setCRLFilePath(cRLFileName);
		confInfo.setCRLUrl(cRLURL);
		// Same comma-separated parsing as the file-based overload.
		int[] retryPolicy = null;
		if (null != strRetryPolicy && !strRetryPolicy.equals("")) {
			String[] arrayRetryPolicy = strRetryPolicy.split(",");
			retryPolicy = new int[arrayRetryPolicy.length];
			for (int j = 0; j < arrayRetryPolicy.length; j++) {
				retryPolicy[j] = Integer.parseInt(arrayRetryPolicy[j].trim());
			}
		}
		confInfo.setRetryPolicy(retryPolicy);
		confInfo.setNotCheckCRL(notCheckCRL);
		confInfo.setTimingDownload(timingDownload);

		CRLContext crlContext = new CRLContext(confInfo);
		crlContexts.put(crlContext.getCaCert().getSubjectDNString(), crlContext);
		log.debug("CVM.addSupportCA，增加CA["
				+ crlContext.getCaCert().getSubjectDNString() + "]");
	}

	/**
	 * 增加CA及与之相关的配置等信息
	 * 
	 * @param cACert
	 *            已解析的CA证书
	 * @param crl
	 *            已解析的CRL
	 * @param cRLURL
	 *            CRL文件下载地址
	 * @param strRetryPolicy
	 *            重试策略
	 * @param notCheckCRL
	 *            是否不对此CA所发证书进行CRL验证，false：需要CRL验证
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws CertificateException
	 */
	public static synchronized void addSupportCA(X509Certificate cACert,
			X509CRL crl, String cRLURL, String strRetryPolicy,
			boolean notCheckCRL) throws IOException, CertificateException,
			NoSuchProviderException, CRLException {
		// 默认不定时下载CRL
		addSupportCA(cACert, crl, cRLURL, strRetryPolicy, notCheckCRL, false);
	}

	/**
	 * 增加CA及与之相关的配置等信息
	 * 
	 * @param cACert
	 *            CA证书
	 * @param cRLURL
	 *            CRL文件下载地址
	 * @param strRetryPolicy
	 *            重试策略
	 * @param notCheckCRL
	 *            是否不对此CA所发证书进行CRL验证，false：需要CRL验证
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws CertificateException
	 */
	public static synchronized void addSupportCA(X509Certificate cACert,
			String cRLURL, String strRetryPolicy, boolean notCheckCRL)
			throws IOException, CertificateException, NoSuchProviderException {
		try {
			// Passes no CRL, so no CRL file is written; a CRLException from the callee is rethrown
			// as an IOException carrying only its message.
			addSupportCA(cACert, null, cRLURL, strRetryPolicy, notCheckCRL);
		} catch (CRLException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * 移除指定CA及相关的配置等信息
	 * 
	 * @param cACert
	 *            CA证书
	 */
	public static synchronized void removeSupportCA(X509Certificate cACert) {
		if (null == crlContexts) {
			return;
		}
		// Does nothing when the table is absent or the DN is not registered.
		if (crlContexts.containsKey(cACert.getSubjectDNString())) {
			log.debug("(removeSupportCA)删除CA支持["
					+ cACert.getSubjectDNString() + "]");
			crlContexts.remove(cACert.getSubjectDNString());
		}
	}

	/**
	 * 移除指定CA及相关的配置等信息
	 * 
	 * @param cASubjectDNString
	 *            CA证书SubjectDN
	 */
	public static synchronized void removeSupportCA(String cASubjectDNString) {
		if (null == crlContexts) {
			return;
		}
		if (crlContexts.containsKey(cASubjectDNString)) {
			log.debug("(removeSupportCA)删除CA支持[" + cASubjectDNString + "]");
			crlContexts.remove(cASubjectDNString);
		}
	}

	/**
	 * Builds a text dump with one BEGIN/END block per context, in Hashtable enumeration order, or
	 * a failure message when the table was never built.
	 */
	public static String listCRLContexts() {
		StringBuffer str = new StringBuffer();
		if (null != crlContexts) {
			Enumeration e = crlContexts.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				CRLContext cRLContext = (CRLContext) crlContexts.get(key);
				str.append("-----BEGIN CRLContext-----\r\n");
				str.append("SubjectDN=[" + key + "]\r\n");
				str.append("CaFileName=[" + cRLContext.getCAFilePath()
						+ "]\r\n");
				str.append("CrlFileName=[" + cRLContext.getCrlFilePath()
						+ "]\r\n");
				// Reports whether the context currently holds a parsed CRL.
				str.append("CRLExist=["
						+ (null != cRLContext.getX509CRL()) + "]\r\n");
				str.append("CrlUrl=[" + cRLContext.getCrlUrl() + "]\r\n");
				str.append("UserCrlUrl=[" + cRLContext.getUserCrlUrl()
						+ "]\r\n");
				int[] retryPolicy = cRLContext.getRetryPolicy();
				StringBuffer s = new StringBuffer();
				// Joins the policy with commas, e.g. {5,10,30} gives "5,10,30".
				for (int i = 0; i < retryPolicy.length; i++) {
					if (i == 0) {
						s.append(retryPolicy[i]);
					} else {
						s.append("," + retryPolicy[i]);
					}
				}
				str.append("RetryPolicy=[" + s.toString() + "]\r\n");
				str.append("NotCheckCRL=["
						+ cRLContext.isNotCheckCRL() + "]\r\n");
				str.append("-----END CRLContext-----\r\n");
			}
		} else {
			str.append("CVM初始化失败，没有支持的CA。");
		}
		return str.toString();
	}

	/**
	 * 根据配置文件初始化CVM
	 */
	private static synchronized void init() {
		// On any exception the failure is only logged and crlContexts keeps its previous value
		// (null on a first or reconfig run), which verifyCertificate turns into NO_CONFIGURATION.
		try {
			CVMConfigFactory configFactory = new CVMConfigFactory();
			crlContexts = configFactory.getCRLContextHashtable(configFileName);
			log.debug("CVM初始化成功。");
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * 检验证书
	 * 
	 * @param userCert
	 *            待校验证书
	 * @return 见CertificateStatus中的常量定义
	 */
	public static int verifyCertificate(java.security.cert.X509Certificate userCert) {
		if (null == crlContexts) {
			if (null == configFileName) {
				// Derives the default path from the classpath root: %20 is turned back into spaces
				// and the path is cut at the first "classes", e.g. /app/WEB-INF/classes/ gives
				// /app/WEB-INF/cvm.xml; without "classes", the file name is appended to the root
				// itself.
				String configPath = CVM.class.getResource("/").getPath();
				// 路径中的空格被编码为%20
				configPath = configPath.replaceAll("%20", " ");
				int classesPos = configPath.indexOf("classes");
				configFileName = (classesPos < 0 ? configPath : configPath
						.substring(0, classesPos))
						+ DEFAULT_CONFIG_FILE_NAME;
				log
						.info("自动初始化，使用默认配置文件["
								+ configFileName + "]");

			}
			init();
			if (null == crlContexts) {
				log.error("严重系统错误，CVM初始化失败，请检查配置文件和日志。");
				return NO_CONFIGURATION;
			}
		}

		X509Certificate cert = null;
		try {
			// Wraps the JDK certificate in the library's X509Certificate to get DN strings, the
			// distribution point URL and the account hash.
			cert = X509Certificate.getInstance(userCert);
		} catch (Exception e) {
			e.printStackTrace();
		}
		CRLContext crlContext = null;
		log.debug("查找支持的CA[" + cert.getIssuerDNString() + "]");
		// Keys are CA subject DNs and the lookup uses the user certificate's issuer DN, so the two
		// strings must match exactly as formatted by getSubjectDNString and getIssuerDNString.
		crlContext = (CRLContext) crlContexts.get(cert.getIssuerDNString());
		if (null == crlContext) {
			log.info("不支持的颁发者=[" + cert.getIssuerDNString()
					+ "]，Cert's SubjectDN=[" + cert.getSubjectDNString()
					+ "]");
			return UNKNOWN_ISSUER;
		}

		X509Certificate cACert = crlContext.getCaCert();

		// The signature is checked before any CRL is fetched, so a certificate not signed by the
		// registered CA never leads to a CRL download.
		if (!cert.verify(cACert)) {
			log.info("(" + crlContext.getCaAlias()
					+ ")验证CA签名失败，疑是伪造证书，Cert's SubjectDN=["
					+ cert.getSubjectDNString() + "]");
			return SIGNATURE_INVALID;
		}
		// The context receives the certificate's own CRL distribution point URL along with the
		// request.
		X509CRL x509CRL = crlContext
				.getX509CRL(cert.getCRLDistributionPointURL());

		if (null == x509CRL) {
			log.error("(" + crlContext.getCaAlias()
					+ ")无法获取CRL，请检查配置文件和网络。");
			return NO_CRL;
		}

		// Revocation is checked before expiry, so a revoked certificate that has also lapsed gets
		// REVOKED_AND_EXPIRED instead of EXPIRED.
		if (x509CRL.isRevoked(cert)) {
			if (!CertUtils.isValid(cert)) {
				log.info("(" + crlContext.getCaAlias()
						+ ")证书已被吊销而且已过期，Cert's SubjectDN=["
						+ cert.getSubjectDNString() + "]");
				return REVOKED_AND_EXPIRED;
			}
			log.info("(" + crlContext.getCaAlias()
					+ ")证书已吊销，Cert's SubjectDN=["
					+ cert.getSubjectDNString() + "]");
			return REVOKED;
		}

		// Reached only for certificates not on the CRL.
		if (!cert.isOnValidPeriod()) {
			log.info("(" + crlContext.getCaAlias()
					+ ")证书已过期，Cert's SubjectDN=["
					+ cert.getSubjectDNString() + "]");
			return EXPIRED;
		}
		// 判断AccountHash是否匹配
		String accountHash = crlContext.getAccountHash();

		// Enforced only when the context has an account hash; the match ignores case, and a
		// certificate without an account hash then fails with ACCOUNT_HASH_MISMATCH.
		if (null != accountHash
				&& !accountHash.equalsIgnoreCase(cert.getAccountHash())) {
			log.info("AccountHash不匹配，Cert's AccountHash=["
					+ cert.getAccountHash() + "]，RA's AccountHash=["
					+ accountHash + "]，Cert's SubjectDN=["
					+ cert.getSubjectDNString() + "]");
			return ACCOUNT_HASH_MISMATCH;
		}
		log.debug("(" + crlContext.getCaAlias() + ")证书状态有效，Cert's SubjectDN=["
				+ cert.getSubjectDNString() + "]");
		return VALID;
	}

	/**
	 * 检验证书
	 * 
	 * @param userCert
	 *            待验证证书
	 * @param cACert
	 *            颁发用户证书的CA的证书
	 * @param ocspUrlStr
	 *            OCSP服务器地址
	 * @return 见{@link com.obrenor.cvm.CertificateStatus 证书状态}
	 * @throws IOException
	 * @throws OCSPException
	 * @throws CryptoException
	 */
	public static int verifyCertificate(
			java.security.cert.X509Certificate userCert, java.security.cert.X509Certificate cACert,
			String ocspUrlStr) throws OCSPException, IOException,
			CryptoException {
		// 添加provider
		Security.addProvider(new BouncyCastleProvider());
		// InvalidKeyException and SignatureException mean the CA key did not verify the
		// certificate and become SIGNATURE_INVALID, while missing algorithms, providers or
		// encoding problems are wrapped in CryptoException.
		try {
			userCert.verify(cACert.getPublicKey());
		} catch (InvalidKeyException e) {
			return SIGNATURE_INVALID;
		} catch (CertificateException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (SignatureException e) {
			return SIGNATURE_INVALID; // the JDK's certificates report a wrong key this way
		} catch (NoSuchProviderException e) {
			throw new CryptoException(e);
		}
		// Expiry is decided locally before any network traffic.
		if (!CertUtils.isOnValidPeriod(userCert)) {
			return EXPIRED;
		}

		OCSPReq oCSPReq;

		try {
			// The request identifies the certificate by SHA-1 hashes of the issuer's name and key
			// plus the user's serial number; the request holds this one entry and is not signed.
			CertificateID id = new CertificateID(CertificateID.HASH_SHA1,
					cACert, userCert.getSerialNumber());
			OCSPReqGenerator oCSPReqGenerator = new OCSPReqGenerator();
			oCSPReqGenerator.addRequest(id);
			oCSPReq = oCSPReqGenerator.generate();
		} catch (org.bouncycastle.ocsp.OCSPException e) {
			throw new OCSPException(e);
		}

		byte[] oCSPReqBuf = oCSPReq.getEncoded();
		HttpURLConnection httpURLConnection = null;

		try {

			log.debug("ocspUrlStr=" + ocspUrlStr);

			// 判断OCSP地址是否包含用户名和密码（包含用户名和密码则需要授权）
			boolean bAuth = RegexUtils.matches(ocspUrlStr,
					"^http+s?://.*:.*@.*");

			String userName = null;
			String password = null;
			String authorization = null;

			// The user name and password are pulled out of the URL with RegexUtils; then the
			// literal user:password@ text is passed to exceptMatches to produce the URL that is
			// actually opened.
			if (bAuth) {
				userName = RegexUtils.exceptMatches(ocspUrlStr,
						"^http+s?://+|:.*@.*$");
				password = RegexUtils.exceptMatches(ocspUrlStr,
						"^http+s?://[^:]*:+|@[^@]*$");
				ocspUrlStr = RegexUtils.exceptMatches(ocspUrlStr, userName
						+ ":" + password + "@");
				// 将用户名和密码“:”连接起来编码成Basic Authentication
				authorization = "Basic "
						+ new String(Base64.encode((userName + ":" + password)
								.getBytes()));
				// Authenticator.setDefault replaces the JVM-wide default, so these credentials
				// apply to other connections in the process too; the Authorization header below is
				// sent as well.
				Authenticator.setDefault(new SimpleAuthenticator(userName,
						password)); // 设置默认Authenticator

				log.debug("userName=" + userName + ", ocspUrlStr=" + ocspUrlStr);
			}
			URL url = new URL(ocspUrlStr);

			httpURLConnection = (HttpURLConnection) url.openConnection();

			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Content-Type",
					"application/ocsp-request");
			httpURLConnection.setRequestProperty("Accept",
					"application/ocsp-response");
			if (bAuth) {
				httpURLConnection.setRequestProperty("Authorization",
						authorization);
			}
			// Needed before getOutputStream, which otherwise throws a ProtocolException.
			httpURLConnection.setDoOutput(true);

			OutputStream out = httpURLConnection.getOutputStream();
			DataOutputStream dataOut = new DataOutputStream(
					new BufferedOutputStream(out));

			dataOut.write(oCSPReqBuf);
			dataOut.flush();
			// Closing ends the request body before getResponseCode reads the response.
			dataOut.close();

			int responseCode = httpURLConnection.getResponseCode();

			// Any status outside 200 to 299 fails, e.g. 404 / 100 = 4.
			if (responseCode / 100 != 2) {
				throw new IOException("Http status not ok, code="
						+ responseCode);
			}

			InputStream in = httpURLConnection.getInputStream();
			OCSPResp ocspResponse = new OCSPResp(in);

			// The numeric status is kept on the exception via setOCSPResponseStatus, so callers
			// can act on it without parsing the message.
			if (ocspResponse.getStatus() != OCSPRespStatus.SUCCESSFUL) {
				String str = "";
				switch (ocspResponse.getStatus()) {
				case OCSPRespStatus.MALFORMED_REQUEST:
					str = "Illegal confirmation request";
					break;
				case OCSPRespStatus.INTERNAL_ERROR:
					str = "Internal error in issuer";
					break;
				case OCSPRespStatus.TRY_LATER:
					str = "Try again later";
					break;
				case 4:
					str = "(4) not used";
					break;
				case OCSPRespStatus.SIGREQUIRED:
					str = "Must sign the request";
					break;
				case OCSPRespStatus.UNAUTHORIZED:
					str = "Request unauthorized";
					break;
				}
				OCSPException e = new OCSPException("Response status("
						+ ocspResponse.getStatus()
						+ ") not zero. The reason is \"" + str + "\".");
				e.setOCSPResponseStatus(ocspResponse.getStatus());
				throw e;
			}

			BasicOCSPResp basicOCSPResp = null;

			try {
				basicOCSPResp = (BasicOCSPResp) ocspResponse
						.getResponseObject();
				java.security.cert.X509Certificate[] chain = basicOCSPResp
						.getCerts(OCSP_PROVIDER);
				// 响应签名者须为CA本身或由CA签发、带OCSP签名用途（id-kp-OCSPSigning）的证书
				java.security.cert.X509Certificate responderCert = cACert;
				// Only the first certificate in the response is considered; if it equals the CA,
				// or none is sent, the CA key itself must have signed the response.
				if (null != chain && chain.length > 0
						&& !chain[0].equals(cACert)) {
					responderCert = chain[0];
					try {
						responderCert.verify(cACert.getPublicKey());
					} catch (InvalidKeyException e) {
						throw new OCSPException(
								"failed to verify OCSP responder certificate.");
					} catch (SignatureException e) {
						throw new OCSPException(
								"failed to verify OCSP responder certificate.");
					}
					// A null extended key usage means the certificate has no such extension, and
					// it is rejected.
					if (null == responderCert.getExtendedKeyUsage()
							|| !responderCert.getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.9")) {
						throw new OCSPException(
								"OCSP responder certificate is not authorized for OCSP signing.");
					}
				}
				if (!basicOCSPResp.verify(responderCert.getPublicKey(),
						OCSP_PROVIDER)) {
					throw new OCSPException("failed to verify OCSP Signature.");
				}
			} catch (org.bouncycastle.ocsp.OCSPException e) {
				throw new CryptoException(e);
			} catch (NoSuchProviderException e) {
				throw new CryptoException(e);
			} catch (CertificateException e) {
				throw new CryptoException(e);
			} catch (NoSuchAlgorithmException e) {
				throw new CryptoException(e);
			}

			// Only the first single response is examined, matching the single entry in the
			// request.
			SingleResp[] singleResps = basicOCSPResp.getResponses();

			log.debug("basicOCSPResp.getProducedAt()="
					+ basicOCSPResp.getProducedAt().toLocaleString());
			log.debug("singleResps[0].getThisUpdate()="
					+ singleResps[0].getThisUpdate().toLocaleString());
			log.debug("singleResps[0].getNextUpdate()="
					+ singleResps[0].getNextUpdate()); // optional: openssl ocsp leaves it out

			// 响应须针对所请求的证书，且未过nextUpdate
			if (!singleResps[0].getCertID().equals(oCSPReq.getRequestList()[0].getCertID())) {
				throw new OCSPException("OCSP response is not for the requested certificate.");
			}
			// A response whose nextUpdate lies in the past is rejected; with no nextUpdate, no
			// freshness check is made.
			if (null != singleResps[0].getNextUpdate() && singleResps[0].getNextUpdate().before(new Date())) {
				throw new OCSPException("OCSP response is out of date.");
			}

			if (singleResps[0].getCertStatus() == null) { // good
				return VALID;
			} else {
				Object o = singleResps[0].getCertStatus();
				// Any revocation reason gives REVOKED; an UnknownStatus or any other status object
				// falls through to OCSP_UNKNOWN.
				if (o instanceof RevokedStatus) {
					RevokedStatus revokedStatus = (RevokedStatus) o;
					log.debug("revocationTime="
							+ revokedStatus.getRevocationTime()
									.toLocaleString());
					log.debug("revocationReason="
							+ (revokedStatus.hasRevocationReason() ? revokedStatus.getRevocationReason() : "none"));

					return REVOKED;
				} else if (o instanceof UnknownStatus) {
					UnknownStatus unknownStatus = (UnknownStatus) o;

					System.out.println("UnknownStatus："
							+ unknownStatus.toString());
				}
			}
		} finally {
			// Runs on every exit, including returns and exceptions, so the connection is released.
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		// Reached only when the certificate status was neither good nor revoked.
		return OCSP_UNKNOWN;
	}

	public static CRLContext getCRLContext(String issuerDN) {
		// Needs the table to exist, through config, init or addSupportCA; it returns null for an
		// unregistered DN.
		CRLContext crlContext = (CRLContext) crlContexts.get(issuerDN);

		return crlContext;
	}

}
