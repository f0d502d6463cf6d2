/*
 * Signs messages as PKCS#7 signed data, using a private key that the Windows certificate store
 * returns for a chosen certificate. initCertWithKey must run first, since signMessage needs the
 * key and certificate it stores.
 */
package com.obrenor.cryptorole.bc;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.WindowsCertStore;

import java.security.cert.X509Certificate;

import com.obrenor.security.pkcs.PKCS7SignedData;

public class SenderSunMSCAPIImpl extends SenderBcImpl {

	private WindowsCertStore windowsCertStore;

	public SenderSunMSCAPIImpl(WindowsCertStore windowsCertStore) {
		this.windowsCertStore = windowsCertStore;
	}

	public void initCertWithKey(X509Certificate certOfSigner) throws CryptoException {

		this.certOfSigner = certOfSigner;
		try {
			// Lookup failures are wrapped in CryptoException; a null key is rejected just below.
			keyOfSigner =  windowsCertStore.getPrivateKey(certOfSigner);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
		if (keyOfSigner == null) {
			throw new CryptoException("指定的证书[" + certOfSigner.getSubjectDN().toString() + "]没有私钥。");
		}
	}

	@Override
	public byte[] signMessage(byte[] originalMessage) throws CryptoException {

		if (this.keyOfSigner == null || this.certOfSigner == null) {
			throw new CryptoException(notInitializeKeyMessage);
		}

		X509Certificate[] chain = new X509Certificate[1];
		chain[0] = certOfSigner;
		try {
			// The digest name is the part before "with": "SHA1withRSA" gives "SHA1". A name
			// without "with" throws inside this try and surfaces as CryptoException.
			PKCS7SignedData p7Object = new PKCS7SignedData(keyOfSigner, chain, this.signAlgorithm.substring(0, signAlgorithm.toLowerCase().indexOf("with")),windowsCertStore.getProvider().getName());
			p7Object.update(originalMessage, 0, originalMessage.length);
			return p7Object.getEncoded();

		} catch (Exception e) {
			throw new CryptoException(e);
		}

	}

}
