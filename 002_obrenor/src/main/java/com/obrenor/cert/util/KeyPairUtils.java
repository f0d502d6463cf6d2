/*
 * Generates asymmetric key pairs through the JCA and reports key sizes in bits, for either JCA
 * public keys or Bouncy Castle key parameter objects. All methods are static and keep no state,
 * and each failure is rethrown as CryptoException.
 */
package com.obrenor.cert.util;

import com.obrenor.cert.KeyPairType;
import com.obrenor.cryptorole.CryptoException;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.text.MessageFormat;

import javax.crypto.interfaces.DHKey;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DHKeyParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * 密钥对工具方法的简单实现。
 * */
public final class KeyPairUtils {
	private KeyPairUtils() {
	}
	/**
	 * 生成指定类型和长度的密钥对，使用SHA1PRNG随机数算法。
	 * */
	public static KeyPair generateKeyPair(KeyPairType keyPairType,int iKeySize) throws CryptoException{
		try {
			// The constant's name() is passed straight through as the JCA algorithm name, so it
			// must be a name an installed provider recognises, such as RSA.
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(keyPairType.name());
			SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
			// The size is in bits; for RSA with 2048, the generated modulus is 2048 bits long,
			// which getKeyLength then reports.
			keyPairGen.initialize(iKeySize,rand);
			KeyPair keyPair = keyPairGen.generateKeyPair();
			return keyPair;
		} catch (NoSuchAlgorithmException ex) {
			// Reached when either the key algorithm or SHA1PRNG is unavailable.
			throw new CryptoException(MessageFormat.format("Could not generate "+keyPairType.name()+" key pair.",keyPairType), ex);
		} catch (InvalidParameterException ex) {
			// Raised when the provider rejects iKeySize for this algorithm.
			throw new CryptoException(MessageFormat.format("Invalid parameter for a '"+iKeySize+"' key pair.",keyPairType), ex);
		}
	}
	/**
	 * RSA size is the modulus bit length, while DSA and DH size is the bit length of the prime p.
	 * Any other key type, and also null, fails every instanceof test and ends in CryptoException.
	 */
	public static int getKeyLength(PublicKey pubKey)throws CryptoException{
		if(pubKey instanceof RSAKey)
			return ((RSAKey)pubKey).getModulus().bitLength();
		if(pubKey instanceof DSAKey)
			return ((DSAKey)pubKey).getParams().getP().bitLength();
		if(pubKey instanceof DHKey)
			return ((DHKey)pubKey).getParams().getP().bitLength();
			
		throw new CryptoException("Could not get public key size.");
	}
	/**
	 * Uses the same measures and the same failure for unmatched or null input as the JCA overload,
	 * applied to Bouncy Castle parameters.
	 */
	public static int getKeyLength(AsymmetricKeyParameter keyParams) throws CryptoException{
		if(keyParams instanceof RSAKeyParameters)
			return ((RSAKeyParameters)keyParams).getModulus().bitLength();
		if(keyParams instanceof DSAKeyParameters)
			return ((DSAKeyParameters)keyParams).getParameters().getP().bitLength();
		if(keyParams instanceof DHKeyParameters)
			return ((DHKeyParameters)keyParams).getParameters().getP().bitLength();
			
		throw new CryptoException("Could not get public key size.");
		
	}
}
