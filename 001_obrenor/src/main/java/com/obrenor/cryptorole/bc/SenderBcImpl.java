/*
 * Builds signatures and CMS/PKCS#7 envelopes from a signer key pair and a list of recipient
 * certificates held by the Sender base class. One of the initCertWithKey overloads must fill
 * keyOfSigner and certOfSigner before any signing method is called. Recipient certificates must be
 * added before encryption. SM2 keys and certificates are routed to the SM2 generators and
 * RSA-style ones to the standard BouncyCastle paths. The shared signAlgorithm and encryptAlgorithm
 * fields decide the digest and the content cipher. encryptFileEx writes a file whose header can be
 * paired with encryptFileWithSymmtricKey.
 */
package com.obrenor.cryptorole.bc;

import cn.topca.security.sm.TopSMProvider;
import cn.topca.security.x509.AlgorithmId;

import com.obrenor.asn1.cms.SignedAndEnvelopedData;
import com.obrenor.cms.jcajce.RsaSignerInfoGenerator;
import com.obrenor.cms.jcajce.SM2RecipientInfoGenerator;
import com.obrenor.cms.jcajce.SM2SignerInfoGenerator;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Sender;
import com.obrenor.security.pkcs.PKCS7SignedData;
import com.obrenor.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.encoders.Base64;

/**
 * 利用BouncyCastle实现的数字信封生成者，<br>
 * 包括用户证书及加密密钥的导入，<br>
 * 其中导入证书和密钥的方法必须在进行加解密操作前调用，<br>
 * 如果不调用相应的导入证书或密钥的方法而直接调用加解密操作， <br>
 * 系统将会提出密钥未初始化或加密证书未初始化的错误消息。
 */
public class SenderBcImpl extends Sender {
	/**
	 * Content-encryption algorithm OIDs, in the string form that
	 * CMSEnvelopedDataGenerator.generate accepts for encryptAlgorithm.
	 */
	public static final String DES_EDE3_CBC = "1.2.840.113549.3.7";
	public static final String RC2_CBC = "1.2.840.113549.3.2";
	public static final String IDEA_CBC = "1.3.6.1.4.1.188.7.1.1.2";
	public static final String CAST5_CBC = "1.2.840.113533.7.66.10";
	public static final String AES128_CBC = "2.16.840.1.101.3.4.1.2";
	public static final String AES192_CBC = "2.16.840.1.101.3.4.1.22";
	public static final String AES256_CBC = "2.16.840.1.101.3.4.1.42";

	/**
	 * Provider names; the CMS generators and the CertStore lookups below pass PROVIDER explicitly,
	 * so BC must be registered.
	 */
	private static String PROVIDER = "BC";
	private static String PROVIDER_TOPSM = "TopSM";
	static {
		// Registers BouncyCastle only when no provider named "BC" is present, so loading this
		// class never adds it twice.
		if (Security.getProvider(PROVIDER) == null){
			Security.addProvider(new BouncyCastleProvider());
		}
		// Adds the TopSM provider when no security property of that name is set. doSign looks up
		// SM3withSM2 with no provider name, so it depends on some registered provider offering it.
		if (Security.getProperty(PROVIDER_TOPSM) == null){
			Security.addProvider(new TopSMProvider());
		}
	}  

