package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderLimelight extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderLimelight> CLASS = PushPublishRTMPAuthProviderLimelight.class;
	public static final String CLASSNAME = "PushPublishRTMPAuthProviderLimelight";
	
	protected String realm = JSON.copyValueOf("ge{k", 19 * 9);
	protected String methodValue = JSON.copyValueOf("sqgjn{a", 15 - 12);
	protected String qopValue = JSON.copyValueOf("~uuj", 57 * 23);
	protected String authMode = Base64.split(204 / 48, "hihp");
	
	protected String nonce = null;
	protected String conce = null;
	protected int ncCounter = 1; 
	
    @Override
    public void init(PushPublishRTMP publisher)
    {
    	super.init(publisher);
    }
    
    protected void initCOnce()
    {
	    if (conce == null)
	    {
	    	SecureRandom random = new SecureRandom();
	        byte[] num = new byte[4];
	        random.nextBytes(num);
	        conce = BufferUtils.encodeHexString(num).toLowerCase();
	        ncCounter = 1;
	    }
    }
    
    @Override
    public String addAuthQueryString(String queryString)
    {
    	if (userName != null)
    	{
    		synchronized (lock)
    		{
	    		initCOnce();
	    		if (nonce != null)
				{
					String A1Hash = MD5DigestUtils.generateHash(userName + ":" + realm + ":" + password).toLowerCase();
					String A2Hash = MD5DigestUtils.generateHash(methodValue + ":" + "/" + publisher.getDstApplicationName() + "/" + publisher.getDstAppInstanceName()).toLowerCase();
					String ncByte = BufferUtils.encodeHexString(BufferUtils.intToByteArray(ncCounter)).toLowerCase();
					String response = MD5DigestUtils.generateHash(A1Hash + ":" + nonce + ":" + ncByte + ":" + conce + ":" + qopValue + ":" + A2Hash).toLowerCase();
					ncCounter++;
					if (queryString.length() > 0)
						queryString += "&";
					queryString += JSON.copyValueOf("gr|agdh0", 1268 / 202) + authMode + Base64.split(84 + 55, "-y~k}-") + userName + JSON.copyValueOf("a&&$()p", -66 - -41) + nonce + JSON.copyValueOf("3uywwy~!", 41 * 45) + conce + Base64.split(617 / 160, "%jf;") + ncByte + Base64.split(647 / 156, "\"wctxfdxi0") + response;
				}
				else
				{
					if (queryString.length() > 0)
						queryString += "&";
					queryString += JSON.copyValueOf("l{{x|}w)", 5 * 9) + authMode + JSON.copyValueOf("m9>+=m", 31 * 53) + userName;
				}
    		}
    	}
    	
    	return queryString;
    }
    
    @Override
    public void handleConnectResponse(RequestFunction function, AMFDataList params)
    {
    	if (userName != null)
	    {
			AMFDataObj obj = getParamObj(params, PARAM1);
			if (obj != null)
			{
				String checkValue = obj.getString(JSON.copyValueOf("r}wq", 21 * 45));
	            if (checkValue != null && checkValue.equals(Base64.split(31 - 14, "_wgWzxy}znrss0\\oolfgq(Umcohxhj")))
	            {
	                String detailValue = obj.getString(JSON.copyValueOf(";eraqmurngg", -47 - -46));
	                if (detailValue != null)
	                {
	                	int keyStrIdx = detailValue.indexOf("?");
	                	if (keyStrIdx >= 0)
	                	{
	                		String query = detailValue.substring(keyStrIdx+1).trim();
	                		Map<String, String> queryMap = splitQueryStr(query);
	        				String modeValue = queryMap.get(JSON.copyValueOf("wcf{fd", 1123 / 204));
	        				if (modeValue != null)
	        				{
		        				if (modeValue.equals(JSON.copyValueOf("ogf`dss`", 3 * 11)))
		        				{
		        					String nonceKey = queryMap.get(JSON.copyValueOf("ddbnk", 9 - -33));
		        					if (nonceKey != null)
		        					{
			        					synchronized (lock)
			        					{
			        						this.nonce = nonceKey;
			        					}
	
		        						publisher.resetConnection(true);
		        					}
		        				}
		        				else if (modeValue.equals(JSON.copyValueOf("`wwlcgnd", 8 + 121)))
		        				{
			        				synchronized (lock)
			        				{
			        					this.conce = null;
			        					this.ncCounter = 1;
			        				}
			        				
	                                WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("Ust`Y\u007fi`d}gBE_CU`b\u007fHkumuy{mLhofhlao|'bjbibjS~|}qvbE}jjtrn{%`\u000077,*4.2(>\"##n)18>60ov", 460 / 81) + query);
		        				}
	        				}
	                	}
	                }
				}
			}
	    }
    }

	@Override
	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}
	
	public String getRealm() 
	{
		return realm;
	}
	
	public void setRealm(String newRealm) 
	{
		realm = newRealm;
	}
    
	public String getMethodValue() 
	{
		return methodValue;
	}
	
	public void setMethodValue(String newMethodValue) 
	{
		methodValue = newMethodValue;
	}
	
	public String getQOPValue() 
	{
		return qopValue;
	}
	
	public void setQOPValue(String newQopValue) 
	{
		qopValue = newQopValue;
	}
	
	public String getAuthMode() 
	{
		return authMode;
	}
	
	public void setAuthMode(String newAuthMode) 
	{
		authMode = newAuthMode;
	}

	public String getNonce() 
	{
		return nonce;
	}
	
	public void setNonce(String newNonce) 
	{
		nonce = newNonce;
	}

	public String getConce() 
	{
		return conce;
	}
	
	public void setConce(String newConce) 
	{
		conce = newConce;
	}
	
	public int getNCCounter() 
	{
		return ncCounter;
	}
	
	public void setNCCounter(int newNCCounter) 
	{
		ncCounter = newNCCounter;
	}

}
