/*
 * Describes the codec of one audio or video track, with its type, codec id and config bytes, and
 * writes it to or reads it from a byte array sized by getSerializeSize.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public void setType(int type);

	public int getType();

	public boolean isAudio();

	public boolean isVideo();

	public int getCodecId();

	public void setCodecId(int codecId);

	public byte[] getCodecConfig();

	public void setCodecConfig(byte[] data);

	public int getSerializeSize();

	public int serialize(byte[] target, int offset);

	public int deserialize(byte[] source, int offset, int limit);

	public String toCodecsStr();
}
