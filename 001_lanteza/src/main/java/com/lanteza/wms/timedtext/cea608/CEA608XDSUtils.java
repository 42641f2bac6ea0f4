/*
 * Holds CEA-608 extended data service (XDS) codes as short constants and two static lookups that
 * turn a code into a String. getXDSCommandString takes a two-byte command and strips the top bit
 * of each byte. It then switches on the result against the command constants.
 * getProgamTypeAsString switches on a one-byte program-type code exactly as given, with no
 * masking. Every matching case, and each fallback, returns what a single call to Base64.split or
 * JSON.copyValueOf yields for a fixed integer argument; no fields hold state between calls.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Has only static members, so nothing here is shared or carried from one call to the next.
 */
public class CEA608XDSUtils {
	// Current Class 0x1
	public static final short CMD_CURRENT_PROGRAM_ID = 0x101;
	public static final short CMD_CURRENT_SHOW_LENGTH = 0x102;
	public static final short CMD_CURRENT_PROGRAM_NAME = 0x103;
	public static final short CMD_CURRENT_PROGRAM_TYPE = 0x104;
	public static final short CMD_CURRENT_CONTENT_ADVISORY = 0x105;
	public static final short CMD_CURRENT_AUDIO_SERVICES = 0x106;
	public static final short CMD_CURRENT_CAPTION_SERVICES = 0x107;
	public static final short CMD_CURRENT_COPY_CONTROL = 0x108;
	public static final short CMD_CURRENT_RESERVED = 0x109;
	/**
	 * Low bytes 0x0A and 0x0B are skipped, so a masked command of 0x10A or 0x10B has no case and
	 * takes the default branch of getXDSCommandString.
	 */
	public static final short CMD_CURRENT_COMPOSITE_PACKET_1 = 0x10C;
	public static final short CMD_CURRENT_COMPOSITE_PACKET_2 = 0x10D;
	/**
	 * The eight description rows use consecutive low bytes 0x10 to 0x17, so row n is 0x10F + n
	 * within class 0x01. The future class repeats the same layout at 0x310 to 0x317.
	 */
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_1 = 0x110;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_2 = 0x111;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_3 = 0x112;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_4 = 0x113;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_5 = 0x114;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_6 = 0x115;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_7 = 0x116;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_8 = 0x117;
	
	// Future Class 0x3
	public static final short CMD_FUTURE_PROGRAM_ID = 0x301;
	public static final short CMD_FUTURE_SHOW_LENGTH = 0x302;
	public static final short CMD_FUTURE_PROGRAM_NAME = 0x303;
	public static final short CMD_FUTURE_PROGRAM_TYPE = 0x304;
	public static final short CMD_FUTURE_CONTENT_ADVISORY = 0x305;
	public static final short CMD_FUTURE_AUDIO_SERVICES = 0x306;
	public static final short CMD_FUTURE_CAPTION_SERVICES = 0x307;
	public static final short CMD_FUTURE_COPY_CONTROL = 0x308;
	public static final short CMD_FUTURE_RESERVED = 0x309;
	public static final short CMD_FUTURE_COMPOSITE_PACKET_1 = 0x30C;
	public static final short CMD_FUTURE_COMPOSITE_PACKET_2 = 0x30D;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_1 = 0x310;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_2 = 0x311;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_3 = 0x312;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_4 = 0x313;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_5 = 0x314;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_6 = 0x315;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_7 = 0x316;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_8 = 0x317;
	
	// Channel Information Class 0x5
	public static final short CMD_CHANNEL_NETWORK_NAME = 0x501;
	public static final short CMD_CHANNEL_CALL_LETTERS = 0x502;
	public static final short CMD_CHANNEL_TAPE_DELAY = 0x503;
	public static final short CMD_CHANNEL_TSID = 0x504;
	
