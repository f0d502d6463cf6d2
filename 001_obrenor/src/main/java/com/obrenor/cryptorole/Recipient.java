package com.obrenor.cryptorole;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public abstract class Recipient{
	/**
	 * 数字签名使用的签名算法
	 */
	protected String signAlgorithm = "SHA1withRSA";
	protected String notSupportMessage = "您调用了不支持的方法，"+this.getClass().getName()+"中尚未重载。";
	protected String notInitializeKeyMessage = "未指定接收者（解密证书），请先调用initCertWithKey方法。";

	/**
	 * 初始化接收者的解密证书、私钥
	 * @param keyStoreFileName 密钥库文件名
	 * @param keyStorePassword 密钥库密码
	 * @param keyAlias 密钥别名
	 * @param keyPassword 私钥密码
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void initCertWithKey(String keyStoreFileName, char[] keyStorePassword, String keyAlias, char[] keyPassword) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 初始化接收者的解密证书、私钥
	 * @param pfxFileName PKCS12格式解密证书文件名
	 * @param keyPassword PKCS12格式解密证书文件的解密密码
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void initCertWithKey(String pfxFileName, char[] keyPassword) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}

	/**
	 * 初始化接收者的解密证书、私钥
	 * @param pemCertFileName PEM格式解密证书文件名
	 * @param pemKeyFileName 私钥文件名
	 * @param keyPassword 私钥文件的密码
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void initCertWithKey(String pemCertFileName, String pemKeyFileName, char[] keyPassword) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 初始化接收者的解密证书及私钥
	 * @param issuerDN 用来唯一确定解密证书的签发者DN
	 * @param serialNumber 证书序列号byte[]转成的HEX String
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void initCertWithKey(String issuerDN, String serialNumber) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}

	protected X509Certificate certOfDecryptor;
	protected PrivateKey keyOfDecryptor;
	/**
	 * 获取解密证书对象
	 * @return 解密证书
	 */
	public X509Certificate getCertOfRecipent(){
		return certOfDecryptor;
	}
	
	/**
	 * 设置数字签名使用的签名算法。
	 * @param algorithmName - 使用的签名算法
	 */
	public void setSignAlgorithm(String algorithmName) {
		this.signAlgorithm = algorithmName;
	}
	
	/**
	 * 检查数字签名一致性。
	 * @param originalMessage - 原文。
	 * @param encryptedDigest - 数字签名结果。
	 * @param signer - 签名者的签名证书。
	 * @param signAlgorithm - 签名算法的标准名称。
	 * @return true:通过；false:不通过
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public boolean doVerify(byte[] originalMessage,
			byte[] encryptedDigest, 
			X509Certificate signer, 
			String signAlgorithm) 
					throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 检查不含原文的数字签名，验签成功后返回签名证书给上层应用使用。已经包含原文的，请使用verifySignatureIncludeOriginal方法。
	 * @param originalMessage - 原文
	 * @param signedData - 数字签名结果
	 * @return 签名者的签名证书
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @throws SignatureVerifyException
	 */
	public X509Certificate verifySignature(
			byte[] originalMessage,
			byte[] signedData)  
					throws NotSupportException, CryptoException, SignatureVerifyException{
		throw new NotSupportException(notSupportMessage);
	}
	
	public X509Certificate verifySignatureIncludeOriginal(byte[] signedDataIncludeOriginal)  
					throws NotSupportException, CryptoException, SignatureVerifyException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 对数字信封加密数据进行解密
	 * @param encryptedData 数字信封加密数据
	 * @return 原文
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public byte[] decryptMessage(byte[] encryptedData) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}
	
	public byte[] decryptMessageEx(byte[] encryptedData) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 对本地文件进行数字信封解密
	 * @param encryptedFileName - 待解密的文件名（已加密的）
	 * @param destinationFileName - 解密后的目标文件名
	 * @throws CryptoException
	 * @throws IOException
	 * @throws NotSupportException
	 */
	public void decryptFile(String encryptedFileName, String destinationFileName) 
					throws CryptoException, IOException, NotSupportException{
		throw new NotSupportException(notSupportMessage);
	}
	
	public void decryptFileEx(String encryptedFileName, String destinationFileName) 
					throws CryptoException, NotSupportException{
		throw new NotSupportException(notSupportMessage);
	}
	
	public byte[] decryptSignAndEnvelopMessage(byte[] signAndEnvelopData) 
			throws  CryptoException, NotSupportException{
		throw new NotSupportException(notSupportMessage);
	}
}
