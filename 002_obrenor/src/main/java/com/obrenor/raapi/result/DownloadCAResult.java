/*
 * Adds the CA certificate's fields, all as text, to the return code and success flag of
 * OperationResult. Each setter stores its value unchanged, and nothing here parses dates or
 * decodes the Base64 buffer. The fields stay null unless set, so a caller should check isSuccess
 * before reading them.
 */
package com.obrenor.raapi.result;

/**
 * The CA certificate (CA_CERT_BUF, Base64 DER) and its fields.
 */
public class DownloadCAResult extends OperationResult {
	/**
	 * Kept apart from caCertBuf. The two buffers are set independently, and neither is derived
	 * from the other here.
	 */
	private String caCertBufP7;
	private String caName;
	private String caOrganization;
	private String caOrgUnit;
	private String caSerialNumber;
	/**
	 * caNotBefore and caNotAfter are raw text with no Date view, unlike the validity bounds in
	 * CertInfo.
	 */
	private String caNotBefore;
	private String caNotAfter;
	private String caIssuerHashMD5;
	private String caIssuerDN;
	/**
	 * The subject has both MD5 and SHA1 hashes, while the issuer has only MD5.
	 */
	private String caSubjectHashMD5;
	private String caSubjectHashSHA1;
	private String caCertBuf;

	public String getCACertBufP7() {
		return caCertBufP7;
	}

	public void setCACertBufP7(String caCertBufP7) {
		this.caCertBufP7 = caCertBufP7;
	}

	public String getCAName() {
		return caName;
	}

	public void setCAName(String caName) {
		this.caName = caName;
	}

	public String getCAOrganization() {
		return caOrganization;
	}

	public void setCAOrganization(String caOrganization) {
		this.caOrganization = caOrganization;
	}

	public String getCAOrgUnit() {
		return caOrgUnit;
	}

	public void setCAOrgUnit(String caOrgUnit) {
		this.caOrgUnit = caOrgUnit;
	}

	public String getCASerialNumber() {
		return caSerialNumber;
	}

	public void setCASerialNumber(String caSerialNumber) {
		this.caSerialNumber = caSerialNumber;
	}

	public String getCANotBefore() {
		return caNotBefore;
	}

	public void setCANotBefore(String caNotBefore) {
		this.caNotBefore = caNotBefore;
	}

	public String getCANotAfter() {
		return caNotAfter;
	}

	public void setCANotAfter(String caNotAfter) {
		this.caNotAfter = caNotAfter;
	}

	public String getCAIssuerHashMD5() {
		return caIssuerHashMD5;
	}

	public void setCAIssuerHashMD5(String caIssuerHashMD5) {
		this.caIssuerHashMD5 = caIssuerHashMD5;
	}

	public String getCAIssuerDN() {
		return caIssuerDN;
	}

	public void setCAIssuerDN(String caIssuerDN) {
		this.caIssuerDN = caIssuerDN;
	}

	public String getCASubjectHashMD5() {
		return caSubjectHashMD5;
	}

	public void setCASubjectHashMD5(String caSubjectHashMD5) {
		this.caSubjectHashMD5 = caSubjectHashMD5;
	}

	public String getCASubjectHashSHA1() {
		return caSubjectHashSHA1;
	}

	public void setCASubjectHashSHA1(String caSubjectHashSHA1) {
		this.caSubjectHashSHA1 = caSubjectHashSHA1;
	}

	public String getCACertBuf() {
		return caCertBuf;
	}

	public void setCACertBuf(String caCertBuf) {
		this.caCertBuf = caCertBuf;
	}
}
