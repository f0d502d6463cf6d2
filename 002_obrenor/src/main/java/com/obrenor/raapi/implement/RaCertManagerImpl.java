/*
 * Builds request property sets for a remote RA service and sends each one over a connection picked
 * at random from a list of service URLs. It then maps the reply properties into result objects for
 * enrollment, pickup, renewal, revocation, suspension, queries and CA/CRL downloads. Most public
 * operations follow one pattern: check required inputs and return an A002 result without any
 * network call, fill an input Properties with OPERATION, TIMEOUT and usually ACCOUNT_HASH, call
 * getRaConnection, run request, then close the connection in finally. The account hash, timeout
 * and service list are instance state that must be set beforehand, and every public certificate
 * operation returns A002 while the hash is null. An IOException during a request becomes return
 * code 1, while RaServiceUnavailable from connection setup reaches the caller.
 */
package com.obrenor.raapi.implement;

import com.obrenor.raapi.RaCertManager;
import com.obrenor.raapi.RaConnection;
import com.obrenor.raapi.RaFactory;
import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.PipeInteger;
import com.obrenor.raapi.info.RenewInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.DownloadCAResult;
import com.obrenor.raapi.result.DownloadCRLResult;
import com.obrenor.raapi.result.EnrollResult;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.raapi.result.RenewResult;
import com.obrenor.raapi.result.RevokeResult;
import com.obrenor.raapi.result.SqlResult;
import com.obrenor.raapi.result.SuspendResult;
import com.obrenor.raapi.result.UnSuspendResult;
import com.obrenor.util.CertUtils;
import com.obrenor.util.CipherUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 证书管理类，用户提交证书请求，获取请求，撤销证书，冻结解冻证书等
 * </p>
 */
public class RaCertManagerImpl implements RaCertManager {

	/**
	 * Shared by all instances; most operations log the final result message at debug level just
	 * before returning.
	 */
	protected static Log log = LogFactory.getLog(RaCertManagerImpl.class); 
	

	/** 超时时长 */
	protected int timeOut = 30; 

	/** 用户唯一标识 */
	private String accountHash;

    private Vector availableIcaServices = new Vector();

    /**
     * Set only by the two-argument setAccountHash; getValidAdminCertSerialNumber matches by
     * organization and unit only when both are non-null, and sends ACCOUNT_HASH otherwise.
     */
    private String accountOrg;
    private String accountOrgUnit;

    /*
     * 设置超时，默认30
     */
    public void setTimeOut(int timeOut){
    	// Only requests built after this call see the new value; requests already in progress keep
    	// the string they were given.
    	this.timeOut = timeOut; 
    }
    /*
     * 添加一项ICA连接
     */
    public void addRaService(String icaUrl) {
        // Neither format nor duplicates are checked; a URL added twice occupies two slots and so
        // is picked more often, and a failure removes only one of its copies in getRaConnection.
        availableIcaServices.add(icaUrl);
    }

    /**
     * 添加一项ICA连接
     * raHost RA服务器地址
     * raPort RA服务器端口
     */
    public void addRaService(String raHost, int raPort) {
        availableIcaServices.add("ica://" + raHost + ":" + raPort);
    }

	public String getAccountHash() {
		return accountHash;
	}
	
	/**
	* 设置用户唯一标识
	*/
	public void setAccountHash(String accountHash) {
		this.accountHash = accountHash;
	}

	/**
	* 按组织和部门设置用户唯一标识，取二者拼接后的MD5大写值
	*/
	public void setAccountHash(String organization, String organizationUnit) {
		// Storing both fields switches getValidAdminCertSerialNumber to organization and unit
		// matching. The one-argument setter leaves them as they were.
		this.accountOrg = organization;
		this.accountOrgUnit = organizationUnit;
		// String concatenation turns a null part into the text "null", so a missing unit still
		// yields a hash. For example, ("A", null) hashes "Anull". When both are set, the org and unit
		// kept here later switch the admin lookup from hash to organization matching.
		this.accountHash = CipherUtils.md5(organization + organizationUnit).toUpperCase();
	}

    
   /**
     * 获得所有ICA连接
     * @return ICA连接列表
     */
    public Vector getAvailableRaServices() {
        // Returns the live list, not a copy, so changes the caller makes affect which services
        // later connections use.
        return availableIcaServices;
    }

    /**
     * 设置ICA连接
     * @param address 列表
     */
    public void setAvailableRaServices(Vector address) {
        // Stores the caller's Vector itself, so later addRaService calls modify that same object.
        // A null argument makes the clone in getRaConnection throw NullPointerException.
        availableIcaServices = address;
    }

    /**
     * 从ICA连接列表中随机初始化一个ICA连接，
     * 初始化连接的过程中，不知名Host异常和IO异常都认为连接不成功
     */
    public RaConnection getRaConnection(int timeOut) throws RaServiceUnavailable { 
        // Tries the services in random order with no repeats. Each failed URL is removed from a
        // local clone, and the loop ends on the first non-null connection or when the clone is
        // empty.
        RaConnection raConnection = null;
        String icaUrl = null;
        // Cloning keeps removals local to this call, so the configured list is not shrunk by
        // temporary failures.
        Vector services = (Vector) availableIcaServices.clone();
        int range = services.size();
        Random random = new Random();
        while (services.size() > 0) {
            // Random.nextInt can be negative, so the remainder lies in (-range, range) and abs
            // maps it to a valid index; for example with 3 services, -7 % 3 is -1 and abs gives
            // index 1.
            int randIndex = Math.abs(random.nextInt() % range);
            icaUrl = (String) services.elementAt(randIndex);
            try {
                // A null connection returned without an exception counts as a failure and falls
                // through to the removal below.
                raConnection = RaFactory.getConnection(icaUrl);
                if (raConnection != null) {
                    //连接成功
                    log.debug("连接[" + icaUrl + "]成功");
                    // Breaking out leaves the successful URL in services, so the size stays at
                    // least 1 and the empty check below does not throw.
                    break;
                }
            } catch (UnknownHostException e) {
                //未知host
                log.warn("未知主机[" + icaUrl + "]");
            } catch (IOException e) {
                //IO异常
                log.warn(e.getMessage() + " [" + icaUrl + "]");
            }
            //如果没有成功，则连接失败，尝试下一个连接
            services.remove(randIndex);
            // range must follow the shrinking list, or the next index could point past its end.
            range = services.size();
        }
        // The list is empty here only when every URL failed, or when it was empty from the start,
        // in which case no connection is even attempted.
        if (services.size() <= 0) {
            //遍历结束，都失败的话，抛出异常
            throw new RaServiceUnavailable("没有有效的RA服务");
        }
        return raConnection;
    }

    /*
     * 添加参数
     */
    private void ifNotNullThenAdd(Properties properties, String name, String value){
		// Both null and empty values are skipped, which leaves any value already stored under the
		// name in place, so a blank caller field cannot erase a value written earlier.
		if (value != null && !"".equals(value)) 
			properties.setProperty(name, value);
	}
    
