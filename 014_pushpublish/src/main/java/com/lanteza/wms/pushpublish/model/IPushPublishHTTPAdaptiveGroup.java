/*
 * Declares what an HTTP push publisher in an adaptive group must provide: membership in a group
 * and in a redundancy pair, the stream names of its group items, its source and destination names,
 * and building and sending a group playlist from nested lists of other group members.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.List;

public interface IPushPublishHTTPAdaptiveGroup
{
	boolean isInAdaptiveGroup();
	boolean isSendToBackupServer();
	boolean supportsRedundancyPlaylists();
	String getGroupId();
	String getGroupMemberName();
	boolean isInRedundancyPair();
	String getRedundancyPairId();
	void addAdaptiveGroupItem(String streamName);
	List<String> getAdaptiveGroupItems();
	
	String getSrcStreamName();
	String getDstStreamName();
	boolean isDebugLog();
	
	Boolean groupPlaylistNeedsUpdating(long inWatchdogStartTime, List<List<IPushPublishHTTPAdaptiveGroup>> groupList, List<List<IPushPublishHTTPAdaptiveGroup>> redundantPairList);
	String getPlaylistRenditionDescription();
	String sendAdaptiveGroupPlaylist(String playlistName, String playlistData);
	String createGroupPlaylist(String groupid, List<List<IPushPublishHTTPAdaptiveGroup>> groupList, List<List<IPushPublishHTTPAdaptiveGroup>> redundantPairList);
}
