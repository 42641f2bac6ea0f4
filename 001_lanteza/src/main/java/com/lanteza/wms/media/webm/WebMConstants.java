/*
 * Holds the fixed values used to read or write WebM/Matroska streams: EBML and Matroska element
 * IDs, track type codes, pixel-crop slot numbers, a size limit, a time unit, and two tables,
 * ALLIDS and ALLNAMES, that idToName uses to turn an element ID into a printable name. Each
 * element ID is a long holding the whole encoded ID, leading length-marker bits included, so it
 * can be compared directly with an ID read off the stream. All fields are static and final, so
 * only the array contents can change after loading. The only code that runs is class
 * initialization, which fills ALLNAMES through helpers from com.lanteza.util, and the lookup in
 * idToName, which needs ALLIDS and ALLNAMES kept in the same order, index for index.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Used only through its static members; nothing here needs an instance, and no state is set per
 * object.
 */
public class WebMConstants
{
	final static public String	DOCTYPE_WEBM   				= "";
	final public static int		DOCTYPE_VERSION    			= 2;
	final public static int		DOCTYPE_READVERSION 		= 2;
	
	/**
	 * Equals 0x00FFFFFFFFFFFFFF, the largest number that the 56 data bits of an eight-byte EBML
	 * size field can hold.
	 */
	final static public long		MAXEBMLGROUPSIZE   		= 72057594037927935L;			// max group size is 2^56 - 1
	/**
	 * Nanoseconds in one second, the factor between seconds and the nanosecond values used for
	 * Matroska durations.
	 */
	final static public long		NANOSECONDS				= 1000000000L;
	
	/**
	 * Codes for the Matroska TrackType element; the higher ones in hex are 0x10 logo, 0x11
	 * subtitle, 0x12 buttons and 0x20 control, so each group sits in its own range.
	 */
	final static public int		TRACKTYPE_UNKNOWN			= 0;
	final static public int		TRACKTYPE_VIDEO				= 1;
	final static public int		TRACKTYPE_AUDIO				= 2;
	final static public int		TRACKTYPE_COMPLEX			= 3;
	final static public int		TRACKTYPE_LOGO				= 16;
	final static public int		TRACKTYPE_SUBTITLE			= 17;
	final static public int		TRACKTYPE_BUTTONS			= 18;
	final static public int		TRACKTYPE_CONTROL			= 32;
	
	final public static String 	CODECID_VIDEO_VP8			= "";
	final public static String 	CODECID_AUDIO_VORBIS		= "";
	
	final public static String 	TRACKNAME_VIDEO				= "";
	final public static String 	TRACKNAME_AUDIO				= "";
	
	/**
	 * The four crop sides take the values 0 to 3 and PIXELCROP_TOTAL equals their count, so they
	 * can index an array sized PIXELCROP_TOTAL, one slot per side.
	 */
	final public static int		PIXELCROP_BOTTOM			= 0;
	final public static int		PIXELCROP_TOP				= 1;
	final public static int		PIXELCROP_LEFT				= 2;
	final public static int		PIXELCROP_RIGHT				= 3;
	final public static int		PIXELCROP_TOTAL				= 4;

	final static public long[]	LENGTH_DESCRIPTOR 		= new long[]{};
	final static public long[]	VALUE_MASK 					= new long[]{};
	