	// Miscellaneous Class 0x7
	public static final short CMD_MISC_TIME_OF_DAY = 0x701;
	public static final short CMD_MISC_IMPULSE_CAPTURE_ID = 0x702;
	public static final short CMD_MISC_SUPPLEMENTAL_DATA_LOCATION = 0x703;
	public static final short CMD_MISC_LOCAL_TIMEZONE_AND_DST = 0x704;
	/**
	 * These four types sit at low bytes 0x40 to 0x43, apart from 0x01 to 0x04 above them. A masked
	 * value such as 0x705 or 0x73F therefore falls to the default branch.
	 */
	public static final short CMD_MISC_OOB_CHANNEL_INFO = 0x740;
	public static final short CMD_MISC_CHANNEL_MAP_POINTER = 0x741;
	public static final short CMD_MISC_CHANNEL_MAP_HEADER_PACKET = 0x742;
	public static final short CMD_MISC_CHANNEL_MAP_PACKET = 0x743;
	
	// Public Service info Class 0x9
	public static final short CMD_PUBLIC_SERVICE_NWS_CODE = 0x901;
	public static final short CMD_PUBLIC_SERVICE_NWS_MESSAGE = 0x902;
	
	// Program Types
	public static final short PROGRAM_TYPE_EDUCATION = 0x20;
	public static final short PROGRAM_TYPE_ENTERTAINMENT = 0x21;
	public static final short PROGRAM_TYPE_MOVIE = 0x22;
	public static final short PROGRAM_TYPE_NEWS = 0x23;
	public static final short PROGRAM_TYPE_RELIGIOUS = 0x24;
	public static final short PROGRAM_TYPE_SPORTS = 0x25;
	public static final short PROGRAM_TYPE_OTHER = 0x26;
	public static final short PROGRAM_TYPE_ACTION = 0x27;
	public static final short PROGRAM_TYPE_ADVERTISEMENT = 0x28;
	public static final short PROGRAM_TYPE_ANIMATED = 0x29;
	public static final short PROGRAM_TYPE_ANTHOLOGY = 0x2A;
	public static final short PROGRAM_TYPE_AUTOMOBILE = 0x2B;
	public static final short PROGRAM_TYPE_AWARDS = 0x2C;
	public static final short PROGRAM_TYPE_BASEBALL = 0x2D;
	public static final short PROGRAM_TYPE_BASKETBALL = 0x2E;
	public static final short PROGRAM_TYPE_BULLETIN = 0x2F;
	public static final short PROGRAM_TYPE_BUSINESS = 0x30;
	public static final short PROGRAM_TYPE_CLASSICAL = 0x31;
	public static final short PROGRAM_TYPE_COLLEGE = 0x32;
	public static final short PROGRAM_TYPE_COMBAT = 0x33;
	public static final short PROGRAM_TYPE_COMEDY = 0x34;
	public static final short PROGRAM_TYPE_COMMENTARY = 0x35;
	public static final short PROGRAM_TYPE_CONCERT = 0x36;
	public static final short PROGRAM_TYPE_CONSUMER = 0x37;
	public static final short PROGRAM_TYPE_CONTEMPORARY = 0x38;
	public static final short PROGRAM_TYPE_CRIME = 0x39;
	public static final short PROGRAM_TYPE_DANCE = 0x3A;
	public static final short PROGRAM_TYPE_DOCUMENTARY = 0x3B;
	public static final short PROGRAM_TYPE_DRAMA = 0x3C;
	public static final short PROGRAM_TYPE_ELEMENTARY = 0x3D;
	public static final short PROGRAM_TYPE_EROTICA = 0x3E;
	public static final short PROGRAM_TYPE_EXERCISE = 0x3F;
	public static final short PROGRAM_TYPE_FANTASY = 0x40;
	public static final short PROGRAM_TYPE_FARM = 0x41;
	public static final short PROGRAM_TYPE_FASHION = 0x42;
	public static final short PROGRAM_TYPE_FICTION = 0x43;
	public static final short PROGRAM_TYPE_FOOD = 0x44;
	public static final short PROGRAM_TYPE_FOOTBALL = 0x45;
	public static final short PROGRAM_TYPE_FOREIGN = 0x46;
	public static final short PROGRAM_TYPE_FUND_RAISER = 0x47;
	public static final short PROGRAM_TYPE_GAME_QUIZ = 0x48;
	public static final short PROGRAM_TYPE_GARDEN = 0x49;
	public static final short PROGRAM_TYPE_GOLF = 0x4A;
	public static final short PROGRAM_TYPE_GOVERNMENT = 0x4B;
	public static final short PROGRAM_TYPE_HEALTH = 0x4C;
	public static final short PROGRAM_TYPE_HIGH_SCHOOL = 0x4D;
	public static final short PROGRAM_TYPE_HISTORY = 0x4E;
	public static final short PROGRAM_TYPE_HOBBY = 0x4F;
	public static final short PROGRAM_TYPE_HOCKEY = 0x50;
	public static final short PROGRAM_TYPE_HOME = 0x51;
	public static final short PROGRAM_TYPE_HORROR = 0x52;
	public static final short PROGRAM_TYPE_INFORMATION = 0x53;
	public static final short PROGRAM_TYPE_INSTRUCTION = 0x54;
	public static final short PROGRAM_TYPE_INTERNATIONAL = 0x55;
	public static final short PROGRAM_TYPE_INTERVIEW = 0x56;
	public static final short PROGRAM_TYPE_LANGUAGE = 0x57;
	public static final short PROGRAM_TYPE_LEGAL = 0x58;
	public static final short PROGRAM_TYPE_LIVE = 0x59;
	public static final short PROGRAM_TYPE_LOCAL = 0x5A;
	public static final short PROGRAM_TYPE_MATH = 0x5B;
	public static final short PROGRAM_TYPE_MEDICAL = 0x5C;
	public static final short PROGRAM_TYPE_MEETING = 0x5D;
	public static final short PROGRAM_TYPE_MILITARY = 0x5E;
	public static final short PROGRAM_TYPE_MINISERIES = 0x5F;
	public static final short PROGRAM_TYPE_MUSIC = 0x60;
	public static final short PROGRAM_TYPE_MYSTERY = 0x61;
	public static final short PROGRAM_TYPE_NATIONAL = 0x62;
	public static final short PROGRAM_TYPE_NATURE = 0x63;
	public static final short PROGRAM_TYPE_POLICE = 0x64;
	public static final short PROGRAM_TYPE_POLITICS = 0x65;
	public static final short PROGRAM_TYPE_PREMIER = 0x66;
	public static final short PROGRAM_TYPE_PRERECORDED = 0x67;
	public static final short PROGRAM_TYPE_PRODUCT = 0x68;
	public static final short PROGRAM_TYPE_PROFESSIONAL = 0x69;
	public static final short PROGRAM_TYPE_PUBLIC = 0x6A;
	public static final short PROGRAM_TYPE_RACING = 0x6B;
	public static final short PROGRAM_TYPE_READING = 0x6C;
	public static final short PROGRAM_TYPE_REPAIR = 0x6D;
	public static final short PROGRAM_TYPE_REPEAT = 0x6E;
	public static final short PROGRAM_TYPE_REVIEW = 0x6F;
	public static final short PROGRAM_TYPE_ROMANCE = 0x70;
	public static final short PROGRAM_TYPE_SCIENCE = 0x71;
	public static final short PROGRAM_TYPE_SERIES = 0x72;
	public static final short PROGRAM_TYPE_SERVICE = 0x73;
	public static final short PROGRAM_TYPE_SHOPPING = 0x74;
	public static final short PROGRAM_TYPE_SOAP_OPERA = 0x75;
	public static final short PROGRAM_TYPE_SPECIAL = 0x76;
	public static final short PROGRAM_TYPE_SUSPENSE = 0x77;
	public static final short PROGRAM_TYPE_TALK = 0x78;
	public static final short PROGRAM_TYPE_TECHNICAL = 0x79;
	public static final short PROGRAM_TYPE_TENNIS = 0x7A;
	public static final short PROGRAM_TYPE_TRAVEL = 0x7B;
	public static final short PROGRAM_TYPE_VARIETY = 0x7C;
	public static final short PROGRAM_TYPE_VIDEO = 0x7D;
	public static final short PROGRAM_TYPE_WEATHER = 0x7E;
	public static final short PROGRAM_TYPE_WESTERN = 0x7F;
	
