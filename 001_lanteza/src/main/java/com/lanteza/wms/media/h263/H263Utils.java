package com.lanteza.wms.media.h263;

/**
 * Reads the picture header of an H.263 (ITU-T H.263) picture
 */
public class H263Utils
{
	public static final int[][] SOURCE_FORMAT_SIZES = {{0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}, {0, 0}, {0, 0}};

	private static int readBits(byte[] buf, int offset, int bitPos, int count)
	{
		int v = 0;
		for (int i = 0; i < count; i++, bitPos++)
			v = (v << 1) | ((buf[offset + (bitPos >> 3)] >> (7 - (bitPos & 7))) & 1);
		return v;
	}

	/**
	 * Decodes the picture header at offset, null when the data does not start with a picture start code
	 */
	public static H263Frame decodeH263Header(byte[] buf, int offset, int len)
	{
		if (buf == null || len < 5 || offset + len > buf.length)
			return null;
		// picture start code: 0000 0000 0000 0000 1000 00
		if (readBits(buf, offset, 0, 22) != 0x20)
			return null;

		H263Frame frame = new H263Frame();
		frame.temporalReference = readBits(buf, offset, 22, 8);
		if (readBits(buf, offset, 30, 2) != 2)
			return null;
		frame.sourceFormat = readBits(buf, offset, 35, 3);
		frame.width = SOURCE_FORMAT_SIZES[frame.sourceFormat][0];
		frame.height = SOURCE_FORMAT_SIZES[frame.sourceFormat][1];

		int pictureType;
		if (frame.sourceFormat != 7)
			pictureType = readBits(buf, offset, 38, 1);
		else
		{
			// PLUSPTYPE: UFEP(3), OPPTYPE(18) when UFEP is 1, then MPPTYPE starting with the picture type (3)
			int ufep = readBits(buf, offset, 38, 3);
			int pos = 41 + (ufep == 1 ? 18 : 0);
			if ((pos + 3 + 7) / 8 > len)
				return null;
			pictureType = readBits(buf, offset, pos, 3);
		}
		frame.frameType = pictureType == 0 ? H263Frame.FRAMETYPE_KEY : H263Frame.FRAMETYPE_INTER;
		return frame;
	}
}
