/*
 * Recipient-side contract: interested tests whether an implementation serves a recipient, and
 * decrypt recovers that recipient's wrapped content key.
 */
package com.obrenor.cms;

import java.security.Key;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.RecipientId;

public interface CMSEnvelopedAsymmetricDecryptor
{
    public boolean interested(RecipientId rid, AlgorithmIdentifier keyEncAlg);
    
	public Key decrypt(byte[] encryptedKey, String algorithm);
}
