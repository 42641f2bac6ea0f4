package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		IDvrManifest manifest = store == null ? null : store.getManifest();
		return convertToDvrTimeScale(manifest == null ? null : manifest.getTimeMap(), request);
	}

	// a copy of the request with its start and end in DVR time; the request itself if it is in DVR time already
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME || timeMap == null)
			return request;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		dvrRequest.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), request.getTimeScale()));
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), request.getTimeScale()));
		return dvrRequest;
	}
}
