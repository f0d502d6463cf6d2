/*
 * Adds the CRL and its header fields, all as text, to OperationResult's code and success flag; the
 * setters store values unchanged.
 */
package com.obrenor.raapi.result;

/**
 * The CRL (CRL_BUF, Base64 DER) and its fields.
 */
public class DownloadCRLResult extends OperationResult {
	private String crlBuf;
	private String caName;
	private String caSerialNumber;
	/**
	 * crlLastUpdate and crlNextUpdate are raw text, and nothing here compares them or converts
	 * them to dates.
	 */
	private String crlLastUpdate;
	private String crlNextUpdate;
	private String crlVersion;
	/**
	 * revokeIDEnd is held as text with no int view, unlike the ids of UserInfo and CertInfo.
	 */
	private String revokeIDEnd;

	public String getCRLBuf() {
		return crlBuf;
	}

	public void setCRLBuf(String crlBuf) {
		this.crlBuf = crlBuf;
	}

	public String getCAName() {
		return caName;
	}

	public void setCAName(String caName) {
		this.caName = caName;
	}

	public String getCASerialNumber() {
		return caSerialNumber;
	}

	public void setCASerialNumber(String caSerialNumber) {
		this.caSerialNumber = caSerialNumber;
	}

	public String getCRLLastUpdate() {
		return crlLastUpdate;
	}

	public void setCRLLastUpdate(String crlLastUpdate) {
		this.crlLastUpdate = crlLastUpdate;
	}

	public String getCRLNextUpdate() {
		return crlNextUpdate;
	}

	public void setCRLNextUpdate(String crlNextUpdate) {
		this.crlNextUpdate = crlNextUpdate;
	}

	public String getCRLVersion() {
		return crlVersion;
	}

	public void setCRLVersion(String crlVersion) {
		this.crlVersion = crlVersion;
	}

	public String getRevokeIDEnd() {
		return revokeIDEnd;
	}

	public void setRevokeIDEnd(String revokeIDEnd) {
		this.revokeIDEnd = revokeIDEnd;
	}
}
