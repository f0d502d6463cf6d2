/*
 * Tests SenderBcImpl's digital envelopes. Alice signs; Alice and Bob are RSA recipients and Carol
 * is an SM2 recipient, all with self-signed certificates. Each test seals data, then opens it
 * through CMSEnvelopedDataEx with a recipient's key: the RSA ones through the library's own path,
 * Carol through a local decryptor that uses KonaCrypto's SM2 cipher. The file test also checks the
 * key-plus-ciphertext layout of encryptFileEx, and that encryptFileWithSymmtricKey gives the same
 * ciphertext from the recovered key string. Signed-and-enveloped output is taken apart by hand and
 * its signature checked with CryptoFixtures.verifies.
 */
package com.obrenor.cryptorole.bc;

import static org.junit.Assert.*;

import java.io.File;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obrenor.CryptoFixtures;
import com.obrenor.asn1.cms.CMSEnvelopedDataEx;
import com.obrenor.cms.CMSEnvelopedAsymmetricDecryptor;
import com.obrenor.cms.jcajce.CMSEnvelopedRSADecryptor;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.util.FileUtils;

/** Digital envelopes of SenderBcImpl: messages, files, sign-and-envelope; RSA and SM2 recipients. */
public class SenderEnvelopeTest {

	private static final byte[] DATA = "the quarterly report, sealed".getBytes();
	private static KeyPair alice, bob, carol;
	private static X509Certificate aliceCert, bobCert, carolCert;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void keys() throws Exception {
		alice = CryptoFixtures.rsa();
		aliceCert = CryptoFixtures.ca("CN=Alice,O=Test", alice);
		bob = CryptoFixtures.rsa();
		bobCert = CryptoFixtures.ca("CN=Bob,O=Test", bob);
		carol = CryptoFixtures.sm2();
		carolCert = CryptoFixtures.ca("CN=Carol SM2,O=Test", carol);
	}

	/**
	 * Every sender starts with Alice's key and certificate; recipients are added in the order
	 * given, and the list may be empty.
	 */
	private static SenderBcImpl sender(X509Certificate... recipients) {
		SenderBcImpl s = new SenderBcImpl();
		s.initCertWithKey(alice.getPrivate(), aliceCert);
		for (X509Certificate c : recipients) {
			s.addRecipientCert(c);
		}
		return s;
	}

	/** Opens an SM2 key-trans recipient with Kona's SM2 cipher (the library ships an RSA decryptor only). */
	private static CMSEnvelopedAsymmetricDecryptor sm2Decryptor(final X509Certificate cert, final PrivateKey key) {
		return new CMSEnvelopedAsymmetricDecryptor() {
			public boolean interested(RecipientId rid, AlgorithmIdentifier keyEncAlg) {
				// Claims a recipient only when its identifier matches the certificate and the key
				// was encrypted under the SM2 OID, so RSA recipient infos in the same envelope are
				// passed over.
				return rid.match(cert) && CryptoFixtures.SM2_OID.equals(keyEncAlg.getObjectId().getId());
			}

			public Key decrypt(byte[] encryptedKey, String algorithm) {
				try {
					Cipher c = Cipher.getInstance("SM2", "KonaCrypto");
					c.init(Cipher.DECRYPT_MODE, key);
					// The decrypted bytes become the content key under the algorithm name the
					// caller passes in.
					return new SecretKeySpec(c.doFinal(encryptedKey), algorithm);
				} catch (Exception e) {
					// Any failure, a wrong private key for one, gives null here, and the test with
					// another SM2 key expects the content to be null then.
					return null;
				}
			}
		};
	}

