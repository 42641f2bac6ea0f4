package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	public abstract void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
