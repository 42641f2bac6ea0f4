package com.lanteza.wms.media.mp3.model.idtags;

/**
 * The frames of an ID3v2 tag and the bytes the tag took
 */
public class ID3DeserializeFramesResult
{
	public ID3Frames frames = null;
	public int len = 0;
}
