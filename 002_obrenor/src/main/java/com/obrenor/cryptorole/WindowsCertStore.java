/*
 * Opens the Windows personal certificate store through the JCA and renames its entries to an alias
 * built from issuer DN and hex serial number. It then lists certificates that match optional
 * filters and looks up private keys by that alias. Filters are set with setFilter and
 * setSubjectAttrFilter and remain on the instance, so they apply to every later getMyCertficates
 * call. getPrivateKey rebuilds the same alias that fixAliases wrote in the constructor, so key
 * lookup depends on that renaming.
 */
package com.obrenor.cryptorole;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 读取Windows Certificate Store的证书的类。
 */

public class WindowsCertStore {
	/**
	 * Codes accepted by setFilter; each one selects the field that stores the filter value.
	 */
	public static final int FindByIssuerDN = 0;
	public static final int FindBySerialNumber = 1;
	public static final int FindBySubjectDN = 2;
	public static final int FindByTimeValid = 3;
	public static final int FindByTimeNotYetValid = 4;
	public static final int FindByTimeExpired = 5;

	// 过滤条件
	private String issuerDN = null;
	private String serialNumber = null;
	private String subjectDN = null;
	private Date time4Valid = null;
	private Date time4NotYetValid = null;
	private Date time4Expired = null;
	/**
	 * Maps a subject attribute name to its required value; stays null until setSubjectAttrFilter
	 * is first called.
	 */
	private Hashtable subjectAttrs = null;

	// Windows下（Windows CSP）的密钥库对象
	private KeyStore windowsKeyStore = null;

	/**
	 * 构造函数
	 *
	 * @throws KeyStoreException: 密钥库异常.
	 * @throws NoSuchAlgorithmException: 该JAVA虚拟机不支持MSCAPI。 抛出本异常时请检查JAVA虚拟机版本。
	 * @throws CertificateException: 证书异常。
	 * @throws IOException：密钥库加载过程输出错误。
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */

	public WindowsCertStore() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			SecurityException, IllegalArgumentException, NoSuchFieldException,
			IllegalAccessException {
		if (windowsKeyStore == null) {
			// Windows-MY is the SunMSCAPI type for the current user's personal store; where that
			// type is unavailable, getInstance throws KeyStoreException.
			windowsKeyStore = KeyStore.getInstance("Windows-MY");
		}
		// The store must be loaded before its aliases or entries can be read, and fixAliases runs
		// afterwards so the entries it rewrites already exist.
		windowsKeyStore.load(null, "123456".toCharArray());
		fixAliases(windowsKeyStore);
	}

	/**
	 * 获取密钥库的Provider。（标准JCA/JCE结构）
	 *
	 * @return 密钥库使用的Provider。
	 */
	public Provider getProvider() {
		if (windowsKeyStore != null)
			return windowsKeyStore.getProvider();
		return null;
	}

	/**
	 * 设置证书列表的过滤器。
	 *
	 * @param findType
	 *            取值0-5（FindBy开头的常量）。
	 * @param findValue
	 *            过滤值，日期类过滤条件为Date，其余为字符串。
	 */
	public void setFilter(int findType, Object findValue) {
		// A findType outside 0-5 is ignored. A value of the wrong class fails the cast with
		// ClassCastException, and passing null clears the filter for that type.
		switch (findType) {
		case FindByIssuerDN:
			issuerDN = (String) findValue;
			break;
		case FindBySerialNumber:
			serialNumber = (String) findValue;
			break;
		case FindBySubjectDN:
			subjectDN = (String) findValue;
			break;
		case FindByTimeValid:
			time4Valid = (Date) findValue;
			break;
		case FindByTimeNotYetValid:
			time4NotYetValid = (Date) findValue;
			break;
		case FindByTimeExpired:
			time4Expired = (Date) findValue;
			break;
		}

	}

	/**
	 * 设置证书主题信息的过滤规则
	 *
	 * @param attrName
	 *            属性名，比如 "2.5.4.3"
	 * @param attrValue
	 *            属性值
	 */
	public void setSubjectAttrFilter(String attrName, String attrValue) {
		if (subjectAttrs == null)
			subjectAttrs = new Hashtable();
		// A repeated attrName replaces the earlier value.
		subjectAttrs.put(attrName, attrValue);
	}

