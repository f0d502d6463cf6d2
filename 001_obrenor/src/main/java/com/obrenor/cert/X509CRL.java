/*
 * Extends the Bouncy Castle CRL object with loaders and an SM3withSM2 signature check. Every
 * loader leads into engineGenerateCRL, which peeks at the first byte to choose between DER parsing
 * and PEM text parsing. PEM input is Base64-decoded and then fed back into the DER reader. Class
 * loading registers the TopSM and Bouncy Castle providers, which the verify methods rely on: the
 * default check names "BC", and SM3withSM2 signatures go through a Signature lookup that names no
 * provider.
 */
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CRLObject;
import org.bouncycastle.util.encoders.Base64;

public class X509CRL extends X509CRLObject {

    static {
        // addProvider appends to the end of the provider list and leaves in place any provider of
        // the same name that is already installed.
        Security.addProvider(new TopSMProvider());
        Security.addProvider(new BouncyCastleProvider()); // verify(key) asks for "BC"
    }

    public X509CRL(CertificateList c) throws CRLException {
        super(c);
    }


    /**
     * Url获取CRL。自动识别DER编码和PEM编码
     * @param urlCRL
     *        	CRL地址
     * @return CRL
     * @throws IOException
     * @throws CRLException 
     */
    public static X509CRL getInstanceFromURL(String urlCRL) throws IOException, CRLException {
    	X509CRL localCRL = null;
        URL url = null;
        HttpURLConnection conn = null;
        try {
            // The cast needs a URL whose connection is an HttpURLConnection, as with http or
            // https; any other scheme ends in ClassCastException.
            url = new URL(urlCRL);
            conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("User-agent", "Mozilla/4.0+(compatible;+MSIE+6.0;+Windows+NT+5.1;+SV1)");
            // The whole response is parsed before the finally block disconnects.
            localCRL = getInstance(conn.getInputStream());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return localCRL;
    }

    /**
     * @param fileCRL
     *        	CRL文件
     * @return CRL
     * @throws FileNotFoundException
     * @throws CRLException 
     */
    public static X509CRL getInstanceFromFile(String fileCRL) throws FileNotFoundException, CRLException {
        // A missing file fails here, before the try block, so there is nothing to close.
        FileInputStream fis = new FileInputStream(fileCRL);
        try {
            return engineGenerateCRL(fis);
        } finally {
            try {
                // Close failures are swallowed so they cannot replace the parse result or the
                // parse exception.
                fis.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static X509CRL getInstance(java.security.cert.X509CRL crl) throws CRLException {
        // Round-trips through the DER encoding, so a CRL from any provider becomes this subclass.
        return getInstance(crl.getEncoded());
    }

    public static X509CRL getInstance(String pemCRL) throws CRLException {
        // The text goes through the same byte sniffing as binary input: PEM armour starts with '-'
        // rather than 0x30, so it takes the PEM branch.
        ASN1InputStream in = new ASN1InputStream(pemCRL.getBytes());
        return engineGenerateCRL(in);
    }

    public static X509CRL getInstance(byte[] derCRL) throws CRLException {
        ASN1InputStream in = new ASN1InputStream(derCRL);
        return engineGenerateCRL(in);

    }

    public static X509CRL getInstance(InputStream in) throws CRLException {
        return engineGenerateCRL(in);
    }

    /**
     * @return the issuerDN
     */
    public String getIssuerDNString() {
        return CertUtils.getX509NameString(getIssuerX500Principal());
    }

    /**
     * 检查这个CRL是否在有效期
     * 
     * @return 如果现在时间在规定的时间内, 返回true
     */
    public boolean isOnValidPeriod() {
        // Both bounds count as valid: a time equal to thisUpdate or nextUpdate passes, because
        // before and after are strict comparisons.
        Date thisUpdate = getThisUpdate();
        Date nextUpdate = getNextUpdate();
        Date now = new Date();
        // A CRL with no nextUpdate (it is optional) does not run out.
        if (now.before(thisUpdate) || (nextUpdate != null && now.after(nextUpdate)))
            return false;
        else
            return true;
    }

    /**
     * Reads a CRL, DER if the stream starts with a SEQUENCE tag, PEM otherwise.
     */
    public static X509CRL engineGenerateCRL(InputStream inStream) throws CRLException {
        // mark and reset need a stream that supports them, so a plain stream is wrapped, and the
        // wrapper is what both readers consume.
        if (!inStream.markSupported()) {
            inStream = new BufferedInputStream(inStream);
        }
        try {
            inStream.mark(10);
            // 0x30 is the DER tag of a SEQUENCE, which every DER CertificateList begins with;
            // reset puts the peeked byte back for whichever reader follows.
            if (inStream.read() == 0x30) {
                inStream.reset();
                return readDERCRL(inStream);
            } else {
                inStream.reset();
                return readPEMCRL(inStream);
            }
        } catch (Exception e) {
            // Every failure, I/O and parsing alike, becomes a CRLException that carries only the
            // original exception's text.
            throw new CRLException(e.toString());
        }
    }

    private static X509CRL readDERCRL(InputStream in) throws IOException, CRLException {
        ASN1InputStream dIn = new ASN1InputStream(in);
        // Reads one ASN.1 object; anything other than a sequence fails the cast and is reported by
        // engineGenerateCRL as a CRLException.
        return new X509CRL(
                new CertificateList((ASN1Sequence) dIn.readObject()));
    }

    private static X509CRL readPEMCRL(InputStream in) throws IOException, CRLException {
        StringBuffer pemBuf = new StringBuffer();
        String line = null;
        while ((line = readLine(in)) != null) {
            // Only these four exact armour lines are dropped; every other line, header or not, is
            // appended to the Base64 text.
            if (line.equals("-----BEGIN CRL-----") || line.equals("-----BEGIN X509 CRL-----") || line.equals("-----END CRL-----") || line.equals("-----END X509 CRL-----")) {
                continue;
            }
            pemBuf.append(line);
        }
        // Input with no body lines yields null rather than an exception.
        if (pemBuf.length() != 0) {
        	ByteArrayInputStream bIn = new ByteArrayInputStream(Base64.decode(pemBuf.toString()));
            return readDERCRL(bIn);
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer buf = new StringBuffer();
        int ch;
        // Reads one byte at a time up to '\n' or the end of the stream and drops '\r', so "AB\r\n"
        // gives "AB"; each byte maps to one char.
        while (((ch = in.read()) != '\n') && (ch >= 0)) {
            if (ch == '\r') {
                continue;
            }
            buf.append((char) ch);
        }
        // A final line without '\n' is still returned; null comes back only when the stream ends
        // with nothing read.
        if (buf.length() == 0 && ch < 0) {
            return null;
        }
        return buf.toString();
    }

    @Override
    public void verify(PublicKey key) throws CRLException,
            NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        // The default check names the BC provider registered in the static block.
        this.verify(key, "BC");
    }

    @Override
    public void verify(PublicKey key, String sigProvider)
            throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        // SM3withSM2 CRLs are verified over the TBSCertList bytes by the first installed provider,
        // in preference order, that offers the algorithm; sigProvider is ignored on this branch.
        if (AlgorithmId.SM3withSM2_oid.toString().equals(super.getSigAlgOID())){
            Signature signature = Signature.getInstance("SM3withSM2");
            signature.initVerify(key);
            signature.update(getTBSCertList());
            if (!signature.verify(getSignature()))
                throw new SignatureException("CRL does not verify with supplied public key.");
        }
        else {
            super.verify(key, sigProvider);
        }
    }


}
