package com.obrenor.cryptorole;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.cms.CMSEnvelopedGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;

/**
 * <font color="red"><b>发送者（签名者）类。</b></font>
 * <p>
 * 本类为所有发送者类型的父类。
 * </p>
 * */
public abstract class Sender {

	/**
	 * 存放Sender使用的私钥对象（PrivateKey）的成员变量。
	 * */
	protected PrivateKey keyOfSigner;
	/**
	 * 存放Sender使用的证书类型（X509Cert）对象的成员变量。
	 * */
	protected X509Certificate certOfSigner;
	/**
	 * 存放接收者加密证书对象（X509Cert）的成员变量。
	 * */
	protected Vector recipientCerts = new Vector();
	/**
	 * 存放签名算法的成员变量，本变量值缺省为<i>SHA1withRSA</i>。
	 * */
	protected String signAlgorithm = "SHA1withRSA";
	/**
	 * 存放加密时使用算法的成员变量，本变量值缺省为<i>DES_EDE3_CBC</i>。
	 * */
	protected String encryptAlgorithm = CMSEnvelopedGenerator.DES_EDE3_CBC;
	/**
	 * 存放P7系列类型计算摘要使用的算法OID的成员变量，注意本变量不是签名算法OID。本变量值缺省为<i>DIGEST_SHA1</i>。
	 * */
	protected String digestOID = CMSSignedGenerator.DIGEST_SHA1;
	/**
	 * 存放抛出<b>不支持</b>异常时固定提示信息的成员变量。
	 * */
	protected String notSupportMessage = "您调用了不支持的方法，" + this.getClass().getName() + "中尚未重载。";
	/**
	 * 存放<i>签名证书或私钥</i>未初始化时提示信息的成员变量。
	 * */
	protected String notInitializeKeyMessage = "未指定发送者（签名证书或私钥），请先调用initCertWithKey方法。";
	/**
	 * 存放<i>加密证书</i>未添加时提示信息的成员变量。
	 * */
	protected String notAddEncryptCertMessage = "未指定接收者（加密证书），请先调用addRecipientCert方法。";	

	/**
	 * 直接使用私钥和证书对象初始化签名者。
	 */
	public void initCertWithKey(PrivateKey priKey, X509Certificate cert) {
		keyOfSigner = priKey;
		certOfSigner = cert;
	}

