package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/**
	 * Decodes the codec config of a video codec id (7 H.264 avcC, 12 H.265 hvcC, 10 MPEG-4 part 2, 11 MPEG-2), null for other codecs
	 */
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		if (codecConfig == null || codecConfig.length == 0)
			return null;

		switch (codecId)
		{
			case 7:
				return H264Utils.decodeAVCC(codecConfig, 0, codecConfig.length);
			case 12:
				return H265Utils.decodeHVCC(codecConfig, 0, codecConfig.length);
			case 10:
				return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			case 11:
				return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			default:
				return null;
		}
	}
}