	/**
	 * 获取满足过滤条件的证书列表。
	 *
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException：
	 *             证书异常。
	 * @throws IOException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 * @throws UnrecoverableKeyException
	 */
	public List getMyCertficates() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			SecurityException, IllegalArgumentException, NoSuchFieldException,
			IllegalAccessException, UnrecoverableKeyException {
		List myCertficates = new Vector();

		X509Certificate x509Cert;
		com.obrenor.cert.X509Certificate cert;

		for (Enumeration aliases = windowsKeyStore.aliases(); aliases
				.hasMoreElements();) {
			String alias = (String) aliases.nextElement();
			x509Cert = (X509Certificate) windowsKeyStore
					.getCertificate(alias);
			cert = com.obrenor.cert.X509Certificate.getInstance(x509Cert);
			// Filters are combined with AND: a certificate is kept only if every non-null filter
			// passes. With no filters set, every certificate is returned.
			boolean matched = true;
			if (this.issuerDN != null) {
				if (!cert.getIssuerDNString().equals(this.issuerDN))
					matched = false;
			}
			if (this.subjectDN != null)
				if (!cert.getSubjectDNString().equals(this.subjectDN))
					matched = false;
			if (this.serialNumber != null)
				if (!cert.getHexSerialNumber().equals(this.serialNumber))
					matched = false;
			// Both comparisons are strict, so a time exactly equal to notBefore or to notAfter
			// does not count as valid.
			if (this.time4Valid != null)
				if (!(cert.getNotBefore().before(this.time4Valid) && this.time4Valid
						.before(cert.getNotAfter())))
					matched = false;
			// Keeps only certificates whose notBefore is strictly after the given time.
			if (this.time4NotYetValid != null)
				if (!(this.time4NotYetValid.before(cert.getNotBefore())))
					matched = false;
			// Keeps only certificates whose notAfter is strictly before the given time.
			if (this.time4Expired != null)
				if (!(cert.getNotAfter().before(this.time4Expired)))
					matched = false;

			if (this.subjectAttrs != null) {
				for (Enumeration subjectAttrNames = this.subjectAttrs.keys(); subjectAttrNames
						.hasMoreElements();) {
					String attrName = (String) subjectAttrNames.nextElement();
					String attrValue = (String) this.subjectAttrs
							.get(attrName);
					// A missing attribute fails the match, and continue skips the value comparison
					// for that name.
					if (!cert.getCertSubjectNames().containsKey(attrName)) {
						matched = false;
						continue;
					}
					if (!cert.getCertSubjectNames().getItem(attrName)
							.equals(attrValue))
						matched = false;
				}
			}
			if (matched) {
				// The added object is the wrapped com.obrenor certificate, not the JCA certificate
				// read from the store.
				myCertficates.add(cert);
			}
		}
		return myCertficates;

	}

	/**
	 * 获得证书对应的私钥
	 *
	 * @param x509Cert
	 *            对应的证书。
	 * @return 对应的私钥，没有时返回null。
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public PrivateKey getPrivateKey(X509Certificate x509Cert)
			throws CertificateEncodingException, CertificateException,
			UnrecoverableKeyException, KeyStoreException,
			NoSuchAlgorithmException {
		com.obrenor.cert.X509Certificate cert = com.obrenor.cert.X509Certificate
				.getInstance(x509Cert);
		// Rebuilds the issuer DN, "$" and hex serial alias written by fixAliases; if no key entry
		// has that alias, null is returned.
		String alias = cert.getIssuerDNString().concat("$")
				.concat(cert.getHexSerialNumber());
		if (windowsKeyStore.isKeyEntry(alias))
			return (PrivateKey) windowsKeyStore.getKey(alias, null);
		return null;
	}

	/*
	 * 将密钥库中证书的别名改为签发者DN+"$"+十六进制序列号，getPrivateKey按此别名查找私钥。
	 */
	private static void fixAliases(KeyStore keyStore) throws SecurityException,
			NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException, CertificateEncodingException,
			CertificateException {
		Field field;
		Object windowsKeyStaore = keyStore;
		// Reads the KeyStore's private keyStoreSpi field by reflection to reach the provider's own
		// store implementation.
		field = windowsKeyStaore.getClass().getDeclaredField("keyStoreSpi");
		field.setAccessible(true);
		KeyStoreSpi keyStoreVeritable = (KeyStoreSpi) field
				.get(windowsKeyStaore);

		// Any other implementation class is left untouched, so its aliases stay as loaded and
		// getPrivateKey will not find keys under the rebuilt alias.
		if (!"sun.security.mscapi.KeyStore$MY".equals(keyStoreVeritable
				.getClass().getName()))
			return;
		// The entries field is declared on the enclosing class of the MY store class, so the
		// lookup is made there.
		field = keyStoreVeritable.getClass().getEnclosingClass()
				.getDeclaredField("entries");
		field.setAccessible(true);
		Collection entries = (Collection) field.get(keyStoreVeritable);

		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Object entry = iterator.next();
			field = entry.getClass().getDeclaredField("certChain");
			field.setAccessible(true);
			X509Certificate certificates[] = (X509Certificate[]) field
					.get(entry);
			// The first certificate in each entry's chain supplies the issuer DN and serial number
			// for the new alias.
			com.obrenor.cert.X509Certificate cert = com.obrenor.cert.X509Certificate
					.getInstance(certificates[0]);
			field = entry.getClass().getDeclaredField("alias");
			field.setAccessible(true);
			field.set(entry, cert.getIssuerDNString().concat("$")
					.concat(cert.getHexSerialNumber()));
		}

	}

	/**
	 * Prints the subject DN of each certificate in the personal store, with no filters set.
	 */
	public static void main(String[] args) throws Exception {
		WindowsCertStore win = new WindowsCertStore();
		for (Iterator it = win.getMyCertficates().iterator(); it.hasNext();) {
			X509Certificate x509Cert = (X509Certificate) it.next();
			System.out.println(x509Cert.getSubjectDN().getName());
		}
	}
}
