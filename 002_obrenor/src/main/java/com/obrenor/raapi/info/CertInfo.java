/*
 * Holds one certificate record as text fields on top of the holder fields inherited from UserInfo,
 * with plain getters and setters that store and return values unchanged. Only the ids and validity
 * bounds get typed views. getCertId and getCertRenewalPrevId parse through the inherited
 * UserInfo.toInt, and the two date getters read the inherited CERT_NOTBEFORE and CERT_NOTAFTER
 * text and parse it with toDate. Nothing is validated on set, so a bad id or date shows up only as
 * 0 or null when it is read.
 */
package com.obrenor.raapi.info;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A certificate as an RA query returns it: its holder's fields and the CERT_* fields of the
 * certificate. Dates are text in the form "yyyy-MM-dd HH:mm:ss".
 */
public class CertInfo extends UserInfo {
	/**
	 * Shared by both date getters. The text must start with this layout, but
	 * DateFormat.parse(String) stops at the end of the pattern and ignores any trailing
	 * characters, so a value ending in ".0" still parses.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** CERT_ID as text. */
	private String certId;
	/** CERT_RENEWAL_PREV_ID as text. */
	private String certRenewalPrevId;
	/**
	 * The remaining fields hold each reply field as received. None is parsed or checked, and the
	 * dates among them stay text with no Date view.
	 */
	private String certIdRandom;
	private String certReqDate;
	private String certReqTransid;
	private String certReqNonce;
	private String certReqBufType;
	private String certApproveDate;
	private String certRejectDate;
	private String certSignDate;
	private String certSignBufP7;
	private String certSerialNumber;
	private String certIssuerHashMd5;
	private String certIssuerDN;
	private String certSubjectHashMd5;
	private String certSubjectDN;
	private String certSuspendDate;
	private String certRevokeDate;
	private String certRevokeReason;
	private String certRenewalDate;
	private String certRenewalNextId;
	private String certSignBuf;
	private String certPin;
	private String certType;
	private String certDeliverMode;
	private String certApproveAdmin1;
	private String certApproveAdmin2;
	private String certRenewEmailDeliver;
	private String certReqPublicKey;
	private String certReqPublicKeyHashMd5;
	private String passCodeId;
	/**
	 * Separate from the certStatus field inherited from UserInfo; setting one leaves the other
	 * unchanged.
	 */
	private String status;

	/**
	 * CERT_ID as a number, 0 when unknown.
	 */
	public int getCertId() {
		// toInt trims first, so " 42 " gives 42. Null, "abc" or a value past the int range such as
		// "3000000000" all give 0, so a real id of 0 cannot be told from an absent one.
		return toInt(certId);
	}

	/**
	 * Stores the text unchanged. There is no String getter for it, so callers read it back only
	 * through the int view.
	 */
	public void setCertStrId(String certId) {
		this.certId = certId;
	}

	/**
	 * CERT_RENEWAL_PREV_ID (the certificate this one renewed) as a number, 0 when unknown.
	 */
	public int getCertRenewalPrevId() {
		// Same rules as getCertId: parsed on each call, 0 for null, non-numeric or overflowing
		// text.
		return toInt(certRenewalPrevId);
	}

	public void setCertRenewalPrevStrId(String certRenewalPrevId) {
		this.certRenewalPrevId = certRenewalPrevId;
	}

	/**
	 * CERT_NOTBEFORE as a date; null when absent or unparsable.
	 */
	public Date getCertNotBeforeDate() {
		// getCertNotBefore is inherited from UserInfo, so this reflects whatever text was last set
		// there through setCertNotBefore.
		return toDate(getCertNotBefore());
	}

	/**
	 * CERT_NOTAFTER as a date; null when absent or unparsable.
	 */
	public Date getCertNotAfterDate() {
		return toDate(getCertNotAfter());
	}

