/*
 * Extracts the subject public key from an X.509 certificate, given either as Base64 text or as an
 * already parsed ASN.1 sequence, and returns it as an SM2 or RSA PublicKey. Both getPublicKey
 * overloads parse the certificate with Bouncy Castle and branch on the algorithm OID of the
 * SubjectPublicKeyInfo. They build the key either from the raw SM2 point or through the JCA RSA
 * KeyFactory. Failures are logged and returned as null rather than thrown.
 */
package com.obrenor.security.cert;

import cn.topca.security.sm.SM2PublicKey;
import cn.topca.security.sm.TopSMProvider;
import cn.topca.security.x509.AlgorithmId;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Base64;

/***
 * 证书辅助类，获取证书公钥（SM2 或 RSA）
 * 
 */

public class CertificateUtil {

    private final static Log log;

    static {

        // Runs once, when the class loads. Security.addProvider leaves the provider list unchanged
        // when a provider of the same name is already installed, so other classes that register it
        // as well do not add duplicates.
        Security.addProvider(new TopSMProvider());
        log = LogFactory.getLog(CertificateUtil.class);
    }

    public CertificateUtil() {

    }

    /**
     * 获取公钥接口, 输入参数为 Base64 编码的证书
     * 
     * @param base64Cert
     *            Base64 编码的证书
     * 
     * @return 公钥, 失败时返回 null
     */
    public static PublicKey getPublicKey(String base64Cert) {

        // Stays null for an SM2 key whose bit string is neither 65 nor 64 bytes long, and for any
        // exception, so callers must check for null.
        PublicKey key = null;

        try {

            // Decodes the whole Base64 string and reads only its first ASN.1 object, which must be
            // the certificate SEQUENCE; any parse failure lands in the catch below.
            ASN1InputStream ain =
                    new ASN1InputStream(Base64.decode(base64Cert));
            ASN1Sequence seq = ASN1Sequence.getInstance(ain.readObject());

            X509CertificateStructure x509 =
                    X509CertificateStructure.getInstance(seq);

            SubjectPublicKeyInfo spki = x509.getSubjectPublicKeyInfo();

            // Every algorithm OID other than SM2 is treated as RSA. A key of another type fails
            // while the RSA branch parses it and ends as null.
            if (spki.getAlgorithmId().getObjectId().getId().equals(
                    AlgorithmId.SM2_oid.toString())) {

                byte[] keyData = spki.getPublicKeyData().getBytes();

                // A 65-byte key is the point with a one-byte prefix. The prefix is dropped and
                // bytes 1 to 64 are kept, so both accepted lengths reach SM2PublicKey as the same
                // 64-byte point.
                if (keyData.length == 65) {
                    byte[] point = new byte[64];
                    System.arraycopy(keyData, 1, point, 0, 64);
                    key = new SM2PublicKey(point);
                }
                else if (keyData.length == 64) {
                    key = new SM2PublicKey(keyData);
                }
            }
            else {

                // The RSA bit string holds a DER SEQUENCE of the modulus and the public exponent,
                // which RSAPublicKeyStructure reads in that order.
                ASN1Sequence keySeq =
                        ASN1Sequence.getInstance(spki
                                .getPublicKey());

                RSAPublicKeyStructure rsa =
                        new RSAPublicKeyStructure(keySeq);

                if (rsa != null) {

                    BigInteger n = rsa.getModulus();
                    BigInteger e = rsa.getPublicExponent();

                    RSAPublicKeySpec pubkeyspec =
                            new RSAPublicKeySpec(n, e);
                    // KeyFactory rebuilds a JCA key from the two integers; the cast matches what
                    // the RSA factory returns for an RSAPublicKeySpec.
                    key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                            pubkeyspec);

                }
            }

        }
        catch (Exception e) {

            // The exception is logged with its stack trace and swallowed, so the caller only sees
            // a null key.
            log.warn("Get RSA Public Key Failed["
                    + e.getMessage() + "]", e);
        }

        return key;
    }

    /**
     * 获取公钥接口, 输入参数为公钥证书的抽象语法ASN1Sequence
     * 
     * @param seq
     *            ASN1Sequence
     * 
     * @return 公钥, 失败时返回 null
     */
    public static PublicKey getPublicKey(ASN1Sequence seq) {

        PublicKey key = null;

        try {

            // From here on this follows the same steps as the Base64 overload, starting from an
            // already decoded sequence, so the two methods must be changed together.
            X509CertificateStructure x509 =
                    X509CertificateStructure.getInstance(seq);

            SubjectPublicKeyInfo spki = x509.getSubjectPublicKeyInfo();

            if (spki.getAlgorithmId().getObjectId().getId().equals(
                    AlgorithmId.SM2_oid.toString())) {

                byte[] keyData = spki.getPublicKeyData().getBytes();

                if (keyData.length == 65) {

                    byte[] point = new byte[64];
                    System.arraycopy(keyData, 1, point, 0, 64);
                    key = new SM2PublicKey(point);
                }
                else if (keyData.length == 64) {

                    key = new SM2PublicKey(keyData);
                }
            }
            else {

                ASN1Sequence keySeq =
                        ASN1Sequence.getInstance(spki
                                .getPublicKey());

                RSAPublicKeyStructure rsa =
                        new RSAPublicKeyStructure(keySeq);

                if (rsa != null) {

                    BigInteger n = rsa.getModulus();
                    BigInteger e = rsa.getPublicExponent();

                    RSAPublicKeySpec pubkeyspec =
                            new RSAPublicKeySpec(n, e);
                    key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                            pubkeyspec);
                }
            }

        }
        catch (Exception e) {

            log.warn("Get RSA Public Key Failed["
                    + e.getMessage() + "]", e);
        }

        return key;
    }
}
