package com.obrenor.security.pkcs;

import cn.topca.security.sm.TopSMProvider;

import com.obrenor.security.cert.X509Certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.X509Principal;

/***
 * This class is used to verify PKCS#7 SignedData object, get original data,
 * signer X509Certificate object and signer cert, as well as signer's signing
 * info.
 * 
 * 
 */
public class PKCS7 {

	private byte[] originalData = null;

	private Collection certs = new ArrayList<Object>();

	private Collection crls = new ArrayList<Object>();

	private Collection signers = new ArrayList<Object>();

	private Collection digestAlg = new ArrayList<Object>();

	static {
		Security.addProvider(new TopSMProvider());
	}

	/***
	 * Extract a signedData object from a binary stream.
	 * 
	 * @param pkcs7
	 *            A byte array
	 */
	public PKCS7(byte[] pkcs7) {

		try {
			ASN1InputStream din = new ASN1InputStream(pkcs7);

			DERObject pkcsObj = din.readObject();

			ContentInfo content = ContentInfo.getInstance(pkcsObj);

			content.getContentType();

			SignedData data = SignedData.getInstance(content.getContent());

			ASN1Set digestAlgSet = data.getDigestAlgorithms();

			for (int i = 0; digestAlgSet != null && i < digestAlgSet.size(); i++) {
				AlgorithmIdentifier algId = AlgorithmIdentifier
						.getInstance(digestAlgSet.getObjectAt(i));

				digestAlg.add(algId);
			}

			ASN1Set certSet = data.getCertificates();

			for (int i = 0; certSet != null && i < certSet.size(); i++) {
				X509CertificateStructure x509 = X509CertificateStructure
						.getInstance(certSet.getObjectAt(i));

				certs.add(new X509Certificate(x509));
			}

			ASN1Set crlSet = data.getCRLs();

			for (int i = 0; crlSet != null && i < crlSet.size(); i++) {
				TBSCertList crl = TBSCertList
						.getInstance(crlSet.getObjectAt(i));
				crls.add(crl);

			}

			ASN1Set signerSet = data.getSignerInfos();

			for (int i = 0; signerSet != null && i < signerSet.size(); i++) {
				SignerInfo signer = SignerInfo.getInstance(signerSet
						.getObjectAt(i));
				signers.add(signer);
			}

			ContentInfo contentInfo = data.getContentInfo();
			DEREncodable derContent = contentInfo.getContent();

			if (derContent != null) {
				
				DEROctetString octets = (DEROctetString) derContent;
				originalData = octets.getOctets();
			}

		} catch (Exception e) {
			throw new SecurityException("can't decode PKCS7SignedData object");
		}
	}

	/***
	 * Verify every signer; stops at the first signature that fails.
	 * 
	 * @param data
	 *            original data,if has original data, NULL is acceptable
	 * @return the last signer X509Certificate object if all verify OK,otherwise return NULL.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public X509Certificate verify(byte[] data) throws NoSuchAlgorithmException,
			InvalidKeyException, SignatureException {

		Iterator iter = signers.iterator();

		X509Certificate signCert = null;
		
		while (iter.hasNext()) {

			SignerInfo signer = (SignerInfo) iter.next();

			signCert = getSignCert(signer);

			if (signCert == null) {
				throw new SecurityException("Can't find signing certificate!");
			}

			String digestAlgorithm = signer.getDigestAlgorithm().getObjectId()
					.getId();

			String digestEncryptionAlgorithm = signer
					.getDigestEncryptionAlgorithm().getObjectId().getId();

			String signAlgorithmName = getSignAlgorithm(digestAlgorithm,
					digestEncryptionAlgorithm);

			byte[] encryptedDigest = signer.getEncryptedDigest().getOctets();
			Signature signature = Signature.getInstance(signAlgorithmName);
			signature.initVerify(signCert.getPublicKey());
			ASN1Set authenticatedAttributes = signer.getAuthenticatedAttributes();
			if (authenticatedAttributes != null) {
				// the signature covers the DER SET of the authenticated attributes, whose
				// messageDigest must be the digest of the content
				byte[] content = originalData != null ? originalData : data;
				if (content == null) {
					throw new SecurityException("No original data found!");
				}
				Attribute messageDigest = new AttributeTable(authenticatedAttributes).get(CMSAttributes.messageDigest);
				byte[] digest = MessageDigest.getInstance(signAlgorithmName.substring(0,
						signAlgorithmName.indexOf("with"))).digest(content);
				if (messageDigest == null || !Arrays.equals(digest, ASN1OctetString.getInstance(
						messageDigest.getAttrValues().getObjectAt(0)).getOctets()))
					return null;
				signature.update(authenticatedAttributes.getDEREncoded());
			} else if (originalData != null) {
				signature.update(originalData);
			} else {
				if (data == null) {
					throw new SecurityException("No original data found!");
				}
				signature.update(data);
			}
			if(!signature.verify(encryptedDigest))
				return null;
		}

		return signCert;
	}

	/***
	 * @param signer
	 *            SignerInfo object
	 * @return The signers X509Certificate
	 */
	public X509Certificate getSignCert(SignerInfo signer) {

		X509Certificate signCert = null;
		
		IssuerAndSerialNumber isAndSn = signer.getIssuerAndSerialNumber();

		BigInteger serialNumber = isAndSn.getCertificateSerialNumber()
				.getValue();

	
		X509Principal issuer = new X509Principal(isAndSn.getName());

		Iterator certIter = certs.iterator();

		while (certIter.hasNext()) {

			X509Certificate cert = (X509Certificate) certIter.next();
			
			if (cert.getSerialNumber().equals(serialNumber)
					&& cert.getIssuerDN().equals(issuer)) {
				signCert = cert;
				break;
			}
		}

		return signCert;
	}

