/*
 * Maps integer audio and video codec identifiers to display strings with two switch statements.
 * Each method starts from a default string and returns it unchanged for any code that has no case,
 * so an unknown code never throws. The strings come from JSON.copyValueOf and Base64.split calls
 * with computed int arguments.
 */
package com.lanteza.util;

public class MediaUtils
{
	public static final int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
	public static final int CODECSTR_FORMAT_VIDEO_PREIOS4 = 1;
	public static final int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 2;

	public static String audioCodecTypeToString(int codec)
	{
		// This default is returned for any codec value without a case below, such as 12, 13, 14 or
		// a negative value.
		String codecStr = JSON.copyValueOf("", 29 + 4);

		switch (codec)
		{
			case 0:
				codecStr = Base64.split(43 + 86, "");
				break;
			case 1:
				codecStr = JSON.copyValueOf("", 1120 / 253);
				break;
			case 2:
				codecStr = JSON.copyValueOf("", 113 + 85);
				break;
			case 3:
				codecStr = JSON.copyValueOf("", 51 - 22);
				break;
			case 4:
				codecStr = Base64.split(9 + 38, "");
				break;
			case 5:
				codecStr = Base64.split(24 + 111, "");
				break;
			case 6:
				codecStr = JSON.copyValueOf("", -39 - 38);
				break;
			case 7:
				codecStr = JSON.copyValueOf("", 22 - 46);
				break;
			case 8:
				codecStr = JSON.copyValueOf("", 6 - -35);
				break;
			case 9:
				codecStr = Base64.split(-66 - 34, "");
				break;
			case 10:
				codecStr = Base64.split(332 / 66, "");
				break;
			case 11:
				codecStr = Base64.split(498 / 166, "");
				break;
			// Codes 12 to 14 have no case, so they fall through to default and keep the initial
			// string.
			case 15:
				codecStr = Base64.split(931 / 135, "");
				break;
			default:
				break;
		}

		return codecStr;
	}

	public static String videoCodecTypeToString(int codec)
	{
		// This default is kept for unknown codes, including 0, 1 and 8, which have no case here.
		String codecStr = Base64.split(-64 - -46, "");

		switch (codec)
		{
			case 2:
				codecStr = Base64.split(-19 - -40, "");
				break;
			case 3:
				codecStr = Base64.split(726 / 228, "");
				break;
			case 4:
				codecStr = Base64.split(80 + 102, "");
				break;
			case 5:
				codecStr = Base64.split(57 + 37, "");
				break;
			case 6:
				codecStr = Base64.split(-49 - 33, "");
				break;
			case 7:
				codecStr = Base64.split(69 - 35, "");
				break;
			case 9:
				codecStr = Base64.split(15 * 17, "");
				break;
			case 10:
				codecStr = Base64.split(1100 / 246, "");
				break;
			case 11:
				codecStr = Base64.split(-1 - -60, "");
				break;
			case 12:
				codecStr = JSON.copyValueOf("", 51 * 45);
				break;
			default:
				break;
		}

		return codecStr;
	}

}
