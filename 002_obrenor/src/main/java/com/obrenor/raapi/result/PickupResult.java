/*
 * Adds the fields of an issued certificate to OperationResult's code and success flag, each as
 * text that is set and returned unchanged. Nothing here parses the dates, decodes the buffers or
 * checks that the KMC fields are filled in together. Unlike CertInfo, the validity bounds have no
 * Date view, and the hash getters are spelled MD5 rather than Md5.
 */
package com.obrenor.raapi.result;

/**
 * The issued certificate: CERT_SIGN_BUF (Base64 DER), CERT_SIGN_BUF_P7, its serial number,
 * validity, DNs and hashes, and the KMC replies of a double certificate.
 */
public class PickupResult extends OperationResult {
	/**
	 * Dates such as certApproveDate, certReqDate and certSignDate are plain text with no parsing
	 * here.
	 */
	private String certApproveDate;
	private String certIssuerDN;
	private String certIssuerHashMD5;
	private String certSubjectDN;
	private String certSubjectHashMD5;
	private String certNotBefore;
	private String certNotAfter;
	private String certReqDate;
	private String certSerialNumber;
	/**
	 * certSignBuf and certSignBufP7 are two separate fields; setting one does not fill the other.
	 */
	private String certSignBuf;
	private String certSignBufP7;
	private String certSignDate;
	/**
	 * certKmcReq2 is a request field carried alongside the three replies. All four are
	 * independent, and any of them may be null.
	 */
	private String certKmcReq2;
	private String certKmcRep1;
	private String certKmcRep2;
	private String certKmcRep3;

	public String getCertApproveDate() {
		return certApproveDate;
	}

	public void setCertApproveDate(String certApproveDate) {
		this.certApproveDate = certApproveDate;
	}

	public String getCertIssuerDN() {
		return certIssuerDN;
	}

	public void setCertIssuerDN(String certIssuerDN) {
		this.certIssuerDN = certIssuerDN;
	}

	public String getCertIssuerHashMD5() {
		return certIssuerHashMD5;
	}

	public void setCertIssuerHashMD5(String certIssuerHashMD5) {
		this.certIssuerHashMD5 = certIssuerHashMD5;
	}

	public String getCertSubjectDN() {
		return certSubjectDN;
	}

	public void setCertSubjectDN(String certSubjectDN) {
		this.certSubjectDN = certSubjectDN;
	}

	public String getCertSubjectHashMD5() {
		return certSubjectHashMD5;
	}

	public void setCertSubjectHashMD5(String certSubjectHashMD5) {
		this.certSubjectHashMD5 = certSubjectHashMD5;
	}

	public String getCertNotBefore() {
		return certNotBefore;
	}

	public void setCertNotBefore(String certNotBefore) {
		this.certNotBefore = certNotBefore;
	}

	public String getCertNotAfter() {
		return certNotAfter;
	}

	public void setCertNotAfter(String certNotAfter) {
		this.certNotAfter = certNotAfter;
	}

	public String getCertReqDate() {
		return certReqDate;
	}

	public void setCertReqDate(String certReqDate) {
		this.certReqDate = certReqDate;
	}

	public String getCertSerialNumber() {
		return certSerialNumber;
	}

	public void setCertSerialNumber(String certSerialNumber) {
		this.certSerialNumber = certSerialNumber;
	}

	public String getCertSignBuf() {
		return certSignBuf;
	}

	public void setCertSignBuf(String certSignBuf) {
		this.certSignBuf = certSignBuf;
	}

	public String getCertSignBufP7() {
		return certSignBufP7;
	}

	public void setCertSignBufP7(String certSignBufP7) {
		this.certSignBufP7 = certSignBufP7;
	}

	public String getCertSignDate() {
		return certSignDate;
	}

	public void setCertSignDate(String certSignDate) {
		this.certSignDate = certSignDate;
	}

	public String getCertKmcReq2() {
		return certKmcReq2;
	}

	public void setCertKmcReq2(String certKmcReq2) {
		this.certKmcReq2 = certKmcReq2;
	}

	public String getCertKmcRep1() {
		return certKmcRep1;
	}

	public void setCertKmcRep1(String certKmcRep1) {
		this.certKmcRep1 = certKmcRep1;
	}

	public String getCertKmcRep2() {
		return certKmcRep2;
	}

	public void setCertKmcRep2(String certKmcRep2) {
		this.certKmcRep2 = certKmcRep2;
	}

	public String getCertKmcRep3() {
		return certKmcRep3;
	}

	public void setCertKmcRep3(String certKmcRep3) {
		this.certKmcRep3 = certKmcRep3;
	}
}
