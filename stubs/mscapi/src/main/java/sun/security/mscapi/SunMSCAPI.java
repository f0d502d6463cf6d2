/*
 * Stand-in for the JDK's SunMSCAPI provider (the Windows key store), which only Windows JDKs have.
 * It serves the "Windows-MY" key store (see KeyStore: a PKCS#12 file named by -Dmscapi.pkcs12)
 * and the Signature algorithms of the real provider; the signing itself is done by the JDK's
 * SunRsaSign and SunEC providers. Registered through stubs/mscapi/java.security.
 */
package sun.security.mscapi;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * Serves Windows-MY and the RSA and ECDSA signatures, each Signature passing its work to a
 * SunRsaSign or SunEC instance.
 */
public final class SunMSCAPI extends Provider {

	private static final String[] RSA_DIGESTS = { "MD2", "MD5", "SHA1", "SHA256", "SHA384", "SHA512" };
	private static final String[] ECDSA_DIGESTS = { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };

	public SunMSCAPI() {
		super("SunMSCAPI", 1.0, "Stand-in for the Windows key store (PKCS#12 file) and its signatures");
		// Only Windows-MY is registered here; the real provider also serves Windows-ROOT, which
		// this one cannot find.
		putService(new Service(this, "KeyStore", "Windows-MY", "sun.security.mscapi.KeyStore$MY", null, null));
		for (int i = 0; i < RSA_DIGESTS.length; i++) {
			putService(new SignatureService(this, RSA_DIGESTS[i] + "withRSA", "SunRsaSign"));
		}
		for (int i = 0; i < ECDSA_DIGESTS.length; i++) {
			putService(new SignatureService(this, ECDSA_DIGESTS[i] + "withECDSA", "SunEC"));
		}
	}

	private static final class SignatureService extends Service {
		private final String jdkProvider;

		SignatureService(Provider provider, String algorithm, String jdkProvider) {
			super(provider, "Signature", algorithm, Delegate.class.getName(), null, null);
			this.jdkProvider = jdkProvider;
		}

		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
			try {
				// Only keys the named JDK provider accepts will work, not the real provider's
				// Windows key handles.
				return new Delegate(Signature.getInstance(getAlgorithm(), jdkProvider));
			} catch (NoSuchProviderException e) {
				throw new NoSuchAlgorithmException(e.getMessage());
			}
		}
	}

	/** A Signature of this provider: the JDK's own Signature does the work. */
	private static final class Delegate extends SignatureSpi {
		private final Signature signature;

		Delegate(Signature signature) {
			this.signature = signature;
		}

		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			signature.initVerify(publicKey);
		}

		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			signature.initSign(privateKey);
		}

		protected void engineUpdate(byte b) throws SignatureException {
			signature.update(b);
		}

		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			signature.update(b, off, len);
		}

		protected byte[] engineSign() throws SignatureException {
			return signature.sign();
		}

		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			return signature.verify(sigBytes);
		}

		protected AlgorithmParameters engineGetParameters() {
			return signature.getParameters();
		}

		@SuppressWarnings("deprecation")
		protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
			signature.setParameter(param, value);
		}

		@SuppressWarnings("deprecation")
		protected Object engineGetParameter(String param) throws InvalidParameterException {
			return signature.getParameter(param);
		}
	}
}
