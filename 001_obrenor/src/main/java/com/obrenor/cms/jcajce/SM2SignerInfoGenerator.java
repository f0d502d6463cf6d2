/*
 * Produces a CMS SignerInfo signed with SM3withSM2. The constructor accepts only an SM2
 * certificate together with an SM2 private key and fixes the SM3 and SM2 identifiers. Callers
 * write content into the stream from getCalculatingOutputStream, then generate signs the buffered
 * bytes and names the signer by the certificate's issuer and serial number.
 */
package com.obrenor.cms.jcajce;

import cn.topca.security.x509.AlgorithmId;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * 自定义BC对象，支持SM2证书的SignerInfo生成器
 */
public class SM2SignerInfoGenerator extends SignerInfoGenerator {

	/**
	 * One buffer per instance that is never reset, so every generate call signs all content
	 * written since construction.
	 */
	private ByteArrayOutputStream _stream = null;
	private PrivateKey _key = null;
	private X509Certificate _cert = null;

	// digest algorithm (SM3)
	private AlgorithmIdentifier digestAlgId = null;
	// signature algorithm (SM2)
	private AlgorithmIdentifier signatureAlgId = null;

	public SM2SignerInfoGenerator(PrivateKey key, X509Certificate cert) throws OperatorCreationException {
		super(null, null, null, true);

		if (key == null || cert == null) {
			throw new OperatorCreationException("key and cert can not be null");
		}

		// The certificate's key must report exactly SM2, case-sensitive, while the private key may
		// report either SM2 or the SM2 OID string; a key reporting, for example, EC fails with
		// OperatorCreationException.
		if ("SM2".equals(cert.getPublicKey().getAlgorithm()) && ("SM2".equals(key.getAlgorithm())
				|| AlgorithmId.SM2_oid.toString().equals(key.getAlgorithm()))) {
			this._stream = new ByteArrayOutputStream();
			this._key = key;
			this._cert = cert;
			this.digestAlgId = new AlgorithmIdentifier(new DERObjectIdentifier(AlgorithmId.SM3_oid.toString()));
			this.signatureAlgId = new AlgorithmIdentifier(new DERObjectIdentifier(AlgorithmId.SM2_oid.toString()));
		} else {
			throw new OperatorCreationException("Not a SM2 key or cert");
		}
	}

	public AlgorithmIdentifier getDigestAlgorithm() {
		return this.digestAlgId;
	}

	public OutputStream getCalculatingOutputStream() {
		return this._stream;
	}

	public SignerInfo generate(ASN1ObjectIdentifier asn1objectidentifier) throws CMSException {
		try {
			// Signature.getInstance searches the registered providers, so a provider offering
			// SM3withSM2 must be installed, or a CMSException reporting the missing algorithm
			// follows.
			Signature sign = Signature.getInstance("SM3withSM2");
			sign.initSign(this._key);
			sign.update(this._stream.toByteArray());
			byte[] signature = sign.sign();

			X500Name issuer = X500Name.getInstance(this._cert.getIssuerX500Principal().getEncoded());
			BigInteger serialNumber = this._cert.getSerialNumber();
			IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(issuer, serialNumber);

			// No signed or unsigned attributes are included, so the signature covers the raw
			// content itself.
			return new SignerInfo(new SignerIdentifier(issuerAndSerialNumber), this.digestAlgId, null, this.signatureAlgId, new DEROctetString(signature), null);
		} catch (NoSuchAlgorithmException e) {
			throw new CMSException("No Such Algorithm SM3withSM2", e);
		} catch (InvalidKeyException e) {
			throw new CMSException("Invalid Key", e);
		} catch (SignatureException e) {
			throw new CMSException("Calculate signature failed", e);
		}
	}
}
