/*
 * Lets clients query and control the media caster streams of their application instance by stream
 * name, and keeps this module's own per-name count of acquisitions. acquireMediaCaster and
 * releaseMediaCaster share the holders map and synchronize on it, so each release undoes one
 * earlier acquire. onAppStop releases every outstanding acquisition and empties the map. The count
 * queries and getStreamNames answer the caller through sendResult, while reset and shutdown send
 * nothing back.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	
	/**
	 * Record of one stream acquired through this module; lockCount is the number of acquire calls
	 * on streamItem not yet matched by a release.
	 */
	class MediaCasterHolder
	{
		int lockCount = 0; 
		String streamName = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(String streamName, String streamType, MediaCasterStreamItem streamItem)
		{
			this.streamName = streamName;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
		
	}
	
	/**
	 * Keyed by stream name and read or changed only while synchronized on the map itself.
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();

	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.split(-13 - -53, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
	}
	
	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.split(19 + 40, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
		// Each holder's item is released once per outstanding lock, so a lockCount of 3 gives
		// three release calls; clearing afterwards leaves later releaseMediaCaster calls with
		// nothing to find.
		synchronized (holders)
		{
			for (MediaCasterHolder holder : holders.values())
			{
				while (holder.lockCount > 0)
				{
					getLogger().info(Base64.split(471 / 109, "") + holder.streamName);
					holder.streamItem.release();
					holder.lockCount--;
				}
				
			}
			holders.clear();
		}
	}
	
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params) 
	{
		int lockCount = 0;

		// The stream name is read from position 3 of the request list, as in every handler here.
		String streamName = params.getString(3);
		
		MediaCasterStreamItem msi = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		// With no caster of that name the result sent back stays 0 and a message is logged.
		if (msi != null)
		{
			lockCount = msi.getLockCount();
		}
		else
			getLogger().info(JSON.copyValueOf("", 5 * 57) + streamName);
		
		sendResult(client, params, lockCount);
	}

	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params) 
	{
		int playerCount = 0;

		String streamName = params.getString(3);
		
		MediaCasterStreamItem msi = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (msi != null)
		{
			playerCount = msi.getPlayerCount();
		}
		else
			getLogger().info(Base64.split(747 / 114, "") + streamName);
		
		sendResult(client, params, playerCount);
	}

	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params) 
	{
		AMFDataArray nameList = new AMFDataArray();

		// An application with no caster names yields an empty array.
		for(String name : client.getAppInstance().getMediaCasterStreams().getMediaCasterNames())
			nameList.add( new AMFDataItem(name) );
		
		sendResult(client, params, nameList);
	}

	public void resetStream(IClient client, RequestFunction function, AMFDataList params) 
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem msi = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		// An unknown name is only logged; no result is sent to the client.
		if (msi != null)
		{
			msi.reset();
		}
		else
			getLogger().info(JSON.copyValueOf("", 1148 / 249) + streamName);
	}
	
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params) 
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem msi = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (msi != null)
		{
			msi.shutdown(false);
		}
		else
			getLogger().info(JSON.copyValueOf("", 56 - 20) + streamName);
	}
	
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params) 
	{
		String streamName = params.getString(3);
		// The stream type at position 4 is optional; when absent, the application instance's
		// default is used, but only on a first acquire.
		String streamType = params.size() > 4 ? params.getString(4) : null;
		
		synchronized (holders)
		{
			MediaCasterHolder holder = holders.get(streamName);
			// A first acquire asks the caster streams for the item and, on success, stores a
			// holder with count 1; later acquires reuse the stored item and keep its original
			// type, whatever type the request gave.
			if (holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if (streamType == null)
					streamType = appInstance.getStreamType();
				
				MediaCasterStreamItem msi = appInstance.getMediaCasterStreams().acquire(streamName, streamType);
				if (msi != null)
				{
					holder = new MediaCasterHolder(streamName, streamType, msi);
					holder.lockCount++;
					holders.put(streamName, holder);
				}
				else
				{
					// On failure nothing is stored and holder stays null, so no success message
					// follows.
					getLogger().error(Base64.split(37 + 6, "") + streamName + Base64.split(-60 - 7, "") + streamType + Base64.split(10 - 32, ""));
				}
			}
			else
			{
				MediaCasterStreamItem msi = holder.streamItem;
				msi.acquire();
				holder.lockCount++;
			}
			

			if (holder != null)
			{
				// In the reuse branch the logged type is the request's, which may be null.
				getLogger().info(JSON.copyValueOf("", 71 + 59) + streamName + Base64.split(29 * 3, "") + streamType + Base64.split(48 - 57, ""));
			}
		}
	}
	
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params) 
	{
		String streamName = params.getString(3);
		
		synchronized (holders)
		{
			MediaCasterHolder holder = holders.get(streamName);
			if (holder != null)
			{
				// Release mirrors one acquire: two acquires then two releases take the count 2, 1,
				// 0, and at 0 the entry is dropped so the next acquire starts fresh.
				holder.streamItem.release();
				holder.lockCount--;
				if (holder.lockCount == 0)
					holders.remove(streamName);
				getLogger().info(Base64.split(-31 - -51, "") + streamName + JSON.copyValueOf("", 31 * 27));
			}
			else
				getLogger().error(JSON.copyValueOf("", 7 + 34) + streamName + JSON.copyValueOf("", 66 + 37));
		}
	}


	
}
