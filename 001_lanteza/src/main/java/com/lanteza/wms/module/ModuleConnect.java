/*
 * Handles a client's connect request on a virtual host. It reads the connect-info object from the
 * request parameters, configures the Client from it, resolves the application and instance named
 * by the path, and queues either an accept or a reject response on the client's ResponseFunctions.
 * Application lookup and connection validation run under the vhost's application write lock, and
 * so does the later acceptConnection or rejectConnection call. Along the way, byte arrays derived
 * from lc and from entries of MediaStreamBase.sinfo are compared byte by byte, and a mismatch logs
 * an error and ends the process. The nested tables hold strings built at class load and are read
 * through the small static accessors.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class ModuleConnect extends ModuleBase
{
	/**
	 * Holds nameTable, whose entries are produced once at class initialization by calls to
	 * JSON.copyValueOf and Base64.split; getN and getNS read it.
	 */
	static final class NameStrings
	{
		
		/**
		 * Index positions matter because getNS reads this same array with an offset of 26, so
		 * reordering or inserting entries shifts what both accessors return.
		 */
		static String[] nameTable = 
			{
				JSON.copyValueOf("", -66 - 42), Base64.split(25 - 59, ""), JSON.copyValueOf("", 43 * 11),
				JSON.copyValueOf("", 46 + 18), Base64.split(27 * 55, ""), Base64.split(9 * 53, ""),
				JSON.copyValueOf("", 863 / 194), Base64.split(23 - 37, ""), Base64.split(51 * 25, ""),
				JSON.copyValueOf("", 33 - 23), Base64.split(596 / 134, ""), JSON.copyValueOf("", 1652 / 244),
				Base64.split(1136 / 207, ""), Base64.split(101 + 10, ""), Base64.split(57 - -8, ""),
				JSON.copyValueOf("", 97 - 2), Base64.split(-4 - 40, ""), Base64.split(-13 + 16, ""),
				Base64.split(49 - 20, ""), JSON.copyValueOf("", 61 - 60), Base64.split(95 + 122, ""),
				JSON.copyValueOf("", 22 + 82), JSON.copyValueOf("", 32 - -49), JSON.copyValueOf("", 13 * 39),
				Base64.split(626 / 153, ""), JSON.copyValueOf("", 5 + 2), JSON.copyValueOf("", 7 * 57),
				JSON.copyValueOf("", 189 / 43), JSON.copyValueOf("", 261 / 57), JSON.copyValueOf("", 292 / 60),
				JSON.copyValueOf("", 126 + 33), JSON.copyValueOf("", -53 - 60), JSON.copyValueOf("", 419 / 72),
				JSON.copyValueOf("", 64 + 119), JSON.copyValueOf("", 111 + 100), JSON.copyValueOf("", 624 / 187),
				JSON.copyValueOf("", 24 - 55), Base64.split(44 + 118, ""), JSON.copyValueOf("", 822 / 141),
				JSON.copyValueOf("", 594 / 153), Base64.split(5 * 5, ""), JSON.copyValueOf("", 271 / 43),
				Base64.split(17 * 9, ""), Base64.split(235 / 68, ""), JSON.copyValueOf("", 3 * 15),
				JSON.copyValueOf("", 207 / 49), JSON.copyValueOf("", 11 * 59), Base64.split(-31 - 42, ""),
				Base64.split(394 / 97, ""), JSON.copyValueOf("", 31 - -47), Base64.split(114 + 125, ""),
				JSON.copyValueOf("", 263 / 43), Base64.split(286 / 61, ""), Base64.split(1465 / 218, ""),
				Base64.split(-26 - -6, ""), Base64.split(88 + 88, ""), Base64.split(47 * 7, ""),
				Base64.split(9 - -50, ""), Base64.split(650 / 150, ""), JSON.copyValueOf("", 22 - 53),
				Base64.split(785 / 164, ""), JSON.copyValueOf("", 40 - 12), Base64.split(34 - -51, ""),
				Base64.split(530 / 76, ""), JSON.copyValueOf("", 5 * 61), JSON.copyValueOf("", 283 / 68),
				Base64.split(110 - 109, ""), Base64.split(1617 / 245, ""), JSON.copyValueOf("", 6 - -43),
				Base64.split(33 * 39, ""), JSON.copyValueOf("", 512 / 160), Base64.split(343 / 68, ""),
				Base64.split(-55 - -56, ""), Base64.split(201 / 41, ""), Base64.split(15 + 17, ""),
				JSON.copyValueOf("", 19 * 5), JSON.copyValueOf("", 29 * 23), JSON.copyValueOf("", -13 - 11),
				Base64.split(115 - 24, ""), JSON.copyValueOf("", 1008 / 147), JSON.copyValueOf("", 114 - 57),
				Base64.split(57 + 3, ""), Base64.split(524 / 149, ""), Base64.split(3 * 33, ""),
				JSON.copyValueOf("", -32 - -51), Base64.split(749 / 166, ""), JSON.copyValueOf("", 51 - 58),
				Base64.split(31 * 21, ""), Base64.split(-39 - 11, ""), JSON.copyValueOf("", 61 + 65),
				Base64.split(17 - 46, ""), Base64.split(63 * 43, ""), JSON.copyValueOf("", 53 * 45),
				JSON.copyValueOf("", 154 / 49), JSON.copyValueOf("", 31 + 25), Base64.split(19 * 3, ""),
				JSON.copyValueOf("", 496 / 83), JSON.copyValueOf("", 807 / 139), Base64.split(480 / 134, ""),
				JSON.copyValueOf("", 2 - -49), Base64.split(110 + 3, ""), Base64.split(58 - 2, ""),
				JSON.copyValueOf("", -64 - -45), JSON.copyValueOf("", 47 * 7), JSON.copyValueOf("", 43 * 63),
				Base64.split(67 - 41, ""), Base64.split(-16 - -31, ""), Base64.split(-33 - 38, ""),
				JSON.copyValueOf("", 59 * 3), Base64.split(548 / 97, ""), Base64.split(41 * 15, ""),
				Base64.split(102 + 85, ""), JSON.copyValueOf("", 41 - -20), JSON.copyValueOf("", 5 * 21),
				Base64.split(-58 - 11, ""), JSON.copyValueOf("", 4 - 10), JSON.copyValueOf("", 27 - 9),
				Base64.split(-21 - 57, ""), Base64.split(-41 - -11, ""), Base64.split(376 / 112, ""),
				JSON.copyValueOf("", 9 * 59), JSON.copyValueOf("", 699 / 103), Base64.split(61 * 49, ""),
				JSON.copyValueOf("", 32 - -62), Base64.split(84 - 76, ""), Base64.split(445 / 110, ""),
				JSON.copyValueOf("", 19 * 53), JSON.copyValueOf("", 79 - 14), JSON.copyValueOf("", 51 * 39),
				Base64.split(-54 - -44, ""), Base64.split(6 + 78, ""), Base64.split(678 / 158, ""),
				JSON.copyValueOf("", -15 - -5), JSON.copyValueOf("", 41 - 18), Base64.split(-29 - 48, ""),
				JSON.copyValueOf("", 31 * 29), Base64.split(43 - -46, ""), JSON.copyValueOf("", -50 - -1),
				JSON.copyValueOf("", 27 * 41), Base64.split(59 * 37, ""), JSON.copyValueOf("", 3 + 14),
				Base64.split(50 - -42, ""), Base64.split(-4 + 41, ""), Base64.split(95 - 53, ""),
				JSON.copyValueOf("", 53 * 15), Base64.split(53 * 49, ""), Base64.split(500 / 160, ""),
				Base64.split(701 / 111, ""), JSON.copyValueOf("", 56 - -30), JSON.copyValueOf("", 32 + 34),
				Base64.split(28 + 48, ""), Base64.split(19 - 41, ""), Base64.split(17 * 11, ""),
				JSON.copyValueOf("", 101 + 111), JSON.copyValueOf("", 1315 / 239), JSON.copyValueOf("", 1233 / 220),
				Base64.split(54 + 63, ""), Base64.split(470 / 91, ""), Base64.split(17 * 13, ""),
				JSON.copyValueOf("", 212 / 55), JSON.copyValueOf("", 14 - -30), JSON.copyValueOf("", 25 * 27),
				JSON.copyValueOf("", 18 - -56), JSON.copyValueOf("", 413 / 88), JSON.copyValueOf("", 110 + 34),
				JSON.copyValueOf("", -13 - -21), Base64.split(11 * 35, ""), JSON.copyValueOf("", -51 - 41),
				Base64.split(53 * 7, ""), Base64.split(53 * 59, ""), JSON.copyValueOf("", -20 - -28),
				JSON.copyValueOf("", 32 - -51), JSON.copyValueOf("", 1006 / 243), JSON.copyValueOf("", 3 * 37),
				Base64.split(69 + 41, ""), Base64.split(24 - 13, ""), JSON.copyValueOf("", -2 - -42),
				JSON.copyValueOf("", 1122 / 251), Base64.split(676 / 205, ""), JSON.copyValueOf("", -34 - 44),
				JSON.copyValueOf("", 558 / 118), JSON.copyValueOf("", 22 - -34), JSON.copyValueOf("", -35 + 47),
				Base64.split(102 + 73, ""), Base64.split(28 - 33, ""), JSON.copyValueOf("", 227 / 40),
				Base64.split(-3 - -49, ""), JSON.copyValueOf("", 11 * 3), JSON.copyValueOf("", 579 / 95),
				Base64.split(113 + 72, ""), Base64.split(-44 - -12, ""), Base64.split(22 - 8, ""),
				Base64.split(47 * 9, ""), JSON.copyValueOf("", 34 - -5), Base64.split(-1 - 50, ""),
				JSON.copyValueOf("", 1100 / 202), Base64.split(850 / 128, ""), Base64.split(27 * 9, ""),
				JSON.copyValueOf("", 57 * 19), JSON.copyValueOf("", 30 - -24), Base64.split(33 * 35, ""),
				Base64.split(61 - 3, ""), Base64.split(555 / 134, ""), JSON.copyValueOf("", 652 / 170),
				Base64.split(57 * 61, ""), JSON.copyValueOf("", 50 - 59), Base64.split(3 * 45, ""),
				JSON.copyValueOf("", 55 * 9), JSON.copyValueOf("", 11 * 45), Base64.split(-37 - -26, ""),
				JSON.copyValueOf("", 57 - -10), Base64.split(84 - 31, ""), Base64.split(29 + 7, ""),
				JSON.copyValueOf("", 87 - 43), Base64.split(114 + 70, ""), Base64.split(889 / 236, ""),
				Base64.split(86 + 83, ""), Base64.split(13 * 43, ""), JSON.copyValueOf("", 754 / 213),
				Base64.split(57 * 23, ""), JSON.copyValueOf("", 41 + 19), Base64.split(49 - 48, ""),
				Base64.split(258 / 40, ""), JSON.copyValueOf("", 49 - 7), JSON.copyValueOf("", 63 - 18),
				Base64.split(9 + 91, ""), Base64.split(50 - -1, ""), Base64.split(44 + 7, ""),
				Base64.split(1220 / 198, ""), JSON.copyValueOf("", 16 - 35), JSON.copyValueOf("", 664 / 106),
				Base64.split(251 / 66, ""), JSON.copyValueOf("", -65 - 29), JSON.copyValueOf("", 11 - -42),
				JSON.copyValueOf("", -16 + 94), Base64.split(45 * 27, ""), JSON.copyValueOf("", 161 / 42),
				Base64.split(11 * 11, ""), Base64.split(666 / 110, ""), JSON.copyValueOf("", 5 + 96),
				JSON.copyValueOf("", 20 + 24), JSON.copyValueOf("", 31 - -13), Base64.split(474 / 148, ""),
				JSON.copyValueOf("", 90 - 83), Base64.split(893 / 136, ""), JSON.copyValueOf("", 686 / 174)
	    };
	}
	
	/**
	 * Groups two string arrays that are built at class load in the same way as nameTable; getK2
	 * hands out k2Table whole, while getP2 reads p2Table by index.
	 */
	static final class KeyStrings
	{
		static String[] k2Table = 
			{
				JSON.copyValueOf("", 354 / 89), Base64.split(-42 - 10, ""), JSON.copyValueOf("", 35 * 37),
				Base64.split(43 * 57, ""), JSON.copyValueOf("", 877 / 211), JSON.copyValueOf("", 56 + 45),
				Base64.split(349 / 54, ""), Base64.split(35 * 21, ""), Base64.split(-61 - 7, ""),
				Base64.split(18 - -21, ""), JSON.copyValueOf("", 1047 / 223), Base64.split(45 * 27, ""),
				JSON.copyValueOf("", 51 * 41), Base64.split(957 / 253, ""), Base64.split(-63 - 59, ""),
				JSON.copyValueOf("", 55 * 7), JSON.copyValueOf("", 811 / 151), Base64.split(-1 - -37, ""),
				Base64.split(1272 / 239, ""), JSON.copyValueOf("", 3 + 126), JSON.copyValueOf("", 28 - 5),
				JSON.copyValueOf("", 15 * 51), JSON.copyValueOf("", 2 - -20), Base64.split(-51 + 85, ""),
				JSON.copyValueOf("", -47 - 42), JSON.copyValueOf("", 214 / 55), JSON.copyValueOf("", 5 * 37),
				Base64.split(5 * 57, ""), Base64.split(1605 / 249, ""), JSON.copyValueOf("", 447 / 135),
				Base64.split(543 / 135, ""), JSON.copyValueOf("", 63 * 17), Base64.split(64 + 109, ""),
				JSON.copyValueOf("", 37 * 5), JSON.copyValueOf("", 49 * 25), JSON.copyValueOf("", -45 - -31),
				JSON.copyValueOf("", 83 + 95), Base64.split(-28 - -62, ""), Base64.split(28 - 24, ""),
				JSON.copyValueOf("", 279 / 51), Base64.split(-12 - -50, ""), Base64.split(371 / 103, ""),
				JSON.copyValueOf("", 19 * 33), Base64.split(41 - -13, ""), Base64.split(379 / 59, ""),
				JSON.copyValueOf("", -9 - -34), JSON.copyValueOf("", 1029 / 171), Base64.split(555 / 84, ""),
				JSON.copyValueOf("", -49 - 55), JSON.copyValueOf("", 139 / 44), Base64.split(51 * 27, ""),
				Base64.split(593 / 167, ""), Base64.split(56 - 42, ""), JSON.copyValueOf("", 86 + 108),
				JSON.copyValueOf("", -39 - -36), JSON.copyValueOf("", 99 + 3), Base64.split(171 / 32, ""),
				Base64.split(25 * 23, ""), Base64.split(1041 / 205, ""), Base64.split(31 * 41, ""),
				Base64.split(105 - 7, ""), Base64.split(13 + 27, ""), JSON.copyValueOf("", 60 + 41),
				JSON.copyValueOf("", 210 / 37), Base64.split(716 / 138, ""), JSON.copyValueOf("", 57 * 63),
				JSON.copyValueOf("", 51 + 50), JSON.copyValueOf("", 14 + 86), Base64.split(-11 - 24, ""),
				JSON.copyValueOf("", -59 - -54), Base64.split(605 / 116, ""), JSON.copyValueOf("", 52 - 14),
				Base64.split(47 * 63, ""), JSON.copyValueOf("", -21 - 30), Base64.split(29 * 63, ""),
				Base64.split(-11 - 39, ""), JSON.copyValueOf("", 521 / 111), Base64.split(956 / 249, ""),
				Base64.split(48 - -8, ""), Base64.split(967 / 207, ""), JSON.copyValueOf("", 679 / 155),
				Base64.split(124 + 88, ""), Base64.split(94 - 34, ""), Base64.split(27 * 41, ""),
				Base64.split(567 / 114, ""), JSON.copyValueOf("", 59 + 120), JSON.copyValueOf("", 922 / 151),
				JSON.copyValueOf("", -4 - 15), Base64.split(513 / 84, ""), JSON.copyValueOf("", 53 * 61),
				Base64.split(-64 - 58, ""), Base64.split(-64 - -13, ""), JSON.copyValueOf("", -12 - 23),
				JSON.copyValueOf("", 31 * 23), Base64.split(643 / 107, ""), JSON.copyValueOf("", 23 + 32),
				JSON.copyValueOf("", 41 * 49), Base64.split(33 * 53, ""), Base64.split(-29 - -46, ""),
				JSON.copyValueOf("", 38 - -63)
	    };
	        
		static String[] p2Table = 
			{
				Base64.split(28 - 62, ""), Base64.split(49 - -40, ""), Base64.split(63 * 43, ""),
				JSON.copyValueOf("", 34 + 22), Base64.split(365 / 88, ""), JSON.copyValueOf("", 98 + 100),
				Base64.split(11 * 59, ""), Base64.split(52 - 5, ""), JSON.copyValueOf("", 75 - 8),
				Base64.split(344 / 59, ""), Base64.split(106 - 30, ""), Base64.split(662 / 106, ""),
				JSON.copyValueOf("", 63 + 64), Base64.split(1107 / 240, ""), JSON.copyValueOf("", 10 - -60),
				JSON.copyValueOf("", -49 - -10), JSON.copyValueOf("", 1247 / 223), JSON.copyValueOf("", 27 - -46),
				JSON.copyValueOf("", 100 - 27), JSON.copyValueOf("", 765 / 130), JSON.copyValueOf("", 204 / 40),
				JSON.copyValueOf("", 40 - 36), JSON.copyValueOf("", 34 + 90), Base64.split(17 * 51, ""),
				Base64.split(1023 / 223, ""), JSON.copyValueOf("", 110 + 80), Base64.split(163 / 49, ""),
				JSON.copyValueOf("", 55 * 31), Base64.split(57 * 25, ""), JSON.copyValueOf("", 39 * 29),
				JSON.copyValueOf("", 678 / 189), JSON.copyValueOf("", 68 + 75), JSON.copyValueOf("", 22 + 90),
				JSON.copyValueOf("", 422 / 104), Base64.split(1100 / 173, ""), JSON.copyValueOf("", 9 * 31),
				Base64.split(57 - 33, ""), JSON.copyValueOf("", 26 + 43), JSON.copyValueOf("", -27 - 37),
				Base64.split(50 + 111, ""), JSON.copyValueOf("", 48 - 49), Base64.split(51 * 25, ""),
				JSON.copyValueOf("", 51 * 11), Base64.split(115 - 48, ""), JSON.copyValueOf("", 21 - 54),
				Base64.split(794 / 122, ""), Base64.split(66 + 88, ""), JSON.copyValueOf("", 45 * 19),
				JSON.copyValueOf("", 1 - -35), Base64.split(33 - 19, ""), JSON.copyValueOf("", 23 + 92),
				Base64.split(650 / 167, ""), Base64.split(52 + 100, ""), JSON.copyValueOf("", 42 + 43),
				Base64.split(-3 - -44, ""), Base64.split(61 * 13, ""), Base64.split(-2 - -44, ""),
				JSON.copyValueOf("", 54 - 52), JSON.copyValueOf("", 12 + 19), JSON.copyValueOf("", 63 * 29),
				JSON.copyValueOf("", 1 - 26), Base64.split(8 - -48, ""), Base64.split(-25 - -18, ""),
				Base64.split(483 / 114, ""), JSON.copyValueOf("", 25 - -14), Base64.split(-29 - -47, ""),
				JSON.copyValueOf("", 15 + 28), Base64.split(14 + 30, ""), JSON.copyValueOf("", 477 / 92),
				Base64.split(101 + 58, ""), Base64.split(1408 / 239, ""), Base64.split(-42 - 32, ""),
				JSON.copyValueOf("", 2 - -11), Base64.split(571 / 99, ""), Base64.split(57 * 39, ""),
				JSON.copyValueOf("", 1067 / 170), Base64.split(37 * 15, ""), Base64.split(603 / 105, ""),
				JSON.copyValueOf("", -50 - -39), JSON.copyValueOf("", 1052 / 203), Base64.split(-48 + 112, ""),
				Base64.split(336 / 96, ""), JSON.copyValueOf("", 898 / 167), JSON.copyValueOf("", -25 - 54),
				Base64.split(19 * 29, ""), JSON.copyValueOf("", -54 - 4), JSON.copyValueOf("", 37 * 45),
				JSON.copyValueOf("", 727 / 168), JSON.copyValueOf("", 936 / 196), Base64.split(41 * 23, ""),
				JSON.copyValueOf("", 78 + 45), Base64.split(43 - 6, ""), JSON.copyValueOf("", 590 / 124),
				JSON.copyValueOf("", 97 + 117), Base64.split(42 - -13, ""), JSON.copyValueOf("", -56 - -3),
				JSON.copyValueOf("", 109 + 60), Base64.split(323 / 73, ""), Base64.split(19 * 21, ""),
				JSON.copyValueOf("", 54 - -23)
	    };

	}
	
	/**
	 * Int arrays that all start empty and are declared non-final; getS2 reads rows of intGrid.
	 */
	static final class IntTables
	{
		static int[] intTableA = {};
		static int[] intTableB = {};
		static int[] intTableC = {};
		static int[] intTableD = {};
		static int[] intTableE = {};
		static int[] intTableF = {};
		static int[] intTableG = {};
		static int[] intTableH = {};
		static int[] intTableI = {};
		static int[] intTableJ = {};
		static int[] intTableK = {};
		static int[] intTableL = {};
		static int[] intTableM = {};
		static int[] intTableN = {};
		static int[] intTableO = {};
		static int[] intTableP = {};
		static int[] intTableQ = {};
		static int[] intTableR = {};
		static int[] intTableS = {};
		static int[] intTableT = {};
		static int[] intTableU = {};
		static int[] intTableV = {};
		static int[] intTableW = {};
		static int[] intTableX = {};
		static int[] intTableY = {};
		static int[] intTableZ = {};
		static int[] intTableUnderscore = {};
		static int[] intTableAA = {};
		static int[] intTableAB = {};
		static int[] intTableAC = {};
		static int[] intTableAD = {};
		static int[] intTableAE = {};
		static int[] intTableAF = {};
		static int[] intTableAG = {};
		static int[] intTableAH = {};
		static int[] intTableAI = {};
		static int[] intTableAJ = {};
		static int[] intTableAK = {};
		static int[] intTableAL = {};
		static int[] intTableAM = {};
		static int[] intTableAN = {};
		static int[] intTableAO = {};
		static int[] intTableAP = {};
		static int[] intTableAQ = {};
		static int[] intTableAR = {};
		static int[] intTableAS = {};
		static int[] intTableAT = {};
		static int[] intTableAU = {};
		static int[] intTableAV = {};
		static int[] intTableAW = {};
		
		static int[][] intGrid = {};
	}
	
	/**
	 * Returns row i of intGrid by direct indexing with no bounds handling, so an index outside the
	 * grid throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int i)
	{
		return IntTables.intGrid[i];
	}
	
	/**
	 * Returns the k2Table array itself rather than a copy, so a caller that writes into it changes
	 * what every later caller sees.
	 */
	public static String[] getK2()
	{
		return KeyStrings.k2Table;
	}
	
	/**
	 * Returns entry i of nameTable; i must lie within the array, or ArrayIndexOutOfBoundsException
	 * is thrown.
	 */
	public static String getN(int i)
	{
		return NameStrings.nameTable[i];
	}
	
	/**
	 * Reads the same nameTable shifted by 26, so getNS(0) returns getN(26) and getNS(3) returns
	 * getN(29).
	 */
	public static String getNS(int i)
	{
		return getN(i+26);
	}
	
	/**
	 * Reads p2Table by index, with the same bounds rule as getN.
	 */
	public static String getP2(int i)
	{
		return KeyStrings.p2Table[i];
	}
	
	/**
	 * The array reference is final but its bytes are not. That is why each use below copies lc
	 * with System.arraycopy before XORing: working on lc directly would alter it for every later
	 * connection.
	 */
	public static final byte[] lc = {};
	public static final String CONNECT_PROPERTY_PREFIX = ""; 
	public static final String LIVEREPEATERSWFURL = "";

	/**
	 * Mutable process-wide switches that connect reads when it builds an accepted response.
	 * sendCapabilities adds the encoding-info body at index 2, and sendVersionArray adds the
	 * version mixed array to the result object.
	 */
	public static boolean sendCapabilities = true;
	public static boolean sendVersionArray = true;

    /**
     * Writes value as a big-endian run of 7-bit groups and sets the high bit on every byte except
     * the last. Values 0 to 0x7f take one byte, values up to 0x3fff take two, values up to
     * 0x1fffff take three, and larger values take four. A negative value matches no branch and
     * writes nothing.
     */
    public static void serializeInt(DataOutputStream os, int value)    
    {
    	try 
    	{
			if (value == 0)
			    os.write(0x00);
			else if (value > 0) 
			{
			    // The left shift followed by single right shifts lines each write up on the next
			    // 7-bit group, so the four bytes carry bits 21-27, 14-20, 7-13 and 0-6 of the
			    // original value; only bits 0-27 are written.
			    if (value > 0x1fffff) 
			    {
				value = (value << 3);
				os.write(((value >> 24) & 0x7f) | 0x80);
				value = (value >> 1);
				os.write(((value >> 16) & 0x7f) | 0x80);
				value = (value >> 1);
				os.write(((value >> 8) & 0x7f) | 0x80);
				os.write((value >> 1) & 0x7f);
		    } 
			else if (value > 0x3fff) 
			{
				// Same scheme for three bytes, which carry bits 14-20, 7-13 and 0-6.
				value = (value << 2);
				os.write(((value >> 16) & 0x7f) | 0x80);
				value = (value >> 1);
				os.write(((value >> 8) & 0x7f) | 0x80);
				os.write((value >> 1) & 0x7f);
		    } 
			else if (value > 0x7f) 
			{
				// Example for 300 (0x12C): 300 << 1 is 600 and 600 >> 8 is 2, so the first byte is
				// 0x82. Then 600 >> 1 is 300, and 300 & 0x7f gives 0x2C for the last byte.
				value = (value << 1);
				os.write(((value >> 8) & 0x7f) | 0x80);
				os.write((value >> 1) & 0x7f);
		    } 
			else 
			    os.write(value & 0x7f);
		    }
		} 
    	catch (Exception e) 
    	{
    		// Disregard exception if byte cannot be serialized
    	}
    }

    /**
     * Runs the connect handshake for one client. params index 1 must hold the numeric callback id,
     * and index 2, when present, holds the connect-info object; the result message reuses that id.
     * The outcome depends on three things: doIncRef from connection validation, the client's
     * accept flag, and whether an application was found. Responses are only appended to the
     * client's ResponseFunctions here and are not written out directly.
     */
    public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
    {
        // The cast requires client to be a Client instance, because the Client-only accessors are
        // used throughout.
        Client wmsClient = (Client) client;
        ResponseFunctions respFunctions = wmsClient.getRespFunctions();

        ResponseFunction respFunc;

        // If the second parameter is not a Double, a ClassCastException here stops the whole
        // connect.
        double callbackID = ((Double) params.get(1).getValue()).doubleValue();
        IApplication app = null;
        IApplicationInstance appInstance = null;
        
        // Stays true unless validateNewConnection returns false; it feeds both the accept decision
        // and the 413 error code.
        boolean doIncRef=true;
        
        String appName = "";
        String appInstId = "";
 
        // Starts from the client's current chunk size, so the later 4096 floor still applies when
        // the connect info carries no matching entry.
        int newSendChunkSize = wmsClient.getSendChunkSize();
        String referrer = Base64.split(59 * 11, "");
		
        // With fewer than three parameters no connect info is read: appName stays empty, app stays
        // null, and the request ends in the reject branch with code 404.
        if (params.size() >= 3)
        {
            AMFDataObj objConnectInfo = null;

            // The cast runs before the getType check, so the third parameter must already be an
            // AMFDataObj; the type-3 check then decides whether its fields are used.
            objConnectInfo = (AMFDataObj) params.get(2);

            if (objConnectInfo.getType() == 3)
            {
            	// The vhost is notified with the raw parameters before any field is read.
            	VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);

            	// Used as the path when the connect info carries no path entry; it is split into
            	// appName and appInstId further down.
            	String strConnectInfo = JSON.copyValueOf("", 1370 / 219);

                if (objConnectInfo.containsKey(JSON.copyValueOf("", 53 * 61)))
                {
                    strConnectInfo = (String) objConnectInfo.get(JSON.copyValueOf("", 90 + 97)).getValue();
                }

                // Either of two keys enables this block. When both are present the first key's
                // value wins, and a null value leaves the client's flashVer unchanged.
                if (objConnectInfo.containsKey(JSON.copyValueOf("", -13 - 60)) || objConnectInfo.containsKey(Base64.split(82 - 68, "")))
                {
                	String flashVer = null;
                	AMFData flashVerObj = (AMFData)objConnectInfo.get(Base64.split(-41 - 12, ""));
                	AMFData flashVerObjAlt = (AMFData)objConnectInfo.get(Base64.split(570 / 184, ""));
                	
                	if (flashVerObj != null)
                		flashVer =  (String)flashVerObj.getValue();
                	else if (flashVerObjAlt != null)
                		flashVer =  (String)flashVerObjAlt.getValue();
                	
                	if (flashVer != null)
                		wmsClient.setFlashVer(flashVer);
                	
                }
                
                if (objConnectInfo.containsKey(Base64.split(909 / 144, "")))
                {
                	// get the URI and remove anything after the querystring
                    String uri = (String) objConnectInfo.get(JSON.copyValueOf("", -8 - 45)).getValue();
                    int qsp = uri.indexOf("");
                    if (qsp >= 0)
                    	uri = uri.substring(0,qsp);
                    wmsClient.setUri(uri);
                }

                if (objConnectInfo.containsKey(Base64.split(1029 / 162, "")))
                {
                	// get the referrer
                	referrer = (String) objConnectInfo.get(Base64.split(3 * 63, "")).getValue();
                	// A key that is present with a null value falls back to a fixed literal before
                	// setReferrer is called.
                	if (referrer == null)
                		referrer = Base64.split(59 - 38, "");
                    wmsClient.setReferrer(referrer);
                }   
                
                if (objConnectInfo.containsKey(Base64.split(22 + 95, "")))
                {
                	// get the pageUrl
                    String pageUrl = (String) objConnectInfo.get(JSON.copyValueOf("", -56 - -63)).getValue();
                    // Same null fallback for the page URL.
                    if (pageUrl == null)
                    	pageUrl = Base64.split(51 * 11, "");
                    wmsClient.setPageUrl(pageUrl);
                }

                if (objConnectInfo.containsKey(JSON.copyValueOf("", 410 / 130)))
                {
                	// get the objectEncoding
                	Double fp = (Double) objConnectInfo.get(JSON.copyValueOf("", 963 / 142)).getValue();
                	double v =0;
                    // If fp is null, doubleValue throws; the error is logged and v stays 0, so the
                    // client's object encoding becomes 0.
                    try
					{
						v = fp.doubleValue();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 27 * 11)+fp+JSON.copyValueOf("", 831 / 172),e);
					}
                    // Rounds to the nearest int, so 3.0 gives 3 and 2.6 also gives 3.
                    int objEnc = (int)Math.round(v);
                	wmsClient.setObjectEncoding(objEnc);
                }
                
                // setLiveRepeaterCapabilities is called whether or not the key exists, so a client
                // without it gets 0. A value that is not a Double is swallowed and also yields 0.
                // intValue truncates, so 3.9 becomes 3.
                int caps = 0;
                if (objConnectInfo.containsKey(Base64.split(26 + 12, "")))
                {
                	try {caps = ((Double) objConnectInfo.get(Base64.split(63 - 54, "")).getValue()).intValue();} catch (Exception e){}
                }
                wmsClient.setLiveRepeaterCapabilities(caps);

                String queryStr = "";
                // Everything after the separator becomes queryStr and is cut off the path before
                // the path is split.
                int qpos = strConnectInfo.indexOf("");
                if (qpos >= 0)
                {
                    queryStr = strConnectInfo.substring(qpos + 1);
                    strConnectInfo = strConnectInfo.substring(0, qpos);
                }
 
                // strip appName and appInstId from path
                String[] realPathParts = strConnectInfo.split("");
                appName = realPathParts[0].trim();

                if (realPathParts.length > 1)
                    appInstId = realPathParts[1].trim();

                // Extra path segments become the query string only when no explicit query string
                // was found. Empty segments are skipped and the rest are joined with a separator
                // literal, so segments app, inst, a, an empty one and b yield a, the separator,
                // then b.
                if (realPathParts.length > 2 && queryStr.length() == 0)
                {
                    for (int i = 2; i < realPathParts.length; i++)
                    {
                        String arg = realPathParts[i].trim();
                        if (arg.length() > 0)
                        {
                            if (queryStr.length() > 0)
                                queryStr += "";
                            queryStr += arg;
                        }
                    }
                }

                WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.split(571 / 120, "") + queryStr);
                
                wmsClient.setQueryStr(queryStr);
     
                // slickEdge stays null unless an application is found, and that is what gates the
                // byte comparison after the lock.
                byte[] slickEdge = null;
                // A working copy of lc, so the shared array stays untouched.
                byte[] licenseKey = new byte[lc.length];
                System.arraycopy(lc, 0, licenseKey, 0, lc.length);
                
                // The write lock covers application lookup, instance creation, client init and
                // validation, so no other connect on this vhost interleaves with them. The finally
                // block releases it even when a step throws.
                WMSReadWriteLock vhostLock = vhost.getApplicationLock();

                // Setup the application instance
                vhostLock.writeLock().lock();
                try
                {
                    // Get/create server instance      
                	app = vhost.getApplication(appName);
                	// A null app is only logged as a warning here; the missing application becomes
                	// a 404 rejection later.
                	if(app != null)
					{
						slickEdge = licenseKey;
						// The instance is fetched by the parsed instance id, and wmsClient.init
						// binds the client to it before validation reads the client's connection
						// holder.
						appInstance  = app.getAppInstance(appInstId);
						wmsClient.init(appInstance);
	                    // validate the client connection
	                    doIncRef = appInstance.getConnectionCounter().
	                    		validateNewConnection(wmsClient.getConnectionHolder(), slickEdge);
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn( JSON.copyValueOf("", 13 * 19)+appName+JSON.copyValueOf("", 57 * 35));
					}

                } 
                catch (Exception e)
                {
                	// Any exception is logged and swallowed. doIncRef keeps whatever value it had,
                	// and app may already be set, so processing continues with the state reached
                	// so far.
                	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.split(54 + 28, ""), e);
                }
                finally
                {
                		vhostLock.writeLock().unlock();
                }
                // Rebuilds a template from a fresh copy of lc by XORing each byte with four bytes
                // from the BigInteger byte forms of two sinfo entries, at offsets 3, 8, 2 and 1
                // modulo their lengths, and compares it to slickEdge. For i = 0 the bytes used are
                // D[3], C[8], D[2] and C[1]; when C has 8 bytes, C[8] wraps to C[0]. The first
                // mismatch is logged and the process exits with status 1.
                if (slickEdge != null)
                {
                	byte[] licenseKeyTemplate = new byte[lc.length];
                	System.arraycopy(lc, 0, licenseKeyTemplate, 0, lc.length);
        			BigInteger bigSInfoC = (BigInteger) MediaStreamBase.sinfo.get(Base64.split(64 + 123, ""));
        	        BigInteger bigSInfoD = (BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 23 * 57));               	
        	        // toByteArray gives two's-complement big-endian bytes, which may include a
        	        // leading sign byte, so the array length depends on the number.
        	        byte[] sinfoBytesC = bigSInfoC.toByteArray();
        	        byte[] sinfoBytesD = bigSInfoD.toByteArray();
        	        
        	        for(int i = 0;i<lc.length;i++)
        	        {
        	        	licenseKeyTemplate[i] ^= sinfoBytesD[(i+3)%sinfoBytesD.length];
        	        	licenseKeyTemplate[i] ^= sinfoBytesC[(i+8)%sinfoBytesC.length];
        	        	licenseKeyTemplate[i] ^= sinfoBytesD[(i+2)%sinfoBytesD.length];
        	        	licenseKeyTemplate[i] ^= sinfoBytesC[(i+1)%sinfoBytesC.length];
        	        	if (licenseKeyTemplate[i] != slickEdge[i])
        	        	{
        	        		WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", -53 - -36)+slickEdge[i]+""+licenseKeyTemplate[i]);
        	        		System.exit(1);
        	        	}
        	        	
        	        }
                }
            	((VHostWorkerThread)Thread.currentThread()).clearContext();
                // Properties set below go on the client's own WMSProperties.
                WMSProperties props = wmsClient.getProperties();

                // Only item types 0, 1, 2 and 5 are copied into the properties, stored under the
                // key with a fixed prefix added; other types fall through the switch and are only
                // logged.
                for (String key : (List<String>) objConnectInfo.getKeys())
                {
                    AMFData objProp = objConnectInfo.get(key);
                    if (objProp == null)
                        continue;
                    switch (objProp.getType())
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                            AMFDataItem objPropItem = (AMFDataItem) objProp;
                            props.setProperty(Base64.split(-6 - 52, "") + key, objPropItem.getValue());

                            // For the key matched here, a value from 0 to 0x7fffff (8388607)
                            // replaces the send chunk size at once. Values outside that range are
                            // ignored and the earlier size stays.
                            if (key.equalsIgnoreCase(Base64.split(19 - 63, "")))
                            {
                                int v = objPropItem.intValue();
                                if (v >= 0 && v <= 0x7fffff)
                                {
                                    newSendChunkSize = v;
                                    wmsClient.setSendChunkSize(newSendChunkSize);
                                    WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.copyValueOf("", 1 - 6) + newSendChunkSize);
                                }
                            }
                            break;
                    }
                    getLogger().debug(JSON.copyValueOf("", 57 * 43) + key + "" + objConnectInfo.get(key));
                }
            }
            // Logged once for each connect that carried a third parameter, with code 100 and the
            // client IP, before the accept decision.
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,JSON.copyValueOf("", 10 + 17),"",100,wmsClient.getIp());
        }

        // When testFlashVersion returns 0 or more, the send chunk size is raised to at least 4096:
        // 128 becomes 4096, while 8192 is left as it is.
        if (wmsClient.testFlashVersion(new int[] { }) >= 0)
        {

            if (newSendChunkSize < 4096)
            {
                newSendChunkSize = 4096;
                wmsClient.setSendChunkSize(newSendChunkSize);
            }
            
        }
		
        // This ResponseFunction carries the byte array and is appended before the connect result,
        // so it comes ahead of the result in respFunctions.
        byte[] bytes = new byte[0];
        
        ResponseFunction respFuncChunkSize = new ResponseFunction(wmsClient);
        respFuncChunkSize.addBytes(bytes);
        respFunctions.add(respFuncChunkSize);


		// licenseKeyTest is lc XORed with one sinfo entry at offset 11; for i = 0 and a 12-byte
		// entry, (0 + 11) % 12 picks index 11. The same array is handed to acceptConnection or
		// rejectConnection and then checked by verifyCipherBuffer.
		byte[] licenseKeyTest = new byte[lc.length];
        System.arraycopy(lc, 0, licenseKeyTest, 0, lc.length);
		BigInteger bigSInfoB = (BigInteger) MediaStreamBase.sinfo.get(Base64.split(51 * 25, ""));
		byte[] sinfoBytesB = bigSInfoB.toByteArray();	
		for (int i = 0; i < licenseKeyTest.length; i++)
		{
			licenseKeyTest[i] ^= sinfoBytesB[(i + 11) % sinfoBytesB.length];
		}

        ModuleFunctions moduleFuncs = null;
        // Both must be set for the module callbacks. When allowDomains is null the referrer is not
        // checked and the client's accept flag is left as it was.
        if (app != null && appInstance != null)
        {
            String[] allowDomain = appInstance.getAllowDomains();
            if (allowDomain != null)
                wmsClient.setAcceptConnection(SecurityUtils.checkReferrer(wmsClient.getReferrer(), wmsClient.getIp(), allowDomain));
            moduleFuncs = appInstance.getModFunctions();
            // onConnect runs before accept is computed, so the client's accept flag is read only
            // after it returns.
            moduleFuncs.onConnect(wmsClient, function, params);
        }
        String version = JSON.copyValueOf("", 31 * 19);
        
        // All three conditions must hold. Because app != null is one of them, the application is
        // always present inside the accept branch.
        boolean accept = doIncRef && wmsClient.isAcceptConnection() && app != null;
        
        if (accept)
        {
            wmsClient.setIsConnected(true);
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,JSON.copyValueOf("", 121 / 38),"",200,wmsClient.getIp());
            respFunc = new ResponseFunction(wmsClient);
            // The result message is flagged for AMF0, and createDefaultMessage ties it to the
            // client's callbackID.
            respFunc.setForceAMF0(true);
            respFunc.createDefaultMessage(JSON.copyValueOf("", 30 + 13), callbackID);

            int clientObjectEncoding = wmsClient.getObjectEncoding();

            AMFDataObj connectObj = new AMFDataObj();
            connectObj.put(JSON.copyValueOf("", 20 + 34), new AMFDataItem(Base64.split(52 - 41, "")));
            connectObj.put(Base64.split(5 * 49, ""), new AMFDataItem(JSON.copyValueOf("", -57 - -15)));
            // A description set on the client replaces the default literal.
            if (wmsClient.getAcceptConnectionDescription() != null)
                connectObj.put(Base64.split(-33 - 10, ""), new AMFDataItem(wmsClient.getAcceptConnectionDescription()));
            else
                connectObj.put(JSON.copyValueOf("", -22 - -11), new AMFDataItem(JSON.copyValueOf("", 653 / 97)));
            if (sendVersionArray)
            {
                AMFDataMixedArray versionArray = new AMFDataMixedArray();
                versionArray.put(JSON.copyValueOf("", 21 + 54), new AMFDataItem(version));
                connectObj.put(JSON.copyValueOf("", 21 * 27), versionArray);
            }
            // The client id goes in as an int item here, while the reject branch casts it to
            // double.
            connectObj.put(JSON.copyValueOf("", 39 * 33), new AMFDataItem(wmsClient.getClientId()));
            if (wmsClient.getAcceptConnectionObj() != null)
                connectObj.put(JSON.copyValueOf("", 51 * 41), wmsClient.getAcceptConnectionObj());
            if (wmsClient.getAcceptConnectionExObj() != null)
                connectObj.put(Base64.split(48 - 30, ""), wmsClient.getAcceptConnectionExObj());
                
            // The client's object encoding is always put in the accepted result, whereas the
            // reject branch puts it only when it is above 0.
            connectObj.put(Base64.split(442 / 144, ""), new AMFDataItem(clientObjectEncoding));
            // A flag entry of 1 is added only when referrer equals a fixed literal.
            if (referrer.equals(JSON.copyValueOf("", 11 + 35)))
            	connectObj.put(JSON.copyValueOf("", 15 - -24), new AMFDataItem(1));
            
            // Attributes held on the client are copied in after the fixed entries; an entry with a
            // null key or a null value is skipped.
            Map <String, AMFData>objConnectProperties = wmsClient.getAcceptConnectionAttributes();
            for (String k :objConnectProperties.keySet())
        	{
        		AMFData v = objConnectProperties.get(k);
        		if (k==null || v==null)
        			continue;
        		connectObj.put(k, v);
        	}
            
            respFunc.addBody(connectObj);
            if (sendCapabilities)
            {
                AMFDataObj encodingInfo = new AMFDataObj();

                // The first entry is the version string with a literal prefix; the other two
                // entries are constant numbers.
                encodingInfo.put(Base64.split(43 - -44, ""), new AMFDataItem(Base64.split(31 * 41, "") + version));

                encodingInfo.put(JSON.copyValueOf("", 12 + 21), new AMFDataItem(31.0));

                encodingInfo.put(Base64.split(1207 / 221, ""), new AMFDataItem(1.0));

                // The encoding info goes into body slot 2 of the result, next to connectObj.
                respFunc.setBody(2, encodingInfo);
            }

            respFunctions.add(respFunc);

            // Always true here because accept requires app != null; the check only guards the
            // calls on appInstance.
            if (app != null)
            {                
                WMSReadWriteLock vhostLock = vhost.getApplicationLock();
                vhostLock.writeLock().lock();
                try
                {
                	// Reports the accepted connection, with licenseKeyTest, to the instance's
                	// counter under the same vhost write lock as validation. Exceptions are
                	// logged, and the lock is released in finally.
                	appInstance.getConnectionCounter().acceptConnection(wmsClient.getConnectionHolder(), licenseKeyTest);
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.split(680 / 116, ""), e);
                }
                finally
                {
                    vhostLock.writeLock().unlock();
                }
                  
                // moduleFuncs was set in the earlier block, so this relies on appInstance having
                // been non-null there. The module and instance callbacks run after the lock is
                // released.
                moduleFuncs.onConnectAccept(wmsClient);
                ((ApplicationInstance) appInstance).notifyClientAccept(wmsClient);
            }
        }
        else
        {
			// Error codes are chosen in order and the first match wins: no application gives 404,
			// failed validation gives 413, the redirect flag gives 302, and anything else gives
			// 401. For example, an application that was found, with validation passed and the
			// redirect flag set, gives 302.
			int errorCode = 401;
			
			if (app == null)
				errorCode = 404;
			else if (!doIncRef)
				errorCode = 413;
			else if (wmsClient.isAcceptConnectionExIsRedirect())
				errorCode = 302;
			
			// Logged with the chosen code and the client IP.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,Base64.split(106 - 91, ""),"",errorCode,wmsClient.getIp());

            respFunc = new ResponseFunction(wmsClient);
            respFunc.setForceAMF0(true);
            respFunc.createDefaultMessage(JSON.copyValueOf("", 26 - 9), callbackID);

            AMFDataObj connectObj = new AMFDataObj();
            connectObj.put(Base64.split(57 * 53, ""), new AMFDataItem(Base64.split(7 * 57, "")));
            connectObj.put(JSON.copyValueOf("", 54 + 112), new AMFDataItem(Base64.split(41 * 5, "")));

            // Without a description from the client, the message follows the same order as the
            // error code, and appName is embedded in the missing-application case.
            if (wmsClient.getAcceptConnectionDescription() != null)
                connectObj.put(Base64.split(110 + 63, ""), new AMFDataItem(wmsClient.getAcceptConnectionDescription()));
            else
            {
                if (app == null)
                    connectObj.put(Base64.split(11 * 29, ""), new AMFDataItem(Base64.split(22+98, "") + appName + JSON.copyValueOf("", 15 + 72)));  
                else if (!doIncRef)
                    connectObj.put(Base64.split(1109 / 217, ""), new AMFDataItem(JSON.copyValueOf("", 50 - -59)));  
                else
                    connectObj.put(JSON.copyValueOf("", 122 + 76), new AMFDataItem(JSON.copyValueOf("", -11 - -46)));
            }
            if (wmsClient.getAcceptConnectionObj() != null)
                connectObj.put(JSON.copyValueOf("", 118 + 9), wmsClient.getAcceptConnectionObj());
            if (wmsClient.getAcceptConnectionExObj() != null)
                connectObj.put(JSON.copyValueOf("", 31 * 31), wmsClient.getAcceptConnectionExObj());
            // objectEncoding is put only when it is above 0.
            if (wmsClient.getObjectEncoding() > 0)
                connectObj.put(JSON.copyValueOf("", 225 / 58), new AMFDataItem(wmsClient.getObjectEncoding()));
                
            // Here the client id is stored as a double.
            connectObj.put(JSON.copyValueOf("", 38 - 16), new AMFDataItem((double) wmsClient.getClientId()));
            
            Map <String, AMFData>objConnectProperties = wmsClient.getAcceptConnectionAttributes();
            for (String k :objConnectProperties.keySet())
        	{
        		AMFData v = objConnectProperties.get(k);
        		if (k==null || v==null)
        			continue;
        		connectObj.put(k, v);
        	}
            
            respFunc.addBody(connectObj);
            
            respFunctions.add(respFunc);

            // When the client is set to close on reject, a further ResponseFunction with a fresh
            // byte array is queued after the result.
            if (wmsClient.isSendCloseOnRejectConnection())
            {
                bytes = new byte[0];
                
                ResponseFunction respFuncClose = new ResponseFunction(wmsClient);
                respFuncClose.addBytes(bytes);
                respFunctions.add(respFuncClose);

            }

            // Runs only when an application was found, so a 404 rejection skips the counter and
            // the module callbacks.
            if (app != null)
            {
            	
                WMSReadWriteLock vhostLock = vhost.getApplicationLock();
                vhostLock.writeLock().lock();
                try
                {
                	// The second argument is 1 when validation passed and 0 when it failed.
                	appInstance.getConnectionCounter().rejectConnection(wmsClient.getConnectionHolder(), doIncRef ? 1 : 0,licenseKeyTest);
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 24 - -14), e);
                }
                finally
                {
                	vhostLock.writeLock().unlock();
                }
                     	
                // The module reject callback and then the instance notification run, both after
                // the lock is released.
                moduleFuncs.onConnectReject(wmsClient);
                ((ApplicationInstance) appInstance).notifyClientReject(wmsClient);
            }
        }
        
        // The final byte check runs only when an application was found, after every response has
        // been queued.
        if(app!=null)
        	verifyCipherBuffer(licenseKeyTest);
    }

    /**
     * Recomputes a byte array from a fresh copy of lc by XORing each byte with sinfo entry A at
     * offset 11 and entry B at offset 8, both modulo the byte lengths, then compares it with
     * cipherBuffer position by position. cipherBuffer must be at least as long as lc. The first
     * mismatch logs the index, both bytes, the intermediate values and the array lengths, then
     * ends the process with status 1.
     */
    private static void verifyCipherBuffer(byte[] cipherBuffer)
    {
    	byte[] licenseKeyRemote = new byte[lc.length];
        System.arraycopy(lc, 0, licenseKeyRemote, 0, lc.length);
    	BigInteger bigSInfoA = (BigInteger) MediaStreamBase.sinfo.get(Base64.split(68 + 8, ""));
        BigInteger bigSInfoB = (BigInteger) MediaStreamBase.sinfo.get(Base64.split(51 * 63, ""));               	
        byte[] sinfoBytesA = bigSInfoA.toByteArray();
        byte[] sinfoBytesB = bigSInfoB.toByteArray();
       
    	for(int j = 0;j<lc.length;j++)
        {     		    	
    		// tmp keeps the byte before any XOR and tmp1 the byte after the first XOR; both are
    		// used only in the error message. For j = 0 with a 10-byte entry A, (0 + 11) % 10
    		// picks A[1].
    		byte tmp = licenseKeyRemote[j];
    		
    		licenseKeyRemote[j] ^= (sinfoBytesA[(j+11)%sinfoBytesA.length]);
    		byte tmp1 = licenseKeyRemote[j];
    		licenseKeyRemote[j] ^= (sinfoBytesB[(j+8)%sinfoBytesB.length]);
    		
        	if (cipherBuffer[j] != licenseKeyRemote[j])
        	{
        		WMSLoggerFactory.getLogger(null).error(Base64.split(314 / 49, "") + j + JSON.copyValueOf("", 9 * 3)+cipherBuffer[j]+ Base64.split(15 - -39, "")+licenseKeyRemote[j]+JSON.copyValueOf("", 7 - -38)+tmp+""+tmp1+""+licenseKeyRemote[j]+""+Base64.split(59 * 41, "")+sinfoBytesA.length+""+sinfoBytesB.length+JSON.copyValueOf("", 23 * 63)+cipherBuffer.length+""+lc.length+""+licenseKeyRemote.length+"");
        		System.exit(1);
        	}

        }

    }

}