	/**
	 * 使用指定的密钥库获取签名证书。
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
	 * 使用指定的PKCS12文件获取签名证书。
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
	 * 使用指定的PEM格式文件获取签名证书。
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
	 * 按照签发者名称和证书序列号获取签名证书。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。<br>
	 * 签名算法默认为 SHA1withRSA，可通过{@link #setSignAlgorithm(String) setSignAlgorithm}方法设置。</i></p>
	 * @param issuerDN 证书的签发者名称（CN=？,C=？,O=？,OU=？,ST=？,L=？）。
	 * @param serialNumber 证书序列号，以<b>十六进制字符串</b>形式提供。
	 * @throws NotSupportException 本类中未重载时抛出。
	 * @throws CryptoException 加解密失败时抛出。
	 */
	public void initCertWithKey(String issuerDN, String serialNumber)throws NotSupportException, CryptoException {
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage);
	}
	
	/**
	 * 使用指定的签名服务器的IP和端口号及证书序列号来初始化签名证书。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param signingServerIp 指定签名服务器所在计算机的IP地址。
	 * @param signingServerPort 指定签名服务器服务端口。
	 * @param serialNumber 证书序列号，以<b>十六进制字符串</b>形式提供。
	 * @throws NotSupportException 本类中未重载时抛出。
	 * @throws CryptoException 加解密失败时抛出。
	 * @throws SigningServerException 签名服务器出错时抛出。
	 * @see #initCertWithKey(String,String) "initCertWithKey(String,String)"方法说明
	 */
	public void initCertWithKey(String signingServerIp,
			int signingServerPort, String serialNumber) throws NotSupportException,CryptoException, SigningServerException {
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage);
	}
	
	
	/**
	 * 设置签名使用的算法。
	 * <font color="red"><b>注意：</b></font>算法应与签名证书一致，如：RSA证书须使用RSA算法对应的算法。
	 * @param algorithmName 签名算法名称。
	 * @see #getSignerCert()
	 */
	public void setSignAlgorithm(String algorithmName) {
		this.signAlgorithm = algorithmName;
	}
	/**
	 * 获取已经初始化的签名证书，须在调用某种初始化方法后调用此方法才能获取签名证书。
	 * @return 成功后返回签名证书，本方法不会返回null，私钥或证书未初始化时将抛出异常。
	 * @throws NotSupportException 本类中未重载时抛出。
	 * @throws CryptoException 私钥或签名证书未初始化。
	 * @see #initCertWithKey(PrivateKey, X509Certificate) "initCertWithKey(PrivateKey, X509Certificate)"方法说明
	 */ 
	public X509Certificate getSignerCert() throws NotSupportException, CryptoException {
		if(keyOfSigner != null && certOfSigner != null)
			return certOfSigner;
		else
			throw new CryptoException(notInitializeKeyMessage);
	}
	/**
	 * 在<font color="red">已指定签名证书的情况</font>下，对指定的数据进行数字签名。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param originalMessage 需要签名的原文。
	 * @return 签名数据。
	 */
	public byte[] doSign(byte[] originalMessage) throws NotSupportException,CryptoException {
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage); 
	}
		
	/**
	 * 对指定的数据生成不带原文的P7签名（P7Detached）。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param originalMessage 需要签名的原文。
	 * @return P7Detached签名数据。
	 */
	public byte[] signMessage(byte[] originalMessage) throws NotSupportException,CryptoException {
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage); 
	}
	/**
	 * 对指定的数据生成带有原文的P7签名（P7AttachedSignature）。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param originalMessage 需要签名的原文。
	 * @return P7AttachedSignature签名数据。
	 */
	public byte[] signMessageIncludeOriginal(byte[] originalMessage) throws NotSupportException,CryptoException {
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage); 
	}
	/**
	 * 添加接收者证书对象。
	 * <p><b>使用说明：</b>本方法可以多次调用，每次添加一个接收者的加密证书。</p>
	 * @param cert 数字证书对象。
	 */
	public void addRecipientCert(X509Certificate cert) {
		this.recipientCerts.add(cert);
	}
	
	/**
	 * 设置数字信封加密时采用的对称密码算法。
	 * @param algorithmName 数字信封加密算法标识
	 */
	public void setEncryptAlgorithm(String algorithmName) {
		this.encryptAlgorithm = algorithmName;
	}

	/**
	 * 对指定的数据进行加密。
	 * <p><b>使用说明：</b>在使用本方法之前，须先调用{@link Sender#addRecipientCert addRecipientCert()}方法添加加密证书，否则抛出CryptoException。<br>
	 * <i>本类中未实现，添加过加密证书时抛出NotSupportException。</i></p>
	 * @param originalMessage 需要加密的原文。
	 * @return 加密数据。
	 */
	public byte[] encryptMessage(byte[] originalMessage) throws NotSupportException,CryptoException {
		// 目前没有代码。
		if(recipientCerts.size() == 0) throw new CryptoException("未找到任何加密证书！加密前请先调用addRecipientCert方法。");
		throw new NotSupportException(this.notSupportMessage); 
	}
	/**
	 * 对指定的数据进行加密（扩展方法）。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param originalMessage 需要加密的原文。
	 * @return 加密数据。
	 * @see #encryptMessage encryptMessage()方法
	 */
	public byte[] encryptMessageEx(byte[] originalMessage) throws NotSupportException,CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}
	/**
	 * 对指定的数据获取时间戳。
	 * <p><i>本类中未实现，调用时抛出NotSupportException。</i></p>
	 * @param originalMessage 需要获取时间戳的原文。
	 * @param url 时间戳服务器地址。
	 * @return 时间戳数据。
	 */
	public byte[] getTimeStamp(byte[] originalMessage,String url) throws NotSupportException,CryptoException {
		// 目前没有代码。
		throw new NotSupportException(this.notSupportMessage); 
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
	
	public boolean verifyFileTimestamp(byte[] originalMessage,
			byte[] TimeStampmessage, String url, long projectCloseTime)
			throws NotSupportException, CryptoException {
	    throw new NotSupportException(notSupportMessage);
	}
}
