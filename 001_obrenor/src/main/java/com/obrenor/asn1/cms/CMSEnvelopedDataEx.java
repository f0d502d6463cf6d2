/*
 * Wraps a Bouncy Castle CMSEnvelopedData and recovers the plaintext it encloses. The plain
 * accessors pass the encoding, the content-encryption OID, its parameters and the unprotected
 * attributes straight through to the wrapped object. Decryption takes one of two paths. One path
 * matches a certificate against each recipient and lets Bouncy Castle unwrap the key under the
 * "BC" provider. The other walks the raw key-transport RecipientInfos itself, has a
 * caller-supplied decryptor pick a recipient and unwrap the content key, and then runs a JCE
 * Cipher built from the two static OID tables.
 */
package com.obrenor.asn1.cms;

import com.obrenor.cms.CMSEnvelopedAsymmetricDecryptor;
import com.obrenor.security.pkcs.CMSEnvelopedDataGenerator;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

public class CMSEnvelopedDataEx {

    /**
     * Set once by a constructor; every other method reads from it.
     */
    private CMSEnvelopedData envelopedData;
    /**
     * Maps a content-encryption OID to the bare algorithm name handed to the decryptor when it
     * rebuilds the content key; an OID absent from the map falls back to the OID string itself.
     */
    protected static final Map BASE_CIPHER_NAMES;//加密算法类型
    /**
     * Maps the same OIDs to the transformation string given to Cipher.getInstance; getContent
     * looks up both tables with one OID, so an OID added to only one table gets its raw OID string
     * in the other role.
     */
    protected static final Map CIPHER_ALG_NAMES;//加密模式

    static {
        BASE_CIPHER_NAMES = new HashMap();
        BASE_CIPHER_NAMES.put("1.2.156.10197.1.104", "SM4");
        BASE_CIPHER_NAMES.put(CMSEnvelopedDataGenerator.DES_EDE3_CBC, "DESEDE");
        BASE_CIPHER_NAMES.put(CMSEnvelopedDataGenerator.AES128_CBC, "AES");
        BASE_CIPHER_NAMES.put(CMSEnvelopedDataGenerator.AES192_CBC, "AES");
        BASE_CIPHER_NAMES.put(CMSEnvelopedDataGenerator.AES256_CBC, "AES");

        CIPHER_ALG_NAMES = new HashMap();
        CIPHER_ALG_NAMES.put("1.2.156.10197.1.104", "SM4");
        CIPHER_ALG_NAMES.put(CMSEnvelopedDataGenerator.DES_EDE3_CBC, "DESEDE/CBC/PKCS5Padding");
        CIPHER_ALG_NAMES.put(CMSEnvelopedDataGenerator.AES128_CBC, "AES/CBC/PKCS5Padding");
        CIPHER_ALG_NAMES.put(CMSEnvelopedDataGenerator.AES192_CBC, "AES/CBC/PKCS5Padding");
        CIPHER_ALG_NAMES.put(CMSEnvelopedDataGenerator.AES256_CBC, "AES/CBC/PKCS5Padding");
    }

    /**
     * Parses the DER bytes of a CMS ContentInfo; malformed input surfaces as the CMSException
     * thrown by the Bouncy Castle constructor.
     */
    public CMSEnvelopedDataEx(byte[] b) throws CMSException {
        this(new CMSEnvelopedData(b));
    }

    public CMSEnvelopedDataEx(CMSEnvelopedData e) {
        envelopedData = e;
    }

    public byte[] getEncoded() throws IOException {
        return envelopedData.getEncoded();
    }

    public String getEncryptionAlgOID() {
        return envelopedData.getEncryptionAlgOID();
    }


    public byte[] getEncryptionAlgParams() {
        return envelopedData.getEncryptionAlgParams();
    }

    public AttributeTable getUnprotectedAttributes() {

        return envelopedData.getUnprotectedAttributes();
    }