	/**
	 * Returns null for absent text rather than throwing, and folds any parse failure to null too,
	 * so callers must treat null as meaning either missing or malformed.
	 */
	private static Date toDate(String text) {
		if (text == null) {
			return null;
		}
		// A new formatter on each call, because SimpleDateFormat keeps mutable state and must not
		// be shared between threads. The JVM's default time zone is applied to the parsed fields.
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		// Non-lenient parsing rejects out-of-range parts: month 13 or minute 61 give null instead
		// of rolling into the next year or hour.
		format.setLenient(false);
		try {
			// trim drops surrounding blanks, which would otherwise make the parse fail at position
			// 0 and return null.
			return format.parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	public String getCertIdRandom() {
		return certIdRandom;
	}

	public void setCertIdRandom(String certIdRandom) {
		this.certIdRandom = certIdRandom;
	}

	public String getCertReqDate() {
		return certReqDate;
	}

	public void setCertReqDate(String certReqDate) {
		this.certReqDate = certReqDate;
	}

	public String getCertReqTransid() {
		return certReqTransid;
	}

	public void setCertReqTransid(String certReqTransid) {
		this.certReqTransid = certReqTransid;
	}

	public String getCertReqNonce() {
		return certReqNonce;
	}

	public void setCertReqNonce(String certReqNonce) {
		this.certReqNonce = certReqNonce;
	}

	public String getCertReqBufType() {
		return certReqBufType;
	}

	public void setCertReqBufType(String certReqBufType) {
		this.certReqBufType = certReqBufType;
	}

	public String getCertApproveDate() {
		return certApproveDate;
	}

	public void setCertApproveDate(String certApproveDate) {
		this.certApproveDate = certApproveDate;
	}

	public String getCertRejectDate() {
		return certRejectDate;
	}

	public void setCertRejectDate(String certRejectDate) {
		this.certRejectDate = certRejectDate;
	}

	public String getCertSignDate() {
		return certSignDate;
	}

	public void setCertSignDate(String certSignDate) {
		this.certSignDate = certSignDate;
	}

	public String getCertSignBufP7() {
		return certSignBufP7;
	}

	public void setCertSignBufP7(String certSignBufP7) {
		this.certSignBufP7 = certSignBufP7;
	}

	public String getCertSerialNumber() {
		return certSerialNumber;
	}

	public void setCertSerialNumber(String certSerialNumber) {
		this.certSerialNumber = certSerialNumber;
	}

	public String getCertIssuerHashMd5() {
		return certIssuerHashMd5;
	}

	public void setCertIssuerHashMd5(String certIssuerHashMd5) {
		this.certIssuerHashMd5 = certIssuerHashMd5;
	}

	public String getCertIssuerDN() {
		return certIssuerDN;
	}

	public void setCertIssuerDN(String certIssuerDN) {
		this.certIssuerDN = certIssuerDN;
	}

	public String getCertSubjectHashMd5() {
		return certSubjectHashMd5;
	}

	public void setCertSubjectHashMd5(String certSubjectHashMd5) {
		this.certSubjectHashMd5 = certSubjectHashMd5;
	}

	public String getCertSubjectDN() {
		return certSubjectDN;
	}

	public void setCertSubjectDN(String certSubjectDN) {
		this.certSubjectDN = certSubjectDN;
	}

	public String getCertSuspendDate() {
		return certSuspendDate;
	}

	public void setCertSuspendDate(String certSuspendDate) {
		this.certSuspendDate = certSuspendDate;
	}

	public String getCertRevokeDate() {
		return certRevokeDate;
	}

	public void setCertRevokeDate(String certRevokeDate) {
		this.certRevokeDate = certRevokeDate;
	}

	public String getCertRevokeReason() {
		return certRevokeReason;
	}

	public void setCertRevokeReason(String certRevokeReason) {
		this.certRevokeReason = certRevokeReason;
	}

	public String getCertRenewalDate() {
		return certRenewalDate;
	}

	public void setCertRenewalDate(String certRenewalDate) {
		this.certRenewalDate = certRenewalDate;
	}

	public String getCertRenewalNextId() {
		return certRenewalNextId;
	}

	public void setCertRenewalNextId(String certRenewalNextId) {
		this.certRenewalNextId = certRenewalNextId;
	}

	public String getCertSignBuf() {
		return certSignBuf;
	}

	public void setCertSignBuf(String certSignBuf) {
		this.certSignBuf = certSignBuf;
	}

	public String getCertPin() {
		return certPin;
	}

	public void setCertPin(String certPin) {
		this.certPin = certPin;
	}

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public String getCertDeliverMode() {
		return certDeliverMode;
	}

	public void setCertDeliverMode(String certDeliverMode) {
		this.certDeliverMode = certDeliverMode;
	}

	public String getCertApproveAdmin1() {
		return certApproveAdmin1;
	}

	public void setCertApproveAdmin1(String certApproveAdmin1) {
		this.certApproveAdmin1 = certApproveAdmin1;
	}

	public String getCertApproveAdmin2() {
		return certApproveAdmin2;
	}

	public void setCertApproveAdmin2(String certApproveAdmin2) {
		this.certApproveAdmin2 = certApproveAdmin2;
	}

	public String getCertRenewEmailDeliver() {
		return certRenewEmailDeliver;
	}

	public void setCertRenewEmailDeliver(String certRenewEmailDeliver) {
		this.certRenewEmailDeliver = certRenewEmailDeliver;
	}

	public String getCertReqPublicKey() {
		return certReqPublicKey;
	}

	public void setCertReqPublicKey(String certReqPublicKey) {
		this.certReqPublicKey = certReqPublicKey;
	}

	public String getCertReqPublicKeyHashMd5() {
		return certReqPublicKeyHashMd5;
	}

	public void setCertReqPublicKeyHashMd5(String certReqPublicKeyHashMd5) {
		this.certReqPublicKeyHashMd5 = certReqPublicKeyHashMd5;
	}

	public String getPassCodeId() {
		return passCodeId;
	}

	public void setPassCodeId(String passCodeId) {
		this.passCodeId = passCodeId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
