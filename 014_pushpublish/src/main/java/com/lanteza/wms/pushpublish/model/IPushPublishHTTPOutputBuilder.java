/*
 * Contract of an HTTP push builder: it names the source and destination streams and the ingress
 * host and port, reads a packetizer's last chunk id and chunk duration target under the lock it
 * returns for that packetizer, turns the chunks after a last chunk id into an output item, and
 * sends that item with an HTTP byte reader within a send timeout.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IPushPublishHTTPOutputBuilder
{
	IApplicationInstance getAppInstance();
	String getSrcStreamName();
	String getDstStreamName();
	boolean isDebugLog();
	
	String getIngressDomain();
	int getIngressPort();
	
	String getLiveStreamPacketizerName();
	Object getPacketizerLock(ILiveStreamPacketizer livePacketizer);
	int getLastChunkId(ILiveStreamPacketizer livePacketizer);
	int getChunkDurationTarget(ILiveStreamPacketizer livePacketizer);
	void resetNewPacketizer(ILiveStreamPacketizer livePacketizer);
	
	PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer livePacketizer, int lastChunkId);
	void sendOutput(PushPublishHTTPOutputItem item, HTTPByteReader httpByteReader, int sendTimeout);
}
