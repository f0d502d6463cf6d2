package com.obrenor.util;

import com.obrenor.cert.CertNames;
import com.obrenor.cert.Names;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Certificate helpers shared by the certificate, CRL, RA and CVM classes.
 * <p>
 * Distinguished names are written as text in the order of the encoding, with BouncyCastle's
 * default attribute symbols, so an e-mail address appears as "E=" (which getICASubjectDNString
 * rewrites to "emailAddress="), attributes are separated by "," and the parts of a multi-valued
 * RDN by "+", e.g. "C=CN,O=Example,OU=Dept,CN=Alice,E=alice@example.com".
 * <p>
 * Serial numbers come in two hex forms, both upper case and without separators:
 * <ul>
 * <li>the IE form (getIEValidSerialNumber) is the hex of the DER INTEGER content bytes, as the
 * Windows certificate store shows a serial: always whole bytes, with a leading "00" when the top
 * bit of the first byte is set (serial 0x8A01 gives "008A01", 0xA1B gives "0A1B");</li>
 * <li>the ICA form (getICAValidSerialNumber) is the hex of the value with leading zero bytes
 * stripped, whole bytes, as the ICA/RA server keeps it (0x8A01 gives "8A01", 0xA1B gives
 * "0A1B").</li>
 * </ul>
 * Both accept either form in any case, with or without spaces or colons between the pairs, so
 * the result does not depend on how a caller wrote the serial.
 */
public class CertUtils {

	/** OID of the CRL Distribution Points extension. */
	private static final String CRL_DISTRIBUTION_POINTS_OID = X509Extensions.CRLDistributionPoints.getId();

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * DN text of a principal, e.g. "C=CN,O=Example,CN=Alice,E=alice@example.com".
	 * 
	 * @param principal
	 *            subject or issuer of a certificate or CRL
	 * @return the DN text; null for a null principal
	 */
	public static String getX509NameString(X500Principal principal) {
		if (principal == null) {
			return null;
		}
		return toX509Name(principal).toString(false, X509Name.DefaultSymbols);
	}

	/**
	 * Parses a DN text into attribute name -> values.
	 * 
	 * @param dn
	 *            DN text such as getX509NameString gives; "\" escapes and double-quoted values
	 *            are understood
	 * @param separator
	 *            the text between attributes; null for "," (spaces around attributes are
	 *            trimmed either way)
	 * @return the parsed names; empty for a null DN
	 */
	public static Names parseDistinguishName(String dn, String separator) {
		Names names = new Names();
		for (String[] item : splitDistinguishName(dn, separator)) {
			names.addItem(item[0], item[1]);
		}
		return names;
	}

	/**
	 * Like {@link #parseDistinguishName(String, String)}, into a CertNames map whose values are
	 * Vectors of strings.
	 */
	public static CertNames parseCertDistinguishName(String dn, String separator) {
		CertNames names = new CertNames();
		for (String[] item : splitDistinguishName(dn, separator)) {
			Vector values = names.getItems(item[0]);
			if (values == null) {
				values = new Vector();
				names.put(item[0], values);
			}
			values.add(item[1]);
		}
		return names;
	}

	/**
	 * Serial number in the IE form (see the class comment).
	 * 
	 * @param hexSerialNumber
	 *            a serial in hex, e.g. BigInteger.toString(16) or either form of this class
	 * @return the IE form; null for null; text that is not hex comes back upper-cased with its
	 *         separators removed
	 */
	public static String getIEValidSerialNumber(String hexSerialNumber) {
		if (hexSerialNumber == null) {
			return null;
		}
		String clean = cleanSerialNumber(hexSerialNumber);
		BigInteger value = parseHex(clean);
		if (value == null) {
			return clean;
		}
		return toHex(value.toByteArray());
	}

	/**
	 * Serial number in the ICA form (see the class comment).
	 * 
	 * @param hexSerialNumber
	 *            a serial in hex, e.g. BigInteger.toString(16) or either form of this class
	 * @return the ICA form; null for null; text that is not hex comes back upper-cased with its
	 *         separators removed
	 */
	public static String getICAValidSerialNumber(String hexSerialNumber) {
		if (hexSerialNumber == null) {
			return null;
		}
		String clean = cleanSerialNumber(hexSerialNumber);
		BigInteger value = parseHex(clean);
		if (value == null) {
			return clean;
		}
		if (value.signum() == 0) {
			return "00";
		}
		byte[] bytes = value.abs().toByteArray();
		int start = 0;
		while (start < bytes.length - 1 && bytes[start] == 0) {
			start++;
		}
		byte[] magnitude = new byte[bytes.length - start];
		System.arraycopy(bytes, start, magnitude, 0, magnitude.length);
		return (value.signum() < 0 ? "-" : "") + toHex(magnitude);
	}

