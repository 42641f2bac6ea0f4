package com.lanteza.wms.timedtext.cea608;

/**
 * A preamble address code: the row (1-15) and column a caption row starts at, with its color and style
 */
public class PreambleAddressCode
{
	// ARGB of the PAC colors: white, green, blue, cyan, red, yellow, magenta
	public static final long[] COLORS = {0xFFFFFFFFL, 0xFF00FF00L, 0xFF0000FFL, 0xFF00FFFFL, 0xFFFF0000L, 0xFFFFFF00L, 0xFFFF00FFL};

	// row of each high byte (0x10-0x17) for low bytes 0x40-0x5f and 0x60-0x7f
	private static final int[] ROW_FIRST = {11, 1, 3, 12, 14, 5, 7, 9};
	private static final int[] ROW_SECOND = {-1, 2, 4, 13, 15, 6, 8, 10};

	public short channel = 0;
	public int row = 0;
	public int column = 0;
	public long color = COLORS[0];
	public boolean underline = false;
	public boolean italics = false;

	/**
	 * The preamble address code of a command, null when the command is none
	 */
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command ccCommand)
	{
		int high = ccCommand.getHighByteNoParity() & 0x7f;
		int low = ccCommand.getLowByteNoParity() & 0x7f;
		if ((high & 0x70) != 0x10 || low < 0x40)
			return null;

		int row = low < 0x60 ? ROW_FIRST[high & 0x07] : ROW_SECOND[high & 0x07];
		if (row < 0)
			return null;

		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = (short)((high & 0x08) >> 3);
		pac.row = row;
		pac.underline = (low & 0x01) != 0;
		int attribute = (low & 0x1e) >> 1;
		if (attribute < 7)
			pac.color = COLORS[attribute];
		else if (attribute == 7)
			pac.italics = true;
		else
			pac.column = (attribute - 8) * 4;
		return pac;
	}
}