    /**
     * 根据X509证书和密钥对获取原文。
     *
     * @param cert        证书
     * @param privateKey  接收者密钥
     * @return 返回原文
     * @throws CMSException CMS异常
     */
    public byte[] getContent(X509Certificate cert, PrivateKey privateKey) throws CMSException {

        // Decrypts with privateKey for the first recipient whose identifier matches cert, and a
        // failure there propagates rather than moving on to later recipients; null means no
        // recipient matched.
        RecipientInformationStore recipients = envelopedData.getRecipientInfos();
        for (Iterator it = recipients.getRecipients().iterator(); it.hasNext(); ) {
            RecipientInformation recipient = (RecipientInformation) it.next();
            RecipientId rid = recipient.getRID();

            if (rid.match(cert)) {
                return recipient.getContent(new JceKeyTransEnvelopedRecipient(privateKey).setProvider("BC"));
            }

        }
        return null;
    }

    /**
     * 根据秘钥对信息提取原文
     *
     * @param decryptor 秘钥信息
     * @return 原文
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws CMSException
     */
    public byte[] getContent(CMSEnvelopedAsymmetricDecryptor decryptor)
            throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, InvalidKeyException, InvalidAlgorithmParameterException, CMSException, IllegalBlockSizeException, BadPaddingException {
        // Re-reads the raw EnvelopedData structure from the ContentInfo, so the RecipientInfos and
        // the ciphertext can be handled directly instead of through the Bouncy Castle recipient
        // classes.
        EnvelopedData envelopeddata = EnvelopedData.getInstance(envelopedData.getContentInfo().getContent());
        ASN1Set recipientInfos = envelopeddata.getRecipientInfos();
        EncryptedContentInfo encryptedcontentinfo = envelopeddata.getEncryptedContentInfo();
        byte[] encryptedContent = encryptedcontentinfo.getEncryptedContent().getOctets();
        // Recipients are visited by index: each branch that skips a recipient increments i before
        // continuing, and reaching the set size ends the loop with a null result.
        int i = 0;
        do {
            if (i == recipientInfos.size())
                break;
            RecipientInfo recipientinfo = RecipientInfo.getInstance(recipientInfos.getObjectAt(i));
            DEREncodable info = recipientinfo.getInfo();
            // Any recipient that is not key transport aborts the whole call, even when a later
            // key-transport recipient would have matched.
            if (!(info instanceof KeyTransRecipientInfo)) {
                throw new UnsupportedOperationException("only supported key trans recipient type.");
            }
            KeyTransRecipientInfo keytransrecipientinfo = (KeyTransRecipientInfo) info;
            byte[] encryptedKey = keytransrecipientinfo.getEncryptedKey().getOctets();
            AlgorithmIdentifier keyEncAlg = keytransrecipientinfo.getKeyEncryptionAlgorithm();

            // The content algorithm is the same for every recipient, so these three lookups give
            // the same answer on each pass.
            String encAlgId = encryptedcontentinfo.getContentEncryptionAlgorithm().getObjectId().getId();
            // Example: AES256_CBC yields base name "AES" and transformation
            // "AES/CBC/PKCS5Padding"; an unmapped OID is used unchanged as both names.
            String algBaseName = BASE_CIPHER_NAMES.get(encAlgId) != null ? (String) BASE_CIPHER_NAMES.get(encAlgId) : encAlgId;
            String algCipherName = CIPHER_ALG_NAMES.get(encAlgId) != null ? (String) CIPHER_ALG_NAMES.get(encAlgId) : encAlgId;
            RecipientId rid;
            RecipientIdentifier recipientidentifier = keytransrecipientinfo.getRecipientIdentifier();
            // A tagged identifier carries subject key identifier octets, while an untagged one is
            // an issuer name plus serial number; both become a KeyTransRecipientId so the
            // decryptor can compare them the same way.
            if (recipientidentifier.isTagged()) {
                ASN1OctetString asn1octetstring = ASN1OctetString.getInstance(recipientidentifier.getId());
                rid = new KeyTransRecipientId(asn1octetstring.getOctets());
            } else {
                IssuerAndSerialNumber issuerandserialnumber = IssuerAndSerialNumber.getInstance(recipientidentifier.getId());
                rid = new KeyTransRecipientId(issuerandserialnumber.getName(), issuerandserialnumber.getSerialNumber().getValue());
            }
            // The decryptor decides from the identifier and the key-encryption algorithm whether
            // this recipient is its own; if not, the loop moves to the next recipient.
            if (!decryptor.interested(rid, keyEncAlg)) {
                i++;
                continue;
            }
            // A null key means the decryptor could not unwrap this recipient's key, so the next
            // recipient is tried instead of failing.
            Key key = decryptor.decrypt(encryptedKey, algBaseName);
            if (key == null) {
                i++;
                continue;
            }

            // The SM4 OID is rejected only after its key has been unwrapped, because the table
            // lookups above pass it through as the name "SM4".
            if (encAlgId.equalsIgnoreCase("1.2.156.10197.1.104")) {
                throw new UnsupportedOperationException("sm4 not supported.");
            } else {

                Cipher cipher = Cipher.getInstance(algCipherName, "BC");
                // How the IV is obtained depends on the encoded parameters: they may be absent or
                // NULL, decodable by a BC AlgorithmParameters for the OID, or a raw octet string.
                DEREncodable parameters = encryptedcontentinfo.getContentEncryptionAlgorithm().getParameters();
                if (parameters == null || (parameters instanceof ASN1Null)) {
                    // without parameters, these algorithms use an all-zero IV
                    if (encAlgId.equals(org.bouncycastle.cms.CMSEnvelopedDataGenerator.DES_EDE3_CBC) || encAlgId.equals(org.bouncycastle.cms.CMSEnvelopedDataGenerator.IDEA_CBC) || encAlgId.equals(org.bouncycastle.cms.CMSEnvelopedDataGenerator.CAST5_CBC)) {
                        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
                    } else {
                        // Other algorithms without parameters are initialised with the key alone,
                        // which leaves IV handling to the provider.
                        cipher.init(Cipher.DECRYPT_MODE, key);
                    }
                } else {
                    try {
                        org.bouncycastle.asn1.DERObject derobject = parameters.getDERObject();
                        // AlgorithmParameters is looked up by the OID string under BC; if BC has
                        // no such class, the catch below tries the raw-IV path instead.
                        AlgorithmParameters algorithmparameters = AlgorithmParameters.getInstance(encAlgId, "BC");
                        try {
                            algorithmparameters.init(derobject.getEncoded(), "ASN.1");
                        } catch (IOException ioexception) {
                            throw new CMSException("error decoding algorithm parameters.", ioexception);
                        }
                        cipher.init(Cipher.DECRYPT_MODE, key, algorithmparameters);
                    } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
                        // parameters are then taken as a raw IV octet string
                        if (encAlgId.equals(org.bouncycastle.cms.CMSEnvelopedDataGenerator.DES_EDE3_CBC) || encAlgId.equals(org.bouncycastle.cms.CMSEnvelopedDataGenerator.IDEA_CBC) || encAlgId.equals(org.bouncycastle.cms.CMSEnvelopedDataGenerator.AES128_CBC) || encAlgId.equals(org.bouncycastle.cms.CMSEnvelopedDataGenerator.AES192_CBC) || encAlgId.equals(org.bouncycastle.cms.CMSEnvelopedDataGenerator.AES256_CBC)) {
                            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ASN1OctetString.getInstance(parameters).getOctets()));
                        } else {
                            // For algorithms outside that list, the lookup failure is rethrown
                            // unchanged.
                            throw nosuchalgorithmexception;
                        }
                    }
                }
                // Decrypts the whole content in one call, using the first recipient whose key
                // unwraps; a wrong key or corrupt data usually surfaces as BadPaddingException.
                return cipher.doFinal(encryptedContent);
            }
        }
        while (true);
        // Reached only when every recipient was skipped, which includes the case of an empty
        // RecipientInfos set.
        return null;
    }
}
