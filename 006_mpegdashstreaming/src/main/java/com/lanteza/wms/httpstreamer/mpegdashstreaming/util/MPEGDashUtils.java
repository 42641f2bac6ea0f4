/*
 * Static helpers for MPEG-DASH packaging: they resolve CENC encryption keys for VOD and live
 * chunks, turn numeric audio and video codec ids and codec configs into codec strings, format
 * durations, aspect ratios and frame rates, and map names to the index tables in
 * IMPEGDashConstants. Every method is stateless and reads only its arguments and those constant
 * tables. Each getCencInfo tries a key file first and asks the application's module hooks only
 * when that load fails.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MPEGDashUtils
{
	
	/* ENCRYPTION */
	
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String rendKey, IHTTPStreamerSession httpSession, IHTTPStreamerMPEGDashIndex mpegDashIndex, long chunkTimecode, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();			
					
		if (!CencInfo.loadFromKeyFile(appInstance, rendKey, cencInfo, chunkTimecode, HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance), Base64.split(149, "xfr\u007f}{htnjme`ojjb+")))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash)httpSession, mpegDashIndex, cencInfo, chunkTimecode);
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				return null;
		}
		return cencInfo;
	}

	/**
	 * Live counterpart of the VOD overload. It takes its chunk duration target from the
	 * packetizer's settings and hands the packetizer and rendition key to the live hook, applying
	 * the same null rule after the hook.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String rendKey, LiveStreamPacketizerMPEGDash packetizer, long chunkTimecode, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();			
					
		if (!CencInfo.loadFromKeyFile(appInstance, rendKey, cencInfo, chunkTimecode, LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, Base64.split(2499, ".4 !#):\"88?+.=8<4$45<=-3!9/")), Base64.split(5, "hvbomkxd~z}up\u007fzzr;")))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(packetizer, rendKey, cencInfo, chunkTimecode);
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				return null;
		}
		return cencInfo;
	}
	
	/**
	 * Starts from a fixed default string, so ids outside the switch still get a value. Case 12
	 * uses the codec info's own string, and case 7 reads its config, so both need a non-null
	 * videoCodecInfo.
	 */
	public static String videoCodecIdToString(int videoCodecId, MediaCodecInfoVideo videoCodecInfo)
	{
		String videoCodecStr = JSON.copyValueOf(";!;?=$:", 110);
		switch(videoCodecId)
		{
			case 2:
				videoCodecStr = JSON.copyValueOf("..>rj", 41 * 53);
				break;
			case 3:
				videoCodecStr = Base64.split(81, "\"1!108");
				break;
			case 4:
				videoCodecStr = JSON.copyValueOf("ml+", -101);
				break;
			case 5:
				videoCodecStr = JSON.copyValueOf("ts2", 130);
				break;
			case 6:
				videoCodecStr = JSON.copyValueOf("tk{onb", 17 * 55);
				break;
			case 7:
			{
				videoCodecStr = JSON.copyValueOf(":*>o", 91);
				byte[] spsArray = videoCodecInfo.getCodecConfig();
				// Four bytes are required so that index 3 exists. The three bytes from index 1 are
				// appended as six hex digits, and a shorter config leaves the bare prefix.
				if (spsArray != null && spsArray.length >= 4)
				{
					videoCodecStr += "."+BufferUtils.encodeHexString(spsArray, 1, 3);
				}
				break;
			}
			case 8:
				videoCodecStr = Base64.split(575, "i0y");
				break;
			case 9:
				videoCodecStr = JSON.copyValueOf("*qrv", 38 - -60);
				break;
			case 10:
				videoCodecStr = JSON.copyValueOf("<\"63a", 19 + 94);
				break;
			case 11:
				videoCodecStr = JSON.copyValueOf("lrfc7", 35 * 11);
				break;				
			case 12:
				videoCodecStr = videoCodecInfo.toCodecsStr();
				break;
			default:
				break;	
		}
		
		return videoCodecStr;
	}

	/**
	 * Ids 2 and 10 prefer the codec info's own string and fall back to a fixed one when the info
	 * is null. Id 1 picks between two strings by whether the config is E-AC-3.
	 */
	public static String audioCodecIdToString(int audioCodecId, MediaCodecInfoAudio audioCodecInfo)
	{
		String audioCodecStr = JSON.copyValueOf(" 8<66-5", 885);
		switch(audioCodecId)
		{
			case 0:
				audioCodecStr = Base64.split(161, "qan");
				break;
			case 1:
				audioCodecStr = audioCodecInfo != null && AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()) ? JSON.copyValueOf("=:wh", 120) : JSON.copyValueOf("tu:+", 533);
				break;
			case 2:
				audioCodecStr = audioCodecInfo != null ? audioCodecInfo.toCodecsStr() : Base64.split(11, "f|9o");
				break;
			case 3:
				audioCodecStr = Base64.split(855, "';4");
				break;
			case 4:
				audioCodecStr = JSON.copyValueOf(")-%&2", 53 * 43);
				break;
			case 5:
				audioCodecStr = JSON.copyValueOf("3;3,8", 221);
				break;
			case 6:
				audioCodecStr = Base64.split(4, "j`jkq");
				break;
			case 7:
				audioCodecStr = Base64.split(72, "8*'*");
				break;
			case 8:
				audioCodecStr = Base64.split(5, "uej}");
				break;
			case 9:
				audioCodecStr = JSON.copyValueOf("rjteaz", 4);
				break;
			case 10:
				audioCodecStr = audioCodecInfo != null ? audioCodecInfo.toCodecsStr() : Base64.split(166, "kw<h");
				break;
			case 11:
				audioCodecStr = JSON.copyValueOf("l0$';", 63);
				break;
			case 15:
				audioCodecStr = Base64.split(-38, "7+o");
				break;
			default:
				break;
		}
		return audioCodecStr;
	}
	
	/**
	 * Builds an ISO 8601 duration. Once a unit is emitted, every smaller unit follows even when it
	 * is zero: 86400000 gives "P1DT0H0M0.0S", while 5000 gives "PT5.0S".
	 */
	public static String millisToDurationStr(long duration)
	{
		Boolean isAdded = false;
		String durationStr = "P";
		// isAdded is always false here, so only the size check decides. Example: 90061500 ms gives
		// 1 day, leaving 3661500, then 1H leaving 61500, then 1M leaving 1500, so "P1DT1H1M1.5S".
		if (isAdded || duration >= 1000 * 60 * 60 * 24)
		{
			isAdded = true;
			long part = duration / (1000 * 60 * 60 * 24);
			durationStr += part + "D";
			duration -= 1000 * 60 * 60 * 24 * part;
		}
		durationStr += "T";
		if (isAdded || duration >= 1000 * 60 * 60)
		{
			isAdded = true;
			long part = duration / (1000 * 60 * 60);
			durationStr += part + "H";
			duration -= 1000 * 60 * 60 * part;
		}
		if (isAdded || duration >= 1000 * 60)
		{
			isAdded = true;
			long part = duration / (1000 * 60);
			durationStr += part + "M";
			duration -= 1000 * 60 * part;
		}
		// The remaining milliseconds become fractional seconds, so 1500 prints as 1.5. "T" is
		// always present, and a negative input skips every unit, giving for example "PT-1.5S".
		durationStr += duration / 1000.0 + "S";
		return durationStr;
	}

	/**
	 * Returns null for a null info and for ids other than 1, 2 and 10. For id 10 it also returns
	 * null when the object type is not positive, while id 2 appends the object type
	 * unconditionally.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo)
	{
		String ret = null;
		
		if (codecInfo != null)
		{
			switch(codecInfo.getCodecId())
			{
				case 1:
					ret = JSON.copyValueOf("mn#<", 69 - 25);
					break;
				case 2:
					ret = Base64.split(1575, "jx=k%8= ") + codecInfo.getAudioObjectType();
					break;
				case 10:
					if (codecInfo.getAudioObjectType() > 0)
						ret = Base64.split(64, "-1v\"jqvi") + codecInfo.getAudioObjectType();
					break;
			}
		}

		return ret;
	}
	
	/**
	 * Same mapping as the one-argument overload; chunkId is not read.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo, int chunkId)
	{
		String ret = null;
		
		if (codecInfo != null)
		{
			switch(codecInfo.getCodecId())
			{
				case 1:
					ret = Base64.split(42, "kh!>");
					break;
				case 2:
					ret = JSON.copyValueOf("lr7e+27&", 53 * 61) + codecInfo.getAudioObjectType();
					break;
				case 10:
					if (codecInfo.getAudioObjectType() > 0)
						ret = Base64.split(621, " >{1\u007ffcz") + codecInfo.getAudioObjectType();
					break;
			}
		}

		return ret;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int chunkId)
	{
		return codecInfoVideoToCodecsStr(codecInfo, chunkId, false);
	}
	
	/**
	 * For id 7 the SPS bytes are used only when chunkId is 2. Otherwise, or when the config is
	 * shorter than four bytes, the fallback below decides.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int chunkId, boolean clampH264ForChromecastCompatibility)
	{
		String ret = null;
		
		// NOTE: when clamping, the AVC codec configuration is overridden
		// to be baseline and level 3.0
		
		if (codecInfo != null)
		{
			switch(codecInfo.getCodecId())
			{
				case 7:
				{
					if (chunkId == 2)
					{
						byte[] spsArray = codecInfo.getCodecConfig();
						if (spsArray != null && spsArray.length >= 4)
						{
							if (clampH264ForChromecastCompatibility)
							{
								// Clamping edits a copy, so the codec info's own config keeps its
								// real profile and level.
								byte[] spsArrayOverride = new byte[spsArray.length];
								System.arraycopy(spsArray, 0, spsArrayOverride, 0, spsArrayOverride.length);
								spsArrayOverride[1] = 66; // profile Baseline  (profile_idc) (0x42)
								spsArrayOverride[3] = 30; // level 3.0  (level_idc) (0x1E)
								ret = JSON.copyValueOf("0$0e{", 48 - 63) + BufferUtils.encodeHexString(spsArrayOverride, 1, 3);
							}
							else
								ret = JSON.copyValueOf("0$0e{", 48 - 63) + BufferUtils.encodeHexString(spsArray, 1, 3);
						}
					}
					if (ret == null)
					{
						if (clampH264ForChromecastCompatibility)
							ret = Base64.split(1175, "vnz+5*+0,0");
						else
						{
							// Decimal form, e.g. profile 100 and level 31 give the prefix plus
							// "100.31". If either value is not positive, the result stays null.
							int avcLevel = codecInfo.getVideoLevel();
							int avcProfile = codecInfo.getVideoProfile();
							if (avcLevel > 0 && avcProfile > 0)
								ret = JSON.copyValueOf(">6\"sm", 19 * 5) + avcProfile+ "." + avcLevel;
						}
					}
					break;
				}
				case 12:
					ret = codecInfo.toCodecsStr();
				break;
			}	
		}

		return ret;
	}
	
	/**
	 * Returns the index of the first manifest name found after an underscore anywhere in the
	 * filename. When none matches it returns 0, the same as a match on the first entry.
	 */
	public static int filenameToManifestId(String filename)
	{
		int manifestId = 0;
		for(int i = 0; i < IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (filename.indexOf("_"+IMPEGDashConstants.MANIFEST_STRINGS[i]) >= 0)
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;
	}

	/**
	 * Negative ids get a fixed string. Any other id indexes the table directly, so one past its
	 * end throws ArrayIndexOutOfBoundsException.
	 */
	public static String chunkTypeIdToStr(int typeId)
	{
		if (typeId < 0)
			return JSON.copyValueOf("nrvpp7/", 59);
		else
			return IMPEGDashConstants.CHUNK_TYPE_STRINGS[typeId];
	}

	/**
	 * Case-insensitive inverse of chunkTypeIdToStr that returns -1 when no name matches.
	 */
	public static int chunkTypeStrToId(String typeStr)
	{
		int typeId = -1;
		for(int i = 0; i < IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
		{
			if (typeStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				typeId = i;
				break;
			}
		}
		return typeId;
	}

	public static int chunkFormatStrToId(String formatStr)
	{
		int formatId = -1;
		for(int i = 0; i < IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; i++)
		{
			if (formatStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				formatId = i;
				break;
			}
		}
		return formatId;
	}
	
	/**
	 * Unlike the chunk lookups, an unknown name maps to 0 rather than -1.
	 */
	public static int manifestIdStrToId(String manifestIdStr)
	{
		int manifestId = 0;
		for(int i = 0; i < IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (manifestIdStr.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;
	}
	
	/**
	 * Primary names in column 0 are tried first across all rows, and aliases only if none matched.
	 * In the alias pass the break leaves only the inner loop, so a later row whose alias also
	 * matches replaces an earlier one.
	 */
	public static int profileStrToId(String profileStr)
	{
		int trackId = -1;
		for(int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
			{
				trackId = i;
				break;
			}
		}
		
		if (trackId == -1)
		{
			for(int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j = 1; j < IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
					{
						trackId = i;
						break;
					}
				}
		
			}
		}

		return trackId;
	}
	
	/**
	 * Same two-pass order as profileStrToId, but it is a case-sensitive substring search for "_"
	 * plus the name, and it returns -1 when nothing is found.
	 */
	public static int filenameToProfile(String filename)
	{
		int profileId = -1;
		for(int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (filename.indexOf("_"+IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
			{
				profileId = i;
				break;
			}
		}
		
		if (profileId == -1)
		{
			for(int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j = 1; j < IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (filename.indexOf("_"+IMPEGDashConstants.PROFILE_STRINGS[i][j]) >= 0)
					{
						profileId = i;
						break;
					}
				}
			}
		}
		
		return profileId;
	}
	
	/*
	 * Create an auto aspect ratio string for a known ratio (1.33, 1.5, 1.77, 1.85, 2.2, 2.35, 1.66, 1.6), else null
	 */
	@SuppressWarnings("unused")
	public static String frameSizeToArString(int width, int height)
	{
		double[] arList = new double[] { 1.33, 1.50, 1.77, 1.85, 2.20, 2.35, 1.66, 1.6 };
		String[] arStr = new String[] { Base64.split(-87, "=08"), Base64.split(-47, "bha"), JSON.copyValueOf("cenl", -8 - 6), Base64.split(33, "25965"), Base64.split(4, "54<2"), Base64.split(225, "uuyvu"), JSON.copyValueOf(" ,$", -19 - -40), Base64.split(6, ">==")};
		// Rounds the ratio to two decimals. For 1920x1080, 1.7777 becomes 1.78, which lies 0.01
		// from 1.77 and matches at index 2.
		double ar = (double)Math.round(((double)width/height) * 100 + 0) / 100;

		int i = -1;
		boolean found = false;
		// The !found test short-circuits before ++i, so i stays on the matching index. Without a
		// match, i ends equal to the list length.
		while(!found && ++i < arList.length)
		{
			double ar_video = (double)Math.round((ar-arList[i])*100) / 100;
			if (Math.abs(ar_video) <= 0.01)
				found = true;
		}
		
		String ret = null;
		if (i != arList.length)
			ret = arStr[i];
		
		return ret;
	}
	

	/*
	 * Create an auto frame rate string for 23.976, 29.97 or 59.94, else the rounded frame rate
	 */
	public static String frameRateToFrString(double fr)
	{
		double[] frList = new double[] { 23.976, 29.97, 59.94 };
		String[] frStr = new String[] { Base64.split(135, "5<9:;#<>?!"), JSON.copyValueOf("::;<=!> !#", 35 - 26), JSON.copyValueOf("0789:$==>>", 327 / 51)};
		
		int i = -1;
		boolean found = false;
		while(!found && ++i < frList.length)
		{
			// Only deviations of 0.01 or less count after rounding. 29.97 matches index 1, but
			// 24.0 differs from 23.976 by 0.02 and falls through to "24".
			double fr_video = (double)Math.round((fr-frList[i])*100) / 100;
			if (Math.abs(fr_video) <= 0.01)
				found = true;
		}
		
		String frStrRet = null;
		if (i == frList.length)
			frStrRet = ""+Math.round(fr);
		else
			frStrRet = frStr[i];
		
		return frStrRet;
	}
}
