/*
 * Carries the inputs of one renewal as text fields with plain getters and setters, and nothing is
 * encoded, trimmed or checked when set. The getters return exactly what was set, so null means a
 * field was never given. The class itself does not enforce any pairing between renewMode and
 * passcode.
 */
package com.obrenor.raapi.info;

/**
 * What a certificate renewal sends: the old certificate (ORIG_CERT, Base64 DER), its serial number,
 * the PKCS#10 request of the new key (CERT_REQ_BUF) and the renew mode (MANUAL when not set, or
 * PASSCODE with a passcode).
 */
public class RenewInfo {
	/**
	 * Serial number of the certificate being renewed, kept as text so leading zeros or hex digits
	 * survive unchanged.
	 */
	private String origCertSerialNumber;
	private String origCert;
	private String pkcsInformation;
	private String certReqBuf;
	private String renewMode;
	/**
	 * Independent of renewMode: changing the mode to MANUAL leaves any passcode already set in
	 * place.
	 */
	private String passcode;
	/**
	 * certReqChallenge and certReqChallengeOld are two independent values, and neither setter
	 * touches the other.
	 */
	private String certReqChallenge;
	private String certReqChallengeOld;
	private String certReqComment;
	private String certReqOverrideValidity;

	public String getOrigCertSerialNumber() {
		return origCertSerialNumber;
	}

	public void setOrigCertSerialNumber(String origCertSerialNumber) {
		this.origCertSerialNumber = origCertSerialNumber;
	}

	public String getOrigCert() {
		return origCert;
	}

	public void setOrigCert(String origCert) {
		this.origCert = origCert;
	}

	public String getPkcsInformation() {
		return pkcsInformation;
	}

	public void setPkcsInformation(String pkcsInformation) {
		this.pkcsInformation = pkcsInformation;
	}

	public String getCertReqBuf() {
		return certReqBuf;
	}

	public void setCertReqBuf(String certReqBuf) {
		this.certReqBuf = certReqBuf;
	}

	public String getRenewMode() {
		return renewMode;
	}

	public void setRenewMode(String renewMode) {
		this.renewMode = renewMode;
	}

	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public String getCertReqChallenge() {
		return certReqChallenge;
	}

	public void setCertReqChallenge(String certReqChallenge) {
		this.certReqChallenge = certReqChallenge;
	}

	public String getCertReqChallengeOld() {
		return certReqChallengeOld;
	}

	public void setCertReqChallengeOld(String certReqChallengeOld) {
		this.certReqChallengeOld = certReqChallengeOld;
	}

	public String getCertReqComment() {
		return certReqComment;
	}

	public void setCertReqComment(String certReqComment) {
		this.certReqComment = certReqComment;
	}

	public String getCertReqOverrideValidity() {
		return certReqOverrideValidity;
	}

	public void setCertReqOverrideValidity(String certReqOverrideValidity) {
		this.certReqOverrideValidity = certReqOverrideValidity;
	}
}
