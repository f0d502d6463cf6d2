/*
 * Stand-in for the outside TopSM SM2 provider (cn.topca): an SM2 private key, as its key pair
 * generator and key factory give it. Tencent Kona does the arithmetic with it.
 */
package cn.topca.security.sm;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

/**
 * An SM2 private key: the scalar d. getAlgorithm() is "SM2"; getEncoded() is PKCS#8 with
 * id-ecPublicKey, the SM2 curve and an RFC 5915 ECPrivateKey, so key stores can hold it.
 */
final class SM2PrivateKey implements ECPrivateKey {

	private static final long serialVersionUID = -2520212867745826451L;

	private final BigInteger s;

	SM2PrivateKey(BigInteger s) {
		this.s = s;
	}

	@Override
	public String getAlgorithm() {
		return "SM2";
	}

	@Override
	public String getFormat() {
		return "PKCS#8";
	}

	@Override
	public byte[] getEncoded() {
		return SM2Keys.encodePrivate(s);
	}

	@Override
	public BigInteger getS() {
		return s;
	}

	@Override
	public ECParameterSpec getParams() {
		return SM2Keys.PARAMS;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SM2PrivateKey && s.equals(((SM2PrivateKey) obj).s);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(SM2Keys.toBytes32(s));
	}
}