	/**
	 * A version number, not an element ID, though it sits among the IDs.
	 */
	final static public long EBML_VERSION 							= 1L;
	/**
	 * In hex this is 0x1A45DFA3, a four-byte ID; the leading byte 0x1A is 0001 1010, and its first
	 * set bit in the fourth position marks a four-byte ID under EBML rules.
	 */
	final static public long EBML_ID_HEADER 						= 440786851L;
	/**
	 * These IDs start with byte 0x42, which is 0100 0010; the first set bit in the second position
	 * marks a two-byte ID, which is why each value lies between 0x4000 and 0x7FFF.
	 */
	final static public long EBML_ID_EBMLVERSION 					= 17030L;				//0x42 86
	final static public long EBML_ID_EBMLREADVERSION 				= 17143L;				//0x42 F7
	final static public long EBML_ID_EBMLMAXIDLENGTH 				= 17138L;				//0x42 F2
	final static public long EBML_ID_EBMLMAXSIZELENGTH 			= 17139L;				//0x42 F3
	final static public long EBML_ID_DOCTYPE 						= 17026L;				//0x42 82
	final static public long EBML_ID_DOCTYPEVERSION 				= 17031L;				//0x42 87
	final static public long EBML_ID_DOCTYPEREADVERSION 			= 17029L;				//0x42 85
	/**
	 * Void marks padding and CRC32 a checksum element; both are one-byte IDs, since a top bit set,
	 * as in 0xEC = 1110 1100, marks a one-byte ID.
	 */
	final static public long EBML_ID_VOID 							= 236L;					//0x EC
	final static public long EBML_ID_CRC32 							= 191L;					//0x BF
	/**
	 * The top-level IDs from Segment to Chapters are four-byte IDs given only in decimal; Segment
	 * is 0x18538067, Info 0x1549A966, Tracks 0x1654AE6B, Cues 0x1C53BB6B, Tags 0x1254C367,
	 * SeekHead 0x114D9B74, Attachments 0x1941A469, Cluster 0x1F43B675 and Chapters 0x1043A770,
	 * each with a leading byte from 0x10 to 0x1F.
	 */
	final static public long MATROSKA_ID_SEGMENT 					= 408125543L;
	final static public long MATROSKA_ID_INFO 						= 357149030L;
	final static public long MATROSKA_ID_TRACKS 					= 374648427L;
	final static public long MATROSKA_ID_CUES 						= 475249515L;
	final static public long MATROSKA_ID_TAGS 						= 307544935L;
	final static public long MATROSKA_ID_SEEKHEAD					= 290298740L;
	final static public long MATROSKA_ID_ATTACHMENTS				= 423732329L;
	final static public long MATROSKA_ID_CLUSTER					= 524531317L;
	final static public long MATROSKA_ID_CHAPTERS					= 272869232L;
	/**
	 * A three-byte ID: the leading byte 0x2A is 0010 1010, and its first set bit in the third
	 * position marks the length, so three-byte IDs fall between 0x200000 and 0x3FFFFF.
	 */
	final static public long MATROSKA_ID_TIMECODESCALE				= 2807729L;       //0x2A D7 B1;
	final static public long MATROSKA_ID_DURATION					= 17545L;         //0x44 89
	final static public long MATROSKA_ID_TITLE						= 31657L;         //0x7B A9
	final static public long MATROSKA_ID_WRITINGAPP 				= 22337L;         //0x57 41
	final static public long MATROSKA_ID_MUXINGAPP 					= 19840L;         //0x4D 80
	final static public long MATROSKA_ID_DATEUTC 					= 17505L;         //0x44 61
	final static public long MATROSKA_ID_SEGMENTUID 				= 29604L;         //0x73A4
	/**
	 * Elements nested inside a track entry use a mix of one-, two- and three-byte IDs; one-byte
	 * values such as 0xAE run from 0x80 to 0xFE, which is why they are small decimal numbers like
	 * 174.
	 */
	final static public long MATROSKA_ID_TRACKENTRY 				= 174L;           //0xAE
	final static public long MATROSKA_ID_TRACKNUMBER 				= 215L;           //0xD7
	final static public long MATROSKA_ID_TRACKUID 					= 29637L;         //0x73C5
	final static public long MATROSKA_ID_TRACKTYPE 					= 131L;           //0x83
	final static public long MATROSKA_ID_TRACKAUDIO 				= 225L;           //0xE1
	final static public long MATROSKA_ID_TRACKVIDEO 				= 224L;           //0xE0
	final static public long MATROSKA_ID_CODECID 					= 134L;           //0x86
	final static public long MATROSKA_ID_CODECPRIVATE 				= 25506L;		  //0x63A2
	final static public long MATROSKA_ID_CODECNAME 					= 2459272L;       //0x258688
	final static public long MATROSKA_ID_CODECINFOURL 				= 3883072L;       //0x3B4040
	final static public long MATROSKA_ID_CODECDOWNLOADURL 			= 2536000L;       //0x26B240
	final static public long MATROSKA_ID_CODECDECODEALL 			= 170L;           //0xAA
	final static public long MATROSKA_ID_TRACKNAME 					= 21358L;         //0x536E;
	final static public long MATROSKA_ID_TRACKLANGUAGE 				= 2274716L;       //0x22B59C;
	final static public long MATROSKA_ID_TRACKFLAGENABLED			= 185L;           //0xB9;
	final static public long MATROSKA_ID_TRACKFLAGDEFAULT			= 136L;           //0x88;
	final static public long MATROSKA_ID_TRACKFLAGFORCED			= 21930L;         //0x55AA;
	final static public long MATROSKA_ID_TRACKFLAGLACING			= 156L;           //0x9C;
	final static public long MATROSKA_ID_TRACKMINCACHE				= 28135L;         //0x6DE7;
	final static public long MATROSKA_ID_TRACKMAXCACHE				= 28152L;         //0x6DF8;
	final static public long MATROSKA_ID_TRACKDEFAULTDURATION		= 2352003L;       //0x23E383  DURACAO EM NANOSECONDS (EX: PARA 25 Hz, 1000000000/25 = 40000000 -> ns)
	final static public long MATROSKA_ID_TRACKCONTENTENCODINGS 		= 28032L;         //0x6D80
	final static public long MATROSKA_ID_TRACKCONTENTENCODING 		= 25152L;         //0x6240
	
