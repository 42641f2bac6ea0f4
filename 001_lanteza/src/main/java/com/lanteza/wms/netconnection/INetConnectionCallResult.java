package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

/**
 * The result of a call made over a NetConnection; as a module call result it hands the result on
 * for the connection the call went out on.
 */
public interface INetConnectionCallResult extends IModuleCallResult
{
	public abstract void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params);

	public default void onResult(IClient client, RequestFunction function, AMFDataList params)
	{
		onResult((INetConnection)client, function, params);
	}
}
