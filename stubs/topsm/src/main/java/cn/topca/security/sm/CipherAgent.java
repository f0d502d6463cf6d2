/*
 * Stand-in for the outside TopSM SM2 provider (cn.topca): SM2 public key encryption to the key of
 * a certificate. The cipher itself is Tencent Kona's Cipher "SM2".
 */
package cn.topca.security.sm;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.cert.Certificate;

import javax.crypto.Cipher;

/**
 * A cipher that takes its key from a certificate, reading SM2 public keys from the certificate's
 * SubjectPublicKeyInfo even when the certificate object itself cannot give them.
 *
 * <p>
 * For "SM2" the output is Kona's, the GM/T 0009 DER form SEQUENCE { x INTEGER, y INTEGER,
 * hash OCTET STRING (C3, SM3), ciphertext OCTET STRING (C2) }, which Kona's Cipher "SM2" (and
 * OpenSSL) decrypt with the private key.
 */
public class CipherAgent {

	private final Cipher cipher;

	private CipherAgent(Cipher cipher) {
		this.cipher = cipher;
	}

	/**
	 * @param algorithm
	 *            the cipher, e.g. "SM2"
	 * @throws GeneralSecurityException
	 *             if no such cipher is known
	 */
	public static CipherAgent getInstance(String algorithm) throws GeneralSecurityException {
		return new CipherAgent(Cipher.getInstance(algorithm, SM2Keys.KONA));
	}

	/**
	 * @param mode
	 *            Cipher.ENCRYPT_MODE (the certificate holds only the public key)
	 * @param cert
	 *            the recipient's certificate
	 */
	public void init(int mode, Certificate cert) throws GeneralSecurityException {
		Key key = SM2Keys.publicKeyOf(cert);
		cipher.init(mode, key);
	}

	public byte[] doFinal(byte[] input) throws GeneralSecurityException {
		return cipher.doFinal(input);
	}
}
