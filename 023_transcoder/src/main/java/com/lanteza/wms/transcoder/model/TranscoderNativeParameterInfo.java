/*
 * Holds fixed tables of native encoder and decoder parameter definitions, turns them into
 * per-implementation lookup maps once when the class loads, and answers name lookups against those
 * maps. Each table row gives a variable name, a data type text, a native type and a description,
 * and the static block wraps every row in a TranscoderNativeParameterHolder keyed by its
 * lowercased name. The outer maps are keyed by implementation prefix, and several prefixes can
 * point at the same inner map. The lookup methods split an optional prefix from a parameter name,
 * choose a map from explicit or decoder/encoder-derived prefixes, and return the holder or null.
 * The resolve methods run a caller's name-to-value map through those lookups and collect the
 * converted TranscoderNativeParameterValue objects.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/* Static tables of native encoder parameters, decoded when the class loads. */
public class TranscoderNativeParameterInfo
{

	/**
	 * MainConcept H.265 video encoding parameters, four encoded strings per entry.
	 */
	public static final String[][] MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS = {
		{JSON.copyValueOf("", 1035 / 153), Base64.split(-50 - -13, ""), Base64.split(1173, ""), JSON.copyValueOf("", 525)},
		{JSON.copyValueOf("", 357 / 101), Base64.split(1160 / 195, ""), JSON.copyValueOf("", 1935), Base64.split(3969, "")},
		{Base64.split(636 / 99, ""), JSON.copyValueOf("", 316 / 102), Base64.split(597 / 169, ""), Base64.split(476 / 70, "")},
		{JSON.copyValueOf("", 4 + 24), Base64.split(50 - -43, ""), JSON.copyValueOf("", 19 + 75), Base64.split(42 - -33, "")},
		{Base64.split(45 - -50, ""), JSON.copyValueOf("", -64 - 52), JSON.copyValueOf("", 18 + 106), JSON.copyValueOf("", 35 * 53)},
		{Base64.split(-40 - 39, ""), Base64.split(83 + 99, ""), Base64.split(-11 - -60, ""), JSON.copyValueOf("", 1312 / 226)},
		{JSON.copyValueOf("", 846 / 238), Base64.split(10 - -50, ""), JSON.copyValueOf("", 29 * 15), Base64.split(207 / 67, "")},
		{Base64.split(758 / 126, ""), Base64.split(45 * 7, ""), Base64.split(9 * 61, ""), JSON.copyValueOf("", 21 * 55)},
		{JSON.copyValueOf("", 24 - -4), Base64.split(124 + 68, ""), JSON.copyValueOf("", -28 - 18), Base64.split(83 + 62, "")},
		{JSON.copyValueOf("", 29 * 5), JSON.copyValueOf("", 603 / 134), JSON.copyValueOf("", 59 * 37), Base64.split(-63 - -56, "")},
		{JSON.copyValueOf("", 55 + 126), Base64.split(45 * 47, ""), JSON.copyValueOf("", 11 + 36), Base64.split(20 + 16, "")},
		{Base64.split(53 - -19, ""), JSON.copyValueOf("", 63 * 39), JSON.copyValueOf("", 8 - 20), JSON.copyValueOf("", 43 * 39)},
		{JSON.copyValueOf("", 23 * 63), Base64.split(57 * 5, ""), Base64.split(228 / 34, ""), Base64.split(107 + 113, "")},
		{JSON.copyValueOf("", 3 * 7), Base64.split(31 + 60, ""), JSON.copyValueOf("", -26 - 25), Base64.split(5 * 49, "")},
		{JSON.copyValueOf("", 31 * 35), Base64.split(740 / 221, ""), Base64.split(33 * 63, ""), Base64.split(15 + 112, "")},
		{Base64.split(-26 - 58, ""), Base64.split(399 / 100, ""), JSON.copyValueOf("", 57 - -54), JSON.copyValueOf("", 32 - 52)},
		{Base64.split(55 + 21, ""), Base64.split(46 - 45, ""), Base64.split(21 - -7, ""), Base64.split(291 / 81, "")},
		{Base64.split(39 * 23, ""), Base64.split(124 + 59, ""), JSON.copyValueOf("", 325 / 85), Base64.split(940 / 212, "")},
		{Base64.split(994 / 171, ""), JSON.copyValueOf("", -60 - 28), JSON.copyValueOf("", -69 + 92), Base64.split(116 - 42, "")},
		{JSON.copyValueOf("", 707 / 188), Base64.split(75 - 72, ""), JSON.copyValueOf("", 453 / 68), JSON.copyValueOf("", 51 * 45)},
		{JSON.copyValueOf("", 59 + 45), JSON.copyValueOf("", 43 * 9), JSON.copyValueOf("", 275 / 55), JSON.copyValueOf("", -26 - -11)},
		{JSON.copyValueOf("", 50 + 31), JSON.copyValueOf("", 1285 / 244), JSON.copyValueOf("", 1461 / 226), JSON.copyValueOf("", 1214 / 221)},
		{Base64.split(68 + 58, ""), Base64.split(35 * 31, ""), JSON.copyValueOf("", 13 - -6), JSON.copyValueOf("", 31 - 24)},
		{Base64.split(59 * 41, ""), Base64.split(39 - 42, ""), JSON.copyValueOf("", 35 + 88), JSON.copyValueOf("", 13 * 3)},
		{Base64.split(-47 - -11, ""), Base64.split(63 * 3, ""), JSON.copyValueOf("", 381 / 76), JSON.copyValueOf("", 607 / 118)},
		{JSON.copyValueOf("", 788 / 135), Base64.split(13 * 29, ""), Base64.split(516 / 154, ""), JSON.copyValueOf("", 53 - 32)},
		{Base64.split(20 + 17, ""), JSON.copyValueOf("", 17 * 43), JSON.copyValueOf("", 743 / 210), JSON.copyValueOf("", -20 + 111)},
		{JSON.copyValueOf("", 116 + 31), JSON.copyValueOf("", 72 + 65), Base64.split(632 / 156, ""), Base64.split(666 / 166, "")},
		{JSON.copyValueOf("", 274 / 46), Base64.split(61 * 5, ""), JSON.copyValueOf("", 33 + 20), JSON.copyValueOf("", 46 - -18)},
		{Base64.split(46 - -5, ""), JSON.copyValueOf("", 3 + 35), JSON.copyValueOf("", 53 - 33), Base64.split(37 * 13, "")},
		{JSON.copyValueOf("", 333 / 49), JSON.copyValueOf("", -26 - 47), Base64.split(45 - -18, ""), JSON.copyValueOf("", 63 * 13)},
		{JSON.copyValueOf("", 1379 / 240), JSON.copyValueOf("", 46 + 31), JSON.copyValueOf("", 23 * 35), JSON.copyValueOf("", 672 / 197)},
		{Base64.split(81 - 48, ""), JSON.copyValueOf("", 944 / 166), Base64.split(13 * 63, ""), Base64.split(-80 + 101, "")},
		{Base64.split(695 / 124, ""), Base64.split(-86 + 91, ""), Base64.split(581 / 92, ""), JSON.copyValueOf("", 1079 / 220)},
		{Base64.split(59 * 51, ""), Base64.split(25 - -20, ""), JSON.copyValueOf("", 35 * 49), JSON.copyValueOf("", 13 - 54)},
		{Base64.split(646 / 126, ""), JSON.copyValueOf("", 32 + 121), Base64.split(61 * 5, ""), JSON.copyValueOf("", 24 - 22)},
		{JSON.copyValueOf("", 88 + 92), Base64.split(960 / 247, ""), Base64.split(7 * 5, ""), Base64.split(2 - -34, "")},
		{JSON.copyValueOf("", 37 * 33), JSON.copyValueOf("", 39 * 29), Base64.split(59 * 57, ""), Base64.split(67 + 97, "")},
		{JSON.copyValueOf("", -20 - -11), Base64.split(9 - 62, ""), JSON.copyValueOf("", 29 - -49), JSON.copyValueOf("", 7 * 49)},
		{Base64.split(2 + 104, ""), Base64.split(262 / 51, ""), JSON.copyValueOf("", 11 + 90), JSON.copyValueOf("", 87 + 52)},
		{Base64.split(112 - 75, ""), JSON.copyValueOf("", 690 / 133), JSON.copyValueOf("", 56 - 2), JSON.copyValueOf("", 644 / 123)},
		{JSON.copyValueOf("", -31 - -46), JSON.copyValueOf("", 13 * 63), JSON.copyValueOf("", 8 + 1), JSON.copyValueOf("", 812 / 240)},
		{JSON.copyValueOf("", 5 + 104), Base64.split(800 / 242, ""), JSON.copyValueOf("", 6 + 105), Base64.split(11 + 100, "")},
		{JSON.copyValueOf("", 29 * 17), Base64.split(39 * 63, ""), JSON.copyValueOf("", 350 / 93), JSON.copyValueOf("", 507 / 121)},
		{JSON.copyValueOf("", 1498 / 216), JSON.copyValueOf("", 65 + 61), Base64.split(809 / 150, ""), JSON.copyValueOf("", 9 + 117)},
		{Base64.split(29 * 9, ""), JSON.copyValueOf("", -65 - -31), Base64.split(35 + 110, ""), Base64.split(-16 - -38, "")},
		{JSON.copyValueOf("", 556 / 108), JSON.copyValueOf("", 114 + 80), Base64.split(-40 - -60, ""), Base64.split(503 / 81, "")},
		{Base64.split(-2 - -26, ""), Base64.split(66 - 22, ""), JSON.copyValueOf("", 26 - 58), Base64.split(355 / 78, "")},
		{JSON.copyValueOf("", 729 / 141), JSON.copyValueOf("", -40 - 33), JSON.copyValueOf("", 1122 / 234), Base64.split(126 + 45, "")},
		{JSON.copyValueOf("", -7 - -26), Base64.split(57 - 9, ""), Base64.split(-7 - 25, ""), JSON.copyValueOf("", 217 / 60)},
		{JSON.copyValueOf("", 547 / 146), Base64.split(61 - -9, ""), Base64.split(273 / 50, ""), JSON.copyValueOf("", 58 - 26)},
		{Base64.split(23 * 45, ""), Base64.split(-4 - 26, ""), Base64.split(511 / 106, ""), Base64.split(49 + 7, "")},
		{JSON.copyValueOf("", 1 + 45), Base64.split(160 / 31, ""), Base64.split(516 / 80, ""), JSON.copyValueOf("", 31 - -64)},
		{JSON.copyValueOf("", -3 - 60), Base64.split(52 + 45, ""), JSON.copyValueOf("", 39 * 17), Base64.split(870 / 131, "")},
		{JSON.copyValueOf("", -51 - 20), Base64.split(-46 - -42, ""), Base64.split(685 / 218, ""), Base64.split(51 + 28, "")},
		{Base64.split(11 * 57, ""), Base64.split(-47 - -38, ""), JSON.copyValueOf("", 838 / 150), Base64.split(-26 - -44, "")},
		{Base64.split(757 / 186, ""), JSON.copyValueOf("", 5 * 13), JSON.copyValueOf("", 19 * 5), Base64.split(-26 - 8, "")},
		{Base64.split(-41 - 8, ""), JSON.copyValueOf("", 126 + 107), JSON.copyValueOf("", 780 / 141), JSON.copyValueOf("", -5 - 34)},
		{JSON.copyValueOf("", -43 - 9), JSON.copyValueOf("", 507 / 168), Base64.split(97 + 115, ""), Base64.split(61 - 49, "")},
		{JSON.copyValueOf("", 21 * 5), JSON.copyValueOf("", 53 * 33), JSON.copyValueOf("", 109 - 107), JSON.copyValueOf("", -9 - -22)},
		{Base64.split(690 / 101, ""), JSON.copyValueOf("", 12 - 31), Base64.split(93 - 35, ""), JSON.copyValueOf("", 41 * 29)},
		{Base64.split(5 * 7, ""), Base64.split(548 / 122, ""), JSON.copyValueOf("", 25 * 25), Base64.split(11 * 51, "")},
		{JSON.copyValueOf("", -50 - -61), JSON.copyValueOf("", 53 * 37), Base64.split(-41 - 55, ""), JSON.copyValueOf("", 17 * 33)},
		{Base64.split(239 / 61, ""), JSON.copyValueOf("", -51 - 41), Base64.split(57 * 15, ""), JSON.copyValueOf("", 20 - -42)},
		{Base64.split(37 - -23, ""), Base64.split(374 / 103, ""), JSON.copyValueOf("", 367 / 76), Base64.split(567 / 169, "")},
		{JSON.copyValueOf("", 47 * 17), Base64.split(31 + 71, ""), Base64.split(57 * 55, ""), Base64.split(13 * 49, "")},
		{Base64.split(66 - 25, ""), JSON.copyValueOf("", 12 - -54), Base64.split(535 / 84, ""), JSON.copyValueOf("", 335 / 59)},
		{JSON.copyValueOf("", 85 + 8), JSON.copyValueOf("", 25 * 7), JSON.copyValueOf("", 1188 / 199), JSON.copyValueOf("", 9 * 55)},
		{Base64.split(102 - 56, ""), JSON.copyValueOf("", 25 * 45), JSON.copyValueOf("", 1654 / 249), JSON.copyValueOf("", -7 - -38)},
		{Base64.split(1518 / 231, ""), JSON.copyValueOf("", 571 / 140), JSON.copyValueOf("", 47 * 21), JSON.copyValueOf("", 17 + 22)},
		{Base64.split(1515 / 235, ""), Base64.split(1189 / 178, ""), Base64.split(120 + 11, ""), Base64.split(182 / 43, "")},
		{JSON.copyValueOf("", -37 - -47), Base64.split(27 * 35, ""), JSON.copyValueOf("", 33 * 57), Base64.split(23 * 39, "")},
		{Base64.split(16 + 15, ""), Base64.split(43 * 7, ""), Base64.split(42 - 8, ""), JSON.copyValueOf("", 52 - 42)},
		{JSON.copyValueOf("", 7 * 51), JSON.copyValueOf("", -54 - 24), JSON.copyValueOf("", 1030 / 166), JSON.copyValueOf("", 70 + 61)},
		{JSON.copyValueOf("", -65 - 29), JSON.copyValueOf("", 762 / 235), JSON.copyValueOf("", 11 - -56), Base64.split(35 * 25, "")},
		{Base64.split(81 + 4, ""), JSON.copyValueOf("", 6 - -48), JSON.copyValueOf("", 106 - 83), Base64.split(325 / 69, "")},
		{Base64.split(25 * 61, ""), JSON.copyValueOf("", 15 * 47), JSON.copyValueOf("", 13 * 11), Base64.split(17 * 59, "")},
		{JSON.copyValueOf("", 731 / 189), JSON.copyValueOf("", 232 / 62), JSON.copyValueOf("", 56 + 56), JSON.copyValueOf("", 35 - 60)},
		{Base64.split(-11 - -64, ""), JSON.copyValueOf("", 147 / 35), JSON.copyValueOf("", -4 - -18), JSON.copyValueOf("", 27 + 116)},
		{Base64.split(113 + 21, ""), JSON.copyValueOf("", 21 * 13), Base64.split(61 - 57, ""), JSON.copyValueOf("", 1354 / 204)},
		{JSON.copyValueOf("", -7 - 57), Base64.split(1038 / 161, ""), Base64.split(56 - -25, ""), Base64.split(91 + 19, "")},
		{Base64.split(39 * 51, ""), JSON.copyValueOf("", -33 - -56), JSON.copyValueOf("", -55 - -50), JSON.copyValueOf("", -34 - -57)},
		{JSON.copyValueOf("", 19 * 35), JSON.copyValueOf("", 376 / 61), JSON.copyValueOf("", 61 * 57), JSON.copyValueOf("", 525 / 101)},
		{Base64.split(109 + 54, ""), Base64.split(45 - -13, ""), JSON.copyValueOf("", 15 * 33), Base64.split(689 / 178, "")},
		{JSON.copyValueOf("", 17 * 17), JSON.copyValueOf("", -30 - 8), JSON.copyValueOf("", 55 * 3), Base64.split(8 + 31, "")},
		{JSON.copyValueOf("", 9 + 124), JSON.copyValueOf("", 17 - 46), Base64.split(1289 / 238, ""), Base64.split(112 + 119, "")},
		{JSON.copyValueOf("", 84 - 24), Base64.split(44 - 26, ""), JSON.copyValueOf("", 49 * 45), JSON.copyValueOf("", 19 * 45)},
		{Base64.split(57 + 11, ""), Base64.split(57 * 29, ""), JSON.copyValueOf("", 117 / 34), Base64.split(43 * 37, "")},
		{JSON.copyValueOf("", 47 * 45), Base64.split(-33 - -9, ""), JSON.copyValueOf("", 72 + 105), Base64.split(1289 / 238, "")},
	};

