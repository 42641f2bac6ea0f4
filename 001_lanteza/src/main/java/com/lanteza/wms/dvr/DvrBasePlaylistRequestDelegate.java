package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Turns a DVR playlist request's query into a playlist request. This base asks for the whole recording, live.
 */
public class DvrBasePlaylistRequestDelegate
{
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, Map<String, String> queryParams)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, store);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> stores, Map<String, String> queryParams)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, stores);
	}

	// a live request from the start of the store's recording, in the given time scale
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		request.setPlaylistStart(getRecordingStart(timeScale, store));
		return request;
	}

	// a live request from the latest start among the stores' recordings, so that all of them have content
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		long start = 0;
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
				start = Math.max(start, getRecordingStart(timeScale, store));
		}
		request.setPlaylistStart(start);
		return request;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties properties = new WMSProperties();
		if (appContext == null)
			return properties;
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null || appInstance.getDvrProperties() == null)
			return properties;
		return appInstance.getDvrProperties();
	}

	private long getRecordingStart(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest manifest = store == null ? null : store.getManifest();
		if (manifest == null)
			return 0;
		DvrManifestEntry first = manifest.getFirstEntry(9);
		if (first == null)
			first = manifest.getFirstEntry(8);
		if (first == null)
			return 0;
		long start = first.getStartTimecode();
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return first.getUtcStartTime();
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return first.getPacketStartTime();
		return start;
	}
}
