package com.obrenor.cryptorole;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * <font color="red"><b>接收者（解密者）类。</b></font>
 * <p>
 * 本类为所有接收者类型的父类。
 * </p>
 * */
public abstract class Recipient {
	

	/**
	 * 存放Recipient使用的私钥对象（PrivateKey）的成员变量。
	 * */
	protected PrivateKey keyOfDecryptor;
	/**
	 * 存放Recipient使用的证书类型（X509Cert）对象的成员变量。
	 * */
	protected X509Certificate certOfDecryptor;
	/**
	 * 存放签名算法的成员变量，本变量值缺省为<i>SHA1withRSA</i>。
	 * */
	protected String signAlgorithm = "SHA1withRSA";
	/**
	 * 存放抛出<b>不支持</b>异常时固定提示信息的成员变量。
	 * */
	protected String notSupportMessage = "您调用了不支持的方法，" + this.getClass().getName() + "中尚未重载。";
	/**
	 * 存放<i>解密证书</i>未初始化时提示信息的成员变量。
	 * */
	protected String notInitializeKeyMessage = "未指定接收者（解密证书），请先调用initCertWithKey方法。";
	
	/**
	 * 使用指定的签名者证书和算法验证签名值。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param originalMessage 原文数据。
	 * @param encryptedDigest 签名值。
	 * @param signer 签名者证书。
	 * @param signAlgorithm 验证签名使用的算法。
	 * @return 如果验证成功，返回True，否则，返回False。
	 */
	public boolean doVerify(byte[] originalMessage, byte[] encryptedDigest, X509Certificate signer, String signAlgorithm) throws NotSupportException, CryptoException {
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage);
	}
	/**
	 * 验证指定的<font color="red">不带原文的</font>P7签名（P7Detached）。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param originalMessage 原文数据。
	 * @param signedData 不带原文的P7签名数据。
	 * @return 签名者的证书对象。
	 * @see #verifySignature(byte[]) "verifySignature方法"说明
	 */
	public X509Certificate verifySignature(byte[] originalMessage, byte[] signedData)throws NotSupportException, CryptoException, SignatureVerifyException{
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage);
	}
	/**
	 * 验证指定的<font color="red">带原文的</font>P7签名（P7AttachedSignature）。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param signedDataIncludeOriginal 包含原文的P7签名。
	 * @return 签名者的证书对象。
	 * @see #verifySignature(byte[],byte[]) "verifySignature方法"说明
	 */
	public X509Certificate verifySignature(byte[] signedDataIncludeOriginal)throws NotSupportException, CryptoException, SignatureVerifyException{
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage); 
	}
	/**
	 * 使用指定的密钥库初始化解密者。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。<br>
	 * 和本方法用法类似的有方法{@link #initCertWithKey(String,char[]) initCertWithKey(String,char[])}方法和方法
	 * {@link #initCertWithKey(String,String,char[]) initCertWithKey(String,String,char[])}方法。</i></p>
	 * @param keyStoreFileName 指定KeyStore文件名。
	 * @param keyStorePassword 指定KeyStore文件的口令。
	 * @param keyAlias 指定KeyStore文件中的别名。
	 * @param keyPassword 指定私钥的口令。
	 * @throws NotSupportException 本类中未重载时抛出。
	 * @throws CryptoException 加解密失败时抛出。
	 * @see #initCertWithKey(String,char[]) "initCertWithKey(String,char[])"方法说明
	 * @see #initCertWithKey(String,String,char[]) "initCertWithKey(String,String,char[])"方法说明
	 */
	public void initCertWithKey(String keyStoreFileName, char[] keyStorePassword,String keyAlias, char[] keyPassword) throws NotSupportException,CryptoException {
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage);
	}
	/**
	 * 使用指定的PKCS12文件获取解密证书。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param pfxFileName 指定PKCS12文件名。
	 * @param keyPassword 指定的PKCS12文件的口令。
	 * @throws NotSupportException 本类中未重载时抛出。
	 * @throws CryptoException 加解密失败时抛出。
	 * @see #initCertWithKey(String,String,char[]) "initCertWithKey(String,String,char[])"方法说明
	 * @see #initCertWithKey(String,char[],String,char[]) "initCertWithKey(String,char[],String,char[])"方法说明
	 */
	public void initCertWithKey(String pfxFileName,char[] keyPassword)	throws NotSupportException, CryptoException {
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage);
	}
	/**
	 * 使用指定的PEM格式文件获取解密证书。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param pemCertFileName 指定PEM格式证书文件名（<i>公钥证书</i>）。
	 * @param pemKeyFileName 指定PEM格式密钥内容文件名（<i>私钥</i>）。
	 * @param keyPassword 指定的PEM格式密钥内容文件的口令。
	 * @throws NotSupportException 本类中未重载时抛出。
	 * @throws CryptoException 加解密失败时抛出。
	 */
	public void initCertWithKey(String pemCertFileName, String pemKeyFileName,char[] keyPassword) throws NotSupportException,CryptoException {
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage);
	}	
	/**
	 * 按照签发者名称和证书序列号获取解密证书。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param issuerDN 证书的签发者名称（CN=？,C=？,O=？,OU=？,ST=？,L=？）。
	 * @param serialNumber 证书序列号，<font color="red">以<b>十六进制字符串</b></font>形式提供。
	 * @throws NotSupportException 本类中未重载时抛出。
	 * @throws CryptoException 加解密失败时抛出。
	 * @see #initCertWithKey(String,char[],String,char[]) "initCertWithKey(String,char[],String,char[])"方法说明
	 */
	public void initCertWithKey(String issuerDN, String serialNumber)throws NotSupportException, CryptoException {
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage);
	}
	/**
	 * 解密指定的数据。
	 * <p><b>使用说明：</b>除本方法外，还有{@link #decryptMessageEx(byte[]) decryptMessageEx(byte[])}方法。<br>
	 * <i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param encryptedData P7类型加密数据。
	 * @return 解密数据结果。
	 * @see #decryptMessageEx(byte[]) "decryptMessageEx(byte[])"方法说明
	 */
	public byte[] decryptMessage(byte[] encryptedData) throws NotSupportException, CryptoException {
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage);
	}
	/**
	 * 解密指定的数据。
	 * <p><b>使用说明：</b>除本方法外，还有{@link #decryptMessage(byte[]) decryptMessage(byte[])}方法。<br>
	 * <i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param encryptedData P7类型加密数据。
	 * @return 解密数据结果。
	 * @see #decryptMessage(byte[]) "decryptMessage(byte[])"方法说明
	 */
	public byte[] decryptMessageEx(byte[] encryptedData) throws NotSupportException,  CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}
	/**
	 * 获取接收者（解密者）的证书。
	 * @return 接收者的证书对象，未初始化时为null。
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
	
	public X509Certificate verifySignatureIncludeOriginal(byte[] signedDataIncludeOriginal)  
					throws NotSupportException, CryptoException, SignatureVerifyException{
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
