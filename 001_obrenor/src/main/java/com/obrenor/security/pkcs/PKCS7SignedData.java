package com.obrenor.security.pkcs;

import cn.topca.security.sm.TopSMProvider;

import com.obrenor.security.cert.X509Util;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * Builds a detached PKCS#7 SignedData: the data given to update() is signed directly (no
 * authenticated attributes) and left out of the result; the certificate chain and one SignerInfo
 * go in. {@link PKCS7} reads and verifies the result. Digests SHA1, MD5 (with RSA keys) and SM3
 * (with SM2 keys).
 */
public class PKCS7SignedData {

	private static final String SM2_OID = "1.2.156.10197.1.301";

	static {
		Security.addProvider(new TopSMProvider());
	}

	private Signature signature;
	private X509CertificateStructure[] certificates;
	private AlgorithmIdentifier digestAlgorithm;
	private AlgorithmIdentifier digestEncryptionAlgorithm;

	/**
	 * @param privateKey
	 *            the signer's private key
	 * @param certChain
	 *            the signer's certificate first, then the rest of its chain
	 * @param hashAlgorithm
	 *            the digest name, e.g. "SHA1", "MD5", "SM3"
	 */
	public PKCS7SignedData(PrivateKey privateKey, Certificate[] certChain, String hashAlgorithm)
			throws SecurityException, InvalidKeyException, NoSuchProviderException,
			NoSuchAlgorithmException {
		this(privateKey, certChain, hashAlgorithm, null);
	}

	/**
	 * @param privateKey
	 *            the signer's private key
	 * @param certChain
	 *            the signer's certificate first, then the rest of its chain
	 * @param hashAlgorithm
	 *            the digest name, e.g. "SHA1", "MD5", "SM3"
	 * @param provider
	 *            the name of the provider that signs (the one holding the key), or null for the
	 *            installed providers
	 */
	public PKCS7SignedData(PrivateKey privateKey, Certificate[] certChain, String hashAlgorithm,
			String provider) throws SecurityException, InvalidKeyException,
			NoSuchProviderException, NoSuchAlgorithmException {
		String digestName = hashAlgorithm.trim().toUpperCase().replaceAll("-", "");
		String keyAlgorithm = privateKey.getAlgorithm();
		String encryptionName;
		if ("SM2".equalsIgnoreCase(keyAlgorithm) || SM2_OID.equals(keyAlgorithm)) {
			encryptionName = "SM2";
		} else if ("EC".equalsIgnoreCase(keyAlgorithm)) {
			encryptionName = "ECDSA";
		} else {
			encryptionName = keyAlgorithm.toUpperCase();
		}

		try {
			this.digestAlgorithm = new AlgorithmIdentifier(X509Util.getAlgorithmOID(digestName),
					new DERNull());
			DERObjectIdentifier encryptionOID = X509Util.getAlgorithmOID(encryptionName);
			if ("RSA".equals(encryptionName)) {
				this.digestEncryptionAlgorithm = new AlgorithmIdentifier(encryptionOID, new DERNull());
			} else {
				this.digestEncryptionAlgorithm = new AlgorithmIdentifier(encryptionOID);
			}
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException(e.getMessage());
		}

		String signatureName = digestName + "with" + encryptionName;
		if (provider == null) {
			this.signature = Signature.getInstance(signatureName);
		} else {
			this.signature = Signature.getInstance(signatureName, provider);
		}
		this.signature.initSign(privateKey);

		this.certificates = new X509CertificateStructure[certChain.length];
		try {
			for (int i = 0; i < certChain.length; i++) {
				this.certificates[i] = X509CertificateStructure.getInstance(ASN1Object
						.fromByteArray(certChain[i].getEncoded()));
			}
		} catch (CertificateEncodingException e) {
			throw new SecurityException("can't encode signer certificate: " + e.getMessage());
		} catch (IOException e) {
			throw new SecurityException("can't decode signer certificate: " + e.getMessage());
		}
	}

	/**
	 * Adds data to be signed.
	 */
	public void update(byte[] buf, int off, int len) throws SignatureException {
		this.signature.update(buf, off, len);
	}

	/**
	 * Signs the data given to update() and returns the DER encoding of the ContentInfo that holds
	 * the detached SignedData.
	 * 
	 * @throws SecurityException
	 *             if signing or encoding fails
	 */
	public byte[] getEncoded() {
		byte[] encryptedDigest;
		try {
			encryptedDigest = this.signature.sign();
		} catch (SignatureException e) {
			throw new SecurityException("can't sign: " + e.getMessage());
		}

		X509CertificateStructure signerCert = this.certificates[0];
		SignerInfo signerInfo = new SignerInfo(new DERInteger(1), new IssuerAndSerialNumber(
				signerCert.getIssuer(), signerCert.getSerialNumber()), this.digestAlgorithm, null,
				this.digestEncryptionAlgorithm, new DEROctetString(encryptedDigest), null);

		ASN1EncodableVector certs = new ASN1EncodableVector();
		for (int i = 0; i < this.certificates.length; i++) {
			certs.add(this.certificates[i]);
		}

		SignedData signedData = new SignedData(new DERInteger(1), new DERSet(this.digestAlgorithm),
				new ContentInfo(PKCSObjectIdentifiers.data, (DEREncodable) null), new DERSet(certs),
				null, new DERSet(signerInfo));
		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData);
		try {
			return contentInfo.getEncoded(ASN1Encodable.DER);
		} catch (IOException e) {
			throw new SecurityException("can't encode PKCS7SignedData object: " + e.getMessage());
		}
	}
}