	/**
	 * The CRL address from the certificate's CRL Distribution Points extension: the first http or
	 * https URI of a full name; without one, the first URI of any scheme (e.g. ldap://).
	 * 
	 * @return the URL, or null when the certificate has no such extension or URI
	 * @throws IOException
	 *             if the extension cannot be decoded
	 */
	public static String getCRLDistributionPointURL(X509Certificate cert) throws IOException {
		byte[] extension = cert.getExtensionValue(CRL_DISTRIBUTION_POINTS_OID);
		if (extension == null) {
			return null;
		}
		CRLDistPoint crlDistPoint;
		try {
			crlDistPoint = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(extension));
		} catch (IllegalArgumentException e) {
			throw new IOException("bad CRL Distribution Points extension: " + e.getMessage());
		}
		String firstUri = null;
		DistributionPoint[] points = crlDistPoint.getDistributionPoints();
		for (int i = 0; i < points.length; i++) {
			DistributionPointName pointName = points[i].getDistributionPoint();
			if (pointName == null || pointName.getType() != DistributionPointName.FULL_NAME) {
				continue;
			}
			GeneralName[] generalNames = GeneralNames.getInstance(pointName.getName()).getNames();
			for (int j = 0; j < generalNames.length; j++) {
				if (generalNames[j].getTagNo() != GeneralName.uniformResourceIdentifier) {
					continue;
				}
				String uri = DERIA5String.getInstance(generalNames[j].getName()).getString().trim();
				String lower = uri.toLowerCase(Locale.ENGLISH);
				if (lower.startsWith("http://") || lower.startsWith("https://")) {
					return uri;
				}
				if (firstUri == null) {
					firstUri = uri;
				}
			}
		}
		return firstUri;
	}

	/**
	 * The issuer name and serial number of the certificate, as CMS recipient and signer
	 * identifiers name it.
	 */
	public static IssuerAndSerialNumber getIssuerAndSerialNumber(X509Certificate cert) {
		return new IssuerAndSerialNumber(toX509Name(cert.getIssuerX500Principal()), cert.getSerialNumber());
	}

	/**
	 * An identifier of the certificate: the SHA-1 digest of its DER encoding (its thumbprint) as
	 * 40 upper-case hex digits, fit for use as a file name.
	 */
	public static String getCertID(X509Certificate cert) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			return toHex(sha1.digest(cert.getEncoded()));
		} catch (NoSuchAlgorithmException e) {
			// every Java platform must provide SHA-1
			throw new IllegalStateException(e);
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException("certificate cannot be encoded: " + e.getMessage(), e);
		}
	}

	/**
	 * The value of an extension without its wrappings: the content of the extnValue OCTET STRING,
	 * and when that content is itself one ASN.1 string (UTF8String, PrintableString, IA5String
	 * ...) the UTF-8 bytes of that string, when it is an OCTET STRING its octets. So an account
	 * hash extension gives the bytes of its hash text.
	 * 
	 * @param oid
	 *            dotted extension OID, e.g. "1.2.156.112535.1.2.1"
	 * @return the value, or null when the certificate has no such extension
	 */
	public static byte[] getExtensionValue(X509Certificate cert, String oid) {
		byte[] extension = cert.getExtensionValue(oid);
		if (extension == null) {
			return null;
		}
		byte[] content;
		try {
			content = ASN1OctetString.getInstance(ASN1Object.fromByteArray(extension)).getOctets();
		} catch (Exception e) {
			// not wrapped in an OCTET STRING: hand back what the certificate holds
			return extension;
		}
		try {
			ASN1Object inner = ASN1Object.fromByteArray(content);
			if (inner != null && inner.getEncoded().length == content.length) {
				if (inner instanceof ASN1String) {
					return ((ASN1String) inner).getString().getBytes(StandardCharsets.UTF_8);
				}
				if (inner instanceof ASN1OctetString) {
					return ((ASN1OctetString) inner).getOctets();
				}
			}
		} catch (Exception e) {
			// the content is not ASN.1 (e.g. plain text): use it as it is
		}
		return content;
	}

	/**
	 * @return true when the current time lies in the certificate's validity period
	 */
	public static boolean isValid(X509Certificate cert) {
		try {
			cert.checkValidity();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return true when the current time lies between notBefore and notAfter, both included
	 */
	public static boolean isOnValidPeriod(X509Certificate cert) {
		Date now = new Date();
		return !now.before(cert.getNotBefore()) && !now.after(cert.getNotAfter());
	}

	private static X509Name toX509Name(X500Principal principal) {
		try {
			return X509Name.getInstance(ASN1Object.fromByteArray(principal.getEncoded()));
		} catch (IOException e) {
			// the encoding comes from a parsed certificate, so this means a broken principal
			throw new IllegalArgumentException("bad distinguished name encoding: " + e.getMessage(), e);
		}
	}

	private static String cleanSerialNumber(String serial) {
		StringBuilder sb = new StringBuilder(serial.length());
		for (int i = 0; i < serial.length(); i++) {
			char c = serial.charAt(i);
			if (!Character.isWhitespace(c) && c != ':') {
				sb.append(c);
			}
		}
		return sb.toString().toUpperCase(Locale.ENGLISH);
	}

	private static BigInteger parseHex(String hex) {
		if (hex.length() == 0) {
			return null;
		}
		try {
			return new BigInteger(hex, 16);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
			out[2 * i + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(out);
	}

	/**
	 * Splits a DN text into {name, value} pairs in DN order. Attributes are split at the separator
	 * and the parts of a multi-valued RDN at "+", neither counting inside double quotes or after a
	 * "\". A part without "=" belongs to the value before it (an unescaped separator inside a
	 * value).
	 */
	private static List<String[]> splitDistinguishName(String dn, String separator) {
		List<String[]> items = new ArrayList<String[]>();
		if (dn == null) {
			return items;
		}
		String sep = (separator == null || separator.length() == 0) ? "," : separator;
		List<String> parts = new ArrayList<String>();
		List<String> partSeparators = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (i < dn.length()) {
			char c = dn.charAt(i);
			if (c == '\\' && i + 1 < dn.length()) {
				current.append(c).append(dn.charAt(i + 1));
				i += 2;
				continue;
			}
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && dn.startsWith(sep, i)) {
				parts.add(current.toString());
				partSeparators.add(sep);
				current.setLength(0);
				i += sep.length();
				continue;
			} else if (!quoted && c == '+') {
				parts.add(current.toString());
				partSeparators.add("+");
				current.setLength(0);
				i++;
				continue;
			}
			current.append(c);
			i++;
		}
		parts.add(current.toString());

		String name = null;
		StringBuilder rawValue = null;
		for (int p = 0; p < parts.size(); p++) {
			String part = parts.get(p);
			int eq = indexOfUnescaped(part, '=');
			if (eq > 0) {
				if (name != null) {
					items.add(new String[] { name, unescapeValue(rawValue.toString()) });
				}
				name = part.substring(0, eq).trim();
				rawValue = new StringBuilder(part.substring(eq + 1));
			} else if (name != null) {
				rawValue.append(partSeparators.get(p - 1)).append(part);
			}
		}
		if (name != null) {
			items.add(new String[] { name, unescapeValue(rawValue.toString()) });
		}
		return items;
	}

	private static int indexOfUnescaped(String text, char ch) {
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ch && !quoted) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Trims the value, drops enclosing double quotes and resolves "\" escapes: "\," gives ",", and
	 * "\" followed by two hex digits gives that byte (runs of such bytes are read as UTF-8).
	 */
	private static String unescapeValue(String raw) {
		String value = raw.trim();
		if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
			value = value.substring(1, value.length() - 1);
		}
		StringBuilder out = new StringBuilder(value.length());
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		int i = 0;
		while (i < value.length()) {
			char c = value.charAt(i);
			if (c == '\\' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
				pending.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 3;
				continue;
			}
			if (pending.size() > 0) {
				out.append(new String(pending.toByteArray(), StandardCharsets.UTF_8));
				pending.reset();
			}
			if (c == '\\' && i + 1 < value.length()) {
				out.append(value.charAt(i + 1));
				i += 2;
			} else {
				out.append(c);
				i++;
			}
		}
		if (pending.size() > 0) {
			out.append(new String(pending.toByteArray(), StandardCharsets.UTF_8));
		}
		return out.toString();
	}

	private static boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}
}
