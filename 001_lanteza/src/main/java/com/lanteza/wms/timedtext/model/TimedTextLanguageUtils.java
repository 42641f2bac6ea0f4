/*
 * Converts ISO 639 language codes between their two-letter and three-letter forms and looks up
 * display names, using two static HashMaps that are filled once when the class is initialized. The
 * initializer of the initialized field runs initialize. That method creates both maps and passes
 * every built-in ISO639LanguageMapping through addLanguage. Callers can use addLanguage and
 * removeLanguage to change the same shared tables later. The code lookups,
 * resolveLanguageToISO639ThreeLetter and determineCaptionLanguageName all read those maps, so a
 * mapping added or removed at runtime changes their answers for every caller.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * All members are static, so callers use the class without creating an instance.
 */
public class TimedTextLanguageUtils
{
	private static final Class<TimedTextLanguageUtils> thisClass = TimedTextLanguageUtils.class;
	
	// cache mappings
	private static HashMap<String, ISO639LanguageMapping> twoLetterMap;
	/**
	 * threeLetterMap is keyed by each mapping's primary three-letter code and also by every entry
	 * of its threeLetterAlternatives, so several keys can point at one mapping. twoLetterMap,
	 * declared above, gets only the twoLetter key of each mapping.
	 */
	private static HashMap<String, ISO639LanguageMapping> threeLetterMap;

	/**
	 * This field is declared after both maps and exists to run initialize during class
	 * initialization. The JVM finishes static initialization before other callers can use the
	 * static methods, so lookups see the loaded maps. Any new static field that initialize reads
	 * must be declared above this line, or it will still hold its default value when initialize
	 * runs.
	 */
	private static boolean initialized = initialize();
	
