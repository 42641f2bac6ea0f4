package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.HashMap;
import java.util.Map;

public abstract class PushPublishRTMPAuthProviderBase implements IPushPublishRTMPAuthProvider
{
	public static final int PARAM1 = 3;
	
	protected PushPublishRTMP publisher = null;
	protected String userName = null;
	protected String password = null;
	protected Object lock = new Object();
	
    @Override
    public void init(PushPublishRTMP publisher)
    {
    	this.publisher = publisher;
    	lock = publisher.getLock();
    }
    
	protected AMFDataObj getParamObj(AMFDataList params, int i)
	{
		AMFDataObj paramObj = null;
		if (params.size() > i)
		{
			paramObj = (AMFDataObj) params.get(i);
		}
		return paramObj;
	}
	
    @Override
    public String getUserName()
    {
    	return userName;
    }

    @Override
    public void setUserName(String userName)
    {
    	this.userName = userName;
    }
    
    
    @Override
    public String getPassword()
    {
    	return password;
    }
    
    @Override
    public void setPassword(String password)
    {
    	this.password = password;
    }
    
    
    @Override
    public PushPublishRTMP getPublisher()
    {
    	return publisher;
    }
      
	public Map<String, String> splitQueryStr(String url)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (url == null || url.length() <= 0)
			return map;
		String[] params = url.split(Base64.split(33 + 89, "\u0001}\u0001"));
		for (int i = 0; i < params.length; i++)
		{
			String param = params[i];
			int idx = param.indexOf("=");
			if (idx >= 0)
			{
				String k = param.substring(idx + 1);
				String v = param.substring(0, idx);
				map.put(v, k);
			}
			else
			{
				map.put(param, null);
			}
		}
		return map;
	}   

}
