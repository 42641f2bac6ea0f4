package com.lanteza.wms.media.mp3.model.idtags;

/**
 * A frame read from an ID3v2 tag and the bytes it took (0 when none could be read)
 */
public class ID3DeserializeFrameResult
{
	public IID3V2Frame frame = null;
	public int len = 0;
}