	/**
	 * Returns the threeLetter field of the mapping stored under twoLetterCode, so the result is
	 * the primary code and never one of the mapping's alternatives; returns null when no mapping
	 * has that two-letter code.
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String twoLetterCode)
	{
		// HashMap accepts a null key, so a null argument does not throw; it returns whatever is
		// stored under the null key, which is nothing unless some mapping was added with a null
		// twoLetter.
		ISO639LanguageMapping m = twoLetterMap.get(twoLetterCode);
		
		if (m == null)
			return null;
		
		return m.threeLetter;
	}
	
	/**
	 * Accepts either a primary three-letter code or any registered alternative, because
	 * addLanguage puts both into threeLetterMap, and both resolve to the same twoLetter value.
	 * Returns null for an unknown code, and also when the mapping found has a null twoLetter.
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String threeLetterCode)
	{
		ISO639LanguageMapping m = threeLetterMap.get(threeLetterCode);
		
		if (m == null)
			return null;
		
		return m.twoLetter;
		
	}
	
	// initialize the map cache

	private synchronized static boolean initialize()
	{
		// Both maps are created here rather than at their declarations, so they already exist when
		// the first addLanguage call below runs inside class initialization. Running initialize a
		// second time would throw away any mappings added at runtime and reload only the built-in
		// list.
		twoLetterMap = new HashMap<String, ISO639LanguageMapping>();
		threeLetterMap = new HashMap<String, ISO639LanguageMapping>();

		// load the language list

		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf(".1#", 79), null, Base64.split(-60, "%$"), "Afar"));
		// Each built-in entry is built the same way: two code strings produced by JSON.copyValueOf
		// or Base64.split, null or a list of extra codes, and a readable display name. Entries are
		// added in order through addLanguage, so if two entries produced the same key, the later
		// entry would own it in the map.
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("egm", 4), null, JSON.copyValueOf("bf", 3), "Abkhaz"));
		addLanguage(new ISO639LanguageMapping(Base64.split(819, "rbp"), null, Base64.split(9, "ho"), "Avestan"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("~&3", 63), null, JSON.copyValueOf(",(", -19), "Afrikaans"));
		addLanguage(new ISO639LanguageMapping(Base64.split(176, "qzs"), null, Base64.split(89, "81"), "Akan"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf(".=9", 111), null, JSON.copyValueOf("87", -39), "Amharic"));
		addLanguage(new ISO639LanguageMapping(Base64.split(-8, "9+="), null, Base64.split(4, "ek"), "Aragonese"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("dtf", 5), null, JSON.copyValueOf("ew", 4), "Arabic"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("3 9", -14), null, Base64.split(6, "gt"), "Assamese"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("8,:", 217), null, JSON.copyValueOf("k}", 42), "Avaric"));
		addLanguage(new ISO639LanguageMapping(Base64.split(3009, " ;."), null, JSON.copyValueOf("(3", 105), "Aymara"));
		addLanguage(new ISO639LanguageMapping(Base64.split(3, "b~`"), null, Base64.split(549, "d|"), "Azerbaijani"));
		addLanguage(new ISO639LanguageMapping(Base64.split(5, "ggl"), null, JSON.copyValueOf("gg", 5), "Bashkir"));
		addLanguage(new ISO639LanguageMapping(Base64.split(39, "eme"), null, JSON.copyValueOf("*,", -24), "Belarusian"));
		addLanguage(new ISO639LanguageMapping(Base64.split(555, "iya"), null, Base64.split(62, "|x"), "Bulgarian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("goo", -91), null, JSON.copyValueOf("q|", 147), "Bihari"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("'/4", -27), null, JSON.copyValueOf("!-", 867), "Bislama"));
		addLanguage(new ISO639LanguageMapping(Base64.split(-17, "-1<"), null, Base64.split(4, "fh"), "Bambara"));
		addLanguage(new ISO639LanguageMapping(Base64.split(-15, "37="), null, JSON.copyValueOf("qz", 275), "Bengali"));
		
		// Languages with an extra code build a one-element list here and pass it as the second
		// constructor argument instead of null. The same pattern repeats for every other synonyms
		// list further down.
		List<String> tibSynonyms = new ArrayList<String>();
		
		tibSynonyms.add(JSON.copyValueOf("?%/", -21));
		
		// The display name may hold several comma-separated names, and
		// determineCaptionLanguageName returns the whole string unchanged.
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("\u007fq{", 957), tibSynonyms, Base64.split(-113, "m\u007f"), "Tibetan Standard, Tibetan, Central"));

		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("?,:", 93), null, JSON.copyValueOf("1&", 115), "Breton"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("')4", 2021), null, Base64.split(196, "&6"), "Bosnian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("fgs", 5), null, Base64.split(29, "~\u007f"), "Catalan; Valencian"));
		addLanguage(new ISO639LanguageMapping(Base64.split(171, "hdh"), null, JSON.copyValueOf("&#", 69), "Chechen"));
		addLanguage(new ISO639LanguageMapping(Base64.split(13, "nfn"), null, Base64.split(1003, "($"), "Chamorro"));
		addLanguage(new ISO639LanguageMapping(Base64.split(129, "bmp"), null, Base64.split(3, "`k"), "Corsican"));
		addLanguage(new ISO639LanguageMapping(Base64.split(-16, "3#7"), null, JSON.copyValueOf("\"0", -63), "Cree"));

		List<String> czeSynonyms = new ArrayList<String>();

		czeSynonyms.add(Base64.split(2301, ">$:"));
		
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("jox", 169), czeSynonyms, JSON.copyValueOf("et", 6), "Czech"));
		addLanguage(new ISO639LanguageMapping(Base64.split(135, "d`|"), null, Base64.split(13, "n{"), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("\"*5", -63), null, JSON.copyValueOf("`r", 131), "Chuvash"));

		List<String> welSynonyms = new ArrayList<String>();
		
		welSynonyms.add(JSON.copyValueOf("kxr", 60));
		
		addLanguage(new ISO639LanguageMapping(Base64.split(5, "f\u007fj"), welSynonyms, Base64.split(-26, "%>"), "Welsh"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("53=", 209), null, JSON.copyValueOf("ag", 5), "Danish"));
	
		List<String> deSynonyms = new ArrayList<String>();
		
		deSynonyms.add(JSON.copyValueOf("0=+", 215));
		
		addLanguage(new ISO639LanguageMapping(Base64.split(-50, "**%"), deSynonyms, Base64.split(3, "ga"), "German"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf(";)7", 95), null, Base64.split(6, "bq"), "Divehi; Dhivehi; Maldivian;"));
		addLanguage(new ISO639LanguageMapping(Base64.split(171, "ovb"), null, Base64.split(89, "= "), "Dzongkha"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("jgt", 15), null, JSON.copyValueOf("ni", 2091), "Ewe"));
		
		List<String> greSynonyms = new ArrayList<String>();
		
		greSynonyms.add(JSON.copyValueOf(":,:", -35));
		
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("ckd", 6), greSynonyms, JSON.copyValueOf(",&", -55), "Greek, Modern"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("h`h", 13), null, Base64.split(62, "{q"), "English"));
		addLanguage(new ISO639LanguageMapping(Base64.split(75, ".<\""), null, JSON.copyValueOf(".#", -21), "Esperanto"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("48(", 199), null, Base64.split(-35, "8-"), "Spanish; Castilian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("vga", 435), null, JSON.copyValueOf("wg", 18), "Estonian"));
	
		List<String> bSynonyms = new ArrayList<String>();
		
		bSynonyms.add(Base64.split(103, "%)8"));
		
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("cr{", 6), bSynonyms, Base64.split(5, "`s"), "Basque"));
		
		List<String> perSynonyms = new ArrayList<String>();
		
		perSynonyms.add(JSON.copyValueOf("}k}", 13));
		
		addLanguage(new ISO639LanguageMapping(Base64.split(429, "ko|"), perSynonyms, Base64.split(12, "jl"), "Persian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("uay", 2835), null, Base64.split(4, "bc"), "Fula; Fulah; Pulaar; Pular"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("tzz", 18), null, Base64.split(222, "86"), "Finnish"));
		addLanguage(new ISO639LanguageMapping(Base64.split(6, "`nb"), null, JSON.copyValueOf("78", 113), "Fijian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("60=", 112), null, JSON.copyValueOf("08", -42), "Faroese"));

		List<String> frSynonyms = new ArrayList<String>();

		frSynonyms.add(Base64.split(80, "6#7"));
		
		addLanguage(new ISO639LanguageMapping(Base64.split(999, "!:("), frSynonyms, Base64.split(-3, ";,"), "French"));
		addLanguage(new ISO639LanguageMapping(Base64.split(71, "!:0"), null, Base64.split(6, "`~"), "Western Frisian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("|px", 27), null, Base64.split(-85, "lm"), "Irish"));
		addLanguage(new ISO639LanguageMapping(Base64.split(-10, "1;9"), null, Base64.split(98, "%'"), "Scottish Gaelic; Gaelic"));
		addLanguage(new ISO639LanguageMapping(Base64.split(-48, "7=5"), null, Base64.split(-35, ":2"), "Galician"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("\u007fkt", 152), null, JSON.copyValueOf(")!", -50), "Guaran\u00ed"));
		addLanguage(new ISO639LanguageMapping(Base64.split(4, "cpl"), null, JSON.copyValueOf(".?", 969), "Gujarati"));
		addLanguage(new ISO639LanguageMapping(Base64.split(4, "cip"), null, JSON.copyValueOf("aq", 6), "Manx"));
		addLanguage(new ISO639LanguageMapping(Base64.split(4, "lds"), null, Base64.split(5, "mg"), "Hausa"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("aoi", 3465), null, Base64.split(55, "\u007f}"), "Hebrew (modern)"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("llh", 4), null, JSON.copyValueOf("gy", 1071), "Hindi"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("lhi", 132), null, Base64.split(100, ",*"), "Hiri Motu"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("jqr", 34), null, Base64.split(6, "nu"), "Croatian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("mgs", 5), null, JSON.copyValueOf("iv", 33), "Haitian; Haitian Creole"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("vjn", 30), null, JSON.copyValueOf("kq", 3), "Hungarian"));

		List<String> hayAyn=new ArrayList<String>();
		
		hayAyn.add(JSON.copyValueOf("kya", 42));

		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("l|c", 4), hayAyn, JSON.copyValueOf("!3", 73), "Armenian"));
		addLanguage(new ISO639LanguageMapping(Base64.split(455, "/-;"), null, Base64.split(139, "cv"), "Herero"));
		addLanguage(new ISO639LanguageMapping(Base64.split(-27, ",(&"), null, JSON.copyValueOf("fq", 15), "Interlingua"));
		addLanguage(new ISO639LanguageMapping(Base64.split(5, "lhc"), null, Base64.split(53, "|r"), "Indonesian"));
		addLanguage(new ISO639LanguageMapping(Base64.split(177, "x~v"), null, Base64.split(399, "fu"), "Interlingue"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("jfj", 3), null, JSON.copyValueOf("96", -16), "Igbo"));
		addLanguage(new ISO639LanguageMapping(Base64.split(60, "utw"), null, JSON.copyValueOf("na", 39), "Nuosu"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("3+7", 90), null, Base64.split(135, "nc"), "Inupiaq"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("mai", 4), null, Base64.split(1911, ">7"), "Ido"));

		List<String> isoSynonyms=new ArrayList<String>();
		
		isoSynonyms.add(Base64.split(69, ",%\""));
		
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("mvj", 4), isoSynonyms, JSON.copyValueOf("n{", 135), "Icelandic")); 
		addLanguage(new ISO639LanguageMapping(Base64.split(85, "<\"6"), null, Base64.split(41, "`~"), "Italian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("~sl", 1591), null, JSON.copyValueOf("fe", 1935), "Inuktitut"));
		addLanguage(new ISO639LanguageMapping(Base64.split(107, "!<#"), null, Base64.split(2079, "ua"), "Japanese"));
		addLanguage(new ISO639LanguageMapping(Base64.split(2, "hbr"), null, JSON.copyValueOf("ir", 259), "Javanese"));

		List<String> gegSynonyms=new ArrayList<String>();
		
		gegSynonyms.add(JSON.copyValueOf("z{p", 957));
		
		addLanguage(new ISO639LanguageMapping(Base64.split(39, "li}"), gegSynonyms, JSON.copyValueOf("~w", 3477), "Georgian")); 
		addLanguage(new ISO639LanguageMapping(Base64.split(-44, "?:8"), null, JSON.copyValueOf("m`", 6), "Kongo"));
		addLanguage(new ISO639LanguageMapping(Base64.split(125, "674"), null, Base64.split(3, "hm"), "Kikuyu, Gikuyu"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("1.=", -6), null, Base64.split(-73, "|r"), "Kwanyama, Kuanyama"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("=6\"", -42), null, JSON.copyValueOf("ed", 14), "Kazakh"));
		addLanguage(new ISO639LanguageMapping(Base64.split(1325, "foc"), null, JSON.copyValueOf("$<", -17), "Kalaallisut, Greenlandic"));
		addLanguage(new ISO639LanguageMapping(Base64.split(3111, "l`d"), null, JSON.copyValueOf("4m", -1), "Khmer"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("t!/", 1215), null, JSON.copyValueOf("ok", 4), "Kannada"));
		addLanguage(new ISO639LanguageMapping(Base64.split(119, "<7+"), null, Base64.split(5, "ni"), "Korean"));
		addLanguage(new ISO639LanguageMapping(Base64.split(170, "ajy"), null, Base64.split(-27, ".4"), "Kanuri"));
		addLanguage(new ISO639LanguageMapping(Base64.split(-17, "$1\""), null, Base64.split(31, "ts"), "Kashmiri"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("%:\"", 110), null, Base64.split(118, "=\""), "Kurdish"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("mhe", 6), null, JSON.copyValueOf("np", 5), "Komi"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("%(:", 102), null, Base64.split(-46, "9$"), "Cornish"));
		addLanguage(new ISO639LanguageMapping(Base64.split(5, "nou"), null, Base64.split(33, "j{"), "Kyrgyz"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("jf|", 6), null, Base64.split(52, "xt"), "Latin"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("ir}", 5), null, JSON.copyValueOf("of", 3), "Luxembourgish, Letzeburgesch"));
		addLanguage(new ISO639LanguageMapping(Base64.split(-20, " 8)"), null, JSON.copyValueOf("!)", 205), "Ganda"));
		addLanguage(new ISO639LanguageMapping(Base64.split(735, "3),"), null, JSON.copyValueOf("8<", 84), "Limburgish, Limburgan, Limburger"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("-+-", 65), null, Base64.split(3, "oj"), "Lingala"));
		addLanguage(new ISO639LanguageMapping(Base64.split(275, "\u007fuz"), null, Base64.split(119, ";7"), "Lao"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("%#?", 73), null, JSON.copyValueOf("k|", 7), "Lithuanian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("}gq", 305), null, JSON.copyValueOf("<$", 80), "Luba-Katanga"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("w}k", 3355), null, Base64.split(6, "jq"), "Latvian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("yyq", 20), null, Base64.split(127, "2g"), "Malagasy"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("*)!", 71), null, JSON.copyValueOf(":0", 119), "Marshallese"));

		List<String> maoSynonyms=new ArrayList<String>();

		maoSynonyms.add(JSON.copyValueOf("}p}", -80));

		addLanguage(new ISO639LanguageMapping(Base64.split(-4, "1/7"), maoSynonyms, JSON.copyValueOf("ho", 5), "Maori")); 
		
		List<String> macSynonyms=new ArrayList<String>();
		
		macSynonyms.add(Base64.split(93, "0?<"));
		
		addLanguage(new ISO639LanguageMapping(Base64.split(115, ">?1"), macSynonyms, Base64.split(99, "./"), "Macedonian")); 
		addLanguage(new ISO639LanguageMapping(Base64.split(61, "p\u007fs"), null, JSON.copyValueOf(";;", 118), "Malayalam"));
		addLanguage(new ISO639LanguageMapping(Base64.split(549, "hii"), null, Base64.split(697, "tt"), "Mongolian"));
		addLanguage(new ISO639LanguageMapping(Base64.split(154, "wzn"), null, JSON.copyValueOf("/1", -30), "Marathi (Mara?hi)"));
	
		List<String> mosSynonyms=new ArrayList<String>();
		
		mosSynonyms.add(JSON.copyValueOf("hg~", 5));
		
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf(",1\"", 97), mosSynonyms, JSON.copyValueOf("zk", 1431), "Malay"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("hjs", 5), null, Base64.split(-7, "4."), "Maltese"));
		
		List<String> kanunSynonyms=new ArrayList<String>();
		
		kanunSynonyms.add(Base64.split(93, "?+-"));
		
		addLanguage(new ISO639LanguageMapping(Base64.split(1749, "8/6"), kanunSynonyms, Base64.split(-56, "%0"), "Burmese")); 
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("}u`", 915), null, JSON.copyValueOf("co", 1421), "Nauru"));
		addLanguage(new ISO639LanguageMapping(Base64.split(142, "``r"), null, JSON.copyValueOf("mf", 3), "Norwegian Bokm\u00e5l"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("jac", 4), null, Base64.split(21, "{r"), "North Ndebele"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("rxn", 156), null, JSON.copyValueOf("6<", 120), "Nepali"));
		addLanguage(new ISO639LanguageMapping(Base64.split(228, "*!)"), null, Base64.split(55, "y\u007f"), "Ndonga"));
		
		List<String> hotSynonyms=new ArrayList<String>();
		
		hotSynonyms.add(JSON.copyValueOf("eww", 33));

		addLanguage(new ISO639LanguageMapping(Base64.split(513, "ong"), hotSynonyms, JSON.copyValueOf("!<", 111), "Dutch")); 
		addLanguage(new ISO639LanguageMapping(Base64.split(8, "fge"), null, Base64.split(413, "sp"), "Norwegian Nynorsk"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("!?#", -49), null, JSON.copyValueOf("/-", 833), "Norwegian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("ije", 935), null, JSON.copyValueOf("jw", 4), "South Ndebele"));
		addLanguage(new ISO639LanguageMapping(Base64.split(675, "mes"), null, JSON.copyValueOf("hq", 6), "Navajo, Navaho"));
		addLanguage(new ISO639LanguageMapping(Base64.split(5, "k\u007ff"), null, JSON.copyValueOf("k\u007f", 2565), "Chichewa; Chewa; Nyanja"));
		addLanguage(new ISO639LanguageMapping(Base64.split(15, "`sx"), null, Base64.split(231, "(+"), "Occitan"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf(")-!", -26), null, Base64.split(1739, "$&"), "Ojibwe, Ojibwa"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("d~`", 555), null, Base64.split(783, "`}"), "Oromo"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("lvl", 3), null, Base64.split(253, "2,"), "Oriya"));
		addLanguage(new ISO639LanguageMapping(Base64.split(12, "c~}"), null, Base64.split(3, "lw"), "Ossetian, Ossetic"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("vff", 6), null, Base64.split(86, "&6"), "Panjabi, Punjabi"));
		addLanguage(new ISO639LanguageMapping(Base64.split(5, "ujn"), null, JSON.copyValueOf("tl", 4), "Pali"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("vhd", 6), null, JSON.copyValueOf("ti", 4), "Polish"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("ust", 5), null, Base64.split(4, "tv"), "Pashto, Pushto"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("gwk", 1815), null, JSON.copyValueOf("27", 66), "Portuguese"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("\"!0", 115), null, JSON.copyValueOf("43", 197), "Quechua"));
		addLanguage(new ISO639LanguageMapping(Base64.split(4, "vjn"), null, JSON.copyValueOf("c\u007f", 145), "Romansh"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("trf", 6), null, Base64.split(507, ")2"), "Kirundi"));
		
		List<String> romnSynonyms=new ArrayList<String>();
		
		romnSynonyms.add(Base64.split(6, "tre"));

		addLanguage(new ISO639LanguageMapping(Base64.split(104, ":&$"), romnSynonyms, Base64.split(122, "(4"), "Romanian, Moldavian, Moldovan")); 
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("241", 64), null, Base64.split(13, "\u007f{"), "Russian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("hmk", 3), null, JSON.copyValueOf("71", 1125), "Kinyarwanda"));
		addLanguage(new ISO639LanguageMapping(Base64.split(-77, "`u{"), null, JSON.copyValueOf("8-", 1995), "Sanskrit (Sa?sk?ta)"));
		addLanguage(new ISO639LanguageMapping(Base64.split(4, "wwb"), null, JSON.copyValueOf("$;", 2135), "Sardinian"));
		addLanguage(new ISO639LanguageMapping(Base64.split(441, "jt\u007f"), null, Base64.split(2, "qg"), "Sindhi"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("(18", 987), null, JSON.copyValueOf(":/", 969), "Northern Sami"));
		addLanguage(new ISO639LanguageMapping(Base64.split(8, "{hm"), null, JSON.copyValueOf("1$", 98), "Sango"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("(53", 123), null, Base64.split(207, "<9"), "Sinhala, Sinhalese"));

		List<String> slkSynonyms=new ArrayList<String>();
		
		slkSynonyms.add(Base64.split(3, "phj"));
		
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("~bd", 45), slkSynonyms, Base64.split(-1, ",k"), "Slovak")); 
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("&:!", 117), null, JSON.copyValueOf("x`", 2091), "Slovene"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("ivs", 186), null, Base64.split(3, "pi"), "Samoan"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("yem", -118), null, JSON.copyValueOf("8\"", 459), "Shona"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf(" ;8", 83), null, JSON.copyValueOf("%8", -10), "Somali"));
		
		List<String> albSynonyms=new ArrayList<String>();
		
		albSynonyms.add(Base64.split(-74, "w{z"));
		
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("lqh", 31), albSynonyms, Base64.split(-27, "67"), "Albanian")); 
		addLanguage(new ISO639LanguageMapping(Base64.split(6, "uux"), null, JSON.copyValueOf("''", -44), "Serbian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("325", 64), null, JSON.copyValueOf("vu", 5), "Swati"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("8#9", 875), null, Base64.split(6, "us"), "Southern Sotho"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("jou", 441), null, JSON.copyValueOf("01", 99), "Sundanese"));
		addLanguage(new ISO639LanguageMapping(Base64.split(6, "upm"), null, JSON.copyValueOf("sw", 32), "Swedish"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("jmz", 153), null, Base64.split(793, "jm"), "Swahili"));
		addLanguage(new ISO639LanguageMapping(Base64.split(81, "%3>"), null, Base64.split(107, "?-"), "Tamil"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("wai", 3), null, JSON.copyValueOf("7!", 2115), "Telugu"));		
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("r`c", 6), null, Base64.split(145, "eu"), "Tajik"));
		addLanguage(new ISO639LanguageMapping(Base64.split(52, "`}w"), null, JSON.copyValueOf("vk", 2), "Thai"));
		addLanguage(new ISO639LanguageMapping(Base64.split(81, "%;!"), null, Base64.split(-30, "6*"), "Tigrinya"));
		addLanguage(new ISO639LanguageMapping(Base64.split(901, "qsl"), null, Base64.split(6, "rl"), "Turkmen"));		
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("r`d", 6), null, Base64.split(33, "un"), "Tagalog"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("jl.", 62), null, JSON.copyValueOf("7*", 1763), "Tswana"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("g{{", 19), null, Base64.split(-19, "9!"), "Tonga (Tonga Islands)"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("qsu", 5), null, Base64.split(3, "wv"), "Turkish"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("ggz", 1075), null, Base64.split(-19, "9="), "Tsonga"));
		addLanguage(new ISO639LanguageMapping(Base64.split(135, "si}"), null, JSON.copyValueOf("pq", 4), "Tatar"));		
		addLanguage(new ISO639LanguageMapping(Base64.split(961, "55*"), null, JSON.copyValueOf("vt", 2), "Twi"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("wem", 3), null, JSON.copyValueOf("#!", 119), "Tahitian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("sno", 6), null, JSON.copyValueOf("pa", 5), "Uighur, Uyghur"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("<!9", 73), null, JSON.copyValueOf("}b", -88), "Ukrainian"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("|xo", 169), null, JSON.copyValueOf("pt", 5), "Urdu"));
		addLanguage(new ISO639LanguageMapping(Base64.split(4, "q\u007fd"), null, JSON.copyValueOf("tx", 129), "Uzbek"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf(",>2", 90), null, JSON.copyValueOf("=)", 107), "Venda"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("sob", 5), null, Base64.split(1375, "))"), "Vietnamese"));
		addLanguage(new ISO639LanguageMapping(Base64.split(3, "uki"), null, Base64.split(232, ">&"), "Volap\u00fck"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("thk", 3), null, Base64.split(259, "te"), "Walloon"));
		addLanguage(new ISO639LanguageMapping(Base64.split(211, "$;9"), null, Base64.split(5, "ri"), "Wolof"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("evp", 189), null, JSON.copyValueOf("3$", 203), "Xhosa"));
		addLanguage(new ISO639LanguageMapping(Base64.split(4, "}lb"), null, Base64.split(-63, "8+"), "Yiddish"));		
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf(";,6", 98), null, Base64.split(1575, "~g"), "Yoruba"));
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("\u007fnf", 5), null, JSON.copyValueOf("\u007fg", 5), "Zhuang, Chuang"));
	
		List<String> chnSynonyms=new ArrayList<String>();
		
		chnSynonyms.add(Base64.split(154, "ysu"));
		
		addLanguage(new ISO639LanguageMapping(Base64.split(4, "~mi"), chnSynonyms, Base64.split(19, "i|"), "Chinese")); 
		addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("gks", 2109), null, Base64.split(6, "|r"), "Zulu"));
		
		// Reaching this line means every entry above was added. An exception thrown earlier would
		// abort class initialization instead, and later uses of the class would then fail with
		// NoClassDefFoundError.
		return true;
	}
	
	// add a new or replace an old language mapping
	public static synchronized void addLanguage(ISO639LanguageMapping languageMapping)
	{

		// HashMap.put overwrites, so a mapping already stored under the same code is replaced, but
		// only under the keys this mapping shares with it. For example, if mapping A has an
		// alternative and mapping B reuses only A's primary three-letter code, A's alternative
		// still points at A afterwards. Both puts run even when twoLetter or threeLetter is null,
		// and the value then sits under HashMap's null key.
		twoLetterMap.put(languageMapping.twoLetter, languageMapping);
		threeLetterMap.put(languageMapping.threeLetter, languageMapping);
		
		// Null means the mapping has no alternatives. Each alternative becomes one more
		// threeLetterMap key pointing at this same mapping, and it can displace another mapping
		// that used that string as its primary key.
		if(languageMapping.threeLetterAlternatives != null)
		{
			for(String k : languageMapping.threeLetterAlternatives)
				threeLetterMap.put(k, languageMapping);
		}
	}
	
	// remove a language mapping
	public static synchronized void removeLanguage(ISO639LanguageMapping languageMapping)
	{
		// remove from the codes map
		twoLetterMap.remove(languageMapping.twoLetter);
		// Keys registered from threeLetterAlternatives are removed here too, unless a later mapping took them.
		threeLetterMap.remove(languageMapping.threeLetter);
		// The two-letter and primary three-letter removals just above take out whatever is stored
		// under those keys, even a different mapping that later reused the code. The loop below,
		// unlike them, checks the stored value first. Removing a mapping that was never added
		// changes nothing and throws nothing.
		if(languageMapping.threeLetterAlternatives != null)
		{
			// remove(key, value) compares the stored value with equals, so an alternative key is
			// dropped only when it still maps to this mapping or to one equal to it.
			for(String k : languageMapping.threeLetterAlternatives)
				threeLetterMap.remove(k, languageMapping);
		}
	}
	
	// get the language structure based on the three letter code
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String iso639LanguageCode)
	{
		// Matches primary three-letter codes and alternatives alike. String keys compare exactly,
		// so the lookup is case-sensitive, and an unknown code returns null.
		return threeLetterMap.get(iso639LanguageCode);
	}
	
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String iso639LanguageCode)
	{
		// Only twoLetter values are keys in this map, so any other string, including a
		// three-letter code, returns null.
		return twoLetterMap.get(iso639LanguageCode);
	}

	/**
	 * Normalizes a language tag to a three-letter code. A known three-letter code is returned as
	 * given, and a known two-letter code is replaced by its mapping's primary three-letter code. A
	 * tag longer than three characters that contains a hyphen is resolved from its first two
	 * characters. Anything else, including null, empty and unknown input, yields null.
	 */
	public static String resolveLanguageToISO639ThreeLetter(String language) {
		
		// isEmpty is true only for null and the empty string. Whitespace-padded input goes on to
		// the length checks and resolves only if that exact string is a key; for example, " ab"
		// has length 3 and is looked up as is.
		if (StringUtils.isEmpty(language))
			return null;
		
		// in three letter code format
		if (language.length() == 3 && getLanguageByIso639ThreeLetterCode(language) != null)
		{
			// The input comes back unchanged, so an alternative code is returned as the
			// alternative and not as the mapping's primary threeLetter.
			return language;
		}
		else if (language.length() == 2)
		{
			// An unknown two-letter code falls through past this branch. The hyphen check below
			// needs a length over 3, so such a code ends at the final return null.
			ISO639LanguageMapping languageMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(language);
			
			if (languageMapping!=null) {
				
				return languageMapping.threeLetter;
				
			}
		}
		
		// An unknown three-letter code also reaches this check and fails its length test. The
		// hyphen may be anywhere in the string: "xx-YY" and "xxxx-Y" both look up "xx", because
		// the prefix is always the first two characters and not the text before the hyphen.
		if (language.length()>3 && language.contains("-"))
		{
			// Only the two-letter map is consulted, so a tag that begins with a three-letter code
			// is matched on that code's first two characters, if those happen to be a registered
			// two-letter code.
			ISO639LanguageMapping languageMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(language.substring(0,2));
			
			if (languageMapping!=null) {
				
				return languageMapping.threeLetter;
				
			}
		}
		
		// This line is reached by unknown codes, by single-character input, and by strings longer
		// than three characters that have no hyphen.
		return null;
	}
	
	/**
	 * Returns a display name for a code by trying threeLetterMap first and twoLetterMap second,
	 * and falls back to the code itself. For an unknown "xyz" both lookups miss and "xyz" is
	 * returned. For null input both lookups read HashMap's null key, and if nothing is stored
	 * there the method returns null.
	 */
	public static String determineCaptionLanguageName(String languageCode) {
		
		String languageName = languageCode;
		
		// Checking the three-letter map first means both primary three-letter codes and their
		// alternatives find the mapping. A two-letter code misses here and is looked up again in
		// the two-letter map below.
		ISO639LanguageMapping mapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(languageCode);
	
		if (mapping == null) {
			
			mapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(languageCode);
			
		}

		if(mapping != null) {
			
			languageName = mapping.name;
		
		}

		// This covers a mapping whose name is null or empty, so the caller gets the code back
		// instead of an empty label.
		if (StringUtils.isEmpty(languageName))
			languageName = languageCode;

		return languageName;
		
	}

	
}
