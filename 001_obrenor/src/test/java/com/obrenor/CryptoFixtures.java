/*
 * Builds test keys, certificates and CRLs at run time, so no test depends on stored files. The
 * static block registers the BC and TopSM providers, which the SM2 key generator and the TopSM
 * certificate factory need. The certificate and CRL builders each fill a BouncyCastle TBS
 * structure and take the signature algorithm identifier from the signing key's algorithm name.
 * They then pass it to signed, which signs the DER body and wraps body, identifier and signature
 * into the outer sequence. verifies checks signatures with the KonaCrypto and SunRsaSign providers
 * rather than through the library under test.
 */
package com.obrenor;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import cn.topca.security.sm.TopSMProvider;

/** Keys, certificates and CRLs made at run time (RSA, SM2). */
public final class CryptoFixtures {

	public static final String SM2_OID = "1.2.156.10197.1.301";
	public static final String CRL_URL = "http://127.0.0.1/ca.crl";
	public static final String ACCOUNT_HASH = "acct-hash-42";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000. The long type makes products such
	 * as 365 * DAY = 31536000000 long arithmetic, which is past the int range.
	 */
	private static final long DAY = 86400000L;

	static {
		// Each provider is added only when none of that name is registered yet, so one already put
		// there by other code is not added a second time.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		if (Security.getProvider("TopSM") == null) {
			Security.addProvider(new TopSMProvider());
		}
	}

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	public static KeyPair sm2() throws Exception {
		// Needs the TopSM provider registered by the static block; the generator runs with its
		// default parameters.
		return KeyPairGenerator.getInstance("SM2", "TopSM").generateKeyPair();
	}

	/** Signed SM3withSM2 by an SM2 issuer key, SHA1withRSA otherwise; with CRL URL and account-hash extensions. */
	public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
			long serial) throws Exception {
		// Re-parses the key's X.509 encoding into a SubjectPublicKeyInfo so the private builder
		// takes both real keys and the hand-made structure from sm2OidCert; this public form
		// always adds the extensions.
		return cert(subject, SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded())), issuer,
				issuerKey, serial, true);
	}

	public static X509Certificate ca(String subject, KeyPair pair) throws Exception {
		// Self-signed: subject and issuer are the same name, the pair's own private key signs, and
		// the serial is 1.
		return cert(subject, pair.getPublic(), subject, pair.getPrivate(), 1);
	}

	/** Self-signed SM2, key as 1.2.156.10197.1.301 with a 65- or 64-byte point, no extensions. */
	public static X509Certificate sm2OidCert(KeyPair pair, boolean withPrefix) throws Exception {
		// The public key bits exactly as the key's encoding holds them; dropping the first byte
		// leaves the 64 bytes copied below, e.g. bytes 1 to 64 of a 65-byte point.
		byte[] point = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(pair.getPublic().getEncoded()))
				.getPublicKeyData().getBytes();
		if (!withPrefix) {
			byte[] bare = new byte[64];
			System.arraycopy(point, 1, bare, 0, 64);
			point = bare;
		}
		// The algorithm identifier carries only the SM2 OID with no parameters, and the point bits
		// are stored as given.
		SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(new DERObjectIdentifier(SM2_OID)),
				point);
		// Fixed name and serial 9, self-signed by the pair, and built without extensions, so the
		// CRL URL and account-hash readers have nothing to find.
		return cert("CN=SM2 OID", spki, "CN=SM2 OID", pair.getPrivate(), 9, false);
	}

	private static X509Certificate cert(String subject, SubjectPublicKeyInfo spki, String issuer, PrivateKey issuerKey,
			long serial, boolean extensions) throws Exception {
		V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
		tbs.setSerialNumber(new DERInteger(BigInteger.valueOf(serial)));
		tbs.setIssuer(new X509Name(issuer));
		tbs.setSubject(new X509Name(subject));
		// The period runs from one day ago to 365 days ahead, so a certificate made now lies
		// inside it.
		tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - DAY)));
		tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 365 * DAY)));
		tbs.setSubjectPublicKeyInfo(spki);
		// The same identifier goes into the TBS body and, through signed, into the outer sequence;
		// X.509 requires these two copies to be equal.
		AlgorithmIdentifier sigAlg = sigAlg(issuerKey);
		tbs.setSignature(sigAlg);
		if (extensions) {
			X509ExtensionsGenerator ext = new X509ExtensionsGenerator();
			// A single distribution point holding only a full-name URI, CRL_URL; its reasons and
			// CRL issuer fields stay null.
			GeneralNames uri = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CRL_URL));
			ext.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(
					new DistributionPoint[] { new DistributionPoint(new DistributionPointName(uri), null, null) }));
			// A non-critical extension whose value is the UTF-8 string ACCOUNT_HASH, which the
			// certificate tests read back through getAccountHash.
			ext.addExtension(new DERObjectIdentifier("1.2.156.112535.1.2.1"), false, new DERUTF8String(ACCOUNT_HASH));
			tbs.setExtensions(ext.generate());
		}
		byte[] der = signed((ASN1Sequence) tbs.generateTBSCertificate().toASN1Object(), sigAlg, issuerKey);
		// Parsed by the TopSM certificate factory, so SM2 public keys in the result are decoded by
		// that provider.
		return (X509Certificate) CertificateFactory.getInstance("X.509", "TopSM")
				.generateCertificate(new ByteArrayInputStream(der));
	}

	/** A DER CRL revoking the serials; nextUpdate daysValid from now, none for 0. */
	public static byte[] crl(String issuer, PrivateKey caKey, int daysValid, long... revoked) throws Exception {
		V2TBSCertListGenerator tbs = new V2TBSCertListGenerator();
		AlgorithmIdentifier sigAlg = sigAlg(caKey);
		tbs.setSignature(sigAlg);
		tbs.setIssuer(new X509Name(issuer));
		long now = System.currentTimeMillis();
		// thisUpdate two days back lies before the revocation dates (one day back) and before a
		// past nextUpdate such as the one daysValid -1 gives.
		tbs.setThisUpdate(new Time(new Date(now - 2 * DAY)));
		// A daysValid of zero leaves nextUpdate out. A negative one puts it in the past, e.g. -1
		// gives now minus one day, and the CRL is then out of date.
		if (daysValid != 0) {
			tbs.setNextUpdate(new Time(new Date(now + daysValid * DAY)));
		}
		for (long s : revoked) {
			// Each serial becomes one entry revoked one day ago for key compromise; a serial given
			// twice gives two entries.
			tbs.addCRLEntry(new DERInteger(BigInteger.valueOf(s)), new Time(new Date(now - DAY)),
					CRLReason.keyCompromise);
		}
		return signed((ASN1Sequence) tbs.generateTBSCertList().toASN1Object(), sigAlg, caKey);
	}

	private static AlgorithmIdentifier sigAlg(PrivateKey key) {
		// Decided by the key's algorithm name only. An SM2 key gets the identifier paired with the
		// SM3withSM2 signature that signed makes, with no parameters. Any other key gets the one
		// paired with SHA1withRSA, with an explicit NULL parameter.
		return isSM2(key) ? new AlgorithmIdentifier(new DERObjectIdentifier("1.2.156.10197.1.501"))
				: new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.113549.1.1.5"), new DERNull());
	}

	private static byte[] signed(ASN1Sequence body, AlgorithmIdentifier sigAlg, PrivateKey key) throws Exception {
		// The same isSM2 test as in sigAlg, so the identifier and the signature actually made
		// agree; the provider comes from the normal search of registered providers.
		Signature s = Signature.getInstance(isSM2(key) ? "SM3withSM2" : "SHA1withRSA");
		s.initSign(key);
		// The signature covers the DER encoding of the TBS body; the result is the three-part
		// sequence of body, algorithm and BIT STRING signature that certificates and CRLs share.
		s.update(body.getDEREncoded());
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(body);
		v.add(sigAlg);
		v.add(new DERBitString(s.sign()));
		return new DERSequence(v).getDEREncoded();
	}

	public static boolean isSM2(java.security.Key key) {
		// A case-insensitive match on the name; a key that reports its algorithm as an OID instead
		// of "SM2" does not count as SM2 here.
		return "SM2".equalsIgnoreCase(key.getAlgorithm());
	}

	/** Checks a signature outside the library: the JDK for RSA, Kona's "SM2" for SM2. */
	public static boolean verifies(X509Certificate signer, byte[] data, byte[] sig, String rsaAlg) throws Exception {
		// An SM2 signer key goes to KonaCrypto's "SM2" signature and any other key to SunRsaSign
		// with the caller's algorithm name; rsaAlg has no effect for SM2.
		Signature s = isSM2(signer.getPublicKey()) ? Signature.getInstance("SM2", "KonaCrypto")
				: Signature.getInstance(rsaAlg, "SunRsaSign");
		s.initVerify(signer.getPublicKey());
		s.update(data);
		return s.verify(sig);
	}
}
