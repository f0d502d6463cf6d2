/*
 * Builds key/value request maps for a remote CA service and turns the replies into result objects
 * for four operations: publishing a user certificate to LDAP, issuing single or double
 * certificates, renewing, and revoking. Each public operation first checks its required fields. If
 * one is missing, it returns at once with code "A002" and a message naming the first missing
 * field. Otherwise it fills an input Properties, gets a connection from the base class, sends the
 * request and closes the connection in finally. A zero reply code marks success and, for issue,
 * renewal and revocation, triggers copying reply fields into the result; an IOException is
 * reported as code 1.
 */
package com.obrenor.ica.ca;

import com.obrenor.ica.IcaClientBase;
import com.obrenor.ica.IcaConnection;
import com.obrenor.ica.IcaUnavailable;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.util.CertUtils;
import com.obrenor.util.CipherUtils;

import java.io.IOException;
import java.util.Properties;

/**
 * 这个类负责与CA底层服务通信,进行证书签发,更新,吊销以及LDAP发布操作
 */
public class CaCertManager extends IcaClientBase {
    /**
     * 添加ica服务地址
     *
     * @param caUrl ica服务地址
     */
    public void addCaService(String caUrl) {
        addIcaService(caUrl);
    }


    /**
     * Adds the pair only when value is neither null nor empty, so optional fields the caller left
     * unset are left out of the request instead of being sent blank. This also keeps null away
     * from Properties.setProperty, which rejects null values because Properties is a Hashtable.
     */
    private void ifNotNullThenAdd(Properties properties, String name, String value) {
        if (value != null && !"".equals(value)) {
            properties.setProperty(name, value);
        }
    }

    /**
     * 用户证书发布操作,根据执行结果,返回证书发布操作执行情况
     *
     * @param fullCertInfo 用户或机构基本信息
     */
    public LdapPublisherResult publishUserCert(FullCertInfo fullCertInfo) throws IcaUnavailable {
        LdapPublisherResult result = new LdapPublisherResult();

        // Only null counts as missing here. An empty string passes validation but is then dropped
        // by ifNotNullThenAdd, so the request goes out without that key. Checks run in order and
        // only the first missing field is reported.
        if (fullCertInfo.getUserOrganization() == null) {
            result.setReturnCode("A002");
            result.setExtMessage("缺少必要参数:USER_ORGANIZATION");
            return result;
        }
        if (fullCertInfo.getUserOrgUnit() == null) {
            result.setReturnCode("A002");
            result.setExtMessage("缺少必要参数:USER_ORGUNIT");
            return result;
        }
        if (fullCertInfo.getUserName() == null) {
            result.setReturnCode("A002");
            result.setExtMessage("缺少必要参数:USER_NAME");
            return result;
        }
        // CERT_SIGN_BUF is the last required field; every other certificate and account field is
        // optional and is sent only when non-empty.
        if (fullCertInfo.getCertSignBuf() == null) {
            result.setReturnCode("A002");
            result.setExtMessage("缺少必要参数:CERT_SIGN_BUF");
            return result;
        }
        Properties in = new Properties();
        Properties out = new Properties();

        // Fills the request from both the user-level and the certificate/account-level fields;
        // addFullCertInfoToProperties decides which value wins when both supply the same key.
        addFullCertInfoToProperties(fullCertInfo, in);

        // Declared outside try so finally can reach it; it stays null if getConnection throws,
        // which the null check in finally covers.
        IcaConnection icaConn = null;
        long ret = 0;
        try {
            icaConn = this.getConnection();

            // The reply code is stored whatever its value, so a nonzero code from the service
            // reaches the caller unchanged with success left false; publishing reads nothing back
            // from out.
            ret = icaConn.request(in, out);
            result.setReturnCode(ret);
            if (ret == 0)
                result.setSuccess(true);
        } catch (IOException ioE) {
            // A transport failure is folded into return code 1 rather than thrown, while
            // IcaUnavailable is not caught here and reaches the caller.
            ret = 1;
            result.setReturnCode(ret);
        } finally {
            if (icaConn != null) {
                // Runs on every exit from try, including exceptions other than IOException, so
                // close is called on every path once a connection was obtained.
                icaConn.close();
            }
        }
        // Only attempts that reached the connection stage are logged; the early validation returns
        // above skip this line.
        log.debug(result.getMessage());

        return result;
    }

