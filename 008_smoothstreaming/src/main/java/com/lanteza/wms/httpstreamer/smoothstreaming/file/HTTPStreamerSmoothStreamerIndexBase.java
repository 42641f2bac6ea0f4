/*
 * Builds a Smooth Streaming-style manifest for one stream from per-bitrate audio and video index
 * entries, and sends fragment requests to the matching entry. init stores the session settings,
 * reads the manifest version and IV properties, and sets up PlayReady encryptors when the key info
 * is complete. Subclasses register entries through addVideoEntry and addAudioEntry. indexFile then
 * opens the entries, prunes them and re-keys both maps by bitrate string, which getPlaylistStr and
 * getFragment depend on. getFragment runs under fragLock and resets the encryptor IVs on every
 * request.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Abstract base: it does not find entries itself. It manages, re-keys and renders whatever entries
 * a subclass adds before indexFile runs.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * With the default of true, init computes no fixed IV, so encryptionIVBytes stays null and
	 * setPlayReadyKeyInfoIV does nothing.
	 */
	public static final boolean DEFAULT_ENCRYPTIONRANDOMIV = true;
	
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
	/**
	 * Only stored and returned through getTitleStr and setTitleStr. The manifest code here does
	 * not read it.
	 */
	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	/**
	 * Keyed by the names passed to addVideoEntry until indexFile replaces this map with one keyed
	 * by bitrate string. getFragment looks entries up by those bitrate keys.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * HashMap keeps no insertion order, so this list records it. indexFile uses it to pick the
	 * primary video and to keep bitrate order, and the non-VOD manifest path emits quality levels
	 * in this order.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Key of the first video added. After indexFile it is the first surviving bitrate key in
	 * videoOrder, or null if no video entry survived.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	/**
	 * Application name, instance name and stream name joined together. Used only in the encryption
	 * log line.
	 */
	protected String contextStr = "";
	/**
	 * Defaults 2.1, overridable by properties in init. Every manifest branch tests major >= 2 to
	 * choose between two attribute layouts.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
		
	/**
	 * Stays null when PlayReady key info is absent or incomplete. In that case both encryptors
	 * stay null as well.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Kept from init and returned by getters. getPlaylistStr does not use these fields; it reads
	 * each entry's own play start, duration, seek and NGRP.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	
	/**
	 * Only stored and returned here. The -1 default is never changed by this class.
	 */
	protected long indexVideoStartTimecode = -1;
	
	/**
	 * Serializes getFragment, so the shared encryptors' IV reset and the fragment fetch are not
	 * interleaved between requests.
	 */
	protected Object fragLock = new Object();
	/**
	 * Read through isReloadMediaList. Nothing in this class sets it, so it stays false unless a
	 * subclass changes it.
	 */
	protected boolean reloadMediaList = false;
	
	protected boolean encryptionRandomIV = DEFAULT_ENCRYPTIONRANDOMIV;
	/**
	 * Default secret mixed into the MD5 input for fixed IVs. An application property in init can
	 * replace it.
	 */
	protected String encryptionIVHashSecret = JSON.copyValueOf("", 789 / 127);
	/**
	 * Eight bytes taken from an MD5 digest when random IVs are off. It is null otherwise.
	 */
	protected byte[] encryptionIVBytes = null;

	
	/**
	 * Returns a new one-element list on each call, so a caller can modify it without affecting the
	 * index.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		list.add(streamName); 
		return list;
	}
	
	/**
	 * Must run before indexFile, getPlaylistStr or getFragment, because those rely on appContext,
	 * appInstance, httpStreamerSession and the version fields set here.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext app, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		this.appContext = app;
		this.appInstance = app.getAppInstance();
		this.streamExt = streamExt; 
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
		// Properties are read from the application first and then from the application instance.
		// Each read uses the previous value as its default, so an instance-level setting wins over
		// an application-level one.
		WMSProperties propertiesApplication = app.getProperties();
		WMSProperties propertiesAppInstance = appInstance.getProperties();
		
		smoothStreamingMediaMajorVersion = propertiesApplication.getPropertyInt(Base64.split(102 - 39, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = propertiesApplication.getPropertyInt(JSON.copyValueOf("", 53 + 12), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = propertiesAppInstance.getPropertyInt(JSON.copyValueOf("", 49 * 3), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = propertiesAppInstance.getPropertyInt(Base64.split(33 * 51, ""), smoothStreamingMediaMinorVersion);
		// The random-IV flag and the hash secret come from application properties only, not
		// instance properties.
		encryptionRandomIV = propertiesApplication.getPropertyBoolean(JSON.copyValueOf("", 55 * 29), encryptionRandomIV);
		encryptionIVHashSecret = propertiesApplication.getPropertyStr(Base64.split(89 + 114, ""), encryptionIVHashSecret);
		contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		// Starts with any key info already known for this stream. A missing result is replaced by
		// an empty PlayReadyKeyInfo so the module hook below has an object to fill in.
		PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (encInfo == null)
			encInfo = new PlayReadyKeyInfo();
			
		// Lets server modules fill in or change the key info. The cast requires the session to be
		// a HTTPStreamerSessionSmoothStreamer, or a ClassCastException is thrown.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, encInfo);
		// Only complete key info enables encryption. Otherwise null goes on, and no encryptors are
		// created.
		if (!encInfo.isComplete())
			encInfo = null;
		
		// For a fixed IV, the secret, stream name and instance context string are hashed with MD5
		// and the first 8 of the 16 digest bytes are kept. The same stream under the same context
		// therefore always gets the same IV.
		if (!encryptionRandomIV)
		{
			encryptionIVBytes = new byte[8];
			System.arraycopy(MD5DigestUtils.generateHashBytes(encryptionIVHashSecret+""+streamName+""+app.getAppInstance().getContextStr()), 0, encryptionIVBytes, 0, encryptionIVBytes.length);
		}			
		
		setPlayReadyKeyInfo(encInfo, encryptionIVBytes);
	}
	
	/**
	 * Creates two separate encryptors from the same key so audio and video each keep their own
	 * state. The IV passed in is null when random IVs are configured.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, byte[] encryptionIVBytes)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo, encryptionIVBytes);
			
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo, encryptionIVBytes);
			
			// Logs the context string, algorithm name and key id once, when encryption is turned
			// on.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(Base64.split(27 * 41, "")+contextStr+JSON.copyValueOf("", 29 - 48)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+JSON.copyValueOf("", 17 * 27)+playReadyKeyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Puts the fixed IV back on both encryptors before each fragment, so every fragment starts
	 * from the same IV. It does nothing when random IVs are used or no encryptor exists.
	 */
	protected void setPlayReadyKeyInfoIV()
	{
		if (encryptionIVBytes != null)
		{
			if (playReadyEncryptorAudio != null)
				playReadyEncryptorAudio.setIV(encryptionIVBytes);
			if (playReadyEncryptorVideo != null)
				playReadyEncryptorVideo.setIV(encryptionIVBytes);
		}
	}
	
	/**
	 * Marks the entry as video and links it back to this index. Adding the same name twice
	 * replaces the map value but appends the name to videoOrder a second time.
	 */
	protected void addVideoEntry(String video, HTTPStreamerSmoothStreamerIndexEntry videoEntry)
	{
		videoEntries.put(video, videoEntry);
		videoEntry.setStreamerIndex(this);
		videoEntry.setVideo(true);
		videoOrder.add(video);
		if (primaryVideo == null)
			primaryVideo = video;
	}
	
	/**
	 * Audio has no order list. Only the first name added becomes primaryAudio, and indexFile later
	 * keeps only that entry.
	 */
	protected void addAudioEntry(String audio, HTTPStreamerSmoothStreamerIndexEntry audioEntry)
	{
		audioEntries.put(audio, audioEntry);
		audioEntry.setStreamerIndex(this);
		audioEntry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = audio;
	}
	
	/**
	 * Opens the entries, drops video entries that are not video after opening, and re-keys both
	 * maps by bitrate. For example, entries "a" at 800000 and "b" at 1500000 become keys "800000"
	 * and "1500000", with primaryVideo set to "800000". With no entries at all it returns without
	 * changing anything.
	 */
	public void indexFile()
	{
		int audios = audioEntries.size();
		int videos = videoEntries.size();
		
		if (audios == 0 && videos == 0)
			return;
		
		// The primary audio entry is taken before any opening because it is the only audio entry
		// that gets indexed. All other audio entries are discarded further down.
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		if (primaryAudio != null)
			audioEntry = audioEntries.get(primaryAudio);
				
		// Keys to delete are collected and removed after the loop, since removing through the map
		// while iterating its key set would break the iterator.
		List<String> videosToDelete = new ArrayList<String>();
		Iterator<String> iterVideos = videoEntries.keySet().iterator();
		while (iterVideos.hasNext())
		{
			String key = iterVideos.next();
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			indexEntry(videoEntry);

			if (!videoEntry.isVideo())
				videosToDelete.add(key);
		}
		
		if (videosToDelete.size() > 0)
		{
			iterVideos = videosToDelete.iterator();
			while (iterVideos.hasNext())
				videoEntries.remove(iterVideos.next());

			// primaryVideo is recalculated as the first surviving name in videoOrder. The
			// re-keying loop below resets it again to a bitrate key.
			primaryVideo = null;
			
			iterVideos = videoOrder.iterator();
			while (iterVideos.hasNext())
			{
				String key = iterVideos.next();
				if (videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}
		
		HTTPStreamerApplicationContextSmoothStreamer appSmoothContext = ((HTTPStreamerApplicationContextSmoothStreamer)this.appContext);
		boolean smoothStreamingUseSMILBitrates = appSmoothContext.isSmoothStreamingUseSMILBitrates();
		
		// The audio map is rebuilt with at most one entry. If the primary entry does not open as
		// audio or reports a bitrate of 0 or less, audioEntries ends up empty and primaryAudio
		// stays null.
		if (audioEntry != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			
			primaryAudio = null;
			indexEntry(audioEntry);
			if (audioEntry.isAudio())
			{
				int bitrate = audioEntry.getMediaInfoAudio().getAudioBitrate();
				if (bitrate > 0)
				{
					String bitrateStr = bitrate + "";
					String entryBitratesStr = null;
					
					// A positive entry bitrate is preferred over the playlist bitrate string.
					// Either one replaces the measured bitrate only when the application enables
					// SMIL bitrates. For example, measured 128000 with entry bitrate 96000 gives
					// key "96000".
					if (audioEntry.getEntryBitrateAudio() > 0)
						entryBitratesStr = audioEntry.getEntryBitrateAudio() + "";
					else if (audioEntry.getPlaylistBitrate() != null)
						entryBitratesStr = audioEntry.getPlaylistBitrate();
					
					if (smoothStreamingUseSMILBitrates && entryBitratesStr != null)
						bitrateStr = entryBitratesStr;
					
					newAudioEntries.put(bitrateStr, audioEntry);
					if (primaryAudio == null)
						primaryAudio = bitrateStr;
				}
			}
			audioEntries = newAudioEntries;
		}
		
		// Walks videoOrder so the new order follows insertion order. Entries that were removed or
		// report a bitrate of 0 or less are skipped. Two entries with the same bitrate key leave
		// the later one in the map but both keys in newVideoOrder.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		List<String> newVideoOrder = new ArrayList<String>();
		
		primaryVideo = null;
		iterVideos = videoOrder.iterator();
		while (iterVideos.hasNext())
		{
			String key = iterVideos.next();
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			if (videoEntry == null)
				continue;
			
			int bitrate = videoEntry.getMediaInfoVideo().getVideoBitrate();
			if (bitrate <= 0)
				continue;
			
			String bitrateStr = bitrate + "";
			String entryBitratesStr = null;
			
			if (videoEntry.getEntryBitrateVideo() > 0)
				entryBitratesStr = videoEntry.getEntryBitrateVideo() + "";
			else if (videoEntry.getPlaylistBitrate() != null)
				entryBitratesStr = videoEntry.getPlaylistBitrate();
				
			if (smoothStreamingUseSMILBitrates && entryBitratesStr != null)
				bitrateStr = entryBitratesStr;
			
			newVideoEntries.put(bitrateStr, videoEntry);
			newVideoOrder.add(bitrateStr);
			if (primaryVideo == null)
				primaryVideo = bitrateStr;
		}
		videoEntries = newVideoEntries;
		videoOrder = newVideoOrder;
		
		assignEntryIndexes();
	}
	
	/**
	 * Numbers entries from 0 separately for video and audio. The numbering follows each map's
	 * iteration order, which need not match videoOrder.
	 */
	private final void assignEntryIndexes()
	{
		Iterator<String> iter = null;
		int i = 0;
		
		i=0;
		iter = videoEntries.keySet().iterator();
		while (iter.hasNext())
			videoEntries.get(iter.next()).setIndex(i++);
		
		i=0;
		iter = audioEntries.keySet().iterator();
		while (iter.hasNext())
			audioEntries.get(iter.next()).setIndex(i++);
	}
	
	
	/**
	 * Passes the configured manifest version so the entry opens for that format. indexFile ignores
	 * the return value and checks isVideo or isAudio instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}
	
	/**
	 * The HashSet counts an entry only once even if it is reachable through both maps.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		
		return entries;
	}
	
	/**
	 * An exception from one entry's close is swallowed so the remaining entries still get closed.
	 * clear only empties the local set; the maps keep their references.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> iter = entries.iterator();
		while (iter.hasNext())
			try {iter.next().close();} catch (Exception e) {}
		entries.clear();
	}
	
	public void open()
	{
		
	}
		
	/**
	 * Assembles the manifest text in this order: header with duration, audio stream, video stream,
	 * optional protection block, closing text. It assumes indexFile has already re-keyed the maps,
	 * so primaryVideo and primaryAudio are map keys.
	 */
	public String getPlaylistStr()
	{
		int i = 0;
		Iterator<Long> iterFragsKeys;
		
		StringBuffer respStr = new StringBuffer();
		respStr.append(Base64.split(-65 - 53, ""));
		
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		SmoothStreamingMediaInfoVideo video = null;
		SmoothStreamingMediaInfoAudio audio = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		
		long duration = 0;
		long start = 0;
		long end = Long.MAX_VALUE;
		
		SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
		SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
		
		// The VOD index is cast only when a transcoder session exists. Its non-null value later
		// switches the video section to the transcoder destinations.
		TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex vodIndex = null;
		if (vodSession != null)
			vodIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		
		long hdsDurationMS = 0;
		
		// The manifest duration is the larger of the primary video and primary audio durations.
		// When an entry is trimmed by play start or duration, its duration is measured from the
		// first fragment's timecode to the last fragment's end. For example, 20000000 to 80000000
		// gives 60000000, and the track duration is used when the end is negative.
		if (videoEntries.size() > 0)
		{
			videoEntry = videoEntries.get(primaryVideo);
			// Entry-level PlayReady media info is advertised only when the entry does not decrypt.
			// Audio is handled after video, so audio info overrides video info when both exist.
			if (videoEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();
				
				if (videoEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			video = videoEntry.getMediaInfoVideo();
			hdsDurationMS = video.getVideoTrackDuration();
			
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				videoFrags = videoEntry.getVideoFrags();
				if (videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag fragStart = videoFrags.get(videoFrags.firstKey());;
					SmoothStreamerIndexBaseFrag fragEnd = videoFrags.get(videoFrags.lastKey());
					long startTC = fragStart.timecode;
					long endTC = fragEnd.endTimecode<0?hdsDurationMS:fragEnd.endTimecode;
					hdsDurationMS = endTC - startTC;						
				}
			}
			if (hdsDurationMS > duration)
				duration = hdsDurationMS;
		}
		
		if (audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);
			if (audioEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();
				
				if (audioEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			audio = audioEntry.getMediaInfoAudio();
			hdsDurationMS = audio.getAudioTrackDuration();

			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				audioFrags = audioEntry.getAudioFrags();
				if (audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag fragStart = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag fragEnd = audioFrags.get(audioFrags.lastKey());
					long startTC = fragStart.timecode;
					long endTC = fragEnd.endTimecode < 0 ? hdsDurationMS : fragEnd.endTimecode;
					hdsDurationMS = endTC - startTC;						
				}
			}
			if (hdsDurationMS > duration)
				duration = hdsDurationMS;
		}
		
		
		respStr.append(Base64.split(37 * 41, "")+smoothStreamingMediaMajorVersion+Base64.split(122 + 76, "")+smoothStreamingMediaMinorVersion+Base64.split(119 + 11, "")+duration+JSON.copyValueOf("", 39 * 63)+"\n");

		if (audioEntry != null)
		{

			// Joins the entry's play start, duration, seek and NGRP, adding a separator only when
			// something came before. The joined string then gets a prefix, or a fixed fallback
			// replaces it when none of the four values is set.
			String playParamsStr = "";
			long playStart = audioEntry.getPlayStart();
			long playDuration = audioEntry.getPlayDuration();
			long playSeek = audioEntry.getPlaySeek();
			String vodTranscodeNGRP = audioEntry.getVODTranscodeNGRP();
			
			if (playStart > 0)
			{
				if (playParamsStr.length() > 0)
					playParamsStr += Base64.split(-35 - 21, "");
				playParamsStr += JSON.copyValueOf("", -51 - -31) + playStart;
			}
			if (playDuration > 0)
			{
				if (playParamsStr.length() > 0)
					playParamsStr += Base64.split(1337 / 252, "");
				playParamsStr += Base64.split(50 + 29, "") + playDuration;
			}
			if (playSeek > 0)
			{
				if (playParamsStr.length() > 0)
					playParamsStr += JSON.copyValueOf("", 48 - -63);
				playParamsStr += Base64.split(51 * 23, "") + playSeek;
			}
			if (vodTranscodeNGRP != null)
			{
				if (playParamsStr.length() > 0)
					playParamsStr += JSON.copyValueOf("", -37 - -3);
				playParamsStr += JSON.copyValueOf("", 17 * 21) + vodTranscodeNGRP;
			}
			if (playParamsStr.length() > 0)
				playParamsStr = Base64.split(50 - 10, "") + playParamsStr;
			else
				playParamsStr += Base64.split(33 * 33, "");
			
			// Version 2 and later also writes the number of quality levels, which is at most one
			// after indexFile.
			if (smoothStreamingMediaMajorVersion >= 2)
			{	
				respStr.append(JSON.copyValueOf("", 631 / 153)+audioEntry.getAudioFrags().size()+JSON.copyValueOf("", 17 * 39)+audioEntries.size()+JSON.copyValueOf("", 122 + 60)+Base64.split(324 / 95, "")+Base64.split(85 + 123, "")+playParamsStr+JSON.copyValueOf("", 61 + 87)+"\n");
			}
			else
			{
				respStr.append(JSON.copyValueOf("", -19 - 9)+audioEntry.getAudioFrags().size()+Base64.split(1429 / 237, "")+Base64.split(919 / 206, "")+JSON.copyValueOf("", 453 / 116)+playParamsStr+JSON.copyValueOf("", 61 + 65)+"\n");
			}


			
			// Only the audio entry that survived indexFile is iterated. Its WaveFormatEx bytes are
			// hex encoded under an attribute name chosen by manifest version.
			Iterator<String> iter = audioEntries.keySet().iterator();
			while (iter.hasNext())
			{
				String audio_bitrate_key = iter.next();
				SmoothStreamingMediaInfoAudio aduioInfo = audioEntries.get(audio_bitrate_key).getMediaInfoAudio();
				
				String waveFormatExStr = "";
				if (aduioInfo.getAudioWaveFormatEx() != null)
				{
					String codecPrivateDataKey = smoothStreamingMediaMajorVersion>=2 ? JSON.copyValueOf("", 61 * 27) : JSON.copyValueOf("", 20 + 26);
					waveFormatExStr = " "+codecPrivateDataKey+JSON.copyValueOf("", -24 - -48)+BufferUtils.encodeHexString(aduioInfo.getAudioWaveFormatEx())+"";
				}
				
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String audioFourCC = aduioInfo.getAudioFourCC();

					respStr.append(Base64.split(-23 - -13, "")+audio_bitrate_key+JSON.copyValueOf("", 1035 / 164)+audioFourCC+JSON.copyValueOf("", 90 - 55)+aduioInfo.getAudioSamplingRate()+Base64.split(-31 - -28, "")+aduioInfo.getAudioChannels()+JSON.copyValueOf("", 866 / 146)+aduioInfo.getAudioBitsPerSample()+Base64.split(390 / 94, "")+aduioInfo.getAudioPacketSize()+JSON.copyValueOf("", 108 + 70)+aduioInfo.getAudioTag()+""+waveFormatExStr+Base64.split(1079 / 206, "")+"\n");
				}
				else
					respStr.append(Base64.split(1065 / 171, "")+audio_bitrate_key+""+waveFormatExStr+Base64.split(25 + 31, "")+"\n");
					
			}

			// Each fragment after the first writes the gap from the previous fragment's timecode,
			// so a fragment's duration is emitted on the next iteration. The last fragment uses
			// its end timecode, or the track duration, minus its start. For example, timecodes 0,
			// 20000000, 40000000 and an end of 55000000 emit 20000000, 20000000 and 15000000.
			audioFrags = audioEntry.getAudioFrags();
			if (audioFrags.size() > 0)
			{
				iterFragsKeys = audioFrags.keySet().iterator();
				while (iterFragsKeys.hasNext())
				{
					Long clientFragNum = iterFragsKeys.next();
					SmoothStreamerIndexBaseFrag audioFragInfo = audioFrags.get(clientFragNum);

					
					if (clientFragNum.equals(audioFrags.firstKey()))
						start = audioFragInfo.timecode;
					else
					{
						respStr.append(JSON.copyValueOf("", 19 + 99)+(audioFragInfo.timecode - start)+Base64.split(10 - -60, "")+"\n");
						start = audioFragInfo.timecode;
					}
					
					if (clientFragNum.equals(audioFrags.lastKey()))
					{
						end = audioFragInfo.endTimecode > 0 ? audioFragInfo.endTimecode : audio.getAudioTrackDuration();
						end -= start;
						if (end < 0)	// duration from start to the end of the fragment can be shorter
							end = 0;
						
						respStr.append(JSON.copyValueOf("", 430 / 135)+end+JSON.copyValueOf("", 78 - 15)+"\n");
					}
				}					
			}
			respStr.append(Base64.split(236 / 67, ""));
		}
		
		if (videoEntry != null)
		{
			// Maximum size and the quality-level count come from the transcoder destinations when
			// the VOD index has dimensions, and from the source video entries otherwise.
			int maxVideoSize = 0;
			int maxVideos = 0;
			int maxWidth = 0;
			int maxHeight = 0;
			int maxDisplayWidth = 0;
			int maxDisplayHeight = 0;
			
			if (vodIndex != null && (vodIndex.maxWidth > 0 && vodIndex.maxHeight > 0))
			{
				maxDisplayWidth = vodIndex.maxWidth;
				maxDisplayHeight = vodIndex.maxHeight;
				maxWidth = vodIndex.maxWidth;
				maxHeight = vodIndex.maxHeight;
				
				// The destination list and map belong to the transcoder session, so they are read
				// while holding its lock. Only video destinations are counted.
				synchronized(vodSession.getLock())
				{
					List<String> indexDestinationsOrder=httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> indexDestinationsMap=(Map)httpStreamerSession.getTranscoderVODIndexDestinationsMap();			
					Iterator<String> iterator=indexDestinationsOrder.iterator();
					while (iterator.hasNext())
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex transcoderDestinationIndex=indexDestinationsMap.get(iterator.next());
						if (transcoderDestinationIndex == null || !transcoderDestinationIndex.isVideo)
							continue;
						
						maxVideos++;
					}
				}
			}
			else
			{
				HTTPStreamerSmoothStreamerIndexEntry vEntry = null;
				SmoothStreamingMediaInfoVideo mi = null;
				Iterator<String> iter = videoEntries.keySet().iterator();
				while (iter.hasNext())
				{	
					String bitrate_str = iter.next();
					vEntry = videoEntries.get(bitrate_str);
					mi = vEntry.getMediaInfoVideo();
		
					// Picks the entry with the largest width times height, and a tie keeps the
					// first one found. For example, 640x360 (230400) loses to 1280x720 (921600),
					// and the display size is taken from that same entry.
					int vSize = mi.getVideoWidth()*mi.getVideoHeight();
					if (vSize > maxVideoSize)
					{
						maxVideoSize = vSize;
						maxWidth = mi.getVideoWidth();
						maxHeight = mi.getVideoHeight();
						maxDisplayWidth = mi.getDisplayWidth();
						maxDisplayHeight = mi.getDisplayHeight();
					}
					maxVideos++;
				}
			}

			// Built the same way as the audio play parameters, but from the primary video entry's
			// values.
			String videoParamsStr = "";
			long playStart = videoEntry.getPlayStart();
			long playDuration = videoEntry.getPlayDuration();
			long playSeek = videoEntry.getPlaySeek();
			String vodTranscodeNGRP = videoEntry.getVODTranscodeNGRP();
			
			if (playStart > 0)
			{
				if (videoParamsStr.length() > 0)
					videoParamsStr += JSON.copyValueOf("", 446 / 66);
				videoParamsStr += Base64.split(25 - 58, "") + playStart;
			}
			if (playDuration > 0)
			{
				if (videoParamsStr.length() > 0)
					videoParamsStr += Base64.split(29 * 53, "");
				videoParamsStr += Base64.split(9 - 15, "") + playDuration;
			}
			if (playSeek > 0)
			{
				if (videoParamsStr.length() > 0)
					videoParamsStr += Base64.split(47 * 25, "");
				videoParamsStr += Base64.split(3 - 19, "") + playSeek;
			}
			if (vodTranscodeNGRP != null)
			{
				if (videoParamsStr.length() > 0)
					videoParamsStr += Base64.split(7 + 12, "");
				videoParamsStr += JSON.copyValueOf("", -35 - -56) + vodTranscodeNGRP;
			}
			if (videoParamsStr.length() > 0)
				videoParamsStr = JSON.copyValueOf("", 72 + 24) + videoParamsStr;
			else
				videoParamsStr = Base64.split(-17 - -61, "");
			
			
			if (smoothStreamingMediaMajorVersion >= 2)
				respStr.append(Base64.split(435 / 125, "")+videoEntry.getVideoFrags().size()+JSON.copyValueOf("", 51 * 17)+maxVideos+JSON.copyValueOf("", 83 + 10)+maxWidth+JSON.copyValueOf("", 7 * 47)+maxHeight+Base64.split(13 + 70, "")+maxDisplayWidth+Base64.split(219 / 36, "")+maxDisplayHeight+Base64.split(15 + 38, "")+JSON.copyValueOf("", 63 * 9)+JSON.copyValueOf("", 11 * 17)+videoParamsStr+Base64.split(635 / 95, "")+"\n");
			else
				respStr.append(JSON.copyValueOf("", 576 / 119)+video.getVideoFourCC()+JSON.copyValueOf("", 59 - 3)+videoEntry.getVideoFrags().size()+Base64.split(1284 / 246, "")+JSON.copyValueOf("", 57 - -14)+JSON.copyValueOf("", 314 / 58)+videoParamsStr+JSON.copyValueOf("", 64 + 122)+"\n");
			
			i = 0;
			// With a VOD session, quality levels describe the transcoder destinations rather than
			// the source entries, and i counts only video destinations.
			if (vodSession != null)
			{
				// Ends up holding the private data of the last source entry, in map order, that
				// has any. Destinations that are not transcoded reuse it, and transcoded ones use
				// their own codecPrivateData.
				String codecPrivateDataStr = "";
				Iterator<String> iter = videoEntries.keySet().iterator();
				while (iter.hasNext())
				{
					String bitrate_str = iter.next();
					HTTPStreamerSmoothStreamerIndexEntry vEntry = videoEntries.get(bitrate_str);
					SmoothStreamingMediaInfoVideo mi = vEntry.getMediaInfoVideo();
					if (mi.getVideoCodecPrivateData() != null)
						codecPrivateDataStr = JSON.copyValueOf("", 6 - 5)+BufferUtils.encodeHexString(mi.getVideoCodecPrivateData())+"";						
				}
				
				synchronized(vodSession.getLock())
				{
					List<String> indexDestinationsOrder=httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> indexDestinationsMap=(Map)httpStreamerSession.getTranscoderVODIndexDestinationsMap();			
					Iterator<String> iterator=indexDestinationsOrder.iterator();
					while (iterator.hasNext())
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex transcoderDestinationIndex=indexDestinationsMap.get(iterator.next());
						if (transcoderDestinationIndex == null || !transcoderDestinationIndex.isVideo)
							continue;
						
						int videoBitrate = transcoderDestinationIndex.getBitrate();
						int videoWidth = transcoderDestinationIndex.width;
						int videoHeight = transcoderDestinationIndex.height;
						String videoTag = JSON.copyValueOf("", 53*53);
						
						String codecPrivateDataStr2 = codecPrivateDataStr;
						if(transcoderDestinationIndex.isVideoTranscode)
							codecPrivateDataStr2 = Base64.split(11 * 55, "")+transcoderDestinationIndex.codecPrivateData+"";
						
						String bitrateStr = videoBitrate + "";
						if (smoothStreamingMediaMajorVersion >= 2)
						{	
							respStr.append(Base64.split(209 / 63, "")+i+JSON.copyValueOf("", 5 * 11)+ bitrateStr + Base64.split(39 * 11, "") + videoTag + Base64.split(17 * 61, "") + videoWidth + Base64.split(889 / 208, "") +videoHeight + "" + codecPrivateDataStr2 +JSON.copyValueOf("", 1275 / 214)+"\n");
						}
						else
						{
							respStr.append(Base64.split(73 + 100, "")+ bitrateStr +JSON.copyValueOf("", 278 / 47)+videoTag+Base64.split(-19 - -41, "")+videoWidth+JSON.copyValueOf("", -50 - -10)+videoHeight + "" + codecPrivateDataStr2 +JSON.copyValueOf("", 5 * 35)+"\n");
						}
						i++;
					}
				}
			}	
			else
			{
				// Without VOD, one quality level is written per key in videoOrder, each using that
				// entry's size and private data.
				Iterator<String> iter = videoOrder.iterator();
				while (iter.hasNext())
				{
					String bitrate_str = iter.next();
					HTTPStreamerSmoothStreamerIndexEntry vEntry = videoEntries.get(bitrate_str);
					SmoothStreamingMediaInfoVideo mi = vEntry.getMediaInfoVideo();

					String codecPrivateDataStr = "";
					if (mi.getVideoCodecPrivateData() != null)
						codecPrivateDataStr = Base64.split(55 - -2, "")+BufferUtils.encodeHexString(mi.getVideoCodecPrivateData())+"";
					
					String videoTag = mi.getVideoFourCC();
					// When the FourCC equals the literal tested here, it is replaced by the H.264
					// codec id configured on the application context.
					if (appContext != null && Base64.split(25 * 25, "").equals(videoTag))
						videoTag = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
	
					if (smoothStreamingMediaMajorVersion >= 2)
						respStr.append(Base64.split(-16 - -58, "")+i+JSON.copyValueOf("", 57 * 9)+ bitrate_str + JSON.copyValueOf("", 189 / 52) + videoTag + JSON.copyValueOf("", 21 - 29) + mi.getVideoWidth() + Base64.split(307 / 45, "") +mi.getVideoHeight() + "" + codecPrivateDataStr +Base64.split(47 * 11, "")+"\n");
					else
						respStr.append(Base64.split(202 / 47, "")+ bitrate_str +JSON.copyValueOf("", 100 - 49)+videoTag+JSON.copyValueOf("", 98 - 9)+mi.getVideoWidth()+Base64.split(-40 - 51, "")+mi.getVideoHeight() + "" + codecPrivateDataStr +Base64.split(-40 - 30, "")+"\n");
					i++;
				}
			}			
			
			
			// Same duration scheme as the audio fragments. start is reassigned at the first video
			// fragment, so the value left over from the audio loop is not used.
			videoFrags = videoEntry.getVideoFrags();
			if (videoFrags.size() > 0)
			{
				iterFragsKeys = videoFrags.keySet().iterator();
				while (iterFragsKeys.hasNext())
				{
					Long clientFragNum = iterFragsKeys.next();
					SmoothStreamerIndexBaseFrag videoFragInfo = videoFrags.get(clientFragNum);
					
					if (clientFragNum.equals(videoFrags.firstKey()))
						start = videoFragInfo.timecode;
					else
					{
						respStr.append(JSON.copyValueOf("", 36 + 5)+(videoFragInfo.timecode - start)+JSON.copyValueOf("", 50 - 19)+"\n");
						start = videoFragInfo.timecode;						
					}
					
					if (clientFragNum.equals(videoFrags.lastKey()))
					{
						end = videoFragInfo.endTimecode > 0 ? videoFragInfo.endTimecode : video.getVideoTrackDuration();
						end -= start;
						if (end < 0)	// duration from start to the end of the fragment can be shorter
							end = 0;
						
						respStr.append(JSON.copyValueOf("", 828 / 122)+end+Base64.split(7 * 35, "")+"\n");
					}
				}					
			}
			respStr.append(JSON.copyValueOf("", 106 + 120));
		}
	
		// Entry-level media info takes priority. Otherwise the index-wide key info supplies a
		// protection header, Base64 encoded, provided encryption was enabled in init.
		if (playReadyMediaInfo != null)
		{
			String playReadyKidStr = "";
			String playReadyKid = playReadyMediaInfo.getSystemIdAsString();
			if (playReadyKid != null)
				playReadyKidStr = Base64.split(-28 - 23, "")+playReadyKid+"";
			
			String playReadyExtraDataStr = "";
			byte[] playReadyExtraData = playReadyMediaInfo.getExtraData();
			if (playReadyExtraData != null)
				playReadyExtraDataStr = Base64.encodeBytes(playReadyExtraData, 8);
			
			respStr.append(Base64.split(25 - -24, ""));
			respStr.append(JSON.copyValueOf("", 10 + 96)+playReadyKidStr+""+playReadyExtraDataStr+Base64.split(38 - 24, "")+"\n");
			respStr.append(Base64.split(39 - 10, ""));		
		}
		else if (playReadyKeyInfo != null)
		{			
			String playReadyPSSH = "";
			byte[] playReadyHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(10240);
			if (playReadyHeaderBytes != null)
				playReadyPSSH = Base64.encodeBytes(playReadyHeaderBytes, 8);
			
			respStr.append(Base64.split(41 * 25, ""));
			respStr.append(Base64.split(62 + 76, "")+playReadyPSSH+Base64.split(44 - -40, "")+"\n");
			respStr.append(Base64.split(1033 / 168, ""));		
		}
		
		respStr.append(Base64.split(-16 - 22, ""));
		return respStr.toString();
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Returns null for track types other than the two handled, and also when no matching entry
	 * exists.
	 */
	public SmoothStreamerFileFragmentList getFragment(int trackType, int bitrate, long clientTimeCode, boolean isNew)
	{
		SmoothStreamerFileFragmentList fileFragList = null;
		
		HTTPStreamerSmoothStreamerIndexEntry ientry = null;
		
		TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();

		synchronized (fragLock)
		{
			setPlayReadyKeyInfoIV();
			// track type 8 is audio, 9 is video
			if (trackType == 8)
			{
				// Looks up by bitrate string, so the caller must pass the same bitrate used as the
				// map key, including SMIL-derived keys. Under VOD the manifest lists destination
				// bitrates that may not be keys here, so the first audio entry is used instead.
				ientry = audioEntries.get(bitrate+"");
				if (vodSession != null && ientry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> values =  audioEntries.values().iterator();
					if (values.hasNext())
						ientry = values.next();
				}
				
				if (ientry != null)
					fileFragList = ientry.getAudioFragment(clientTimeCode, bitrate, isNew);
			}
			else if (trackType == 9)
			{
				// Same lookup and VOD fallback as for audio, applied to the video entries.
				ientry = videoEntries.get(bitrate+"");	
				if (vodSession != null && ientry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> values =  videoEntries.values().iterator();
					if (values.hasNext())
						ientry = values.next();
				}
				
				if (ientry != null)
					fileFragList = ientry.getVideoFragment(clientTimeCode, bitrate, isNew);
			}
		}
		
		return fileFragList;
	}
		
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	/**
	 * Null when init found no complete key info.
	 */
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}
	
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}
	
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}	
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	/**
	 * Changes only this field. The manifest reads each entry's own NGRP value instead.
	 */
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
