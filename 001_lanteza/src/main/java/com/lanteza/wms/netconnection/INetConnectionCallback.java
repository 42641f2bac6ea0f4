/*
 * Handler registered by name; NetConnection.handleCallback calls it with the connection, request
 * and message when a command of that name arrives.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallback
{
	public abstract void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
