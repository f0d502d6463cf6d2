package com.obrenor.asn1.cms;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * PKCS#7 signedAndEnvelopedData (RFC 2315, section 11.1):
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *     version Version,
 *     recipientInfos RecipientInfos,
 *     digestAlgorithms DigestAlgorithmIdentifiers,
 *     encryptedContentInfo EncryptedContentInfo,
 *     certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *     crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *     signerInfos SignerInfos }
 * </pre>
 * getEncoded() gives the DER encoding of this SEQUENCE.
 */
public class SignedAndEnvelopedData extends ASN1Encodable {

    /** The version of this syntax: 1 (RFC 2315). */
    private DERInteger version = new DERInteger(1);
    private ASN1Set recipientInfos;
    private ASN1Set digestAlgorithms;
    private EncryptedContentInfo encryptedContentInfo;
    private ASN1Set certificates;
    private ASN1Set crls;
    private ASN1Set signerInfos;

    /**
     * @param recipientInfos one RecipientInfo per recipient
     * @param digestAlgorithms the digest algorithms of the signers
     * @param encryptedContentInfo the encrypted content
     * @param certificates the certificates, or null to leave the field out
     * @param crls the CRLs, or null to leave the field out
     * @param signerInfos one SignerInfo per signer
     */
    public SignedAndEnvelopedData(ASN1Set recipientInfos, ASN1Set digestAlgorithms,
            EncryptedContentInfo encryptedContentInfo, ASN1Set certificates, ASN1Set crls,
            ASN1Set signerInfos) {
        this.recipientInfos = recipientInfos;
        this.digestAlgorithms = digestAlgorithms;
        this.encryptedContentInfo = encryptedContentInfo;
        this.certificates = certificates;
        this.crls = crls;
        this.signerInfos = signerInfos;
    }

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(recipientInfos);
        v.add(digestAlgorithms);
        v.add(encryptedContentInfo);
        if (certificates != null) {
            v.add(new DERTaggedObject(false, 0, certificates));
        }
        if (crls != null) {
            v.add(new DERTaggedObject(false, 1, crls));
        }
        v.add(signerInfos);
        return new DERSequence(v);
    }
}
