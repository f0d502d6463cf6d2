/*
 * Holds one CA's revocation list with the CA certificate, file path, download URLs and retry
 * policy, and hands the list to callers while a CRLDownloadThread refreshes it in the background.
 * The constructor loads the CA certificate and any CRL already on disk. It drops a file CRL whose
 * signature fails against the CA unless checking is turned off, then calls getX509CRL so a
 * download can start. The thread reads settings through the getters, sets m_status to 1 while busy
 * and 0 when done, and publishes a new list through setX509CRL under m_semaphore.
 */
package com.obrenor.cvm;

import com.obrenor.cert.Names;
import com.obrenor.cert.X509CRL;
import com.obrenor.cert.X509Certificate;
import com.obrenor.util.Semaphore;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CRLContext {
	private static Log log = LogFactory.getLog("OBRENOR-CVM");
	// CRL相关
	private X509CRL m_X509CRL = null; // CRL对象
	private X509Certificate m_CaCert = null; // 根证书
	private String m_CAFilePath = null; // 根证书存放路径
	private String m_CrlUrl = null; // 下载CRL的url地址
	private String m_UserCrlUrl = null; // 用户证书自带的url地址
	private String m_CrlFilePath = null; // crl文件路径
	private String m_CaAlias;
	private String m_AccountHash = null;
	/**
	 * Seconds to wait between download attempts; its length plus one is the number of attempts in
	 * each round of CRLDownloadThread.
	 */
	private int[] m_RetryPolicy = null;
	private boolean m_isNotCheckCRL = false; // 是否不检查CRL与CA之间的关系

	// CRL状态和线程锁
	private Semaphore m_semaphore = new Semaphore(); // 读写锁
	private int m_status = 0; // 更新状态， 0 -- 空闲， 1 -- 正在下载或等待下次定时下载
	private boolean m_TimingDownload = false; // 是否定时下载更新

	public boolean isTimingDownload() {
		return m_TimingDownload;
	}

	public void cancelTimingDownload() {
		this.m_TimingDownload = false;
	}

	/**
	 * 创建CRL上下文信息。
	 * 
	 * @param confInfo
	 *            - CRL上下文配置信息（CA根证书路径、CRL文件路径、CRL下载地址、重试策略等）
	 * @throws IOException
	 *             - on error
	 * @throws CertificateException
	 *             - on error
	 * @throws NoSuchProviderException
	 *             - on error
	 */
	public CRLContext(CRLContextConfInfo confInfo) throws IOException,
			CertificateException, NoSuchProviderException {
		this.m_CaCert = X509Certificate.getInstanceFromFile(confInfo
				.getCAFilePath());
		this.m_CAFilePath = confInfo.getCAFilePath();
		this.m_CrlFilePath = confInfo.getCRLFilePath();
		this.m_CrlUrl = confInfo.getCRLUrl();
		this.m_RetryPolicy = confInfo.getRetryPolicy();

		Names names = m_CaCert.getSubjectNames();
		// The alias is the subject CN when present, otherwise the first value of the first subject
		// name key; it is used to label log messages.
		this.m_CaAlias = (names.getItem("CN") != null) ? names.getItem("CN")
				: (String) names.getItems((String) names.keys().nextElement())
						.elementAt(0);
		this.m_isNotCheckCRL = confInfo.isNotCheckCRL();

		this.m_AccountHash = confInfo.getAccountHash();

		this.m_TimingDownload = confInfo.isTimingDownload();

		// Any failure reading or parsing the file is only logged, so the context is still built
		// with a null CRL and depends on the download started below.
		try {
			m_X509CRL = X509CRL.getInstanceFromFile(this.m_CrlFilePath);
			if (!m_isNotCheckCRL
					&& !isCRLIssuedByLegalCA(this.m_X509CRL, this.m_CaCert)) {
				log.warn("(" + this.m_CaAlias + ")下载到的CRL不是由指定CA颁发的。");
				this.m_X509CRL = null; // 该CRL不可用
			}
			log.info("加载CRL成功(" + this.m_CaAlias + "),(CrlFilePath:"
					+ this.m_CrlFilePath + ")。");
		} catch (Exception e) {
			log.warn("(" + this.m_CaAlias + ")读取CRL文件错误：[" + e.getMessage()
					+ "]" + this.m_CrlFilePath);
		}
		// 启动下载线程
		this.getX509CRL();
	}

	/**
	 * 验证CRL是否是由指定的CA发布
	 * 
	 * @param x509CRL
	 *            - 待验证的CRL
	 * @param x509Cert
	 *            - CA根证书
	 * @return - 验证通过返回true，否则返回false
	 */
	public boolean isCRLIssuedByLegalCA(X509CRL x509CRL, X509Certificate x509Cert) {
		// The CRL counts as issued by this CA only when its signature verifies with the CA public
		// key; any exception, including a bad signature, gives false.
		try {
			x509CRL.verify(x509Cert.getPublicKey());
			return true;
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
		return false;
	}

	public X509Certificate getCaCert() {
		return m_CaCert;
	}

	/**
	 * 获取crl。 没有时返回null，后台线程会进行下载。
	 * 
	 * @param userCrlUrl
	 *            - 用户证书自带的URL地址，如果crlurl为空，将使用该地址
	 * @return - 返回当前的X509CRL，没有则返回null
	 */
	public X509CRL getX509CRL(String userCrlUrl) {
		// The user URL is kept for later calls and is used by the download thread only when no
		// configured URL is set.
		this.m_UserCrlUrl = userCrlUrl;

		return getX509CRL();
	}

	public X509CRL getX509CRL() {

		try {
			m_semaphore.waitReadSemaphore();
			// With timed download on, a call starts a thread only while status is 0: status stays 1
			// while a timed download runs or sleeps until nextUpdate.
			if (m_X509CRL == null || this.m_TimingDownload) {
				// With neither URL set, no thread is started and the current CRL, possibly null,
				// is returned as it is.
				if (this.m_CrlUrl != null || this.m_UserCrlUrl != null) {
					if (m_status == 0) {
						synchronized (this) {
							CRLDownloadThread updateThread = new CRLDownloadThread(
									this);
							updateThread.start();
						}
					}
					log.info("(" + this.m_CaAlias + ")" + "已经启动了下载线程，退出……");
				} else {
					log.error("(" + this.m_CaAlias + ")"
							+ "无法从配置文件或用户证书中取得CRL下载地址。");
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			m_semaphore.releaseReadSemaphore();
		}

		// The method does not wait for the download, so a caller may get null or the previous CRL
		// until setX509CRL replaces it.
		return this.m_X509CRL;
	}

	public void setX509CRL(X509CRL x509crl) {
		try {
			// Setting the list also resets status to 0, which lets the next getX509CRL start
			// another thread.
			m_semaphore.lock();
			this.m_X509CRL = x509crl;
			this.m_status = 0;
		} catch (InterruptedException e) {
		} finally {
			m_semaphore.unlock();
		}
	}

	public int[] getRetryPolicy() {
		return this.m_RetryPolicy;
	}

	public int getStatus() {
		return this.m_status;
	}

	public void setDownloaded() {
		this.m_status = 0;
	}

	public void setDownloading() {
		this.m_status = 1;
	}

	public String getCrlUrl() {
		return this.m_CrlUrl;
	}

	public void setCrlUrl(String crlUrl) {
		this.m_CrlUrl = crlUrl;
	}

	public String getUserCrlUrl() {
		return this.m_UserCrlUrl;
	}

	public String getCrlFilePath() {
		return this.m_CrlFilePath;
	}

	public String getCaAlias() {
		return this.m_CaAlias;
	}

	public boolean isNotCheckCRL() {
		return this.m_isNotCheckCRL;
	}

	public String getCAFilePath() {
		return this.m_CAFilePath;
	}

	public String getAccountHash() {
		return this.m_AccountHash;
	}
}
