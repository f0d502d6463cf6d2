/*
 * Stand-in for the outside TopSM SM2 provider (cn.topca). It offers the SM2/SM3 services the
 * project asks of the "TopSM" provider; the cryptographic work is handed to Tencent Kona
 * (com.tencent.kona:kona-crypto), certificate parsing to BouncyCastle and the JDK.
 */
package cn.topca.security.sm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Base64;

/**
 * The "TopSM" provider:
 * <ul>
 * <li>Signature "SM3withSM2" (alias OID 1.2.156.10197.1.501): SM2 signature over SM3 with the
 * default ID 1234567812345678 (the Z value is included), DER-encoded (r, s);</li>
 * <li>MessageDigest "SM3" (alias OID 1.2.156.10197.1.401);</li>
 * <li>KeyPairGenerator "SM2" (256 bits) and KeyFactory "SM2" (alias OID 1.2.156.10197.1.301);</li>
 * <li>CertificateFactory "X.509": SM2 certificates (SM2 public key or SM3withSM2 signature) come
 * back as certificates whose getPublicKey() is an {@link SM2PublicKey} and that verify
 * SM3withSM2; all others are the JDK's own.</li>
 * </ul>
 */
public class TopSMProvider extends Provider {

	private static final long serialVersionUID = -7383207632446113208L;

	static final String NAME = "TopSM";

	/** One instance for this stand-in's own use (it need not be registered). */
	static final TopSMProvider INSTANCE = new TopSMProvider();

	public TopSMProvider() {
		super(NAME, 1.0, "TopSM provider (SM2, SM3; X.509 certificates with SM2 keys)");
		String self = TopSMProvider.class.getName();

		put("Signature.SM3withSM2", self + "$SM3withSM2Signature");
		put("Alg.Alias.Signature." + SM2Keys.SM3_WITH_SM2_OID, "SM3withSM2");
		put("Alg.Alias.Signature.OID." + SM2Keys.SM3_WITH_SM2_OID, "SM3withSM2");

		put("MessageDigest.SM3", "com.tencent.kona.crypto.provider.SM3MessageDigest");
		put("Alg.Alias.MessageDigest." + SM2Keys.SM3_OID, "SM3");
		put("Alg.Alias.MessageDigest.OID." + SM2Keys.SM3_OID, "SM3");

		put("KeyPairGenerator.SM2", self + "$SM2KeyPairGenerator");
		put("Alg.Alias.KeyPairGenerator." + SM2Keys.SM2_OID, "SM2");
		put("Alg.Alias.KeyPairGenerator.OID." + SM2Keys.SM2_OID, "SM2");

		put("KeyFactory.SM2", self + "$SM2KeyFactory");
		put("Alg.Alias.KeyFactory." + SM2Keys.SM2_OID, "SM2");
		put("Alg.Alias.KeyFactory.OID." + SM2Keys.SM2_OID, "SM2");

		put("CertificateFactory.X.509", self + "$X509CertificateFactory");
		put("Alg.Alias.CertificateFactory.X509", "X.509");
	}

	/**
	 * Signature "SM3withSM2": Kona's SM2 signature, taking any SM2 key (EC keys on the SM2 curve,
	 * or keys whose encoding is an SM2 SubjectPublicKeyInfo / PKCS#8).
	 */
	public static final class SM3withSM2Signature extends SignatureSpi {

		private final Signature sm2;

		public SM3withSM2Signature() throws NoSuchAlgorithmException {
			this.sm2 = Signature.getInstance("SM2", SM2Keys.KONA);
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			sm2.initVerify(SM2Keys.toECPublic(publicKey));
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			sm2.initSign(SM2Keys.toECPrivate(privateKey));
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
			sm2.initSign(SM2Keys.toECPrivate(privateKey), random);
		}

		@Override
		protected void engineUpdate(byte b) throws SignatureException {
			sm2.update(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			sm2.update(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			return sm2.sign();
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			return sm2.verify(sigBytes);
		}

		@Override
		protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
			sm2.setParameter(params);
		}

		@Override
		@SuppressWarnings("deprecation")
		protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
			sm2.setParameter(param, value);
		}

		@Override
		@SuppressWarnings("deprecation")
		protected Object engineGetParameter(String param) throws InvalidParameterException {
			return sm2.getParameter(param);
		}
	}

	/** KeyPairGenerator "SM2": Kona's generator; the keys come back as this provider's SM2 keys. */
	public static final class SM2KeyPairGenerator extends KeyPairGeneratorSpi {

		private final KeyPairGenerator kona;

		public SM2KeyPairGenerator() throws NoSuchAlgorithmException {
			this.kona = KeyPairGenerator.getInstance("SM2", SM2Keys.KONA);
		}

