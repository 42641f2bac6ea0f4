/*
 * Called at stream start with the metadata packet list and the first timecode.
 */
package com.lanteza.wms.stream;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List<AMFPacket> metaData, long firstTimecode);
}
