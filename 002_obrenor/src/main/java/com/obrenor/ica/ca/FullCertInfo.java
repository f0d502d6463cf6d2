/*
 * Carries the account id, hash, organization, unit and email that a full LDAP publish request adds
 * on top of the inherited certificate data; CaCertManager copies each non-empty value into the
 * request under its ACCOUNT_* key.
 */
package com.obrenor.ica.ca;

import com.obrenor.raapi.info.CertInfo;

/**
 * 这个类为完整的LDAP发布证书提供必要的信息
 *
 */
public class FullCertInfo extends CertInfo {
    /**
     * 帐户ID,默认为0
     */
    private int accountId;
    /**
     * 该公钥证书申请时所归属的帐户Hash
     */
    private String accountHash;
    /**
     * 帐户所属单位名称
     */
    private String accountOrganization;

    /**
     * 帐户所属部门名称
     */
    private String accountOrgUnit;

    /**
     * 帐户邮箱
     */
    private String accountEmail;

    /**
     * Overrides the inherited accessor with this class's own int field, so the id starts at 0 and
     * publishing always sends it, as "0" when never set.
     */
    @Override
    public int getAccountId() {
        return accountId;
    }

    @Override
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getAccountHash() {
        return accountHash;
    }

    public void setAccountHash(String accountHash) {
        this.accountHash = accountHash;
    }

    public String getAccountOrganization() {
        return accountOrganization;
    }

    public void setAccountOrganization(String accountOrganization) {
        this.accountOrganization = accountOrganization;
    }

    public String getAccountOrgUnit() {
        return accountOrgUnit;
    }

    public void setAccountOrgUnit(String accountOrgUnit) {
        this.accountOrgUnit = accountOrgUnit;
    }

    public String getAccountEmail() {
        return accountEmail;
    }

    public void setAccountEmail(String accountEmail) {
        this.accountEmail = accountEmail;
    }
}
