package com.obrenor.raapi.implement;

import com.obrenor.raapi.RaConnection;
import com.obrenor.raapi.info.PipeInteger;
import com.obrenor.serviceframe.DataPacket;
import com.obrenor.serviceframe.NVRepository;
import com.obrenor.serviceframe.NameValuePair;
import com.obrenor.util.RegexUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 用于连接ICA服务
 * 
 * 连接串格式：“ica://{host}:{port}[/{properties}]”
 * properties格式：name=value[&name=value]，支持version和characterEncoding
 * 默认值：characterEncoding=无；version=3
 *
 */
public class RaConnectionImpl implements RaConnection {
    private static Log log = LogFactory.getLog(RaConnectionImpl.class);
    private Socket sckClient = null;
    /**
     * Only the URL's "version" property overrides this; 2 also forces version-2 parsing of
     * replies.
     */
    private int version = 3;
    /**
     * Null means values are converted with the platform default charset.
     */
    private String characterEncoding = null;
    
    private String icaHost;
    private int icaPort;
    /**
     * Seconds, and set only from the URL's "timeout" property.
     */
    private int timeOut;
    
    public RaConnectionImpl() throws UnknownHostException, IOException {
    	log.info("使用默认服务配置：raHost=[127.0.0.1], raPort=[5501]");
       sckClient = new Socket("127.0.0.1",5501);
    }
    
    public RaConnectionImpl(String icaUrl) throws UnknownHostException, IOException {
    	
    	// 检查正确性
    	if (!RegexUtils.matches(icaUrl,"^ica://[^:]*:.*")){
			throw new IOException("无效的ICA URL："+icaUrl);
    	}
    	
    	// 解析icaUrl
    	log.info("ICA服务：URL=["+icaUrl+"]");
    	// Parsing must come first, because host, port and timeout are only known afterwards.
    	parseIcaUrl(icaUrl);
    	sckClient = new Socket(icaHost, icaPort);
        // A zero timeout, from an absent property, leaves the socket's default read timeout in
        // place.
        if (timeOut>0) {
         	sckClient.setSoTimeout(timeOut*1000);
        }
    }
    
    public RaConnectionImpl(String raHost, int raPort, int timeOut) throws UnknownHostException, IOException {
    	sckClient = new Socket(raHost,raPort);
        // Applied unconditionally: 30 becomes 30000 ms, and 0 means reads never time out.
        sckClient.setSoTimeout(timeOut*1000);
    }
    

    /*
     * 解析ICA URL
     */
    private void parseIcaUrl(String icaUrl){
    	// 取得ServiceHost
    	icaHost = RegexUtils.exceptMatches(icaUrl, "^ica://|:.*");
    	String icaPortStr = RegexUtils.exceptMatches(icaUrl, "^ica://.*:|/.*");
    	// A non-numeric port throws NumberFormatException.
    	icaPort = Integer.parseInt(icaPortStr);
    	String icaPropertieStr = RegexUtils.exceptMatches(icaUrl, "^ica://.*:[^/]*/?");
		Properties props = new Properties();
		if (icaPropertieStr != null){
	    	String[] icaPropertieSet = icaPropertieStr.split("&");
	    	
	    	for(int i=0;i<icaPropertieSet.length;i++){
	    		String itemStr = icaPropertieSet[i].trim();
	    		int equalPos = itemStr.indexOf("=");
	    		// Items with no '=' or with an empty name are skipped, and the value is everything
	    		// after the first '=', so "a=b=c" maps a to "b=c".
	    		if (equalPos > 0){
	    			props.setProperty(itemStr.substring(0, equalPos),itemStr.substring(equalPos+1));
	    		}
	    	}
		}

		String versionStr = props.getProperty("version");
		if (versionStr != null){
			// A non-numeric version throws NumberFormatException, as does a bad timeout below.
			version = Integer.parseInt(versionStr);
		}
		log.debug("RaApi ServiceFrame版本 = ["+version+"]");
		characterEncoding = props.getProperty("characterEncoding");
		String timeout = props.getProperty("timeout");
		if (timeout != null){
			timeOut = Integer.parseInt(timeout);
		}
    }

    public void close() {
        try {
            sckClient.close();
            log.debug("关闭RaConnection连接");
        } catch (Exception e) {
            // Failures are only printed, so close never throws.
            e.printStackTrace();
        }
    }
    
