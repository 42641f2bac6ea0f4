/*
 * Turns recorded DVR stream data into HTTP playlist text and packetized media chunks. The playlist
 * path converts a request to the DVR time scale and fetches manifest entries through the base
 * class. It shifts them for multi-bitrate alignment, then writes header lines plus a duration line
 * and a URL line per segment, adding key lines when an encryption delegate supplies valid info.
 * The chunk path merges a chunk's audio and video packets in time order, recomputes audio
 * presentation times on a 90 kHz clock, groups audio packets and feeds everything to a new
 * DvrCupertinoTSPacketizer, optionally with an encryptor. Settings come from an adapter context
 * built per call, and state shared between calls is limited to an instance lock and a static error
 * counter.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	/**
	 * Class handed to the logger factory so every message here is logged under this adapter.
	 */
	private static final Class<DvrPlayerAdapterCupertino> selfClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first format argument of every log message in this class.
	 */
	private static final Object logPrefix = JSON.copyValueOf("", 13*17);
	/**
	 * Per-instance monitor that serializes encryptor setup in convertDvrChunks; separate adapter
	 * instances do not contend on it.
	 */
	private Object lock = new Object();
	
	/**
	 * Starts from the base class flag, then lets a property on the HTTP context override it, then
	 * a DVR property of the application instance override that. Each lookup uses the previous
	 * result as its default, so the last one present wins. With a null context the base value is
	 * returned unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
	{
		boolean isDebug = super.isDebug(httpContext);
		if (httpContext != null)
		{
			isDebug = httpContext.getProperties().getPropertyBoolean(Base64.split(97, ""), isDebug);
			if (httpContext.getAppInstance() != null)
				isDebug = httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.split(44, ""), isDebug);
		}
		return isDebug;
	}
    
	/**
	 * Single-rendition entry point: converts the request into the manifest's time scale, asks the
	 * base class for entries with the flag true, then hands off to the list overload. The list
	 * overload receives the original, unconverted request. A null store, null request, no entries
	 * or any exception all yield null, and exceptions are logged.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, boolean recOnly, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.split(2091, ""), logPrefix, streamStore));
			return null;
		}
		if (isDebug(httpContext))
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", -96), logPrefix, streamStore.getContextStr(), playlistRequest));
		
		if (playlistRequest == null)
			return null;
		
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			List<DvrManifestEntry> lstEntries = getEntries(streamStore, dvrPlaylistRequest, true);
			if (lstEntries == null || lstEntries.isEmpty())
				return null;
						
			return getAbsolutePlaylist(httpContext, streamStore, recOnly, lstEntries, playlistRequest, playlistAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.copyValueOf("", 11*13), logPrefix, streamStore.getContextStr()), e);
		}
		return null;
	}

	/**
	 * Multi-bitrate variant of the request entry point. It fetches entries with the flag false,
	 * and when recOnly is set it calls the getEntries overload that takes a leading 8. Empty
	 * results and exceptions give null.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, boolean recOnly, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.split(129, ""), logPrefix, streamStore));
			return null;
		}

		if (isDebug(httpContext))
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 53*61), logPrefix, streamStore.getContextStr(), playlistRequest));
			
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			if (recOnly)
			{
				List<DvrManifestEntry> lstEntries = getEntries(8, streamStore, dvrPlaylistRequest, false);
				if (lstEntries == null || lstEntries.isEmpty())
					return null;
				return getAbsolutePlaylist(httpContext, streamStore, recOnly, lstEntries, playlistRequest, mbrPlaylistAlignment);
			}

			List<DvrManifestEntry> lstEntries = getEntries(streamStore, dvrPlaylistRequest, false);
			if (lstEntries == null || lstEntries.isEmpty())
				return null;
			
			return getAbsolutePlaylist(httpContext, streamStore, recOnly, lstEntries, playlistRequest, mbrPlaylistAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.copyValueOf("", 81), logPrefix, streamStore.getContextStr()), e);
		}
		return null;
	}

	
	/**
	 * Renders the playlist for already-selected manifest entries. Entries are first shifted
	 * through dvrEntriesToShiftedEntries using the alignment for this stream name, and every
	 * header value and segment line comes from those shifted entries. Returns the text's bytes in
	 * the platform default charset. Returns null when the list or request is missing, when
	 * shifting produces nothing, or when an exception is logged.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, boolean recOnly, List<DvrManifestEntry> lstEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			if (lstEntries == null || lstEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 1881), logPrefix));
				return null;
			}
			
			if (playlistRequest == null)
				return null;
			
			// A playlist is live only if the request asks for live and the store reports live;
			// with no store only the request counts.
			boolean isLiveStream = playlistRequest.isLiveRequest();
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
			if (streamStore != null)
			{
				isLiveStream = isLiveStream && streamStore.isLive();
				if (playlistAlignment != null)
					playlistAlignmentEntry = playlistAlignment.get(streamStore.getStreamName());
			}
			
			DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = getDvrAdapterContext(httpContext);
			
			// Forced modes override the computed value; forceLivePlaylist is tested first, so it
			// wins if both are set.
			if (dvrPlayerAdapterContext.forceLivePlaylist)
				isLiveStream = true;
			else if (dvrPlayerAdapterContext.forceNonLivePlaylist)
				isLiveStream = false;
			
			List<DvrMbrShiftedEntry> lstShiftedEntries = this.dvrEntriesToShiftedEntries(httpContext, streamStore, lstEntries, playlistRequest, playlistAlignment);
			if (!CollectionUtils.isEmpty(lstShiftedEntries))
			{
				// Comes from maxDurationSeconds, e.g. shifted durations of 6000 and 9200 ms give
				// 10.
				int targetDurationSeconds = this.maxDurationSeconds(lstShiftedEntries);

				int mediaSequenceNumber = 0;
				// The sequence number is the first shifted entry's index narrowed to int, or 0 if
				// that entry is null.
				DvrMbrShiftedEntry firstEntry = lstShiftedEntries.get(0);
				if (firstEntry != null)
					mediaSequenceNumber = (int)firstEntry.index;
				
				// These casts require httpContext to be a
				// HTTPStreamerApplicationContextCupertinoStreamer; any other type throws
				// ClassCastException, which the catch below turns into a null result.
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getExtXVersion();
				boolean packetizeAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isPacketizeAllStreamsAsTS();
				String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getDVRPlaylistType();

				StringBuffer sb = new StringBuffer();
				
				sb.append(JSON.copyValueOf("", 43*9));
				if (extXVersion > 0)
					sb.append(Base64.split(5, "").replace("", extXVersion+"") + "\n");
				// The value of this cache line depends on allowCaching from the per-call adapter
				// context.
				sb.append(Base64.split(5, "") + (dvrPlayerAdapterContext.allowCaching ? JSON.copyValueOf("", 287) : JSON.copyValueOf("", 77)) + "\n");
				// The playlist type line is written only when a type is configured.
				if (playlistType != null)
					sb.append(Base64.split(155, "") + (playlistType) + "\n");
				sb.append(Base64.split(14, "") + (targetDurationSeconds) +"\n");
				sb.append(Base64.split(4, "") + mediaSequenceNumber +"\n");
				// Non-live playlists get the end marker exactly once: here before the segments
				// when putEndTagBeforeChunks is set, otherwise after them below. Live playlists
				// get none.
				if (dvrPlayerAdapterContext.putEndTagBeforeChunks && !isLiveStream)
					sb.append(JSON.copyValueOf("", 1115 / 215));
												
				// Value substituted into every segment URL; this default holds unless recOnly is
				// set without TS packetizing.
				String cupertinoPrefix = JSON.copyValueOf("", 983 / 219);
				// media playlists
				if (!recOnly || packetizeAsTS)
				{
					sb.append(buildMediaPlaylistEntries(cupertinoPrefix, httpContext, streamStore, lstShiftedEntries, playlistAlignmentEntry));
				}
				else
				{
					// For recorded-only output not packetized as TS, the value depends on the
					// codec entry active at the playlist start: audio codec id 2 selects a
					// separate value, anything else keeps this one.
					cupertinoPrefix = Base64.split(3, "");
					if (streamStore != null)
					{
						IDvrManifest manifest = streamStore.getManifest();
						if (manifest != null)
						{
							DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
							if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
							{
								DvrManifestCodecEntry cupertinoCodecEntry = (DvrManifestCodecEntry)codecEntry;
								if (cupertinoCodecEntry.getAudioCodec().getCodecId() == 2)
								{
									cupertinoPrefix = JSON.copyValueOf("", -101);
								}
							}
						}
					}
					sb.append(buildMediaPlaylistEntries(cupertinoPrefix, httpContext, streamStore, lstShiftedEntries, playlistAlignmentEntry));
				}				
				
				if (!dvrPlayerAdapterContext.putEndTagBeforeChunks && !isLiveStream)
					sb.append(Base64.split(75, ""));
				
				if (isDebug(httpContext))
					WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 61), logPrefix, streamStore == null ? JSON.copyValueOf("", 2) : streamStore.getContextStr(), sb.toString()));
				
				return sb.toString().getBytes();
			}
			else
			{
				// No shifted entries means no playlist; details are logged only when the MBR debug
				// switch is on.
				if (isMbrDebugOnEmptyShiftedEntries(httpContext))
					logDetailsWhenShiftingFails(streamStore, lstEntries, playlistRequest, playlistAlignment);
			}
			return null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.split(3, ""), logPrefix, streamStore == null ? Base64.split(4, "") : streamStore.getContextStr()), e);
		}
		return null;
	}
	
	/**
	 * Target duration in whole seconds from the longest shifted entry, computed as round(ms/1000 +
	 * 0.5), so it is at least the duration in seconds. For example, 9200 ms gives round(9.7) = 10,
	 * 9600 gives round(10.1) = 10, and exactly 10000 gives round(10.5) = 11. A null or empty list
	 * yields 2.
	 */
	private final int maxDurationSeconds(List<DvrMbrShiftedEntry> lstEntries)
	{
		if (lstEntries == null || lstEntries.isEmpty())
			return 2;
		
		long maxDuration = 0;
		for (DvrMbrShiftedEntry entry : lstEntries)
		{
			long duration = entry.stop - entry.start;
			if (duration > maxDuration)
				maxDuration = duration;
		}
		return (int)Math.round(maxDuration/1000.0+0.5);
	}
	
	/**
	 * Emits per-segment lines for the shifted entries: an optional marker when a recorded entry of
	 * manifest channel 999 starts at the segment, an optional key line, a duration line and a URL
	 * line. The first element is read unconditionally, so callers pass non-empty lists.
	 */
	private final String buildMediaPlaylistEntries(String cupertinoSuffix, IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, List<DvrMbrShiftedEntry> lstEntries, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		StringBuffer entries = new StringBuffer();
		
		if (lstEntries == null)
			return "";
		
		CupertinoEncInfo encInfo;
		String lastKeyTag = "";
		// With no HTTP context, floating-point durations and relative URLs both default to on.
		boolean useFloatingPointDurations = (httpContext != null)?((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isFloatingPointDurations():true;

		boolean isRelativeUrl = (httpContext != null)?((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isRelativePlaylistItems():true;
		
		int size = lstEntries.size();
		String mediaName = resolveMediaName(streamStore);
		
		int idx = 0;

		// May be null, in which case no segment gets a key line.
		DvrBaseEncryptionInfoDelegate encDelegate = getChunkEncryptionDelegate(streamStore);
		
		DvrMbrShiftedEntry e = lstEntries.get(idx);
		long startTimecode = e.start;
		
		List<DvrManifestEntry> lstChannelEntries;
		try
		{
			// Recorded entries of channel 999 from index 0 act as markers; if the store or
			// manifest lookup throws, an empty list disables markers.
			lstChannelEntries = streamStore.getManifest().getManifestChannel(999).getRecordedEntries(idx);
		}
		catch (Exception ex)
		{
			lstChannelEntries = new ArrayList<DvrManifestEntry>();
		}
		// The first recorded entry is dropped, so that boundary never produces a marker.
		if(lstChannelEntries.isEmpty() == false)
			lstChannelEntries.remove(0);
		
		
		// entries
		if (size > 0)
		{
			for(int i = idx;i<size;i++)
			{
				DvrMbrShiftedEntry entry = lstEntries.get(i);
				if(entry != null && entry.entry != null)
				{
					DvrManifestEntry chunkEntry = entry.entry;
					
					long duration = entry.stop - entry.start;
					boolean discontinuity = false;
					// Only the head of the marker list is compared, and it is consumed on a match,
					// so markers are matched in list order and each marks at most one segment.
					// Example: a marker at 60120 and a segment starting at 60000 differ by 120,
					// under 250, so a marker line precedes that segment.
					if(lstChannelEntries.isEmpty() == false)
					{
						long ts = lstChannelEntries.get(0).getStartTimecode();
						long sts = entry.entry.getStartTimecode();
						if(Math.abs(sts - ts) < 250)
						{
							discontinuity = true;
							lstChannelEntries.remove(0);
						}
					}
					
					if(discontinuity)
						entries.append(JSON.copyValueOf("", 297));
					
					encInfo = null;
					
					long index = chunkEntry.getIndex();
					
					// Encryption info is requested only for DvrManifestChunkEntry instances; info
					// of any type other than CupertinoEncInfo is logged and ignored.
					if (encDelegate != null)
					{
						if(chunkEntry instanceof DvrManifestChunkEntry)
						{
							IDvrEncryptionInfo encInfoResult = encDelegate.getEncryptionInfo(1, (int) index, chunkEntry, httpContext, streamStore);
							if (encInfoResult != null)
							{
								if (encInfoResult instanceof CupertinoEncInfo)
									encInfo = (CupertinoEncInfo)encInfoResult;
								else
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.split(915, ""), logPrefix, encInfoResult));
							}
						}
					}

					// Key lines are deduplicated: a segment whose key line equals the last one
					// written adds nothing, so a run of segments under one key shares a single
					// line. A null key line leaves lastKeyTag unchanged.
					if (encInfo != null && encInfo.isValid())
					{
						String keyTag = buildKeyTag(encInfo);
						if (keyTag != null && !keyTag.equals(lastKeyTag))
						{
							entries.append(keyTag);
							lastKeyTag = keyTag;
						}
					}
					
					// Durations are in milliseconds: with floating-point enabled 6006 becomes
					// 6.006, otherwise conversion is delegated to
					// LiveStreamPacketizerCupertinoUtils.
					String segmentDuration = useFloatingPointDurations?((duration/1000.0)+""):(LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration)+"");
					entries.append((JSON.copyValueOf("", 1022/163) + segmentDuration + "" + "" + "\n"));
					
					// The URL is built from the media name, the shifted entry's index and the
					// caller's value, then placed into a relative or absolute wrapper chosen by
					// isRelativeUrl.
					String tmpUrlTemplate = JSON.copyValueOf("", 46-50).replace("", mediaName).replace(Base64.split(237, ""), ""+entry.index).replace(Base64.split(33, ""), cupertinoSuffix);
					entries.append((isRelativeUrl ? JSON.copyValueOf("", 3245) : JSON.copyValueOf("", 37)).replace(Base64.split(4, ""), tmpUrlTemplate) + "\n");
				}	
			}
		}
		return entries.toString();
	}
	
	/**
	 * Returns the key line for one segment, or null when the method is not reported in playlists.
	 * A key-header method with no key URL also returns null at once, even if a PlayReady header
	 * would apply. The key-header form appends the hex IV, key format and format version only when
	 * each is present. If the method also reports a PlayReady header and one exists, that result
	 * (optional IV line plus header line) replaces the key-header line.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo)
	{
		String encKey = null;
		int encMethod = encInfo.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String keyURL = encInfo.getEncUrl();
				if (keyURL == null)
					return encKey;
				
				String optionalData = "";
				byte[] ivBytes = encInfo.getEncIVBytes();
				if (ivBytes != null)
					optionalData += Base64.split(1749, "") + BufferUtils.encodeHexString(ivBytes);
				if (encInfo.getEncKeyFormat() != null)
					optionalData += JSON.copyValueOf("", 54+16) + encInfo.getEncKeyFormat() + "";
				if (encInfo.getEncKeyFormatVersion() != null)
					optionalData += JSON.copyValueOf("", -21-25) + encInfo.getEncKeyFormatVersion() + "";
				
				encKey = JSON.copyValueOf("", 52-29).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + optionalData + "\n";
				
				String qStr = "";
				if (keyURL.indexOf("") >= 0)
					qStr = "";
				
				encKey = encKey.replace(Base64.split(-4, ""), keyURL + qStr + Base64.split(1269, "") + "" + JSON.copyValueOf("", -27-52));
			}

			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String prHeader = encInfo.getEncPlayReadyHeader();
				if (prHeader != null)
				{
					String optionalData = "";
					byte[] ivBytes = encInfo.getEncIVBytes();
					if (ivBytes != null)
						optionalData += Base64.split(3, "") + BufferUtils.encodeHexString(ivBytes) + "\n";

					encKey = optionalData + JSON.copyValueOf("", 78).replace("", prHeader) + "\n";
				}	
			}	
		
		}
			
		return encKey;
	}

	/**
	 * Falls back to a fixed name when there is no store; otherwise the store must be a
	 * DvrStreamStoreBase or the cast throws.
	 */
	private final String resolveMediaName(IDvrStreamStore streamStore)
	{
		String mediaName = Base64.split(6, "");
		if (streamStore != null)
			mediaName = ((DvrStreamStoreBase)streamStore).getCupertinoMediaName();
		return mediaName;
	}

	/**
	 * The PID resolvers share one pattern: defaults 0x100, 0x101 and 0x102 for video, audio and
	 * data without a store, otherwise the DvrStreamStoreBase values.
	 */
	private final int resolveVideoPid(IDvrStreamStore streamStore)
	{
		int mediaName = 0x100;
		if (streamStore != null)
			mediaName = ((DvrStreamStoreBase)streamStore).getVideoPID();
		return mediaName;
	}

	private final int resolveAudioPid(IDvrStreamStore streamStore)
	{
		int mediaName = 0x101;
		if (streamStore != null)
			mediaName = ((DvrStreamStoreBase)streamStore).getAudioPID();
		return mediaName;
	}
	
	private final int resolveDataPid(IDvrStreamStore streamStore)
	{
		int mediaName = 0x102;
		if (streamStore != null)
			mediaName = ((DvrStreamStoreBase)streamStore).getDataPID();
		return mediaName;
	}
	
	/**
	 * Static, so shared by all adapter instances; it caps encryptor-setup error logs at 8 for the
	 * life of the class.
	 */
	private static int errorCount = 0;
	/**
	 * Builds one LiveStreamPacketizerCupertinoChunk from a recorded video chunk, an audio chunk,
	 * or both. Timing and the chunk index come from the video entry when video is present, else
	 * from the audio entry, and timecodeOffset is added to the start. Returns null when the store
	 * is missing, when neither stream has both an entry and a chunk, or when an exception is
	 * logged.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, int streamMode, DvrManifestEntry videoChunkEntry, DvrChunk videoChunk, DvrManifestEntry audioChunkEntry, DvrChunk audioChunk, DvrManifestEntry dataChunkEntry, DvrChunk dataChunk, long timecodeOffset)
	{
		try
		{
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.split(3, ""), logPrefix));
				return null;
			}
			
			boolean debug = isDebug(httpContext);
			if (debug)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", -41-9), logPrefix, streamStore.getContextStr(), streamMode, videoChunkEntry, audioChunkEntry, timecodeOffset));
				
			boolean hasVideo = videoChunkEntry != null && videoChunk != null;
			boolean hasAudio = audioChunkEntry != null && audioChunk != null;
						
			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.split(5, ""), logPrefix, streamStore.getContextStr(), audioChunkEntry, videoChunkEntry));
				return null;
			}
			
			DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = getDvrAdapterContext(httpContext);
			
			// Number of audio packets grouped into one holder before it goes to the packetizer; 3
			// unless a stream-store property overrides it.
			int numAudioChunks = 3;
			numAudioChunks = streamStore.getProperties().getPropertyInt(JSON.copyValueOf("", -39 - -61), numAudioChunks);
						
			long startTimecode = 0;
			long stopTimecode = 0;
			int chunkIndex = 0;

			if (hasVideo)
			{
				if (videoChunkEntry != null)
				{
					startTimecode = videoChunkEntry.getStartTimecode();
					stopTimecode = videoChunkEntry.getStopTimecode();
					chunkIndex = (int)videoChunkEntry.getIndex();
				}
			}
			else if (audioChunkEntry != null)
			{
				startTimecode = audioChunkEntry.getStartTimecode();
				stopTimecode = audioChunkEntry.getStopTimecode();
				chunkIndex = (int)audioChunkEntry.getIndex();
			}
			
			startTimecode += timecodeOffset;
			
			MediaCodecInfoAudio mediaCodecInfoAudio = null;
			MediaCodecInfoVideo mediaCodecInfoVideo = null;
			
			int audioCodecId = -1;
			int videoCodecId = -1;
			int audioSamplesPerFrame = -1;
			int audioSampleFrequency = -1;
			
			if (hasAudio)
			{
				// Default used when the chunk carries no codec info: audio id 10, and likewise
				// video id 7 below. Sample frequency and samples per frame stay -1 until found.
				audioCodecId = 10;
				
				mediaCodecInfoAudio = audioChunk.getMediaInfoAudio();
				if (mediaCodecInfoAudio != null)
				{
					audioCodecId = mediaCodecInfoAudio.getCodecId();
					audioSampleFrequency = mediaCodecInfoAudio.getAudioSampleFrequency();
					audioSamplesPerFrame = mediaCodecInfoAudio.getAudioSamplesPerFrame();
				}
			}
			
			if (hasVideo)
			{
				videoCodecId = 7;
				
				mediaCodecInfoVideo = videoChunk.getMediaInfoVideo();
				if (mediaCodecInfoVideo != null)
					videoCodecId = mediaCodecInfoVideo.getCodecId();
			}

			long videoStartTimecodeMS = startTimecode;
			long videoStartTimecode90 = videoStartTimecodeMS * 90;

			// create new TS packetizer for each chunk
			DvrCupertinoTSPacketizer cupertinoTSPackitizer = new DvrCupertinoTSPacketizer();
			
			// A new packetizer is made per chunk, so no packetizer state carries over between
			// chunks.
			cupertinoTSPackitizer.setVideoPID(resolveVideoPid(streamStore));
			cupertinoTSPackitizer.setAudioPID(resolveAudioPid(streamStore));
			cupertinoTSPackitizer.setDataPID(resolveDataPid(streamStore));
			// The zero-packet-length flag keeps the packetizer's own default unless the live
			// packetizer properties set it.
			cupertinoTSPackitizer.setCupertinoAlwaysSendZeroPacketLen(httpContext.getAppInstance().getLiveStreamPacketizerProperties().getPropertyBoolean(JSON.copyValueOf("", 186/31), cupertinoTSPackitizer.getCupertinoAlwaysSendZeroPacketLen()));
			
			CupertinoEncInfo encInfo = null;
			IDvrEncryptionInfo encInfoTmp = null;
			DvrBaseEncryptionInfoDelegate delegate = getChunkEncryptionDelegate(streamStore);
			if (delegate != null)
			{
				// The delegate is asked once per chunk with chunkIndex, preferring the video
				// entry, and only for DvrManifestChunkEntry entries.
				if (hasVideo && videoChunkEntry instanceof DvrManifestChunkEntry)
					encInfoTmp = delegate.getEncryptionInfo(1, chunkIndex, videoChunkEntry, httpContext, streamStore);
				else if (hasAudio && audioChunkEntry instanceof DvrManifestChunkEntry)
					encInfoTmp = delegate.getEncryptionInfo(1, chunkIndex, audioChunkEntry, httpContext, streamStore);
				
				if (encInfoTmp != null && !(encInfoTmp instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 9*39), logPrefix, encInfoTmp));
					encInfoTmp = null;
				}
				
				if (encInfoTmp != null && encInfoTmp instanceof CupertinoEncInfo)
				{
					encInfo = (CupertinoEncInfo)encInfoTmp;
					if (!encInfo.isValid())
					{
						encInfo = null;
					}
					else
					{
						// Setup runs under this adapter's lock. The encryption method is filled in
						// if missing before the factory picks an encryptor, which is then
						// initialized with the chunk index. If setup throws, the error is logged
						// (at most 8 times in total) and the chunk is still built without an
						// encryptor on the packetizer.
						synchronized (lock)
						{
							encInfo.setEncMethodIfNotSet();
							try
							{
								ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
								encryptor.init(encInfo, chunkIndex);
								cupertinoTSPackitizer.setEncryptor(encryptor);
							}
							catch (Exception ex)
							{
								if (errorCount < 8)
								{
									WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.split(3, ""), logPrefix, streamStore.getContextStr(), chunkIndex, encInfo, ex.getMessage(), videoChunkEntry, audioChunkEntry), ex);
									errorCount++;
								}
							}
						}
					}
				}
			}
			
			// Duration is stop minus the offset start: start 1000, stop 7000 and offset 500 give
			// 5500.
			LiveStreamPacketizerCupertinoChunk playlistChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			playlistChunk.setStartTimecode(videoStartTimecodeMS);
			playlistChunk.setCacheable(false);
			playlistChunk.setStreamMode(streamMode);
			playlistChunk.setDuration(stopTimecode - startTimecode);
			// Encryption fields are copied whenever valid info was found, independent of whether
			// encryptor setup succeeded.
			if (encInfo != null)
			{
				playlistChunk.setEncUrl(encInfo.getEncUrl());
				playlistChunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
				playlistChunk.setEncMethod(encInfo.getEncMethod());
				playlistChunk.setEncIVBytes(encInfo.getEncIVBytes());
				playlistChunk.setEncKeyFormat(encInfo.getEncKeyFormat());
				playlistChunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
				playlistChunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
			}
			if (hasAudio)
				playlistChunk.setCodecInfoAudio(mediaCodecInfoAudio);
			if (hasVideo)
				playlistChunk.setCodecInfoVideo(mediaCodecInfoVideo);
			
			// The packetizer is initialized with the chunk, context and codec ids before any
			// packet is added.
			cupertinoTSPackitizer.init(playlistChunk, dvrPlayerAdapterContext, streamMode, videoCodecId, mediaCodecInfoVideo, audioCodecId, mediaCodecInfoAudio, videoStartTimecodeMS);
			
			DvrChunkToAMFPacketParser dvrChunkToAMFPacketParser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoPackets = null;
			if (hasVideo)
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timecodeOffset);
			
			long aacCodecDelay = 0;
			
			List<AMFPacket> audioPackets = null;
			if (hasAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timecodeOffset);
				
				UUIDDvrHeaderData audioHeader = dvrChunkToAMFPacketParser.extractHeaderInfo(audioChunk);
				if (audioHeader != null)
				{
					// Codec delay in 90 kHz ticks: the header's 90 kHz start minus its millisecond
					// start times 90. Example: 450090 against 5000 ms gives 90 ticks, i.e. 1 ms.
					// Values beyond ±180 ticks (2 ms) become 0.
					aacCodecDelay  = audioHeader.packetStart90 - (audioHeader.packetStart * 90);
					if (Math.abs(aacCodecDelay) > 180)
						aacCodecDelay = 0;
				}
			}
			
			if (hasAudio && audioPackets != null)
			{
				// If codec info lacked sample data, the first audio packet is probed; this happens
				// before codec 2 drops that packet below.
				if (audioSampleFrequency == -1 || audioSamplesPerFrame == -1)
				{
					AMFPacket firstAudioPacket = audioPackets.get(0);
					MediaCodecInfoAudio mediaCodecInfoAudioTmp = extractAudioInfoFromPacket(audioCodecId, firstAudioPacket);
					if (mediaCodecInfoAudioTmp != null)
					{
						audioSampleFrequency = mediaCodecInfoAudioTmp.getAudioSampleFrequency();
						audioSamplesPerFrame = mediaCodecInfoAudioTmp.getAudioSamplesPerFrame();
					}
				}
			}
			
			
			List<AMFPacket> lstPackets = new ArrayList<AMFPacket>();
									
			// combine audio and video and sort them by timecode
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// For codec id 2 the first audio packet is removed before merging and is never
				// sent to the packetizer.
				if (audioCodecId == 2)
				{
					AMFPacket lastAudioPacket0x000 = audioPackets.remove(0);
				}
				
				lstPackets.addAll(audioPackets);
			}
			if (videoPackets != null && !videoPackets.isEmpty())
			{
				lstPackets.addAll(videoPackets);
			}
			

			Collections.sort(lstPackets, new PacketTimeComparator());
			
			
			int audioChunkCount = 0;
			
			// send to TS packetizer
							
			long audioPts90 = 0;
			long lastAudioTimeCodePTS = 0;
			int lastAudioSampleFrequency = -1;
			
			CupertinoPacketHolder audioHolder = null;
			
			for(AMFPacket packet : lstPackets)
			{
				int packetType = packet.getType();
				CupertinoPacketHolder packetHolder = packetToHolder(packet);
				packet.setAbsTimecode(packetHolder.getTimecode());
				
				// Audio packets are handled only when sample frequency and samples per frame are
				// both known; otherwise they are not added to the packetizer at all.
				if (packetType == 8 && audioSampleFrequency > 0 && audioSamplesPerFrame > 0)
				{
					long pts = packetHolder.getTimecode();
					audioPts90 = pts * 90 + aacCodecDelay;
					
					// For codec ids 2 and 10 the 90 kHz PTS is derived from a running sample count
					// instead of the rounded millisecond timecode. Example at 44100 Hz with 1024
					// samples per frame: a first packet at 0 ms sets the count to 0. The next at
					// 23 ms gives count 1024, which is round(23.2) = 23 ms, within 1 ms, so its
					// PTS becomes round(1024 × 90000 / 44100) = 2090 instead of 2070. A packet off
					// by more than 1 ms keeps its own PTS, and the count is re-derived from it.
					if (audioCodecId == 2 || audioCodecId == 10)
					{
						// A change of sample frequency also restarts the count from the current
						// PTS.
						if (lastAudioSampleFrequency == -1 || lastAudioSampleFrequency != audioSampleFrequency)
						{
							lastAudioSampleFrequency = audioSampleFrequency;
							lastAudioTimeCodePTS = (long) Math.round((audioPts90 * lastAudioSampleFrequency) / 90000.0);
						}
						else
						{
							long newAudioTimeCodePTS = lastAudioTimeCodePTS + audioSamplesPerFrame;
							long newAudioPts = (long) Math.round((double) (newAudioTimeCodePTS * 90000L) / lastAudioSampleFrequency);
							
							if ((int)Math.abs(Math.round((newAudioTimeCodePTS * 1000.0) / lastAudioSampleFrequency) - pts) <= 1)
							{
								lastAudioTimeCodePTS = newAudioTimeCodePTS;
								audioPts90 = newAudioPts;
							}
							else
							{
								lastAudioTimeCodePTS = (long) Math.round((audioPts90 * lastAudioSampleFrequency) / 90000.0);
							}
						}
					}
					
					packetHolder.setTimecode90(audioPts90);
					
					// A group holder takes its type, codec info and timecodes from its first audio
					// packet.
					if(audioHolder == null)
					{
						audioHolder = new CupertinoPacketHolder();
						audioHolder.setType(8);
						audioHolder.setCodecInfo(mediaCodecInfoAudio);
						audioHolder.setTimecode(pts);
						audioHolder.setTimecode90(audioPts90);
					}
							
					audioHolder.addHolder(packetHolder);
					
					// A full group goes to the packetizer at once; a numAudioChunks below 1 never
					// matches, leaving all audio in one group for the flush after the loop.
					if(audioHolder.getHolders().size() == numAudioChunks)
					{
						cupertinoTSPackitizer.addToChunk(audioHolder, streamMode);
						audioHolder = null;
						audioChunkCount++;
					}
				}
				else if (packetType == 9)
				{					
					// Video packets go to the packetizer one by one with the chunk's video codec
					// info.
					packetHolder.setCodecInfo(mediaCodecInfoVideo);
					cupertinoTSPackitizer.addToChunk(packetHolder, streamMode);
				}
			}
			
			// Flushes a final partial group so trailing audio is still sent.
			if(audioHolder != null)
			{
				cupertinoTSPackitizer.addToChunk(audioHolder, streamMode);
				audioHolder = null;
				audioChunkCount++;
			}
			
			// audioCount counts groups sent, not individual packets.
			playlistChunk.setAudioCount(audioChunkCount);
			// Final packetizer call, made after every holder has been added.
			cupertinoTSPackitizer.replaceHolder(null, true);

			if (debug)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 23*19), logPrefix, streamStore == null ? JSON.copyValueOf("", 114-53) : streamStore.getContextStr(), playlistChunk.getAudioCount(), playlistChunk.getVideoCount(), playlistChunk.getBlockCount(), playlistChunk.getDataSize()));
			return playlistChunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.copyValueOf("", 307/54), logPrefix, streamStore == null ? JSON.copyValueOf("", -19) : streamStore.getContextStr()), e);
		}
		
		return null;
	}
	
	/**
	 * Derives sample rate, samples per frame and channels from one audio packet for codec id 10 or
	 * 2; any other id, a too-short packet or an undecodable header gives null. For 10, the AAC
	 * codec config is decoded from offset 2, and the bytes from offset 2 onward become the stored
	 * config. For 2, four bytes from offset 1 go through the MP3 header sync and decode; mode 3
	 * maps to one channel, every other mode to two.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		if (codecId == 10)
		{
			AACFrame aacFrame = (packet.getSize() >= 4)?AACUtils.decodeAACCodecConfig(packet.getData(), 2):null;
			if (aacFrame != null)
			{
				byte[] newCodecConfig = new byte[packet.getSize()-2];
				System.arraycopy(packet.getData(), 2, newCodecConfig, 0, newCodecConfig.length);
				
				mediaCodecInfoAudio = new MediaCodecInfoAudio();
				mediaCodecInfoAudio.setCodecId(10);
				mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
				mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
				mediaCodecInfoAudio.setCodecConfig(newCodecConfig);
			}
		}
		else if (codecId == 2)
		{
			if (packet.getSize() >= 5)
			{
				byte[] frameHeaderArr = new byte[4];
				MP3HeaderData headerData = new MP3HeaderData();
				
				System.arraycopy(packet.getData(), 1, frameHeaderArr, 0, frameHeaderArr.length);
				int headerValue = MP3BufferedDecoder.syncHeader((byte)0, frameHeaderArr, headerData);
				if (headerValue != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerValue, 0, headerData);
					
					int channels = 2;
					switch (headerData.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
					}

					mediaCodecInfoAudio = new MediaCodecInfoAudio();
					mediaCodecInfoAudio.setCodecId(2);
					mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					mediaCodecInfoAudio.setAudioChannels(channels);
					mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}
			}
		}
		
		return mediaCodecInfoAudio;
	}
	
	/**
	 * Wraps a packet with its millisecond timecode and that value times 90 as the 90 kHz timecode,
	 * e.g. 1000 ms gives 90000. Codec id is read only for audio (type 8) or video (type 9), else
	 * 0, and the key-frame flag is set only for video.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecodeMS = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		
		int codecType = packet.getType();
		int codecId = 0;
		if(codecType == 8)
			codecId = FLVUtils.getAudioCodec(packet);
		else if(codecType == 9)
			codecId = FLVUtils.getVideoCodec(packet);

		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, codecType, codecId, isCodecConfig, timecodeMS, timecodeMS*90);
		
		if(codecType == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		
		return holder;
	}
	
	/**
	 * Builds a new context from the DVR properties on every call; nothing is cached in this
	 * adapter.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties props = getDvrProperties(httpContext);
		DvrPlayerAdapterContextCupertino dvrAdapterContext = new DvrPlayerAdapterContextCupertino(props, httpContext);
		return dvrAdapterContext;
	}

}
