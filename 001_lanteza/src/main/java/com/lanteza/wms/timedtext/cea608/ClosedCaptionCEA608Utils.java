package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes and character sets of CEA-608 line 21 captions (ANSI/CTA-608): control codes (index 0 data channel 1, 1 data
 * channel 2, field 1), preamble address codes, odd parity, and the basic, special and extended characters
 */
public class ClosedCaptionCEA608Utils
{
	// user_data_registered_itu_t_t35 header of ATSC A/53 caption data: country code, provider code, user identifier "GA94"
	public static final byte[] SEI_STARTCODE = {(byte)0xb5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// miscellaneous control codes
	public static final short[] CONTROLCODES_RCL = {0x1420, 0x1c20};
	public static final short[] CONTROLCODES_EDM = {0x142c, 0x1c2c};
	public static final short[] CONTROLCODES_ENM = {0x142e, 0x1c2e};
	public static final short[] CONTROLCODES_EOC = {0x142f, 0x1c2f};

	// background attributes: white, green, blue, cyan, red, yellow, magenta, black; opaque or semi-transparent
	public static final short[] CONTROLCODES_BWO = {0x1020, 0x1820};
	public static final short[] CONTROLCODES_BWS = {0x1021, 0x1821};
	public static final short[] CONTROLCODES_BGO = {0x1022, 0x1822};
	public static final short[] CONTROLCODES_BGS = {0x1023, 0x1823};
	public static final short[] CONTROLCODES_BBO = {0x1024, 0x1824};
	public static final short[] CONTROLCODES_BBS = {0x1025, 0x1825};
	public static final short[] CONTROLCODES_BCO = {0x1026, 0x1826};
	public static final short[] CONTROLCODES_BCS = {0x1027, 0x1827};
	public static final short[] CONTROLCODES_BRO = {0x1028, 0x1828};
	public static final short[] CONTROLCODES_BRS = {0x1029, 0x1829};
	public static final short[] CONTROLCODES_BYO = {0x102a, 0x182a};
	public static final short[] CONTROLCODES_BYS = {0x102b, 0x182b};
	public static final short[] CONTROLCODES_BMO = {0x102c, 0x182c};
	public static final short[] CONTROLCODES_BMS = {0x102d, 0x182d};
	public static final short[] CONTROLCODES_BAO = {0x102e, 0x182e};
	public static final short[] CONTROLCODES_BAS = {0x102f, 0x182f};
	public static final short[] CONTROLCODES_BT = {0x172d, 0x1f2d};
	// foreground black, and black underlined
	public static final short[] CONTROLCODES_FA = {0x172e, 0x1f2e};
	public static final short[] CONTROLCODES_FAU = {0x172f, 0x1f2f};

	// preamble address codes of column 0: COL0_HIBYTE[channel][row - 1] | COL0_LOWBYTE[color][row - 1]
	private static final int[] PAC_ROW_HIBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	private static final boolean[] PAC_ROW_SECOND = {false, true, false, true, false, true, false, true, false, true, false, false, true, false, true};
	public static final int[][] COL0_HIBYTE = new int[2][15];
	public static final int[][] COL0_LOWBYTE = new int[8][15];

	static
	{
		for (int row = 0; row < 15; row++)
		{
			COL0_HIBYTE[0][row] = PAC_ROW_HIBYTE[row] << 8;
			COL0_HIBYTE[1][row] = (PAC_ROW_HIBYTE[row] | 0x08) << 8;
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = (PAC_ROW_SECOND[row] ? 0x60 : 0x40) | (color << 1);
		}
	}

	// basic characters that differ from ASCII
	private static final char[][] BASIC_EXCEPTIONS = {{0x2a, '\u00e1'}, {0x5c, '\u00e9'}, {0x5e, '\u00ed'}, {0x5f, '\u00f3'}, {0x60, '\u00fa'}, {0x7b, '\u00e7'}, {0x7c, '\u00f7'}, {0x7d, '\u00d1'}, {0x7e, '\u00f1'}, {0x7f, '\u2588'}};

	// special characters 0x1130-0x113f, extended characters 0x1220-0x123f and 0x1320-0x133f
	private static final String SPECIAL_CHARS = "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0\u00a0\u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";
	private static final String EXTENDED_CHARS_12 = "\u00c1\u00c9\u00d3\u00da\u00dc\u00fc\u2018\u00a1*\u2019\u2014\u00a9\u2120\u2022\u201c\u201d\u00c0\u00c2\u00c7\u00c8\u00ca\u00cb\u00eb\u00ce\u00cf\u00ef\u00d4\u00d9\u00f9\u00db\u00ab\u00bb";
	private static final String EXTENDED_CHARS_13 = "\u00c3\u00e3\u00cd\u00cc\u00ec\u00d2\u00f2\u00d5\u00f5{}\\^_|~\u00c4\u00e4\u00d6\u00f6\u00df\u00a5\u00a4\u2502\u00c5\u00e5\u00d8\u00f8\u250c\u2510\u2514\u2518";
	// basic characters shown by decoders without the extended set
	private static final String EXTENDED_FALLBACK_12 = "AEOUUu'!*'-cS.\"\"AACEEEeIIiOUuU\"\"";
	private static final String EXTENDED_FALLBACK_13 = "AaIIiOoOo{}\\^_|~AaOosYC|AaOo++++";

	private static final Map<Character, byte[]> UTF8_TO_CEA608 = new HashMap<Character, byte[]>();

	static
	{
		for (int i = 0x20; i < 0x80; i++)
			UTF8_TO_CEA608.put(cea608CharToCharUTF8((byte)i), new byte[] {(byte)i});
		for (int i = 0; i < 16; i++)
			UTF8_TO_CEA608.put(SPECIAL_CHARS.charAt(i), new byte[] {0x11, (byte)(0x30 + i)});
		for (int i = 0; i < 32; i++)
		{
			UTF8_TO_CEA608.putIfAbsent(EXTENDED_CHARS_12.charAt(i), new byte[] {(byte)EXTENDED_FALLBACK_12.charAt(i), 0x12, (byte)(0x20 + i)});
			UTF8_TO_CEA608.putIfAbsent(EXTENDED_CHARS_13.charAt(i), new byte[] {(byte)EXTENDED_FALLBACK_13.charAt(i), 0x13, (byte)(0x20 + i)});
		}
	}

	/**
	 * The byte with bit 7 set so that it has odd parity
	 */
	public static byte calcParity(byte b)
	{
		int v = b & 0x7f;
		return (byte)((Integer.bitCount(v) % 2 == 0) ? (v | 0x80) : v);
	}

	/**
	 * True when both bytes of the command have odd parity
	 */
	public static boolean checkParity(short command)
	{
		return Integer.bitCount((command >> 8) & 0xff) % 2 == 1 && Integer.bitCount(command & 0xff) % 2 == 1;
	}

	/**
	 * The character of a basic character code (0x20-0x7f), null for other codes
	 */
	public static Character cea608CharToCharUTF8(byte code)
	{
		int c = code & 0x7f;
		if (c < 0x20)
			return null;
		for (char[] exception : BASIC_EXCEPTIONS)
			if (exception[0] == c)
				return exception[1];
		return (char)c;
	}

	/**
	 * The character of a special (0x11 0x30-0x3f) or extended (0x12 and 0x13 0x20-0x3f) character command of either data channel, null for other commands
	 */
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		int high = (command >> 8) & 0x77;
		int low = command & 0x7f;
		if (high == 0x11 && low >= 0x30 && low <= 0x3f)
			return SPECIAL_CHARS.charAt(low - 0x30);
		if (high == 0x12 && low >= 0x20 && low <= 0x3f)
			return EXTENDED_CHARS_12.charAt(low - 0x20);
		if (high == 0x13 && low >= 0x20 && low <= 0x3f)
			return EXTENDED_CHARS_13.charAt(low - 0x20);
		return null;
	}

	/**
	 * The caption bytes (no parity) of the character at index: one byte for a basic character, a special character's
	 * two byte code, or a basic fallback then the two byte code of an extended character; a character the context maps
	 * is replaced first. Empty for a character CEA-608 cannot show.
	 */
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext context, String text, int index, String characterSet, int channel)
	{
		Character c = text.charAt(index);
		if (context != null)
		{
			CEAUTF8CharacterMapping mapping = context.getCharacterMapping().get(c);
			if (mapping != null)
				c = mapping.getReplacement();
		}
		byte[] code = UTF8_TO_CEA608.get(c);
		if (code == null)
			return new byte[0];
		code = code.clone();
		if (channel == 1 && code.length > 1)
			code[code.length - 2] |= 0x08;
		return code;
	}
}
