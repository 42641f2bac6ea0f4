/*
 * Read-only view of a decoded video codec config: frame and display size, frame rate, profile,
 * level, codec and NAL length size.
 */
package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
	public int getFrameWidth();

	public int getFrameHeight();

	public int getDisplayWidth();

	public int getDisplayHeight();

	public double getFrameRate();

	public int getProfile();

	public int getLevel();

	public int getCodec();

	public int getNALUnitLen();
}
