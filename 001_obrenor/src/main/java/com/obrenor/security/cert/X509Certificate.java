/*
 * Wraps an X.509 certificate that can be read from DER, indefinite-length BER, PEM or Base64
 * input, from a file, or from the client certificate of a servlet request. It adds helpers for
 * serial numbers, DN strings, validity, extensions and signature checks. The stream and file
 * factories funnel into engineGenerateCertificate, which sniffs the first bytes and routes to one
 * of three readers that end in the constructor. The constructor keeps the inherited Bouncy Castle
 * parse and also builds a copy with the SM provider's CertificateFactory, which getPublicKey
 * reads. verify checks SM2 issuers itself with SM3withSM2 and otherwise uses the inherited check.
 */
package com.obrenor.security.cert;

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

import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.util.encoders.Base64;

/**
 * This Class is used To Parsing X509V3 Certificate.
 */
public class X509Certificate extends X509CertificateObject {

    /**
     * A second parse of the same certificate, made by the SM provider's CertificateFactory; only
     * getPublicKey reads it.
     */
    private java.security.cert.X509Certificate cert;

    static {
        Security.addProvider(new TopSMProvider());
    }

    /**
     * The extension OID read by getAccountHash. It is a public, non-final static, so changing it
     * changes the lookup for every instance.
     */
    public static String AccountHashOID = "1.2.156.112535.1.2.1";

    /**
     * The servlet request attribute under which the container stores the client certificate chain
     * as an X509Certificate array.
     */
    protected static String certAttrName = "javax.servlet.request.X509Certificate";

    public X509Certificate(X509CertificateStructure x509)
            throws CertificateParsingException {

        // The superclass parses the structure for all inherited getters. The DER bytes are then
        // parsed again by the SM provider, so one certificate has two parsed forms.
        super(x509);
        try {
            this.cert = (java.security.cert.X509Certificate) CertificateFactory
                    .getInstance("X.509", new TopSMProvider()).generateCertificate(
                            new ByteArrayInputStream(x509.getDEREncoded()));
        } catch (CertificateException e) {
            // Any factory failure surfaces as a parsing exception, with the original exception as
            // its cause.
            throw new CertificateParsingException(e);
        }
    }

