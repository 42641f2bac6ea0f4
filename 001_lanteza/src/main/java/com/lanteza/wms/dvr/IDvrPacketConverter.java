/*
 * Builds DVR chunks from held audio, video or data packets, given a DVR start, sequence number and
 * duration, and an onMetadata chunk from one AMF packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrStart, int sequenceNumber, int dvrDuration, DvrPacketHolder packetHolder);
	public DvrChunk createDvrVideoChunk(long dvrStart, int sequenceNumber, int dvrDuration, DvrPacketHolder dvrPacketHolder);
	public DvrChunk createDvrDataChunk(long dvrStart, int sequenceNumber, int dvrDuration, DvrPacketHolder dvrPacketHolder);
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket amfPacket);
}