	/**
	 * Opens a JKS store with the store password, then recovers the alias's key with the key
	 * password. KeyStore.getKey and getCertificate return null for an unknown alias, which leaves
	 * the fields null, so later signing calls throw notInitializeKeyMessage. Every checked
	 * exception is wrapped in CryptoException.
	 */
	@Override
	public void initCertWithKey(String keyStoreFileName,
			char[] keyStorePassword, String keyAlias, char[] keyPassword) throws NotSupportException, CryptoException {
		try {
			FileInputStream fis = new FileInputStream(keyStoreFileName);
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try {
				keyStore.load(fis, keyStorePassword);
			} finally {
				fis.close();
			}
			this.keyOfSigner = (PrivateKey) keyStore.getKey(keyAlias,
					keyPassword);
			this.certOfSigner = (X509Certificate) keyStore
					.getCertificate(keyAlias);
		} catch (FileNotFoundException e) {
			throw new CryptoException(e);
		} catch (KeyStoreException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (CertificateException e) {
			throw new CryptoException(e);
		} catch (IOException e) {
			throw new CryptoException(e);
		} catch (UnrecoverableKeyException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Uses one password both to open the PKCS#12 file and to recover each key entry. If the file
	 * holds no key entry, keyOfSigner and certOfSigner keep whatever values they had before.
	 */
	@Override
	public void initCertWithKey(String pfxFileName, char[] keyPassword) throws NotSupportException, CryptoException {
		FileInputStream fis;
		try {
			fis = new FileInputStream(pfxFileName);
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try {
				keyStore.load(fis, keyPassword);
			} finally {
				fis.close();
			}
			// the last key entry found wins
			Enumeration enums = keyStore.aliases();
			while(enums.hasMoreElements()){
				String keyAlias = (String) enums.nextElement();
				if (keyStore.isKeyEntry(keyAlias)) {
					this.keyOfSigner = (PrivateKey) keyStore.getKey(keyAlias, keyPassword);
					this.certOfSigner = (X509Certificate) keyStore.getCertificate(keyAlias);
				}
			}
		} catch (FileNotFoundException e) {
			throw new CryptoException(e);
		} catch (KeyStoreException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (CertificateException e) {
			throw new CryptoException(e);
		} catch (IOException e) {
			throw new CryptoException(e);
		} catch (UnrecoverableKeyException e) {
			throw new CryptoException(e);
		}
	}

	@Override
	public void initCertWithKey(String pfxFileName, String keyPassword) throws NotSupportException, CryptoException {
		// Delegates to the char[] overload.
		initCertWithKey(pfxFileName, keyPassword.toCharArray());
	}

	/**
	 * Produces a raw signature over the whole message with java.security.Signature, not a CMS
	 * structure. An SM2 key, recognised by its algorithm name or its OID string, forces
	 * signAlgorithm to SM3withSM2. That field stays set for later calls on this instance.
	 */
	@Override
	public byte[] doSign(byte[] originalMessage) throws NotSupportException, CryptoException {
		if (this.keyOfSigner != null && this.certOfSigner != null) {
			if(keyOfSigner.getAlgorithm().equalsIgnoreCase("SM2") ||
					keyOfSigner.getAlgorithm().equals(AlgorithmId.SM2_oid.toString())){
				signAlgorithm = "SM3withSM2";
			}
			byte[] encryptedDigest = null;
			try {
				Signature signature = Signature.getInstance(signAlgorithm);
				signature.initSign(keyOfSigner);
				signature.update(originalMessage);
				encryptedDigest = signature.sign();
			} catch (NoSuchAlgorithmException e) {
				throw new CryptoException(e);
			} catch (InvalidKeyException e) {
				throw new CryptoException(e);
			} catch (SignatureException e) {
				throw new CryptoException(e);
			}
			// Signature.sign does not return null in practice, so this branch is only a guard.
			if (encryptedDigest != null) {
				return encryptedDigest;
			} else {
				throw new CryptoException("签名值生成失败");
			}
		} else {
			throw new CryptoException(notInitializeKeyMessage);
		}
	}

	/**
	 * Encodes the text as ISO-8859-1, so each char up to 0xFF becomes exactly one byte. Returns
	 * the PKCS#7 bytes as a Base64 string.
	 */
	public String signMessage(String plainText) throws CryptoException, UnsupportedEncodingException {
		return new String(Base64.encode(this.signMessage(plainText
				.getBytes("iso8859-1"))));
	}

	/**
	 * Wraps the message in a PKCS#7 signed structure through PKCS7SignedData. The digest name is
	 * the part of signAlgorithm before "with". For "SM3withSM2", indexOf("with") is 3, giving
	 * "SM3"; for "SHA1withRSA" it gives "SHA1".
	 */
	@Override
	public byte[] signMessage(byte[] originalMessage) throws CryptoException {
		if (this.keyOfSigner != null && this.certOfSigner != null) {
			if(keyOfSigner.getAlgorithm().equalsIgnoreCase("SM2") ||
					keyOfSigner.getAlgorithm().equals(AlgorithmId.SM2_oid.toString())){
				signAlgorithm = "SM3withSM2";
			}
			// The chain holds only the signer's own certificate; no issuer certificates are added.
			X509Certificate[] chain = new X509Certificate[1];
			chain[0] = this.certOfSigner;
			PKCS7SignedData p7Object;
			try {
				p7Object = new PKCS7SignedData(this.keyOfSigner, chain,
				(signAlgorithm.substring(0, signAlgorithm.toLowerCase().indexOf("with"))));
				p7Object.update(originalMessage, 0, originalMessage.length);
				return p7Object.getEncoded();
			} catch (InvalidKeyException e) {
				throw new CryptoException(e);
			} catch (SecurityException e) {
				throw new CryptoException(e);
			} catch (NoSuchProviderException e) {
				throw new CryptoException(e);
			} catch (NoSuchAlgorithmException e) {
				throw new CryptoException(e);
			} catch (SignatureException e) {
				throw new CryptoException(e);
			}
			
		} else {
			throw new CryptoException(notInitializeKeyMessage);
		}
	}

	/**
	 * Builds a CMS SignedData with the BouncyCastle generator. The signer certificate goes into a
	 * Collection CertStore so it is embedded in the output.
	 */
	@Override
	public byte[] signMessageIncludeOriginal(byte[] originalMessage) throws NotSupportException, CryptoException{
		if (this.keyOfSigner == null || this.certOfSigner == null) {
			throw new CryptoException(notInitializeKeyMessage);
		}else{
			if(keyOfSigner.getAlgorithm().equalsIgnoreCase("SM2") ||
					keyOfSigner.getAlgorithm().equals(AlgorithmId.SM2_oid.toString())){
				signAlgorithm = "SM3withSM2";
			}
			List certList = new ArrayList();
			certList.add(certOfSigner);
			CertStore certs = null;
			try {
				certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(
						certList), PROVIDER);
			} catch (InvalidAlgorithmParameterException e) {
				throw new CryptoException(e);
			} catch (NoSuchAlgorithmException e) {
				throw new CryptoException(e);
			} catch (NoSuchProviderException e) {
				throw new CryptoException(e);
			}

			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			// The generator is chosen by the same SM2 name/OID test used for signAlgorithm. Any
			// other key type goes to the RSA generator.
			if(!keyOfSigner.getAlgorithm().equalsIgnoreCase("SM2") &&
					!keyOfSigner.getAlgorithm().equals(AlgorithmId.SM2_oid.toString())){
				try {
					gen.addSignerInfoGenerator(new RsaSignerInfoGenerator(keyOfSigner, certOfSigner));
				} catch (OperatorCreationException e1) {
					throw new CryptoException(e1);
				}
			}else{
				try {
					gen.addSignerInfoGenerator(new SM2SignerInfoGenerator(
							keyOfSigner, certOfSigner));
				} catch (OperatorCreationException e1) {
					throw new CryptoException(e1);
				}
			}
			
			try {
				gen.addCertificatesAndCRLs(certs);
			} catch (CertStoreException e) {
				throw new CryptoException(e);
			} catch (CMSException e) {
				throw new CryptoException(e);
			}
			CMSSignedData csd;
			try {
				// Passing true encapsulates the original bytes inside the SignedData, so a
				// verifier needs no separate copy of the message.
				csd = gen.generate(new CMSProcessableByteArray(
					originalMessage), true, PROVIDER);
				return csd.getEncoded();
			} catch (NoSuchAlgorithmException e) {
				throw new CryptoException(e);
			} catch (NoSuchProviderException e) {
				throw new CryptoException(e);
			} catch (CMSException e) {
				throw new CryptoException(e);
			} catch (IOException e) {
				throw new CryptoException(e);
			}
		}
	}
	/**
	 * Envelopes the message for every certificate in recipientCerts, checked in order. An empty
	 * list fails before any work is done.
	 */
	@Override
	public byte[] encryptMessage(byte[] originalMessage) throws CryptoException {
		CMSEnvelopedDataGenerator envelopedGen = new CMSEnvelopedDataGenerator();
		if (this.recipientCerts.size() == 0) {
			throw new CryptoException(notAddEncryptCertMessage);
		}
		for (int i = 0; i < this.recipientCerts.size(); i++) {
			X509Certificate cert = (X509Certificate) recipientCerts.elementAt(i);
			// SM2 public keys need the custom recipient generator. Other keys use key transport,
			// which encrypts the content key with the certificate's public key.
			if ("SM2".equalsIgnoreCase(cert.getPublicKey().getAlgorithm())) {
				RecipientInfoGenerator recipientinfogenerator = new SM2RecipientInfoGenerator(cert);
				envelopedGen.addRecipientInfoGenerator(recipientinfogenerator);
			} else {
				envelopedGen.addKeyTransRecipient(cert);
			}
		}
		CMSProcessable cMSProcessable = new CMSProcessableByteArray(originalMessage);
		CMSEnvelopedData enveloped;
		try {
			// encryptAlgorithm selects the content cipher by OID. BC generates a fresh content key
			// for this call.
			enveloped = envelopedGen.generate(cMSProcessable, this.encryptAlgorithm, PROVIDER);
			return enveloped.getEncoded();
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (NoSuchProviderException e) {
			throw new CryptoException(e);
		} catch (CMSException e) {
			throw new CryptoException(e);
		} catch (IOException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Reads the whole source file into memory and writes the enveloped bytes in one go, so memory
	 * use grows with file size.
	 */
	@Override
	public void encryptFile(String originalFileName, String destinationFileName) throws CryptoException {
		byte[] originalMessage;
		try {
			originalMessage = FileUtils.readBytesFromFile(originalFileName);
			byte[] encryptedMessage = this.encryptMessage(originalMessage);
			FileUtils.saveBytesToFile(encryptedMessage, destinationFileName);
		} catch (IOException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Writes a file made of a header and a body. The header is Base64(CMS envelope of
	 * Base64("keyB64|ivB64"))|. The body is the source encrypted with triple DES in CBC mode,
	 * streamed in chunks, so large files are not held in memory.
	 */
	@Override
	public void encryptFileEx(String srcFileName, String encryptedFileName) throws CryptoException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFileName);
			out = new FileOutputStream(encryptedFileName);
			// A new triple DES key is generated for every file.
			KeyGenerator keygen = KeyGenerator.getInstance("DESede");
			SecretKey key = keygen.generateKey();
			// 将得到的密钥放到一个长度为32字节的数组中并进行BASE64编码
			SecretKeyFactory keyfactory = SecretKeyFactory
					.getInstance("DESede");
			DESedeKeySpec keyspec = (DESedeKeySpec) keyfactory.getKeySpec(key,
					DESedeKeySpec.class);
			byte[] rawkey = keyspec.getKey();
			// The 24 raw key bytes are copied and zero-padded to 32. Base64 of 32 bytes is 44
			// characters.
			byte[] tempkey = new byte[32];
			for (int i = 0; i < tempkey.length; i++) {
				if (i < rawkey.length) {
					tempkey[i] = rawkey[i];
				} else {
					tempkey[i] = 0;
				}
			}
			String szB64Key = new String(Base64.encode(tempkey));
			szB64Key = szB64Key.trim();
			// Draws an 8-byte IV, one DES block, from SecureRandom.
			byte[] ivBytes = new byte[8];
			new SecureRandom().nextBytes(ivBytes);
			IvParameterSpec iv = new IvParameterSpec(ivBytes);
			byte[] rawiv = iv.getIV();
			// Pads the 8 IV bytes with zeros to 16. Base64 of 16 bytes is 24 characters.
			byte[] tempiv = new byte[16];
			for (int i = 0; i < tempiv.length; i++) {
				if (i < rawiv.length) {
					tempiv[i] = rawiv[i];
				} else {
					tempiv[i] = 0;
				}
			}
			String szB64IV = new String(Base64.encode(tempiv));
			szB64IV = szB64IV.trim();
			// Produces the key-and-IV string that encryptFileWithSymmtricKey takes as its
			// symmetricKey argument.
			String szB64KeyAndIV = (szB64Key.trim() + "|" + szB64IV.trim());
			szB64KeyAndIV = new String(Base64.encode(szB64KeyAndIV.getBytes()));
			szB64KeyAndIV = szB64KeyAndIV.replaceAll("\r\n", "");
			// Only holders of a recipient private key can recover the key and IV from this
			// envelope.
			byte[] p7 = encryptMessage(szB64KeyAndIV.getBytes());
			szB64KeyAndIV = new String(Base64.encode(p7)).replaceAll("\r\n", "");
			// The Base64 alphabet has no "|", so the first "|" in the file marks where the header
			// ends and the ciphertext begins.
			szB64KeyAndIV += "|";
			out.write(szB64KeyAndIV.getBytes());
			// Uses the same key and IV that were put in the header, so the body can be decrypted
			// from the recovered values.
			Cipher c1 = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			c1.init(Cipher.ENCRYPT_MODE, key, iv, null);
			// Reads 10 KB at a time; update returns only whole encrypted blocks so far.
			byte[] buff = new byte[1024 * 10];
			int size = 0;
			byte[] buff2 = null;
			while ((size = in.read(buff)) != -1) {
				buff2 = c1.update(buff, 0, size);
				out.write(buff2);
			}
			// doFinal emits the last block with PKCS5 padding, so the body is always a multiple of
			// 8 bytes.
			buff2 = c1.doFinal();
			out.write(buff2);
		} catch (FileNotFoundException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (InvalidKeySpecException e) {
			throw new CryptoException(e);
		} catch (NoSuchPaddingException e) {
			throw new CryptoException(e);
		} catch (InvalidKeyException e) {
			throw new CryptoException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CryptoException(e);
		} catch (IOException e) {
			throw new CryptoException(e);
		} catch (IllegalBlockSizeException e) {
			throw new CryptoException(e);
		} catch (BadPaddingException e) {
			throw new CryptoException(e);
		} finally {
			// Closes both streams whether or not encryption succeeded.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new CryptoException(e);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					throw new CryptoException(e);
				}
			}
		}
	}

	/**
	 * 用对称加密密钥加密文件<br>
	 * 
	 * 密钥与IV之间用分割线（"|"）分隔
	 * @param symmetricKey
	 *            Base64编码的"密钥|IV"，密钥与IV各自为Base64编码
	 * @param srcFileName
	 *            待加密文件
	 * @param encryptedFileName
	 *            加密后文件
	 * @throws CryptoException 
	 */
	public static void encryptFileWithSymmtricKey(String symmetricKey,
			String srcFileName, String encryptedFileName) throws CryptoException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFileName);
			out = new FileOutputStream(encryptedFileName);
			// Decodes the outer Base64 layer to the "keyB64|ivB64" text.
			byte[] szB64KeyAndIV = Base64.decode(new String(symmetricKey));
			byte[] szB64Key = null;
			byte[] szB64IV = null;

			String temp = new String(szB64KeyAndIV);
			// Splits at the first "|". A string without "|" makes indexOf return -1, and substring
			// then throws; the broad catch below wraps that.
			int index = temp.indexOf("|");
			String temp2 = temp.substring(0, index);
			String temp3 = temp.substring(index + 1);
			szB64Key = temp2.getBytes();
			szB64IV = temp3.getBytes();
			byte[] bkey = Base64.decode(new String(szB64Key));
			byte[] biv = Base64.decode(new String(szB64IV));
			// DESedeKeySpec reads only the first 24 bytes, so the 8 zero bytes of padding added by
			// encryptFileEx are ignored.
			DESedeKeySpec dks = new DESedeKeySpec(bkey);

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
			SecretKey key = keyFactory.generateSecret(dks);
			// 为c1指定向量值
			IvParameterSpec iv = new IvParameterSpec(biv, 0, 8);
			// Same transformation and chunked loop as the body of encryptFileEx, with the IV taken
			// from the first 8 decoded bytes.
			Cipher c1 = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			c1.init(Cipher.ENCRYPT_MODE, key, iv, null); // 加密

			byte[] buff = new byte[1024 * 10];
			int size = 0;
			byte[] buff2 = null;
			while ((size = in.read(buff)) != -1) {
				buff2 = c1.update(buff, 0, size);
				out.write(buff2);
			}
			buff2 = c1.doFinal();
			out.write(buff2);
		} catch (Exception e) {
			// Every failure, including malformed Base64 or a short key, is reported as
			// CryptoException.
			throw new CryptoException(e);
		}finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new CryptoException(e);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					throw new CryptoException(e);
				}
			}
		}
	}

	/**
	 * 先签名后加密方式 <br>
	 * 采用BouncyCastle.jar包
	 */
	@Override
	public byte[] signAndEnvelopMessage(byte[] originalMessage) throws CryptoException {
		// Both the signer key pair and at least one recipient certificate are required before any
		// structure is built.
		if (this.keyOfSigner == null || this.certOfSigner == null) {
			throw new CryptoException(notInitializeKeyMessage);
		}
		if (this.recipientCerts.size() == 0) {
			throw new CryptoException(notAddEncryptCertMessage);
		}

		CMSSignedDataGenerator sigGen = new CMSSignedDataGenerator();
		CMSEnvelopedDataGenerator envGen = new CMSEnvelopedDataGenerator();

		// Picks the signer generator with the same SM2 name/OID test used elsewhere in this class.
		if ("SM2".equalsIgnoreCase(this.keyOfSigner.getAlgorithm())
				|| this.keyOfSigner.getAlgorithm().equals(AlgorithmId.SM2_oid.toString())) {
			try {
				sigGen.addSignerInfoGenerator(new SM2SignerInfoGenerator(
						this.keyOfSigner, this.certOfSigner));
			} catch (OperatorCreationException e1) {
				throw new CryptoException(e1);
			}
		} else {
			try {
				sigGen.addSignerInfoGenerator(new RsaSignerInfoGenerator(this.keyOfSigner, this.certOfSigner));
			} catch (OperatorCreationException e1) {
				throw new CryptoException(e1);
			}
		}
		// Puts the signer certificate in the SignedData. Only its signerInfos and digestAlgorithms
		// are reused below.
		X509Certificate[] certs = new X509Certificate[] { this.certOfSigner };
		try {
			CertStore certStore = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(Arrays.asList(certs)), PROVIDER);
			sigGen.addCertificatesAndCRLs(certStore);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (NoSuchProviderException e) {
			throw new CryptoException(e);
		} catch (CertStoreException e) {
			throw new CryptoException(e);
		} catch (CMSException e) {
			throw new CryptoException(e);
		}

		CMSProcessable content = new CMSProcessableByteArray(originalMessage);
		CMSSignedData cMSSignedData;
		try {
			// Signs the plaintext. The signature therefore covers the original bytes, not the
			// ciphertext.
			cMSSignedData = sigGen.generate(content, PROVIDER);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (NoSuchProviderException e) {
			throw new CryptoException(e);
		} catch (CMSException e) {
			throw new CryptoException(e);
		}

		
		// Adds recipients exactly as encryptMessage does.
		for (int i = 0; i < this.recipientCerts.size(); i++) {
			X509Certificate cert = (X509Certificate) recipientCerts
					.elementAt(i);
			if ("SM2".equalsIgnoreCase(cert.getPublicKey().getAlgorithm())) {
				RecipientInfoGenerator recipientinfogenerator = new SM2RecipientInfoGenerator(cert);
				envGen.addRecipientInfoGenerator(recipientinfogenerator);
			} else {
				envGen.addKeyTransRecipient(cert);
			}
		}
		CMSEnvelopedData cMSEnvelopedData;
		try {
			// Envelopes the same plaintext content object under a new content key, independent of
			// the signing step.
			cMSEnvelopedData = envGen.generate(content, this.encryptAlgorithm, PROVIDER);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (NoSuchProviderException e) {
			throw new CryptoException(e);
		} catch (CMSException e) {
			throw new CryptoException(e);
		}
		
		// 生成SignedAndEnvelopedData
		SignedData signedData = SignedData.getInstance(cMSSignedData.getContentInfo()
				.getContent());
		// Takes the parts from the two separate structures so they can be merged into one PKCS#7
		// SignedAndEnvelopedData.
		ASN1Set signerInfos = signedData.getSignerInfos();
		EnvelopedData envelopedData = EnvelopedData.getInstance(cMSEnvelopedData
				.getContentInfo().getContent());
		ASN1Set recipientInfos = envelopedData.getRecipientInfos();
		EncryptedContentInfo encryptedContentInfo = envelopedData.getEncryptedContentInfo();
		ASN1Set digestAlgorithms = signedData.getDigestAlgorithms();

		// 签名者证书
		ASN1Set certificates = null;
		// Converts the signer certificate from its DER encoding into an ASN.1 structure so it can
		// be placed in a DERSet.
		ASN1EncodableVector v = new ASN1EncodableVector();
		try {
			v.add(X509CertificateStructure.getInstance(ASN1Object
					.fromByteArray(certOfSigner.getEncoded())));
		} catch (CertificateEncodingException e) {
			throw new CryptoException(e);
		} catch (IOException e) {
			throw new CryptoException(e);
		}
		certificates = new DERSet(v);

		// Puts recipient infos, digest algorithms, encrypted content and certificates in the
		// constructor's field order, with no CRLs (null), followed by the signer infos.
		SignedAndEnvelopedData signedAndEnvelopedData = new SignedAndEnvelopedData(
				recipientInfos, digestAlgorithms, encryptedContentInfo,
				certificates, null, signerInfos);
		byte[] encoded = null;
		try {
			// Returns the DER encoding of the combined structure.
			encoded = signedAndEnvelopedData.getEncoded();
		} catch (IOException e) {
			throw new CryptoException(e);
		}
		return encoded;
	}
}
