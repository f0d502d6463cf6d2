package com.obrenor.ica.ca;

import com.obrenor.raapi.info.RenewInfo;

/**
 * What a renewal at the CA sends: the renewal fields and the account hash and request type.
 */
public class RenewalCertInfo extends RenewInfo {
    private String accountHash;
    private String certReqBufType;

    public String getAccountHash() {
        return accountHash;
    }

    public void setAccountHash(String accountHash) {
        this.accountHash = accountHash;
    }

    public String getCertReqBufType() {
        return certReqBufType;
    }

    public void setCertReqBufType(String certReqBufType) {
        this.certReqBufType = certReqBufType;
    }
}
