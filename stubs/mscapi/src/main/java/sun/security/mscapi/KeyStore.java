/*
 * Stand-in for the Windows key store of the JDK's SunMSCAPI provider, which only Windows JDKs
 * have: "Windows-MY" (the user's personal certificates, KeyStore$MY) reads a PKCS#12 file instead.
 *   -Dmscapi.pkcs12=<file>            the PKCS#12 file (required)
 *   -Dmscapi.pkcs12.password=<pass>   its password; without it, the password given to load()
 * Every certificate of the file is an entry; entries with a private key are key entries. The
 * store is read-only. Like the real one it keeps its entries in the field `entries`, each with
 * the fields `alias` and `certChain`.
 */
package sun.security.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Entries are a snapshot taken at each engineLoad from the PKCS#12 file, and every lookup scans
 * that list by alias, so later changes to the file show only after another load().
 */
public abstract class KeyStore extends KeyStoreSpi {

	public static final String FILE_PROPERTY = "mscapi.pkcs12";
	public static final String PASSWORD_PROPERTY = "mscapi.pkcs12.password";

	/** The Windows "MY" store: the current user's personal certificates. */
	public static final class MY extends KeyStore {
	}

	static final class KeyEntry {
		private String alias;
		private PrivateKey privateKey;
		private X509Certificate[] certChain;

		KeyEntry(String alias, PrivateKey privateKey, X509Certificate[] certChain) {
			this.alias = alias;
			this.privateKey = privateKey;
			this.certChain = certChain;
		}
	}

	private Collection<KeyEntry> entries = new ArrayList<KeyEntry>();

	private KeyEntry find(String alias) {
		for (KeyEntry entry : entries) {
			if (entry.alias.equals(alias)) {
				return entry;
			}
		}
		return null;
	}

	public void engineLoad(InputStream stream, char[] password) throws IOException,
			NoSuchAlgorithmException, CertificateException {
		String file = System.getProperty(FILE_PROPERTY);
		if (file == null) {
			throw new IOException("Windows-MY stand-in: name its PKCS#12 file with -D" + FILE_PROPERTY + "=<file>");
		}
		String pass = System.getProperty(PASSWORD_PROPERTY);
		char[] storePassword = pass != null ? pass.toCharArray() : password;
		try {
			java.security.KeyStore pkcs12 = java.security.KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(file);
			try {
				pkcs12.load(in, storePassword);
			} finally {
				in.close();
			}
			entries.clear();
			for (Enumeration<String> aliases = pkcs12.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				Certificate[] chain = pkcs12.isKeyEntry(alias) ? pkcs12.getCertificateChain(alias)
						: new Certificate[] { pkcs12.getCertificate(alias) };
				X509Certificate[] certChain = new X509Certificate[chain.length];
				System.arraycopy(chain, 0, certChain, 0, chain.length);
				// Each private key is recovered here with the store password, so a key that
				// password cannot open makes load() fail with an IOException; the real Windows
				// store asks for no password to read its keys.
				entries.add(new KeyEntry(alias, (PrivateKey) pkcs12.getKey(alias, storePassword), certChain));
			}
		} catch (KeyStoreException e) {
			throw new IOException(e);
		} catch (UnrecoverableKeyException e) {
			throw new IOException(e);
		}
	}

	public Key engineGetKey(String alias, char[] password) {
		KeyEntry entry = find(alias);
		return entry == null ? null : entry.privateKey;
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		KeyEntry entry = find(alias);
		return entry == null || entry.privateKey == null ? null : entry.certChain.clone();
	}

	public Certificate engineGetCertificate(String alias) {
		KeyEntry entry = find(alias);
		return entry == null ? null : entry.certChain[0];
	}

	public Date engineGetCreationDate(String alias) {
		return find(alias) == null ? null : new Date();
	}

	public Enumeration<String> engineAliases() {
		List<String> aliases = new ArrayList<String>();
		for (KeyEntry entry : entries) {
			aliases.add(entry.alias);
		}
		return Collections.enumeration(aliases);
	}

	public boolean engineContainsAlias(String alias) {
		return find(alias) != null;
	}

	public int engineSize() {
		return entries.size();
	}

	public boolean engineIsKeyEntry(String alias) {
		KeyEntry entry = find(alias);
		return entry != null && entry.privateKey != null;
	}

	public boolean engineIsCertificateEntry(String alias) {
		KeyEntry entry = find(alias);
		return entry != null && entry.privateKey == null;
	}

	public String engineGetCertificateAlias(Certificate cert) {
		for (KeyEntry entry : entries) {
			if (entry.certChain[0].equals(cert)) {
				return entry.alias;
			}
		}
		return null;
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException {
		throw new KeyStoreException("the Windows-MY stand-in is read-only; change its PKCS#12 file");
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("the Windows-MY stand-in is read-only; change its PKCS#12 file");
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("the Windows-MY stand-in is read-only; change its PKCS#12 file");
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("the Windows-MY stand-in is read-only; change its PKCS#12 file");
	}

	public void engineStore(OutputStream stream, char[] password) throws IOException {
		throw new IOException("the Windows-MY stand-in is read-only; change its PKCS#12 file");
	}
}