	final static public long MATROSKA_ID_TRACKTIMECODESCALE			= 2306383L;       //0x23314F;
	final static public long MATROSKA_ID_TRACKMAXBLKADDID 			= 21998L;         //0x55EE;

	/**
	 * Another three-byte ID (0x2383E3), so like the other three-byte IDs it cannot be mistaken for
	 * a one- or two-byte ID when the stream is read.
	 */
	final static public long MATROSKA_ID_VIDEOFRAMERATE 			= 2327523L;		  //0x23 83 E3 	
	final static public long MATROSKA_ID_VIDEODISPLAYWIDTH 			= 21680L;         //0x54B0;
	final static public long MATROSKA_ID_VIDEODISPLAYHEIGHT			= 21690L;         //0x54BA;
	final static public long MATROSKA_ID_VIDEOPIXELWIDTH 			= 176L;           //0xB0;
	final static public long MATROSKA_ID_VIDEOPIXELHEIGHT 			= 186L;           //0xBA;
	final static public long MATROSKA_ID_VIDEOPIXELCROPB 			= 21674L;         //0x54AA;
	final static public long MATROSKA_ID_VIDEOPIXELCROPT 			= 21691L;         //0x54BB;
	final static public long MATROSKA_ID_VIDEOPIXELCROPL 			= 21708L;         //0x54CC;
	final static public long MATROSKA_ID_VIDEOPIXELCROPR 			= 21725L;         //0x54DD;
	final static public long MATROSKA_ID_VIDEODISPLAYUNIT 			= 21682L;         //0x54B2;
	final static public long MATROSKA_ID_VIDEOFLAGINTERLACED 		= 154L;           //0x9A;
	final static public long MATROSKA_ID_VIDEOSTEREOMODE 			= 21433L;         //0x53B9;
	final static public long MATROSKA_ID_VIDEOASPECTRATIO 			= 21683L;         //0x54B3;
	final static public long MATROSKA_ID_VIDEOCOLORSPACE			= 3061028L;		  //0x2EB524;
	
	final static public long MATROSKA_ID_AUDIOSAMPLINGFREQ 			= 181L;			  //0xB5
	final static public long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ 		= 30901L;		  //0x78B5
	final static public long MATROSKA_ID_AUDIOBITDEPTH 				= 25188L;		  //0x6264
	final static public long MATROSKA_ID_AUDIOCHANNELS 				= 159L;			  //0x9F
	
	final static public long MATROSKA_ID_ENCODINGORDER 				= 20529L;         //0x5031;
	final static public long MATROSKA_ID_ENCODINGSCOPE 				= 20530L;         //0x5032;
	final static public long MATROSKA_ID_ENCODINGTYPE 				= 20531L;         //0x5033;
	final static public long MATROSKA_ID_ENCODINGCOMPRESSION 		= 20532L;         //0x5034;
	final static public long MATROSKA_ID_ENCODINGCOMPALGO			= 16980L;         //0x4254;
	final static public long MATROSKA_ID_ENCODINGCOMPSETTINGS		= 16981L;         //0x4255;

	/**
	 * Children of the Cues element: each point entry pairs a cue time with one or more track
	 * positions that give the track, the cluster position and, optionally, the block number.
	 */
	final static public long MATROSKA_ID_POINTENTRY					= 187L;           //0xBB;
	final static public long MATROSKA_ID_CUETIME					= 179L;           //0xB3;
	final static public long MATROSKA_ID_CUETRACKPOSITION			= 183L;           //0xB7;
	final static public long MATROSKA_ID_CUETRACK					= 247L;           //0xF7;
	final static public long MATROSKA_ID_CUECLUSTERPOSITION			= 241L;           //0xF1;
	final static public long MATROSKA_ID_CUEBLOCKNUMBER				= 21368L;         //0x5378;
	
