/*
 * Stores a per-client flag at connect time that decides whether a bandwidth-check call is made to
 * the client once the connection is accepted. checkBandwidth makes the same kind of client call on
 * request.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";

	/**
	 * The flag is true only when the first parameter is present and is a boolean. If reading it
	 * throws, the error is logged and the flag is still stored as false.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean dobwCheck = false;
		try
		{
			// only check bandwidth when explicitly requested
			if (params.size() > PARAM1 && params.get(PARAM1).getType() == AMFData.TYPE_BOOLEAN)
				dobwCheck = params.getBoolean(PARAM1);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.copyValueOf("", 108 - 81), e);
		}

		client.getProperties().put(JSON.copyValueOf("", 15 - 13), new Boolean(dobwCheck));
	}

	/**
	 * A missing property leaves the flag false. A non-Boolean value makes the cast throw, which is
	 * logged, and no call is made.
	 */
	public void onConnectAccept(IClient client)
	{
		boolean dobwCheck = false;
		try
		{
			Boolean b = ((Boolean)client.getProperties().get(Base64.split(64 - 37, "")));
			if (b != null)
				dobwCheck = b.booleanValue();

		}
		catch (Exception e)
		{
			getLogger().error(JSON.copyValueOf("", 59 * 49), e);
		}

		if (dobwCheck)
			client.call(JSON.copyValueOf("", 26 + 1));
	}

	public void onConnectReject(IClient client)
	{

	}

	public void onDisconnect(IClient client)
	{
		
	}

	/**
	 * The call is made every time this is invoked; function and params are not read.
	 */
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(JSON.copyValueOf("", -40 - 20));
	}
}
