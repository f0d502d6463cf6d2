package com.obrenor.cvm;

/**
 * The configuration of one supported CA, from which a CRLContext is built: see the &lt;ca&gt;
 * element of cvm.xml.
 */
public class CRLContextConfInfo {
	private String caFilePath = null;
	private String crlFilePath = null;
	private String crlUrl = null;
	private int[] retryPolicy = null;
	private boolean notCheckCRL = false;
	private boolean timingDownload = false;
	private String accountHash = null;

	/** @return path of the CA certificate file */
	public String getCAFilePath() {
		return caFilePath;
	}

	public void setCAFilePath(String caFilePath) {
		this.caFilePath = caFilePath;
	}

	/** @return path of the file in which the CA's current CRL is kept */
	public String getCRLFilePath() {
		return crlFilePath;
	}

	public void setCRLFilePath(String crlFilePath) {
		this.crlFilePath = crlFilePath;
	}

	/** @return the configured CRL download address (http, https or ldap), or null */
	public String getCRLUrl() {
		return crlUrl;
	}

	public void setCRLUrl(String crlUrl) {
		this.crlUrl = crlUrl;
	}

	/**
	 * @return the seconds to wait before each retry of a failed CRL download; an empty array
	 *         (one attempt, no retry) when none was set
	 */
	public int[] getRetryPolicy() {
		return retryPolicy == null ? new int[0] : retryPolicy;
	}

	public void setRetryPolicy(int[] retryPolicy) {
		this.retryPolicy = retryPolicy;
	}

	/** @return true when a CRL is used without checking that this CA signed it */
	public boolean isNotCheckCRL() {
		return notCheckCRL;
	}

	public void setNotCheckCRL(boolean notCheckCRL) {
		this.notCheckCRL = notCheckCRL;
	}

	/** @return true when the CRL is downloaded again at each nextUpdate */
	public boolean isTimingDownload() {
		return timingDownload;
	}

	public void setTimingDownload(boolean timingDownload) {
		this.timingDownload = timingDownload;
	}

	/** @return the account hash the CA's certificates must carry, or null for no check */
	public String getAccountHash() {
		return accountHash;
	}

	public void setAccountHash(String accountHash) {
		this.accountHash = accountHash;
	}
}