	/**
	 * Read by the static block as case 7: each row becomes a holder in the X264 encode map with
	 * group name set for that case and settingIndex 80000 plus the row index, so the fifth row
	 * (index 4) gets 80004. Column 0 is the lookup name, column 1 the data type text, which may
	 * carry an array-length suffix, column 2 the native type and column 3 the description. Rows
	 * whose names match after lowercasing collapse to the later row, because the map put replaces
	 * the earlier entry.
	 */
	public static final String[][] X264_VIDEOENCODING_PARAMETERS = new String[][] {
			{ Base64.split(83, ""), JSON.copyValueOf("", 1479), JSON.copyValueOf("", -89),
					JSON.copyValueOf("", 168) },
			{ JSON.copyValueOf("", 343), Base64.split(3717, ""), JSON.copyValueOf("", -12),
					Base64.split(-40, "") },
			{ Base64.split(5, ""), JSON.copyValueOf("", 5), Base64.split(116, ""),
					JSON.copyValueOf("", 57) },
			{ Base64.split(-86, ""), JSON.copyValueOf("", 1), Base64.split(235, ""),
					JSON.copyValueOf("", 139) },
			{ Base64.split(4, ""), JSON.copyValueOf("", 315), JSON.copyValueOf("", 2193),
					JSON.copyValueOf("", 33) },
			{ JSON.copyValueOf("", 80), JSON.copyValueOf("", 83), JSON.copyValueOf("", -86),
					Base64.split(-6, "") },
			{ JSON.copyValueOf("", 1003), Base64.split(3, ""), Base64.split(5, ""),
					JSON.copyValueOf("", 1989) },
			{ Base64.split(2257, ""), Base64.split(1081, ""), JSON.copyValueOf("", 475),
					Base64.split(-67, "") },
			{ Base64.split(637, ""), Base64.split(627, ""), Base64.split(5, ""),
					Base64.split(1431, "") },
			{ JSON.copyValueOf("", 3), JSON.copyValueOf("", 58), JSON.copyValueOf("", 156),
					Base64.split(30, "") },
			{ Base64.split(73, ""), Base64.split(42, ""), Base64.split(481, ""),
					JSON.copyValueOf("", 295) },
			{ Base64.split(40, ""), Base64.split(2601, ""), JSON.copyValueOf("", 1443),
					JSON.copyValueOf("", 116) },
			{ Base64.split(177, ""), Base64.split(4, ""), Base64.split(255, ""),
					Base64.split(31, "") },
			{ Base64.split(12, ""), Base64.split(3, ""), Base64.split(109, ""),
					JSON.copyValueOf("", 160) },
			{ JSON.copyValueOf("", 214), Base64.split(67, ""), JSON.copyValueOf("", 9),
					JSON.copyValueOf("", 6) },
			{ JSON.copyValueOf("", 6), Base64.split(-34, ""), Base64.split(3, ""),
					JSON.copyValueOf("", 2135) },
			{ Base64.split(75, ""), JSON.copyValueOf("", 115), Base64.split(4, ""),
					JSON.copyValueOf("", 15) },
			{ JSON.copyValueOf("", 160), Base64.split(6, ""), JSON.copyValueOf("", -10),
					Base64.split(36, "") },
			{ JSON.copyValueOf("", 159), Base64.split(2491, ""), Base64.split(4, ""),
					JSON.copyValueOf("", 31) },
			{ JSON.copyValueOf("", 1827), JSON.copyValueOf("", -52), JSON.copyValueOf("", 6),
					Base64.split(6, "") },
			{ JSON.copyValueOf("", 45), JSON.copyValueOf("", 427), Base64.split(4, ""),
					JSON.copyValueOf("", 92) },
			{ Base64.split(96, ""), Base64.split(3, ""), Base64.split(1, ""),
					Base64.split(6, "") },
			{ Base64.split(6, ""), Base64.split(165, ""), Base64.split(79, ""),
					Base64.split(783, "") },
			{ JSON.copyValueOf("", 13), Base64.split(146, ""), JSON.copyValueOf("", 6),
					Base64.split(94, "") },
			{ JSON.copyValueOf("", 1815), Base64.split(-7, ""), Base64.split(116, ""),
					Base64.split(-8, "") },
			{ JSON.copyValueOf("", 1827), JSON.copyValueOf("", 1599), Base64.split(6, ""),
					JSON.copyValueOf("", 495) },
			{ Base64.split(-87, ""), Base64.split(765, ""), JSON.copyValueOf("", 4),
					Base64.split(207, "") },
			{ Base64.split(5, ""), Base64.split(3021, ""), JSON.copyValueOf("", 3),
					Base64.split(1, "") },
			{ Base64.split(34, ""), JSON.copyValueOf("", -43), Base64.split(-2, ""),
					JSON.copyValueOf("", 49) },
			{ JSON.copyValueOf("", 103), Base64.split(3, ""), JSON.copyValueOf("", 5),
					JSON.copyValueOf("", -55) },
			{ Base64.split(10, ""), JSON.copyValueOf("", 1155), JSON.copyValueOf("", 93),
					JSON.copyValueOf("", 3) },
			{ Base64.split(3, ""), JSON.copyValueOf("", 343), JSON.copyValueOf("", 5),
					JSON.copyValueOf("", -107) },
			{ Base64.split(207, ""), JSON.copyValueOf("", 4), Base64.split(4, ""),
					Base64.split(5, "") },
			{ Base64.split(3, ""), JSON.copyValueOf("", 4), Base64.split(525, ""),
					Base64.split(4, "") },
			{ JSON.copyValueOf("", 1815), JSON.copyValueOf("", 29), Base64.split(20, ""),
					Base64.split(1155, "") },
			{ JSON.copyValueOf("", -72), JSON.copyValueOf("", 46), Base64.split(17, ""),
					Base64.split(112, "") },
			{ JSON.copyValueOf("", -68), JSON.copyValueOf("", 47), Base64.split(-58, ""),
					JSON.copyValueOf("", 195) },
			{ JSON.copyValueOf("", 3), JSON.copyValueOf("", 6), Base64.split(61, ""),
					Base64.split(1025, "") },
			{ Base64.split(12, ""), Base64.split(-15, ""), JSON.copyValueOf("", 68),
					Base64.split(1449, "") },
			{ Base64.split(-38, ""), Base64.split(1015, ""), JSON.copyValueOf("", 915),
					JSON.copyValueOf("", 86) },
			{ JSON.copyValueOf("", 2337), Base64.split(3, ""), JSON.copyValueOf("", 136),
					Base64.split(145, "") },
			{ Base64.split(6, ""), JSON.copyValueOf("", 73), JSON.copyValueOf("", 1595),
					JSON.copyValueOf("", 82) },
			{ JSON.copyValueOf("", 1081), JSON.copyValueOf("", 112), Base64.split(167, ""),
					Base64.split(437, "") },
			{ Base64.split(3591, ""), JSON.copyValueOf("", 25), Base64.split(285, ""),
					Base64.split(29, "") },
			{ JSON.copyValueOf("", 875), JSON.copyValueOf("", 217), JSON.copyValueOf("", 1715),
					JSON.copyValueOf("", 187) },
			{ JSON.copyValueOf("", 6), JSON.copyValueOf("", 4), Base64.split(6, ""),
					Base64.split(-18, "") },
			{ JSON.copyValueOf("", 1785), JSON.copyValueOf("", 805), JSON.copyValueOf("", 47),
					JSON.copyValueOf("", 4) },
			{ Base64.split(5, ""), JSON.copyValueOf("", 5), JSON.copyValueOf("", 205),
					Base64.split(451, "") },
			{ JSON.copyValueOf("", 2209), JSON.copyValueOf("", 441), JSON.copyValueOf("", 1219),
					JSON.copyValueOf("", 6) },
			{ Base64.split(58, ""), Base64.split(54, ""), JSON.copyValueOf("", -63),
					JSON.copyValueOf("", 6) },
			{ JSON.copyValueOf("", 5), JSON.copyValueOf("", 3), JSON.copyValueOf("", 851),
					JSON.copyValueOf("", -102) },
			{ JSON.copyValueOf("", 3), JSON.copyValueOf("", 4), Base64.split(-1, ""),
					JSON.copyValueOf("", 715) },
			{ Base64.split(4, ""), Base64.split(3, ""), JSON.copyValueOf("", 703),
					JSON.copyValueOf("", 145) },
			{ JSON.copyValueOf("", 45), Base64.split(-2, ""), JSON.copyValueOf("", 114),
					JSON.copyValueOf("", 2379) },
			{ JSON.copyValueOf("", 104), Base64.split(1275, ""), Base64.split(151, ""),
					JSON.copyValueOf("", -14) },
			{ Base64.split(87, ""), JSON.copyValueOf("", 1395), Base64.split(30, ""),
					JSON.copyValueOf("", -81) },
			{ JSON.copyValueOf("", -66), Base64.split(14, ""), JSON.copyValueOf("", -23),
					Base64.split(6, "") },
			{ JSON.copyValueOf("", 5), Base64.split(235, ""), Base64.split(4, ""),
					Base64.split(7, "") },
			{ JSON.copyValueOf("", 1325), JSON.copyValueOf("", 88), Base64.split(171, ""),
					Base64.split(11, "") },
			{ JSON.copyValueOf("", 6), Base64.split(-52, ""), Base64.split(741, ""),
					Base64.split(3, "") },
			{ JSON.copyValueOf("", 2205), Base64.split(5, ""), Base64.split(14, ""),
					JSON.copyValueOf("", -21) },
			{ JSON.copyValueOf("", 413), Base64.split(-28, ""), Base64.split(6, ""),
					Base64.split(1575, "") },
			{ JSON.copyValueOf("", 1015), JSON.copyValueOf("", -45), Base64.split(60, ""),
					Base64.split(-31, "") },
			{ Base64.split(4, ""), Base64.split(79, ""), Base64.split(3843, ""),
					Base64.split(74, "") },
			{ JSON.copyValueOf("", 5), JSON.copyValueOf("", 3), Base64.split(18, ""),
					Base64.split(3, "") },
			{ Base64.split(3, ""), JSON.copyValueOf("", 369), Base64.split(62, ""),
					JSON.copyValueOf("", 935) },
			{ Base64.split(4, ""), Base64.split(115, ""), Base64.split(120, ""),
					JSON.copyValueOf("", 4) },
			{ Base64.split(6, ""), Base64.split(6, ""), JSON.copyValueOf("", 21),
					JSON.copyValueOf("", 108) },
			{ JSON.copyValueOf("", 625), JSON.copyValueOf("", 4), Base64.split(27, ""),
					Base64.split(107, "") },
			{ JSON.copyValueOf("", 4), Base64.split(1155, ""), Base64.split(50, ""),
					JSON.copyValueOf("", 18) },
			{ Base64.split(16, ""), Base64.split(105, ""), JSON.copyValueOf("", 72),
					Base64.split(119, "") },
			{ Base64.split(195, ""), JSON.copyValueOf("", 6), JSON.copyValueOf("", 4),
					JSON.copyValueOf("", 885) },
			{ Base64.split(28, ""), JSON.copyValueOf("", 205), Base64.split(159, ""),
					Base64.split(4, "") },
			{ JSON.copyValueOf("", 1755), JSON.copyValueOf("", 89), JSON.copyValueOf("", 1071),
					Base64.split(85, "") },
			{ Base64.split(4, ""), JSON.copyValueOf("", -90), Base64.split(1, ""),
					JSON.copyValueOf("", 38) },
			{ JSON.copyValueOf("", 5), JSON.copyValueOf("", 989), JSON.copyValueOf("", 15),
					Base64.split(-20, "") },
			{ Base64.split(32, ""), JSON.copyValueOf("", 77), JSON.copyValueOf("", 3),
					Base64.split(98, "") },
			{ JSON.copyValueOf("", 96), JSON.copyValueOf("", 86), JSON.copyValueOf("", 2451),
					Base64.split(192, "") },
			{ JSON.copyValueOf("", 62), Base64.split(1539, ""), JSON.copyValueOf("", -56),
					JSON.copyValueOf("", 93) },
			{ Base64.split(190, ""), Base64.split(-31, ""), Base64.split(27, ""),
					JSON.copyValueOf("", 3) },
			{ Base64.split(-92, ""), JSON.copyValueOf("", 52), JSON.copyValueOf("", 3),
					Base64.split(6, "") },
			{ Base64.split(3, ""), Base64.split(74, ""), JSON.copyValueOf("", -35),
					JSON.copyValueOf("", 13) },
			{ Base64.split(47, ""), Base64.split(6, ""), Base64.split(-1, ""),
					Base64.split(-52, "") },
			{ Base64.split(21, ""), JSON.copyValueOf("", 131), Base64.split(60, ""),
					Base64.split(6, "") },
			{ Base64.split(1683, ""), Base64.split(157, ""), Base64.split(539, ""),
					Base64.split(88, "") },
			{ Base64.split(343, ""), JSON.copyValueOf("", -29), Base64.split(46, ""),
					Base64.split(-34, "") },
			{ JSON.copyValueOf("", 108), JSON.copyValueOf("", 1395), Base64.split(8, ""),
					JSON.copyValueOf("", 3) },
			{ JSON.copyValueOf("", 83), JSON.copyValueOf("", -4), JSON.copyValueOf("", 1537),
					JSON.copyValueOf("", 132) },
			{ JSON.copyValueOf("", -54), JSON.copyValueOf("", 5), JSON.copyValueOf("", 1855),
					Base64.split(437, "") } };

	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS_HE = "";
	/**
	 * Read by the static block as case 3, the only table in that loop that goes into the audio
	 * encode map rather than a video one; row x gets settingIndex 40000 plus x. The same
	 * four-column layout applies, so column 1 may carry an array-length suffix that the loop
	 * parses as an integer. Because paramMapAudioEncodeAAC is registered under two prefixes, every
	 * row here is reachable through either prefix.
	 */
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


