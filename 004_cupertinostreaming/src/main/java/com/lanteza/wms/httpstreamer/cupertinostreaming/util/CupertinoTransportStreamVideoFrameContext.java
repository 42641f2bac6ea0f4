package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

/**
 * What the packetizer knows of a video stream when it turns its frames into Annex B access units: the parameter sets of
 * the last codec config, and the settings that change the frames.
 */
public class CupertinoTransportStreamVideoFrameContext
{
	public H264CodecConfigParts h264CodecConfigPart = null;
	public H265CodecConfigParts h265CodecConfigPart = null;
	public CodecConfigInfoVideoBase h26xCodecConfigInfo = null;
	public boolean forceH264BaselineProfile = false;
	public ICupertinoEncryptor encryptor = null;
}
