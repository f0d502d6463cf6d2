/*
 * Downloads one CA's CRL from a plain URL or from an LDAP entry. It keeps the CRL only when it
 * verifies against the CA and is within its validity period, then saves it to the context's file
 * and publishes it through the context. run drives rounds of attempts spaced by the retry policy.
 * With timed download on, it repeats rounds and sleeps until the CRL's nextUpdate after each
 * success; once timing is cancelled it makes one last round.
 */
package com.obrenor.cvm;

import com.obrenor.cert.X509CRL;
import com.obrenor.util.LdapUtils;
import com.obrenor.util.RegexUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class CRLDownloadThread extends Thread {
	private static Log log = LogFactory.getLog("OBRENOR-CVM");
	private CRLContext m_CRLContext = null;

	public CRLDownloadThread(CRLContext crlContext) {
		m_CRLContext = crlContext;
	}

	private X509CRL downloadCRLInPolicy() {
		String caAlias = m_CRLContext.getCaAlias();
		m_CRLContext.setDownloading();
		int[] policy = m_CRLContext.getRetryPolicy();
		int len = policy.length;
		// A round makes len + 1 attempts with a sleep of policy[i] seconds after each failed one,
		// so a policy of {5, 30} tries three times, waiting 5 and then 30 seconds; an interrupted
		// sleep is logged and the next attempt starts at once.
		for (int i = 0; i <= len; i++) {
			log.info("(" + caAlias + ")一共尝试" + (len + 1) + "次，这是第"
					+ (i + 1) + "次下载。");
			X509CRL crl = downloadCRL();
			if (crl != null || i >= len) {
				if (crl != null) {
					log.info("(" + caAlias + ")下载CRL成功。");
					m_CRLContext.setX509CRL(crl);
					m_CRLContext.setDownloaded();
					return crl;
				}
				break;
			}
			try {
				log.info("(" + caAlias + ")" + policy[i] + "秒后会重新尝试下载。");
				Thread.sleep(policy[i] * 1000);
			} catch (InterruptedException e) {
				log.warn("(" + caAlias + ")CRL重试更新线程被中断，间隔时间为"
						+ policy[i] + "秒。异常:" + e.getMessage());
			}
		}

		return null;
	}

	@Override
	public void run() {
		// A thread that finds the context already busy exits without downloading anything.
		if (1 == m_CRLContext.getStatus())
			return;

		String caAlias = m_CRLContext.getCaAlias();
		X509CRL crl = null;
		try {
			while (m_CRLContext.isTimingDownload()) {
				crl = downloadCRLInPolicy();
				// A failed round skips the sleep, so the loop starts another round at once.
				if (crl != null) {
					m_CRLContext.setDownloading(); // busy while asleep: getX509CRL starts no other thread
					Date now = new Date();
					long sleepInterval = crl.getNextUpdate().getTime()
							- now.getTime();
					try {
						log.info("(" + caAlias + ")将于["
								+ crl.getNextUpdate().toString() + "]再进行下载。");
						Thread.sleep(sleepInterval);
					} catch (InterruptedException e) {
						log.error("(" + caAlias + ")CRL更新线程被中断，间隔时间为"
								+ (sleepInterval / 1000) + "秒。异常:"
								+ e.getMessage());
					}
				}
				log.debug("本轮重试下载失败，进入下一轮重试下载。");
			}
			// 再尝试一次
			crl = downloadCRLInPolicy();
			if (crl == null) {
				log.warn("(" + caAlias
						+ ")经过多次尝试，均没能下载到有效的CRL！下载线程终止，等待下次激活。");
			}
		} finally {
			// Resetting status here lets getX509CRL start a new thread after this one ends,
			// whether it succeeded, failed or threw.
			m_CRLContext.setDownloaded();
		}
	}

	private X509CRL downloadCRL() {
		X509CRL x509CRL = null;
		String uri = null;
		String caAlias = m_CRLContext.getCaAlias();

		if (m_CRLContext.getCrlUrl() == null
				|| !m_CRLContext.getCrlUrl().startsWith("ldap://")) {
			uri = m_CRLContext.getCrlUrl();
			if (uri != null) {
				log.debug("(" + caAlias + ")从指定的URL下载CRL。");
			} else {
				uri = m_CRLContext.getUserCrlUrl();
				log.debug("(" + caAlias + ")从用户证书的URL地址。");

			}
			try {
				x509CRL = X509CRL.getInstanceFromURL(uri);
			} catch (Exception e) {
				log.warn("(" + caAlias + ")从[" + uri + "]下载CRL时发生异常："
						+ e.getMessage());
			}
		} else {
			uri = m_CRLContext.getCrlUrl();
			String attributeName = "certificateRevocationList;binary";

			// 从url中提取出@后的属性名，并从url中去掉
			if (RegexUtils.matches(m_CRLContext.getCrlUrl(), "^ldap://.*/.*@.+")) {
				attributeName = RegexUtils.exceptMatches(uri, "^ldap://.*/.*@");
				uri = RegexUtils.exceptMatches(uri, "@" + attributeName);
			}
			try {
				byte[] crlBytes = LdapUtils.getEntryBinaryAttr(uri,
						attributeName);

				x509CRL = X509CRL.getInstance(crlBytes);

			} catch (Exception e) {
				log.warn("(" + caAlias + ")从[" + uri + "]下载CRL时发生异常："
						+ e.getMessage());
			}
		}

		if (x509CRL == null)
			return null;

		if (!m_CRLContext.isNotCheckCRL()
				&& !m_CRLContext.isCRLIssuedByLegalCA(x509CRL,
						m_CRLContext.getCaCert())) {
			log.warn("(" + caAlias + ")从" + uri + "下载到的CRL不是由指定的CA所颁发！");
			return null;
		}

		if (!x509CRL.isOnValidPeriod()) {
			log.warn("(" + caAlias + ")从" + uri + "下载到的CRL已过期！ThisUpdate:"
					+ x509CRL.getThisUpdate() + ", NextUpdate:"
					+ x509CRL.getNextUpdate());
			return null;
		}

		log.info("(" + caAlias + ")从" + uri + "下载到了有效的CRL文件！");

		// A failed file write is only logged; the downloaded CRL is still returned and used in
		// memory.
		try {
			saveCRLToFile(x509CRL, m_CRLContext.getCrlFilePath());
			log.info("(" + caAlias + ")CRL文件写入成功！"
					+ m_CRLContext.getCrlFilePath());
		} catch (Exception e) {
			log.warn(e, e);
		}

		return x509CRL;
	}

	private void saveCRLToFile(X509CRL x509CRL, String filePath)
			throws IOException, CRLException, InterruptedException {
		byte[] bytesCRL = x509CRL.getEncoded();
		// The file is overwritten with the CRL's encoded bytes, and the stream is closed even if
		// the write fails.
		FileOutputStream fileOutputStream = new FileOutputStream(filePath);
		try {
			fileOutputStream.write(bytesCRL);
		} finally {
			fileOutputStream.close();
		}
	}
}
