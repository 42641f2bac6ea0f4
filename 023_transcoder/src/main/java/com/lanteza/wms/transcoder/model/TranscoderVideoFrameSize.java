/*
 * Value object describing a requested output frame: target width and height, a numeric fit mode, a
 * pixel format code, a rounding step, a scale mode, and optional crop and source-rectangle arrays.
 * TranscoderVideoFrameSizeHolder reads its fields directly to compute the real output size, and
 * toString renders it for logs.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	protected int[] crop = null;
	protected int[] srcRect = null;
	protected int round = 2;
	protected long scaleMode = 1;

	/**
	 * The crop and srcRect arrays are stored by reference, so later changes to the caller's arrays
	 * show up here; either may be null.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, long scaleMode, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.scaleMode = scaleMode;
		this.round = round;
	}
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		str.append(Base64.split(1109 / 253, ""));
		str.append(Base64.split(1225, "") + width + "" + height + "");
		// Fit mode and fourcc are converted to readable names by TranscoderStreamUtils rather than
		// printed as numbers.
		str.append(Base64.split(255, "") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + JSON.copyValueOf("", 81 + 76));
		str.append(Base64.split(1010 / 152, "") + round + JSON.copyValueOf("", 29 * 63));
		str.append(Base64.split(1305, "") + TranscoderStreamUtils.fourccToString(fourcc) + "");
		
		// Crop and source rectangle are appended only when set, and each must have at least four
		// elements or the indexing throws.
		if (crop!=null)
			str.append(Base64.split(42, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");

		if (srcRect!=null)
			str.append(Base64.split(79, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		
		str.append("");
		return str.toString();
		
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getFitMode() {
		return fitMode;
	}

	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}

	public int getFourcc() {
		return fourcc;
	}

	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}

	public int[] getCrop() {
		return crop;
	}

	public void setCrop(int[] crop) {
		this.crop = crop;
	}

	public int[] getSrcRect() {
		return srcRect;
	}

	public void setSrcRect(int[] srcRect) {
		this.srcRect = srcRect;
	}

	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}

	public long getScaleMode() {
		return scaleMode;
	}

	public void setScaleMode(long scaleMode) {
		this.scaleMode = scaleMode;
	}

}
