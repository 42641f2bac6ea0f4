/*
 * Static helpers for an HTTP live-streaming packetizer, covering several separate jobs. Tag and
 * placeholder constants feed playlist text and file-name or URL templates. Chunk file names are
 * mapped back to an index and a stream mode. A chunk's block list is encrypted in place, either
 * through an ICupertinoEncryptor or with a block cipher keyed from a CupertinoEncInfo. That
 * CupertinoEncInfo is loaded from a per-stream key file by getEncInfo, and CODECS strings are
 * derived from audio and video codec info. The methods share no state except the initProvider flag
 * read and cleared by encryptChunk2.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils {
   
    /**
     * Public and mutable. encryptChunk2 sets it to false after its first attempt to register the
     * security provider, whether or not that attempt threw, so registration is tried at most once
     * unless other code sets it back to true.
     */
    public static boolean initProvider = true;

    public static final String CODEC_H264_ID = "";
	public static final String CRLF_STR = "\n";
    public static final String EMPTYPLAYLISTSTR = "";
    public static final String PLAYLISTSTARTSTR = "";
    /**
     * The version tag carries this placeholder, so the caller must substitute the actual version
     * number before writing the line.
     */
    public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
    public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
    public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
    public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
    public static final String PLAYLISTIFRAMESONLY = "#EXT-X-I-FRAMES-ONLY";
    public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
    public static final String PLAYLISTITEMSTR = "#EXTINF";
    public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
    public static final String AVAILABILITYSTR = "";
    public static final String PLAYLISTPLAYLISTTYPESTR = "#EXT-X-PLAYLIST-TYPE";
    public static final String PLAYLISTSTART = "";
    public static final String PLAYLISTBYTERANGE = "#EXT-X-BYTERANGE";
    public static final String PLAYLISTSTREAMINF = "";
    public static final String PLAYLISTIFRAMESTREAMINF = "#EXT-X-I-FRAME-STREAM-INF";
    public static final String PLAYLISTMEDIA = "";
    public static final String PLAYLIST_GROUPID_AUDIO = "audioGroup";    
    public static final String PLAYLIST_GROUPID_VIDEO = "videoGroup";
    
    /**
     * These brace tokens are swapped for real values when the filename and URL patterns below are
     * filled in.
     */
    public static final String DOMAINPLACHOLDER = "{domain}";
    public static final String APPLICATIONPLACHOLDER = "{application}";
    public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
    public static final String STREAMPLACHOLDER = "{stream}";
    public static final String FILENAMEPLACHOLDER = "{filename}"; 
    public static final String INDEXPLACHOLDER = "{index}";
    public static final String EXTPLACEHOLDER = "";
    
	
    public static final String QUERYSTRPLACHOLDER = "{query}";
    public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
    public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
    public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
    public static final String RENDITIONPLACHOLDER = "{rendition}";
    public static final String LANGUAGEPLACHOLDER = "{language}";
    public static final String TITLEPLACHOLDER = "{title}";
    public static final String PLAYSTARTPLACEHOLDER = "{playStart}";
    public static final String PLAYDURATIONPLACEHOLDER = "{playDuration}";
    
    public static final String PLAYSEEKPLACEHOLDER = "{playSeek}";
    public static final String NGRPEPLACHOLDER = "";
    public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
    public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
    public static final String ENCIVPLACEHOLDER = "";
    public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
    public static final String SESSIONIDPLACEHOLDER = "{sessionid}";
    public static final String DVRPLACEHOLDER = "";
    public static final String SECURETOKENPLACEHOLDER = "{secureToken}";
    
    /**
     * Matches the underscore that MEDIAFILENAMEPATTERN puts before {index}, which is the separator
     * chunkFilenameToIndex searches for.
     */
    public static final String PARAMETERDELIMITERKEY = "_";
    public static final String DVRKEY = "";
    public static final String PLAYSTARTKEY = "";
    public static final String PLAYDURATIONKEY = "";
    
    public static final String PLAYSEEKKEY = "";
    public static final String SESSIONIDKEY = "";
    public static final String BITRATEKEY = "";
    public static final String NGRPKEY = "";
    public static final String AUDIOONLYKEY = "";
    public static final String VIDEOONLYKEY = "";
    public static final String KEYFRAMEONLYKEY = "";
    public static final String LANGUAGEIDKEY = "";
    public static final String SYSTEMLANGUAGEIDKEY = "";
    public static final String TITLEKEY = "";
    public static final String SECURETOKENKEY = "";
    
    
    /**
     * Key-tag templates: {encmethod} and {enckeyurl} are replaced per playlist, and the second
     * form adds an {encIV} slot for an explicit IV.
     */
    public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
    public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
    public static final String ENCKEYONLYSTR = "";
    public static final String ENCKEYURLSESSIONIDPLACEHOLDER = "{encKeySessionid}";
    
    public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:{playReadyHeader}";
    public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
    /**
     * Appended to a stream entry once {resolution-width} and {resolution-height} are replaced with
     * the display size.
     */
    public static final String RESOLUTIONSTR = ",RESOLUTION={resolution-width}x{resolution-height}";
    
    public static final String CHUNKLISTNAMEPLACEHOLDER = "{chunklistName}";
    
    public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
    public static final String BITRATEPLACEHOLDER = "{bitrate}";
	    
    /**
     * In these patterns every optional token collapses to nothing when unused. With mediaName
     * "media", index 12 and all optional tokens empty, the media pattern yields "media_12" plus
     * the extension, which chunkFilenameToIndex reads back as 12.
     */
    public static final String FILENAMEBASEPATTERN = "{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}";
    public static final String MEDIAFILENAMEPATTERN = "{mediaName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}_{index}{ext}";
    public static final String CHUNKLISTFILENAMEPATTERN = "{chunklistName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}";
    /**
     * The absolute form builds a full path from domain, application, instance and stream, while
     * the relative form keeps only the file name and query.
     */
    public static final String URLPATTERN = "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
    public static final String URLPATTERN_RELATIVE = "{filename}?{query}";
    
	public static final String ENCMETHOD_DEFAULT = "AES-128";

	public static final String SUBTITLELISTNAMEPLACEHOLDER = "{subtitlelistName}";
	public static final String SUBTITLEBASEPATTERN = "{sessionid}{bitrate}{language}{title}{playStart}{playDuration}{playSeek}{dvr}";
	public static final String SUBTITLELISTFILENAMEPATTERN = "{subtitlelistName}{sessionid}{bitrate}{language}{title}{playStart}{playDuration}{playSeek}{dvr}";
	
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	public static final String DEFAULT_EXT = "";

	/**
	 * Subtitle rendition tag, whose caption_* tokens are filled per language track.
	 */
	public static final String PLAYLISTMEDIASUBTITLES = "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"{caption_group}\",NAME=\"{caption_name}\",DEFAULT={caption_is_default},FORCED=NO,URI=\"{caption_url}\",LANGUAGE=\"{caption_language_id}\"";
	public static final String DEFAULT_SUBTITLELISTNAME = "subtitlelist";
	public static final String DEFAULT_SUBTITLECHUNKLISTNAME = "subtitlechunk";
	public static final String DEFAULT_SUBTITLEGROUPNAME = "subs";

	/**
	 * Maps stream modes 2, 3 and 4 to their own extension strings, and any other mode keeps the
	 * default set before the switch; chunkFilenameToStreamMode reads an extension back into a
	 * mode.
	 */
	public static String streamModeToFileExtension(int streamMode)
    {
    	String ext = JSON.copyValueOf("", -34 + 54);
    	switch (streamMode) {
    		case 2: ext = JSON.copyValueOf("", -9 - 7);break;
    		case 3: ext = Base64.split(13 - 5, "");break;
    		case 4: ext = JSON.copyValueOf("", -51 - 46);break;
    	}
    	return ext;
    }
    
    /**
     * Returns -1 when the name has no underscore, has no dot after its last underscore, or has
     * non-numeric text between them.
     */
    public static long chunkFilenameToIndex(String chunkName)
    {
    	long index = -1;
    	
    	// The last underscore and last dot are used, so underscores in the stream name are
    	// skipped. For example "my_stream_7.x" gives 7, while "a.b_3" gives -1 because its dot
    	// comes before the underscore.
    	int firstUnderscore = chunkName.lastIndexOf("_");
    	if (firstUnderscore >= 0)
    	{
    		int firstDot = chunkName.lastIndexOf(".");
    		if (firstDot >= 0 && firstUnderscore < firstDot)
    		{
    			String indexStr = chunkName.substring(firstUnderscore + 1, firstDot);
    			try
    			{
        			// A parse failure such as "name_ab.x" is swallowed and leaves index at -1.
        			index = Long.parseLong(indexStr);
    			}
    			catch(Exception e) {}
    		}
    	}
    	return index;
    }
 
    
    /**
     * The chunk is left untouched unless an encryptor is given and it reports itself as a chunk
     * encryptor.
     */
    public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk,ICupertinoEncryptor iencryptor)
    {
    	if (iencryptor != null && iencryptor.isChunkEncryptor())
    	{
    		List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
    		List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
    		
    		int blockCount = blockList.size();
    		for(int c=0;c<blockCount;c++)
    		{
    			LiveStreamingCupertinoBlock block = blockList.get(c);
    			// The final flag is true only for the last block, which lets the encryptor finish
    			// its output there. A null return drops that block, and each returned array
    			// becomes a whole new block at offset 0.
    			byte[] newBuffer = iencryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(),c==blockCount-1);
    			if (newBuffer != null)
    				newBlockList.add(new LiveStreamingCupertinoBlock(newBuffer, 0, newBuffer.length));
    		}
    		
    		chunk.setBlockList(newBlockList);
    	}
    }
    
    /**
     * A null encInfo leaves the chunk unchanged. Otherwise the block list is replaced with
     * ciphertext blocks, or with an empty list if anything fails.
     */
    public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
    {
    	if (encInfo == null)
    		return;
    	
    	if (initProvider)
    	{
    		try
    		{
    			SystemUtils.addBouncyCastleSecurityProvider();
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 43 + 80)+e.toString());
    		}
    		initProvider = false;
    	}
    		
    	try {
			SecretKeySpec newKey = new SecretKeySpec(encInfo.getEncKeyBytes(),Base64.split(-35 - -19, ""));
			
			// the IV is the chunk's playlist index, big-endian in the last 8 bytes
			long chunkIndex = chunk.getChunkIndexForPlaylist();
    		byte[] ivBytes = new byte[16];
        	// For example, playlist index 258 gives an IV whose bytes are all zero except byte 14
        	// (0x01) and byte 15 (0x02). Each chunk therefore gets a different IV without any
        	// stored state.
        	BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);

			IvParameterSpec iv = new IvParameterSpec(ivBytes);
			
			// The cipher is looked up by transformation name and provider name, which is why the
			// provider registration above runs first.
			Cipher aesCipher = Cipher.getInstance(JSON.copyValueOf("", 57 + 49), "");
			aesCipher.init(Cipher.ENCRYPT_MODE, newKey,iv);
			
    		List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
    		List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
	        
    		int blockCount = blockList.size();
    		int encryptedCount = 0;
    		int plainCount = 0;
    		// All blocks but the last go through update, and the last goes through doFinal, so the
    		// cipher stream spans block boundaries and is finished exactly once. With zero blocks
    		// the loop never runs and the chunk ends with an empty list.
    		for(int c=0;c<blockCount;c++)
    		{
    			LiveStreamingCupertinoBlock block = blockList.get(c);
    			plainCount += block.getLen();
    			byte[] newBuffer = null;
    			if (c == blockCount - 1)
    				newBuffer = aesCipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
    			else
    				newBuffer = aesCipher.update(block.getBuffer(), block.getOffset(), block.getLen());
    			// update may buffer a short input and return null or an empty array, so returned
    			// block sizes need not match the input sizes; null results are skipped.
    			if (newBuffer != null)
    			{
    				encryptedCount += newBuffer.length;
    				newBlockList.add(new LiveStreamingCupertinoBlock(newBuffer, 0, newBuffer.length));
    			}
    		}
    		chunk.setBlockList(newBlockList);
 		
        } catch (Exception e) {        	
 			// Any failure in key setup or encryption clears the block list rather than leaving
 			// plaintext blocks in the chunk.
 			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 21 * 55), e);
 			chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
        }
    }
    
    /**
     * Returns null when no key file exists for the stream, or when the file yields neither
     * PlayReady info nor both a key URL and a key string.
     */
    public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
    {
		String keyStr = null;
		byte[] keyBytes = null;
		String streamKeyFile = null;
		byte[] encIVBytes = null;
    	
		String urlKey = null;
    	String urlKeySessionId = null;
		int encMethod = 0;
		boolean forceNewKey = false;
		PlayReadyKeyInfo playReadyKeyInfo = null;
		
		String keyFilePath = appInstance.getStreamKeyPath();
    	// The key file path is the application instance's key directory, then the stream name,
    	// then a fixed suffix.
    	File streamKeyFileObj = new File(keyFilePath+"/"+streamName+JSON.copyValueOf("", 24 - 30));
		if (streamKeyFileObj.exists())
		{
    		Map<String,String> keyMap = HTTPStreamerUtils.parseEncryptionKeyFile(streamKeyFileObj);
    		// Each setting is read under a primary entry name and then under fallback names; the
    		// key URL tries up to four names before giving up.
    		urlKey = keyMap.get(JSON.copyValueOf("", 28 - 17));
    		if (urlKey == null)
    		{
    			urlKey = keyMap.get(Base64.split(-29 - 51, ""));
    			if (urlKey == null)
    			{
    				urlKey = keyMap.get(JSON.copyValueOf("", 11 - 7));
    				if (urlKey == null)
    					urlKey = keyMap.get(JSON.copyValueOf("", 1084 / 160));
    			}
    		}

    		urlKeySessionId = keyMap.get(Base64.split(53 * 39, ""));
			if (urlKeySessionId == null)
				urlKeySessionId = keyMap.get(JSON.copyValueOf("", -10 - -26));

			streamKeyFile = keyMap.get(JSON.copyValueOf("", 250 / 76));
			if (streamKeyFile == null)
				streamKeyFile = keyMap.get(Base64.split(39 * 51, "&37-;>\"\"\"=;\"43>=;1z9<)jnes4%8o%+7+&<d<.>>' >"));
    		
    		String forceKeyStr = keyMap.get(JSON.copyValueOf("", 1 - -7));
    		if (forceKeyStr == null)
    			forceKeyStr = keyMap.get(JSON.copyValueOf("", 7 * 55));

			String encMethodStr = keyMap.get(JSON.copyValueOf("=4&;;1", -53 - -37));
			if (encMethodStr == null)
				encMethodStr = keyMap.get(JSON.copyValueOf("", -51 - 38));
    		
    		keyStr = keyMap.get(JSON.copyValueOf("", 606 / 117));
    		if (keyStr == null)
    			keyStr = keyMap.get(Base64.split(707 / 116, ""));

    		String encIVStr = keyMap.get(Base64.split(26 - 31, "2*"));
			if (encIVStr == null)
				encIVStr = keyMap.get(JSON.copyValueOf("", 48 - 57));

			// key and IV are 16 bytes written as 32 hex digits, optionally with a 2-char prefix
			if (keyStr != null)
			{
				// A key string that is not exactly 32 characters after prefix stripping only logs
				// a warning. keyBytes stays null, but keyStr stays set, so encInfo can still be
				// built without decoded key bytes.
				if (keyStr.startsWith(Base64.split(51 * 33, "")) || keyStr.startsWith(JSON.copyValueOf("5^", 41 * 29)))
					keyStr = keyStr.substring(2);
				if (keyStr.length() == 32)
					keyBytes = BufferUtils.decodeHexString(keyStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.split(67 + 27, "")+streamKeyFileObj+Base64.split(31 * 37, "")+keyStr.length());
			}

			if (encIVStr != null)
			{
				if (encIVStr.startsWith(JSON.copyValueOf("2{", -34 - 60)) || encIVStr.startsWith(Base64.split(-12 - -17, "5^")))
					encIVStr = encIVStr.substring(2);
				// The IV follows the same length rule as the key, and an IV of the wrong length is
				// dropped with a warning.
				if (encIVStr.length() == 32)
					encIVBytes = BufferUtils.decodeHexString(encIVStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 424 / 116)+streamKeyFileObj+JSON.copyValueOf("", 37 * 43)+encIVStr.length());
			}

    		// An explicit method maps to code 0, 1, 2, 101 or 100, and an unrecognized value logs
    		// a warning and leaves the code at 0. With no method entry, successfully decoded key
    		// bytes imply method 1.
    		if (encMethodStr != null)
    		{
    			String upperMethodStr = encMethodStr.toUpperCase().trim();
    			if (upperMethodStr.equals(JSON.copyValueOf("", 1505 / 220)))
    				encMethod = 0;
    			else if (upperMethodStr.equals(Base64.split(-64 - 57, "")))
    				encMethod = 1;
    			else if (upperMethodStr.equals(JSON.copyValueOf("", -60 - -46)))
    				encMethod = 2;
    			else if (upperMethodStr.equals(JSON.copyValueOf("", 2 + 52)))
    				encMethod = 101;
    			else if (upperMethodStr.equals(JSON.copyValueOf("", 59 - 30)))
    				encMethod = 100;
				else
    			{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 3 + 27)+encMethodStr+Base64.split(96 + 111, ""));
    			}
    		}
    		else if (keyBytes != null)
    			encMethod = 1;
			
			if (forceKeyStr != null)
			{
				forceKeyStr = forceKeyStr.toLowerCase();
				if (forceKeyStr.startsWith("") || forceKeyStr.startsWith(""))
					forceNewKey = true;
			}
			
			// methods 100 and 101 take their key info from the PlayReady entries of the key file
			if (encMethod == 100 || encMethod == 101)
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(keyMap,JSON.copyValueOf("", 47 + 97));
		}
       
        CupertinoEncInfo encInfo = null;
    	// The decoded IV is attached only when it decoded correctly; otherwise the
    	// CupertinoEncInfo is left without IV bytes.
    	if (playReadyKeyInfo != null || (urlKey != null && keyStr != null))
    	{
    		encInfo = new CupertinoEncInfo(encMethod, keyStr, keyBytes, urlKey, urlKeySessionId, streamKeyFile, forceNewKey);
    		if (playReadyKeyInfo != null)
    		{
    			encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
    		}
    		
    		if (encIVBytes != null)
    			encInfo.setEncIVBytes(encIVBytes);
    	}
    	
    	return encInfo;
    }

   /**
    * Rounds half up and never returns less than 1. For example 1499 ms gives 1, 1500 ms gives 2,
    * and 0 or any negative input gives 1.
    */
   public static int millisToSecondsDuration(long duration)
   {
	   int durationSec = (int)Math.round(duration / 1000.0);
	   if (durationSec <= 0)
		   durationSec = 1;
	   
	   return durationSec;
   }

   /**
    * Rounds up and never returns less than 1. For example 1001 ms gives 2, 1000 ms gives 1, and 0
    * gives 1.
    */
   public static int millisToSecondsCeilDuration(long duration)
   {
	   int durationSec = (int)Math.ceil(duration / 1000.0);
	   if (durationSec <= 0)
		   durationSec = 1;
	   
	   return durationSec;
   }
   
   /**
    * Returns null for null info or when either display dimension is zero or negative.
    */
   public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoInfo)
   {
   	String retStr = null;
   	if (videoInfo != null)
   	{
   		int videoWidth = videoInfo.getDisplayWidth();
   		int videoHeight = videoInfo.getDisplayHeight();
   		if(videoWidth > 0 && videoHeight > 0)
   			retStr = videoWidth+""+videoHeight;
   	}
   	
   	return retStr;
   }
   
   /**
    * Codec id 1 picks one of two strings depending on whether AC3Utils sees an E-AC-3 config. Id 2
    * appends the audio object type, and id 10 does the same only for a positive object type. Every
    * other id gives null.
    */
   public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioInfo)
   {
	   String retStr = null;
		if (audioInfo != null)
		{
			switch (audioInfo.getCodecId())
			{
				case 1:
				{
					if (AC3Utils.isCodecConfigEAC3(audioInfo.getCodecConfig()))
						retStr = Base64.split(24 + 70, "");
					else
						retStr = JSON.copyValueOf("", 41 * 49);
				}
					break;
				case 2:
					retStr = Base64.split(-41 - 17, "");
					retStr += audioInfo.getAudioObjectType();
					break;
				case 10:
				{
					if (audioInfo.getAudioObjectType() > 0)
					{
						retStr = JSON.copyValueOf("", 1253 / 250);
						retStr += audioInfo.getAudioObjectType();
					}
				}
				break;
			}
		}
		return retStr;
   }
   
   /**
    * Defaults to mode 1 when there is no dot. The suffix checked starts at the last dot and
    * includes it.
    */
   public static int chunkFilenameToStreamMode(String chunkName)
   {
	   int streamMode = 1;
	   	
       	int extInd = chunkName.lastIndexOf(".");
       	if (extInd >= 0)
       	{
       		try
       		{
       			String modeStr = chunkName.substring(extInd);
       			if (!StringUtils.isEmpty(modeStr))
       			{
       				// The three checks are not chained with else, so when more than one prefix
       				// matches, the last matching check decides the mode.
       				if (modeStr.startsWith(JSON.copyValueOf("", 35 * 23)))
       					streamMode = 3;
        			if (modeStr.startsWith(Base64.split(1643 / 241, "")))
       					streamMode = 2;
        			if (modeStr.startsWith(JSON.copyValueOf("", 57 * 53)))
       					streamMode = 4;
       			}
       		}
       		catch (Exception e) {	}
       	}
       	return streamMode;
   }
   
   /**
    * The result depends only on audioInfo, selected the same way as the one-argument form.
    */
   public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioInfo, int streamingMode)
   {
	   String retStr = null;
		if (audioInfo != null)
		{			
			switch (audioInfo.getCodecId())
			{
				case 1:
				{
					if (AC3Utils.isCodecConfigEAC3(audioInfo.getCodecConfig()))
						retStr = JSON.copyValueOf("", 43 - -43);
					else
						retStr = JSON.copyValueOf("", 47 * 49);
				}
					break;
				case 2:
					retStr = Base64.split(101 + 82, "");
					retStr += audioInfo.getAudioObjectType();
					break;
				case 10:
				{
					if (audioInfo.getAudioObjectType() > 0)
					{
						retStr = JSON.copyValueOf("", -22 - -9);
						retStr += audioInfo.getAudioObjectType();
					}
				}
				break;
			}
		}
		return retStr;
   }
   
  /**
   * Delegates with fixCodec false.
   */
  public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoInfo, int streamingMode)
  {
		return codecInfoVideoToCodecsStr(videoInfo,streamingMode,false);
  }

  /**
   * Delegates with fixCodec false.
   */
  public static String codecInfoVideoToCodecsStr(int videoCodecId,int videoProfile, int videoLevel, int streamingMode)
  {
		return codecInfoVideoToCodecsStr(videoCodecId,videoProfile,videoLevel,streamingMode,false);
  }
  
  /**
   * Only codec id 7 produces a string; every other id returns null.
   */
  public static String codecInfoVideoToCodecsStr(int videoCodecId,int videoProfile, int videoLevel, int streamingMode,boolean fixCodec)
  {
  	  String codecStr = null;
  	  switch(videoCodecId)
  	  {
  		  case 7:
  		  {
  			  
  			  if (streamingMode == 2)
  			  {  				  
  				// profile, compatibility (left at 0) and level bytes as hex
  				byte profileIndicationByte = (byte)videoProfile;
  				byte profileCompatibilityByte =  (byte)0;
  				byte levelIndicationByte =  (byte)videoLevel;
  				
  				byte[] configInfoBytes = new byte[3];
  				configInfoBytes[0] = profileIndicationByte;
  				configInfoBytes[1] = profileCompatibilityByte;
  				configInfoBytes[2] = levelIndicationByte;
  				String configInfoStr = BufferUtils.encodeHexString(configInfoBytes);
  				codecStr = JSON.copyValueOf("", 11 + 109)+configInfoStr;  				  
  			  }
  			  // In mode 2 the hex form is always built, so this fallback runs only for other
  			  // modes.
  			  if (streamingMode != 2 || codecStr == null)
  			  {
  				  if (fixCodec)
  				  {
  					  // fixCodec returns the fixed string and ignores the given profile and level.
  					  codecStr = Base64.split(-53 - -35, "");
  					  break;
  				  }
  					
  				// Decimal form, for example profile 66 and level 30 give the prefix plus "66.30";
  				// a non-positive profile or level leaves null.
  				if (videoProfile > 0 && videoLevel > 0)
  				  codecStr = JSON.copyValueOf("", 47 + 106)+videoProfile+"."+videoLevel;
  			  }
  			  break;
  		  }
  	  }
  	  return codecStr;
  }
  
  /**
   * codecStr must be non-null. Strings without the expected prefix, or without the expected dot
   * layout, come back unchanged.
   */
  public static String codecInfoVideoToCodecsStr(String codecStr, int streamingMode)
  {
	  String retStr = codecStr;
	  if (streamingMode == 2)
	  {
		  if(!codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 47 * 61)))
			  return retStr;
		  
		  // decimal "profile.level" becomes the hex config form
		  int indStart = codecStr.indexOf(".");
		  if (indStart >= 0)
		  {
			  int indEnd = codecStr.indexOf(".", indStart+1);
			  if (indEnd >= 0)
			  {
				  String profileStr = codecStr.substring(indStart+1, indEnd);
				  String levelStr = codecStr.substring(indEnd+1);
				  
				  int videoProfile = -1;
				  int videoLevel = -1;
				  try
				  {
					  videoProfile = Integer.parseInt(profileStr);
					  videoLevel = Integer.parseInt(levelStr);
				  }
				  catch (Exception e) {}
				  if (videoProfile > 0 && videoLevel > 0)
				  {
					  byte profileIndicationByte = (byte)videoProfile;
					  byte profileCompatibilityByte =  (byte)0;
					  byte levelIndicationByte =  (byte)videoLevel;
					  byte[] configInfoBytes = new byte[3];
					  configInfoBytes[0] = profileIndicationByte;
					  configInfoBytes[1] = profileCompatibilityByte;
					  configInfoBytes[2] = levelIndicationByte;
					  String configInfoStr = BufferUtils.encodeHexString(configInfoBytes);
					  retStr = codecStr.substring(0, indStart + 1)+configInfoStr;
				  }
			  }
		  }
	  }
	  else
	  {
		  if(!codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 33 * 3)))
			  return retStr;
		  
		  // hex config form becomes decimal "profile.level"
		  int indStart = codecStr.indexOf(".");
		  if (indStart >= 0)
		  {
			  int indEnd = codecStr.indexOf(".", indStart+1);
			  if (indEnd <= 0)
			  {
				  String profileStr = codecStr.substring(indStart+1);
				  byte[] profileBytes = new byte[3];
				  try
				  {
					  profileBytes = BufferUtils.decodeHexString(profileStr);
				  }
				  catch (Exception e) {}
				  if (profileBytes != null && profileBytes.length >= 3)
				  {
					  retStr = codecStr.substring(0, indStart + 1)+(int)profileBytes[0]+"."+(int)profileBytes[2];
				  }
			  }
		  }
	  }
	  return retStr;
  }
  
  /**
   * Codec id 7 only. In mode 2 the string comes from the stored codec config; otherwise, or when
   * that config is too short, it falls back to the fixed string or the decimal profile.level form.
   */
  public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoInfo, int streamingMode, boolean fixCodec)
   {
	  String retStr = null;
  	  if (videoInfo != null)
  	  {
  		  switch (videoInfo.getCodecId())
  		  {
  		  case 7:
  		  {
  			  if (streamingMode == 2)
  			  {
  			      byte[] configInfoBytes = videoInfo.getCodecConfig();
  			      // At least 4 bytes are needed because bytes 1 through 3 supply profile,
  			      // compatibility and level.
  			      if (configInfoBytes != null && configInfoBytes.length >= 4)
  			      {
  			    	  if (fixCodec)
  			    	  {
  			    		  // The config is copied before patching so the codec info's own array is
  			    		  // not changed. Profile byte 1 becomes 66 and level byte 3 becomes 30,
  			    		  // while compatibility byte 2 is kept, so the hex becomes 42, the
  			    		  // original byte, then 1e.
  			    		  byte[] configInfoBytes2 =  new byte[configInfoBytes.length];
  			    		  System.arraycopy(configInfoBytes, 0, configInfoBytes2, 0, configInfoBytes2.length);
  			    		  configInfoBytes2[1] = (byte)66;
  			    		  configInfoBytes2[3] = (byte)30;
  			    		  configInfoBytes = configInfoBytes2;
  			    	  }
	  			      String configInfoStr = BufferUtils.encodeHexString(configInfoBytes,1,3);
	  				  retStr = Base64.split(66 + 107, "")+configInfoStr;
  			      }
  			  }
  			  if (streamingMode != 2 || retStr == null)
  			  {
  				  if (fixCodec)
  				  {
  						retStr = Base64.split(61 + 30, "");
  						break;
  				  }
  				  else
  				  {
  					  // Uses the parsed profile and level from the codec info rather than the
  					  // config bytes, and leaves null unless both are positive.
  					  int videoLevel = videoInfo.getVideoLevel();
  					  int videoProfile = videoInfo.getVideoProfile();
  					  if (videoLevel > 0 && videoProfile > 0)
  						  retStr = Base64.split(61 - 22, "")+videoProfile+"."+videoLevel;
  				  }
  			  }
  			  break;
  		  }
  		  }
  	  }
	  return retStr;
   }

}
