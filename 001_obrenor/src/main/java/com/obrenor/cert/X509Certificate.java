package com.obrenor.cert;

import cn.topca.security.sm.TopSMProvider;
import cn.topca.security.x509.AlgorithmId;

import com.obrenor.util.CertUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.util.encoders.Base64;

public class X509Certificate extends X509CertificateObject {
	private java.security.cert.X509Certificate cert;
	private static final long serialVersionUID = -6185937594117975468L;
	public static String AccountHashOID = "1.2.156.112535.1.2.1";
	protected static String certAttrName = "javax.servlet.request.X509Certificate";

	static {
		Security.addProvider(new TopSMProvider());
	}

	/**
	 * Create a X509Certificate object
	 * 
	 * @param x
	 *            BC X509CertificateStructure instance
	 * @throws CertificateParsingException
	 *             if a certificate cannot be parsed
	 */
	public X509Certificate(X509CertificateStructure x) throws CertificateParsingException {
		super(x);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", new TopSMProvider());
			cert = (java.security.cert.X509Certificate) cf.generateCertificate(new ByteArrayInputStream(x
					.getDEREncoded()));
		} catch (CertificateException e) {
			throw new CertificateParsingException(e);
		}
	}

	/**
	 * Create a X509Certificate object.
	 * 
	 * @param seq
	 *            BC ASN1Sequence instance.
	 * @throws CertificateParsingException
	 *             if a certificate cannot be parsed
	 */
	public X509Certificate(ASN1Sequence seq) throws CertificateParsingException {
		this(X509CertificateStructure.getInstance(seq));
	}

	/**
	 * Get the public key of this certificate.
	 * 
	 * @return the public key of the certificate.
	 */
	@Override
	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	/**
	 * Create an instance from a certificate file.
	 * 
	 * @param fileName
	 *            The certificate file name.
	 * @return The instance of this object.
	 * @exception FileNotFoundException
	 *                , CertificateException
	 */
	public static X509Certificate getInstanceFromFile(String fileName) throws FileNotFoundException,
			CertificateException {
		FileInputStream fis = new FileInputStream(fileName);
		try {
			X509Certificate x509cert = X509Certificate.engineGenerateCertificate(fis);
			return x509cert;
		} finally {
			try {
				fis.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Create an instance from the client certificate of an HTTPS request.
	 * 
	 * @param request
	 *            The HttpServletRequest
	 * @return x509cert The x509cert object that we will return.
	 * @exception CertificateException
	 */
	public static X509Certificate getInstanceFromHttpsClient(HttpServletRequest request) throws CertificateException {
		X509Certificate x509cert;
		if (request.getAttribute(X509Certificate.certAttrName) == null) {
			return null;
		} else {
			// Only the first certificate of the client chain is used.
			java.security.cert.X509Certificate pubpriv[] = (java.security.cert.X509Certificate[]) request
					.getAttribute(X509Certificate.certAttrName);
			java.security.cert.X509Certificate topcaCert = pubpriv[0];
			x509cert = X509Certificate.getInstance(topcaCert.getEncoded());
			return x509cert;
		}
	}

	/**
	 * Create an X509Certificate from an jdk certificate
	 * 
	 * @param cert
	 *            A X509 Certificate
	 * @return The X509Certificate instance
	 * @throws CertificateEncodingException
	 * @throws CertificateException
	 */
	public static X509Certificate getInstance(java.security.cert.X509Certificate cert)
			throws CertificateEncodingException, CertificateException {
		return getInstance(cert.getEncoded());

	}

	/**
	 * Create an instance from a certificate string.
	 * The string bytes go through engineGenerateCertificate, so PEM text and raw bytes given as a
	 * string are both accepted.
	 * 
	 * @param certificateString
	 *            The certificate string data in PEM format.
	 * @return The instance of this object.
	 * @exception CertificateException
	 */
	public static X509Certificate getInstance(String certificateString) throws CertificateException {
		ASN1InputStream ais = new ASN1InputStream(certificateString.getBytes());
		X509Certificate x509cert = X509Certificate.engineGenerateCertificate(ais);
		return x509cert;
	}

	/**
	 * Create an instance from certificate bytes.
	 * 
	 * @param certificateArray
	 *            The certificate bytes data array.
	 * @return The instance of this object.
	 * @exception CertificateException
	 */
	public static X509Certificate getInstance(byte[] certificateArray) throws CertificateException {
		ASN1InputStream ais = new ASN1InputStream(certificateArray);
		X509Certificate x509cert = X509Certificate.engineGenerateCertificate(ais);
		return x509cert;
	}

	/**
	 * Create an instance from a certificate input stream.
	 * 
	 * @param inStream
	 *            The certificate input stream.
	 * @return The instance of this object.
	 * @exception CertificateException
	 */
	public static X509Certificate getInstance(InputStream inStream) throws CertificateException {
		X509Certificate x509cert = X509Certificate.engineGenerateCertificate(inStream);
		return x509cert;
	}

	/**
	 * 获得证书别名，如果证书Subject信息中包含CN字段，即为CN字段值。否则返回第一个字段值。
	 * 
	 * @return
	 */
	public String getAlias() {
		// The CN value is preferred; otherwise the first value of the first name in the map's
		// order is used.
		CertNames cnames = getCertSubjectNames();
		String alias = cnames.getItem("CN");

		if (alias == null) {
			Iterator it = cnames.keySet().iterator();
			// Find the first name of them.
			if (it.hasNext()) {
				String key = (String) it.next();
				Vector values = cnames.getItems(key);
				// Get the first value of them.
				alias = (String) values.get(0);
			}
		}
		return alias;
	}

	/**
	 * * 将SubjectDN转为与加密卡证书兼容的格式,对外服务系统与加密卡进行对比时，需要比较将要处理的证书的名称与加密卡中的证书名称是否一致.
	 * * 将E=替换为emailAddress=.
	 * * 
	 * * @return
	 */
	public String getICASubjectDNString() {
		// Only the first "E=" is rewritten, and a match inside another attribute value would be
		// rewritten as well.
		return getSubjectDNString().replaceFirst("E=", "emailAddress=");
	}

	/**
	 * * 将IssuerDN转为与加密卡证书兼容的格式,对外服务系统与加密卡进行对比时，需要比较将要处理的证书的名称与加密卡中的证书名称是否一致.
	 * * 将E=替换为emailAddress=.
	 * * 
	 * * @return
	 */
	public String getICAIssuerDNString() {
		return getIssuerDNString().replaceFirst("E=", "emailAddress=");
	}

	/**
	 * * 获得SubjectDN的字符串描述
	 * * * * @return
	 */
	public String getSubjectDNString() {
		return CertUtils.getX509NameString(getSubjectX500Principal());
	}

	/**
	 * * 获得IssuerDN的字符串描述
	 * * * * @return
	 */
	public String getIssuerDNString() {
		return CertUtils.getX509NameString(getIssuerX500Principal());
	}

	/**
	 * 解析SubjectDN
	 * 
	 * @return
	 */
	public Names getSubjectNames() {
		return CertUtils.parseDistinguishName(getSubjectDNString(), null);
	}

	/**
	 * 解析SubjectDN
	 * 
	 * @return CertNames
	 */
	public CertNames getCertSubjectNames() {
		return CertUtils.parseCertDistinguishName(getSubjectDNString(), null);
	}

	/**
	 * 解析IssuerDN
	 * 
	 * @return Names
	 */
	public Names getIssuerNames() {
		return CertUtils.parseDistinguishName(getIssuerDNString(), null);
	}

	/**
	 * 解析IssuerDN
	 * 
	 * @return CertNames
	 */
	public CertNames getCertIssuerNames() {
		return CertUtils.parseCertDistinguishName(getIssuerDNString(), null);
	}

	/**
	 * * 获得IE格式的证书序列号.
	 * * * * @return
	 */
	public String getHexSerialNumber() {
		return CertUtils.getIEValidSerialNumber(getSerialNumber().toString(16));
	}

	/**
	 * * 获得加密卡软件接口格式的证书序列号.
	 * * * * @return
	 */
	public String getICASerialNumber() {
		return CertUtils.getICAValidSerialNumber(getSerialNumber().toString(16));
	}

	/**
	 * 判断证书是否处于有效期内
	 * 
	 * @return boolean
	 */
	public boolean isOnValidPeriod() {
		Date validity_start_date = getNotBefore();
		Date validity_end_date = getNotAfter();
		Date systemDate = new Date();
		// Both bounds are inclusive: a current time equal to notBefore or notAfter counts as
		// valid.
		if ((systemDate.before(validity_start_date)) || (systemDate.after(validity_end_date)))
			return false;
		return true;
	}

	/**
	 * Verify the signature of this certificate against another certificate or a self-signed certificate.
	 * Returns true when the given certificate's public key verifies this certificate's signature;
	 * any exception yields false.
	 */
	public boolean verify(final X509Certificate caCert) {
		try {
			java.security.PublicKey pubKey = caCert.getPublicKey();
			if ("SM2".equalsIgnoreCase(pubKey.getAlgorithm())) {
				if (AlgorithmId.SM3withSM2_oid.toString().equals(this.getSigAlgOID())) {
					Signature signature = Signature.getInstance("SM3withSM2");
					signature.initVerify(pubKey);
					signature.update(this.getTBSCertificate());
					return (signature.verify(this.getSignature()));
				} else {
					return false;
				}
			} else {
				this.verify(pubKey);
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 根据证书的CRL Distribution Points拓展，获得证书的CRL访问地址
	 * 
	 * @return String
	 */
	public String getCRLDistributionPointURL() {
		try {
			return CertUtils.getCRLDistributionPointURL(this);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取Issuer字段和SerialNumber字段组成的对象
	 * 
	 * @return IssuerAndSerialNumber
	 */
	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return CertUtils.getIssuerAndSerialNumber(this);
	}

	/**
	 * 获得证书的CertID
	 * 
	 * @return String
	 */
	public String getCertID() {
		return CertUtils.getCertID(this);
	}

	/**
	 * 获得账号扩展信息
	 * 
	 * @return String
	 */
	public String getAccountHash() {
		byte[] arr = CertUtils.getExtensionValue(this, AccountHashOID);
		// The extension bytes are turned into a string with the platform default charset, without
		// ASN.1 decoding.
		if (arr != null)
			return new String(arr);
		return null;
	}

	private static X509Certificate engineGenerateCertificate(InputStream inStream) throws CertificateException {
		try {
			// mark and reset need a stream that supports them, so the input is wrapped in a buffer
			// when it does not.
			if (!inStream.markSupported()) {
				inStream = new BufferedInputStream(inStream);
			}

			// The mark covers at most two bytes read before reset, well inside the limit of 10.
			inStream.mark(10);
			int tag = inStream.read();
			// An empty stream yields null instead of an exception.

			if (tag == -1) {
				return null;
			} else if (tag == 0x30) // assume ASN.1
			{
				// A length byte of 0x80 means indefinite-length encoding, which is routed to the
				// PKCS7 reader; every other length goes to the DER reader.
				if (inStream.read() == 0x80) // assume BER indefinite length
				{
					inStream.reset();
					return readPKCS7Certificate(inStream);
				}

				inStream.reset();
				return readDERCertificate(inStream);
			} else {
				inStream.reset();
				return readPEMCertificate(inStream);
			}
		} catch (Exception e) {
			throw new CertificateException(e.toString());
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuffer l = new StringBuffer();

		int c;
		// Reads bytes up to a newline and drops carriage returns, so CRLF and LF files give the
		// same lines; each byte maps to one char.
		while (((c = in.read()) != '\n') && (c >= 0)) {
			if (c == '\r')
				continue;

			l.append((char) c);
		}
		// Null only at end of stream with nothing read; a blank line before that comes back as an
		// empty string.
		if ((l.length() == 0) && (c < 0)) {
			return null;
		}

		return l.toString();
	}

	private static X509Certificate readDERCertificate(InputStream inStream) throws IOException,
			CertificateParsingException {
		ASN1InputStream dIn = new ASN1InputStream(inStream);
		ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
		return new X509Certificate(X509CertificateStructure.getInstance(seq));
	}

	private static X509Certificate readPKCS7Certificate(InputStream inStream) throws IOException,
			CertificateParsingException {
		ASN1InputStream dIn = new ASN1InputStream(inStream);
		ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
		return new X509Certificate(X509CertificateStructure.getInstance(seq));
	}

	private static X509Certificate readPEMCertificate(InputStream inStream) throws IOException,
			CertificateParsingException {
		StringBuffer l = new StringBuffer();
		String line;
		// Header and footer lines are skipped and all other lines are joined, so text around the
		// block ends up in the Base64 input too.
		while ((line = readLine(inStream)) != null) {
			if (line.equals("-----BEGIN CERTIFICATE-----") || line.equals("-----BEGIN X509 CERTIFICATE-----")
					|| line.equals("-----END CERTIFICATE-----") || line.equals("-----END X509 CERTIFICATE-----")) {
				continue;
			}

			l.append(line);
		}

		// A stream holding only header lines or blank lines yields null.
		if (l.length() != 0) {
			ByteArrayInputStream bIn = new ByteArrayInputStream(
					Base64.decode(l.toString()));

			return readDERCertificate(bIn);
		}

		return null;
	}
}
