/*
 * Adds the serial number and suspension date of the suspended certificate, both as plain text, to
 * the code and success flag of OperationResult. UnSuspendResult reuses both fields unchanged.
 */
package com.obrenor.raapi.result;

/**
 * Outcome of a suspension.
 */
public class SuspendResult extends OperationResult {
	private String certSuspendDate;
	private String certSerialNumber;

	public String getCertSuspendDate() {
		return certSuspendDate;
	}

	public void setCertSuspendDate(String certSuspendDate) {
		this.certSuspendDate = certSuspendDate;
	}

	public String getCertSerialNumber() {
		return certSerialNumber;
	}

	public void setCertSerialNumber(String certSerialNumber) {
		this.certSerialNumber = certSerialNumber;
	}
}
