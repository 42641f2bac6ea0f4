package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;

/**
 * Decides, before a recordable store stores them, whether the chunks of one chunk interval are kept.
 */
public interface IDvrChunkInterceptorDelegate
{
	public boolean shouldStoreChunk(int sequenceNumber1, DvrPacketHolder packetHolder1, int sequenceNumber2, DvrPacketHolder packetHolder2,
			int sequenceNumber3, DvrPacketHolder packetHolder3);
}
