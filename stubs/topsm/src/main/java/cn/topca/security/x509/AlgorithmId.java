/*
 * Stand-in for the outside TopSM SM2 provider (cn.topca): the algorithm object identifiers the
 * project reads. The real cryptographic work of this stand-in is done by Tencent Kona.
 */
package cn.topca.security.x509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers of the algorithms the project names; toString() gives the dotted form.
 */
public class AlgorithmId {

	/** SM2 (the public key algorithm and the SM2 curve), GM/T 0006. */
	public static final ASN1ObjectIdentifier SM2_oid = new ASN1ObjectIdentifier("1.2.156.10197.1.301");

	/** SM3 digest. */
	public static final ASN1ObjectIdentifier SM3_oid = new ASN1ObjectIdentifier("1.2.156.10197.1.401");

	/** SM2 signature over an SM3 digest. */
	public static final ASN1ObjectIdentifier SM3withSM2_oid = new ASN1ObjectIdentifier("1.2.156.10197.1.501");

	/** SHA-1 digest. */
	public static final ASN1ObjectIdentifier SHA_oid = new ASN1ObjectIdentifier("1.3.14.3.2.26");

	/** PKCS#1 rsaEncryption. */
	public static final ASN1ObjectIdentifier RSAEncryption_oid = new ASN1ObjectIdentifier("1.2.840.113549.1.1.1");

	private AlgorithmId() {
	}
}
