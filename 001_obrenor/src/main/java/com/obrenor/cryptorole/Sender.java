package com.obrenor.cryptorole;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.cms.CMSEnvelopedGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;

public abstract class Sender {	
	/**
	 * 数字签名私钥（带签名证书）
	 */
	protected PrivateKey keyOfSigner;
	protected X509Certificate certOfSigner;
	/**
	 * 数字信封加密的接收者证书集合
	 */
	protected Vector recipientCerts = new Vector();
	/**
	 * 数字签名使用的签名算法
	 */
	protected String signAlgorithm = "SHA1withRSA";
	/**
	 * 数字信封加密的信封算法
	 */
	protected String encryptAlgorithm = CMSEnvelopedGenerator.DES_EDE3_CBC;
	/**
	 * 签名摘要算法标识
	 * @see org.bouncycastle.cms.CMSSignedGenerator
	 */
	protected String digestOID = CMSSignedGenerator.DIGEST_SHA1;
	protected String notSupportMessage = "您调用了不支持的方法，"+this.getClass().getName()+"中尚未重载。";
	protected String notInitializeKeyMessage = "未指定发送者（签名证书或私钥），请先调用initCertWithKey方法。";
	protected String notAddEncryptCertMessage = "未指定接收者（加密证书），请先调用addRecipientCert方法。";
	
	/**
	 * 初始化发送者的签名证书、私钥
	 * @param priKey 签名者私钥
	 * @param cert 签名者证书
	 */
	public void initCertWithKey(PrivateKey priKey, X509Certificate cert){
		keyOfSigner = priKey;
		certOfSigner = cert;
	}
	
	/**
	 * 从密钥库初始化发送者的签名证书、私钥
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
	 *  
	 * @param pfxFileName PKCS12格式证书文件名
	 * @param keyPassword PKCS12格式证书文件的密码
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void initCertWithKey(String pfxFileName, char[] keyPassword) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 *  
	 * @param pemCertFileName PEM格式证书文件名
	 * @param pemKeyFileName 私钥文件名
	 * @param keyPassword 私钥文件的密码
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void initCertWithKey(String pemCertFileName, String pemKeyFileName, char[] keyPassword) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 初始化发送者的签名证书及私钥
	 * @param issuerDN 用来唯一确定签名证书中的签发者DN
	 * @param serialNumber 证书序列号byte[]转成的HEX String
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void initCertWithKey(String issuerDN, String serialNumber) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 通过签名服务器（云签名）初始化发送者的签名证书
	 * @param signingServerIp
	 * @param signingServerPort
	 * @param serialNumber
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @throws SigningServerException 
	 */
	public void initCertWithKey(String signingServerIp, int signingServerPort, String serialNumber) throws NotSupportException, CryptoException, SigningServerException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 获取签名证书；签名证书或私钥未初始化时抛出异常。
	 * @return 签名证书
	 * @throws NotSupportException 
	 * @throws CryptoException 
	 */
	public X509Certificate getSignerCert() throws NotSupportException, CryptoException{
		if(keyOfSigner==null || certOfSigner==null)
			throw new CryptoException(notInitializeKeyMessage);
		else
			return certOfSigner;
	}
	
	/**
	 * 设置数字签名使用的签名算法。
	 * @param algorithmName - 使用的签名算法
	 */
	public void setSignAlgorithm(String algorithmName) {
		this.signAlgorithm = algorithmName;
	}
	
	/**
	 * 对原文进行数字签名。
	 * @param originalMessage 原文
	 * @return 数字签名结果
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public byte[] doSign(byte[] originalMessage) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 对数据进行数字签名。
	 * @param originalMessage - 需要数字签名的数据
	 * @return byte[]数字签名结果
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public byte[] signMessage(byte[] originalMessage) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}
	
	public byte[] signMessageIncludeOriginal(byte[] originalMessage) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 添加数字信封加密的接收者证书，支持多个。
	 * @param cert 接收者的加密证书
	 */
	public void addRecipientCert(X509Certificate cert){
		recipientCerts.add(cert);
	}
	
	/**
	 * 设置数字信封加密时采用的对称密码算法。
	 * @param algorithmName 数字信封加密算法标识
	 */
	public void setEncryptAlgorithm(String algorithmName){
		this.encryptAlgorithm = algorithmName;
	}
	
	/**
	 * 使用数字信封对数据进行加密，需先添加接收者证书。
	 * @param originalMessage 需要加密的消息
	 * @return byte[]数字信封加密结果
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public byte[] encryptMessage(byte[] originalMessage) throws NotSupportException, CryptoException{
		if(recipientCerts.size() == 0)
			throw new CryptoException("未找到任何加密证书！加密前请先调用addRecipientCert方法。");
		else
			throw new NotSupportException(notSupportMessage);
	}
	
	public byte[] encryptMessageEx(byte[] originalMessage) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 *  对本地文件进行数字信封加密。
	 * @param originalFileName - 待加密的原文的文件名
	 * @param destinationFileName - 加密后的目标文件名
	 * @throws CryptoException
	 * @throws NotSupportException
	 */
	public void encryptFile(String originalFileName, String destinationFileName) 
					throws CryptoException, NotSupportException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 对本地文件进行数字信封加密。
	 * @param srcFileName - 待加密的原文的文件名
	 * @param encryptedFileName - 加密后的目标文件名
	 * @throws CryptoException
	 * @throws NotSupportException
	 */
	public void encryptFileEx(String srcFileName, String encryptedFileName) 
					throws CryptoException, NotSupportException{
		throw new NotSupportException(notSupportMessage);
	}
	
	public byte[] signAndEnvelopMessage(byte[] originalMessage) throws CryptoException, NotSupportException{
		throw new NotSupportException(notSupportMessage);
	}
	
	public byte[] getTimeStamp(byte[] originalMessage, String url) 
			throws NotSupportException, CryptoException {
	    throw new NotSupportException(notSupportMessage);
	}

	public boolean verifyFileTimestamp(byte[] originalMessage,
			byte[] TimeStampmessage, String url, long projectCloseTime)
			throws NotSupportException, CryptoException {
	    throw new NotSupportException(notSupportMessage);
	}
}
