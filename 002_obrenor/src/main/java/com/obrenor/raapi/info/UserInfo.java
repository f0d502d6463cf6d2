/*
 * Holds the holder and request fields of one certificate record, each stored as the text it
 * arrives in, with getters and setters that pass values through unchanged. Two ids, USER_ID and
 * ACCOUNT_ID, also have int views built by the shared static toInt, which CertInfo in the same
 * package reuses for its own ids. ACCOUNT_ID can be set either as text or as an int, and both
 * setters write the same field, so the last call wins. No setter validates input, and malformed
 * ids surface only as 0 from the int getters.
 */
package com.obrenor.raapi.info;

/**
 * The holder of a certificate and the fields of its request, as the RA fields USER_*, CERT_*
 * carry them. Every field is text as sent on the wire; the numeric ids have int views.
 */
public class UserInfo {
	/** USER_ID as text; null when unknown. */
	private String userId;
	/** ACCOUNT_ID as text; null when unknown. */
	private String accountId;
	/**
	 * The fields from here on are plain text holders with no conversion; an unset field reads as
	 * null.
	 */
	private String userIdRandom;
	private String userName;
	private String userSurName;
	private String userSerialNumber;
	private String userEmail;
	private String userOrganization;
	private String userOrgUnit;
	private String userCountry;
	private String userState;
	private String userLocality;
	private String userStreet;
	private String userDns;
	private String userIp;
	private String userTitle;
	private String userDescription;
	/**
	 * Ten numbered free fields, each stored independently with no meaning assigned to it in this
	 * class.
	 */
	private String userAdditionalField1;
	private String userAdditionalField2;
	private String userAdditionalField3;
	private String userAdditionalField4;
	private String userAdditionalField5;
	private String userAdditionalField6;
	private String userAdditionalField7;
	private String userAdditionalField8;
	private String userAdditionalField9;
	private String userAdditionalField10;
	/**
	 * certNotBefore and certNotAfter are kept as text here. CertInfo's date getters parse them and
	 * return null when the text does not fit their pattern.
	 */
	private String certStatus;
	private String certNotBefore;
	private String certNotAfter;
	private String certReqOverrideValidity;
	private String certReqBuffer;
	private String certReqChallenge;
	private String certReqComment;
	private String certKmcReq2;
	private String keyMode;
	private String passcode;
	private String passcodeEx;

	/**
	 * Parses a numeric id; absent or not a number gives 0.
	 */
	static int toInt(String text) {
		// Null is handled before trim, which would otherwise throw NullPointerException.
		if (text == null) {
			return 0;
		}
		try {
			// Integer.parseInt accepts a leading minus sign, so "-5" gives -5. Text such as
			// "0x11", "1.0" or an empty string after trimming throws and falls through to 0.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			// Every NumberFormatException maps to 0, including overflow past Integer.MAX_VALUE
			// such as "2147483648". A result of 0 therefore means absent, malformed or a real
			// zero.
			return 0;
		}
	}

	/**
	 * USER_ID as a number, 0 when unknown.
	 */
	public int getUserId() {
		// Parsed anew on each call; the stored text is never replaced by the parsed value.
		return toInt(userId);
	}

	/**
	 * Raw text, null when unset, for callers that need to tell an absent id from a real 0.
	 */
	public String getUserIdString() {
		return userId;
	}

	/**
	 * Stores the text as given. A non-numeric value is kept and later reads as 0 from getUserId.
	 */
	public void setUserStrId(String userId) {
		this.userId = userId;
	}

	/**
	 * ACCOUNT_ID as a number, 0 when unknown.
	 */
	public int getAccountId() {
		return toInt(accountId);
	}

	/**
	 * String.valueOf always stores text. After setAccountId(0), getAccountIdString returns "0"
	 * rather than null and getAccountId returns 0, so the int setter cannot restore the unset
	 * state.
	 */
	public void setAccountId(int accountId) {
		this.accountId = String.valueOf(accountId);
	}

	public String getAccountIdString() {
		return accountId;
	}

	/**
	 * Writes the same field as setAccountId(int); passing null returns the account to the unset
	 * state.
	 */
	public void setAccountStrId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserIdRandom() {
		return userIdRandom;
	}

