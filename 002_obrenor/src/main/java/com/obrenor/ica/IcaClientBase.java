/*
 * Keeps a list of ICA service URLs and opens a connection to one of them picked at random.
 * getConnection works on a copy of the list, dropping each URL whose connection throws and
 * retrying, until one succeeds or none remain, and then throws IcaUnavailable.
 */
package com.obrenor.ica;

import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class IcaClientBase
{
    protected Log log = LogFactory.getLog(IcaClientBase.class);

    private Vector icaConnectionUrls = new Vector();

    public IcaClientBase()
    {

    }

    public void addIcaService(String icaConnectionUrl)
    {
	icaConnectionUrls.add(icaConnectionUrl);
    }

    protected IcaConnection getConnection() throws IcaUnavailable
    {
	Vector urls = (Vector) icaConnectionUrls.clone();
	IcaConnection icaConnection = null;
	int randIndex;
	int range = icaConnectionUrls.size();
	Random randrom = new Random();
	String icaUrl;
	// 随机选取服务地址，连接失败则从候选中移除后重试
	while (urls.size() > 0)
	{
	    // range follows the copy's current size, so the index stays in bounds; an empty list skips
	    // the loop and throws at once.
	    randIndex = Math.abs(randrom.nextInt() % range);
	    icaUrl = (String) urls.elementAt(randIndex);
	    try
	    {
		icaConnection = new IcaConnectionImpl(icaUrl);
		if (icaConnection != null)
		{
		    log.debug("连接[" + icaUrl + "]成功");
		    return icaConnection;
		}
	    }
	    catch (Exception e)
	    {
		log.warn("无效ICA连接：IcaUrl=[" + icaUrl + "]，Exception=[" + e.getMessage()
			+ "]");
	    }
	    urls.remove(randIndex);
	    range = urls.size();
	}
	throw new IcaUnavailable("没有有效的ICA服务");
    }
}
