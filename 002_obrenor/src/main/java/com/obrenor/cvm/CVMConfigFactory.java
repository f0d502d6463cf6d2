package com.obrenor.cvm;

import com.obrenor.util.RegexUtils;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads cvm.xml into the supported CAs' CRL contexts. The file holds one &lt;ca&gt; element per
 * supported CA under the root &lt;cvm&gt;:
 * 
 * <pre>
 * &lt;cvm&gt;
 *   &lt;ca&gt;
 *     &lt;cafile&gt;ca/rootca.cer&lt;/cafile&gt;              CA certificate (required)
 *     &lt;crlfile&gt;ca/rootca.crl&lt;/crlfile&gt;            where the CRL is kept (default: cafile with .crl)
 *     &lt;crlurl&gt;http://host/crl/rootca.crl&lt;/crlurl&gt;  CRL address, http(s) or ldap://host:port/dn[@attribute]
 *     &lt;retrypolicy&gt;5,30&lt;/retrypolicy&gt;           seconds before each retry of a failed download
 *     &lt;notcheckcrl&gt;false&lt;/notcheckcrl&gt;          true: use the CRL without checking that this CA signed it
 *     &lt;timingdownload&gt;false&lt;/timingdownload&gt;    true: download again at each nextUpdate of the CRL
 *     &lt;accounthash&gt;...&lt;/accounthash&gt;           the account hash this CA's certificates must carry
 *   &lt;/ca&gt;
 * &lt;/cvm&gt;
 * </pre>
 * 
 * All elements but cafile are optional. Relative paths are taken from the folder of the
 * configuration file. A CA that cannot be loaded is logged and left out; the others still work.
 */
public class CVMConfigFactory {
	private static Log log = LogFactory.getLog("OBRENOR-CVM");

	/**
	 * Reads the configuration file and builds a CRLContext for each &lt;ca&gt; (which also starts
	 * the CRL downloads they need).
	 * 
	 * @param fileName
	 *            path of cvm.xml
	 * @return the CRL contexts keyed by the CA certificate's subject DN text
	 *         (X509Certificate.getSubjectDNString), as CVM looks them up by issuer DN
	 * @throws IOException
	 *             if the file is missing or is not well-formed XML
	 */
	public Hashtable<String, CRLContext> getCRLContextHashtable(String fileName) throws IOException {
		if (fileName == null) {
			throw new IOException("no CVM configuration file given");
		}
		File configFile = new File(fileName);
		if (!configFile.isFile()) {
			throw new IOException("CVM configuration file not found: " + configFile.getAbsolutePath());
		}
		Document document;
		try {
			document = SAXReader.createDefault().read(configFile);
		} catch (DocumentException e) {
			throw new IOException("cannot read CVM configuration file " + configFile.getAbsolutePath() + ": "
					+ e.getMessage(), e);
		}
		File baseDir = configFile.getAbsoluteFile().getParentFile();

		Hashtable<String, CRLContext> crlContexts = new Hashtable<String, CRLContext>();
		Element root = document.getRootElement();
		int index = 0;
		for (Iterator it = root.elementIterator("ca"); it.hasNext();) {
			Element ca = (Element) it.next();
			index++;
			try {
				CRLContextConfInfo confInfo = toConfInfo(ca, baseDir);
				CRLContext crlContext = new CRLContext(confInfo);
				String subjectDN = crlContext.getCaCert().getSubjectDNString();
				if (crlContexts.containsKey(subjectDN)) {
					log.warn("CVM配置第" + index + "个ca与之前的CA重复，忽略：[" + subjectDN + "]");
					crlContext.cancelTimingDownload();
					continue;
				}
				crlContexts.put(subjectDN, crlContext);
				log.debug("CVM配置：增加CA[" + subjectDN + "]");
			} catch (Exception e) {
				log.error("CVM配置第" + index + "个ca无法加载：" + e.getMessage(), e);
			}
		}
		if (crlContexts.isEmpty()) {
			log.warn("CVM配置文件中没有可用的CA：" + configFile.getAbsolutePath());
		}
		return crlContexts;
	}

	private static CRLContextConfInfo toConfInfo(Element ca, File baseDir) throws IOException {
		String caFile = text(ca, "cafile");
		if (caFile == null) {
			throw new IOException("<cafile> is missing");
		}
		caFile = resolve(caFile, baseDir);
		String crlFile = text(ca, "crlfile");
		if (crlFile == null) {
			crlFile = RegexUtils.matchesIgnoreCase(caFile, "(\\.cer|\\.crt|\\.pem)$") ? RegexUtils
					.replaceLastIgnoreCase(caFile, "(\\.cer|\\.crt|\\.pem)$", ".crl") : caFile + ".crl";
		} else {
			crlFile = resolve(crlFile, baseDir);
		}

		CRLContextConfInfo confInfo = new CRLContextConfInfo();
		confInfo.setCAFilePath(caFile);
		confInfo.setCRLFilePath(crlFile);
		confInfo.setCRLUrl(text(ca, "crlurl"));
		confInfo.setRetryPolicy(parseRetryPolicy(text(ca, "retrypolicy")));
		confInfo.setNotCheckCRL(parseBoolean(text(ca, "notcheckcrl")));
		confInfo.setTimingDownload(parseBoolean(text(ca, "timingdownload")));
		confInfo.setAccountHash(text(ca, "accounthash"));
		return confInfo;
	}

	/** The trimmed text of the child element; null when it is absent or empty. */
	private static String text(Element parent, String name) {
		Element child = parent.element(name);
		if (child == null) {
			return null;
		}
		String value = child.getTextTrim();
		return value.length() == 0 ? null : value;
	}

	private static String resolve(String path, File baseDir) {
		File file = new File(path);
		if (!file.isAbsolute() && baseDir != null) {
			file = new File(baseDir, path);
		}
		return file.getPath();
	}

	/** "5,30" gives {5, 30}; null gives null (a single download attempt). */
	private static int[] parseRetryPolicy(String value) throws IOException {
		if (value == null) {
			return null;
		}
		String[] parts = value.split(",");
		int[] policy = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				policy[i] = Integer.parseInt(parts[i].trim());
			} catch (NumberFormatException e) {
				throw new IOException("bad <retrypolicy> " + value + ": give seconds separated by commas");
			}
			if (policy[i] < 0) {
				throw new IOException("bad <retrypolicy> " + value + ": negative seconds");
			}
		}
		return policy;
	}

	/** "true", "yes" and "1" (any case) are true; anything else, or nothing, is false. */
	private static boolean parseBoolean(String value) {
		return value != null
				&& ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value));
	}
}
