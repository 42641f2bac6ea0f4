/*
 * Pairs replies with the calls that expect them. add stores a result handler under the next number
 * from a counter and returns that number. handleResult reads the number back from a reply message,
 * removes the handler and invokes it, so each handler runs at most once.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		resetIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public ClientCallResults(int baseIndex)
	{
		resetIndex(baseIndex);
	}

	private final void resetIndex(int newBaseIndex)
	{
		resultIndex = newBaseIndex;
	}

	/**
	 * Returns the index as it was before the increment: on a default instance the first call gets
	 * 120781448 and the next gets 120781449.
	 */
	public synchronized int add(IModuleCallResult result)
	{
		int theIndex = resultIndex;
		Integer key = new Integer(theIndex);
		results.put(key, result);
		resultIndex += 1;
		return theIndex;
	}

	/**
	 * The index is read from the second element of the message as a Double and truncated to int.
	 * Lookup and removal happen under the lock, but onResult runs after the lock is released, so a
	 * handler can call back into this object. An unknown index is only logged.
	 */
	public void handleResult(IClient client, RequestFunction function, AMFDataList message)
	{
		IModuleCallResult result = null;
		synchronized (this)
		{
			int theIndex = ((Double) message.get(1).getValue()).intValue();
			Integer key = new Integer(theIndex);
			result = (IModuleCallResult) results.get(key);
			if (result != null)
				results.remove(key);
			else
			{
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.split(29 * 49, "") + key);
			}
		}

		if (result != null)
			result.onResult(client, function, message);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
