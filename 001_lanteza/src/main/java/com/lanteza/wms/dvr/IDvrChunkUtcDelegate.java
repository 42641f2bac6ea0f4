/*
 * Picks a chunk's UTC time from a chosen value and the audio and video packets' times.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public long determineUtcTime(long chosenUtc, long aUtcTime, long aAmfUtcTime, AMFPacket aPacket, long vUtcTime, long vAmfUtcTime, AMFPacket vPacket);
}
