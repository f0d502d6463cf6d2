package com.obrenor.cvm;

/**
 * The codes CVM.verifyCertificate returns.
 */
public interface CertificateStatus {
	/** CVM has no configuration: the configuration file is missing or unreadable. */
	int NO_CONFIGURATION = -1;

	/** The certificate is valid. */
	int VALID = 0;

	/** The certificate is out of its validity period. */
	int EXPIRED = 1;

	/** The certificate is revoked. */
	int REVOKED = 2;

	/** The certificate's issuer is not a supported CA. */
	int UNKNOWN_ISSUER = 3;

	/** The CA's signature on the certificate does not verify (a forged certificate). */
	int SIGNATURE_INVALID = 4;

	/** No CRL of the issuing CA is available yet. */
	int NO_CRL = 5;

	/** The certificate is revoked and also out of its validity period. */
	int REVOKED_AND_EXPIRED = 6;

	/** The OCSP responder does not know the certificate. */
	int OCSP_UNKNOWN = 7;

	/** The certificate's account hash differs from the one configured for its CA. */
	int ACCOUNT_HASH_MISMATCH = 8;
}
