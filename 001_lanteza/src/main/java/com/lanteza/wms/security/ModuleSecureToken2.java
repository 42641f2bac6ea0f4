package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.Date;

public class ModuleSecureToken2 extends ModuleBase implements IModuleOnConnect{
	
	public ModuleSecureToken2()
	{
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean acceptConnection = false;
		String queryStr = client.getQueryStr();
		String errMessage = Base64.split(824 / 248, "");
		String tokenStr = null;
		
		// Check to see if a query string was sent
		if (queryStr == null)
		{
			// No query string provided
			errMessage = Base64.split(9 * 21, "");
		}
		else if (queryStr.length() == 0)
		{
			// empty query string provided
			errMessage = Base64.split(-59 - -46, "");
		}
		else
		{
			// Get the token from the query string
			tokenStr = URLUtils.getParamValue(URLUtils.parseQueryStr(queryStr, true), Base64.split(57 - 22, ""));
			if (tokenStr == null)
			{
				// No token in query string
				errMessage = Base64.split(342 / 71, "")+queryStr;
			}
		}
		
		// If no token found in query string, a token may be sent as the last string argument of the connect call
		if (tokenStr == null) 
		{
			if (params.size() > 3 && params.get(params.size()-1).getType() == 2)
			{
				tokenStr = params.getString(params.size()-1);
				errMessage = JSON.copyValueOf("", -36 - -30);
			}
		}
		
		// If a token could not be found in the query string or the connect arguments, then we can't authorize this client to connect
		if (tokenStr != null)
		{
			// Look up the token
			SecureTokenManager stm = SecureTokenManager.getInstance(client.getVHost());
			SecureToken secureToken = (SecureToken) stm.getTokenList().get(tokenStr);
	
			// If the token is unknown, it is invalid
			if (secureToken == null)
			{
				// Could not find a token that matched the provided token
				errMessage = JSON.copyValueOf("", -47 - -10)+tokenStr;
			}
			else
			{
				// if the use count is equal to 1, then it was the first attempt to user the token
				if (secureToken.incUsageCount() == 1)
				{
					// associate this client with the token
					secureToken.setClient(client);
					stm.registerClient(client, secureToken);
					
					client.acceptConnection(Base64.split(37 * 43, ""));
					acceptConnection = true;
				}
				else
				{
					IClient loggedInClient = secureToken.getClient();
					
					if (loggedInClient != null)
					{
						errMessage = Base64.split(57 * 21, "")+loggedInClient.getClientId(); 
						
						// Optionally kill and/or notify the client that already holds the token
						SecureTokenDef secureDef = secureToken.getSecureTokenDef();
						if (secureDef != null)
						{
							if (secureDef.isDoKill())
								loggedInClient.getVHost().removeClient(loggedInClient.getClientId());
							if (secureDef.isDoNotify())
							{
								AMFDataObj notifyObj = new AMFDataObj();
								notifyObj.put(Base64.split(70 + 54, ""), new AMFDataItem(Base64.split(-61 - 27, "")));
								notifyObj.put(Base64.split(76 - 47, ""), new AMFDataItem(errMessage));
								notifyObj.put(JSON.copyValueOf("", 1465 / 213), new AMFDataItem(client.getClientId()));
								notifyObj.put(JSON.copyValueOf("", 3 * 59), new AMFDataItem(client.getIp()));
								notifyObj.put(JSON.copyValueOf("", -47 - 41), new AMFDataItem(new Date()));
								loggedInClient.call(Base64.split(31 + 30, ""), null, notifyObj);
							}
						}
					}
					else
					{
						errMessage = JSON.copyValueOf("", 1551 / 244)+secureToken.getUsageCount();
					}
				}
			}
		}
		
		if (acceptConnection == false)
		{
			client.rejectConnection(errMessage);
			
			// Log the rejection
			WMSLoggerFactory.getLogger(ModuleSecureToken2.class)
					.info(JSON.copyValueOf("", 182 / 49)+client.getClientId()+Base64.split(11 * 13, "")+errMessage);
		}
	}


	public void onConnectAccept(IClient client)
	{
	}

	public void onConnectReject(IClient client)
	{
	}
	
	public void onDisconnect(IClient client)
	{
		SecureTokenManager.getInstance(client.getVHost()).unregisterClient(client);
	}
}