	@Test
	public void envelopeOpensForEachRsaRecipientWithDesEde3OrAes() throws Exception {
		// null keeps the default algorithm, which must then be DES_EDE3_CBC.
		for (String alg : new String[] { null, SenderBcImpl.AES128_CBC, SenderBcImpl.AES256_CBC }) {
			SenderBcImpl s = sender(aliceCert, bobCert);
			if (alg != null) {
				s.setEncryptAlgorithm(alg);
			}
			byte[] env = s.encryptMessage(DATA);
			CMSEnvelopedDataEx ex = new CMSEnvelopedDataEx(env);
			assertEquals(alg == null ? SenderBcImpl.DES_EDE3_CBC : alg, ex.getEncryptionAlgOID());
			assertArrayEquals(DATA, ex.getContent(aliceCert, alice.getPrivate()));
			assertArrayEquals(DATA, ex.getContent(bobCert, bob.getPrivate()));
			assertArrayEquals(DATA, ex.getContent(new CMSEnvelopedRSADecryptor(bobCert, (RSAPrivateKey) bob.getPrivate())));
			// Carol's certificate matches no recipient info, so getContent returns null instead of
			// throwing.
			assertNull("not a recipient", ex.getContent(carolCert, carol.getPrivate()));
		}
	}

	@Test
	public void envelopeForAnSm2RecipientOpensWithItsKey() throws Exception {
		// A mixed envelope with one SM2 and one RSA recipient info for the same content key.
		byte[] env = sender(carolCert, bobCert).encryptMessage(DATA);
		CMSEnvelopedDataEx ex = new CMSEnvelopedDataEx(env);
		assertArrayEquals(DATA, ex.getContent(sm2Decryptor(carolCert, carol.getPrivate())));
		assertArrayEquals(DATA, ex.getContent(bobCert, bob.getPrivate()));
		KeyPair other = CryptoFixtures.sm2();
		// The right certificate with another SM2 private key: decryption fails and the content is
		// null.
		assertNull("wrong SM2 key", ex.getContent(sm2Decryptor(carolCert, other.getPrivate())));
	}

	@Test
	public void noRecipientGivesCryptoException() throws Exception {
		try {
			// With no recipient, both the plain envelope and the signed one throw CryptoException.
			sender().encryptMessage(DATA);
			fail();
		} catch (CryptoException expected) {
		}
		try {
			sender().signAndEnvelopMessage(DATA);
			fail();
		} catch (CryptoException expected) {
		}
	}

	@Test
	public void filesAreSealedInTheThreeFormats() throws Exception {
		File src = tmp.newFile("plain.txt");
		// 25000 bytes of i*7 cast to byte, repeating every 256 bytes and not valid text, so any
		// conversion to chars on the way would change them.
		byte[] body = new byte[25000];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (i * 7);
		}
		FileUtils.saveBytesToFile(body, src.getPath());
		File env = new File(tmp.getRoot(), "plain.p7");
		sender(bobCert).encryptFile(src.getPath(), env.getPath());
		assertArrayEquals(body, new CMSEnvelopedDataEx(FileUtils.readBytesFromFile(env.getPath()))
				.getContent(bobCert, bob.getPrivate()));

		File ex = new File(tmp.getRoot(), "plain.ex");
		sender(bobCert).encryptFileEx(src.getPath(), ex.getPath());
		byte[] all = FileUtils.readBytesFromFile(ex.getPath());
		// ISO-8859-1 maps each byte to one char, so the index of the first '|' is also its byte
		// offset; Base64 contains no '|', so the first one ends the envelope.
		int bar = new String(all, "iso8859-1").indexOf('|');
		byte[] p7 = Base64.decode(new String(all, 0, bar, "iso8859-1"));
		// The envelope holds the symmetric key string, not the file body.
		String keyString = new String(new CMSEnvelopedDataEx(p7).getContent(bobCert, bob.getPrivate()));
		// Everything after the bar is raw ciphertext.
		byte[] cipherText = Arrays.copyOfRange(all, bar + 1, all.length);
		assertArrayEquals(body, desEde3Decrypt(keyString, cipherText));

