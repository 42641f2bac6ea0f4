/*
 * Plain holder for H.263 picture header values. frameType starts as FRAMETYPE_INTER, and width and
 * height stay 0 until a decoder sets them.
 */
package com.lanteza.wms.media.h263;

/**
 * Values of an H.263 picture header (see H263Utils)
 */
public class H263Frame
{
	public static final int FRAMETYPE_KEY = 1;
	public static final int FRAMETYPE_INTER = 2;

	public int temporalReference = 0;
	public int sourceFormat = 0;
	public int width = 0;
	public int height = 0;
	public int frameType = FRAMETYPE_INTER;

	public String toString()
	{
		return "{H263Frame: tr:" + temporalReference + " format:" + sourceFormat + " " + width + "x" + height + " frameType:" + frameType + "}";
	}
}
