/*
 * Stand-in for the outside TopSM SM2 provider (cn.topca): encoding and decoding of SM2 keys.
 * The SM2/SM3 arithmetic itself is handed to Tencent Kona (com.tencent.kona:kona-crypto).
 */
package cn.topca.security.sm;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import com.tencent.kona.crypto.KonaCryptoProvider;
import com.tencent.kona.crypto.spec.SM2ParameterSpec;

/**
 * SM2 keys in the forms certificates and key stores carry them. Public keys: X.509
 * SubjectPublicKeyInfo with id-ecPublicKey and the SM2 curve (1.2.156.10197.1.301) as parameter,
 * or with 1.2.156.10197.1.301 as the algorithm itself; the point uncompressed (04||x||y), bare
 * (x||y) or compressed. Private keys: PKCS#8 holding an RFC 5915 ECPrivateKey, or the bare
 * 32-byte scalar.
 */
final class SM2Keys {

	static final String EC_PUBLIC_KEY_OID = "1.2.840.10045.2.1";
	static final String SM2_OID = "1.2.156.10197.1.301";
	static final String SM3_OID = "1.2.156.10197.1.401";
	static final String SM3_WITH_SM2_OID = "1.2.156.10197.1.501";

	/**
	 * Kona does the SM2/SM3 work. It looks itself up by name ("KonaCrypto") for its EC
	 * parameters, so it has to be registered; it is appended after the providers already there
	 * (the callers register "TopSM" before they use it, so TopSM's services come first).
	 */
	static final Provider KONA;

	static {
		Provider kona = Security.getProvider("KonaCrypto");
		if (kona == null) {
			kona = new KonaCryptoProvider();
			Security.addProvider(kona);
		}
		KONA = kona;
	}

	static final ECParameterSpec PARAMS = SM2ParameterSpec.instance();

	private static final BigInteger P = ((ECFieldFp) PARAMS.getCurve().getField()).getP();

	private SM2Keys() {
	}

	/** Whether an AlgorithmIdentifier names an SM2 key (either of the two forms). */
	static boolean isSM2Algorithm(AlgorithmIdentifier alg) {
		String oid = alg.getObjectId().getId();
		if (SM2_OID.equals(oid)) {
			return true;
		}
		if (EC_PUBLIC_KEY_OID.equals(oid)) {
			DEREncodable params = alg.getParameters();
			return params instanceof DERObjectIdentifier
					&& SM2_OID.equals(((DERObjectIdentifier) params).getId());
		}
		return false;
	}

	/** Whether EC domain parameters are the SM2 curve (null counts as SM2). */
	static boolean isSM2Params(ECParameterSpec params) {
		return params == null || (params.getCurve().equals(PARAMS.getCurve())
				&& params.getGenerator().equals(PARAMS.getGenerator())
				&& params.getOrder().equals(PARAMS.getOrder()));
	}

	/** The SM2 public key of a SubjectPublicKeyInfo, or null when it holds another algorithm. */
	static SM2PublicKey publicKeyOf(SubjectPublicKeyInfo spki) throws InvalidKeyException {
		if (!isSM2Algorithm(spki.getAlgorithmId())) {
			return null;
		}
		return new SM2PublicKey(decodePoint(spki.getPublicKeyData().getBytes()));
	}

	/**
	 * The public key of a certificate: an {@link SM2PublicKey} when its SubjectPublicKeyInfo is
	 * SM2, else whatever the certificate object gives.
	 */
	static PublicKey publicKeyOf(Certificate cert) throws InvalidKeyException {
		if (cert instanceof SM2X509Certificate) {
			return cert.getPublicKey();
		}
		try {
			X509CertificateStructure x509 = X509CertificateStructure.getInstance(
					ASN1Object.fromByteArray(cert.getEncoded()));
			SM2PublicKey key = publicKeyOf(x509.getSubjectPublicKeyInfo());
			if (key != null) {
				return key;
			}
		} catch (CertificateEncodingException e) {
			throw new InvalidKeyException(e.getMessage(), e);
		} catch (IOException e) {
			throw new InvalidKeyException(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			// not an X.509 certificate: fall through to the certificate's own key
		}
		return cert.getPublicKey();
	}

	/** Decodes an SM2 public key from X.509 SubjectPublicKeyInfo or a bare point. */
	static SM2PublicKey decodePublic(byte[] encoded) throws InvalidKeyException {
		if (encoded == null) {
			throw new InvalidKeyException("Public key has no encoding");
		}
		int n = encoded.length;
		if (n == 64 || (n == 65 && encoded[0] == 0x04) || (n == 33 && (encoded[0] == 0x02 || encoded[0] == 0x03))) {
			return new SM2PublicKey(decodePoint(encoded));
		}
		SubjectPublicKeyInfo spki;
		try {
			spki = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(encoded));
		} catch (Exception e) {
			throw new InvalidKeyException("Neither an SM2 point nor a SubjectPublicKeyInfo: " + e.getMessage(), e);
		}
		SM2PublicKey key = publicKeyOf(spki);
		if (key == null) {
			throw new InvalidKeyException("Not an SM2 public key: " + spki.getAlgorithmId().getObjectId().getId());
		}
		return key;
	}