	final static public long MATROSKA_ID_TAG 						= 29555L;		  //0x7373
	final static public long MATROSKA_ID_SIMPLETAG 					= 26568L;		  //0x67C8
	final static public long MATROSKA_ID_TAGNAME 					= 17827L;		  //0x45A3
	final static public long MATROSKA_ID_TAGSTRING 					= 17543L;		  //0x4487
	final static public long MATROSKA_ID_TAGLANG 					= 17530L;		  //0x447A
	final static public long MATROSKA_ID_TAGDEFAULT 				= 17588L;		  //0x44B4
	final static public long MATROSKA_ID_TAGTARGETS 				= 25536L;		  //0x63C0
	final static public long MATROSKA_ID_TAGTARGETS_TYPE 			= 25546L;		  //0x63CA
	final static public long MATROSKA_ID_TAGTARGETS_TYPEVALUE 		= 26826L;		  //0x68CA
	final static public long MATROSKA_ID_TAGTARGETS_TRACKUID 		= 25541L;		  //0x63C5
	final static public long MATROSKA_ID_TAGTARGETS_CHAPTERUID 		= 25540L;		  //0x63C4
	final static public long MATROSKA_ID_TAGTARGETS_ATTACHUID 		= 25542L;		  //0x63C6
	
	final static public long MATROSKA_ID_SEEKENTRY					= 19899L;		  //0x4DBB
	final static public long MATROSKA_ID_SEEKID 					= 21419L;		  //0x53AB
	final static public long MATROSKA_ID_SEEKPOSITION			= 21420L;		  //0x53AC

	/**
	 * Children of a Cluster: a cluster timecode, then blocks either as SimpleBlock or as a
	 * BlockGroup that wraps a Block along with its duration and references.
	 */
	final static public long MATROSKA_ID_CLUSTERTIMECODE			= 231L;		      //0xE7
	final static public long MATROSKA_ID_CLUSTERPOSITION			= 167L;		      //0xA7
	final static public long MATROSKA_ID_CLUSTERPREVSIZE			= 171L;		      //0xAB
	final static public long MATROSKA_ID_BLOCKGROUP				= 160L;		      //0xA0
	final static public long MATROSKA_ID_SIMPLEBLOCK				= 163L;		      //0xA3
	final static public long MATROSKA_ID_BLOCK						= 161L;		      //0xA1
	final static public long MATROSKA_ID_BLOCKDURATION				= 155L;		      //0x9B
	final static public long MATROSKA_ID_BLOCKREFERENCE			= 251L;		      //0xFB
	
	/**
	 * Children of the Attachments element, one AttachedFile per embedded file with its
	 * description, name, MIME type, data and UID.
	 */
	final static public long MATROSKA_ID_ATTACHEDFILE				= 24999L;		  //0x61A7
	final static public long MATROSKA_ID_FILEDESC					= 18046L;		  //0x467E
	final static public long MATROSKA_ID_FILENAME					= 18030L;		  //0x466E
	final static public long MATROSKA_ID_FILEMIMETYPE				= 18016L;		  //0x4660
	final static public long MATROSKA_ID_FILEDATA					= 18012L;		  //0x465C
	final static public long MATROSKA_ID_FILEUID					= 18094L;		  //0x46AE
	
	/**
	 * Children of the Chapters element: edition entries hold chapter atoms, and each atom has
	 * start and end times and display strings.
	 */
	final static public long MATROSKA_ID_EDITIONENTRY				= 17849L;		  //0x45B9
	final static public long MATROSKA_ID_CHAPTERATOM				= 182L;		      //0xB6
	final static public long MATROSKA_ID_CHAPTERTIMESTART			= 145L;		      //0x91
	final static public long MATROSKA_ID_CHAPTERTIMEEND				= 146L;		      //0x92
	final static public long MATROSKA_ID_CHAPTERDISPLAY			= 128L;		      //0x80
	final static public long MATROSKA_ID_CHAPSTRING				    = 133L;		      //0x85
	final static public long MATROSKA_ID_CHAPLANG					= 17276L;		  //0x437C
	final static public long MATROSKA_ID_EDITIONUID					= 17852L;		  //0x45BC
	final static public long MATROSKA_ID_EDITIONFLAGHIDDEN			= 17853L;		  //0x45BD
	final static public long MATROSKA_ID_EDITIONFLAGDEFAULT			= 17883L;		  //0x45DB
	final static public long MATROSKA_ID_EDITIONFLAGORDERED			= 17885L;		  //0x45DD
	final static public long MATROSKA_ID_CHAPTERUID					= 29636L;		  //0x73C4
	final static public long MATROSKA_ID_CHAPTERFLAGHIDDEN			= 152L;		      //0x98
	final static public long MATROSKA_ID_CHAPTERFLAGENABLED			= 17816L;		  //0x4598
	final static public long MATROSKA_ID_CHAPTERPHYSEQUIV			= 25539L;		  //0x63C3
	