    /**
     * 证书更新的接口
     */
    public IssueCertResult renewalCert(RenewalCertInfo renewalCertInfo) throws IcaUnavailable {
        IssueCertResult issueCertResult = new IssueCertResult();
        // Renewal needs the account hash, the new request buffer and its type, and the original
        // certificate's serial number and body; as elsewhere, only null counts as missing.
        if (renewalCertInfo.getAccountHash() == null) {
            issueCertResult.setReturnCode("A002");
            issueCertResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
            return issueCertResult;
        }
        if (renewalCertInfo.getCertReqBuf() == null) {
            issueCertResult.setReturnCode("A002");
            issueCertResult.setExtMessage("缺少必要参数:CERT_REQ_BUF");
            return issueCertResult;
        }
        if (renewalCertInfo.getCertReqBufType() == null) {
            issueCertResult.setReturnCode("A002");
            issueCertResult.setExtMessage("缺少必要参数:CERT_REQ_BUF_TYPE");
            return issueCertResult;
        }
        if (renewalCertInfo.getOrigCertSerialNumber() == null) {
            issueCertResult.setReturnCode("A002");
            issueCertResult.setExtMessage("缺少必要参数:ORIG_CERT_SERIALNUMBER");
            return issueCertResult;
        }
        if (renewalCertInfo.getOrigCert() == null) {
            issueCertResult.setReturnCode("A002");
            issueCertResult.setExtMessage("缺少必要参数:ORIG_CERT");
            return issueCertResult;
        }
        Properties in = new Properties();
        Properties out = new Properties();
        in.setProperty("OPERATION", "RenewalCert");
        in.setProperty("ACCOUNT_HASH", renewalCertInfo.getAccountHash());
        in.setProperty("CERT_REQ_BUF", renewalCertInfo.getCertReqBuf());
        in.setProperty("CERT_REQ_BUF_TYPE", renewalCertInfo.getCertReqBufType());
        // The original serial number goes through CertUtils.getICAValidSerialNumber, the same
        // conversion revokeCert and addUserInfoToProperties apply. The other values are sent
        // exactly as given, including empty strings, because ifNotNullThenAdd is not used here.
        in.setProperty("ORIG_CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(renewalCertInfo.getOrigCertSerialNumber()));
        in.setProperty("ORIG_CERT", renewalCertInfo.getOrigCert());
        IcaConnection icaConn = null;
        long ret = 0;
        try {
            icaConn = this.getConnection();

            ret = icaConn.request(in, out);
            issueCertResult.setReturnCode(ret);
            if (ret == 0) {
                issueCertResult.setSuccess(true);
                // Reply fields are copied only on success; after a nonzero code the result carries
                // just the code.
                setIssueCertResultCharacter(out, issueCertResult);
            }

        } catch (IOException ioE) {
            ret = 1;
            issueCertResult.setReturnCode(ret);
        } finally {
            if (icaConn != null) {
                icaConn.close();
            }
        }
        log.debug(issueCertResult.getMessage());
        return issueCertResult;
    }

    /**
     * 吊销证书的接口
     *
     * @return 返回吊销操作的执行情况
     */
    public RevokeCertResult revokeCert(RevokeCertInfo revokeCertInfo) throws IcaUnavailable {
        RevokeCertResult revokeCertResult = new RevokeCertResult();
        if (revokeCertInfo.getAccountHash() == null) {
            revokeCertResult.setReturnCode("A002");
            revokeCertResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
            return revokeCertResult;
        }
        if (revokeCertInfo.getCertSerialNumber() == null) {
            revokeCertResult.setReturnCode("A002");
            revokeCertResult.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
            return revokeCertResult;
        }
        if (revokeCertInfo.getCertRevokeReason() == null) {
            revokeCertResult.setReturnCode("A002");
            revokeCertResult.setExtMessage("缺少必要参数:CERT_REVOKE_REASON");
            return revokeCertResult;
        }

        Properties in = new Properties();
        Properties out = new Properties();

        in.setProperty("OPERATION", "RevokeCert");
        in.setProperty("ACCOUNT_HASH", revokeCertInfo.getAccountHash());
        // put and setProperty store into the same map; the serial number is converted as in
        // renewalCert before it is stored.
        in.put("CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(revokeCertInfo.getCertSerialNumber()));
        in.put("CERT_REVOKE_REASON", revokeCertInfo.getCertRevokeReason());

        IcaConnection icaConn = null;
        long ret = 0;
        try {
            icaConn = this.getConnection();

            ret = icaConn.request(in, out);
            revokeCertResult.setReturnCode(ret);
            if (ret == 0) {
                revokeCertResult.setSuccess(true);
                // Echoes back the revocation date, serial number and reason as the service
                // reported them; a key absent from the reply becomes null on the result.
                revokeCertResult.setCertRevokeDate(out.getProperty("CERT_REVOKE_DATE"));
                revokeCertResult.setCertSerialNumber(out.getProperty("CERT_SERIALNUMBER"));
                revokeCertResult.setCertRevokeReason(out.getProperty("CERT_REVOKE_REASON"));
            }
        } catch (IOException ioE) {
            ret = 1;
            revokeCertResult.setReturnCode(ret);
        } finally {
            if (icaConn != null) {
                icaConn.close();
            }
        }
        log.debug(revokeCertResult.getMessage());

        return revokeCertResult;
    }

    /**
     * 证书签发的接口
     */
    public IssueCertResult issueCert(IssueCertInfo issueCertInfo) throws IcaUnavailable {
        IssueCertResult issueCertResult = new IssueCertResult();
        // Issuing needs organization, unit, name, email and request buffer. Email is required
        // here, while publishUserCert does not check it.
        if (issueCertInfo.getUserOrganization() == null) {
            issueCertResult.setReturnCode("A002");
            issueCertResult.setExtMessage("缺少必要参数:USER_ORGANIZATION");
            return issueCertResult;
        }
        if (issueCertInfo.getUserOrgUnit() == null) {
            issueCertResult.setReturnCode("A002");
            issueCertResult.setExtMessage("缺少必要参数:USER_ORGUNIT");
            return issueCertResult;
        }
        if (issueCertInfo.getUserName() == null) {
            issueCertResult.setReturnCode("A002");
            issueCertResult.setExtMessage("缺少必要参数:USER_NAME");
            return issueCertResult;
        }
        if (issueCertInfo.getUserEmail() == null) {
            issueCertResult.setReturnCode("A002");
            issueCertResult.setExtMessage("缺少必要参数:USER_EMAIL");
            return issueCertResult;
        }
        if (issueCertInfo.getCertReqBuffer() == null) {
            issueCertResult.setReturnCode("A002");
            issueCertResult.setExtMessage("缺少必要参数:CERT_REQ_BUF");
            return issueCertResult;
        }
        Properties in = new Properties();
        Properties out = new Properties();
        in.setProperty("OPERATION", "IssueCert");
        // OPERATION is set first, then the user fields are added. Organization and unit were both
        // checked non-null above, so addUserInfoToProperties always computes ACCOUNT_HASH for an
        // issuance.
        addUserInfoToProperties(issueCertInfo, in);

        IcaConnection icaConn = null;
        long ret = 0;
        try {
            icaConn = this.getConnection();

            ret = icaConn.request(in, out);
            issueCertResult.setReturnCode(ret);
            if (ret == 0) {
                issueCertResult.setSuccess(true);
                setIssueCertResultCharacter(out, issueCertResult);
            }
        } catch (IOException ioE) {
            ret = 1;
            issueCertResult.setReturnCode(ret);
        } finally {
            if (icaConn != null) {
                icaConn.close();
            }
        }
        log.debug(issueCertResult.getMessage());
        return issueCertResult;
    }

    /**
     * 双证书签发
     *
     * @throws IcaUnavailable
     */
    public IssueCertResult issueDoubleCert(IssueCertInfo icr) throws IcaUnavailable {
        IssueCertResult ret = new IssueCertResult();
        // A null argument is checked explicitly and reported as A002, unlike the other operations,
        // which would fail on the first getter call.
        if (icr == null) {
            ret.setReturnCode("A002");
            ret.setExtMessage("缺少必要参数:issueCertInfo");
            return ret;
        }
        // A missing second KMC request gets a default before delegating. This changes the caller's
        // IssueCertInfo, so the default stays on that object afterwards. Supplying CERT_KMC_REQ2
        // is the only difference from calling issueCert directly.
        if (icr.getCertKmcReq2() == null) {
            icr.setCertKmcReq2("kmcReqVersion=20101209");
        }
        return issueCert(icr);
    }

    private void addFullCertInfoToProperties(FullCertInfo fullCertInfo,
                                             Properties out) {
        // User fields go in first, and each later call that finds a non-empty value overwrites the
        // same key. For CERT_SERIALNUMBER, a non-empty certificate serial number is stored as is
        // and replaces the converted user serial number. For ACCOUNT_HASH, a non-empty stored hash
        // replaces the one derived from organization and unit.
        addUserInfoToProperties(fullCertInfo, out);
        ifNotNullThenAdd(out, "CERT_REQ_BUF_TYPE", fullCertInfo
                .getCertReqBufType());
        ifNotNullThenAdd(out, "CERT_REQ_DATE", fullCertInfo
                .getCertReqDate());
        ifNotNullThenAdd(out, "CERT_APPROVE_DATE", fullCertInfo
                .getCertApproveDate());
        ifNotNullThenAdd(out, "CERT_REQ_BUF", fullCertInfo
                .getCertReqBuffer());
        ifNotNullThenAdd(out, "CERT_REQ_OVERRIDE_VALIDITY",
                fullCertInfo.getCertReqOverrideValidity());
        ifNotNullThenAdd(out, "CERT_SIGN_DATE", fullCertInfo
                .getCertSignDate());
        ifNotNullThenAdd(out, "CERT_SIGN_BUF", fullCertInfo
                .getCertSignBuf());
        ifNotNullThenAdd(out, "CERT_SIGN_BUF_P7", fullCertInfo
                .getCertSignBufP7());
        ifNotNullThenAdd(out, "CERT_SERIALNUMBER", fullCertInfo
                .getCertSerialNumber());
        ifNotNullThenAdd(out, "CERT_NOTBEFORE", fullCertInfo
                .getCertNotBefore());
        ifNotNullThenAdd(out, "CERT_NOTAFTER", fullCertInfo
                .getCertNotAfter());
        ifNotNullThenAdd(out, "CERT_ISSUER_HASH_MD5", fullCertInfo
                .getCertIssuerHashMd5());
        ifNotNullThenAdd(out, "CERT_SUBJECT_HASH_MD5", fullCertInfo
                .getCertSubjectHashMd5());
        ifNotNullThenAdd(out, "CERT_ISSUER_DN", fullCertInfo
                .getCertIssuerDN());
        ifNotNullThenAdd(out, "CERT_SUBJECT_DN", fullCertInfo
                .getCertSubjectDN());

        // getAccountId returns an int here, so String.valueOf always yields text, such as "0" for
        // an unset id, and ACCOUNT_ID is always sent.
        ifNotNullThenAdd(out, "ACCOUNT_ID", String
                .valueOf(fullCertInfo.getAccountId()));
        ifNotNullThenAdd(out, "ACCOUNT_HASH", fullCertInfo
                .getAccountHash());
        ifNotNullThenAdd(out, "ACCOUNT_ORGANIZATION",
                fullCertInfo.getAccountOrganization());
        ifNotNullThenAdd(out, "ACCOUNT_ORGUNIT", fullCertInfo
                .getAccountOrgUnit());
        ifNotNullThenAdd(out, "ACCOUNT_EMAIL", fullCertInfo
                .getAccountEmail());
    }

    private void addUserInfoToProperties(UserInfo userInfo, Properties out) {
        if (userInfo.getUserOrganization() != null
                && userInfo.getUserOrgUnit() != null) {
            // Computed only when organization and unit are both non-null. The MD5 helper gets
            // organization followed directly by unit, with no separator, and its output is
            // upper-cased. For organization "X" and unit "Y" the input is "XY".
            ifNotNullThenAdd(out, "ACCOUNT_HASH", CipherUtils.md5(
                    userInfo.getUserOrganization() + userInfo.getUserOrgUnit())
                    .toUpperCase());
        }
        ifNotNullThenAdd(out, "USER_ID", String.valueOf(userInfo
                .getUserId()));
        ifNotNullThenAdd(out, "ACCOUNT_ID", String.valueOf(userInfo
                .getAccountId()));

        ifNotNullThenAdd(out, "USER_ID_RANDOM", userInfo
                .getUserIdRandom());
        ifNotNullThenAdd(out, "USER_NAME", userInfo.getUserName());
        ifNotNullThenAdd(out, "USER_SURNAME", userInfo.getUserSurName());
        // The user serial number is converted before sending; a null or empty result from that
        // conversion leaves the key out.
        ifNotNullThenAdd(out, "CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(userInfo.getUserSerialNumber()));
        ifNotNullThenAdd(out, "USER_EMAIL", userInfo.getUserEmail());

        ifNotNullThenAdd(out, "USER_ORGANIZATION", userInfo
                .getUserOrganization());
        ifNotNullThenAdd(out, "USER_ORGUNIT", userInfo.getUserOrgUnit());
        ifNotNullThenAdd(out, "USER_COUNTRY", userInfo.getUserCountry());
        ifNotNullThenAdd(out, "USER_STATE", userInfo.getUserState());
        ifNotNullThenAdd(out, "USER_LOCALITY", userInfo
                .getUserLocality());
        ifNotNullThenAdd(out, "USER_STREET", userInfo.getUserStreet());
        ifNotNullThenAdd(out, "USER_DNS", userInfo.getUserDns());
        ifNotNullThenAdd(out, "USER_IP", userInfo.getUserIp());
        ifNotNullThenAdd(out, "USER_TITLE", userInfo.getUserTitle());
        ifNotNullThenAdd(out, "USER_DESCRIPTION", userInfo
                .getUserDescription());

        ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD1", userInfo
                .getUserAdditionalField1());
        ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD2", userInfo
                .getUserAdditionalField2());
        ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD3", userInfo
                .getUserAdditionalField3());
        ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD4", userInfo
                .getUserAdditionalField4());
        ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD5", userInfo
                .getUserAdditionalField5());
        ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD6", userInfo
                .getUserAdditionalField6());
        ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD7", userInfo
                .getUserAdditionalField7());
        ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD8", userInfo
                .getUserAdditionalField8());
        ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD9", userInfo
                .getUserAdditionalField9());
        ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD10", userInfo
                .getUserAdditionalField10());

        ifNotNullThenAdd(out, "CERT_STATUS", userInfo.getCertStatus());
        ifNotNullThenAdd(out, "CERT_NOTBEFORE", userInfo
                .getCertNotBefore());
        ifNotNullThenAdd(out, "CERT_NOTAFTER", userInfo
                .getCertNotAfter());

        // Sent only when present, which issueDoubleCert ensures by filling in a default before
        // calling issueCert.
        ifNotNullThenAdd(out, "CERT_KMC_REQ2", userInfo
                .getCertKmcReq2());

        ifNotNullThenAdd(out, "CERT_REQ_OVERRIDE_VALIDITY", userInfo
                .getCertReqOverrideValidity());
        ifNotNullThenAdd(out, "CERT_REQ_BUF", userInfo
                .getCertReqBuffer());

        ifNotNullThenAdd(out, "CERT_REQ_CHALLENGE", userInfo
                .getCertReqChallenge());
        ifNotNullThenAdd(out, "CERT_REQ_COMMENT", userInfo
                .getCertReqComment());
    }


    /**
     * Copies reply keys onto the result one to one, with parameter in holding the service's reply.
     * getProperty returns null for a key the reply lacks, so absent fields become null instead of
     * failing. Called only after a zero return code, from issueCert and renewalCert.
     */
    private void setIssueCertResultCharacter(Properties in, IssueCertResult issueCertResult) {
        issueCertResult.setCertApproveDate(in.getProperty("CERT_APPROVE_DATE"));
        issueCertResult.setCertIssuerDN(in.getProperty("CERT_ISSUER_DN"));
        issueCertResult.setCertIssuerHashMD5(in.getProperty("CERT_ISSUER_HASH_MD5"));
        issueCertResult.setCertSubjectDN(in.getProperty("CERT_SUBJECT_DN"));
        issueCertResult.setCertSubjectHashMD5(in.getProperty("CERT_SUBJECT_HASH_MD5"));
        issueCertResult.setCertNotBefore(in.getProperty("CERT_NOTBEFORE"));
        issueCertResult.setCertNotAfter(in.getProperty("CERT_NOTAFTER"));
        issueCertResult.setCertReqDate(in.getProperty("CERT_REQ_DATE"));
        issueCertResult.setCertSerialNumber(in.getProperty("CERT_SERIALNUMBER"));
        issueCertResult.setCertSignBuf(in.getProperty("CERT_SIGN_BUF"));
        issueCertResult.setCertSignBufP7(in.getProperty("CERT_SIGN_BUF_P7"));
        issueCertResult.setCertSignDate(in.getProperty("CERT_SIGN_DATE"));
        issueCertResult.setCertType(in.getProperty("CERT_TYPE"));
        issueCertResult.setCertReqOverrideValidity(in.getProperty("CERT_REQ_OVERRIDE_VALIDITY"));
        issueCertResult.setCertIssuerHashSha1(in.getProperty("CERT_ISSUER_HASH_SHA1"));
        issueCertResult.setCertSubjectHashSha1(in.getProperty("CERT_SUBJECT_HASH_SHA1"));
        issueCertResult.setCertKmcReq2(in.getProperty("CERT_KMC_REQ2"));
        issueCertResult.setCertKmcRep1(in.getProperty("CERT_KMC_REP1"));
        issueCertResult.setCertKmcRep2(in.getProperty("CERT_KMC_REP2"));
        issueCertResult.setCertKmcRep3(in.getProperty("CERT_KMC_REP3"));
    }

}