	/** Decodes an SM2 private key from PKCS#8 or the bare 32-byte scalar. */
	static SM2PrivateKey decodePrivate(byte[] encoded) throws InvalidKeyException {
		if (encoded == null) {
			throw new InvalidKeyException("Private key has no encoding");
		}
		if (encoded.length == 32) {
			return new SM2PrivateKey(new BigInteger(1, encoded));
		}
		try {
			PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(encoded));
			if (!isSM2Algorithm(info.getAlgorithmId())) {
				throw new InvalidKeyException("Not an SM2 private key: " + info.getAlgorithmId().getObjectId().getId());
			}
			DERObject inner = info.getPrivateKey();
			if (inner instanceof DERInteger) {
				return new SM2PrivateKey(((DERInteger) inner).getPositiveValue());
			}
			// RFC 5915: SEQUENCE { version 1, privateKey OCTET STRING, [0] params, [1] publicKey }
			ASN1Sequence seq = ASN1Sequence.getInstance(inner);
			byte[] d = ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets();
			return new SM2PrivateKey(new BigInteger(1, d));
		} catch (InvalidKeyException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidKeyException("Bad PKCS#8 SM2 private key: " + e.getMessage(), e);
		}
	}

	/**
	 * The point of a bare point or an SM2 SubjectPublicKeyInfo, for constructors: bad bytes are an
	 * IllegalArgumentException.
	 */
	static ECPoint pointOf(byte[] bits) {
		try {
			return decodePublic(bits).getW();
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The point of an uncompressed (04||x||y), bare (x||y) or compressed (02|03||x) encoding. */
	static ECPoint decodePoint(byte[] bits) throws InvalidKeyException {
		BigInteger x;
		BigInteger y;
		if (bits.length == 65 && bits[0] == 0x04) {
			x = new BigInteger(1, copy(bits, 1, 32));
			y = new BigInteger(1, copy(bits, 33, 32));
		} else if (bits.length == 64) {
			x = new BigInteger(1, copy(bits, 0, 32));
			y = new BigInteger(1, copy(bits, 32, 32));
		} else if (bits.length == 33 && (bits[0] == 0x02 || bits[0] == 0x03)) {
			x = new BigInteger(1, copy(bits, 1, 32));
			EllipticCurve c = PARAMS.getCurve();
			BigInteger rhs = x.pow(3).add(c.getA().multiply(x)).add(c.getB()).mod(P);
			// p = 3 (mod 4) for the SM2 prime, so a square root is rhs^((p+1)/4)
			y = rhs.modPow(P.add(BigInteger.ONE).shiftRight(2), P);
			if (y.testBit(0) != (bits[0] == 0x03)) {
				y = P.subtract(y);
			}
		} else {
			throw new InvalidKeyException("Bad SM2 public point encoding, length " + bits.length);
		}
		return checkPoint(new ECPoint(x, y));
	}

	/** The point itself, when it lies on the SM2 curve. */
	static ECPoint checkPoint(ECPoint w) throws InvalidKeyException {
		if (w == null || ECPoint.POINT_INFINITY.equals(w)) {
			throw new InvalidKeyException("SM2 public point is missing or infinite");
		}
		BigInteger x = w.getAffineX();
		BigInteger y = w.getAffineY();
		EllipticCurve c = PARAMS.getCurve();
		BigInteger lhs = y.multiply(y).mod(P);
		BigInteger rhs = x.pow(3).add(c.getA().multiply(x)).add(c.getB()).mod(P);
		if (x.signum() < 0 || y.signum() < 0 || x.compareTo(P) >= 0 || y.compareTo(P) >= 0 || !lhs.equals(rhs)) {
			throw new InvalidKeyException("The point is not on the SM2 curve");
		}
		return w;
	}

	/** X.509 SubjectPublicKeyInfo: id-ecPublicKey, SM2 curve, uncompressed point. */
	static byte[] encodePublic(ECPoint w) {
		byte[] point = new byte[65];
		point[0] = 0x04;
		System.arraycopy(toBytes32(w.getAffineX()), 0, point, 1, 32);
		System.arraycopy(toBytes32(w.getAffineY()), 0, point, 33, 32);
		SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(ecAlgorithm(), point);
		return spki.getDEREncoded();
	}

	/** PKCS#8 PrivateKeyInfo: id-ecPublicKey, SM2 curve, RFC 5915 ECPrivateKey (version 1, d). */
	static byte[] encodePrivate(BigInteger s) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(1));
		v.add(new DEROctetString(toBytes32(s)));
		PrivateKeyInfo info = new PrivateKeyInfo(ecAlgorithm(), new DERSequence(v));
		return info.getDEREncoded();
	}

	/** An EC public key Kona accepts, from any SM2 public key object. */
	static ECPublicKey toECPublic(PublicKey key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException("Public key is null");
		}
		if (key instanceof ECPublicKey) {
			if (!isSM2Params(((ECPublicKey) key).getParams())) {
				throw new InvalidKeyException("EC public key is not on the SM2 curve");
			}
			return (ECPublicKey) key;
		}
		return decodePublic(key.getEncoded());
	}

	/** An EC private key Kona accepts, from any SM2 private key object. */
	static ECPrivateKey toECPrivate(PrivateKey key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException("Private key is null");
		}
		if (key instanceof ECPrivateKey) {
			if (!isSM2Params(((ECPrivateKey) key).getParams())) {
				throw new InvalidKeyException("EC private key is not on the SM2 curve");
			}
			return (ECPrivateKey) key;
		}
		return decodePrivate(key.getEncoded());
	}

	static byte[] toBytes32(BigInteger n) {
		byte[] b = n.toByteArray();
		byte[] out = new byte[32];
		if (b.length >= 32) {
			System.arraycopy(b, b.length - 32, out, 0, 32);
		} else {
			System.arraycopy(b, 0, out, 32 - b.length, b.length);
		}
		return out;
	}

	private static AlgorithmIdentifier ecAlgorithm() {
		return new AlgorithmIdentifier(new DERObjectIdentifier(EC_PUBLIC_KEY_OID), new DERObjectIdentifier(SM2_OID));
	}

	private static byte[] copy(byte[] src, int off, int len) {
		byte[] out = new byte[len];
		System.arraycopy(src, off, out, 0, len);
		return out;
	}
}
