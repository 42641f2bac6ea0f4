/*
 * Answers a player's questions about stores: the stream version, whether a playlist is ready, a
 * bitrate for a media type from a start time, and the playlist request built from an HTTP
 * request's parameter map. The readiness and request methods each come in a single-store and a
 * store-list form, and the playlist alignment comes from an HTTP session.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrManager, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> storeList, DvrPlaylistRequest playlistRequest);
	public int calcBitrate(IDvrStreamStore store, int mediaType, long startTime);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, Map<String, String> requestMap);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> storeList, Map<String, String> requestMap);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