	/**
	 * Returns a String for an XDS command packed as class byte then type byte. The argument is
	 * masked before the switch, so a raw two-byte value with top bits set may be passed straight
	 * in. The caller's own variable is untouched because Java passes the short by value.
	 */
	public static String getXDSCommandString(short xdsCommand) {
		// Clears bit 7 of both bytes, the bit CEA-608 uses for parity, so 0x8183 becomes 0x0103
		// and matches CMD_CURRENT_PROGRAM_NAME. The compound assignment narrows the int result
		// back to short with no loss, since the mask leaves at most 0x7F7F.
		xdsCommand &= 0x7F7F;
		// Case labels are the packed short constants above; a masked value equal to none of them,
		// such as any class 0x02 value, reaches default rather than throwing.
		switch(xdsCommand) {
		// Current Class 0x1
		case CMD_CURRENT_PROGRAM_ID:
			// Each case returns the result of one helper call whose integer argument is a constant
			// expression. Java folds that expression at compile time, here 110 + 63 = 173, and the
			// case does no other work.
			return JSON.copyValueOf("", 110 + 63);
		case CMD_CURRENT_SHOW_LENGTH:
			return JSON.copyValueOf("", 127 - 13);
		case CMD_CURRENT_PROGRAM_NAME:
			// Cases alternate between the two helpers. Base64.split takes the number first and the
			// string second, and JSON.copyValueOf takes them the other way round, so the argument
			// order must follow the helper when a case is edited.
			return Base64.split(33 - -63, "");
		case CMD_CURRENT_PROGRAM_TYPE:
			return Base64.split(30 + 17, "");
		case CMD_CURRENT_CONTENT_ADVISORY:
			return JSON.copyValueOf("", 107 + 23);
		case CMD_CURRENT_AUDIO_SERVICES:
			return JSON.copyValueOf("", 709 / 218);
		case CMD_CURRENT_CAPTION_SERVICES:
			return JSON.copyValueOf("", 39 * 15);
		case CMD_CURRENT_COPY_CONTROL:
			return JSON.copyValueOf("", -21 - -52);
		case CMD_CURRENT_RESERVED:
			return Base64.split(41 - -60, "");
		case CMD_CURRENT_COMPOSITE_PACKET_1:
			return Base64.split(127 - 83, "");
		case CMD_CURRENT_COMPOSITE_PACKET_2:
			return Base64.split(53 * 47, "");
		case CMD_CURRENT_PROGRAM_DESC_ROW_1:
			return JSON.copyValueOf("", 23 * 43);
		case CMD_CURRENT_PROGRAM_DESC_ROW_2:
			return Base64.split(7 + 24, "");
		case CMD_CURRENT_PROGRAM_DESC_ROW_3:
			return JSON.copyValueOf("", 85 - 26);
		case CMD_CURRENT_PROGRAM_DESC_ROW_4:
			return Base64.split(939 / 142, "");
		case CMD_CURRENT_PROGRAM_DESC_ROW_5:
			return JSON.copyValueOf("", 25 + 113);
		case CMD_CURRENT_PROGRAM_DESC_ROW_6:
			return JSON.copyValueOf("", -44 - -34);
		case CMD_CURRENT_PROGRAM_DESC_ROW_7:
			return Base64.split(42 + 67, "");
		case CMD_CURRENT_PROGRAM_DESC_ROW_8:
			return Base64.split(-25 - 51, "");
			
		// Future Class 0x3
		case CMD_FUTURE_PROGRAM_ID:
			// Reached for masked 0x0301. For example, a raw (short)0x8381 masks to 0x0301, because
			// the top bit of each byte is dropped before matching.
			return JSON.copyValueOf("", 88 + 65);
		case CMD_FUTURE_SHOW_LENGTH:
			return Base64.split(35 * 11, "");
		case CMD_FUTURE_PROGRAM_NAME:
			return JSON.copyValueOf("", -14 - -55);
		case CMD_FUTURE_PROGRAM_TYPE:
			return JSON.copyValueOf("", 850 / 206);
		case CMD_FUTURE_CONTENT_ADVISORY:
			return JSON.copyValueOf("", 1283 / 240);
		case CMD_FUTURE_AUDIO_SERVICES:
			return JSON.copyValueOf("", 39 - 17);
		case CMD_FUTURE_CAPTION_SERVICES:
			return Base64.split(650 / 191, "");
		case CMD_FUTURE_COPY_CONTROL:
			return Base64.split(-24 + 33, "");
		case CMD_FUTURE_RESERVED:
			return JSON.copyValueOf("", 55 * 3);
		case CMD_FUTURE_COMPOSITE_PACKET_1:
			return Base64.split(13 - 35, "");
		case CMD_FUTURE_COMPOSITE_PACKET_2:
			return JSON.copyValueOf("", 24 - -16);
		case CMD_FUTURE_PROGRAM_DESC_ROW_1:
			return Base64.split(36 - 16, "");
		case CMD_FUTURE_PROGRAM_DESC_ROW_2:
			return Base64.split(-40 - 8, "");
		case CMD_FUTURE_PROGRAM_DESC_ROW_3:
			return JSON.copyValueOf("", -2 - 43);
		case CMD_FUTURE_PROGRAM_DESC_ROW_4:
			return JSON.copyValueOf("", 35 * 23);
		case CMD_FUTURE_PROGRAM_DESC_ROW_5:
			return Base64.split(392 / 92, "");
		case CMD_FUTURE_PROGRAM_DESC_ROW_6:
			return JSON.copyValueOf("", -62 - 23);
		case CMD_FUTURE_PROGRAM_DESC_ROW_7:
			return Base64.split(7 * 21, "");
		case CMD_FUTURE_PROGRAM_DESC_ROW_8:
			return Base64.split(53 - -60, "");
			
		// Channel Information Class 0x5
		case CMD_CHANNEL_NETWORK_NAME:
			// Channel information commands, reached when the masked high byte is 0x05; type bytes
			// above 0x04 in this class have no case and go to default.
			return Base64.split(83 - 8, "");
		case CMD_CHANNEL_CALL_LETTERS:
			return JSON.copyValueOf("", 932 / 211);
		case CMD_CHANNEL_TAPE_DELAY:
			return Base64.split(111 - 63, "");
		case CMD_CHANNEL_TSID:
			return JSON.copyValueOf("", 104 + 21);
			
		// Miscellaneous Class 0x7
		case CMD_MISC_TIME_OF_DAY:
			// Reached for masked 0x0701. The miscellaneous class also matches 0x0740 to 0x0743
			// below, so a raw 0x87C0 masks to 0x0740 and lands on CMD_MISC_OOB_CHANNEL_INFO.
			return JSON.copyValueOf("", 39 + 123);
		case CMD_MISC_IMPULSE_CAPTURE_ID:
			return JSON.copyValueOf("", 76 + 112);
		case CMD_MISC_SUPPLEMENTAL_DATA_LOCATION:
			return JSON.copyValueOf("", 9 + 20);
		case CMD_MISC_LOCAL_TIMEZONE_AND_DST:
			return JSON.copyValueOf("", 1013 / 193);
		case CMD_MISC_OOB_CHANNEL_INFO:
			return JSON.copyValueOf("", 438 / 108);
		case CMD_MISC_CHANNEL_MAP_POINTER:
			return Base64.split(30 - 61, "");
		case CMD_MISC_CHANNEL_MAP_HEADER_PACKET:
			return JSON.copyValueOf("", 43 * 11);
		case CMD_MISC_CHANNEL_MAP_PACKET:
			return Base64.split(53 - -38, "");
			
		// Public Service info Class 0x9
		case CMD_PUBLIC_SERVICE_NWS_CODE:
			// Last class handled; masked 0x0901 and 0x0902 are the only public-service values with
			// their own case.
			return JSON.copyValueOf("", 13 - -15);
		case CMD_PUBLIC_SERVICE_NWS_MESSAGE:
			return Base64.split(73 + 118, "");
		default:
			// Fallback for every masked value not listed, including gaps inside known classes such
			// as 0x10A and whole classes with no constants, so unknown input is answered here
			// rather than rejected.
			return JSON.copyValueOf("", 42 - -48);
		}
	}

