/*
 * Talks to one ICA service over a single socket, sending name-value pairs in a DataPacket and
 * reading one DataPacket back. The URL constructor parses host, port and &-separated options into
 * fields that later calls use: version picks the packet format, characterEncoding converts strings
 * to and from bytes, and timeout sets the read timeout. The two Map-based requests share
 * requestDataPacket, while the LinkedHashMap request carries raw byte arrays.
 */
package com.obrenor.ica;

import com.obrenor.raapi.info.PipeInteger;
import com.obrenor.serviceframe.DataPacket;
import com.obrenor.serviceframe.NVRepository;
import com.obrenor.serviceframe.NameValuePair;
import com.obrenor.util.RegexUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IcaConnectionImpl implements IcaConnection
{
    private String icaHost;

    private int icaPort;

    private int timeOut;

    private int version = 0;

    private String characterEncoding;

    private static Log log = LogFactory.getLog(IcaConnectionImpl.class);

    private Socket sckClient = null;

    /**
     * Connects without parsing a URL, so version stays 0, no characterEncoding applies and no read
     * timeout is set.
     */
    public IcaConnectionImpl(String icaHost, int icaPort)
	    throws UnknownHostException, IOException
    {
	log.info("连接ICA服务：Host=[" + icaHost + "], raPort=[" + icaPort + "]");
	sckClient = new Socket(icaHost, icaPort);
    }

    public IcaConnectionImpl(String icaUrl) throws UnknownHostException,
	    IOException
    {
	// 检查URL描述的合法性
	if (!RegexUtils.matches(icaUrl, "^ica://[^:]*:.*"))
	{
	    throw new IOException("无效的ICA URL：" + icaUrl);
	}
	log.info("ICA服务：URL=[" + icaUrl + "]");
	// 解析URL描述
	parseIcaUrl(icaUrl);
	// 连接ICA服务
	sckClient = new Socket(icaHost, icaPort);
	// An absent or zero timeout leaves the socket's read timeout unset; timeout=30 becomes
	// setSoTimeout(30000).
	if (timeOut > 0)
	{
	    sckClient.setSoTimeout(timeOut * 1000);
	}
    }

    private void parseIcaUrl(String icaUrl)
    {
	// 解析IP或主机名
	icaHost = RegexUtils.exceptMatches(icaUrl, "^ica://|:.*");
	// 解析服务监听端口
	String icaPortStr = RegexUtils.exceptMatches(icaUrl, "^ica://.*:|/.*");
	// Integer.parseInt throws NumberFormatException for a non-numeric port, version or timeout, so
	// the constructor fails before any socket is opened.
	icaPort = Integer.parseInt(icaPortStr);
	// 解析ICA参数描述
	String icaPropertieStr = RegexUtils.exceptMatches(icaUrl,
		"^ica://.*:[^/]*/?");
	Properties p = new Properties();
	if (icaPropertieStr != null)
	{
	    // 按&拆分参数
	    String[] icaPropertieSet = icaPropertieStr.split("&");
	    // Each item is trimmed and split at its first '='; items with no '=' or starting with it
	    // are skipped, and a repeated key keeps its last value.
	    for (int i = 0; i < icaPropertieSet.length; i++)
	    {
		// 取出 propertieSet 中的每一项
		String itemStr = icaPropertieSet[i].trim();
		// 定位=的位置
		int equalPos = itemStr.indexOf("=");
		if (equalPos > 0)
		{
		    // 将 propertieSet 中的每一项放入 p 中
		    p.setProperty(itemStr.substring(0, equalPos), itemStr
			    .substring(equalPos + 1));
		}
	    }
	}
	// 取出版本号
	String versionStr = p.getProperty("version");
	if (versionStr != null)
	{
	    version = Integer.parseInt(versionStr);
	}
	log.debug("IcaApi ServiceFrame版本 = [" + version + "]");
	// 字符编码
	characterEncoding = p.getProperty("characterEncoding");
	// 读超时时间，单位：秒
	String timeout = p.getProperty("timeout");
	if (timeout != null)
	{
	    timeOut = Integer.parseInt(timeout);
	}

    }

    public void close()
    {
	try
	{
	    sckClient.close();
	    log.debug("关闭IcaConnection连接");
	}
	catch (Exception e)
	{
	    // Errors on close are printed rather than thrown to the caller.
	    e.printStackTrace();
	}

    }

    public long request(Map in, Map out) throws IOException
    {
	DataPacket receiveDataPacket = requestDataPacket(in);

	long status = receiveDataPacket.getStatus();
	// A non-zero status is returned before out is touched, so out gains nothing from a failed
	// reply.
	if (status != 0)
	{
	    return status;
	}

	NVRepository nvRepo = receiveDataPacket.getNVRepository();
	for (int i = 0; i < nvRepo.size(); i++)
	{
	    NameValuePair nvPair = nvRepo.elementAt(i);
	    String name = nvPair.getName();
	    String value;
	    // Without characterEncoding the bytes are decoded with the platform default charset; a
	    // repeated name overwrites the earlier value in out.
	    if (characterEncoding != null)
	    {
		value = new String(nvPair.getValue(), characterEncoding);
		log.debug("OUT(" + characterEncoding + "): [" + name + "]=["
			+ value + "]");
	    }
	    else
	    {
		value = new String(nvPair.getValue());
		log.debug("OUT: [" + name + "]=[" + value + "]");
	    }
	    out.put(name, value);
	}
	return receiveDataPacket.getStatus();

    }

    public long request(Map in, Collection out, PipeInteger total, Map sqlOut)
	    throws IOException
    {
	String nextResultTag = (String) in.get("NEXT_RESULT_TAG");
	String totalTag = (String) in.get("TOTAL_TAG");
	// Both tags are checked before anything is sent: a missing NEXT_RESULT_TAG returns 2 and a
	// missing TOTAL_TAG returns 3. The tags are also sent to the service with the rest of in.
	if (nextResultTag == null)
	{
	    return 2L;
	}
	if (totalTag == null)
	{
	    return 3L;
	}

	DataPacket receiveDataPacket = requestDataPacket(in);

	long status = receiveDataPacket.getStatus();
	if (status != 0)
	{
	    return status;
	}

	NVRepository nvRepo = receiveDataPacket.getNVRepository();
	Properties result = new Properties();
	for (int i = 0; i < nvRepo.size(); i++)
	{
	    NameValuePair nvPair = nvRepo.elementAt(i);
	    String name = nvPair.getName();
	    String value;
	    if (characterEncoding != null)
	    {
		value = new String(nvPair.getValue(), characterEncoding);
		log.debug("OUT(" + characterEncoding + "): [" + name + "]=["
			+ value + "]");
	    }
	    else
	    {
		value = new String(nvPair.getValue());
		log.debug("OUT: [" + name + "]=[" + value + "]");
	    }
	    // Each occurrence of the next-result name starts a fresh record, and other pairs join the
	    // current one; SQL_ fields also go to sqlOut, where the last value wins. The record is
	    // added to out when the total name arrives, and total takes that value, so NEXT=a, X=1,
	    // TOTAL=5 gives one record {NEXT=a, X=1, TOTAL=5} and total 5. Pairs after that still land
	    // in the record already added.
	    if (name.equals(nextResultTag))
	    {
		result = new Properties();
		result.setProperty(nextResultTag, value);
	    }
	    else
	    {
		result.setProperty(name, value);
		if (name.equals(totalTag))
		{
		    out.add(result);
		    total.setValue(Integer.parseInt(value));
		}
		else if (name.equals("SQL_RECORDS_COUNT")
			|| name.equals("SQL_RECORDS_INDEX")
			|| name.equals("SQL_SCRIPT_RUNTIME"))
		{
		    sqlOut.put(name, value);
		}
	    }
	}
	return receiveDataPacket.getStatus();
    }

    /**
     * Values are cast to String, and when characterEncoding is set they are encoded to bytes in
     * that charset. The whole packet is written before the response is read from the same socket,
     * so each call is one full exchange.
     */
    private DataPacket requestDataPacket(Map in) throws IOException
    {
	Set entrySet = in.entrySet();
	Iterator it = entrySet.iterator();

	DataPacket sendDataPacket = new DataPacket(version);
	while (it.hasNext())
	{
	    Map.Entry entry = (Map.Entry) it.next();
	    String name = (String) entry.getKey();
	    String value = (String) entry.getValue();
	    if (characterEncoding != null)
	    {
		byte[] valueBuf = value.getBytes(characterEncoding);
		sendDataPacket.getNVRepository().add(
			new NameValuePair(name, valueBuf));
		log.debug("IN(" + characterEncoding + "): [" + name + "]=["
			+ new String(valueBuf, characterEncoding) + "]");
	    }
	    else
	    {
		sendDataPacket.getNVRepository().add(
			new NameValuePair(name, value));
		log.debug("IN: [" + name + "]=[" + value + "]");
	    }
	}

	sendDataPacket.serialize(sckClient.getOutputStream());

	/**
	 * 配置为V2版本时，强制按V2数据格式解析响应
	 */
	boolean forceV2 = false;
	if (this.version == 2)
	{
	    forceV2 = true;
	}

	DataPacket receiveDataPacket = DataPacket.getInstance(sckClient
		.getInputStream(), forceV2);
	return receiveDataPacket;
    }

    /**
     * A LinkedHashMap argument selects this overload over request(Map, Map). Its values must be
     * byte arrays, which are sent in insertion order and returned without conversion;
     * characterEncoding is ignored.
     */
    public long request(LinkedHashMap in, LinkedHashMap out) throws IOException
    {
	Iterator itEntry = in.entrySet().iterator();

	DataPacket sendDataPacket = new DataPacket(version);
	while (itEntry.hasNext())
	{
	    Map.Entry entry = (Map.Entry) itEntry.next();
	    String name = (String) entry.getKey();
	    byte[] value = (byte[]) entry.getValue();
	    sendDataPacket.getNVRepository().add(new NameValuePair(name, value));
	    log.debug("IN: [" + name + "]=[binarydata:" + value.length + "]");
	}

	sendDataPacket.serialize(sckClient.getOutputStream());

	/**
	 * 配置为V2版本时，强制按V2数据格式解析响应
	 */
	boolean forceV2 = false;
	if (this.version == 2)
	{
	    forceV2 = true;
	}
	DataPacket receiveDataPacket = DataPacket.getInstance(sckClient
		.getInputStream(), forceV2);

	long status = receiveDataPacket.getStatus();
	if (status != 0)
	{
	    return status;
	}

	NVRepository nvRepo = receiveDataPacket.getNVRepository();
	for (int i = 0; i < nvRepo.size(); i++)
	{
	    NameValuePair nvPair = nvRepo.elementAt(i);
	    String name = nvPair.getName();
	    log.debug("OUT: [" + name + "]=[binarydata:"
		    + nvPair.getValue().length + "]");
	    out.put(name, nvPair.getValue());
	}
	return receiveDataPacket.getStatus();

    }
}