    /*
     * 添加参数
     */
    private void ifNotExistThenAdd(Properties properties, String name, String value){
		// Fills a default only when nothing is stored yet; called after ifNotNullThenAdd it gives
		// "caller value, else default", for example KEYMODE null becomes ENROLL.
		if (properties.getProperty(name) == null)
			properties.setProperty(name, value);
	}

    
    /**
     * Copies each non-empty UserInfo field to its request key, and fields left null or empty are
     * not sent at all. The fixed keys such as OPERATION and ACCOUNT_HASH are set by the callers
     * after this.
     */
    private void addUserInfoToProperties(UserInfo userInfo, Properties out){
    	ifNotNullThenAdd(out, "USER_ID", userInfo.getUserIdString());
    	ifNotNullThenAdd(out, "ACCOUNT_ID", userInfo.getAccountIdString());
    	ifNotNullThenAdd(out, "USER_ID_RANDOM", userInfo.getUserIdRandom());
    	ifNotNullThenAdd(out, "USER_NAME", userInfo.getUserName());
    	ifNotNullThenAdd(out, "USER_SURNAME", userInfo.getUserSurName());
    	// The user serial is sent under CERT_SERIALNUMBER after CertUtils.getICAValidSerialNumber
    	// converts it, the same conversion revoke, suspend and the serial query apply.
    	ifNotNullThenAdd(out, "CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(userInfo.getUserSerialNumber()));
    	ifNotNullThenAdd(out, "USER_EMAIL", userInfo.getUserEmail());
    	ifNotNullThenAdd(out, "USER_ORGANIZATION", userInfo.getUserOrganization());
    	ifNotNullThenAdd(out, "USER_ORGUNIT", userInfo.getUserOrgUnit());
    	ifNotNullThenAdd(out, "USER_COUNTRY", userInfo.getUserCountry());
    	ifNotNullThenAdd(out, "USER_STATE", userInfo.getUserState());
    	ifNotNullThenAdd(out, "USER_LOCALITY", userInfo.getUserLocality());
    	ifNotNullThenAdd(out, "USER_STREET", userInfo.getUserStreet());
    	ifNotNullThenAdd(out, "USER_DNS", userInfo.getUserDns());
    	ifNotNullThenAdd(out, "USER_IP", userInfo.getUserIp());
    	ifNotNullThenAdd(out, "USER_TITLE", userInfo.getUserTitle());
    	ifNotNullThenAdd(out, "USER_DESCRIPTION", userInfo.getUserDescription());
    	ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD1", userInfo.getUserAdditionalField1());
    	ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD2", userInfo.getUserAdditionalField2());
    	ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD3", userInfo.getUserAdditionalField3());
    	ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD4", userInfo.getUserAdditionalField4());
    	ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD5", userInfo.getUserAdditionalField5());
    	ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD6", userInfo.getUserAdditionalField6());
    	ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD7", userInfo.getUserAdditionalField7());
    	ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD8", userInfo.getUserAdditionalField8());
    	ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD9", userInfo.getUserAdditionalField9());
    	ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD10", userInfo.getUserAdditionalField10());
    	ifNotNullThenAdd(out, "CERT_STATUS", userInfo.getCertStatus());
    	ifNotNullThenAdd(out, "CERT_NOTBEFORE", userInfo.getCertNotBefore());
    	ifNotNullThenAdd(out, "CERT_NOTAFTER", userInfo.getCertNotAfter());

    	// When enrollCert has cleared the request buffer for DOWNLOAD mode before this runs,
    	// CERT_REQ_BUF is left out of the request.
    	ifNotNullThenAdd(out, "CERT_REQ_OVERRIDE_VALIDITY", userInfo.getCertReqOverrideValidity());
    	ifNotNullThenAdd(out, "CERT_REQ_BUF", userInfo.getCertReqBuffer());
    	ifNotNullThenAdd(out, "CERT_REQ_CHALLENGE", userInfo.getCertReqChallenge());
    	ifNotNullThenAdd(out, "CERT_REQ_COMMENT", userInfo.getCertReqComment());
    	ifNotNullThenAdd(out, "CERT_KMC_REQ2", userInfo.getCertKmcReq2());

    }
 

	
    /**
     * 提交证书请求
     * @param userInfo 用户信息
     * @return EnrollResult或PickupResult
     * @throws RaServiceUnavailable 
     */
	public OperationResult enrollPfx(UserInfo userInfo) throws RaServiceUnavailable { 
		// Checks run in a fixed order: account hash, then user name, email and challenge. The
		// first missing value returns at once, before any connection is made.
		EnrollResult enrollResult = new EnrollResult();
		if(accountHash == null){
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return enrollResult;
		}
		if(userInfo.getUserName() == null || "".equals(userInfo.getUserName())){
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:USER_NAME（CommonName）");
			return enrollResult;			
		}
		if(userInfo.getUserEmail() == null || "".equals(userInfo.getUserEmail())){
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:USER_EMAIL");
			return enrollResult;			
		}

    	if(userInfo.getCertReqChallenge() == null || "".equals(userInfo.getCertReqChallenge())){
    		enrollResult.setReturnCode("A002");
    		enrollResult.setExtMessage("缺少必要参数:CERT_REQ_CHALLENGE");
    		return enrollResult;
    	}
		 
		Properties in = new Properties();
		Properties out = new Properties();

    	addUserInfoToProperties(userInfo, in);


		// The fixed keys go in after the user fields. KEYMODE starts as ENROLL and is replaced
		// below only by a non-empty key mode from userInfo; that value is forwarded without any
		// check here.
		in.setProperty("OPERATION", "EEEnroll");
		in.setProperty("TIMEOUT", String.valueOf(timeOut));
    	in.setProperty("ACCOUNT_HASH", accountHash);
    	in.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");
    	in.setProperty("KEYMODE", "ENROLL");

    	ifNotNullThenAdd(in, "KEYMODE", userInfo.getKeyMode()); 

		RaConnection raConn = null;
		long ret = 0;
		try{
			// RaServiceUnavailable thrown here is not caught: raConn stays null, finally skips
			// close, and the exception reaches the caller.
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			enrollResult.setReturnCode(ret);
			// The hex form of ret picks the result type. A115 gives a successful EnrollResult, 0
			// or A119 give a successful PickupResult filled from the reply, and any other code
			// returns the EnrollResult with success left unset.
			if("A115".equals(enrollResult.getHexCode())){
				//A115时只返回EnrollResult
				enrollResult.setSuccess(true);
			}else{
				if(ret == 0 || "A119".equals(enrollResult.getHexCode())){
					//返回领取结果
					PickupResult pickupResult = new PickupResult();	
					pickupResult.setReturnCode(ret);
					pickupResult.setSuccess(true);
					setPickupResultCharacter(out, pickupResult);
					log.debug(pickupResult.getMessage());
					// Returning inside try still runs finally, so the connection is closed before
					// the PickupResult reaches the caller.
					return pickupResult;
				}
				
			}
		}catch(IOException e){
			// IO failures are reported as return code 1 rather than thrown; the result then falls
			// through to the EnrollResult path.
			enrollResult.setReturnCode(1);
		}finally{
			if(raConn!=null){
				raConn.close();
			}
		}
		log.debug(enrollResult.getMessage());
		return enrollResult;
 
	}
	
	
	/**
     * 提交证书请求，KEYMODE可为ENROLL或DOWNLOAD
     * @param userInfo 用户信息
     * @return EnrollResult或PickupResult
     * @throws RaServiceUnavailable 
     */
	public OperationResult enrollCert(UserInfo userInfo) throws RaServiceUnavailable { 
		// Same required inputs and result mapping as enrollPfx, with key mode validation and
		// forwarding of PASSCODE and PASSCODEEX added.
		EnrollResult enrollResult = new EnrollResult();
		if(accountHash == null){
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return enrollResult;
		}
		if(userInfo.getUserName() == null || "".equals(userInfo.getUserName())){
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:USER_NAME（CommonName）");
			return enrollResult;			
		}
		if(userInfo.getUserEmail() == null || "".equals(userInfo.getUserEmail())){
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:USER_EMAIL");
			return enrollResult;			
		}

    	if(userInfo.getCertReqChallenge() == null || "".equals(userInfo.getCertReqChallenge())){
    		enrollResult.setReturnCode("A002");
    		enrollResult.setExtMessage("缺少必要参数:CERT_REQ_CHALLENGE");
    		return enrollResult;
    	}
    	
    	// When the key mode is null these checks are skipped, and KEYMODE later defaults to
    	// ENROLL, so in that case no request buffer is demanded here.
    	if(userInfo.getKeyMode() != null){
    		//ENROLL 需提交PKCS#10请求；DOWNLOAD 模式私钥在获取时产生
    		if(userInfo.getKeyMode().equals("ENROLL")){
    			if(userInfo.getCertReqBuffer() == null){
    	    		enrollResult.setReturnCode("A002");
    	    		enrollResult.setExtMessage("缺少必要参数:CERT_REQ_BUF");
    	    		return enrollResult;    				
    			}
    		}else if(userInfo.getKeyMode().equals("DOWNLOAD")){
    			if(userInfo.getCertReqBuffer() != null){
    				log.debug("DOWNLOAD模式私钥在获取时产生，CERT_REQ_BUF被置为null");
    				// This writes to the caller's UserInfo, so the buffer is gone from that object
    				// after the call, not only from this request.
    				userInfo.setCertReqBuffer(null);
    			}
    		}else{
			    //KEYMODE只能取值为  ENROLL或DOWNLOAD
	    		enrollResult.setReturnCode("A002");
	    		// Any other value, including an empty string, ends here; the comparison is
	    		// case-sensitive, so "enroll" is rejected.
	    		enrollResult.setExtMessage("参数设置错误：KEYMODE只能取值为ENROLL或DOWNLOAD");
	    		return enrollResult;
    		}
    	}
		 
		Properties in = new Properties();
		Properties out = new Properties();

    	addUserInfoToProperties(userInfo, in);
    	
    	// The passcodes are added only in this method; addUserInfoToProperties does not copy them,
    	// so enrollPfx never forwards them.
    	if(userInfo.getPasscode() != null && !"".equals(userInfo.getPasscode())){
	    	in.setProperty("PASSCODE",userInfo.getPasscode());
    	}
    	if(userInfo.getPasscodeEx() != null && !"".equals(userInfo.getPasscodeEx())){
	    	in.setProperty("PASSCODEEX", userInfo.getPasscodeEx());
    	}


		in.setProperty("OPERATION", "EEEnroll");
		in.setProperty("TIMEOUT", String.valueOf(timeOut));
    	in.setProperty("ACCOUNT_HASH", accountHash);
    	in.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");
    	
    	// KEYMODE comes from userInfo when one is given; otherwise ifNotExistThenAdd supplies
    	// ENROLL. This differs from enrollPfx, which writes ENROLL first and then overwrites it.
    	ifNotNullThenAdd(in, "KEYMODE", userInfo.getKeyMode()); 
    	ifNotExistThenAdd(in, "KEYMODE", "ENROLL");
 	 
		RaConnection raConn = null;
		long ret = 0;
		try{
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			enrollResult.setReturnCode(ret);
			if("A115".equals(enrollResult.getHexCode())){
				//A115时只返回EnrollResult
				enrollResult.setSuccess(true);
			}else{
				if(ret == 0 || "A119".equals(enrollResult.getHexCode())){
					//返回领取结果
					PickupResult pickupResult = new PickupResult();	
					pickupResult.setReturnCode(ret);
					pickupResult.setSuccess(true);
					setPickupResultCharacter(out, pickupResult);
					log.debug(pickupResult.getMessage());
					return pickupResult;
				}
				
			}
		}catch(IOException e){
			enrollResult.setReturnCode(1);
		}finally{
			if(raConn!=null){
				raConn.close();
			}
		}
		log.debug(enrollResult.getMessage());
		return enrollResult;
	}
 
	/**
     * 
     * @param certPin 证书PIN码 
     * @return 
     * @throws RaServiceUnavailable 
     */
    public PickupResult pickupCert(String certPin) throws RaServiceUnavailable {
    	// Passing two nulls selects ENROLL mode below, so this picks up a certificate by its PIN
    	// alone.
    	return pickupCert(certPin,null,null);
	}
    /**
     * 
     * @param certPin 证书PIN码
     * @param certReqChallenge
     * @param certReqBuf
     * @return
     * @throws RaServiceUnavailable 
     */
    public PickupResult pickupCert(String certPin, String certReqChallenge, String certReqBuf) throws RaServiceUnavailable { 
    	PickupResult pickupResult = new PickupResult();
    	String keyMode = null;
		if(accountHash == null){
			pickupResult.setReturnCode("A002");
			pickupResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return pickupResult;
		}
		if(certPin == null || "".equals(certPin)){
			pickupResult.setReturnCode("A002");
			pickupResult.setExtMessage("缺少必要参数:CERT_PIN");
			return pickupResult;			
		}
    	// The challenge and the buffer must come together. When both are absent the mode is
    	// ENROLL, when both are present it is DOWNLOAD, and when exactly one is present the method
    	// returns A002 before connecting.
    	if(certReqChallenge == null || "".equals(certReqChallenge)){
    		if(certReqBuf == null || "".equals(certReqBuf)){
    			//未提交证书请求和挑战词时为ENROLL模式
    			keyMode = "ENROLL";    	
    		}else{
    			pickupResult.setReturnCode("A002");
    			pickupResult.setExtMessage("缺少必要参数:CERT_REQ_CHALLENGE或CERT_REQ_BUF");
    			return pickupResult;
    		}
    	}else{
    		if(certReqBuf == null || "".equals(certReqBuf)){
    			pickupResult.setReturnCode("A002");
    			pickupResult.setExtMessage("缺少必要参数:CERT_REQ_CHALLENGE或CERT_REQ_BUF");
    			return pickupResult;
    		}
    		keyMode = "DOWNLOAD";
    	}
		
		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("CERT_PIN", certPin);
		in.setProperty("OPERATION", "EEPickup");
		in.setProperty("ACCOUNT_HASH", accountHash);

		// keyMode is non-null at this point, because every path that leaves it null has already
		// returned.
		in.setProperty("KEYMODE", keyMode);
		
		ifNotNullThenAdd(in, "CERT_REQ_CHALLENGE", certReqChallenge);
		ifNotNullThenAdd(in, "CERT_REQ_BUF", certReqBuf);
		// CERT_REQ_BUF_TYPE follows the buffer actually being present, so ENROLL pickups send no
		// type.
		if(in.containsKey("CERT_REQ_BUF")){
			in.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");
		}
		in.setProperty("TIMEOUT", String.valueOf(timeOut));
		
		RaConnection raConn = null;
		long ret = 0;
		try{
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			pickupResult.setReturnCode(ret);
			// Only 0 counts as success here. Any other code returns with success unset and no
			// certificate fields copied.
			if(ret == 0){
				pickupResult.setSuccess(true);
				setPickupResultCharacter(out, pickupResult);
			}
		}catch(IOException e){
			pickupResult.setReturnCode(1);
		}finally{
			if(raConn!=null){
				raConn.close();
			}
		}
		log.debug(pickupResult.getMessage());
		return pickupResult;
    }
    

	/**
     * 更新证书
     * @param renewInfo 更新信息
     * @return RenewResult或PickupResult
     * @throws RaServiceUnavailable 
     */
	public OperationResult renewCert(RenewInfo renewInfo) throws RaServiceUnavailable { 
		// Five inputs are mandatory and are checked in this order: hash, original serial, original
		// certificate, PKCS information and request buffer.
		RenewResult renewResult = new RenewResult();
		if(accountHash == null){
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return renewResult;
		}
		if(renewInfo.getOrigCertSerialNumber() == null || "".equals(renewInfo.getOrigCertSerialNumber())){
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:ORIG_CERT_SERIALNUMBER");
			return renewResult;			
		}
		if(renewInfo.getOrigCert() == null || "".equals(renewInfo.getOrigCert())){
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:ORIG_CERT");
			return renewResult;			
		}
		if(renewInfo.getPkcsInformation() == null || "".equals(renewInfo.getPkcsInformation())){
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:PKCSINFORMATION");
			return renewResult;			
		}
		if(renewInfo.getCertReqBuf() == null || "".equals(renewInfo.getCertReqBuf())){
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:CERT_REQ_BUF");
			return renewResult;			
		}
    	
    	// The passcode rule applies only when the renew mode is exactly PASSCODE; a null or other
    	// mode skips it.
    	if("PASSCODE".equals(renewInfo.getRenewMode()) && renewInfo.getPasscode()==null){
    		renewResult.setReturnCode("A002");
    		renewResult.setExtMessage("PASSCODE更新模式缺少必要参数:PASSCODE");
    		return renewResult;
    	}
		Properties in = new Properties();
		Properties out = new Properties();

    	ifNotNullThenAdd(in, "RENEWMODE", renewInfo.getRenewMode());
    	// RENEWMODE falls back to MANUAL when the caller gives none or an empty one.
    	ifNotExistThenAdd(in, "RENEWMODE", "MANUAL");
    	ifNotNullThenAdd(in, "PASSCODE", renewInfo.getPasscode());
    	ifNotNullThenAdd(in, "CERT_REQ_CHALLENGE", renewInfo.getCertReqChallenge());
    	ifNotNullThenAdd(in, "CERT_REQ_CHALLENGE_OLD", renewInfo.getCertReqChallengeOld());
    	// The mandatory fields are set directly, since they were already checked as non-empty
    	// above; the serial gets the same CertUtils conversion used elsewhere.
    	in.setProperty("ORIG_CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(renewInfo.getOrigCertSerialNumber()));
    	in.setProperty("ORIG_CERT", renewInfo.getOrigCert());     
    	in.setProperty("PKCSINFORMATION", renewInfo.getPkcsInformation());
    	in.setProperty("CERT_REQ_BUF", renewInfo.getCertReqBuf());
    	in.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");
		in.setProperty("OPERATION", "EERenewal");
    	in.setProperty("ACCOUNT_HASH", accountHash);

    	ifNotNullThenAdd(in, "CERT_REQ_COMMENT", renewInfo.getCertReqComment());
    	ifNotNullThenAdd(in, "CERT_REQ_OVERRIDE_VALIDITY", renewInfo.getCertReqOverrideValidity());
		in.setProperty("TIMEOUT", String.valueOf(timeOut)); 	  
		
		RaConnection raConn = null;
		long ret = 0;
		try{
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			renewResult.setReturnCode(ret);
			// A115 keeps the RenewResult and marks it successful. Only 0 converts the result to a
			// PickupResult; A119 gets no special handling here, unlike the enroll methods.
			if("A115".equals(renewResult.getHexCode())){
				//A115时只返回RenewResult
				renewResult.setSuccess(true);
			}else{
				if(ret == 0){
					//返回领取结果
					PickupResult pickupResult = new PickupResult();	
					pickupResult.setReturnCode(ret);
					pickupResult.setSuccess(true);
					setPickupResultCharacter(out, pickupResult);
					log.debug(pickupResult.getMessage());
					return pickupResult;
				}
			}
		}catch(IOException e){
			renewResult.setReturnCode(1);
		}finally{
			if(raConn!=null){
				raConn.close();
			}
		}
		log.debug(renewResult.getMessage());
		return renewResult;
	}
    /**
     * 
     * @param in
     * @param pickupResult
     */
    private void setPickupResultCharacter(Properties in, PickupResult pickupResult){
		// The parameter is the reply map. Keys copy one to one, and any key the reply lacks leaves
		// that field null. Callers set the return code and success flag before calling this.
		pickupResult.setCertApproveDate(in.getProperty("CERT_APPROVE_DATE"));
		pickupResult.setCertIssuerDN(in.getProperty("CERT_ISSUER_DN"));
		pickupResult.setCertIssuerHashMD5(in.getProperty("CERT_ISSUER_HASH_MD5"));
		pickupResult.setCertSubjectDN(in.getProperty("CERT_SUBJECT_DN"));
		pickupResult.setCertSubjectHashMD5(in.getProperty("CERT_SUBJECT_HASH_MD5"));
		pickupResult.setCertNotBefore(in.getProperty("CERT_NOTBEFORE"));
		pickupResult.setCertNotAfter(in.getProperty("CERT_NOTAFTER"));
		pickupResult.setCertReqDate(in.getProperty("CERT_REQ_DATE"));
		pickupResult.setCertSerialNumber(in.getProperty("CERT_SERIALNUMBER"));
		pickupResult.setCertSignBuf(in.getProperty("CERT_SIGN_BUF"));
		pickupResult.setCertSignBufP7(in.getProperty("CERT_SIGN_BUF_P7"));
		pickupResult.setCertSignDate(in.getProperty("CERT_SIGN_DATE"));
    	pickupResult.setCertKmcReq2(in.getProperty("CERT_KMC_REQ2"));
    	pickupResult.setCertKmcRep1(in.getProperty("CERT_KMC_REP1"));
    	pickupResult.setCertKmcRep2(in.getProperty("CERT_KMC_REP2"));
    	pickupResult.setCertKmcRep3(in.getProperty("CERT_KMC_REP3"));
    }
    
    /**
     * 
     * @param serialNumber
     * @param certReqChallenge
     * @param certRevokeReason
     * @return 
     * @throws RaServiceUnavailable 
     */
	public RevokeResult revokeCert(String serialNumber, String certReqChallenge, String certRevokeReason) throws RaServiceUnavailable {
		RevokeResult revokeResult = new RevokeResult();
		if(accountHash == null){
			revokeResult.setReturnCode("A002");
			revokeResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return revokeResult;
		}
		if(serialNumber == null || "".equals(serialNumber)){
			revokeResult.setReturnCode("A002");
			revokeResult.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
			return revokeResult;			
		}

		Properties in = new Properties();
		Properties out = new Properties();
		// put with String values has the same effect as setProperty, because Properties stores
		// both in the same table.
		in.put("CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(serialNumber));
		in.put("OPERATION", "EERevoke");
		in.setProperty("TIMEOUT", String.valueOf(timeOut));
		// A null challenge is left out entirely, while any non-null value, even an empty one, is
		// sent as given.
		if(certReqChallenge != null){
			in.put("CERT_REQ_CHALLENGE", certReqChallenge);
		}
		// A null reason is sent as the text "Key compromise"; any other value is passed through
		// unchanged.
		in.put("CERT_REVOKE_REASON", certRevokeReason==null?"Key compromise":certRevokeReason);
		
		RaConnection raConn = null;
		long ret = 0;
		try{
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			revokeResult.setReturnCode(ret);
			if(ret == 0){
				// The result is filled from the reply rather than from the arguments, so the
				// serial it holds is whatever form the service sends back.
				revokeResult.setSuccess(true);
				revokeResult.setCertRevokeDate(out.getProperty("CERT_REVOKE_DATE"));
				revokeResult.setCertSerialNumber(out.getProperty("CERT_SERIALNUMBER"));
				revokeResult.setCertRevokeReason(out.getProperty("CERT_REVOKE_REASON"));
			}
		}catch(IOException e){
			revokeResult.setReturnCode(1);
		}finally{
			if(raConn!=null){
				raConn.close();
			}
		}
		log.debug(revokeResult.getMessage());
		return revokeResult; 
		 
	} 
	
    /**
     * 查询有效管理员证书序列号
     * @return 管理员证书序列号，查询不到时为null
     * @throws RaServiceUnavailable 
     */
	private String getValidAdminCertSerialNumber() throws RaServiceUnavailable { 
		// Runs its own Query over a separate connection before the caller opens another one, so
		// suspendCert and unsuspendCert each open two connections per call.
		SqlResult sqlResult = new SqlResult();
		String adminSerialNumber = null;
		Properties toQM = new Properties();
		Properties fromQM = new Properties();
		toQM.put("OPERATION", "Query");
		toQM.put("SQL_TEMPLATE_FILENAME", "ra_SelectAdminByOOU");
		// Matching by organization needs both fields to be set; if either one is null the lookup
		// uses the account hash instead.
		if(accountOrg == null || accountOrgUnit == null){
			toQM.put("ACCOUNT_HASH", accountHash);
		}else{
			toQM.put("ADMIN_ORGANIZATION", accountOrg);
			toQM.put("ADMIN_ORGUNIT", accountOrgUnit);
		}
		toQM.put("ADMIN_STATUS", "VALID");
		
		RaConnection raConn = null;
		long ret = 0;
		try{
			raConn = getRaConnection(timeOut);
			ret = raConn.request(toQM, fromQM);
			sqlResult.setReturnCode(ret);
			if(ret == 0){
				sqlResult.setSuccess(true);
			}
			// The serial is read from the reply regardless of ret; when the key is absent, the
			// method ends by returning null.
			adminSerialNumber = fromQM.getProperty("ADMIN_CERT_SERIALNUMBER");
			if(adminSerialNumber != null){
				return adminSerialNumber;
			}else{
				sqlResult.setReturnCode("A002");
				sqlResult.setExtMessage("缺少必要参数:ADMIN_CERT_SERIALNUMBER");
		    }
 		}catch(IOException e){
 			sqlResult.setReturnCode(1);
 			// An IO failure returns null, which the callers report as a missing
 			// ADMIN_CERT_SERIALNUMBER, the same as a lookup that finds nothing.
 			return null;
		}finally{
			if(raConn!=null){
				raConn.close();
			}
		}
		return null;
	}

	
	
    /**
     * 
     * @param serialNumber 证书序列号
     * @return 
     * @throws RaServiceUnavailable 
     */
	public SuspendResult suspendCert(String serialNumber) throws RaServiceUnavailable { 
		SuspendResult suspendResult = new SuspendResult();
		if(accountHash == null){
			suspendResult.setReturnCode("A002");
			suspendResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return suspendResult;
		}
		// Every lookup failure, including IO errors inside the lookup, becomes the same A002
		// result here, while RaServiceUnavailable still propagates.
		String adminSerialNumber = getValidAdminCertSerialNumber();
		if(adminSerialNumber == null ){
			suspendResult.setReturnCode("A002");
			suspendResult.setExtMessage("缺少必要参数:ADMIN_CERT_SERIALNUMBER");
			return suspendResult;			
		}
		Properties in = new Properties();
		Properties out = new Properties();
		in.put("OPERATION", "AdminSuspend");
		// Both serials pass through getICAValidSerialNumber; the admin serial is sent as
		// ICA_ADMIN_CERT_SERIALNUMBER alongside the target certificate's serial.
		in.put("ICA_ADMIN_CERT_SERIALNUMBER",CertUtils.getICAValidSerialNumber(adminSerialNumber));
		in.put("CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(serialNumber)); 
		in.setProperty("TIMEOUT", String.valueOf(timeOut));
		RaConnection raConn = null;
		long ret = 0;
		try{
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			suspendResult.setReturnCode(ret);
			if(ret == 0){
				// On success, the suspend date and serial are taken from the reply.
				suspendResult.setSuccess(true);
				suspendResult.setCertSuspendDate(out.getProperty("CERT_SUSPEND_DATE"));
				suspendResult.setCertSerialNumber(out.getProperty("CERT_SERIALNUMBER"));
			}
		}catch(IOException e){
			suspendResult.setReturnCode(1);
		}finally{
			if(raConn!=null){
				raConn.close();
			}
		}
		log.debug(suspendResult.getMessage());
		return suspendResult;
	}

    /**
     * 
     * @param serialNumber 证书序列号
     * @return 
     * @throws RaServiceUnavailable 
     */
	public UnSuspendResult unsuspendCert(String serialNumber) throws RaServiceUnavailable { 
		UnSuspendResult unsuspendResult = new UnSuspendResult();
		if(accountHash == null){
			unsuspendResult.setReturnCode("A002");
			unsuspendResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return unsuspendResult;
		}
		String adminSerialNumber = getValidAdminCertSerialNumber();
		if(adminSerialNumber == null ){
			unsuspendResult.setReturnCode("A002");
			unsuspendResult.setExtMessage("缺少必要参数:ADMIN_CERT_SERIALNUMBER");
			return unsuspendResult;			
		}
		Properties in = new Properties();
		Properties out = new Properties();
		// Same flow as suspendCert but with OPERATION AdminResume. The reply's CERT_SUSPEND_DATE
		// is still copied into the result's suspend date field.
		in.put("OPERATION", "AdminResume");
		in.put("ICA_ADMIN_CERT_SERIALNUMBER",CertUtils.getICAValidSerialNumber(adminSerialNumber));
		in.put("CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(serialNumber)); 
		in.setProperty("TIMEOUT", String.valueOf(timeOut));
		RaConnection raConn = null;
		long ret = 0;
		try{
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			unsuspendResult.setReturnCode(ret);
			if(ret == 0){
				unsuspendResult.setSuccess(true);
				unsuspendResult.setCertSuspendDate(out.getProperty("CERT_SUSPEND_DATE"));
				unsuspendResult.setCertSerialNumber(out.getProperty("CERT_SERIALNUMBER"));
			}
		}catch(IOException e){
			unsuspendResult.setReturnCode(1);
		}finally{
			if(raConn!=null){
				raConn.close();
			}
		}
		log.debug(unsuspendResult.getMessage());
		return unsuspendResult;
	}
    

	/**
     * 
     * @param serialNumber
     * @param sqlTemplateFileName
     * @return 
     * @throws RaServiceUnavailable 
     */
	public QueryResult queryCertBySerialNumber(String serialNumber, String sqlTemplateFileName) throws RaServiceUnavailable { 
		QueryResult queryResult = new QueryResult();
		if(accountHash == null){
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return queryResult;
		}
		if(serialNumber == null || "".equals(serialNumber)){
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
			return queryResult;			
		}
		// The serial is converted once up front, so both requests and every not-found message use
		// the converted form.
		serialNumber = CertUtils.getICAValidSerialNumber(serialNumber);

		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("OPERATION", "Query");
    	ifNotNullThenAdd(in, "SQL_TEMPLATE_FILENAME", sqlTemplateFileName);
    	// A null or empty template name sends caCheckCertAccount.
    	ifNotExistThenAdd(in, "SQL_TEMPLATE_FILENAME", "caCheckCertAccount");
		in.setProperty("CERT_SERIALNUMBER", serialNumber);
    	in.setProperty("ACCOUNT_HASH", accountHash);
		in.setProperty("TIMEOUT", String.valueOf(timeOut));
		 
	 
		RaConnection raConn = null;
		long ret = 0;
		try{
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			queryResult.setReturnCode(ret);
			if(ret == 0){
				setSqlResultCharacter(out, queryResult);
				// A non-null template name is read as returning full certificate rows, so the
				// certificate comes straight from the first reply. A null name takes the two-step
				// path below.
				if(sqlTemplateFileName != null){
					String sqlRecordsCount = out.getProperty("SQL_RECORDS_COUNT");
			    	// SQL_RECORDS_COUNT must parse as an int; a non-numeric value throws
			    	// NumberFormatException, which is not caught here but still passes through
			    	// finally. A missing key or a count of 0 gives the not-found message.
			    	if(sqlRecordsCount != null && Integer.valueOf(sqlRecordsCount)>0){	
						queryResult.setResult(getCertInfo(out));
						queryResult.setTotal(1);
					}else{
						queryResult.setExtMessage("没有找到序列号为"+serialNumber+"的数字证书");
					}
				}else{
					//默认模板只查出USER_ID，再按USER_ID查询证书详情
					String userId = out.getProperty("USER_ID");
			    	// The default template's reply supplies only a USER_ID. When it is absent the
			    	// method returns early, and finally still closes the connection.
			    	if(userId == null){
						queryResult.setExtMessage("没有找到序列号为"+serialNumber+"的数字证书");
						return queryResult;
			    	}
					// Both maps are cleared so that keys from the first exchange are neither
					// resent nor mistaken for keys of the second reply.
					in.clear();
					in.setProperty("SQL_TEMPLATE_FILENAME", "ra_UserCertDetail");
					in.setProperty("CERT_SERIALNUMBER", serialNumber);
					in.setProperty("USER_ID", userId);
					in.setProperty("OPERATION", "Query");
			    	in.setProperty("ACCOUNT_HASH", accountHash);
					in.setProperty("TIMEOUT", String.valueOf(timeOut));
					out.clear();
	 
					// The second request reuses the connection that is already open instead of
					// calling getRaConnection again.
					ret = raConn.request(in, out);
					// The detail query's code replaces the first one, so the result reports only
					// the second exchange.
					queryResult.setReturnCode(ret);
					if(ret == 0){
						// The record statistics are overwritten with those of the detail query.
						setSqlResultCharacter(out, queryResult);
						String sqlRecordsCount = out.getProperty("SQL_RECORDS_COUNT");
						if(sqlRecordsCount != null && Integer.valueOf(sqlRecordsCount)>0){	
					    	queryResult.setResult(getCertInfo(out));
				    		queryResult.setTotal(1);
						}else{
							queryResult.setExtMessage("没有找到序列号为"+serialNumber+"的数字证书");
						}
					}
				}
			}
		}catch(IOException e){
			queryResult.setReturnCode(1);
		}finally{
			if(raConn!=null){
				raConn.close();
			}
		}
		log.debug(queryResult.getMessage());
		return queryResult;
	}
 
    /**
     * 分页查询证书
     * @return 
     * @throws RaServiceUnavailable 
     */
	public QueryResult queryCerts(UserInfo userInfo, int pageIndex, int pageSize, String sqlTemplateFileName, String nextResultTag, String totalTag 
	) throws RaServiceUnavailable { 
		QueryResult queryResult = new QueryResult();
		if(accountHash == null){
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return queryResult;
		}
		Properties in = new Properties();
		Vector out = new Vector();
    	ifNotNullThenAdd(in, "NEXT_RESULT_TAG", nextResultTag);
    	// Reply tag names default to USER_ID and USER_TOTAL when none are given.
    	ifNotExistThenAdd(in, "NEXT_RESULT_TAG", "USER_ID");
    	ifNotNullThenAdd(in, "TOTAL_TAG", totalTag);
    	ifNotExistThenAdd(in, "TOTAL_TAG", "USER_TOTAL");
    	//pageIndex=0和1的返回数据是一样的都返回第一页
		if(pageIndex <= 0){
			pageIndex = 1;
		}
		// Gives the offset of the first record: page 3 with pageSize 20 gives (3-1)*20 = 40. The
		// multiplication is int arithmetic, so very large values wrap around.
		int recordsIndex = (pageIndex-1)*pageSize;
		
		in.put("SQL_CONTINUE", "YES");
		// The start offset and wanted count form the paging window the request carries.
		in.put("SQL_RECORDS_INDEX", String.valueOf(recordsIndex));
		in.put("SQL_WANTTOGET_RECORDS", String.valueOf(pageSize));
    	ifNotNullThenAdd(in, "SQL_TEMPLATE_FILENAME", sqlTemplateFileName);
    	ifNotExistThenAdd(in, "SQL_TEMPLATE_FILENAME", "UserCertQueryAll");
    	// User fields are sent under their usual keys, and empty ones are left out; the fixed keys
    	// written next do not share names with them.
    	addUserInfoToProperties(userInfo, in);
    	
		in.setProperty("OPERATION", "Query");
		in.setProperty("ACCOUNT_HASH", accountHash);

		in.setProperty("TIMEOUT", String.valueOf(timeOut));
	 		
		RaConnection raConn = null;
		long ret = 0;
		try{ 
			raConn = getRaConnection(timeOut);

			PipeInteger total = new PipeInteger();
			Properties sqlOut = new Properties();
			// The code below reads out as one Properties per record, total as the count of all
			// matching records, and sqlOut as query statistics.
			ret = raConn.request(in, out, total, sqlOut);
			queryResult.setReturnCode(ret);
			// Statistics are copied even when ret is non-zero, unlike the other query methods,
			// which copy them only on 0.
			setSqlResultCharacter(sqlOut, queryResult);
			if(ret == 0){		    	
				Vector certs = new Vector();
				for(int i=0; i< out.size(); i++){
					// Each element is cast to Properties, so any other element type would throw
					// ClassCastException.
					Properties result = (Properties)out.elementAt(i);     
					CertInfo certInfo = getCertInfo(result);
					certs.add(certInfo);
				}
				queryResult.setPageSize(pageSize);
				// The total comes from PipeInteger, not from certs.size(), so it may differ from
				// the number of records on this page.
				queryResult.setTotal(total.getValue());
				log.debug("满足条件的记录一共有["+ total.getValue() + "]条");
				queryResult.setResults(certs);
			}
		}catch(IOException e){
			queryResult.setReturnCode(1);
			// The stack trace goes to standard error in addition to setting code 1.
			e.printStackTrace();
		}finally{
			if(raConn!=null){
				raConn.close();
			}
		}
		log.debug(queryResult.getMessage());
		return queryResult;
	}
    /**
     * 
     * @param sqlIn
     * @param out
     */
    private void setSqlResultCharacter(Properties sqlIn, SqlResult out){
		// Copies the three statistics as strings; absent keys become null.
		out.setSqlRecordsCount(sqlIn.getProperty("SQL_RECORDS_COUNT"));
		out.setSqlRecordsIndex(sqlIn.getProperty("SQL_RECORDS_INDEX"));
		out.setSqlScriptRuntime(sqlIn.getProperty("SQL_SCRIPT_RUNTIME"));
    }

    /**
     * 
     * @param in
     * @return
     */
    private CertInfo getCertInfo(Properties in){
    	// Maps one reply record to a CertInfo, and absent keys stay null. USER_SERIALNUMBER fills
    	// the user serial while CERT_SERIALNUMBER fills the certificate serial.
    	CertInfo certInfo = new CertInfo();
    	certInfo.setUserStrId(in.getProperty("USER_ID"));
    	certInfo.setAccountStrId(in.getProperty("ACCOUNT_ID"));
    	certInfo.setUserIdRandom(in.getProperty("USER_ID_RANDOM"));
    	certInfo.setUserName(in.getProperty("USER_NAME"));
    	certInfo.setUserSurName(in.getProperty("USER_SURNAME"));
    	certInfo.setUserSerialNumber(in.getProperty("USER_SERIALNUMBER"));
    	certInfo.setUserEmail(in.getProperty("USER_EMAIL"));
    	certInfo.setUserOrganization(in.getProperty("USER_ORGANIZATION"));
    	certInfo.setUserOrgUnit(in.getProperty("USER_ORGUNIT"));
    	certInfo.setUserCountry(in.getProperty("USER_COUNTRY"));
    	certInfo.setUserState(in.getProperty("USER_STATE"));
    	certInfo.setUserLocality(in.getProperty("USER_LOCALITY"));
    	certInfo.setUserStreet(in.getProperty("USER_STREET"));
    	certInfo.setUserDns(in.getProperty("USER_DNS"));
    	certInfo.setUserIp(in.getProperty("USER_IP"));
    	certInfo.setUserTitle(in.getProperty("USER_TITLE"));
    	certInfo.setUserDescription(in.getProperty("USER_DESCRIPTION"));
    	certInfo.setUserAdditionalField1(in.getProperty("USER_ADDTIONAL_FIELD1"));
    	certInfo.setUserAdditionalField2(in.getProperty("USER_ADDTIONAL_FIELD2"));
    	certInfo.setUserAdditionalField3(in.getProperty("USER_ADDTIONAL_FIELD3"));
    	certInfo.setUserAdditionalField4(in.getProperty("USER_ADDTIONAL_FIELD4"));
    	certInfo.setUserAdditionalField5(in.getProperty("USER_ADDTIONAL_FIELD5"));
    	certInfo.setUserAdditionalField6(in.getProperty("USER_ADDTIONAL_FIELD6"));
    	certInfo.setUserAdditionalField7(in.getProperty("USER_ADDTIONAL_FIELD7"));
    	certInfo.setUserAdditionalField8(in.getProperty("USER_ADDTIONAL_FIELD8"));
    	certInfo.setUserAdditionalField9(in.getProperty("USER_ADDTIONAL_FIELD9"));
    	certInfo.setUserAdditionalField10(in.getProperty("USER_ADDTIONAL_FIELD10"));

    	certInfo.setCertStrId(in.getProperty("CERT_ID"));
    	certInfo.setCertIdRandom(in.getProperty("CERT_ID_RANDOM"));
    	certInfo.setCertStatus(in.getProperty("CERT_STATUS"));
    	certInfo.setCertReqDate(in.getProperty("CERT_REQ_DATE"));
    	certInfo.setCertReqTransid(in.getProperty("CERT_REQ_TRANSID"));
    	certInfo.setCertReqNonce(in.getProperty("CERT_REQ_NONCE"));
    	certInfo.setCertReqBufType(in.getProperty("CERT_REQ_BUF_TYPE"));
    	certInfo.setCertReqChallenge(in.getProperty("CERT_REQ_CHALLENGE"));
    	certInfo.setCertReqComment(in.getProperty("CERT_REQ_COMMENT"));
    	certInfo.setCertApproveDate(in.getProperty("CERT_APPROVE_DATE"));
    	certInfo.setCertRejectDate(in.getProperty("CERT_REJECT_DATE"));
    	certInfo.setCertSignDate(in.getProperty("CERT_SIGN_DATE"));
    	certInfo.setCertSignBufP7(in.getProperty("CERT_SIGN_BUF_P7"));
    	certInfo.setCertSerialNumber(in.getProperty("CERT_SERIALNUMBER"));
    	certInfo.setCertNotBefore(in.getProperty("CERT_NOTBEFORE"));
    	certInfo.setCertNotAfter(in.getProperty("CERT_NOTAFTER"));
    	
    	//状态为VALID但当前时间不在有效期内时，标为OVERDUE
    	Date notBefore = certInfo.getCertNotBeforeDate();
    	// The check uses CertInfo's own conversion of the date strings set above and runs after
    	// the status is set. If either date is null, the status stays as the service gave it.
    	Date notAfter = certInfo.getCertNotAfterDate();
    	if(notBefore!=null && notAfter!=null){
    		Date now = new Date();
    		// Only VALID is rewritten. For example, a VALID certificate whose notAfter is
    		// yesterday reads OVERDUE, while any other status is kept. The comparisons are strict,
    		// so a time exactly at either bound stays VALID. The change is local to this object.
    		if((now.before(notBefore) || now.after(notAfter)) && "VALID".equals(certInfo.getCertStatus())){
    			certInfo.setCertStatus("OVERDUE");
    		}
    	}
    	
    	certInfo.setCertIssuerHashMd5(in.getProperty("CERT_ISSUER_HASH_MD5"));
    	certInfo.setCertIssuerDN(in.getProperty("CERT_ISSUER_DN"));
    	certInfo.setCertSubjectHashMd5(in.getProperty("CERT_SUBJECT_HASH_MD5"));
    	certInfo.setCertSubjectDN(in.getProperty("CERT_SUBJECT_DN"));
    	certInfo.setCertSuspendDate(in.getProperty("CERT_SUSPEND_DATE"));
    	certInfo.setCertRevokeDate(in.getProperty("CERT_REVOKE_DATE"));
    	certInfo.setCertRevokeReason(in.getProperty("CERT_REVOKE_REASON"));
    	certInfo.setCertRenewalDate(in.getProperty("CERT_RENEWAL_DATE"));
    	certInfo.setCertRenewalPrevStrId(in.getProperty("CERT_RENEWAL_PREV_ID"));
    	certInfo.setCertRenewalNextId(in.getProperty("CERT_RENEWAL_NEXT_ID"));
    	certInfo.setCertReqOverrideValidity(in.getProperty("CERT_REQ_OVERRIDE_VALIDITY"));
    	certInfo.setCertReqBuffer(in.getProperty("CERT_REQ_BUF"));
    	certInfo.setCertSignBuf(in.getProperty("CERT_SIGN_BUF"));
    	certInfo.setCertPin(in.getProperty("CERT_PIN"));
    	certInfo.setCertType(in.getProperty("CERT_TYPE"));
    	certInfo.setCertDeliverMode(in.getProperty("CERT_DELIVER_MODE"));
    	certInfo.setCertApproveAdmin1(in.getProperty("CERT_APPROVE_ADMIN1"));
    	certInfo.setCertApproveAdmin2(in.getProperty("CERT_APPROVE_ADMIN2"));
    	certInfo.setCertRenewEmailDeliver(in.getProperty("CERT_RENEWEMAIL_DELIVER"));
    	certInfo.setCertReqPublicKey(in.getProperty("CERT_REQ_PUBLICKEY"));
    	certInfo.setCertReqPublicKeyHashMd5(in.getProperty("CERT_REQ_PUBLICKEY_HASH_MD5"));
    	return certInfo;
    }

    /**
     * 下载CA证书
     * @return 
     * @throws RaServiceUnavailable 
     */
	public DownloadCAResult downloadCA() throws RaServiceUnavailable { 
		// Needs only the account hash; the CA details are copied into the result only when ret is
		// 0.
		DownloadCAResult downloadCAResult = new DownloadCAResult();
		if(accountHash == null){
			downloadCAResult.setReturnCode("A002");
			downloadCAResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return downloadCAResult;
		}
		Properties in = new Properties();
		Properties out = new Properties();
    	in.setProperty("OPERATION", "EEDownloadCA");
    	in.setProperty("TIMEOUT", String.valueOf(timeOut));
    	in.setProperty("ACCOUNT_HASH", accountHash);

		RaConnection raConn = null;
		long ret = 0;
		try{ 
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			downloadCAResult.setReturnCode(ret);
			if(ret == 0){
				setDownloadCAResultCharacter(out, downloadCAResult);
			}
		}catch(IOException e){
			downloadCAResult.setReturnCode(1);
		}finally{
			if(raConn!=null){
				raConn.close();
			}
		}
		log.debug(downloadCAResult.getMessage());
		return downloadCAResult;
	}
    /**
     * 
     * @param in
     * @param downloadCAResult
     */
    private void setDownloadCAResultCharacter(Properties in, DownloadCAResult downloadCAResult){
    	// The CA validity keys are spelled CA_NOT_BEFORE and CA_NOT_AFTER, unlike the
    	// CERT_NOTBEFORE and CERT_NOTAFTER keys used for certificates.
    	downloadCAResult.setCACertBufP7(in.getProperty("CA_CERT_BUF_P7"));
    	downloadCAResult.setCAName(in.getProperty("CA_NAME"));
    	downloadCAResult.setCAOrganization(in.getProperty("CA_ORGANIZATION"));
    	downloadCAResult.setCAOrgUnit(in.getProperty("CA_ORGUNIT"));
    	downloadCAResult.setCASerialNumber(in.getProperty("CA_SERIALNUMBER"));
    	downloadCAResult.setCANotBefore(in.getProperty("CA_NOT_BEFORE"));
    	downloadCAResult.setCANotAfter(in.getProperty("CA_NOT_AFTER"));
    	downloadCAResult.setCAIssuerHashMD5(in.getProperty("CA_ISSUER_HASH_MD5"));
    	downloadCAResult.setCAIssuerDN(in.getProperty("CA_ISSUER_DN"));
    	downloadCAResult.setCASubjectHashMD5(in.getProperty("CA_SUBJECT_HASH_MD5"));
    	downloadCAResult.setCASubjectHashSHA1(in.getProperty("CA_SUBJECT_HASH_SHA1"));
    	downloadCAResult.setCACertBuf(in.getProperty("CA_CERT_BUF"));
    }

    /**
     * 下载CRL
     * @return 
     * @throws RaServiceUnavailable 
     */
	public DownloadCRLResult downloadCRL() throws RaServiceUnavailable { 
		// Same flow as downloadCA, with OPERATION EEDownloadCRL and a different set of reply keys.
		DownloadCRLResult downloadCRLResult = new DownloadCRLResult();
		if(accountHash == null){
			downloadCRLResult.setReturnCode("A002");
			downloadCRLResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return downloadCRLResult;
		}
		Properties in = new Properties();
		Properties out = new Properties();
    	in.setProperty("OPERATION", "EEDownloadCRL");
    	in.setProperty("TIMEOUT", String.valueOf(timeOut));
    	in.setProperty("ACCOUNT_HASH", accountHash);

		RaConnection raConn = null;
		long ret = 0;
		try{ 
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			downloadCRLResult.setReturnCode(ret);
			if(ret == 0){
				setDownloadCRLResultCharacter(out, downloadCRLResult);
			}
		}catch(IOException e){
			downloadCRLResult.setReturnCode(1);
		}finally{
			if(raConn!=null){
				raConn.close();
			}
		}
		log.debug(downloadCRLResult.getMessage());
		return downloadCRLResult;
	}
    /**
     * 
     * @param in
     * @param downloadCRLResult
     */
    private void setDownloadCRLResultCharacter(Properties in, DownloadCRLResult downloadCRLResult){
    	// Copies the CRL body and its metadata as text; absent keys become null.
    	downloadCRLResult.setCRLBuf(in.getProperty("CRL_BUF"));
    	downloadCRLResult.setCAName(in.getProperty("CA_NAME"));
    	downloadCRLResult.setCASerialNumber(in.getProperty("CA_SERIALNUMBER"));
    	downloadCRLResult.setCRLLastUpdate(in.getProperty("CRL_LASTUPDATE"));
    	downloadCRLResult.setCRLNextUpdate(in.getProperty("CRL_NEXTUPDATE"));
    	downloadCRLResult.setCRLVersion(in.getProperty("CRL_VERSION"));
    	downloadCRLResult.setRevokeIDEnd(in.getProperty("REVOKE_ID_END"));
    }
	/**
	 * A single-step query by numeric certificate ID with a template the caller must supply, since
	 * there is no default here. An ID of zero or below returns A002 before any connection is made.
	 */
	public QueryResult queryCertByCertId(int certId, String sqlTemplateFileName) throws RaServiceUnavailable{
		QueryResult queryResult = new QueryResult(); 
		if(accountHash == null){
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return queryResult;
		}
		if(certId <= 0){
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:CERT_ID");
			return queryResult;			
		}
		if(sqlTemplateFileName == null || "".equals(sqlTemplateFileName)){
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:sqlTemplateFileName");
			return queryResult;			
		}

		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("OPERATION", "Query");
    	// The template was checked non-empty above, so this call always stores it.
    	ifNotNullThenAdd(in, "SQL_TEMPLATE_FILENAME", sqlTemplateFileName);
		in.setProperty("CERT_ID", String.valueOf(certId));
    	in.setProperty("ACCOUNT_HASH", accountHash);
		in.setProperty("TIMEOUT", String.valueOf(timeOut));

		RaConnection raConn = null;
		long ret = 0;
		try{
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			queryResult.setReturnCode(ret);
			if(ret == 0){
				setSqlResultCharacter(out, queryResult);	
				String sqlRecordsCount = out.getProperty("SQL_RECORDS_COUNT");
		    	// Same count rule as the serial lookup: a missing or zero SQL_RECORDS_COUNT gives
		    	// a not-found message naming the ID, and a non-numeric one throws
		    	// NumberFormatException.
		    	if(sqlRecordsCount != null && Integer.valueOf(sqlRecordsCount)>0){	
					queryResult.setResult(getCertInfo(out));
			    	queryResult.setTotal(1);
				}else{
					queryResult.setExtMessage("没有找到CERT_ID为"+certId+"的数字证书");
				}
			}
		}catch(IOException e){
			queryResult.setReturnCode(1);
		}finally{
			if(raConn!=null){
				raConn.close();
			}
		}
		log.debug(queryResult.getMessage());
		return queryResult;
	}

}
