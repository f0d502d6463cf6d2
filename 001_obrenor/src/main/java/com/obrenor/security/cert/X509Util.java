package com.obrenor.security.cert;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Algorithm names and their object identifiers, for building AlgorithmIdentifiers of keys,
 * digests and signatures (PKCS#10 requests, PKCS#7 signatures).
 */
public class X509Util {

    private static final Map ALGORITHM_OIDS = new HashMap();

    static {
        // key algorithms
        ALGORITHM_OIDS.put("RSA", "1.2.840.113549.1.1.1");
        ALGORITHM_OIDS.put("DSA", "1.2.840.10040.4.1");
        ALGORITHM_OIDS.put("EC", "1.2.840.10045.2.1");
        ALGORITHM_OIDS.put("ECDSA", "1.2.840.10045.2.1");
        ALGORITHM_OIDS.put("SM2", "1.2.156.10197.1.301");
        // digest algorithms
        ALGORITHM_OIDS.put("MD2", "1.2.840.113549.2.2");
        ALGORITHM_OIDS.put("MD5", "1.2.840.113549.2.5");
        ALGORITHM_OIDS.put("SHA1", "1.3.14.3.2.26");
        ALGORITHM_OIDS.put("SHA-1", "1.3.14.3.2.26");
        ALGORITHM_OIDS.put("SHA", "1.3.14.3.2.26");
        ALGORITHM_OIDS.put("SHA224", "2.16.840.1.101.3.4.2.4");
        ALGORITHM_OIDS.put("SHA256", "2.16.840.1.101.3.4.2.1");
        ALGORITHM_OIDS.put("SHA384", "2.16.840.1.101.3.4.2.2");
        ALGORITHM_OIDS.put("SHA512", "2.16.840.1.101.3.4.2.3");
        ALGORITHM_OIDS.put("SM3", "1.2.156.10197.1.401");
        // signature algorithms
        ALGORITHM_OIDS.put("MD2WITHRSA", "1.2.840.113549.1.1.2");
        ALGORITHM_OIDS.put("MD5WITHRSA", "1.2.840.113549.1.1.4");
        ALGORITHM_OIDS.put("SHA1WITHRSA", "1.2.840.113549.1.1.5");
        ALGORITHM_OIDS.put("SHA224WITHRSA", "1.2.840.113549.1.1.14");
        ALGORITHM_OIDS.put("SHA256WITHRSA", "1.2.840.113549.1.1.11");
        ALGORITHM_OIDS.put("SHA384WITHRSA", "1.2.840.113549.1.1.12");
        ALGORITHM_OIDS.put("SHA512WITHRSA", "1.2.840.113549.1.1.13");
        ALGORITHM_OIDS.put("SHA1WITHDSA", "1.2.840.10040.4.3");
        ALGORITHM_OIDS.put("SHA1WITHECDSA", "1.2.840.10045.4.1");
        ALGORITHM_OIDS.put("SHA256WITHECDSA", "1.2.840.10045.4.3.2");
        ALGORITHM_OIDS.put("SM3WITHSM2", "1.2.156.10197.1.501");
    }

    /**
     * The object identifier of a key, digest or signature algorithm.
     * 
     * @param algorithmName
     *            the algorithm name in any case ("RSA", "SM2", "SHA1withRSA", "SM3withSM2", ...);
     *            a name that is already a dotted OID is taken as it is
     * @return the object identifier
     * @throws IllegalArgumentException
     *             if the name is not known
     */
    public static DERObjectIdentifier getAlgorithmOID(String algorithmName) {
        String oid = (String) ALGORITHM_OIDS.get(algorithmName.trim().toUpperCase());
        if (oid == null) {
            if (algorithmName.trim().matches("[0-2](\\.[0-9]+)+")) {
                oid = algorithmName.trim();
            } else {
                throw new IllegalArgumentException("unknown algorithm: " + algorithmName);
            }
        }
        return new DERObjectIdentifier(oid);
    }
}