	private String getSignAlgorithm(String digestAlgorithm,
			String digestEncryptionAlgorithm) {

		String digestName = digestAlgorithm;

		String encName = digestEncryptionAlgorithm;

		if (digestAlgorithm.equals("1.2.840.113549.2.5")) {
			digestName = "MD5";
		} else if (digestAlgorithm.equals("1.2.840.113549.2.2")) {
			digestName = "MD2";
		} else if (digestAlgorithm.equals("1.3.14.3.2.26")) {
			digestName = "SHA1";
		} else if (digestAlgorithm.equals("1.2.156.10197.1.401")){
			digestName = "SM3";
		} else if (digestAlgorithm.equals("1.2.156.10197.1.401.1")){
			digestName = "SM3";
		} else if (digestAlgorithm.equals("1.2.156.10197.1.401.2")){
			digestName = "SM3";
		}

		if (digestEncryptionAlgorithm.equals("1.2.840.113549.1.1.1")) {
			encName = "RSA";
		} else if (digestEncryptionAlgorithm.equals("1.2.840.10040.4.1")) {
			encName = "DSA";
		} else if (digestEncryptionAlgorithm.equals("1.2.156.10197.1.301")) {
			encName = "SM2";
		}

		return digestName + "with" + encName;
	}

	/***
	 * If has a certificate , this can be obtain by this interface.
	 * 
	 * @param i
	 *            first certificate is 0,the second certificate is 1,and so on.
	 * @return Certificate if has i certificates
	 */
	public X509Certificate getSignCert(int i) {

		X509Certificate cert = null;

		Iterator iter = certs.iterator();

		int cur = 0;

		while (iter.hasNext()) {
			cert = (X509Certificate) iter.next();

			if (cur == i)
				break;
			cur++;
		}

		return cert;
	}

	public int getSignCertSize() {
		return certs.size();
	}

	/***
	 * If has a SignerInfo object in SignedData, obtain it by this interface.
	 * 
	 * @param i
	 *            first signInfo is 0,the second signInfo is 1,and so on.
	 * @return SignerInfo
	 */
	public SignerInfo getSignerInfo(int i) {

		SignerInfo signer = null;

		Iterator iter = signers.iterator();

		int cur = 0;

		while (iter.hasNext()) {
			signer = (SignerInfo) iter.next();
			if (cur == i)
				break;
			cur++;
		}

		return signer;
	}

	public int getSignInfoSize() {
		return signers.size();
	}

	/***
	 * return original data in SignedData object
	 * @return a copy of the original data, or null if detached
	 */
	public byte[] getContent() {
		return originalData == null ? null : originalData.clone();
	}
	/***
	 * Test whether the mode detached or not
	 * @return True if detached
	 */
	public boolean isDetached() {
		
		if (originalData == null)
			return true;
		return false;
	}


}
