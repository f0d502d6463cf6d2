/*
 * Recovers content-encryption keys addressed to one RSA certificate: interested picks recipients
 * by matching their identifier against that certificate, and decrypt turns encrypted key bytes
 * back into a secret key with the stored private key.
 */
package com.obrenor.cms.jcajce;

import com.obrenor.cms.CMSEnvelopedAsymmetricDecryptor;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.RecipientId;

public class CMSEnvelopedRSADecryptor implements CMSEnvelopedAsymmetricDecryptor {

	private X509Certificate certificate;
	private RSAPrivateKey privateKey;

	public CMSEnvelopedRSADecryptor(X509Certificate certificate, RSAPrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	@Override
	public boolean interested(RecipientId rid, AlgorithmIdentifier keyEncAlg) {
		// The key-encryption algorithm is not consulted; only the recipient identifier decides.
		return rid.match(this.certificate);
	}

	@Override
	public Key decrypt(byte[] encryptedKey, String algorithm) {
		try {
			Cipher encCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			Key key = null;
			try {
				encCipher.init(Cipher.UNWRAP_MODE, this.privateKey);
				key = encCipher.unwrap(encryptedKey, algorithm, Cipher.SECRET_KEY);
			} catch (Exception e) {
				// If unwrapping fails, the same cipher is reinitialised to decrypt the raw key
				// bytes, which are then labelled with the requested algorithm name.
				System.out.println("unwrap mode failed,try decrypt mode.");
				encCipher.init(Cipher.DECRYPT_MODE, this.privateKey);
				key = new SecretKeySpec(encCipher.doFinal(encryptedKey), algorithm);
			}
			return key;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
