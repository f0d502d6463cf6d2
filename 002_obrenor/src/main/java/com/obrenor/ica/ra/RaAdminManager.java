/*
 * Builds key/value requests to an ICA server on behalf of an RA administrator and turns the
 * replies into result objects. Each public operation first checks its arguments. A missing or
 * non-positive value returns a result with code A002 without opening a connection. Otherwise the
 * operation fills an input Properties with an OPERATION name, the admin certificate's identity
 * where needed and the operation's own fields, then sends it over a connection from the base class
 * and closes that connection in a finally block. A zero return code triggers copying of reply
 * fields, an IOException becomes code 1, and IcaUnavailable is left to the caller; approve,
 * reject, revoke, suspend and resume all go through raAdminOperation.
 */
package com.obrenor.ica.ra;

import com.obrenor.cert.Names;
import com.obrenor.cert.X509Certificate;
import com.obrenor.ica.IcaClientBase;
import com.obrenor.ica.IcaConnection;
import com.obrenor.ica.IcaUnavailable;
import com.obrenor.raapi.info.PipeInteger;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.raapi.result.SqlResult;
import com.obrenor.util.CertUtils;
import com.obrenor.util.CipherUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * RA系统操作管理类，封装了RA管理员对ICA的各项操作
 */
public class RaAdminManager extends IcaClientBase
{
	/**
	 * 添加指定的RA服务
	 * @param strICAURL RA服务URL
	 */
	public void addRaService(String strICAURL) {
		// Passes the URL straight to the base class registration; no checking of the URL happens
		// here.
		addIcaService(strICAURL);
	}
	
	/**
	 * Writes the pair only when Value is neither null nor empty, so absent optional fields are
	 * left out of the request rather than sent blank. In that case an existing entry for Key keeps
	 * its old value. For example, an email of "" leaves USER_EMAIL unset.
	 */
	private void ifNotNullThenAdd(Properties properties,String Key,String Value){
		if(Value != null && !"".equals(Value)){
			properties.setProperty(Key, Value);
		}
	}
	
	/**
	 * Writes Value only when Key has no entry yet, so a value placed earlier wins over this one.
	 */
	private void ifNotExistThenAdd(Properties properties,String Key,String Value){
		if(properties.getProperty(Key) == null){
			properties.setProperty(Key, Value);
		}
	}
	
	

	
	/**
	 * 管理员提交用户证书的初始注册，需要用户的初始化数据，用户的证书请求等。成功提交后会返回相关信息。<br>
	 * 
	 * @param raAdminCert RA管理员的证书
	 * @param userInfo 用户信息，须包含用户名（CommonName）、电子邮箱、CERT_REQ_CHALLENGE和证书请求内容
	 * @throws IcaUnavailable 无法连接到服务器时产生异常
	 * @return AdminEnrollResult 结果集对象
	 */
	public AdminEnrollResult raAdminEnrollUser(X509Certificate raAdminCert, UserInfo userInfo)
	throws IcaUnavailable
	{
		// Checks run in the order name, email, challenge, request buffer, and the first missing
		// one ends the call with A002 naming it. The first three reject null or empty strings,
		// while the buffer is rejected only when null.
		AdminEnrollResult enr = new AdminEnrollResult();
		{
			if(userInfo.getUserName() == null || "".equals(userInfo.getUserName())){
				enr.setReturnCode("A002");
				enr.setExtMessage("缺少必要参数:USER_NAME（CommonName）");
				return enr;
			}
			
			if(userInfo.getUserEmail() == null || "".equals(userInfo.getUserEmail())){
				enr.setReturnCode("A002");
				enr.setExtMessage("缺少必要参数:USER_EMAIL");
				return enr;
			}
			
			if(userInfo.getCertReqChallenge() == null || "".equals(userInfo.getCertReqChallenge())){
				enr.setReturnCode("A002");
				enr.setExtMessage("缺少必要参数:CERT_REQ_CHALLENGE");
				return enr;
			}
			
			if(userInfo.getCertReqBuffer() == null){
				enr.setReturnCode("A002");
				enr.setExtMessage("缺少必要参数:CERT_REQ_BUF");
				return enr;
			}

		}
		
		// raIn carries the request and raOut receives the reply; both are created per call, so no
		// request data carries over between calls.
		Properties raIn = new Properties();
		Properties raOut = new Properties();
		
		raIn.setProperty("OPERATION", "AdminEnrollUser");
		// raAdminCert must not be null here, and its serial number must not be null either,
		// because it is lowercased for the second serial field.
		raIn.setProperty("ICA_ADMIN_SUBJECT", raAdminCert.getICASubjectDNString());
		raIn.setProperty("ICA_ADMIN_ISSUER", raAdminCert.getICAIssuerDNString());
		raIn.setProperty("ICA_ADMIN_CERT_SERIALNUMBER", raAdminCert.getICASerialNumber());
		raIn.setProperty("ICA_ADMIN_CERT_SERIALNUMBER_0", raAdminCert.getICASerialNumber().toLowerCase());
		Names raAdminSubjectNames = raAdminCert.getSubjectNames();
		// ACCOUNT_HASH is derived from the admin's subject: the O value and the OU value are
		// concatenated, hashed with CipherUtils.md5 and uppercased. Two admins with the same O and
		// OU therefore send the same hash.
		String raAdminSubjectHash = CipherUtils.md5(raAdminSubjectNames.getItem("O") + raAdminSubjectNames.getItem("OU"));
		String strAccountHash = raAdminSubjectHash.toUpperCase();
		raIn.setProperty("ACCOUNT_HASH", strAccountHash);
		// User fields are added after the admin fields, and none of the keys written by
		// addUserInfoToProperties overlap those set above. The two keys after it mark the request
		// buffer as PKCS10 and the key mode as ENROLL.
		this.addUserInfoToProperties(userInfo, raIn);
		raIn.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");
		// keyMode=ENROLL
		raIn.setProperty("KEYMODE", "ENROLL");
		long returnCode = 0;
		IcaConnection conn = null;
		try {
			conn = getConnection();
			// request fills raOut with the reply and returns the server code. Only code 0 makes
			// the issued-certificate fields worth copying, so on any other code the result carries
			// just the code.
			returnCode = conn.request(raIn, raOut);
			enr.setReturnCode(returnCode);
			if (returnCode == 0) {
				// 可以获得相应的信息
				setPickupResultCharacter(raOut, enr);
			}
		} catch (IOException ex) {
			// An I/O failure during the exchange is reported as return code 1 instead of being
			// thrown. IcaUnavailable from getConnection is not caught and reaches the caller.
			enr.setReturnCode(1L);
		} finally {
			// conn stays null when getConnection throws, so this check avoids closing a connection
			// that was never opened.
			if(conn != null){
				conn.close();
			}
		}
		log.debug(enr.getMessage());
		return enr;
	}
	