	public void setUserIdRandom(String userIdRandom) {
		this.userIdRandom = userIdRandom;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserSurName() {
		return userSurName;
	}

	public void setUserSurName(String userSurName) {
		this.userSurName = userSurName;
	}

	public String getUserSerialNumber() {
		return userSerialNumber;
	}

	public void setUserSerialNumber(String userSerialNumber) {
		this.userSerialNumber = userSerialNumber;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserOrganization() {
		return userOrganization;
	}

	public void setUserOrganization(String userOrganization) {
		this.userOrganization = userOrganization;
	}

	public String getUserOrgUnit() {
		return userOrgUnit;
	}

	public void setUserOrgUnit(String userOrgUnit) {
		this.userOrgUnit = userOrgUnit;
	}

	public String getUserCountry() {
		return userCountry;
	}

	public void setUserCountry(String userCountry) {
		this.userCountry = userCountry;
	}

	public String getUserState() {
		return userState;
	}

	public void setUserState(String userState) {
		this.userState = userState;
	}

	public String getUserLocality() {
		return userLocality;
	}

	public void setUserLocality(String userLocality) {
		this.userLocality = userLocality;
	}

	public String getUserStreet() {
		return userStreet;
	}

	public void setUserStreet(String userStreet) {
		this.userStreet = userStreet;
	}

	public String getUserDns() {
		return userDns;
	}

	public void setUserDns(String userDns) {
		this.userDns = userDns;
	}

	public String getUserIp() {
		return userIp;
	}

	public void setUserIp(String userIp) {
		this.userIp = userIp;
	}

	public String getUserTitle() {
		return userTitle;
	}

	public void setUserTitle(String userTitle) {
		this.userTitle = userTitle;
	}

	public String getUserDescription() {
		return userDescription;
	}

	public void setUserDescription(String userDescription) {
		this.userDescription = userDescription;
	}

	public String getUserAdditionalField1() {
		return userAdditionalField1;
	}

	public void setUserAdditionalField1(String userAdditionalField1) {
		this.userAdditionalField1 = userAdditionalField1;
	}

	public String getUserAdditionalField2() {
		return userAdditionalField2;
	}

	public void setUserAdditionalField2(String userAdditionalField2) {
		this.userAdditionalField2 = userAdditionalField2;
	}

	public String getUserAdditionalField3() {
		return userAdditionalField3;
	}

	public void setUserAdditionalField3(String userAdditionalField3) {
		this.userAdditionalField3 = userAdditionalField3;
	}

	public String getUserAdditionalField4() {
		return userAdditionalField4;
	}

	public void setUserAdditionalField4(String userAdditionalField4) {
		this.userAdditionalField4 = userAdditionalField4;
	}

	public String getUserAdditionalField5() {
		return userAdditionalField5;
	}

	public void setUserAdditionalField5(String userAdditionalField5) {
		this.userAdditionalField5 = userAdditionalField5;
	}

	public String getUserAdditionalField6() {
		return userAdditionalField6;
	}

	public void setUserAdditionalField6(String userAdditionalField6) {
		this.userAdditionalField6 = userAdditionalField6;
	}

	public String getUserAdditionalField7() {
		return userAdditionalField7;
	}

	public void setUserAdditionalField7(String userAdditionalField7) {
		this.userAdditionalField7 = userAdditionalField7;
	}

	public String getUserAdditionalField8() {
		return userAdditionalField8;
	}

	public void setUserAdditionalField8(String userAdditionalField8) {
		this.userAdditionalField8 = userAdditionalField8;
	}

	public String getUserAdditionalField9() {
		return userAdditionalField9;
	}

	public void setUserAdditionalField9(String userAdditionalField9) {
		this.userAdditionalField9 = userAdditionalField9;
	}

	public String getUserAdditionalField10() {
		return userAdditionalField10;
	}

	public void setUserAdditionalField10(String userAdditionalField10) {
		this.userAdditionalField10 = userAdditionalField10;
	}

	public String getCertStatus() {
		return certStatus;
	}

	public void setCertStatus(String certStatus) {
		this.certStatus = certStatus;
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

	public String getCertReqOverrideValidity() {
		return certReqOverrideValidity;
	}

	public void setCertReqOverrideValidity(String certReqOverrideValidity) {
		this.certReqOverrideValidity = certReqOverrideValidity;
	}

	public String getCertReqBuffer() {
		return certReqBuffer;
	}

	public void setCertReqBuffer(String certReqBuffer) {
		this.certReqBuffer = certReqBuffer;
	}

	public String getCertReqChallenge() {
		return certReqChallenge;
	}

	public void setCertReqChallenge(String certReqChallenge) {
		this.certReqChallenge = certReqChallenge;
	}

	public String getCertReqComment() {
		return certReqComment;
	}

	public void setCertReqComment(String certReqComment) {
		this.certReqComment = certReqComment;
	}

	public String getCertKmcReq2() {
		return certKmcReq2;
	}

	public void setCertKmcReq2(String certKmcReq2) {
		this.certKmcReq2 = certKmcReq2;
	}

	public String getKeyMode() {
		return keyMode;
	}

	public void setKeyMode(String keyMode) {
		this.keyMode = keyMode;
	}

	/**
	 * passcode and passcodeEx are stored separately, and setting one never changes the other.
	 */
	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public String getPasscodeEx() {
		return passcodeEx;
	}

	public void setPasscodeEx(String passcodeEx) {
		this.passcodeEx = passcodeEx;
	}
}
