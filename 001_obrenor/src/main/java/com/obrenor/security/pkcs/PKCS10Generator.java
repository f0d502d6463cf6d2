/*
 * Builds the two parts of a PKCS#10 certificate request: the unsigned request info from a subject
 * DN and a public key, and then the final request once the caller has signed that info. No signing
 * is done here.
 */
package com.obrenor.security.pkcs;

import com.obrenor.security.cert.X509Util;

import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * This class is used to generate Certificate Signing Request.
 */
public class PKCS10Generator  {

	
	public static CertificationRequestInfo buildCertReqInfo(String subject,PublicKey key)
		throws Exception
	{
		SubjectPublicKeyInfo pubKeyInfo = null;
		CertificationRequestInfo reqInfo =null;
		try
		{
			
			// A key whose getEncoded output is already a SubjectPublicKeyInfo is used as it is. If
			// parsing fails, the catch wraps the raw encoding under the OID that X509Util maps
			// from the key's algorithm name.
			pubKeyInfo =
					SubjectPublicKeyInfo.getInstance(
							(new ASN1InputStream(key.getEncoded())).readObject());
		}
		catch (Exception e)
		{
			AlgorithmIdentifier algKey = new AlgorithmIdentifier(
					X509Util.getAlgorithmOID(key.getAlgorithm()));
			pubKeyInfo = new SubjectPublicKeyInfo( algKey,key.getEncoded());
		}

		// X509Name parses the subject string, and the attribute set is left null.
		reqInfo = 
			new  CertificationRequestInfo(new X509Name(subject), pubKeyInfo,
				null);
		
		return reqInfo;
		
	}
	
	public static CertificationRequest buildCSR(CertificationRequestInfo reqInfo,byte[] signData,String signAlgothm)
		throws Exception
	{
		AlgorithmIdentifier algSign = new AlgorithmIdentifier(X509Util.getAlgorithmOID(signAlgothm));
		// signData must be the caller's signature over the DER of reqInfo, made with signAlgothm.
		// It is wrapped as a bit string without any check.
		CertificationRequest req = new CertificationRequest(reqInfo,algSign, new DERBitString(signData));
		
		return req;
		
	}
}