	public long request(Properties in, Properties out) throws IOException {
	
		DataPacket receiveDataPacket = requestDataPacket(in);
		receiveDataPacket.setVersion(version);
		// For any other status, out is left untouched and the status is simply returned.
		long status = receiveDataPacket.getStatus();
		// -24295也视为正常返回
		if (status == 0 || status == -24295) {				
			NVRepository nvRepo = receiveDataPacket.getNVRepository();
			for (int i = 0; i < nvRepo.size(); i++) {
				NameValuePair nvPair = nvRepo.elementAt(i);
				String name = nvPair.getName();
				String value;
				if (characterEncoding != null){
					value = new String(nvPair.getValue(), characterEncoding);
					log.debug("OUT(" + characterEncoding + "): [" + name + "]=[" + value + "]");
				} else { 
					value = new String(nvPair.getValue());
					log.debug("OUT: [" + name + "]=[" + value + "]");
				}
				// A repeated name overwrites the earlier value in out.
				out.setProperty(nvPair.getName(), value);
			}
		}
		return receiveDataPacket.getStatus();
	}
	
	public long request(Properties in, Collection out, PipeInteger total, Properties sqlOut) throws IOException {
		String nextResultTag = in.getProperty("NEXT_RESULT_TAG");
		String totalTag = in.getProperty("TOTAL_TAG");

		// Both tags are checked before any traffic, so a missing one returns 2 or 3 without using
		// the socket.
		if (nextResultTag == null){
			return 2;
		} else if (totalTag == null){
			return 3;
		}
		
    	DataPacket receiveDataPacket = requestDataPacket(in);
		receiveDataPacket.setVersion(version);
		long status = receiveDataPacket.getStatus();
		if (status != 0) {				// 返回错误时就提前返回，但需要完成NEXT_RESULT_TAG和TOTAL_TAG为空的判断
			return status;
		} else {
			NVRepository nvRepo = receiveDataPacket.getNVRepository();
			Properties result = new Properties();
			for (int i = 0; i < nvRepo.size(); i++) {
				NameValuePair nvPair = nvRepo.elementAt(i);
				String name = nvPair.getName();
				String value;
				if (characterEncoding != null){
					value = new String(nvPair.getValue(), characterEncoding);
					log.debug("OUT(" + characterEncoding + "): " + name + "=" + value);
				} else { 
					value = new String(nvPair.getValue());
					log.debug("OUT: " + name + "=" + value);
				}
				// Each nextResultTag pair starts a new record. For ID=1, NAME=a, TOTAL=2, ID=2,
				// NAME=b, TOTAL=2 (with ID and TOTAL as the tags), out gets two records and total
				// becomes 2.
				if (name.equals(nextResultTag)){
					// 开始新的一组结果
					result = new Properties();
					result.setProperty(nextResultTag, value);
				} else{
					result.setProperty(name, value);
					if (name.equals(totalTag)){
						// A record is appended only when its totalTag pair arrives, and a
						// non-numeric total throws NumberFormatException.
						out.add(result);
						total.setValue(Integer.parseInt(value));
					} else if (name.equals("SQL_RECORDS_COUNT")||name.equals("SQL_RECORDS_INDEX")||name.equals("SQL_SCRIPT_RUNTIME")){
						// These SQL statistics also stay in the current record; sqlOut keeps the
						// last value seen.
						sqlOut.setProperty(name, value);
					}
				}
			}
			return receiveDataPacket.getStatus();
		}
	}
	
	private DataPacket requestDataPacket(Properties in) throws IOException{
		Enumeration names = in.propertyNames();
		DataPacket sendDataPacket = new DataPacket(version);

		for (int i = 0; i < in.size(); i++) {
			String name = (String) names.nextElement();
			String value = in.getProperty(name);
			if (characterEncoding != null){
				// With an encoding set, values are sent as bytes in that charset; otherwise
				// NameValuePair receives the String.
				byte[] valueBuf = value.getBytes(characterEncoding);
				sendDataPacket.getNVRepository().add(new NameValuePair(name, valueBuf));
				log.debug("IN(" + characterEncoding + "): [" + name + "]=[" + new String(valueBuf, characterEncoding) + "]");
			} else {
				sendDataPacket.getNVRepository().add(new NameValuePair(name, value));
				log.debug("IN: [" + name + "]=[" + value + "]");			
			}
		}

		// The request is fully written before the reply is read, and reading blocks up to any
		// socket timeout.
		sendDataPacket.serialize(sckClient.getOutputStream());
		boolean forceV2 = false;
		if (version == 2) {
			forceV2 = true;
		}

		DataPacket receiveDataPacket = DataPacket.getInstance(sckClient.getInputStream(), forceV2);
		
		for(int i=0; i<receiveDataPacket.getNVRepository().size(); i++){
			// Reply values are logged in the platform default charset, whatever characterEncoding
			// is.
			log.debug("RETURN: [" + receiveDataPacket.getNVRepository().elementAt(i).getName() + "]=[" + new String(receiveDataPacket.getNVRepository().elementAt(i).getValue()) +"]");
		}
		return 	receiveDataPacket;
	}
	

}
