/*
 * Stand-in for the outside TopSM SM2 provider (cn.topca): the X.509 certificate object its
 * CertificateFactory gives for SM2 certificates. Parsing is BouncyCastle's; SM2/SM3 is Kona's.
 */
package cn.topca.security.sm;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * An X.509 certificate with an SM2 public key or an SM3withSM2 signature. Its fields are read by
 * BouncyCastle's X509CertificateObject; getPublicKey() gives an {@link SM2PublicKey} for SM2 keys,
 * and verify checks SM3withSM2 signatures (with the SM2 default ID) without the provider having
 * to be registered.
 */
final class SM2X509Certificate extends X509Certificate {

	private static final long serialVersionUID = 6040233815519916207L;

	private final X509CertificateStructure x509;

	private final X509CertificateObject cert;

	private final PublicKey publicKey;

	SM2X509Certificate(X509CertificateStructure x509) throws CertificateParsingException {
		this.x509 = x509;
		this.cert = new X509CertificateObject(x509);
		PublicKey key;
		try {
			key = SM2Keys.publicKeyOf(x509.getSubjectPublicKeyInfo());
		} catch (InvalidKeyException e) {
			throw new CertificateParsingException("Bad SM2 public key: " + e.getMessage());
		}
		this.publicKey = key;
	}

	private boolean isSM3withSM2() {
		return SM2Keys.SM3_WITH_SM2_OID.equals(cert.getSigAlgOID());
	}

	@Override
	public PublicKey getPublicKey() {
		return publicKey != null ? publicKey : cert.getPublicKey();
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		if (isSM3withSM2()) {
			checkSM3withSM2(key, Signature.getInstance("SM3withSM2", TopSMProvider.INSTANCE));
		} else {
			cert.verify(key);
		}
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException,
			NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		if (isSM3withSM2()) {
			checkSM3withSM2(key, sigProvider == null || sigProvider.length() == 0
					? Signature.getInstance("SM3withSM2", TopSMProvider.INSTANCE)
					: Signature.getInstance("SM3withSM2", sigProvider));
		} else {
			cert.verify(key, sigProvider);
		}
	}

	private void checkSM3withSM2(PublicKey key, Signature signature) throws CertificateException,
			InvalidKeyException, SignatureException {
		if (!x509.getSignatureAlgorithm().getObjectId().equals(x509.getTBSCertificate().getSignature().getObjectId())) {
			throw new CertificateException("signature algorithm in TBS cert not same as outer cert");
		}
		signature.initVerify(key);
		signature.update(getTBSCertificate());
		if (!signature.verify(getSignature())) {
			throw new SignatureException("certificate does not verify with supplied key");
		}
	}

	@Override
	public String getSigAlgName() {
		return isSM3withSM2() ? "SM3withSM2" : cert.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	@Override
	public int getVersion() {
		return cert.getVersion();
	}

	@Override
	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	@Override
	public Principal getIssuerDN() {
		return cert.getIssuerDN();
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return cert.getIssuerX500Principal();
	}

	@Override
	public Principal getSubjectDN() {
		return cert.getSubjectDN();
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return cert.getSubjectX500Principal();
	}

	@Override
	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		return cert.getSignature();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	@Override
	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		@SuppressWarnings("unchecked")
		List<String> usage = cert.getExtendedKeyUsage();
		return usage;
	}

	@Override
	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		@SuppressWarnings("unchecked")
		Set<String> oids = cert.getCriticalExtensionOIDs();
		return oids;
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		@SuppressWarnings("unchecked")
		Set<String> oids = cert.getNonCriticalExtensionOIDs();
		return oids;
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		String nl = System.getProperty("line.separator");
		buf.append("  [0]         Version: ").append(getVersion()).append(nl);
		buf.append("         SerialNumber: ").append(getSerialNumber()).append(nl);
		buf.append("             IssuerDN: ").append(getIssuerDN()).append(nl);
		buf.append("           Start Date: ").append(getNotBefore()).append(nl);
		buf.append("           Final Date: ").append(getNotAfter()).append(nl);
		buf.append("            SubjectDN: ").append(getSubjectDN()).append(nl);
		buf.append("           Public Key: ").append(getPublicKey()).append(nl);
		buf.append("  Signature Algorithm: ").append(getSigAlgName()).append(nl);
		return buf.toString();
	}
}
