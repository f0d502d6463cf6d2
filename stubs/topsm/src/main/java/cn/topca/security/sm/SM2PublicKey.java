/*
 * Stand-in for the outside TopSM SM2 provider (cn.topca): an SM2 public key. The signing and
 * encryption with it are done by Tencent Kona, which takes it as an ECPublicKey.
 */
package cn.topca.security.sm;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * An SM2 public key: a point on the SM2 curve. getAlgorithm() is "SM2"; getEncoded() is the X.509
 * SubjectPublicKeyInfo with id-ecPublicKey (1.2.840.10045.2.1), the SM2 curve
 * (1.2.156.10197.1.301) as parameter and the uncompressed point 04||x||y.
 */
public class SM2PublicKey implements ECPublicKey {

	private static final long serialVersionUID = 3395447406880512390L;

	/** Rebuilt from the encoding after deserialization (ECPoint is not serializable). */
	private transient ECPoint w;

	private final byte[] encoded;

	/**
	 * @param point
	 *            the public point as x||y, 32 bytes each (64 bytes); 04||x||y (65 bytes) is read
	 *            too
	 * @throws IllegalArgumentException
	 *             if the bytes are not a point on the SM2 curve
	 */
	public SM2PublicKey(byte[] point) {
		this(decode(point));
	}

	SM2PublicKey(ECPoint w) {
		this.w = w;
		this.encoded = SM2Keys.encodePublic(w);
	}

	private static ECPoint decode(byte[] point) {
		if (point == null) {
			throw new IllegalArgumentException("SM2 public key point is null");
		}
		return SM2Keys.pointOf(point);
	}

	@Override
	public String getAlgorithm() {
		return "SM2";
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		return encoded.clone();
	}

	@Override
	public ECPoint getW() {
		if (w == null) {
			w = SM2Keys.pointOf(encoded);
		}
		return w;
	}

	@Override
	public ECParameterSpec getParams() {
		return SM2Keys.PARAMS;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SM2PublicKey)) {
			return false;
		}
		return Arrays.equals(encoded, ((SM2PublicKey) obj).encoded);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encoded);
	}

	@Override
	public String toString() {
		return "SM2 public key\n  x: " + getW().getAffineX().toString(16) + "\n  y: " + getW().getAffineY().toString(16);
	}
}
