package com.lanteza.wms.media.model;

/**
 * Base of the values decoded from a video codec config (H.264, H.265, MPEG-4 part 2, MPEG-2)
 */
public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
	public CodecConfigInfoVideoBase()
	{
	}

	/**
	 * Size of the NAL unit length field; codecs without NAL units have none
	 */
	@Override
	public int getNALUnitLen()
	{
		return 0;
	}
}
