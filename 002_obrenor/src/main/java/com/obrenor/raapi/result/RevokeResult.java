/*
 * Adds the revocation date, serial number and reason, all as text, to OperationResult's code and
 * success flag. The setters store values unchanged, and the reason is not mapped to any code here.
 */
package com.obrenor.raapi.result;

/**
 * Outcome of a revocation.
 */
public class RevokeResult extends OperationResult {
	/**
	 * The date stays text with no Date view.
	 */
	private String certRevokeDate;
	private String certSerialNumber;
	private String certRevokeReason;

	public String getCertRevokeDate() {
		return certRevokeDate;
	}

	public void setCertRevokeDate(String certRevokeDate) {
		this.certRevokeDate = certRevokeDate;
	}

	public String getCertSerialNumber() {
		return certSerialNumber;
	}

	public void setCertSerialNumber(String certSerialNumber) {
		this.certSerialNumber = certSerialNumber;
	}

	public String getCertRevokeReason() {
		return certRevokeReason;
	}

	public void setCertRevokeReason(String certRevokeReason) {
		this.certRevokeReason = certRevokeReason;
	}
}
