/*
 * Creates a CMS key-transport RecipientInfo for one certificate holder. generate identifies the
 * recipient by issuer and serial number, encrypts the content-encryption key's raw bytes with SM2
 * through a cipher initialised from the certificate, and labels the result with the SM2 algorithm
 * identifier. getKey turns the GenericKey that BouncyCastle passes in into a Key.
 */
package com.obrenor.cms.jcajce;

import cn.topca.security.sm.CipherAgent;
import cn.topca.security.sm.TopSMProvider;
import cn.topca.security.x509.AlgorithmId;

import com.obrenor.util.CertUtils;

import java.security.Key;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.operator.GenericKey;

public class SM2RecipientInfoGenerator implements RecipientInfoGenerator {

	static {
		// The TopSM provider is added whenever the security property named TopSM is unset, before
		// any instance encrypts.
		if (Security.getProperty("TopSM") == null) {
			Security.addProvider(new TopSMProvider());
		}
	}

	private X509Certificate cert;

	public SM2RecipientInfoGenerator(X509Certificate cert) {
		this.cert = cert;
	}

	@Override
	public RecipientInfo generate(GenericKey contentEncryptionKey) throws CMSException {
		IssuerAndSerialNumber iss = CertUtils.getIssuerAndSerialNumber(this.cert);
		RecipientIdentifier rid = new RecipientIdentifier(iss);
		// getKey runs outside the try block, so an unsupported key type surfaces as
		// IllegalArgumentException rather than CMSException.
		byte[] contentEncryptionKeyBytes = getKey(contentEncryptionKey).getEncoded();

		byte[] encKeyBytes = null;
		try {
			CipherAgent encCipher = CipherAgent.getInstance("SM2");
			encCipher.init(Cipher.ENCRYPT_MODE, this.cert);
			encKeyBytes = encCipher.doFinal(contentEncryptionKeyBytes);
		} catch (Exception e) {
			// Every encryption failure, from getting the cipher through doFinal, becomes a
			// CMSException carrying the original message.
			throw new CMSException(e.getMessage(), e);
		}

		return new RecipientInfo(new KeyTransRecipientInfo(rid, new AlgorithmIdentifier(new DERObjectIdentifier(AlgorithmId.SM2_oid.toString()), null), new DEROctetString(encKeyBytes)));
	}

	private Key getKey(GenericKey key) {
		if (key.getRepresentation() instanceof Key) {
			return ((Key) key.getRepresentation());
		} else if (key.getRepresentation() instanceof byte[]) {
			// Raw bytes are wrapped under a placeholder algorithm name; generate only calls
			// getEncoded on the result, which returns those same bytes.
			return new SecretKeySpec((byte[]) key.getRepresentation(), "ENC");
		} else {
			throw new IllegalArgumentException("unknown generic key type");
		}
	}

}
