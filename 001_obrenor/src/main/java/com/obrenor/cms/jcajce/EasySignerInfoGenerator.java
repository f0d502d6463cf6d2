/*
 * Builds a CMS SignerInfo around a signature computed elsewhere. The constructor stores the signer
 * certificate, both algorithm identifiers and the signature bytes. generate names the signer by
 * the certificate's issuer and serial number and places the stored values into the SignerInfo
 * unchanged, so content written to the calculating stream plays no part.
 */
package com.obrenor.cms.jcajce;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.operator.OperatorCreationException;

public class EasySignerInfoGenerator extends SignerInfoGenerator {

	private X509Certificate _cert = null;
	private AlgorithmIdentifier _digestAlgId = null;
	private AlgorithmIdentifier _signatureAlgId = null;
	private byte[] _signature = null;

	public EasySignerInfoGenerator(X509Certificate cert, AlgorithmIdentifier digestAlgId, AlgorithmIdentifier signatureAlgId, byte[] signature) throws OperatorCreationException {
		// The base class is given no operators, so this class supplies the digest algorithm,
		// stream and SignerInfo itself.
		super(null, null, null, true);

		this._cert = cert;
		this._digestAlgId = digestAlgId;
		this._signatureAlgId = signatureAlgId;
		this._signature = signature;
	}

	@Override
	public AlgorithmIdentifier getDigestAlgorithm() {
		return _digestAlgId;
	}

	@Override
	public OutputStream getCalculatingOutputStream() {
		// Each call returns a new buffer whose contents are never read, since the signature is
		// already fixed.
		return new ByteArrayOutputStream();
	}

	@Override
	public SignerInfo generate(ASN1ObjectIdentifier asn1objectidentifier) throws CMSException {
		X500Name issuer = X500Name.getInstance(this._cert.getIssuerX500Principal().getEncoded());
		BigInteger serialNumber = this._cert.getSerialNumber();
		IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(issuer, serialNumber);

		// Both attribute sets are null, so the stored signature has to cover the content directly;
		// the content type argument is ignored.
		return new SignerInfo(new SignerIdentifier(issuerAndSerialNumber), this._digestAlgId, null, this._signatureAlgId, new DEROctetString(this._signature), null);
	}
}
