package com.lanteza.wms.mediareader.h264.atom;

import java.util.Map;
import java.util.TreeMap;

/**
 * 3GPP timed text sample description (tx3g): display flags, justification, colors, default text box,
 * default style record and font table.
 */
public class QTTX3GData
{
	public int reserved1 = 0;
	public int reserved2 = 0;
	public int dataRefIndex = 0;
	public int displayFlags = 0;
	public int justificationHoriz = 0;
	public int justificationVert = 0;
	public long backgroundColor = 0;
	public int[] textBox = new int[4];		// top, left, bottom, right
	public int startChar = 0;
	public int endChar = 0;
	public int fontId = 0;
	public int faceStyleFlags = 0;
	public int fontSize = 0;
	public long textColor = 0;
	public Map<Integer, QTTX3GFont> fonts = new TreeMap<Integer, QTTX3GFont>();
}
