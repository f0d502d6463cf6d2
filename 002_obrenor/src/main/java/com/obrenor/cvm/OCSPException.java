package com.obrenor.cvm;

/**
 * An OCSP request could not be built, or the responder's answer is not usable.
 */
public class OCSPException extends Exception {
	private static final long serialVersionUID = 1L;

	/** The responseStatus of the OCSP response, or -1 when the failure has none. */
	private int ocspResponseStatus = -1;

	public OCSPException(String message) {
		super(message);
	}

	public OCSPException(Exception cause) {
		super(cause);
	}

	/**
	 * @param ocspResponseStatus
	 *            the non-zero responseStatus of the OCSP response (1 malformedRequest, 2
	 *            internalError, 3 tryLater, 5 sigRequired, 6 unauthorized)
	 */
	public void setOCSPResponseStatus(int ocspResponseStatus) {
		this.ocspResponseStatus = ocspResponseStatus;
	}

	/**
	 * @return the responseStatus of the OCSP response, or -1 when the failure has none
	 */
	public int getOCSPResponseStatus() {
		return ocspResponseStatus;
	}
}
