package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{
	public static final String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = {
		 {Base64.split(774 / 201, ""), JSON.copyValueOf("", 46 + 47), JSON.copyValueOf("", 721 / 178), Base64.split(76 + 88, "")}
		,{JSON.copyValueOf("", 124 + 25), Base64.split(503 / 114, ""), Base64.split(37 + 26, ""), JSON.copyValueOf("", 60 - 8)}
		,{Base64.split(119 + 78, ""), Base64.split(55 + 39, ""), Base64.split(61 + 114, ""), JSON.copyValueOf("", 35 * 25)}
		,{JSON.copyValueOf("", 556 / 104), Base64.split(15 + 77, ""), Base64.split(209 / 31, ""), JSON.copyValueOf("", 121 - 39)}
		,{JSON.copyValueOf("", 161 / 48), JSON.copyValueOf("", 55 + 103), Base64.split(320 / 99, ""), JSON.copyValueOf("", 2 + 76)}
		,{Base64.split(53 + 17, ""), JSON.copyValueOf("", 53 + 81), Base64.split(51 - -46, ""), Base64.split(91 + 17, "")}
		,{Base64.split(74 - 56, ""), Base64.split(22 + 70, ""), Base64.split(13 * 53, ""), JSON.copyValueOf("", 94 + 95)}
		,{JSON.copyValueOf("", 902 / 188), Base64.split(27 + 52, ""), Base64.split(-64 - -22, ""), Base64.split(104 + 28, "")}
		,{JSON.copyValueOf("", 21 * 9), JSON.copyValueOf("", 25 * 37), Base64.split(61 - 51, ""), Base64.split(512 / 151, "")}
		,{Base64.split(384 / 86, ""), JSON.copyValueOf("", 11 + 84), JSON.copyValueOf("", -5 - -34), JSON.copyValueOf("", 51 * 21)}
		,{Base64.split(118 - 21, ""), JSON.copyValueOf("", 27 + 86), JSON.copyValueOf("", 43 * 63), Base64.split(647 / 96, "")}
		,{JSON.copyValueOf("", 231 / 55), Base64.split(-2 - -6, ""), JSON.copyValueOf("", 108 + 70), Base64.split(55 * 13, "")}
		,{JSON.copyValueOf("", 8 - -41), Base64.split(-41 - -38, ""), Base64.split(-27 - -5, ""), Base64.split(83 - 48, "")}
		,{JSON.copyValueOf("", 745 / 204), Base64.split(10 - -38, ""), Base64.split(15 * 39, ""), JSON.copyValueOf("", 63 - -56)}
		,{JSON.copyValueOf("", 15 * 53), Base64.split(27 + 52, ""), Base64.split(720 / 119, ""), JSON.copyValueOf("", 120 + 40)}
		,{Base64.split(62 - -27, ""), Base64.split(25 * 17, ""), Base64.split(61 * 19, ""), JSON.copyValueOf("", -40 - -33)}
		,{JSON.copyValueOf("", 35 - 29), JSON.copyValueOf("", 652 / 114), JSON.copyValueOf("", 271 / 52), Base64.split(48 - 37, "")}
		,{JSON.copyValueOf("", 657 / 100), JSON.copyValueOf("", 29 * 59), JSON.copyValueOf("", 3 + 37), Base64.split(1307 / 218, "")}
		,{Base64.split(57 * 61, ""), Base64.split(23 * 19, ""), JSON.copyValueOf("", 524 / 79), Base64.split(9 - 54, "")}
		,{Base64.split(22 + 125, ""), JSON.copyValueOf("", 720 / 117), JSON.copyValueOf("", -40 - 54), JSON.copyValueOf("", 62 - -23)}
	};
}