	/**
	 * Returns a String for a one-byte program-type code. Unlike getXDSCommandString it applies no
	 * mask, so any top bit must be stripped by the caller first. A raw 0xA0 does not match
	 * PROGRAM_TYPE_EDUCATION (0x20) and gets the fallback result.
	 */
	public static String getProgamTypeAsString(short xdsProgramType) {
		// The cases cover every value from 0x20 through 0x7F, so the switch needs no default.
		// Values below 0x20, above 0x7F, or negative leave the switch and reach the final return.
		switch (xdsProgramType) {
		case PROGRAM_TYPE_EDUCATION:
			// As in getXDSCommandString, each case is one helper call with a compile-time constant
			// argument, 9 + 34 = 43 here. It returns at once, so no case can fall through into the
			// next.
			return Base64.split(9 + 34, "");
		case PROGRAM_TYPE_ENTERTAINMENT:
			return JSON.copyValueOf("", -30 - -33);
		case PROGRAM_TYPE_MOVIE:
			return Base64.split(6 + 123, "");
		case PROGRAM_TYPE_NEWS:
			return JSON.copyValueOf("", 27 * 49);
		case PROGRAM_TYPE_RELIGIOUS:
			return JSON.copyValueOf("", 61 * 57);
		case PROGRAM_TYPE_SPORTS:
			return Base64.split(974 / 148, "");
		case PROGRAM_TYPE_OTHER:
			return JSON.copyValueOf("", 1167 / 212);
		case PROGRAM_TYPE_ACTION:
			return JSON.copyValueOf("", 650 / 96);
		case PROGRAM_TYPE_ADVERTISEMENT:
			return Base64.split(32 - 2, "");
		case PROGRAM_TYPE_ANIMATED:
			return JSON.copyValueOf("", 90 + 39);
		case PROGRAM_TYPE_ANTHOLOGY:
			return Base64.split(57 * 47, "");
		case PROGRAM_TYPE_AUTOMOBILE:
			return Base64.split(83 - 58, "");
		case PROGRAM_TYPE_AWARDS:
			return Base64.split(51 * 9, "");
		case PROGRAM_TYPE_BASEBALL:
			return JSON.copyValueOf("", 1243 / 251);
		case PROGRAM_TYPE_BASKETBALL:
			return JSON.copyValueOf("", -1 - 7);
		case PROGRAM_TYPE_BULLETIN:
			return JSON.copyValueOf("", 49 - 35);
		case PROGRAM_TYPE_BUSINESS:
			return Base64.split(-60 - -16, "");
		case PROGRAM_TYPE_CLASSICAL:
			return Base64.split(63 * 17, "");
		case PROGRAM_TYPE_COLLEGE:
			return Base64.split(43 * 17, "");
		case PROGRAM_TYPE_COMBAT:
			return JSON.copyValueOf("", 9 * 17);
		case PROGRAM_TYPE_COMEDY:
			return JSON.copyValueOf("", 15 * 21);
		case PROGRAM_TYPE_COMMENTARY:
			return JSON.copyValueOf("", 57 * 17);
		case PROGRAM_TYPE_CONCERT:
			return Base64.split(13 * 53, "");
		case PROGRAM_TYPE_CONSUMER:
			return Base64.split(89 - 22, "");
		case PROGRAM_TYPE_CONTEMPORARY:
			return Base64.split(9 - 43, "");
		case PROGRAM_TYPE_CRIME:
			return JSON.copyValueOf("", 46 - 48);
		case PROGRAM_TYPE_DANCE:
			return Base64.split(23 - -30, "");
		case PROGRAM_TYPE_DOCUMENTARY:
			return JSON.copyValueOf("", 55 - -59);
		case PROGRAM_TYPE_DRAMA:
			return JSON.copyValueOf("", -19 + 61);
		case PROGRAM_TYPE_ELEMENTARY:
			return JSON.copyValueOf("", 27 + 74);
		case PROGRAM_TYPE_EROTICA:
			return JSON.copyValueOf("", 32 - 19);
		case PROGRAM_TYPE_EXERCISE:
			return JSON.copyValueOf("", 45 * 11);
		case PROGRAM_TYPE_FANTASY:
			// Codes from 0x40 upward continue the same one-case-per-value pattern; inserting a new
			// type constant inside this range would collide with an existing label and fail to
			// compile.
			return Base64.split(40 + 15, "");
		case PROGRAM_TYPE_FARM:
			return Base64.split(39 - -18, "");
		case PROGRAM_TYPE_FASHION:
			return Base64.split(1468 / 221, "");
		case PROGRAM_TYPE_FICTION:
			return JSON.copyValueOf("", 123 + 111);
		case PROGRAM_TYPE_FOOD:
			return JSON.copyValueOf("", 17 * 45);
		case PROGRAM_TYPE_FOOTBALL:
			return JSON.copyValueOf("", 3 * 57);
		case PROGRAM_TYPE_FOREIGN:
			return Base64.split(-56 - 29, "");
		case PROGRAM_TYPE_FUND_RAISER:
			return JSON.copyValueOf("", 44 - 32);
		case PROGRAM_TYPE_GAME_QUIZ:
			return JSON.copyValueOf("", 27 * 61);
		case PROGRAM_TYPE_GARDEN:
			return JSON.copyValueOf("", 57 * 21);
		case PROGRAM_TYPE_GOLF:
			return JSON.copyValueOf("", 10 - -46);
		case PROGRAM_TYPE_GOVERNMENT:
			return JSON.copyValueOf("", 25 * 55);
		case PROGRAM_TYPE_HEALTH:
			return JSON.copyValueOf("", 1244 / 195);
		case PROGRAM_TYPE_HIGH_SCHOOL:
			return JSON.copyValueOf("", 419 / 96);
		case PROGRAM_TYPE_HISTORY:
			return Base64.split(102 + 50, "");
		case PROGRAM_TYPE_HOBBY:
			return JSON.copyValueOf("", 22 - 9);
		case PROGRAM_TYPE_HOCKEY:
			return Base64.split(36 - -38, "");
		case PROGRAM_TYPE_HOME:
			return JSON.copyValueOf("", 45 * 59);
		case PROGRAM_TYPE_HORROR:
			return JSON.copyValueOf("", 779 / 161);
		case PROGRAM_TYPE_INFORMATION:
			return JSON.copyValueOf("", 63 * 43);
		case PROGRAM_TYPE_INSTRUCTION:
			return JSON.copyValueOf("", -31 - 36);
		case PROGRAM_TYPE_INTERNATIONAL:
			return Base64.split(29 * 63, "");
		case PROGRAM_TYPE_INTERVIEW:
			return Base64.split(55 * 57, "");
		case PROGRAM_TYPE_LANGUAGE:
			return JSON.copyValueOf("", 56 + 90);
		case PROGRAM_TYPE_LEGAL:
			return JSON.copyValueOf("", 31 * 23);
		case PROGRAM_TYPE_LIVE:
			return Base64.split(23 - 12, "");
		case PROGRAM_TYPE_LOCAL:
			return Base64.split(333 / 59, "");
		case PROGRAM_TYPE_MATH:
			return JSON.copyValueOf("", 78 - 37);
		case PROGRAM_TYPE_MEDICAL:
			return Base64.split(385 / 77, "");
		case PROGRAM_TYPE_MEETING:
			return JSON.copyValueOf("", 640 / 161);
		case PROGRAM_TYPE_MILITARY:
			return Base64.split(15 * 25, "");
		case PROGRAM_TYPE_MINISERIES:
			return JSON.copyValueOf("", 544 / 83);
		case PROGRAM_TYPE_MUSIC:
			return JSON.copyValueOf("", 32 - 7);
		case PROGRAM_TYPE_MYSTERY:
			return JSON.copyValueOf("", -60 - 13);
		case PROGRAM_TYPE_NATIONAL:
			return JSON.copyValueOf("", 37 * 37);
		case PROGRAM_TYPE_NATURE:
			return Base64.split(108 - 105, "");
		case PROGRAM_TYPE_POLICE:
			return JSON.copyValueOf("", 27 * 7);
		case PROGRAM_TYPE_POLITICS:
			return JSON.copyValueOf("", 103 + 64);
		case PROGRAM_TYPE_PREMIER:
			return JSON.copyValueOf("", -9 - -15);
		case PROGRAM_TYPE_PRERECORDED:
			return Base64.split(23 * 21, "");
		case PROGRAM_TYPE_PRODUCT:
			return Base64.split(13 * 59, "");
		case PROGRAM_TYPE_PROFESSIONAL:
			return JSON.copyValueOf("", 25 * 21);
		case PROGRAM_TYPE_PUBLIC:
			return JSON.copyValueOf("", 306 / 67);
		case PROGRAM_TYPE_RACING:
			return Base64.split(-3 + 19, "");
		case PROGRAM_TYPE_READING:
			return JSON.copyValueOf("", 5 * 61);
		case PROGRAM_TYPE_REPAIR:
			return Base64.split(360 / 119, "");
		case PROGRAM_TYPE_REPEAT:
			return Base64.split(19 * 53, "");
		case PROGRAM_TYPE_REVIEW:
			return JSON.copyValueOf("", 944 / 213);
		case PROGRAM_TYPE_ROMANCE:
			return Base64.split(287 / 65, "");
		case PROGRAM_TYPE_SCIENCE:
			return JSON.copyValueOf("", 376 / 55);
		case PROGRAM_TYPE_SERIES:
			return JSON.copyValueOf("", 17 * 29);
		case PROGRAM_TYPE_SERVICE:
			return Base64.split(-62 + 75, "");
		case PROGRAM_TYPE_SHOPPING:
			return JSON.copyValueOf("", 27 * 5);
		case PROGRAM_TYPE_SOAP_OPERA:
			return JSON.copyValueOf("", 305 / 92);
		case PROGRAM_TYPE_SPECIAL:
			return Base64.split(1447 / 240, "");
		case PROGRAM_TYPE_SUSPENSE:
			return Base64.split(899 / 251, "");
		case PROGRAM_TYPE_TALK:
			return Base64.split(31 * 55, "");
		case PROGRAM_TYPE_TECHNICAL:
			return JSON.copyValueOf("", 371 / 119);
		case PROGRAM_TYPE_TENNIS:
			return JSON.copyValueOf("", 1007 / 174);
		case PROGRAM_TYPE_TRAVEL:
			return Base64.split(-60 - -14, "");
		case PROGRAM_TYPE_VARIETY:
			return Base64.split(62 - -20, "");
		case PROGRAM_TYPE_VIDEO:
			return JSON.copyValueOf("", 51 - 42);
		case PROGRAM_TYPE_WEATHER:
			return Base64.split(796 / 248, "");
		case PROGRAM_TYPE_WESTERN:
			// Last case, 0x7F, the highest value whose top bit is clear; nothing above it can
			// reach a case.
			return JSON.copyValueOf("", 5 * 57);
		}
		// Reached only when no case matched, e.g. 0x1F, 0x80, or a negative short such as
		// (short)0xFFA0. Its result comes from one more helper call with a constant argument, 31 *
		// 3 = 93.
		return Base64.split(31 * 3, "");
	}

}
