/*
 * One batch of HTTP push output, as returned by createOutputItem and handed to sendOutput: its
 * packetizer, chunk lists, the chunks to send and two playlist strings.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPOutputItem
{
	public ILiveStreamPacketizer liveStreamPacketizer = null;
	public String[] chunkLists = null;
	public List<PushPublishHTTPOutputItemChunk> chunks = new ArrayList<PushPublishHTTPOutputItemChunk>();
	public String playlistStrA = null;
	public String playlistStrB = null;

	public PushPublishHTTPOutputItem(String[] chunkLists)
	{
		this.chunkLists = chunkLists;
	}
}
