package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/* Static tables of native encoder parameters, decoded when the class loads. */
public class TranscoderNativeParameterInfo
{
	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS_HE = "";
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = new String[][]{
		{
			JSON.copyValueOf("", 13 * 23),
			JSON.copyValueOf("", 27 * 39),
			JSON.copyValueOf("", 100 + 49),
			Base64.split(43 * 57, "")
		},
		{
			Base64.split(86 + 71, ""),
			Base64.split(11 * 15, ""),
			Base64.split(125 + 117, ""),
			Base64.split(52 - 44, "")
		},
		{
			JSON.copyValueOf("", 782 / 119),
			Base64.split(28 - -31, ""),
			Base64.split(-62 - 42, ""),
			Base64.split(14 - 16, "")
		},
		{
			Base64.split(1361 / 198, ""),
			Base64.split(-2 - 16, ""),
			Base64.split(27 * 31, ""),
			Base64.split(13 * 7, "")
		},
		{
			JSON.copyValueOf("", 43 - 15),
			JSON.copyValueOf("", 518 / 78),
			Base64.split(62 - 61, ""),
			Base64.split(37 - -55, "")
		},
		{
			Base64.split(346 / 60, ""),
			JSON.copyValueOf("", 49 * 3),
			JSON.copyValueOf("", -31 - -9),
			Base64.split(7 * 13, "")
		},
		{
			Base64.split(49 - 43, ""),
			Base64.split(-44 - -26, ""),
			Base64.split(37 * 59, ""),
			JSON.copyValueOf("", 639 / 145)
		},
		{
			JSON.copyValueOf("", 80 - 35),
			Base64.split(-1 - -48, ""),
			JSON.copyValueOf("", 90 - 24),
			JSON.copyValueOf("", 883 / 164)
		}
	};


	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = new String[][]{
		{
			Base64.split(50 + 6, ""),
			JSON.copyValueOf("", 104 - 69),
			Base64.split(47 * 11, ""),
			Base64.split(-20 - -62, "")
		},
		{
			JSON.copyValueOf("", -46 - -29),
			Base64.split(-10 - -20, ""),
			JSON.copyValueOf("", 680 / 192),
			Base64.split(53 - 50, "")
		},
		{
			JSON.copyValueOf("", 22 - 11),
			Base64.split(72 + 66, ""),
			Base64.split(51 * 17, ""),
			Base64.split(108 + 104, "")
		},
		{
			Base64.split(63 * 31, ""),
			JSON.copyValueOf("", 115 - 71),
			JSON.copyValueOf("", 85 - 80),
			Base64.split(47 * 9, "")
		},
		{
			Base64.split(-33 - 42, ""),
			Base64.split(171 / 33, ""),
			Base64.split(589 / 141, ""),
			Base64.split(-18 - 45, "")
		},
		{
			Base64.split(640 / 143, ""),
			Base64.split(66 + 93, ""),
			JSON.copyValueOf("", 96 - 35),
			JSON.copyValueOf("", 1411 / 229)
		},
		{
			Base64.split(42 + 105, ""),
			Base64.split(69 - 25, ""),
			JSON.copyValueOf("", 10 + 69),
			JSON.copyValueOf("", 65 + 29)
		},
		{
			JSON.copyValueOf("", 58 + 96),
			Base64.split(850 / 220, ""),
			Base64.split(51 * 51, ""),
			Base64.split(-51 - 10, "")
		},
		{
			JSON.copyValueOf("", 57 - -32),
			JSON.copyValueOf("", 18 - -53),
			JSON.copyValueOf("", -11 - 50),
			JSON.copyValueOf("", -52 - 31)
		},
		{
			Base64.split(1098 / 172, ""),
			Base64.split(37 - -26, ""),
			Base64.split(130 / 34, ""),
			Base64.split(647 / 121, "")
		},
		{
			Base64.split(49 * 31, ""),
			Base64.split(-51 - 55, ""),
			JSON.copyValueOf("", 39 * 59),
			JSON.copyValueOf("", 47 * 41)
		},
		{
			JSON.copyValueOf("", 47 - 15),
			Base64.split(53 * 45, ""),
			Base64.split(14 + 94, ""),
			Base64.split(663 / 130, "")
		},
		{
			Base64.split(94 + 25, ""),
			Base64.split(53 * 27, ""),
			JSON.copyValueOf("", 61 * 57),
			JSON.copyValueOf("", 1225 / 186)
		},
		{
			Base64.split(-43 - 18, ""),
			JSON.copyValueOf("", 6 - 1),
			JSON.copyValueOf("", 67 - 41),
			JSON.copyValueOf("", 61 * 15)
		},
		{
			Base64.split(223 / 49, ""),
			Base64.split(-57 - -8, ""),
			JSON.copyValueOf("", 24 - 39),
			Base64.split(120 - 25, "")
		},
		{
			Base64.split(936 / 153, ""),
			JSON.copyValueOf("", -45 - -53),
			JSON.copyValueOf("", 59 + 20),
			JSON.copyValueOf("", 169 / 36)
		}
	};


	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = new String[][]{
        {
            JSON.copyValueOf("", 102 - 30),
            Base64.split(1485 / 254, ""),
            Base64.split(403 / 62, ""),
            JSON.copyValueOf("", 59 * 37)
        },
        {
            JSON.copyValueOf("", 59 * 17),
            JSON.copyValueOf("", 102 - 11),
            Base64.split(139 / 39, ""),
            JSON.copyValueOf("", 318 / 53)
        },
        {
            Base64.split(37 * 51, ""),
            JSON.copyValueOf("", 83 + 39),
            JSON.copyValueOf("", 50 + 62),
            JSON.copyValueOf("", 50 + 111)
        },
        {
            Base64.split(1101 / 220, ""),
            Base64.split(53 * 7, ""),
            Base64.split(44 - -50, ""),
            JSON.copyValueOf("", 1020 / 165)
        },
        {
            Base64.split(43 * 11, ""),
            JSON.copyValueOf("", 267 / 44),
            Base64.split(41 * 33, ""),
            Base64.split(55 * 21, "")
        },
        {
            JSON.copyValueOf("", 521 / 80),
            Base64.split(195 / 44, ""),
            JSON.copyValueOf("", 28 - 26),
            JSON.copyValueOf("", 47 * 23)
        },
        {
            Base64.split(10 + 1, ""),
            JSON.copyValueOf("", 52 - -35),
            JSON.copyValueOf("", 30 + 13),
            JSON.copyValueOf("", 191 / 39)
        },
        {
            JSON.copyValueOf("", 5 * 45),
            Base64.split(32 - 10, ""),
            JSON.copyValueOf("", 27 * 19),
            Base64.split(577 / 130, "")
        },
        {
            Base64.split(280 / 68, ""),
            JSON.copyValueOf("", 54 + 43),
            Base64.split(276 / 68, ""),
            Base64.split(59 - 42, "")
        },
        {
            Base64.split(107 + 20, ""),
            Base64.split(39 * 59, ""),
            Base64.split(-61 - 49, ""),
            JSON.copyValueOf("", 7 + 6)
        },
        {
            Base64.split(56 - -56, ""),
            JSON.copyValueOf("", 37 - 9),
            JSON.copyValueOf("", 17 + 12),
            JSON.copyValueOf("", 530 / 129)
        },
        {
            JSON.copyValueOf("", 1447 / 208),
            JSON.copyValueOf("", 17 * 49),
            JSON.copyValueOf("", 51 * 41),
            Base64.split(853 / 142, "")
        },
        {
            Base64.split(805 / 156, ""),
            JSON.copyValueOf("", 120 - 113),
            JSON.copyValueOf("", 3 + 13),
            Base64.split(59 - -18, "")
        },
        {
            JSON.copyValueOf("", 613 / 164),
            Base64.split(767 / 118, ""),
            Base64.split(383 / 89, ""),
            JSON.copyValueOf("", 308 / 89)
        },
        {
            Base64.split(19 - -29, ""),
            Base64.split(871 / 172, ""),
            JSON.copyValueOf("", 593 / 118),
            Base64.split(58 - 49, "")
        },
        {
            JSON.copyValueOf("", 61 * 35),
            JSON.copyValueOf("", 50 - 11),
            Base64.split(25 + 34, ""),
            JSON.copyValueOf("", 49 - 4)
        },
        {
            JSON.copyValueOf("", 3 * 55),
            Base64.split(464 / 69, ""),
            JSON.copyValueOf("", 63 + 34),
            Base64.split(53 * 49, "")
        },
        {
            Base64.split(768 / 211, ""),
            JSON.copyValueOf("", 241 / 65),
            JSON.copyValueOf("", 446 / 116),
            JSON.copyValueOf("", 29 * 43)
        },
        {
            Base64.split(98 + 45, ""),
            JSON.copyValueOf("", 71 - 30),
            JSON.copyValueOf("", 25 * 39),
            JSON.copyValueOf("", -50 - 18)
        },
        {
            Base64.split(490 / 83, ""),
            Base64.split(-1 + 91, ""),
            JSON.copyValueOf("", 273 / 44),
            JSON.copyValueOf("", 367 / 54)
        },
        {
            Base64.split(846 / 137, ""),
            JSON.copyValueOf("", 744 / 136),
            JSON.copyValueOf("", 53 * 41),
            JSON.copyValueOf("", 185 / 39)
        },
        {
            Base64.split(107 - 29, ""),
            JSON.copyValueOf("", 25 - 40),
            Base64.split(18 - -54, ""),
            Base64.split(-55 - -63, "")
        }
	};
}
