/*
 * Holds the three text fields a revocation request carries to the CA: the account hash, the serial
 * number of the certificate to revoke and the revocation reason. They are plain get/set properties
 * with no checks, so each stays null until set.
 */
package com.obrenor.ica.ca;

/**
 * What a revocation at the CA sends.
 */
public class RevokeCertInfo {
    private String accountHash;
    private String certSerialNumber;
    private String certRevokeReason;

    public String getAccountHash() {
        return accountHash;
    }

    public void setAccountHash(String accountHash) {
        this.accountHash = accountHash;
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
