/*
 * Keeps callbacks for outstanding calls, keyed by an integer result index, and runs the matching
 * one when its result arrives. add hands out the current index and advances the counter.
 * handleResult reads the index from the reply, removes the entry and invokes the callback. Map
 * access is synchronized on this object, while the callback itself runs outside the lock.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.ClientCallResults;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionCallResults extends ClientCallResults
{

	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map results = new HashMap();

	/**
	 * Next index to hand out, starting at RESULTINDEX_SERVER2CLIENT unless the constructor is
	 * given another start.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public NetConnectionCallResults(int resultIndex)
	{
		initResultIndex(resultIndex);
	}

	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	public synchronized int add(INetConnectionCallResult resultclass)
	{
		int currentResultIndex = this.resultIndex;

		// If setResultIndex has moved the counter back onto an index still pending, put replaces
		// the earlier callback.
		results.put(new Integer(currentResultIndex), resultclass);

		this.resultIndex++;

		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.copyValueOf("", -59 - 30)+currentResultIndex);
		return currentResultIndex;
	}

	public void handleResult(INetConnection NetConnection, RequestFunction thisRequestFunction, AMFDataList requestData)
	{
		INetConnectionCallResult resultclass = null;

		synchronized (this)
		{
			// The index is element 1 of the reply data, an AMF number held as a Double, e.g.
			// 120781449.0 becomes key 120781449.
			Integer thisIndex = new Integer(((Double) requestData.get(1).getValue()).intValue());
			resultclass = (INetConnectionCallResult) results.get(thisIndex);
			if (resultclass != null)
			{
				// Removing the entry means each stored callback runs at most once.
				results.remove(thisIndex);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.split(13 * 45, "")+NetConnection.getNetConnectionId()+Base64.split(71 + 4, "")+thisIndex);
			}
			else
			{
				// For an unknown index no callback runs, and an error is logged together with the
				// keys still pending.
				String resultKeys = "";
				for (Iterator it = results.keySet().iterator(); it.hasNext();)
				{
					Integer key = (Integer) it.next();
					if (resultKeys.length() > 0)
						resultKeys = resultKeys + "";
					resultKeys = resultKeys + key + "";
				}
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.split(15 - 8, "") + NetConnection.getNetConnectionId() + JSON.copyValueOf("", 13 * 55)+thisIndex+Base64.split(117 + 33, "")+resultKeys);
			}
		}
		// Called outside the lock so a slow callback does not block other threads adding or
		// handling results.
		if (resultclass != null)
			resultclass.onResult(NetConnection, thisRequestFunction, requestData);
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