	/**
	 * Enrolls a user whose request carries a CERT_KMC_REQ2 value. A null value is replaced with a
	 * fixed marker string, which changes the caller's UserInfo object. All other checks and the
	 * request itself are left to raAdminEnrollUser. An empty value is not replaced, and
	 * addUserInfoToProperties then leaves it out of the request.
	 */
	public AdminEnrollResult raAdminEnrollDoubleUser(X509Certificate raAdminCert,UserInfo userInfo)
	throws IcaUnavailable
	{
		AdminEnrollResult enr = new AdminEnrollResult();
		{
			if(userInfo == null){
				enr.setReturnCode("A002");
				enr.setExtMessage("缺少必要参数:UserInfo");
				return enr;
			}
			
			if(userInfo.getCertKmcReq2() == null)
				userInfo.setCertKmcReq2("kmcReqVersion=20101209");
		}
		return raAdminEnrollUser(raAdminCert,userInfo);
	}

	

	  /**
		 * 管理员登录方法，如果该管理员在ica允许登录则返回正确的认证结果
		 * @param raAdminCert RA管理员的证书
		 * @throws IcaUnavailable 无法连接到服务器时产生异常
		 * @return 登录结果
		 */
		public RaAdminLoginResult raAdminLogin(X509Certificate raAdminCert)
		throws IcaUnavailable
		{
			// Login sends ADMIN_TYPE RA together with the certificate's subject, issuer and serial
			// number. On code 0 it copies the admin, account, feature-switch and SQL paging fields
			// from the reply; any field the server leaves out is set as null.
			RaAdminLoginResult loginResult = new RaAdminLoginResult();
			{
				if(raAdminCert == null){
					loginResult.setReturnCode("A002");
					loginResult.setExtMessage("缺少必要参数:ICA_ADMIN_CERT");
					return loginResult;
				}
			}

			Properties raIn = new Properties();
			Properties raOut = new Properties();
			
			raIn.setProperty("OPERATION", "OnSiteAdminLogin");
			raIn.setProperty("ADMIN_TYPE", "RA");
			raIn.setProperty("ICA_ADMIN_SUBJECT", raAdminCert.getICASubjectDNString());
			raIn.setProperty("ICA_ADMIN_ISSUER", raAdminCert.getICAIssuerDNString());
			raIn.setProperty("ICA_ADMIN_CERT_SERIALNUMBER", raAdminCert.getICASerialNumber());
			raIn.setProperty("ICA_ADMIN_CERT_SERIALNUMBER_0", raAdminCert.getICASerialNumber().toLowerCase());
			long returnCode = 0;
			IcaConnection conn = null;
			try
			{
				conn = getConnection();
				returnCode = conn.request(raIn, raOut);
				loginResult.setReturnCode(returnCode);
				if(returnCode == 0)
				{
					// 管理员信息
					loginResult.setAdminId(raOut.getProperty("ADMIN_ID"));
					loginResult.setAdminCertSerialNumber(raOut.getProperty("ADMIN_CERT_SERIALNUMBER"));
					loginResult.setAdminStatus(raOut.getProperty("ADMIN_STATUS"));
					loginResult.setAdminSecurity(raOut.getProperty("ADMIN_SECURITY"));
					loginResult.setAdminCert(raOut.getProperty("ADMIN_CERT"));
					loginResult.setAdminName(raOut.getProperty("ADMIN_NAME"));
					loginResult.setAdminEmail(raOut.getProperty("ADMIN_EMAIL"));
					loginResult.setAdminFieldName(raOut.getProperty("ADMIN_FIELD_NAME"));
					loginResult.setAdminFieldValue(raOut.getProperty("ADMIN_FIELD_VALUE"));
					// 账户信息
					loginResult.setAccountId(raOut.getProperty("ACCOUNT_ID"));
					loginResult.setAccountHash(raOut.getProperty("ACCOUNT_HASH"));
					loginResult.setParentHash(raOut.getProperty("PARENT_HASH"));
					loginResult.setAccountOrganization(raOut.getProperty("ACCOUNT_ORGANIZATION"));
					loginResult.setAccountOrgUnit(raOut.getProperty("ACCOUNT_ORGUNIT"));
					loginResult.setAccountMinAdmin(raOut.getProperty("ACCOUNT_MIN_ADMIN"));
					loginResult.setAccountCertDeliver(raOut.getProperty("ACCOUNT_CERT_DELIVER"));
					loginResult.setAccountType(raOut.getProperty("ACCOUNT_TYPE"));
					loginResult.setAccountServiceEndDate(raOut.getProperty("ACCOUNT_SERVICE_END_DATE"));
					loginResult.setAccountServiceUrl(raOut.getProperty("ACCOUNT_SERVICE_URL"));
					loginResult.setAccountStatus(raOut.getProperty("ACCOUNT_STATUS"));
					// 功能开关及SQL信息
					loginResult.setFeaturePasscode(raOut.getProperty("FEATURE_PASSCODE"));
					loginResult.setFeatureKMC(raOut.getProperty("FEATURE_KMC"));
					loginResult.setFeatureAutoAdmin(raOut.getProperty("FEATURE_AUTO_ADMIN"));
					loginResult.setSqlRecordsIndex(raOut.getProperty("SQL_RECORDS_INDEX"));
					loginResult.setSqlRecordsCount(raOut.getProperty("SQL_RECORDS_COUNT"));
				}
			}
			catch (IOException e)
			{
				loginResult.setReturnCode(1L);
			}
			finally
			{
				if(conn != null)
					conn.close();
			}
			log.debug(loginResult.getMessage());
			return loginResult;
		}

		
		/**
		 * RA管理员审核通过用户的证书申请
		 * @param raAdminCert RA管理员的证书
		 * @param certId 需要审批通过的证书id编号
		 * @param Override_Validity 大于0时覆盖证书请求的有效期
		 * @throws IcaUnavailable 无法连接到服务器时产生异常
		 * @return 操作结果
		 */
		public AdminOperationResult raAdminApprove(X509Certificate raAdminCert,int certId , int Override_Validity)
		throws IcaUnavailable
		{
			/*
			 * 检查必要参数不为空或不错误
			 */
			if(certId <= 0){
				// A non-positive certId is rejected locally with code A002, and no connection is
				// opened.
				AdminOperationResult operationResult = new AdminOperationResult();
				operationResult.setReturnCode("A002");
				operationResult.setExtMessage("参数不正确:CERT_ID");
				return operationResult;
			}

			Properties properties = new Properties();
			properties.setProperty("CERT_ID", String.valueOf(certId));
			// The override key is sent only for a positive value, so 0 or a negative number leaves
			// CERT_REQ_OVERRIDE_VALIDITY out of the request entirely; 365, for example, is sent as
			// "365".
			if(Override_Validity > 0){
				properties.setProperty("CERT_REQ_OVERRIDE_VALIDITY", String.valueOf(Override_Validity));
			}

			return raAdminOperation(raAdminCert,"AdminApprove", properties);
		}
		