    /**
     * Construct a X509Certificate object from input ASN1 data
     * 
     * @param as
     * @throws CertificateParsingException
     */
    public X509Certificate(ASN1Sequence as)
            throws CertificateParsingException {
        this(X509CertificateStructure.getInstance(as));
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.cert.Certificate#getPublicKey()
     */
    @Override
    public PublicKey getPublicKey() {
        return this.cert.getPublicKey();
    }

    /***
     * 获取证书序列号的十六进制串
     * 
     * @return 证书序列号的十六进制串
     * @see CertUtils
     */
    public String getHexSerialNumber() {
        // BigInteger.toString(16) gives lowercase hex with no leading zeros, so serial 255 becomes
        // "ff" before CertUtils adjusts it.
        return CertUtils.getIEValidSerialNumber(this.getSerialNumber()
                .toString(16));
    }

    /***
     * 证书是否在有效期内
     * 
     * @return boolean
     */
    public boolean isOnValidPeriod() {

        Date notBefore = this.getNotBefore();
        Date notAfter = this.getNotAfter();
        Date now = new Date();
        // Both bounds are inclusive, so a time equal to notBefore or notAfter counts as valid; the
        // check uses the local clock.
        return !now.before(notBefore) && !now.after(notAfter);
    }

    /**
     * Get A X509Certificate Instance From Named File
     * 
     * 
     * 
     * @param certFileName
     * @return
     * @throws FileNotFoundException
     * @throws CertificateException
     */
    public static X509Certificate getInstanceFromFile(String certFileName)
            throws FileNotFoundException, CertificateException {
        // FileInputStream has no mark support, so engineGenerateCertificate wraps it in a
        // BufferedInputStream. The file is closed here in every case, and a failure to close is
        // ignored.
        FileInputStream fis = new FileInputStream(certFileName);
        try {
            return engineGenerateCertificate(fis);
        } finally {
            try {
                fis.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Get A X509Certificate Instance from HttpServletRequest by Http attribute.
     * 
     * @param request
     * @return
     * @throws CertificateException
     */
    public static X509Certificate getInstanceFromHttpsClient(
            HttpServletRequest request) throws CertificateException {
        // Returns null when the attribute is absent, as on a connection without a client
        // certificate.
        if (request.getAttribute(certAttrName) == null)
            return null;
        // The servlet specification puts the client's own certificate first in the array; the rest
        // of the chain is ignored.
        java.security.cert.X509Certificate cert = ((java.security.cert.X509Certificate[]) request
                .getAttribute(certAttrName))[0];
        return (getInstance(cert.getEncoded()));
    }

    /**
     * 
     * Get A X509Certificate Instance From A java.security.cert.X509Certificate.
     * 
     * 
     * 
     * @param cert
     * @return
     * @throws CertificateEncodingException
     * @throws CertificateException
     */
    public static X509Certificate getInstance(
            java.security.cert.X509Certificate cert)
            throws CertificateEncodingException, CertificateException {
        // Re-encodes the certificate to DER and parses it again, so the result is a new object of
        // this class.
        return (getInstance(cert.getEncoded()));
    }

    /**
     * Get A X509Certificate Instance From A Base64 Encoded String.
     * 
     * @param pemCertString
     * @return
     * @throws CertificateException
     */
    public static X509Certificate getInstance(String pemCertString)
            throws CertificateException {

        // The string's bytes, in the platform charset, are sniffed like any stream. Text that does
        // not begin with byte 0x30 goes to the PEM reader, which accepts bare Base64 lines as well
        // as armoured PEM.
        ASN1InputStream in = new ASN1InputStream(pemCertString.getBytes());

        return engineGenerateCertificate(in);
    }

    /**
     * Get A X509Certificate Instance From A DER Encoded Byte Array.
     * 
     * @param derCertEncoded
     * @return
     * @throws CertificateException
     */
    public static X509Certificate getInstance(byte[] derCertEncoded)
            throws CertificateException {

        ASN1InputStream in = new ASN1InputStream(derCertEncoded);

        return engineGenerateCertificate(in);
    }

    /**
     * Get A X509Certificate Instance From Input Stream.
     * 
     * @param in
     * @return
     * @throws CertificateException
     */
    public static X509Certificate getInstance(InputStream in)
            throws CertificateException {

        return engineGenerateCertificate(in);
    }

    /**
     * 
     * This function will replace first occurence of "E=" by "emailAddress=".
     * 
     * @return subject dn string for ICA
     */
    public String getICASubjectDNString() {
        // replaceFirst takes a regex, but "E=" has no special characters. Only the first match
        // anywhere in the string is changed, so "CN=a, E=b@c" becomes "CN=a, emailAddress=b@c".
        return getSubjectDNString().replaceFirst("E=", "emailAddress=");
    }

    /**
     * This function will replace first occurence of "E=" by "emailAddress=".
     * 
     * @return issuer dn string for ICA
     */
    public String getICAIssuerDNString() {
        return getIssuerDNString().replaceFirst("E=", "emailAddress=");
    }

    /**
     * Get subject dn string.
     * 
     * @return subject dn string
     */
    public String getSubjectDNString() {
        // CertUtils formats the DN text from the X500 principal; the ICA variants above build on
        // this string.
        return CertUtils.getX509NameString(this.getSubjectX500Principal());
    }

    /**
     * Get issuer dn string.
     * 
     * @return issuer dn string
     */
    public String getIssuerDNString() {
        return CertUtils.getX509NameString(this.getIssuerX500Principal());
    }

    /***
     * 取证书序列号的十六进制串
     * 
     * @return 证书序列号的十六进制串
     */
    public String getICASerialNumber() {
        // Starts from the same lowercase hex serial as getHexSerialNumber but passes it through a
        // different CertUtils method.
        return CertUtils.getICAValidSerialNumber(this.getSerialNumber()
                .toString(16));

    }

    /**
     * Validate Certificate By CA Certificate
     * 
     * @param cACert
     * @return Validate Result
     */

    public boolean verify(X509Certificate cACert) {
        try {
            PublicKey publicKey = cACert.getPublicKey();
            // For an SM2 issuer key the signature is checked here over the TBS bytes, through the
            // SM provider registered above. Any other key type goes to the inherited verify.
            if ("SM2".equalsIgnoreCase(publicKey.getAlgorithm())) {

                // An SM2 key only verifies certificates whose signature algorithm OID is
                // SM3withSM2; any other OID returns false without any check.
                if (AlgorithmId.SM3withSM2_oid.toString().equals(
                        this.getSigAlgOID())) {

                    Signature signature = Signature.getInstance("SM3withSM2");

                    signature.initVerify(publicKey);

                    // The signature covers the DER TBSCertificate, so these bytes must be fed in
                    // before verify is called.
                    signature.update(getTBSCertificate());
                    return signature.verify(this.getSignature());
                }
                else {
                    return false;
                }
            }
            else {
                // The inherited verify signals failure by throwing, and the catch below turns that
                // into false, so reaching the next line means success.
                verify(publicKey);
                return true;
            }

        } catch (Exception e) {
            // Every exception, including an unknown algorithm or a bad key, is reported as a
            // failed check.
            return false;
        }

    }

    public String getCRLDistributionPointURL() {
        try {
            // An IOException from CertUtils is printed, and the method then returns null.
            return CertUtils.getCRLDistributionPointURL(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return CertUtils.getIssuerAndSerialNumber(this);
    }

    public String getCertID() {
        return CertUtils.getCertID(this);
    }

    public String getAccountHash() {
        // The extension bytes from CertUtils are turned into text with the platform default
        // charset; a null from CertUtils yields null.
        byte[] extValue = CertUtils
                .getExtensionValue(this, AccountHashOID);
        if (extValue != null)
            return new String(extValue);
        else
            return null;
    }

    private static X509Certificate engineGenerateCertificate(InputStream in)
            throws CertificateException {
        try {
            // Mark and reset let the format be sniffed without consuming bytes. The 10-byte limit
            // covers the at most two bytes read before each reset.
            if (!in.markSupported())
                in = new BufferedInputStream(in);
            in.mark(10);
            int tag = in.read();
            // An empty stream yields null rather than an exception.
            if (tag == -1) {
                return null;
            } else if (tag != 0x30) {
                in.reset();
                return readPEMCertificate(in);
            } else if (in.read() == 0x80) {
                in.reset();
                return readPKCS7Certificate(in);
            } else {
                in.reset();
                return readDERCertificate(in);
            }
        } catch (Exception e) {
            // The wrapped exception keeps only its toString text, so callers see a
            // CertificateException whatever the cause.
            throw new CertificateException(e.toString());
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int ch;
        // Reads up to but not including '\n' and drops every '\r', so CRLF and LF input give the
        // same lines.
        while (((ch = in.read()) != '\n') && (ch >= 0)) {
            if (ch == '\r')
                continue;
            sb.append((char) ch);
        }
        // Returns null only at the end of the stream with nothing read; a blank line in the middle
        // returns an empty string.
        if ((sb.length() == 0) && (ch < 0))
            return null;
        return sb.toString();
    }

    /*
     * Read DER formatted X.509 Certificate
     */
    private static X509Certificate readDERCertificate(InputStream in)
            throws IOException, CertificateParsingException {
        ASN1InputStream dIn = new ASN1InputStream(in);
        // The cast throws if the first object is not a SEQUENCE. engineGenerateCertificate turns
        // that into a CertificateException.
        ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
        return new X509Certificate(X509CertificateStructure.getInstance(seq));
    }

    /*
     * Read a certificate whose encoding uses indefinite length
     */
    private static X509Certificate readPKCS7Certificate(InputStream in)
            throws IOException, CertificateParsingException {
        ASN1InputStream dIn = new ASN1InputStream(in);
        ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
        return new X509Certificate(X509CertificateStructure.getInstance(seq));
    }

    /*
     * Read the PEM or Base64 formatted X.509 Certificate
     */
    private static X509Certificate readPEMCertificate(InputStream in)
            throws IOException, CertificateParsingException {
        StringBuffer pemBuf = new StringBuffer();
        String line;
        while ((line = readLine(in)) != null) {
            // Only exact header and footer lines are skipped; all other lines are joined with no
            // separator.
            if (line.equals("-----BEGIN CERTIFICATE-----")
                    || line.equals("-----BEGIN X509 CERTIFICATE-----"))
                continue;
            if (line.equals("-----END CERTIFICATE-----")
                    || line.equals("-----END X509 CERTIFICATE-----"))
                continue;
            pemBuf.append(line);
        }
        // Input with no Base64 text at all, such as an empty stream or one with only header lines,
        // gives null.
        if (pemBuf.length() != 0) {
            ByteArrayInputStream bIn = new ByteArrayInputStream(Base64
                    .decode(pemBuf.toString()));
            // The decoded bytes go straight to the DER reader, without sniffing the format again.
            return readDERCertificate(bIn);
        }
        return null;
    }

}