		File sym = new File(tmp.getRoot(), "plain.sym");
		SenderBcImpl.encryptFileWithSymmtricKey(keyString, src.getPath(), sym.getPath());
		// The same key string gives byte-for-byte the same ciphertext, so that string fixes both
		// the key and the IV.
		assertArrayEquals(cipherText, FileUtils.readBytesFromFile(sym.getPath()));
		assertArrayEquals(body, desEde3Decrypt(keyString, FileUtils.readBytesFromFile(sym.getPath())));
	}

	/** Reverses the key string: Base64 of "Base64(key, 32 bytes)|Base64(iv, 16 bytes)". */
	private static byte[] desEde3Decrypt(String keyString, byte[] cipherText) throws Exception {
		// split takes a regex, so the bar is escaped.
		String[] parts = new String(Base64.decode(keyString)).split("\\|");
		// DESede takes 24 key bytes and an 8-byte IV, so only the first 24 of the 32 key bytes and
		// the first 8 of the 16 IV bytes are used; copyOf would pad a shorter part with zeros.
		byte[] key = Arrays.copyOf(Base64.decode(parts[0]), 24);
		byte[] iv = Arrays.copyOf(Base64.decode(parts[1]), 8);
		Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		return c.doFinal(cipherText);
	}

	/** The SM2 key as some providers give it: its algorithm named by the SM2 OID. */
	private static PrivateKey namedByOid(final PrivateKey key) {
		// Reports SM2_OID as its algorithm while passing on the real key's format and encoding.
		return new PrivateKey() {
			public String getAlgorithm() {
				return CryptoFixtures.SM2_OID;
			}

			public String getFormat() {
				return key.getFormat();
			}

			public byte[] getEncoded() {
				return key.getEncoded();
			}
		};
	}

	@Test
	public void signedAndEnvelopedDataOpensAndVerifies() throws Exception {
		for (int kind = 0; kind < 3; kind++) { // RSA, SM2, SM2 named by its OID
			boolean useSM2 = kind > 0;
			// Bob receives for kind 0, and Carol for both SM2 kinds.
			SenderBcImpl s = sender(useSM2 ? carolCert : bobCert);
			X509Certificate signer = useSM2 ? carolCert : aliceCert;
			if (useSM2) {
				// The second initCertWithKey call makes the SM2 key the signer; the check below
				// verifies against carolCert.
				s.initCertWithKey(kind == 1 ? carol.getPrivate() : namedByOid(carol.getPrivate()), carolCert);
			}
			ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(s.signAndEnvelopMessage(DATA));
			// Six elements are expected; the test reads element 1 as recipient infos, 3 as
			// encrypted content info and 5 as signer infos.
			assertEquals(6, seq.size());
			// Rebuilds a plain EnvelopedData without originator info or unprotected attributes, so
			// the existing envelope reader can open it.
			EnvelopedData ed = new EnvelopedData(null, (ASN1Set) seq.getObjectAt(1),
					EncryptedContentInfo.getInstance(seq.getObjectAt(3)), null);
			CMSEnvelopedDataEx env = new CMSEnvelopedDataEx(new CMSEnvelopedData(new ContentInfo(
					CMSObjectIdentifiers.envelopedData, ed)));
			byte[] content = useSM2 ? env.getContent(sm2Decryptor(carolCert, carol.getPrivate()))
					: env.getContent(bobCert, bob.getPrivate());
			assertArrayEquals(DATA, content);
			SignerInfo si = SignerInfo.getInstance(((ASN1Set) seq.getObjectAt(5)).getObjectAt(0));
			// The signature is taken from the first signer info and checked over the decrypted
			// content itself; rsaAlg matters only for kind 0.
			byte[] sig = si.getEncryptedDigest().getOctets();
			assertTrue(CryptoFixtures.verifies(signer, content, sig, "SHA1withRSA"));
			// The same signature must fail for other data.
			assertTrue(!CryptoFixtures.verifies(signer, "other".getBytes(), sig, "SHA1withRSA"));
		}
	}
}