		/**
		 * RA管理员拒绝用户的证书申请
		 * @param raAdminCert RA管理员的证书
		 * @param certId 需要拒绝的证书id编号
		 * @throws IcaUnavailable 无法连接到服务器时产生异常
		 * @return 操作结果
		 */
		public AdminOperationResult raAdminReject(X509Certificate raAdminCert,int certId)
		throws IcaUnavailable
		{
			/*
			 * 检查必要参数不为空或不错误
			 */
			if(certId <= 0){
				AdminOperationResult operationResult = new AdminOperationResult();
				operationResult.setReturnCode("A002");
				operationResult.setExtMessage("参数不正确:CERT_ID");
				return operationResult;
			}

			// Besides the admin identity added by raAdminOperation, a reject carries only CERT_ID.
			Properties properties = new Properties();
			properties.setProperty("CERT_ID", String.valueOf(certId));
			
			return raAdminOperation(raAdminCert,"AdminReject", properties);
		}
		
		/**
		 * RA管理员吊销证书
		 * @param raAdminCert RA管理员的证书
		 * @param certSerialNumber 需要吊销的证书序列号
		 * @param Certrevokereason 吊销原因
		 * @throws IcaUnavailable 无法连接到服务器时产生异常
		 * @return 操作结果
		 */
		public AdminOperationResult raAdminRevoke(X509Certificate raAdminCert,String certSerialNumber ,String Certrevokereason)
		throws IcaUnavailable
		{
			/*
			 * 检查必要参数不为空或不错误
			 */
			if(certSerialNumber == null){
				// Both arguments are checked only for null, so an empty string passes and is sent
				// as is. The serial number is forwarded unchanged, while raAdminSuspend passes it
				// through CertUtils.getICAValidSerialNumber.
				AdminOperationResult operationResult = new AdminOperationResult();
				operationResult.setReturnCode("A002");
				operationResult.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
				return operationResult;
			}
			if(Certrevokereason == null){
				AdminOperationResult operationResult = new AdminOperationResult();
				operationResult.setReturnCode("A002");
				operationResult.setExtMessage("缺少必要参数:CERT_REVOKE_REASON");
				return operationResult;
			}
			Properties properties = new Properties();
			properties.setProperty("CERT_SERIALNUMBER", certSerialNumber);
			properties.setProperty("CERT_REVOKE_REASON", Certrevokereason);
			
			return raAdminOperation(raAdminCert,"AdminRevoke", properties);
		}
		
				
		/**
		 * RA管理员暂停用户证书
		 * @param raAdminCert RA管理员的证书
		 * @param strCertSerialNumber 需要暂停的用户证书序列号
		 * @throws IcaUnavailable 无法连接到服务器时产生异常
		 * @return 操作结果
		 */
		public AdminOperationResult raAdminSuspend(X509Certificate raAdminCert,String strCertSerialNumber)
		throws IcaUnavailable
		{
			/*
			 * 检查必要参数不为空或不错误
			 */
			if(strCertSerialNumber == null){
				AdminOperationResult operationResult = new AdminOperationResult();
				operationResult.setReturnCode("A002");
				operationResult.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
				return operationResult;
			}

			Properties properties = new Properties();
			// The serial number goes through CertUtils.getICAValidSerialNumber before sending;
			// raAdminResume sends its argument as given.
			properties.setProperty("CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(strCertSerialNumber));
			
			return raAdminOperation(raAdminCert,"AdminSuspend", properties);
		}
		
		/**
		 * RA管理员恢复暂停用户的证书
		 * @param raAdminCert RA管理员的证书
		 * @param strCertSerialNumber 需要恢复的用户证书序列号
		 * @throws IcaUnavailable 无法连接到服务器时产生异常
		 * @return 操作结果
		 */
		public AdminOperationResult raAdminResume(X509Certificate raAdminCert,String strCertSerialNumber)
		throws IcaUnavailable
		{
			/*
			 * 检查必要参数不为空或不错误
			 */
			if(strCertSerialNumber == null){
				AdminOperationResult operationResult = new AdminOperationResult();
				operationResult.setReturnCode("A002");
				operationResult.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
				return operationResult;
			}
			Properties properties = new Properties();
			properties.setProperty("CERT_SERIALNUMBER", strCertSerialNumber);
			
			return raAdminOperation(raAdminCert,"AdminResume", properties);
		}
		
		/**
		 * RA管理员操作的通用方法，接收参数properties和操作指令，参数原样附加到请求中
		 * @param raAdminCert RA管理员的证书
		 * @param Operation 操作指令
		 * @param properties 附加的请求参数
		 * @throws IcaUnavailable 无法连接到服务器时产生异常
		 * @return 操作结果
		 */
		public AdminOperationResult raAdminOperation(X509Certificate raAdminCert,String Operation,Properties properties)
		throws IcaUnavailable
		{
			// Approve, reject, revoke, suspend and resume each validate and build their own
			// fields, then call this method. It adds the admin identity and performs the exchange,
			// and only the return code is kept from the reply.
			AdminOperationResult operationResult = new AdminOperationResult();
			{
				if(raAdminCert == null){
					operationResult.setReturnCode("A002");
					operationResult.setExtMessage("缺少必要参数:ICA_ADMIN_CERT");
					return operationResult;
				}
				if(Operation == null){
					operationResult.setReturnCode("A002");
					operationResult.setExtMessage("缺少必要参数:OPERATION");
					return operationResult;
				}
				if(properties == null){
					operationResult.setReturnCode("A002");
					operationResult.setExtMessage("缺少参数集合");
					return operationResult;
				}
			}

			// The reply is read into raOut, but no field of it is copied into the result.
			Properties raIn = new Properties();
			Properties raOut = new Properties();
			
			raIn.setProperty("OPERATION", Operation);
			raIn.setProperty("ICA_ADMIN_SUBJECT", raAdminCert.getICASubjectDNString());
			raIn.setProperty("ICA_ADMIN_ISSUER", raAdminCert.getICAIssuerDNString());
			raIn.setProperty("ICA_ADMIN_CERT_SERIALNUMBER", raAdminCert.getICASerialNumber());
			raIn.setProperty("ICA_ADMIN_CERT_SERIALNUMBER_0", raAdminCert.getICASerialNumber().toLowerCase());
			
			// Copies each entry of properties into raIn, taking the name from the enumeration and
			// the value by getProperty. Because this happens after the fixed fields, a passed key
			// such as OPERATION or ICA_ADMIN_SUBJECT replaces the value set above.
			Enumeration propertiesnum = properties.propertyNames();
			/*
			 * 将附加参数复制到请求中
			 */
			for(int j=0;j<properties.size();j++)
			{  
				String key = (String)propertiesnum.nextElement();
				String value=properties.getProperty(key);
				{  
					raIn.setProperty(key, value);
				}  
			}  
			
			long returnCode = 0;
			IcaConnection conn = null;
			try
			{
				conn = getConnection();
				returnCode = conn.request(raIn, raOut);
				// Callers learn only the code and its message; the reply's fields are dropped.
				operationResult.setReturnCode(returnCode);
			}
			catch (IOException e)
			{
				operationResult.setReturnCode(1L);
			}
			finally
			{
				if(conn != null)
					conn.close();
			}
			log.debug(operationResult.getMessage());
			return operationResult;
		}
		
		
		
		// 查询用户的passcode信息，结果中"result"表示查询是否成功
		public Map raQueryPassCode(String UserName,String UserEmail,String SQLTemplateFile)
		throws IcaUnavailable
		{
			// The QueryResult here only records the code for the debug log; callers receive the
			// map instead.
			QueryResult queryResult = new QueryResult();
			Properties raIn = new Properties();
			Properties raOut = new Properties();
			
			// No argument is checked first, and Properties rejects null values, so a null name,
			// email or template name makes setProperty throw NullPointerException. The query asks
			// for records from index 0 with SQL_RECORDS_ALL set.
			raIn.setProperty("OPERATION", "Query");
			raIn.setProperty("USER_NAME", UserName);
			raIn.setProperty("USER_EMAIL", UserEmail);
			raIn.setProperty("SQL_TEMPLATE_FILENAME", SQLTemplateFile);
			//query the first record
			raIn.setProperty("SQL_RECORDS_INDEX", "0");
			raIn.setProperty("SQL_RECORDS_ALL", "YES");
			
			IcaConnection conn = null;
			Map<String,String> map = new HashMap<String,String>();
			// "result" starts as "true" and is switched to "false" on a non-zero code or an I/O
			// error. Callers must check it first: the PASSCODE entries are absent on failure, and
			// on success they may map to null when the reply lacks them.
			map.put("result", "true");
			long returnCode = 0;
			try
			{
				conn = getConnection();
				returnCode = conn.request(raIn, raOut);
				queryResult.setReturnCode(returnCode);
				if(returnCode == 0)
				{
					//可以获得相应的信息
					setSqlResultCharacter(raOut, queryResult);
					map.put("PASSCODE", raOut.getProperty("PASSCODE"));
					map.put("PASSCODE_STATUS", raOut.getProperty("PASSCODE_STATUS"));
					map.put("PASSCODE_ID", raOut.getProperty("PASSCODE_ID"));
				}
				else{
					map.put("result", "false");
				}
			}
			catch (IOException e)
			{
				map.put("result", "false");
				// Returning here still runs the finally block, so the connection is closed; only
				// the debug log is skipped on this path.
				return map;
			}
			finally
			{
				if(conn != null)
					conn.close();
			}
			log.debug(queryResult.getMessage());
			return map;
		}
		
		
		/*查询一个指定的证书信息，该系统要求使用数据库模板进行查询*/
		/*可通过正确数据模板填补你想获得的数据，请保证好数据的正确性和可用性*/
		public QueryResult raQueryCert(int accountID,int adminID,int userID,int certID,String SQLTemplateFileName)
		throws IcaUnavailable
		{
			{
				// This queryResult only reports validation failures. The four IDs must each be
				// positive and the template name non-null, checked in that order.
				QueryResult queryResult = new QueryResult();
				if(accountID <= 0){
					queryResult.setReturnCode("A002");
					queryResult.setExtMessage("参数不正确:ACCOUNT_ID");
					return queryResult;
				}
				if(adminID <= 0){
					queryResult.setReturnCode("A002");
					queryResult.setExtMessage("参数不正确:ADMIN_ID");
					return queryResult;
				}
				if(userID <= 0){
					queryResult.setReturnCode("A002");
					queryResult.setExtMessage("参数不正确:USER_ID");
					return queryResult;
				}
				if(certID <= 0){
					queryResult.setReturnCode("A002");
					queryResult.setExtMessage("参数不正确:CERT_ID");
					return queryResult;
				}
				
				if(SQLTemplateFileName == null){
					queryResult.setReturnCode("A002");
					queryResult.setExtMessage("缺少必要参数:SQL_TEMPLATE_FILENAME");
					return queryResult;
				}
			}
			
			QueryResult queryResult = new QueryResult();
			Properties raIn = new Properties();
			Properties raOut = new Properties();
			// 公共部分
			
			raIn.setProperty("OPERATION", "Query");
			raIn.setProperty("ACCOUNT_ID", String.valueOf(accountID));
			raIn.setProperty("ADMIN_ID", String.valueOf(adminID));
			raIn.setProperty("USER_ID", String.valueOf(userID));
			raIn.setProperty("CERT_ID", String.valueOf(certID));
			
			// 用户证书信息查询
			raIn.setProperty("SQL_TEMPLATE_FILENAME", SQLTemplateFileName);
			raIn.setProperty("SQL_RECORDS_INDEX", "0");
			raIn.setProperty("SQL_RECORDS_ALL", "YES");
			long returnCode = 0;
			IcaConnection conn = null;
			try
			{
				conn = getConnection();
				returnCode = conn.request(raIn, raOut);
				queryResult.setReturnCode(returnCode);
				if(returnCode == 0)
				{
					//获取服务器端处理SQL的返回
					setSqlResultCharacter(raOut, queryResult);
					// Only a count above zero fills the result. raOut is a single flat Properties,
					// so getCertInfo maps one record and the total is set to 1 whatever count is
					// reported. A count of "3" still gives total 1, while "0" or a missing count
					// leaves the result unset.
					String strSqlRecordsCount = raOut.getProperty("SQL_RECORDS_COUNT");
					if(strSqlRecordsCount != null && Integer.valueOf(strSqlRecordsCount).intValue() > 0)
					{
						queryResult.setResult(getCertInfo(raOut));
						queryResult.setTotal(1);
					}
				}
			}
			catch (IOException e)
			{
				queryResult.setReturnCode(1L);
			}
			finally
			{
				if(conn != null)
					conn.close();
			}
			log.debug(queryResult.getMessage());
			return queryResult;
		}

		/*
		 * 该方法查询指定的一群证书，该系统要求使用数据库模板进行查询
		 * 可通过正确数据模板填补你想获得的数据，请保证好数据的正确性和可用性
		 */
		public QueryResult raQueryCerts(int accountID,int adminID,UserInfo queryCertInfo,int pageIndex,int pageSize,String SQLTemplateFileName,String NextResultTag,String TotalTag)
		throws IcaUnavailable
		{
			/*
			 * 检查必要参数不为空或不错误
			 */
			{
				// Checks run in the order shown, and pageIndex, pageSize and queryCertInfo are not
				// checked here.
				QueryResult queryResult = new QueryResult();
				if(accountID <= 0){
					queryResult.setReturnCode("A002");
					queryResult.setExtMessage("参数不正确:ACCOUNT_ID");
					return queryResult;
				}
				if(adminID <= 0){
					queryResult.setReturnCode("A002");
					queryResult.setExtMessage("参数不正确:ADMIN_ID");
					return queryResult;
				}
				if(SQLTemplateFileName == null){
					queryResult.setReturnCode("A002");
					queryResult.setExtMessage("缺少必要参数:SQL_TEMPLATE_FILENAME");
					return queryResult;
				}
				if(NextResultTag == null){
					queryResult.setReturnCode("A002");
					queryResult.setExtMessage("缺少必要参数:NEXT_RESULT_TAG");
					return queryResult;
				}
				
				if(TotalTag == null){
					queryResult.setReturnCode("A002");
					queryResult.setExtMessage("缺少必要参数:USER_TOTAL");
					return queryResult;
				}
			}

			// This query uses the paged request form: the input is one Properties, while replies
			// arrive as a Vector holding one Properties per record.
			Properties properties_in = new Properties();
			Vector raOut = new Vector();
			QueryResult queryResult = new QueryResult();
			// 账户信息
			properties_in.setProperty("ACCOUNT_ID", String.valueOf(accountID));
			// 管理员信息，必须是属于同一个账户
			properties_in.setProperty("ADMIN_ID", String.valueOf(adminID));
			// 设置结果集合
			properties_in.setProperty("NEXT_RESULT_TAG", NextResultTag); // 结果集:内部指代Properties的列表名称
			// NEXT_RESULT_TAG and TOTAL_TAG are passed to the server exactly as given.
			properties_in.setProperty("TOTAL_TAG", TotalTag); // 结果集:存放在Attributes集合中的总条数
			

			// ------------------------------
			// 分页参数
			if (pageIndex <= 0)
				pageIndex = 1;
			int index = (pageIndex - 1) * pageSize;
			// ------------------------------
			properties_in.put("SQL_CONTINUE", "YES");
			properties_in.put("SQL_RECORDS_INDEX", String.valueOf(index));
			properties_in.put("SQL_WANTTOGET_RECORDS", String.valueOf(pageSize));
			// A null template name was already rejected above, but an empty one passes validation
			// and is then left out here.
			ifNotNullThenAdd(properties_in,"SQL_TEMPLATE_FILENAME",SQLTemplateFileName);
			// queryCertInfo must be non-null, and its non-empty fields become filters. A non-empty
			// account id in it overwrites the ACCOUNT_ID set from accountID above. OPERATION is
			// set last, but none of the user keys share that name.
			addUserInfoToProperties(queryCertInfo,properties_in);
			properties_in.setProperty("OPERATION", "Query"); 
			//利用数据库模板进行数据的有效提取
			
			long returnCode = 0;
			IcaConnection conn = null;
			try
			{
				conn = getConnection();
				PipeInteger dataCount = new PipeInteger();
				Properties PipeProperties = new Properties();
				//真正执行查询操作的服务器端方法
				returnCode = conn.request(properties_in, raOut, dataCount, PipeProperties);
				queryResult.setReturnCode(returnCode);
				if(returnCode == 0)
				{
					//获取服务器端处理SQL的返回
					setSqlResultCharacter(PipeProperties, queryResult);
					//逐条提取证书信息
					Vector certInfos = new Vector();
					// Each record in raOut becomes a CertInfo, kept in the same order as returned.
					for (int noCert = 0; noCert < raOut.size(); noCert++)
					{
						Properties result = (Properties) raOut.elementAt(noCert);
						CertInfo certInfo = getCertInfo(result);
						certInfos.add(certInfo);
					}
					queryResult.setPageSize(pageSize);
					// The total comes from dataCount, not from raOut.size(), so it counts matches
					// across all pages. For example, 45 matches with a page size of 20 give a
					// total of 45, while results holds only this page's records.
					queryResult.setTotal(dataCount.getValue());
					log.debug("满足条件的记录一共有[" + dataCount.getValue() + "]条");
					queryResult.setResults(certInfos);
				}
			}
			catch (IOException e)
			{
				queryResult.setReturnCode(1L);
			}
			finally
			{
				if(conn != null)
					conn.close();
			}
			log.debug(queryResult.getMessage());
			return queryResult;
		}
		
		/*
		 * 将用户信息中的非空字段写入请求参数
		 */
		private void addUserInfoToProperties(UserInfo userInfo,Properties out) {
			// Every value goes through ifNotNullThenAdd, so null or empty fields are omitted. The
			// serial number is first passed through CertUtils.getICAValidSerialNumber. userInfo
			// must be non-null.
			ifNotNullThenAdd(out, "USER_ID",userInfo.getUserIdString());
			ifNotNullThenAdd(out, "ACCOUNT_ID",userInfo.getAccountIdString());
			ifNotNullThenAdd(out, "USER_ID_RANDOM",userInfo.getUserIdRandom());
			ifNotNullThenAdd(out, "USER_NAME",userInfo.getUserName());
			ifNotNullThenAdd(out, "USER_SURNAME",userInfo.getUserSurName());
			ifNotNullThenAdd(out, "CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(userInfo.getUserSerialNumber()));
			ifNotNullThenAdd(out, "USER_EMAIL",userInfo.getUserEmail());
			ifNotNullThenAdd(out, "USER_ORGANIZATION",userInfo.getUserOrganization());
			ifNotNullThenAdd(out, "USER_ORGUNIT",userInfo.getUserOrgUnit());
			ifNotNullThenAdd(out, "USER_COUNTRY",userInfo.getUserCountry());
			ifNotNullThenAdd(out, "USER_STATE",userInfo.getUserState());
			ifNotNullThenAdd(out, "USER_LOCALITY",userInfo.getUserLocality());
			ifNotNullThenAdd(out, "USER_STREET",userInfo.getUserStreet());
			ifNotNullThenAdd(out, "USER_DNS",userInfo.getUserDns());
			ifNotNullThenAdd(out, "USER_IP",userInfo.getUserIp());
			ifNotNullThenAdd(out, "USER_TITLE",userInfo.getUserTitle());
			ifNotNullThenAdd(out, "USER_DESCRIPTION",userInfo.getUserDescription());
			ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD1",userInfo.getUserAdditionalField1());
			ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD2",userInfo.getUserAdditionalField2());
			ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD3",userInfo.getUserAdditionalField3());
			ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD4",userInfo.getUserAdditionalField4());
			ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD5",userInfo.getUserAdditionalField5());
			ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD6",userInfo.getUserAdditionalField6());
			ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD7",userInfo.getUserAdditionalField7());
			ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD8",userInfo.getUserAdditionalField8());
			ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD9",userInfo.getUserAdditionalField9());
			ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD10",userInfo.getUserAdditionalField10());
			ifNotNullThenAdd(out, "CERT_STATUS",userInfo.getCertStatus());
			ifNotNullThenAdd(out, "CERT_NOTBEFORE",userInfo.getCertNotBefore());
			ifNotNullThenAdd(out, "CERT_NOTAFTER",userInfo.getCertNotAfter());
			ifNotNullThenAdd(out, "CERT_KMC_REQ2",userInfo.getCertKmcReq2());
			ifNotNullThenAdd(out, "CERT_REQ_OVERRIDE_VALIDITY",userInfo.getCertReqOverrideValidity());
			ifNotNullThenAdd(out, "CERT_REQ_BUF",userInfo.getCertReqBuffer());
			ifNotNullThenAdd(out, "CERT_REQ_CHALLENGE",userInfo.getCertReqChallenge());
			ifNotNullThenAdd(out, "CERT_REQ_COMMENT",userInfo.getCertReqComment());
		}
		
		/**
		 * Copies the three SQL summary fields from the reply; any missing key leaves null in the
		 * result.
		 */
		private void setSqlResultCharacter(Properties in ,SqlResult out) {
			out.setSqlRecordsCount(in.getProperty("SQL_RECORDS_COUNT"));
			out.setSqlRecordsIndex(in.getProperty("SQL_RECORDS_INDEX"));
			out.setSqlScriptRuntime(in.getProperty("SQL_SCRIPT_RUNTIME"));
		}

		
		/**
		 * Maps one reply record's keys onto a new CertInfo; any key missing from the record gives
		 * null for that field.
		 */
		private CertInfo getCertInfo(Properties in) {

			CertInfo certInfo = new CertInfo();
			// Access Code部分信息
			certInfo.setPasscode(in.getProperty("PASSCODE"));
			certInfo.setPassCodeId(in.getProperty("PASSCODE_ID"));
			certInfo.setStatus(in.getProperty("PASSCODE_STATUS"));
			// 用户信息部分
			certInfo.setUserStrId(in.getProperty("USER_ID"));
			certInfo.setAccountStrId(in.getProperty("ACCOUNT_ID"));
			certInfo.setUserIdRandom(in.getProperty("USER_ID_RANDOM"));
			certInfo.setUserName(in.getProperty("USER_NAME"));
			// A NAME key, when present, overrides USER_NAME; otherwise the USER_NAME value is
			// kept, because getProperty returns the default passed in. EMAIL and STATUS below
			// follow the same rule.
			certInfo.setUserName(in.getProperty("NAME", certInfo.getUserName()));
			certInfo.setUserSurName(in.getProperty("USER_SURNAME"));
			certInfo.setUserSerialNumber(in.getProperty("USER_SERIALNUMBER"));
			certInfo.setUserEmail(in.getProperty("USER_EMAIL"));
			certInfo.setUserEmail(in.getProperty("EMAIL", certInfo.getUserEmail()));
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
			// 证书信息部分
			certInfo.setCertStrId(in.getProperty("CERT_ID"));
			certInfo.setCertIdRandom(in.getProperty("CERT_ID_RANDOM"));
			certInfo.setCertStatus(in.getProperty("CERT_STATUS"));
			certInfo.setCertStatus(in.getProperty("STATUS", certInfo.getCertStatus()));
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

			// 检查证书是否过期：按本地时间判断有效期，状态为VALID但不在有效期内的标记为OVERDUE
			{
				// This check must run after the status and both dates are set above. It changes
				// only a status of exactly VALID, and only when both dates are non-null, comparing
				// them with the local clock. VALID with a notAfter in the past becomes OVERDUE,
				// while REVOKED stays REVOKED.
				Date certNotBefore = certInfo.getCertNotBeforeDate();
				Date certNotAfter = certInfo.getCertNotAfterDate();
				
				if(certNotBefore != null && certNotAfter != null)
				{
					Date now = new Date();
					if((now.before(certNotBefore) || now.after(certNotAfter)) && "VALID".equals(certInfo.getCertStatus()))
						certInfo.setCertStatus("OVERDUE");
				}
			}
			
			// The fields from here on do not affect the status check above.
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
		 * Copies the issued-certificate fields of a successful enrollment reply, including
		 * CERT_KMC_REQ2 and the three CERT_KMC_REP values; keys absent from the reply are set as
		 * null.
		 */
		private void setPickupResultCharacter(Properties in ,AdminEnrollResult pickupResult) {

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
			return;
		}
		
		}
