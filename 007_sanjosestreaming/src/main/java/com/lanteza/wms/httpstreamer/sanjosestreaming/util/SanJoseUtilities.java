package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

/**
 * Helpers for the F4F format: the size of a string in a bootstrap box and the FLV tag of a packet.
 */
public class SanJoseUtilities
{
	/**
	 * The bytes a string takes in a bootstrap (abst) box: its bytes and the terminating zero
	 */
	public static int getABSTStringLength(String str)
	{
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	/**
	 * The packet of the holder as a whole FLV tag (header, data and previous tag size), with the holder's type and time;
	 * null when the holder has no data
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;

		int dataLen = packet.getSize();
		if (dataLen <= 0)
			return null;

		int headerSize = LiveStreamPacketizerSanJoseChunk.FLVTAG_HEADERSIZE;
		long timecode = holder.getTimecode();
		byte[] block = new byte[headerSize + dataLen + LiveStreamPacketizerSanJoseChunk.FLVTAG_FOOTERSIZE];
		block[0] = (byte)holder.getType();
		BufferUtils.longToByteArray(dataLen, block, 1, 3);
		BufferUtils.longToByteArray(timecode & 0xffffff, block, 4, 3);
		block[7] = (byte)((timecode >> 24) & 0xff);
		System.arraycopy(packet.getData(), 0, block, headerSize, dataLen);
		BufferUtils.longToByteArray(dataLen + headerSize, block, headerSize + dataLen, 4);
		return block;
	}
}
