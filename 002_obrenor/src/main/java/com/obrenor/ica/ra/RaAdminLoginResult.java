/*
 * Holds the reply to an RA administrator login as twenty-three string properties on top of
 * SqlResult, which in turn supplies the return code, hex code and success flag of OperationResult.
 * Nothing here parses, checks or defaults a value, so every field is null until its setter runs
 * and keeps exactly the text it was given. A caller should test isSuccess or the hex code before
 * relying on any field, and must convert any value it needs as a number or a flag itself.
 */
package com.obrenor.ica.ra;

import com.obrenor.raapi.result.SqlResult;

/**
 * An RA administrator's login: the ADMIN_*, ACCOUNT_* and FEATURE_* fields as sent, and the SQL
 * statistics.
 */
public class RaAdminLoginResult extends SqlResult {
	/**
	 * The administrator fields. adminCert is kept as a String like the rest, so the certificate
	 * text is stored exactly as set and the reader must decode it.
	 */
	private String adminId;
	private String adminCertSerialNumber;
	private String adminStatus;
	private String adminSecurity;
	private String adminCert;
	private String adminName;
	private String adminEmail;
	/**
	 * adminFieldName and adminFieldValue form one name/value pair held in two separate strings, so
	 * a result can carry only one such pair, and setting one without the other leaves them out of
	 * step.
	 */
	private String adminFieldName;
	private String adminFieldValue;
	/**
	 * The account fields, including parentHash. accountMinAdmin is a String like every other field
	 * here, so comparing it with a count needs an explicit parse, which can fail on non-numeric
	 * text.
	 */
	private String accountId;
	private String accountHash;
	private String parentHash;
	private String accountOrganization;
	private String accountOrgUnit;
	private String accountMinAdmin;
	private String accountCertDeliver;
	private String accountType;
	private String accountServiceEndDate;
	private String accountServiceUrl;
	private String accountStatus;
	/**
	 * The three feature settings are stored as text and never mapped to booleans, so code that
	 * tests them has to compare the exact strings that were set.
	 */
	private String featurePasscode;
	private String featureKMC;
	private String featureAutoAdmin;

	public String getAdminId() {
		return adminId;
	}

	public void setAdminId(String adminId) {
		this.adminId = adminId;
	}

	public String getAdminCertSerialNumber() {
		return adminCertSerialNumber;
	}

	public void setAdminCertSerialNumber(String adminCertSerialNumber) {
		this.adminCertSerialNumber = adminCertSerialNumber;
	}

	public String getAdminStatus() {
		return adminStatus;
	}

	public void setAdminStatus(String adminStatus) {
		this.adminStatus = adminStatus;
	}

	public String getAdminSecurity() {
		return adminSecurity;
	}

	public void setAdminSecurity(String adminSecurity) {
		this.adminSecurity = adminSecurity;
	}

	public String getAdminCert() {
		return adminCert;
	}

	public void setAdminCert(String adminCert) {
		this.adminCert = adminCert;
	}

	public String getAdminName() {
		return adminName;
	}

	public void setAdminName(String adminName) {
		this.adminName = adminName;
	}

	public String getAdminEmail() {
		return adminEmail;
	}

	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}

	public String getAdminFieldName() {
		return adminFieldName;
	}

	public void setAdminFieldName(String adminFieldName) {
		this.adminFieldName = adminFieldName;
	}

	public String getAdminFieldValue() {
		return adminFieldValue;
	}

	public void setAdminFieldValue(String adminFieldValue) {
		this.adminFieldValue = adminFieldValue;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountHash() {
		return accountHash;
	}

	public void setAccountHash(String accountHash) {
		this.accountHash = accountHash;
	}

	public String getParentHash() {
		return parentHash;
	}

	public void setParentHash(String parentHash) {
		this.parentHash = parentHash;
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

	public String getAccountMinAdmin() {
		return accountMinAdmin;
	}

	public void setAccountMinAdmin(String accountMinAdmin) {
		this.accountMinAdmin = accountMinAdmin;
	}

	public String getAccountCertDeliver() {
		return accountCertDeliver;
	}

	public void setAccountCertDeliver(String accountCertDeliver) {
		this.accountCertDeliver = accountCertDeliver;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getAccountServiceEndDate() {
		return accountServiceEndDate;
	}

	public void setAccountServiceEndDate(String accountServiceEndDate) {
		this.accountServiceEndDate = accountServiceEndDate;
	}

	public String getAccountServiceUrl() {
		return accountServiceUrl;
	}

	public void setAccountServiceUrl(String accountServiceUrl) {
		this.accountServiceUrl = accountServiceUrl;
	}

	public String getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(String accountStatus) {
		this.accountStatus = accountStatus;
	}

	public String getFeaturePasscode() {
		return featurePasscode;
	}

	public void setFeaturePasscode(String featurePasscode) {
		this.featurePasscode = featurePasscode;
	}

	public String getFeatureKMC() {
		return featureKMC;
	}

	public void setFeatureKMC(String featureKMC) {
		this.featureKMC = featureKMC;
	}

	public String getFeatureAutoAdmin() {
		return featureAutoAdmin;
	}

	public void setFeatureAutoAdmin(String featureAutoAdmin) {
		this.featureAutoAdmin = featureAutoAdmin;
	}
}
