package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * Stuffing bytes (0xFF) for transport stream packets (ISO/IEC 13818-1, 2.4.3.5), enough for a whole packet.
 */
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
