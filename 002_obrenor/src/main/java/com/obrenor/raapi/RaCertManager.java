package com.obrenor.raapi;

import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.RenewInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.DownloadCAResult;
import com.obrenor.raapi.result.DownloadCRLResult;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.raapi.result.RevokeResult;
import com.obrenor.raapi.result.SuspendResult;
import com.obrenor.raapi.result.UnSuspendResult;

/**
 * Methods are grouped as RA service setup, account credentials, connection control, certificate
 * operations and helpers. Every certificate operation returns a result object and declares
 * RaServiceUnavailable as its only checked exception.
 */
public interface RaCertManager{
	
//    -----------------------------------配置RA服务相关方法--------------------------------------	
	
    /**
     * 添加一个RA服务地址
     * @param host
     * @param port
     */
    void addRaService(String host, int port);
    
    /**
     * 按URL添加一个RA服务
     * @param raServiceUrl RA服务URL
     */
    void addRaService(String raServiceUrl);
    
    
    
//    -----------------------------------账户验证方法--------------------------------------

    /**
     * 设置账户凭证
     * @param accountHash  账户凭证
     */
    void setAccountHash(String accountHash);
    
    /**
     * 设置账户
     * @param accountId  账户
     * @param accountSecret 密码
     */
    void setAccountHash(String accountId, String accountSecret);

    
    
//    -----------------------------------内部连接控制方法--------------------------------------
    
    /**
     * 获得一个RA连接
     * @param timeOut 超时时间
     * @return
     * @throws RaServiceUnavailable
     */
    RaConnection getRaConnection(int timeOut) throws RaServiceUnavailable;

    
    
//    -----------------------------------证书常用操作方法--------------------------------------

    /**
     * 生成离线证书，返回结果中附带PFX内容
     * @param userInfo 证书持有人信息
     * @return
     * @throws RaServiceUnavailable
     */
	OperationResult enrollPfx(UserInfo userInfo) throws RaServiceUnavailable;

	/**
	 * 生成在线证书
	 * @param userInfo 证书持有人信息
	 * @return
	 * @throws RaServiceUnavailable
	 */
	OperationResult enrollCert(UserInfo userInfo) throws RaServiceUnavailable;

	/**
	 * 接收证书
	 * @param certPin  待接收证书的PIN码
	 * @return
	 * @throws RaServiceUnavailable
	 */
	PickupResult pickupCert(String certPin) throws RaServiceUnavailable;

	/**
	 * 更新指定证书
	 * @param renewInfo 证书更新信息
	 * @return
	 * @throws RaServiceUnavailable
	 */
	OperationResult renewCert(RenewInfo renewInfo) throws RaServiceUnavailable;

	/**
	 * 吊销指定证书
	 * @param serialNumber 证书序列号
	 * @param revokePwd 吊销口令
	 * @param revokeReason 吊销原因
	 * @return
	 * @throws RaServiceUnavailable
	 */
	RevokeResult revokeCert(String serialNumber, String revokePwd,
			String revokeReason) throws RaServiceUnavailable;
	
	/**
	 * 冻结证书
	 * @param serialNumber 证书序列号
	 * @return
	 * @throws RaServiceUnavailable
	 */
	SuspendResult suspendCert(String serialNumber) throws RaServiceUnavailable;


	/**
	 * 解冻冻结的证书
	 * @param serialNumber 证书序列号
	 * @return
	 * @throws RaServiceUnavailable
	 */
	UnSuspendResult unsuspendCert(String serialNumber) throws RaServiceUnavailable;
	
	/**
	 * 按序列号查询指定证书
	 * @param certSerialNumber 证书序列号
	 * @param sqlTemplateFileName SQL模板文件名
	 * @return
	 * @throws RaServiceUnavailable
	 */
	QueryResult queryCertBySerialNumber(String certSerialNumber, String sqlTemplateFileName) throws RaServiceUnavailable;


	/**
	 * 按证书ID查询指定证书
	 * @param certId 证书ID
	 * @param sqlTemplateFileName SQL模板文件名
	 * @return
	 * @throws RaServiceUnavailable
	 */
	QueryResult queryCertByCertId(int certId, String sqlTemplateFileName) throws RaServiceUnavailable;

	/**
	 * 根据多种条件查询证书列表
	 * @param queryInfo 查询条件
	 * @param pageIndex 第几页
	 * @param pageSize 每页记录数
	 * @param sqlTemplateFileName SQL模板文件名
	 * @param nextResultTag 翻页字段
	 * @param totalTag 总数字段
	 * @return
	 * @throws RaServiceUnavailable
	 */
	QueryResult queryCerts(UserInfo queryInfo, int pageIndex, int pageSize, String sqlTemplateFileName, String nextResultTag, String totalTag) throws RaServiceUnavailable;

	
//    -----------------------------------证书辅助方法--------------------------------------

	
    /**
     * 设置默认超时时间
     * @param timeOut 默认超时时间
     */
    void setTimeOut(int timeOut);
    

	
	/**
	 * These take no certificate selector. The pickupCert below overloads the single-PIN variant
	 * with a challenge and a certificate request.
	 */
	DownloadCAResult downloadCA() throws RaServiceUnavailable;
	DownloadCRLResult downloadCRL() throws RaServiceUnavailable;

	/**
	 * 接收证书
	 * @param certPin 证书PIN码
	 * @param certReqChallenge 证书申请口令
	 * @param certReqBuf 证书申请（PKCS#10）
	 * @return
	 * @throws RaServiceUnavailable
	 */
	PickupResult pickupCert(String certPin, String certReqChallenge, String certReqBuf) throws RaServiceUnavailable;

    
   
}