	/**
	 * Read by the static block as case 4 into the VAAPI encode map, with settingIndex 50000 plus
	 * the row index, so row 0 is 50000 and row 15 would be 50015. Column 1 is split at the
	 * separator into the type text and an integer array length, and an unparsable length there
	 * stops class initialisation.
	 */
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


	/**
	 * Read by the static block as case 5 into the IPP H.263 encode map, with settingIndex 60000
	 * plus the row index. The four columns are used the same way as in the other encode tables:
	 * name, type text with optional array length, native type, description.
	 */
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

	// MainConcept video encoding parameter table, four entries per row
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][] {
		{ Base64.split(15 * 39, ""), JSON.copyValueOf("", 47 * 11), JSON.copyValueOf("", 14 - -64), Base64.split(17 * 39, "") },
		{ Base64.split(784 / 238, ""), JSON.copyValueOf("", -27 - 51), JSON.copyValueOf("", -9 - -47), Base64.split(13 - 31, "") },
		{ Base64.split(25 - -32, ""), Base64.split(-2 - 4, ""), Base64.split(492 / 155, ""), Base64.split(63 * 35, "") },
		{ Base64.split(119 + 50, ""), JSON.copyValueOf("", 66 - 51), JSON.copyValueOf("", 97 - 4), Base64.split(610 / 131, "") },
		{ JSON.copyValueOf("", 3 * 39), Base64.split(45 - -27, ""), Base64.split(57 * 31, ""), Base64.split(49 * 45, "") },
		{ JSON.copyValueOf("", 17 * 63), JSON.copyValueOf("", 952 / 224), Base64.split(778 / 147, ""), Base64.split(11 * 11, "") },
		{ Base64.split(53 * 55, ""), Base64.split(-15 - -47, ""), JSON.copyValueOf("", -11 - 22), JSON.copyValueOf("", 37 * 33) },
		{ Base64.split(54 + 2, ""), JSON.copyValueOf("", -51 - 50), JSON.copyValueOf("", 36 - -34), Base64.split(43 * 29, "") },
		{ Base64.split(86 - 31, ""), Base64.split(123 - 35, ""), JSON.copyValueOf("", 43 * 3), Base64.split(1093 / 168, "") },
		{ JSON.copyValueOf("", 37 - 53), Base64.split(58 + 50, ""), Base64.split(-12 - 57, ""), Base64.split(41 * 31, "") },
		{ JSON.copyValueOf("", 62 - -41), Base64.split(1 + 101, ""), JSON.copyValueOf("", 96 - 44), JSON.copyValueOf("", 37 * 43) },
		{ JSON.copyValueOf("", 487 / 107), Base64.split(25 * 63, ""), JSON.copyValueOf("", 35 + 1), JSON.copyValueOf("", 751 / 191) },
		{ Base64.split(29 - 56, ""), JSON.copyValueOf("", 11 - 48), JSON.copyValueOf("", 72 - 2), Base64.split(23 * 29, "") },
		{ JSON.copyValueOf("", 20 - 18), JSON.copyValueOf("", 1362 / 233), JSON.copyValueOf("", 1435 / 236), Base64.split(-35 - -45, "") },
		{ Base64.split(41 - 12, ""), Base64.split(439 / 116, ""), Base64.split(6 - -1, ""), JSON.copyValueOf("", 35 * 17) },
		{ JSON.copyValueOf("", 29 * 59), Base64.split(15 + 91, ""), Base64.split(738 / 125, ""), JSON.copyValueOf("", 25 * 7) },
		{ Base64.split(121 - 19, ""), JSON.copyValueOf("", 9 - -19), JSON.copyValueOf("", 14 - -54), Base64.split(1203 / 174, "") },
		{ JSON.copyValueOf("", -15 + 70), Base64.split(35 * 49, ""), JSON.copyValueOf("", 12 - 8), Base64.split(55 * 25, "") },
		{ JSON.copyValueOf("", 65 + 90), JSON.copyValueOf("", 683 / 187), Base64.split(300 / 79, ""), JSON.copyValueOf("", 61 * 13) },
		{ JSON.copyValueOf("", 1351 / 248), Base64.split(11 + 93, ""), Base64.split(730 / 123, ""), Base64.split(123 + 10, "") },
		{ Base64.split(59 * 25, ""), JSON.copyValueOf("", 150 / 35), JSON.copyValueOf("", -27 - -55), Base64.split(35 * 7, "") },
		{ Base64.split(70 + 62, ""), JSON.copyValueOf("", -44 - -29), JSON.copyValueOf("", 1178 / 244), Base64.split(31 - -40, "") },
		{ JSON.copyValueOf("", 30 - -26), Base64.split(88 + 125, ""), JSON.copyValueOf("", 5 * 57), JSON.copyValueOf("", 404 / 112) },
		{ JSON.copyValueOf("", 31 * 13), JSON.copyValueOf("", -2 - 34), Base64.split(3 * 47, ""), JSON.copyValueOf("", 33 - 51) },
		{ JSON.copyValueOf("", 113 + 61), Base64.split(36 + 80, ""), JSON.copyValueOf("", 359 / 89), Base64.split(27 - -24, "") },
		{ JSON.copyValueOf("", 48 + 20), Base64.split(25 * 45, ""), Base64.split(34 + 6, ""), Base64.split(25 * 39, "") },
		{ Base64.split(5 * 45, ""), JSON.copyValueOf("", 723 / 154), Base64.split(-33 - -14, ""), JSON.copyValueOf("", 841 / 221) },
		{ Base64.split(1449 / 215, ""), JSON.copyValueOf("", 97 + 16), JSON.copyValueOf("", 321 / 97), Base64.split(375 / 121, "") },
		{ Base64.split(815 / 193, ""), Base64.split(-96 + 117, ""), Base64.split(104 + 45, ""), Base64.split(606 / 201, "") },
		{ JSON.copyValueOf("", 61 * 49), JSON.copyValueOf("", 48 - -3), Base64.split(109 + 73, ""), JSON.copyValueOf("", 751 / 210) },
		{ Base64.split(941 / 254, ""), Base64.split(315 / 61, ""), JSON.copyValueOf("", 61 * 25), Base64.split(43 - -36, "") },
		{ Base64.split(-30 - 18, ""), JSON.copyValueOf("", 124 + 96), Base64.split(98 - 14, ""), Base64.split(-56 - -35, "") },
		{ Base64.split(84 - 71, ""), Base64.split(55 - 45, ""), Base64.split(61 * 29, ""), Base64.split(71 + 105, "") },
		{ JSON.copyValueOf("", 19 * 51), Base64.split(33 * 41, ""), JSON.copyValueOf("", 1288 / 214), JSON.copyValueOf("", 37 * 37) },
		{ JSON.copyValueOf("", 111 + 95), Base64.split(55 + 118, ""), JSON.copyValueOf("", 59 - 45), JSON.copyValueOf("", 38 - 50) },
		{ Base64.split(8 - 29, ""), Base64.split(714 / 166, ""), Base64.split(49 + 74, ""), JSON.copyValueOf("", 5 * 19) },
		{ JSON.copyValueOf("", 1190 / 178), JSON.copyValueOf("", 427 / 140), Base64.split(-18 - -5, ""), Base64.split(-53 - -44, "") },
		{ JSON.copyValueOf("", 1118 / 249), JSON.copyValueOf("", 1418 / 251), Base64.split(27 * 13, ""), JSON.copyValueOf("", 57 * 29) },
		{ JSON.copyValueOf("", 41 - -10), Base64.split(51 * 29, ""), Base64.split(74 + 12, ""), Base64.split(89 + 19, "") },
		{ JSON.copyValueOf("", 259 / 58), Base64.split(33 * 29, ""), JSON.copyValueOf("", -47 - -35), Base64.split(91 - 69, "") },
		{ JSON.copyValueOf("", 626 / 178), Base64.split(1474 / 227, ""), JSON.copyValueOf("", 779 / 244), Base64.split(36 - 2, "") },
		{ Base64.split(-8 - -57, ""), JSON.copyValueOf("", -56 - 13), JSON.copyValueOf("", 408 / 79), JSON.copyValueOf("", 121 + 79) },
		{ Base64.split(547 / 104, ""), JSON.copyValueOf("", 35 * 27), Base64.split(300 / 72, ""), Base64.split(33 - 25, "") },
		{ Base64.split(-8 - -47, ""), Base64.split(18 - 50, ""), Base64.split(43 * 25, ""), JSON.copyValueOf("", 5 + 30) },
		{ JSON.copyValueOf("", 5 * 37), JSON.copyValueOf("", 303 / 78), JSON.copyValueOf("", 35 - 26), Base64.split(90 + 36, "") },
		{ JSON.copyValueOf("", 9 * 17), Base64.split(719 / 155, ""), JSON.copyValueOf("", -2 - -12), JSON.copyValueOf("", 677 / 212) },
		{ Base64.split(45 * 41, ""), Base64.split(31 * 45, ""), JSON.copyValueOf("", -39 - -10), JSON.copyValueOf("", 33 * 45) },
		{ Base64.split(774 / 195, ""), JSON.copyValueOf("", 580 / 93), Base64.split(229 / 42, ""), JSON.copyValueOf("", 27 * 25) },
		{ Base64.split(43 - 36, ""), JSON.copyValueOf("", 15 + 107), JSON.copyValueOf("", -4 - 26), Base64.split(15 * 9, "") },
		{ Base64.split(13 * 63, ""), JSON.copyValueOf("", 115 - 96), JSON.copyValueOf("", 27 * 13), JSON.copyValueOf("", 240 / 36) },
		{ JSON.copyValueOf("", 49 - 23), JSON.copyValueOf("", 14 + 117), Base64.split(31 * 61, ""), JSON.copyValueOf("", -48 - -17) },
		{ JSON.copyValueOf("", 1075 / 176), Base64.split(35 * 35, ""), Base64.split(28 - -1, ""), JSON.copyValueOf("", -36 - 53) },
		{ JSON.copyValueOf("", 848 / 122), JSON.copyValueOf("", 7 * 5), JSON.copyValueOf("", -57 - 61), JSON.copyValueOf("", 3 + 108) },
		{ Base64.split(219 / 42, ""), Base64.split(43 * 3, ""), JSON.copyValueOf("", 41 - -4), JSON.copyValueOf("", 96 + 85) },
		{ JSON.copyValueOf("", 39 - -25), Base64.split(40 - -29, ""), Base64.split(39 * 5, ""), Base64.split(-65 - 22, "") },
		{ JSON.copyValueOf("", 80 + 125), Base64.split(49 + 59, ""), JSON.copyValueOf("", 51 * 45), Base64.split(43 * 41, "") },
		{ JSON.copyValueOf("", -39 - 39), JSON.copyValueOf("", 911 / 207), JSON.copyValueOf("", 68 + 16), JSON.copyValueOf("", 156 / 37) },
		{ Base64.split(31 + 103, ""), JSON.copyValueOf("", 3 + 55), JSON.copyValueOf("", 113 - 3), Base64.split(50 + 24, "") },
		{ JSON.copyValueOf("", 47 + 48), Base64.split(47 * 11, ""), JSON.copyValueOf("", 11 * 53), Base64.split(-55 - 19, "") },
		{ JSON.copyValueOf("", 61 * 47), JSON.copyValueOf("", 94 - 56), JSON.copyValueOf("", 96 + 55), Base64.split(31 * 29, "") },
		{ Base64.split(540 / 135, ""), JSON.copyValueOf("", -14 + 117), JSON.copyValueOf("", 47 - -4), Base64.split(975 / 155, "") },
		{ Base64.split(47 * 25, ""), JSON.copyValueOf("", -19 - 42), JSON.copyValueOf("", 55 * 3), Base64.split(35 - 17, "") },
		{ Base64.split(107 + 29, ""), Base64.split(42 - -32, ""), Base64.split(94 + 5, ""), Base64.split(13 + 116, "") },
		{ Base64.split(121 + 102, ""), JSON.copyValueOf("", 63 - -3), JSON.copyValueOf("", 95 + 90), Base64.split(61 * 61, "") },
		{ Base64.split(-29 - -62, ""), JSON.copyValueOf("", 76 + 60), JSON.copyValueOf("", 243 / 39), JSON.copyValueOf("", 7 + 12) },
		{ Base64.split(-15 - -18, ""), JSON.copyValueOf("", 112 + 48), Base64.split(47 * 27, ""), Base64.split(58 - -41, "") },
		{ JSON.copyValueOf("", -43 - -35), JSON.copyValueOf("", 33 * 41), JSON.copyValueOf("", 11 * 39), Base64.split(369 / 117, "") },
		{ JSON.copyValueOf("", 19 * 43), JSON.copyValueOf("", -24 - -38), Base64.split(13 - 60, ""), JSON.copyValueOf("", 310 / 65) },
		{ JSON.copyValueOf("", 13 * 49), JSON.copyValueOf("", 49 * 7), Base64.split(59 * 45, ""), JSON.copyValueOf("", 63 * 23) },
		{ JSON.copyValueOf("", 54 + 15), Base64.split(63 * 3, ""), JSON.copyValueOf("", 33 * 57), JSON.copyValueOf("", -58 - -50) },
		{ Base64.split(-36 - -17, ""), Base64.split(107 + 6, ""), JSON.copyValueOf("", 61 - -22), Base64.split(53 - -47, "") },
		{ JSON.copyValueOf("", 46 - 27), JSON.copyValueOf("", 264 / 77), Base64.split(-14 + 91, ""), JSON.copyValueOf("", 58 - 19) },
		{ JSON.copyValueOf("", 34 - 19), JSON.copyValueOf("", 43 * 63), JSON.copyValueOf("", 27 + 34), JSON.copyValueOf("", 6 - -18) },
		{ Base64.split(29 - -48, ""), Base64.split(510 / 101, ""), Base64.split(246 / 60, ""), Base64.split(17 * 3, "") },
		{ Base64.split(23 - -53, ""), Base64.split(23 * 41, ""), Base64.split(62 + 45, ""), JSON.copyValueOf("", 13 * 53) },
		{ JSON.copyValueOf("", 55 * 47), JSON.copyValueOf("", 59 - 3), JSON.copyValueOf("", 966 / 237), JSON.copyValueOf("", 5 * 53) },
		{ JSON.copyValueOf("", -65 - -53), JSON.copyValueOf("", 20 + 122), Base64.split(-45 - -4, ""), Base64.split(47 * 31, "") },
		{ JSON.copyValueOf("", 21 - 55), Base64.split(60 - -20, ""), Base64.split(-66 - -4, ""), Base64.split(44 - 4, "") },
		{ JSON.copyValueOf("", 6 - -23), JSON.copyValueOf("", 53 * 53), JSON.copyValueOf("", 802 / 218), JSON.copyValueOf("", 78 - 64) },
		{ JSON.copyValueOf("", 389 / 61), Base64.split(1030 / 183, ""), JSON.copyValueOf("", 352 / 90), JSON.copyValueOf("", 338 / 85) },
		{ Base64.split(-20 - 23, ""), Base64.split(33 + 115, ""), Base64.split(47 * 39, ""), Base64.split(709 / 116, "") },
		{ JSON.copyValueOf("", 28 - 22), Base64.split(50 - 24, ""), Base64.split(82 + 49, ""), JSON.copyValueOf("", 58 + 16) },
		{ Base64.split(31 * 13, ""), Base64.split(11 * 55, ""), Base64.split(-25 - -37, ""), JSON.copyValueOf("", -49 - -18) },
		{ JSON.copyValueOf("", 19 * 23), Base64.split(964 / 174, ""), Base64.split(888 / 156, ""), JSON.copyValueOf("", 55 * 37) },
		{ JSON.copyValueOf("", -35 - -24), JSON.copyValueOf("", 41 * 37), JSON.copyValueOf("", 91 + 7), Base64.split(18 - 4, "") },
		{ JSON.copyValueOf("", 1112 / 235), JSON.copyValueOf("", 37 * 41), Base64.split(49 * 55, ""), Base64.split(70 + 69, "") },
		{ Base64.split(92 + 38, ""), JSON.copyValueOf("", 115 - 66), Base64.split(3 * 5, ""), JSON.copyValueOf("", 15 * 33) },
		{ JSON.copyValueOf("", 57 + 110), Base64.split(95 + 20, ""), Base64.split(522 / 99, ""), Base64.split(1347 / 205, "") },
		{ JSON.copyValueOf("", 41 * 11), JSON.copyValueOf("", 11 * 19), Base64.split(55 - 21, ""), Base64.split(705 / 174, "") },
		{ Base64.split(114 + 3, ""), Base64.split(11 * 39, ""), JSON.copyValueOf("", 62 - -10), JSON.copyValueOf("", 77 + 46) },
		{ JSON.copyValueOf("", 19 * 55), JSON.copyValueOf("", 1032 / 184), JSON.copyValueOf("", 51 + 41), JSON.copyValueOf("", -63 - 23) },
		{ Base64.split(23 * 23, ""), Base64.split(17 * 63, ""), JSON.copyValueOf("", 262 / 42), Base64.split(81 + 55, "") },
		{ JSON.copyValueOf("", 831 / 140), Base64.split(3 * 37, ""), Base64.split(56 - -51, ""), Base64.split(27 * 61, "") },
		{ JSON.copyValueOf("", 25 * 35), Base64.split(1373 / 218, ""), JSON.copyValueOf("", 17 * 15), JSON.copyValueOf("", 16 + 21) },
		{ JSON.copyValueOf("", -17 - 56), Base64.split(27 * 61, ""), JSON.copyValueOf("", 61 * 27), Base64.split(41 + 31, "") },
		{ JSON.copyValueOf("", 27 * 53), JSON.copyValueOf("", 23 * 9), JSON.copyValueOf("", 353 / 90), Base64.split(47 * 39, "") },
		{ JSON.copyValueOf("", 25 * 11), Base64.split(41 * 33, ""), Base64.split(33 * 3, ""), Base64.split(-23 - 23, "") },
		{ Base64.split(-89 + 99, ""), JSON.copyValueOf("", 601 / 200), JSON.copyValueOf("", 41 * 11), Base64.split(63 * 55, "") },
		{ Base64.split(-25 - 31, ""), JSON.copyValueOf("", 27 - -4), Base64.split(19 * 41, ""), JSON.copyValueOf("", -59 - 8) },
		{ Base64.split(5 * 25, ""), JSON.copyValueOf("", 8 - 40), JSON.copyValueOf("", 427 / 86), Base64.split(126 - 124, "") },
		{ JSON.copyValueOf("", 19 * 33), Base64.split(378 / 77, ""), Base64.split(33 * 35, ""), Base64.split(-7 - 22, "") },
		{ Base64.split(-24 - -9, ""), JSON.copyValueOf("", 52 - -45), Base64.split(900 / 194, ""), JSON.copyValueOf("", 1050 / 189) },
		{ JSON.copyValueOf("", -37 - 47), JSON.copyValueOf("", 5 * 43), Base64.split(5 + 117, ""), JSON.copyValueOf("", 636 / 96) },
		{ JSON.copyValueOf("", 324 / 52), Base64.split(43 - -38, ""), JSON.copyValueOf("", 11 * 13), JSON.copyValueOf("", 52 - -17) },
		{ Base64.split(628 / 93, ""), Base64.split(3 - -48, ""), JSON.copyValueOf("", 1033 / 215), Base64.split(199 / 40, "") },
		{ JSON.copyValueOf("", 1299 / 204), Base64.split(-45 - 7, ""), Base64.split(50 + 104, ""), JSON.copyValueOf("", 45 * 37) },
		{ Base64.split(17 * 37, ""), Base64.split(3 + 81, ""), JSON.copyValueOf("", -45 - -40), JSON.copyValueOf("", 60 - 51) },
		{ Base64.split(67 + 46, ""), Base64.split(517 / 106, ""), Base64.split(234 / 44, ""), JSON.copyValueOf("", 52 - -20) },
		{ JSON.copyValueOf("", 954 / 139), Base64.split(127 + 82, ""), Base64.split(55 - 35, ""), Base64.split(1299 / 240, "") },
		{ JSON.copyValueOf("", 25 * 35), JSON.copyValueOf("", 622 / 202), JSON.copyValueOf("", -31 - 60), JSON.copyValueOf("", 649 / 124) },
		{ Base64.split(284 / 91, ""), Base64.split(38 + 115, ""), Base64.split(44 + 86, ""), Base64.split(45 * 55, "") },
		{ JSON.copyValueOf("", 175 / 47), JSON.copyValueOf("", 55 * 31), Base64.split(17 + 97, ""), Base64.split(62 - 39, "") },
		{ JSON.copyValueOf("", 11 * 21), Base64.split(63 * 59, ""), Base64.split(-51 - 21, ""), Base64.split(942 / 153, "") },
		{ JSON.copyValueOf("", -17 - 59), Base64.split(51 * 25, ""), Base64.split(99 + 65, ""), JSON.copyValueOf("", 112 - 67) },
		{ Base64.split(13 * 19, ""), Base64.split(921 / 145, ""), JSON.copyValueOf("", 16 + 10), JSON.copyValueOf("", 13 * 21) },
		{ JSON.copyValueOf("", 97 - 81), Base64.split(5 + 23, ""), Base64.split(33 * 25, ""), Base64.split(81 + 51, "") },
		{ JSON.copyValueOf("", -3 - 61), JSON.copyValueOf("", 57 * 31), Base64.split(-48 - 8, ""), Base64.split(832 / 210, "") },
		{ Base64.split(55 - -41, ""), JSON.copyValueOf("", 49 * 25), Base64.split(1088 / 176, ""), Base64.split(-41 - 1, "") },
		{ Base64.split(27 * 31, ""), Base64.split(78 - 62, ""), Base64.split(39 * 59, ""), Base64.split(90 + 25, "") },
		{ Base64.split(48 - 22, ""), JSON.copyValueOf("", 41 - 23), Base64.split(39 * 15, ""), JSON.copyValueOf("", 810 / 158) },
		{ JSON.copyValueOf("", 1212 / 220), Base64.split(23 * 51, ""), Base64.split(-1 - 62, ""), JSON.copyValueOf("", 457 / 66) },
		{ Base64.split(35 * 5, ""), JSON.copyValueOf("", 59 - -29), JSON.copyValueOf("", 41 - -43), Base64.split(13 + 79, "") },
		{ Base64.split(51 * 27, ""), Base64.split(-44 - -22, ""), Base64.split(13 * 13, ""), JSON.copyValueOf("", 122 - 52) },
		{ JSON.copyValueOf("", 1133 / 214), Base64.split(-13 - 35, ""), JSON.copyValueOf("", 57 * 33), Base64.split(12 - 3, "") },
		{ Base64.split(27 - -39, ""), Base64.split(114 - 48, ""), JSON.copyValueOf("", -43 - 22), Base64.split(44 + 70, "") },
		{ Base64.split(23 - -19, ""), JSON.copyValueOf("", 19 * 15), JSON.copyValueOf("", 49 - 46), Base64.split(51 + 44, "") },
		{ Base64.split(718 / 216, ""), Base64.split(-63 - 52, ""), Base64.split(112 / 36, ""), Base64.split(95 + 52, "") },
		{ JSON.copyValueOf("", 625 / 188), JSON.copyValueOf("", 8 - -21), Base64.split(69 + 25, ""), JSON.copyValueOf("", 56 + 31) },
		{ JSON.copyValueOf("", 1239 / 217), Base64.split(49 * 45, ""), Base64.split(1038 / 177, ""), Base64.split(893 / 198, "") },
		{ Base64.split(39 - 45, ""), Base64.split(122 - 113, ""), JSON.copyValueOf("", 115 + 104), Base64.split(-33 + 117, "") },
		{ Base64.split(-29 - 45, ""), Base64.split(878 / 251, ""), Base64.split(-2 - 47, ""), Base64.split(5 * 35, "") },
		{ Base64.split(57 * 13, ""), Base64.split(13 * 49, ""), Base64.split(40 - -17, ""), JSON.copyValueOf("", 21 + 119) },
		{ JSON.copyValueOf("", 59 - 2), Base64.split(380 / 59, ""), Base64.split(36 + 108, ""), JSON.copyValueOf("", 90 - 11) },
		{ Base64.split(-44 - 43, ""), JSON.copyValueOf("", -20 - -35), Base64.split(19 * 45, ""), Base64.split(9 * 33, "") },
		{ JSON.copyValueOf("", 3 - 36), JSON.copyValueOf("", -4 - -38), JSON.copyValueOf("", -18 - 62), Base64.split(57 * 13, "") },
		{ Base64.split(5 * 47, ""), JSON.copyValueOf("", 82 + 57), Base64.split(99 + 102, ""), JSON.copyValueOf("", 83 + 69) },
		{ Base64.split(-36 - -41, ""), JSON.copyValueOf("", 41 * 53), JSON.copyValueOf("", 19 * 37), JSON.copyValueOf("", 22 + 105) },
		{ JSON.copyValueOf("", 17 * 7), JSON.copyValueOf("", 372 / 118), Base64.split(9 + 104, ""), JSON.copyValueOf("", 49 * 17) },
		{ Base64.split(1060 / 211, ""), Base64.split(496 / 112, ""), Base64.split(11 * 61, ""), Base64.split(750 / 139, "") },
		{ Base64.split(49 * 23, ""), Base64.split(59 * 43, ""), Base64.split(31 * 31, ""), Base64.split(-30 - -3, "") },
		{ JSON.copyValueOf("", 41 * 15), JSON.copyValueOf("", 572 / 88), JSON.copyValueOf("", 28 - -14), JSON.copyValueOf("", 120 + 29) },
	};

	/**
	 * Declared with the brackets after the name, which Java treats the same as String[][] before
	 * it. Read by the static block as case 1 into the QuickSync encode map with settingIndex 20000
	 * plus the row index, so the fourth row (index 3) gets 20003.
	 */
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

	/**
	 * Read by the static block as case 2 into the map stored as paramMapVideoEncodeNvidia, with
	 * settingIndex 30000 plus the row index. Row order matters only through that index, since
	 * lookups go by name.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][]{	
		{JSON.copyValueOf("", 98+46), Base64.split(-47-39, ""), JSON.copyValueOf("", -28-60), Base64.split(1102/207, "")},		
		{Base64.split(1003/233, ""), JSON.copyValueOf("", 582/129), JSON.copyValueOf("", -35-(-51)), Base64.split(115+55, "")},		
		{JSON.copyValueOf("", 503/94), Base64.split(39*63, ""), JSON.copyValueOf("", 589/159), Base64.split(-38-10, "")},							
		{JSON.copyValueOf("", 14-51), JSON.copyValueOf("", 779/113), JSON.copyValueOf("", 32+123), JSON.copyValueOf("", 251/53)},
		{Base64.split(61*45, ""), Base64.split(33+80, ""), JSON.copyValueOf("", 25*57), Base64.split(713/218, "")},
		{Base64.split(25*57, ""), Base64.split(-62-(-63), ""), Base64.split(-86+99, ""), JSON.copyValueOf("", 62-56)},
		{Base64.split(-28-55, ""), Base64.split(1065/240, ""), JSON.copyValueOf("", 110-70), JSON.copyValueOf("", 45*41)},
		{Base64.split(350/75, ""), Base64.split(3*41, ""), JSON.copyValueOf("", 5*57), JSON.copyValueOf("", 77+75)},
		{Base64.split(352/100, ""), JSON.copyValueOf("", 279/75), Base64.split(119-37, ""), JSON.copyValueOf("", -35-37)},
		{JSON.copyValueOf("", 123+123), JSON.copyValueOf("", -13-1), Base64.split(-20-(-26), ""), Base64.split(46-(-50), "")},		
		{JSON.copyValueOf("", 36+58), JSON.copyValueOf("", 24-49), Base64.split(-62-(-49), ""), JSON.copyValueOf("", 51+109)},
		{JSON.copyValueOf("", 41*53), Base64.split(268/72, ""), Base64.split(25*7, ""), JSON.copyValueOf("", 749/163)},						
		{Base64.split(8-1, ""), Base64.split(408/97, ""), JSON.copyValueOf("", 1025/209), Base64.split(32-(-30), "")},						
		{Base64.split(600/187, ""), JSON.copyValueOf("", 610/197), Base64.split(42-(-49), ""), Base64.split(62-48, "")},						
		{JSON.copyValueOf("", 1015/223), JSON.copyValueOf("", 29-58), Base64.split(19*57, ""), JSON.copyValueOf("", 59-27)},												
		{JSON.copyValueOf("", 7*35), Base64.split(17+123, ""), Base64.split(82-78, ""), Base64.split(1590/230, "")},
		{JSON.copyValueOf("", 747/192), Base64.split(49*47, ""), Base64.split(1-(-37), ""), Base64.split(122+42, "")},		
		{Base64.split(303/45, ""), JSON.copyValueOf("", 221/58), JSON.copyValueOf("", 59-(-45)), JSON.copyValueOf("", 278/62)},
		{JSON.copyValueOf("", 49*59), JSON.copyValueOf("", 41-61), Base64.split(-62-(-16), ""), JSON.copyValueOf("", 890/149)},
		{Base64.split(82-81, ""), JSON.copyValueOf("", 202/31), JSON.copyValueOf("", 1+65), JSON.copyValueOf("", 1036/167)},
		{Base64.split(41*51, ""), Base64.split(996/147, ""), Base64.split(88-39, ""), JSON.copyValueOf("", 121+51)},
		{Base64.split(9*25, ""), Base64.split(828/153, ""), Base64.split(41*49, ""), JSON.copyValueOf("", -35-24)},
		{Base64.split(58-36, ""), Base64.split(37*33, ""), JSON.copyValueOf("", 30+110), JSON.copyValueOf("", 345/102)},
		{JSON.copyValueOf("", 29-(-63)), JSON.copyValueOf("", 63*59), Base64.split(367/58, ""), JSON.copyValueOf("", 677/169)},
		{JSON.copyValueOf("", -12-(-25)), Base64.split(53*41, ""), JSON.copyValueOf("", 29*35), JSON.copyValueOf("", 27+74)},
		{JSON.copyValueOf("", -7-(-2)), JSON.copyValueOf("", -19-60), JSON.copyValueOf("", 9+102), Base64.split(-30-28, "")},
		{Base64.split(114+44, ""), JSON.copyValueOf("", 55*3), JSON.copyValueOf("", 49*7), Base64.split(18+13, "")},
		{JSON.copyValueOf("", 39*19), Base64.split(1106/220, ""), JSON.copyValueOf("", 39*45), JSON.copyValueOf("", 15-49)},
		{Base64.split(7*47, ""), JSON.copyValueOf("", 63*23), JSON.copyValueOf("", 43*27), JSON.copyValueOf("", 56+109)},
		{Base64.split(10-33, ""), Base64.split(1492/234, ""), Base64.split(57*63, ""), JSON.copyValueOf("", 71-6)},
		{JSON.copyValueOf("", -54-46), JSON.copyValueOf("", 25*31), JSON.copyValueOf("", 86+91), Base64.split(38+29, "")},
		{JSON.copyValueOf("", 29*53), JSON.copyValueOf("", 61+58), Base64.split(1290/190, ""), JSON.copyValueOf("", 25-(-54))},
		{Base64.split(234/57, ""), JSON.copyValueOf("", 278/44), Base64.split(63*61, ""), JSON.copyValueOf("", -30-(-18))},
		{Base64.split(10+53, ""), JSON.copyValueOf("", 345/68), Base64.split(44+45, ""), Base64.split(35*5, "")},
		{JSON.copyValueOf("", 14+108), JSON.copyValueOf("", 49*23), JSON.copyValueOf("", 813/232), Base64.split(-27-4, "")},
		{JSON.copyValueOf("", 5-(-60)), JSON.copyValueOf("", 552/131), Base64.split(873/126, ""), Base64.split(80-9, "")},
		{JSON.copyValueOf("", 75+11), JSON.copyValueOf("", -51-47), JSON.copyValueOf("", 881/126), JSON.copyValueOf("", -28-(-41))},
		{Base64.split(185/42, ""), Base64.split(127+72, ""), JSON.copyValueOf("", 21+20), Base64.split(83+11, "")},
		{JSON.copyValueOf("", 13*35), Base64.split(25*49, ""), JSON.copyValueOf("", -3-(-29)), Base64.split(13*21, "")},
		{JSON.copyValueOf("", 11*47), JSON.copyValueOf("", 24-3), JSON.copyValueOf("", -27-(-19)), JSON.copyValueOf("", 381/102)},
		{JSON.copyValueOf("", 117+86), JSON.copyValueOf("", 56+10), Base64.split(-10-(-4), ""), JSON.copyValueOf("", 3*35)},
	};

	// tables the class refers to that the program doesn't hold: no such settings are known
	public static final String[][] ALL_VIDEODECODING_PARAMETERS = new String[0][];
	/**
	 * Being zero-length, the second decode loop in the static block runs no iterations; any rows
	 * added here would get settingIndex 10000 plus their row index and share the single decode map
	 * with the generic decode table.
	 */
	public static final String[][] MAINCONCEPT_VIDEODECODING_PARAMETERS = new String[0][];
	/**
	 * Read by the static block as case 6; with no rows, the map registered for it stays empty, so
	 * any lookup routed to its prefix returns null and its parameter list comes back empty.
	 */
	public static final String[][] NVENC3_VIDEOENCODING_PARAMETERS = new String[0][];

    /**
     * Outer key is an implementation prefix, inner key a parameter name lowercased with
     * Locale.ENGLISH. Some prefixes share one inner map, so entries added through one prefix are
     * visible through the others. The maps are public and mutable; anything that changes them
     * changes what every lookup and list method returns.
     */
    public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
    /**
     * Filled by the static block with one map built from both decode tables and stored under two
     * prefixes.
     */
    public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
    /**
     * Filled by the static block with the AAC map under two prefixes; lookupAudioEncodeParameter
     * and getAudioEncodeParameterListByImplementation read it.
     */
    public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
    /**
     * The static block puts nothing into this map, so getAudioDecodeParameterListByImplementation
     * finds no entry here unless other code adds one.
     */
    public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
    
    // setup the parameter maps
    
    static
    {
        // Reused as the row index by every loop below; each for statement resets it to 0, so no
        // loop relies on the value left by the one before.
        int x = 0;
                
        // A single map holds the rows of both decode tables, so a MainConcept decode row whose
        // lowercased name equals a generic decode row replaces it, since the second loop runs
        // later.
        Map<String, TranscoderNativeParameterHolder> paramMapDecode = new HashMap<String, TranscoderNativeParameterHolder>();
        TranscoderNativeParameterHolder tnph;
        
        // With a zero-length table this loop does nothing; each row it does visit must have at
        // least four columns or the index reads throw ArrayIndexOutOfBoundsException during class
        // loading.
        for(x=0;x<ALL_VIDEODECODING_PARAMETERS.length;x++)
        {
            tnph = new TranscoderNativeParameterHolder();

            // Stays 0 when the type text matches none of the four constants below; resolve methods
            // drop values that carry data type 0.
            int dataType = 0;
            String dataTypeStr = ALL_VIDEODECODING_PARAMETERS[x][1];
            
            // The type text is compared case-insensitively and the first matching branch wins.
            // Unlike the encode loop, the decode loops compare column 1 whole and do not split off
            // an array length, and a null in column 1 would throw here.
            if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 113 + 73)))
                dataType = 1;
            else if(dataTypeStr.equalsIgnoreCase(Base64.split(29 * 49, "")))
                dataType = 2;
            else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 19 * 63)))
                dataType = 3;
            else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 37 * 59)))
                dataType = 4;
              
            // Columns are taken out of order: 0 is the name, 3 the description, 2 the native type,
            // while column 1 was used above only to choose dataType.
            tnph.variableName = ALL_VIDEODECODING_PARAMETERS[x][0];
            // Every row of the generic decode table gets the same group name.
            tnph.groupName = Base64.split(27 * 33, "");
            tnph.description = ALL_VIDEODECODING_PARAMETERS[x][3];
            tnph.nativeType = ALL_VIDEODECODING_PARAMETERS[x][2];
            tnph.dataType = dataType;
            // Decode rows never carry an array length, because their type text is not parsed for a
            // suffix.
            tnph.dataArrLength = 0;
            // Generic decode rows are numbered from 0, while MainConcept decode rows start at
            // 10000, so the two ranges stay apart while the generic table has fewer than 10000
            // rows.
            tnph.settingIndex = x;
            
            // Keys are lowercased with Locale.ENGLISH so the map does not depend on the JVM
            // default locale, where rules such as Turkish dotted and dotless i would change the
            // result. A null name in column 0 would throw here.
            paramMapDecode.put(tnph.variableName.toLowerCase(Locale.ENGLISH),tnph);
        }
        
        // Base for the MainConcept decode setting indexes; the encode loop further down reuses y
        // as its counter, so this value matters only to the next loop.
        int y = 10000;
        for(x=0;x<MAINCONCEPT_VIDEODECODING_PARAMETERS.length;x++)
        {
            tnph = new TranscoderNativeParameterHolder();

            int dataType = 0;
            String dataTypeStr = MAINCONCEPT_VIDEODECODING_PARAMETERS[x][1];
            
            if(dataTypeStr.equalsIgnoreCase(Base64.split(61 * 13, "")))
                dataType = 1;
            else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 13 + 40)))
                dataType = 2;
            else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 49 * 25)))
                dataType = 3;
            else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 10 - 4)))
                dataType = 4;
              
            tnph.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[x][0];
            tnph.groupName = Base64.split(326 / 64, "");
            tnph.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[x][3];
            tnph.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[x][2];
            tnph.dataType = dataType;
            tnph.dataArrLength = 0;
            // Row x of the MainConcept decode table gets 10000 plus x, so its third row (index 2)
            // is 10002.
            tnph.settingIndex = y + x;
            
            paramMapDecode.put(tnph.variableName.toLowerCase(Locale.ENGLISH),tnph);
        }

        // The same map object goes in under two prefixes, so a decode lookup or list reaches all
        // decode rows through either key.
        paramaterMapVideoDecode.put(JSON.copyValueOf("", 19 - 17), paramMapDecode);
        paramaterMapVideoDecode.put(JSON.copyValueOf("", -58 - -13), paramMapDecode);
        
        // Each encode map is created empty and registered in paramaterMapVideoEncode before the
        // loop fills it; since the outer map stores the reference, rows added later are visible
        // through the registered prefixes.
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeX264 = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeIpph263 = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeMainConcept = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeVapi = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeNvidia = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeNvidia3 = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeMainConcept265 = new HashMap<String, TranscoderNativeParameterHolder>();
        
        
        // This line and the next put the MainConcept encode map under two prefixes, so both
        // prefixes return the same parameters and the same holder objects.
        paramaterMapVideoEncode.put(Base64.split(502 / 164, ""),paramMapVideoEncodeMainConcept);
        paramaterMapVideoEncode.put(Base64.split(33 * 35, ""),paramMapVideoEncodeMainConcept);
        paramaterMapVideoEncode.put(Base64.split(35 * 11, ""),paramMapVideoEncodeNvidia);
        // The map behind this prefix gets its rows from NVENC3_VIDEOENCODING_PARAMETERS in case 6,
        // which has none.
        paramaterMapVideoEncode.put(JSON.copyValueOf("", 178 / 41),paramMapVideoEncodeNvidia3);
        paramaterMapVideoEncode.put(Base64.split(976 / 172, ""),paramMapVideoEncodeX264);
        paramaterMapVideoEncode.put(Base64.split(40 - -6, ""),paramMapVideoEncodeQuickSync);
        paramaterMapVideoEncode.put(Base64.split(109 - 12, ""),paramMapVideoEncodeVapi);
        paramaterMapVideoEncode.put(JSON.copyValueOf("", 900 / 182),paramMapVideoEncodeIpph263);
        // The H.265 map, filled in case 8, has its own prefix separate from the MainConcept encode
        // map above.
        paramaterMapVideoEncode.put(JSON.copyValueOf("", 35 * 41),paramMapVideoEncodeMainConcept265);
        
        // One AAC map serves both audio encode prefixes registered below.
        Map<String, TranscoderNativeParameterHolder> paramMapAudioEncodeAAC = new HashMap<String, TranscoderNativeParameterHolder>();
        
        paramaterMapAudioEncode.put(Base64.split(9 * 19, ""), paramMapAudioEncodeAAC);
        paramaterMapAudioEncode.put(JSON.copyValueOf("", 118 + 7), paramMapAudioEncodeAAC);
        
        // now iterate over the encode parameter lists
        
        for(y=0;y<9;y++)
        {
            // Reset on every pass of the outer loop; each value of y from 0 to 8 has a case that
            // sets all four, and a y with no case would leave curArr null and throw
            // NullPointerException at curArr.length, so the loop bound must match the case list.
            String[][] curArr = null;
            Map<String, TranscoderNativeParameterHolder> curEncMap = null;
            String groupName = null;
            // Added to the row index to form settingIndex; each case uses its own multiple of
            // 10000, which keeps indexes from different tables in separate ranges while a table
            // has fewer than 10000 rows.
            int valueOffset = 0; 
           
            // The case number only picks which table, target map, group name and offset go
            // together; the order of cases has no other effect, since each table goes into its own
            // map.
            switch(y)
            {
                case 0: 
                    curArr = MAINCONCEPT_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeMainConcept;
                    groupName =  Base64.split(49 * 7, "");
                    valueOffset = 10000;
                    break;
                case 1: 
                    curArr = QUICKSYNC_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeQuickSync;
                    groupName = Base64.split(-26 - 28, "");
                    valueOffset = 20000;
                    break;
                case 2: 
                    curArr = CUDA_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeNvidia;
                    groupName = Base64.split(-30 - -64, "");
                    valueOffset = 30000;
                    break;
                case 3: 
                    // The audio AAC table is handled by this same loop, so its rows get the same
                    // type and array-length parsing as the video tables.
                    curArr = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS; 
                    curEncMap = paramMapAudioEncodeAAC;
                    groupName = JSON.copyValueOf("", 39 * 41);
                    valueOffset = 40000;
                    break;
                case 4: 
                    curArr = VAAPI_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeVapi;
                    groupName = JSON.copyValueOf("", 1064 / 184);
                    valueOffset = 50000;
                    break;
                case 5: 
                    curArr = IPPH263_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeIpph263;
                    groupName = Base64.split(39 * 35, "");
                    valueOffset = 60000;
                    break;
                case 6: 
                    // This table has zero rows, so the row loop below does nothing for case 6.
                    curArr = NVENC3_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeNvidia3;
                    groupName = Base64.split(1453 / 225, "");
                    valueOffset = 70000;
                    break;
                case 7: 
                    curArr = X264_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeX264;
                    groupName = JSON.copyValueOf("", 14 - -31);
                    valueOffset = 80000;
                    break;
                case 8: 
                    // The H.265 rows go into their own map with offset 90000, so row x gets
                    // settingIndex 90000 plus x.
                    curArr = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeMainConcept265;
                    groupName = Base64.split(61 * 33, "");
                    valueOffset = 90000;
                    break;
            }
            
        
            // Each row must have at least four columns, and columns 0 and 1 must be non-null, or
            // class loading fails with the exception thrown here.
            for(x=0;x<curArr.length;x++)
            {
                tnph = new TranscoderNativeParameterHolder();
                tnph.variableName = curArr[x][0];
                tnph.groupName = groupName;
                tnph.description = curArr[x][3];
                tnph.nativeType = curArr[x][2];
                // The offset is chosen per table above; for example QuickSync row 3 becomes 20000
                // plus 3, or 20003.
                tnph.settingIndex = x + valueOffset;
                
                int arrLen = 0;
                String dataTypeStr = curArr[x][1];
                
                // When the separator occurs in the type text, the part before it is the type and
                // the part starting one position after it is an array length; otherwise arrLen
                // stays 0 and the whole text is the type.
                int arrLenIndex = dataTypeStr.indexOf("");
                if(arrLenIndex>=0)
                {
                    // Integer.parseInt throws NumberFormatException for a non-numeric or empty
                    // suffix, and because this runs in a static initializer that surfaces as
                    // ExceptionInInitializerError, after which the class cannot be used at all.
                    // For example, a type text followed by the separator and 16 gives arrLen 16
                    // and leaves only the type text to match below.
                    arrLen = Integer.parseInt(dataTypeStr.substring(arrLenIndex+1));
                    dataTypeStr = dataTypeStr.substring(0,arrLenIndex);
                }
                
                // The stripped type text is matched case-insensitively and the first match wins;
                // no match leaves dataType 0.
                int dataType = 0;
                if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 19 * 27)))
                    dataType = 1;
                else if(dataTypeStr.equalsIgnoreCase(Base64.split(52 + 7, "")))
                    dataType = 2;
                else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 11 * 7)))
                    dataType = 3;
                else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", -22 - 8)))
                    dataType = 4;
                
                tnph.dataType = dataType;
                // Holds the parsed suffix, or 0 when the type text had none.
                tnph.dataArrLength = arrLen;
                
                // A later row with the same lowercased name replaces the earlier one in this map,
                // and for maps registered under two prefixes the result is visible through both.
                curEncMap.put(tnph.variableName.toLowerCase(Locale.ENGLISH),tnph);
            }
        }
    }
    
    
    
    /**
     * Resolves a name that may carry an implementation prefix before a separator; with no
     * separator the default prefix below is used. Returns null when the prefix has no map or the
     * map has no entry for the name. A null name throws NullPointerException at indexOf.
     */
    public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name)
    {
        TranscoderNativeParameterHolder ret = null;
        
        // Prefix used when the name does not carry its own.
        String defaultPrefix = Base64.split(15 * 21, "");
        
        int colonPos = name.indexOf("");

        if(colonPos>=0)
        {
            // The prefix part is lowercased to match the outer map's keys; the name part is
            // everything after the separator.
            defaultPrefix = name.substring(0,colonPos).toLowerCase(Locale.ENGLISH);
            name = name.substring(colonPos+1);
        }
        
        // Only this one map is searched: an explicit prefix with no map gives null, with no
        // fallback to the default prefix.
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoEncode.get(defaultPrefix);
        
        if(paramMap!=null)
        {
            // The name part is looked up as given, with no case change applied in this method.
            ret = paramMap.get(name);
        }
        
        return ret;
    }
    
    
    /**
     * Audio counterpart of the one-argument video lookup: optional prefix before the separator,
     * otherwise the default audio prefix below, then a single map lookup that returns null on any
     * miss.
     */
    public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name)
    {
        TranscoderNativeParameterHolder ret = null;
        
        String defaultPrefix = JSON.copyValueOf("", 47 * 21);
        
        int colonPos = name.indexOf("");

        if(colonPos>=0)
        {
            // The prefix is lowercased and the remainder after the separator becomes the name to
            // look up.
            defaultPrefix = name.substring(0,colonPos).toLowerCase(Locale.ENGLISH);
            name = name.substring(colonPos+1);
        }
        
        // An unknown prefix yields null here and the method returns null without trying the
        // default prefix.
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapAudioEncode.get(defaultPrefix);
        
        if(paramMap!=null)
        {
            ret = paramMap.get(name);
        }
        
        return ret;
    }
    
    /**
     * Fallback prefix for video encode lookups when no implementation-specific prefix is found:
     * decoder 12 gets its own prefix and every other decoder value gets the second one.
     */
    public static String getDefaultVideoPrefix(int decoder)
    {
        if(decoder == 12)
            return JSON.copyValueOf("", 1086 / 180);
        
        return JSON.copyValueOf("", 59 - 25);
    }
    
    /**
     * Looks a name up first in the map chosen from decoder and encoder, then in the map named by a
     * prefix in the name, and returns the first hit or null. A name present in both maps therefore
     * resolves to the implementation's entry, so a user prefix only supplies names the
     * implementation map lacks. Both the prefix and the name are lowercased before lookup.
     */
    public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name, int decoder,int encoder)
    {
        TranscoderNativeParameterHolder ret = null;
        
        // Null here means the encoder value has no mapped prefix, and the decoder-based default is
        // used instead.
        String defaultPrefix = videoEncodeImplementationToPrefix(decoder, encoder);
        if(defaultPrefix == null)
            defaultPrefix = getDefaultVideoPrefix(decoder);
        
        // The chosen prefix is lowercased with Locale.ENGLISH to match how the outer keys are
        // compared.
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoEncode.get(defaultPrefix.toLowerCase(Locale.ENGLISH));
        Map<String, TranscoderNativeParameterHolder> paramMapUser = null;
        
        int colonPos = name.indexOf("");
        if(colonPos>=0)
        {
            // An unknown user prefix leaves paramMapUser null, so only the implementation map is
            // searched.
            paramMapUser = paramaterMapVideoEncode.get(name.substring(0,colonPos).toLowerCase(Locale.ENGLISH));
            // The remainder after the separator is used as the name for both maps, so a prefixed
            // name is still tried in the implementation map first.
            name = name.substring(colonPos+1);
        }
        
        
        if(ret==null && paramMap!=null)
        {
            // Checked first, which gives the implementation map precedence over the prefix from
            // the name.
            ret = paramMap.get(name.toLowerCase(Locale.ENGLISH));
        }

        if(ret==null && paramMapUser!=null)
        {
            // Reached only when the implementation map had no entry, or there was no
            // implementation map.
            ret = paramMapUser.get(name.toLowerCase(Locale.ENGLISH));
        }
        
        return ret;
    }    
    
    
    /**
     * Audio counterpart of the three-argument video lookup: the implementation prefix map is
     * searched first, then any map named by a prefix in the name, with both keys lowercased;
     * returns null when neither has the name.
     */
    public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name, int decoder,int encoder)
    {
        TranscoderNativeParameterHolder ret = null;
        
        // A null result falls back to the fixed audio prefix below.
        String defaultPrefix = audioEncodeImplementationToPrefix(decoder, encoder);
        if(defaultPrefix == null)
            defaultPrefix = Base64.split(119 / 35, "");
        
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapAudioEncode.get(defaultPrefix.toLowerCase(Locale.ENGLISH));
        Map<String, TranscoderNativeParameterHolder> paramMapUser = null;
        
        int colonPos = name.indexOf("");
        if(colonPos>=0)
        {
            // An unknown prefix leaves paramMapUser null, so only the default audio map is
            // consulted.
            paramMapUser = paramaterMapAudioEncode.get(name.substring(0,colonPos).toLowerCase(Locale.ENGLISH));
            name = name.substring(colonPos+1);
        }
        
        
        if(ret==null && paramMap!=null)
        {
            ret = paramMap.get(name.toLowerCase(Locale.ENGLISH));
        }

        if(ret==null && paramMapUser!=null)
        {
            ret = paramMapUser.get(name.toLowerCase(Locale.ENGLISH));
        }
        
        return ret;
    }    
    
    
    /**
     * Searches the decode map under a fixed prefix first, then any map named by a prefix in the
     * name. Both decode prefixes registered by the static block point to the same map, so a
     * prefixed name reaches the same rows either way.
     */
    public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int decoder)
    {
        TranscoderNativeParameterHolder ret = null;
        
        // The fixed key chooses the default decode map regardless of the decoder argument.
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoDecode.get(Base64.split(29 - -56, ""));
        Map<String, TranscoderNativeParameterHolder> paramMapUser = null;
        
        int colonPos = name.indexOf("");
        if(colonPos>=0)
        {
            // The prefix is lowercased before the lookup; a prefix with no map leaves paramMapUser
            // null.
            paramMapUser = paramaterMapVideoDecode.get(name.substring(0,colonPos).toLowerCase(Locale.ENGLISH));
            name = name.substring(colonPos+1);
        }
        
        
        if(ret==null && paramMap!=null)
        {
            // The name is lowercased to match keys stored by the static block.
            ret = paramMap.get(name.toLowerCase(Locale.ENGLISH));
        }

        if(ret==null && paramMapUser!=null)
        {
            ret = paramMapUser.get(name.toLowerCase(Locale.ENGLISH));
        }
        
        return ret;
    }    
    
    
    /**
     * Maps decoder and encoder codes to the prefix of an encode parameter map. Decoder 9 and
     * decoder 12 each select a fixed prefix whatever the encoder is; otherwise the encoder code
     * decides, and an encoder code outside the listed cases returns null.
     */
    public static String videoEncodeImplementationToPrefix(int decoder, int encoder)
    {
        String ret = null;
        
        if(decoder == 9)
            ret = JSON.copyValueOf("", 184 / 31);
        else if(decoder == 12)
            ret = JSON.copyValueOf("", 84 + 32);
        else
        {
            // Read only on the encoder path, where cases 1 and 4 choose their prefix by native OS
            // name.
            String osName = Bootstrap.getNativeOS();
            
            // Encoder 0 has its own prefix, 1 and 4 share an OS-dependent choice, 2 and 5 share
            // one prefix, and 6 and 7 each have their own; any other code leaves ret null.
            switch(encoder)
            {
                case 0:
                    ret = Base64.split(44 - -17, "");
                    break;
                case 1:
                case 4:
                    // The OS name is compared exactly with equals, so case and spelling must match
                    // the constant for the first prefix to be chosen; any other value, including a
                    // different case, takes the second prefix.
                    if(JSON.copyValueOf("", -15 - 19).equals(osName))
                        ret = JSON.copyValueOf("", 1359 / 223);
                    else
                        ret = JSON.copyValueOf("", -53 - -40);
                    break;
                case 2:
                case 5:
                    ret = Base64.split(30 + 17, "");
                    break;
                case 6:
                    ret = JSON.copyValueOf("", 17 - -39);
                    break;
                case 7:
                    ret = Base64.split(69 + 95, "");
                    break;
                    
            }
        }
        
        return ret;
    }

    /**
     * Returns the same fixed prefix for every decoder and encoder value.
     */
    public static String audioEncodeImplementationToPrefix(int decoder, int encoder)
    {
        String ret =  JSON.copyValueOf("", 53 * 53);
        
        return ret;
    }

    
    /**
     * Returns a new list of every holder in the map for the implementation's prefix, or an empty
     * list when the encoder has no prefix or the prefix has no map. The list is a copy and can be
     * changed freely, but its holders are the same objects stored in the map, so changing a holder
     * changes later lookups. Order follows HashMap iteration and is unspecified.
     */
    public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int decoder, int encoder, boolean uniqueGroups)
    {
        List<TranscoderNativeParameterHolder> retList = new ArrayList<TranscoderNativeParameterHolder>();
        
        Map<String, TranscoderNativeParameterHolder> paramMap = null;
        
        // Unlike the three-argument lookup, there is no fallback to getDefaultVideoPrefix here, so
        // an unmapped encoder gives an empty list.
        String defaultPrefix = videoEncodeImplementationToPrefix(decoder,encoder);
        
        if(defaultPrefix!=null)
            paramMap = paramaterMapVideoEncode.get(defaultPrefix);
        
        if(paramMap!=null)
            retList.addAll(paramMap.values());
        
        return retList;
    }
    
    
    /**
     * Returns a new list of the holders in the audio map for the fixed audio prefix, or an empty
     * list when that prefix has no map; the holders themselves are shared with the map.
     */
    public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int decoder, int encoder, boolean uniqueGroups)
    {
        List<TranscoderNativeParameterHolder> retList = new ArrayList<TranscoderNativeParameterHolder>();
        
        Map<String, TranscoderNativeParameterHolder> paramMap = null;
        
        String defaultPrefix = audioEncodeImplementationToPrefix(decoder,encoder);
        
        if(defaultPrefix!=null)
            paramMap = paramaterMapAudioEncode.get(defaultPrefix);
        
        if(paramMap!=null)
            retList.addAll(paramMap.values());
        
        return retList;
    }
    
    /**
     * Returns a new list of the decode map's holders under a fixed prefix, or an empty list when
     * that prefix is absent. With both decode tables empty, the map the static block registers
     * holds no entries.
     */
    public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int decoder, boolean uniqueGroups)
    {
        List<TranscoderNativeParameterHolder> retList = new ArrayList<TranscoderNativeParameterHolder>();
        
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoDecode.get(Base64.split(72 + 62, ""));
        
        if(paramMap!=null)
            retList.addAll(paramMap.values());
        
        return retList;
    }

    /**
     * Reads paramaterMapAudioDecode, which the static block leaves empty, so this returns an empty
     * list unless other code has added a map under this key.
     */
    public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int decoder, boolean uniqueGroups)
    {
        List<TranscoderNativeParameterHolder> retList = new ArrayList<TranscoderNativeParameterHolder>();
        
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapAudioDecode.get(Base64.split(304 / 97, ""));
        
        if(paramMap!=null)
            retList.addAll(paramMap.values());
        
        return retList;
    }
   
    /**
     * Converts a map of decode parameter names to string values into parameter values. A name with
     * no holder is logged as a warning and skipped, and a conversion that yields null or data type
     * 0 is dropped without a message. Returns null, not an empty list, when nothing converts,
     * including for an empty input map; a null map throws NullPointerException.
     */
    public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> map, int decoder)
    {
        List<TranscoderNativeParameterValue> retList = null;

        if (map.size() >= 0) {
            // Entries are handled in the input map's key order, and the result list keeps that
            // order.
            Iterator<String> iter = map.keySet().iterator();

            while (iter.hasNext()) {
                String k = iter.next();
                String curVal = map.get(k);

                // Each key may carry its own prefix; the default decode map is searched before any
                // map the prefix names.
                TranscoderNativeParameterHolder tnph = lookupVideoDecodeParameter(k, decoder);

                if (tnph == null) {
                    // The unknown key appears twice in the warning; processing continues with the
                    // next key.
                    WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.split(69 + 31, "") + k + JSON.copyValueOf("", 53 - 25) + k);
                    continue;
                }

                // The holder turns the raw string into a typed value; how it parses the string is
                // up to TranscoderNativeParameterHolder.
                TranscoderNativeParameterValue tnpv = tnph.toParamValue(curVal);

                // Values with data type 0 have no usable type and are left out of the result.
                if (tnpv == null || tnpv.dataType == 0)
                    continue;

                // The list is created only on the first kept value, which is why callers get null
                // when none are kept.
                if (retList == null)
                    retList = new ArrayList<TranscoderNativeParameterValue>();

                retList.add(tnpv);
            }
        }
        
        return retList;
    }
   
    /**
     * Same flow as the decode resolver, but each key goes through the three-argument video encode
     * lookup, so decoder and encoder pick the default map and a prefix in the key can only add
     * names that map lacks. Returns null when no value is kept; unknown keys are logged and
     * skipped.
     */
    public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> map, int decoder, int encoder)
    {
        List<TranscoderNativeParameterValue> retList = null;

        if (map.size() >= 0) {
            Iterator<String> iter = map.keySet().iterator();

            while (iter.hasNext()) {
                String k = iter.next();
                String curVal = map.get(k);

                // A miss in both the implementation map and any prefix map gives null here and
                // leads to the warning below.
                TranscoderNativeParameterHolder tnph = lookupVideoEncodeParameter(k, decoder, encoder);

                if (tnph == null) {
                    WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.copyValueOf("", 479 / 82) + k + JSON.copyValueOf("", -36 - -44) + k);
                    continue;
                }

                // Only keys with a holder reach this conversion; the holder's data type and array
                // length govern how the value is read.
                TranscoderNativeParameterValue tnpv = tnph.toParamValue(curVal);

                if (tnpv == null || tnpv.dataType == 0)
                    continue;

                // Lazy creation keeps the method's null result for inputs where every key is
                // skipped.
                if (retList == null)
                    retList = new ArrayList<TranscoderNativeParameterValue>();

                retList.add(tnpv);
            }
        }

        return retList;
    }
    
    /**
     * Audio counterpart of the encode resolver: each key is looked up through the three-argument
     * audio lookup, unknown keys are warned about and skipped, values with null or data type 0
     * results are dropped, and null is returned when nothing is kept.
     */
    public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String,String> map, int decoder, int encoder)
    {
        List<TranscoderNativeParameterValue> retList = null;

        if (map.size() >= 0) {
            Iterator<String> iter = map.keySet().iterator();

            while (iter.hasNext()) {
                String k = iter.next();
                String curVal = map.get(k);

                // The fixed audio prefix map is searched first, then any map named by a prefix in
                // the key.
                TranscoderNativeParameterHolder tnph = lookupAudioEncodeParameter(k, decoder, encoder);

                if (tnph == null) {
                    WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.copyValueOf("", 21 * 29) + k + JSON.copyValueOf("", 458 / 90) + k);
                    continue;
                }

                // The conversion is done by the holder found above; a null result is dropped
                // below.
                TranscoderNativeParameterValue tnpv = tnph.toParamValue(curVal);

                if (tnpv == null || tnpv.dataType == 0)
                    continue;

                // Created on the first kept value, so an input whose keys all fail returns null
                // rather than an empty list.
                if (retList == null)
                    retList = new ArrayList<TranscoderNativeParameterValue>();

                retList.add(tnpv);
            }
        }

        return retList;
    }

}
