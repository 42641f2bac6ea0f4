/*
 * Declares a live transcoder bound to one stream, whose init takes the stream, a transcode type,
 * the application instance and a transcoder definition. Packets and metadata arrive through
 * handlePacket and handleOnMetadata, and getPublishers returns a list of Publisher objects.
 * LiveStreamTranscoderBase implements init by storing the stream name and the application instance
 * and by filling its properties.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.List;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String transcodeType, IApplicationInstance appInstance, LiveStreamTranscoderItem lstItem);
	public void setTranscoderType(int transcoderType);
	public LicenseHolder getLicenseHolder();
	public boolean isTemplateLoaded();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long ts, boolean isTranscoderSessionReset);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	public List<Publisher> getPublishers();
	public WMSProperties getProperties();
}