		@Override
		public void initialize(int keysize, SecureRandom random) {
			if (keysize != 256) {
				throw new InvalidParameterException("SM2 keys are 256 bits, not " + keysize);
			}
			kona.initialize(keysize, random);
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidAlgorithmParameterException {
			kona.initialize(params, random);
		}

		@Override
		public KeyPair generateKeyPair() {
			KeyPair pair = kona.generateKeyPair();
			return new KeyPair(new SM2PublicKey(((ECPublicKey) pair.getPublic()).getW()),
					new SM2PrivateKey(((ECPrivateKey) pair.getPrivate()).getS()));
		}
	}

	/**
	 * KeyFactory "SM2": X509EncodedKeySpec / PKCS8EncodedKeySpec in either SM2 form, and
	 * ECPublicKeySpec / ECPrivateKeySpec on the SM2 curve.
	 */
	public static final class SM2KeyFactory extends KeyFactorySpi {

		@Override
		protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
			try {
				if (keySpec instanceof X509EncodedKeySpec) {
					return SM2Keys.decodePublic(((X509EncodedKeySpec) keySpec).getEncoded());
				}
				if (keySpec instanceof ECPublicKeySpec) {
					ECPublicKeySpec spec = (ECPublicKeySpec) keySpec;
					if (!SM2Keys.isSM2Params(spec.getParams())) {
						throw new InvalidKeySpecException("EC public key spec is not on the SM2 curve");
					}
					return new SM2PublicKey(SM2Keys.checkPoint(spec.getW()));
				}
			} catch (InvalidKeyException e) {
				throw new InvalidKeySpecException(e.getMessage(), e);
			}
			throw new InvalidKeySpecException("Unsupported SM2 public key spec: "
					+ (keySpec == null ? null : keySpec.getClass().getName()));
		}

		@Override
		protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
			try {
				if (keySpec instanceof PKCS8EncodedKeySpec) {
					return SM2Keys.decodePrivate(((PKCS8EncodedKeySpec) keySpec).getEncoded());
				}
			} catch (InvalidKeyException e) {
				throw new InvalidKeySpecException(e.getMessage(), e);
			}
			if (keySpec instanceof ECPrivateKeySpec) {
				ECPrivateKeySpec spec = (ECPrivateKeySpec) keySpec;
				if (!SM2Keys.isSM2Params(spec.getParams())) {
					throw new InvalidKeySpecException("EC private key spec is not on the SM2 curve");
				}
				return new SM2PrivateKey(spec.getS());
			}
			throw new InvalidKeySpecException("Unsupported SM2 private key spec: "
					+ (keySpec == null ? null : keySpec.getClass().getName()));
		}

