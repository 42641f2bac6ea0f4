/*
 * Declares a live stream packetizer for one stream, set up by init from a packetizer definition
 * and fed packets through handlePacket. touch, onIdle and a stream timeout track whether it is
 * active, and it carries an int id. The repeater calls fill a list supplied by the caller with
 * CupertinoRepeaterHolder items for a timecode and report the last sequence.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import java.util.List;

public interface ILiveStreamPacketizer
{
	public void internalResetStream(IMediaStream stream);
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void run();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public void onIdle(long time);
	public void shutdown();
	public boolean isActive();
	public void touch(long time);
	public int getStreamTimeout();
	public void setStreamTimeout(int timeout);
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long tc);
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public void setRepeaterEdge(boolean shouldUse);
	/**
	 * Report, one media type at a time, whether it packetizes audio, video and data.
	 */
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
