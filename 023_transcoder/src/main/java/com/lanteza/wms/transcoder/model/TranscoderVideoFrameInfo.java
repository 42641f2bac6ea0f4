package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.List;
import java.util.Map;

// What a source frame carried besides its picture (SEI NAL units, packet extra data), kept by timecode
// so the encoders can copy it onto the matching encoded frame.
public class TranscoderVideoFrameInfo
{
	private long timecode = 0;
	private long frameType = 0;
	private List<IPacketFragment> seiNALUnits = null;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
		this.timecode = decodedFrame.timecode;
		this.frameType = decodedFrame.frameType;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	public void setSEINALUnits(List<IPacketFragment> seiNALUnits)
	{
		this.seiNALUnits = seiNALUnits;
	}

	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return extraData;
	}

	public void setExtraData(Map extraData)
	{
		this.extraData = extraData;
	}
}