		@Override
		protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
			try {
				if (key instanceof PublicKey) {
					ECPublicKey pub = SM2Keys.toECPublic((PublicKey) key);
					if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
						return keySpec.cast(new X509EncodedKeySpec(SM2Keys.encodePublic(pub.getW())));
					}
					if (keySpec.isAssignableFrom(ECPublicKeySpec.class)) {
						return keySpec.cast(new ECPublicKeySpec(pub.getW(), SM2Keys.PARAMS));
					}
				} else if (key instanceof PrivateKey) {
					ECPrivateKey pri = SM2Keys.toECPrivate((PrivateKey) key);
					if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
						return keySpec.cast(new PKCS8EncodedKeySpec(SM2Keys.encodePrivate(pri.getS())));
					}
					if (keySpec.isAssignableFrom(ECPrivateKeySpec.class)) {
						return keySpec.cast(new ECPrivateKeySpec(pri.getS(), SM2Keys.PARAMS));
					}
				}
			} catch (InvalidKeyException e) {
				throw new InvalidKeySpecException(e.getMessage(), e);
			}
			throw new InvalidKeySpecException("Cannot give " + keySpec.getName() + " for this key");
		}

		@Override
		protected Key engineTranslateKey(Key key) throws InvalidKeyException {
			if (key instanceof SM2PublicKey || key instanceof SM2PrivateKey) {
				return key;
			}
			if (key instanceof PublicKey) {
				return new SM2PublicKey(SM2Keys.toECPublic((PublicKey) key).getW());
			}
			if (key instanceof PrivateKey) {
				return new SM2PrivateKey(SM2Keys.toECPrivate((PrivateKey) key).getS());
			}
			throw new InvalidKeyException("Not an SM2 public or private key");
		}
	}

	/**
	 * CertificateFactory "X.509", reading DER or PEM. SM2 certificates (an SM2 public key or an
	 * SM3withSM2 signature) are read here; other certificates and all CRLs by the JDK's factory.
	 */
	public static final class X509CertificateFactory extends CertificateFactorySpi {

		private final CertificateFactory jdk;

		public X509CertificateFactory() throws CertificateException, NoSuchProviderException {
			this.jdk = CertificateFactory.getInstance("X.509", "SUN");
		}

		@Override
		public Certificate engineGenerateCertificate(InputStream inStream) throws CertificateException {
			byte[] der;
			try {
				der = readOne(inStream);
			} catch (IOException e) {
				throw new CertificateException("Could not read certificate: " + e.getMessage(), e);
			}
			if (der == null) {
				throw new CertificateException("No certificate data in the stream");
			}
			return toCertificate(der);
		}

		@Override
		public Collection<? extends Certificate> engineGenerateCertificates(InputStream inStream)
				throws CertificateException {
			Collection<Certificate> certs = new ArrayList<Certificate>();
			try {
				byte[] der = readOne(inStream);
				while (der != null) {
					ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(der));
					if (seq.size() > 0 && seq.getObjectAt(0) instanceof DERObjectIdentifier) {
						// PKCS#7 SignedData: its certificates
						SignedData sd = SignedData.getInstance(ContentInfo.getInstance(seq).getContent());
						ASN1Set set = sd.getCertificates();
						for (int i = 0; set != null && i < set.size(); i++) {
							certs.add(toCertificate(set.getObjectAt(i).getDERObject().getDEREncoded()));
						}
					} else {
						certs.add(toCertificate(der));
					}
					der = readOne(inStream);
				}
			} catch (IOException e) {
				throw new CertificateException("Could not read certificates: " + e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				throw new CertificateParsingException("Bad certificate data: " + e.getMessage());
			}
			return certs;
		}

		@Override
		public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
			return jdk.generateCRL(inStream);
		}

		@Override
		public Collection<? extends CRL> engineGenerateCRLs(InputStream inStream) throws CRLException {
			return jdk.generateCRLs(inStream);
		}

		private Certificate toCertificate(byte[] der) throws CertificateException {
			X509CertificateStructure x509;
			try {
				x509 = X509CertificateStructure.getInstance(ASN1Object.fromByteArray(der));
			} catch (Exception e) {
				throw new CertificateParsingException("Not an X.509 certificate: " + e.getMessage());
			}
			boolean sm2 = SM2Keys.isSM2Algorithm(x509.getSubjectPublicKeyInfo().getAlgorithmId())
					|| SM2Keys.SM3_WITH_SM2_OID.equals(x509.getSignatureAlgorithm().getObjectId().getId());
			if (sm2) {
				return new SM2X509Certificate(x509);
			}
			return jdk.generateCertificate(new ByteArrayInputStream(der));
		}

		/**
		 * Reads one DER object or one PEM block from the stream, leaving what follows unread.
		 * Returns null at the end of the stream.
		 */
		private static byte[] readOne(InputStream in) throws IOException, CertificateException {
			int b = in.read();
			while (b == ' ' || b == '\t' || b == '\r' || b == '\n') {
				b = in.read();
			}
			if (b < 0) {
				return null;
			}
			if (b == 0x30) {
				return readDer(in, b);
			}
			// PEM: skip to the BEGIN line, then Base64 up to the END line
			String line = readLine(in, b);
			while (line != null && !line.startsWith("-----BEGIN")) {
				line = readLine(in, in.read());
			}
			if (line == null) {
				throw new CertificateParsingException("Neither DER nor PEM certificate data");
			}
			StringBuilder base64 = new StringBuilder();
			line = readLine(in, in.read());
			while (line != null && !line.startsWith("-----END")) {
				base64.append(line.trim());
				line = readLine(in, in.read());
			}
			if (line == null) {
				throw new CertificateParsingException("PEM data has no END line");
			}
			return Base64.decode(base64.toString());
		}

		private static byte[] readDer(InputStream in, int tag) throws IOException, CertificateException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(tag);
			int first = in.read();
			if (first < 0) {
				throw new CertificateParsingException("Truncated DER data");
			}
			out.write(first);
			int length;
			if (first < 0x80) {
				length = first;
			} else if (first == 0x80 || first > 0x84) {
				throw new CertificateParsingException("Unsupported DER length form 0x" + Integer.toHexString(first));
			} else {
				length = 0;
				for (int i = 0; i < (first & 0x7f); i++) {
					int next = in.read();
					if (next < 0) {
						throw new CertificateParsingException("Truncated DER length");
					}
					out.write(next);
					length = (length << 8) | next;
				}
			}
			byte[] content = new byte[length];
			int off = 0;
			while (off < length) {
				int n = in.read(content, off, length - off);
				if (n < 0) {
					throw new CertificateParsingException("Truncated DER data");
				}
				off += n;
			}
			out.write(content);
			return out.toByteArray();
		}

		/** A line starting with the already read byte first; null at the end of the stream. */
		private static String readLine(InputStream in, int first) throws IOException {
			if (first < 0) {
				return null;
			}
			StringBuilder buf = new StringBuilder();
			int c = first;
			while (c >= 0 && c != '\n') {
				if (c != '\r') {
					buf.append((char) c);
				}
				c = in.read();
			}
			return buf.toString();
		}
	}
}