	/**
	 * Lookup table for idToName: ALLNAMES[i] must be the name of the ID at ALLIDS[i], so adding,
	 * removing or reordering an entry here needs the same change in ALLNAMES.
	 */
	final static public long[] ALLIDS = new long[]
	{
	};
	
	/**
	 * Each name is built once during class initialization by calling JSON.copyValueOf or
	 * Base64.split with a literal and an int. The int is a constant expression that Java works out
	 * at compile time with integer division truncating toward zero, so 1300 / 190 gives 6. If any
	 * of these calls throws, class loading fails with ExceptionInInitializerError and no constant
	 * of this class can be used.
	 */
	final static public String[] ALLNAMES = new String[]
	{
		JSON.copyValueOf("", 155 / 43),
		JSON.copyValueOf("", 63 - -55),
		JSON.copyValueOf("", 61 - -11),
		Base64.split(66+25, ""),
		Base64.split(-51 - -60, ""),
		JSON.copyValueOf("", 117+80),
		Base64.split(41 * 57, ""),
		JSON.copyValueOf("", 29 * 15),
		Base64.split(39 * 41, ""),
		Base64.split(107 + 2, ""),
		JSON.copyValueOf("", -20 + 62),
		Base64.split(35 * 41, ""),
		Base64.split(71+109, ""),
		Base64.split(142 / 35, ""),
		JSON.copyValueOf("", 23 * 39),
		JSON.copyValueOf("", 97+79),
		Base64.split(9 * 19, ""),
		Base64.split(117 - 93, ""),
		Base64.split(54 + 71, ""),
		JSON.copyValueOf("", 26 - -20),
		JSON.copyValueOf("", 33 * 7),
		JSON.copyValueOf("", 33 * 41),
		Base64.split(51 * 15, ""),
		Base64.split(-4 - -8, ""),
		Base64.split(35 * 55, ""),
		JSON.copyValueOf("", 73 + 12),
		Base64.split(61 - 29, ""),
		Base64.split(1300 / 190, ""),
		Base64.split( 898 / 190, ""),
		Base64.split(21 * 25, ""),
		Base64.split(469 / 107, ""),
		JSON.copyValueOf("", -59 - 58),
		Base64.split(21 - 2, ""),
		JSON.copyValueOf("", 27 * 53),
		JSON.copyValueOf("", 120 + 10),
		JSON.copyValueOf("", 446 / 64),
		JSON.copyValueOf("", -35 - 59),
		Base64.split(28 - 23, ""),
		Base64.split(41 + 25, ""),
		JSON.copyValueOf("", 62 + 87),
		Base64.split(1109 / 162, ""),
		JSON.copyValueOf("", -16 - 13),
		JSON.copyValueOf("", 478 / 82),
		JSON.copyValueOf("", 112 + 70),
		JSON.copyValueOf("", 5 * 39),
		JSON.copyValueOf("", 49 * 21),
		JSON.copyValueOf("", 5 * 39),
		Base64.split(62 - 26, ""),
		JSON.copyValueOf("", 13 * 9),
		Base64.split(-11 - -26, ""),
		Base64.split(-37 - -45, ""),
		Base64.split(39 - -1, ""),
		Base64.split(762 / 152, ""),
		Base64.split(405 / 114, ""),
		JSON.copyValueOf("", 10 + 69),
		Base64.split(55 * 31, ""),
		Base64.split(362 / 105, ""),
		JSON.copyValueOf("", 59 * 3),
		JSON.copyValueOf("", 83 - 44),
		JSON.copyValueOf("", 63 * 57),
		Base64.split(538 / 119, ""),
		JSON.copyValueOf("", 42 - 62),
		Base64.split(93 + 75, ""),
		JSON.copyValueOf("", 61 * 5),
		Base64.split(5 * 49, ""),
		JSON.copyValueOf("", 75 + 42),
		Base64.split(462 / 117, ""),
		JSON.copyValueOf("", -30 - 45),
		JSON.copyValueOf("", 107 + 8),
		Base64.split(620 / 97, ""),
		Base64.split(-26 - 35, ""),
		JSON.copyValueOf("", 39 * 35),
		JSON.copyValueOf("", 677 / 130),
		Base64.split(154 / 32, ""),
		JSON.copyValueOf("", 49 - -36),
		JSON.copyValueOf("", 53 + 84),
		JSON.copyValueOf("", 41 - 20),
		JSON.copyValueOf("", 5 * 15),
		Base64.split(27 - -36, ""),
		JSON.copyValueOf("", 10 + 27),
		JSON.copyValueOf("", 56 + 32),
		JSON.copyValueOf("", 366 / 65),
		Base64.split(17 * 13, ""),
		Base64.split(658 / 118, ""),
		Base64.split(111 - 1, ""),
		JSON.copyValueOf("", 27 * 9),
		JSON.copyValueOf("", -2 - 12),
		Base64.split(57 - 18, ""),
		JSON.copyValueOf("", 328 / 62),
		JSON.copyValueOf("", 708 / 160),
		Base64.split(97+83, ""),
		JSON.copyValueOf("", -35 - -18),
		JSON.copyValueOf("", 843 / 200),
		JSON.copyValueOf("", -4 - -15),
		JSON.copyValueOf("", 1 + 72),
		JSON.copyValueOf("", 36 - -31),
		JSON.copyValueOf("", 17 * 31),
		Base64.split(55 * 55, ""),
		Base64.split(394 / 99, ""),
		Base64.split(21 * 33, ""),
		JSON.copyValueOf("", 5 * 61),
		JSON.copyValueOf("", 572 / 129),
		Base64.split(36 - 33, ""),
		JSON.copyValueOf("", -93 + 121),
		Base64.split(92+59, ""),
		JSON.copyValueOf("", 5 * 7),
		JSON.copyValueOf("", 912 / 219),
		Base64.split(-6 - 56, ""),
		JSON.copyValueOf("", 35 - 32),
		JSON.copyValueOf("", 23 - -21),
		JSON.copyValueOf("", 56+98),
		JSON.copyValueOf("", 61 - 22),
		Base64.split(806 / 247, ""),
		Base64.split(51 + 124, ""),
		JSON.copyValueOf("", 1035 / 241),
		Base64.split(57 * 27, ""),
		Base64.split(-32 - -16, ""),
		JSON.copyValueOf("", 55 - 20),
		JSON.copyValueOf("", 1204 / 209),
		Base64.split(57 * 49, ""),
		JSON.copyValueOf("", 18 - -52),
		Base64.split(39 - 35, ""),
		Base64.split(61 * 57, ""),
		JSON.copyValueOf("", 49 * 3),
		JSON.copyValueOf("", 44+44),
	};
	
	// looks up the name at the position of the id in ALLIDS; keeps the default when no name exists there
	public static String idToName(long idinvertidoid)
	{
		// The default is built by a fresh Base64.split call on every lookup, not once and cached;
		// it is returned when no name is found at the final index.
		String retorno = Base64.split(59 * 47, "");
		int pos;
		// A linear scan that stops at the first match, so if an ID appears twice the earlier
		// position wins; pos is declared outside the loop so its value remains after the loop, and
		// it equals ALLIDS.length when nothing matches.
		for (pos=0 ; pos<ALLIDS.length ; pos++)
			if (ALLIDS[pos]==idinvertidoid)
				break;
		// The bounds check keeps a lookup from running past ALLNAMES: a match at index 5 returns
		// ALLNAMES[5] when ALLNAMES has at least six entries. When no ID matches, pos equals
		// ALLIDS.length, so the default stays only while ALLNAMES is no longer than ALLIDS;
		// otherwise ALLNAMES[ALLIDS.length] is returned.
		if (pos<ALLNAMES.length)
			retorno = ALLNAMES[pos];
		// Never returns a name from outside the two tables other than the default built above, so
		// a caller can print the result without its own null check unless a helper returned null.
		return retorno;
	}
	
}
