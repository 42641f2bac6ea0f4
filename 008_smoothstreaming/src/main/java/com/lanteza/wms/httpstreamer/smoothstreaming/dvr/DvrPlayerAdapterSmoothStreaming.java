/*
 * Builds Smooth Streaming client manifests and media fragments from DVR stream stores.
 * getAbsolutePlaylist serves one store and getMultibitratePlaylist serves one store per bitrate.
 * Both turn manifest entries into shifted entries through the base adapter, convert millisecond
 * times to 100-nanosecond units, and assemble the stream index, quality level, chunk timeline and
 * optional PlayReady protection header text. The fragment methods fetch a stored chunk by aligned
 * playlist index or by time, PlayReady-encrypt its packets when its entry carries a key, and
 * rewrite its atom tree to carry a read-ahead list of following chunks, or drop the payload when
 * stripBytes is set. timeToPlaylistIndex maps a time back to a playlist index through the
 * alignment object.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	/**
	 * Class passed to WMSLoggerFactory.getLogger for every log call in this adapter.
	 */
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix object passed as the first format argument of every log message in this class; built
	 * once from Base64.split.
	 */
	private static final Object logPrefix = Base64.split(1347 / 207, "");
	/**
	 * Passed as the last argument to PlayReadyUtils.encryptVideo for every video packet that the
	 * fragment methods encrypt; being protected, a subclass can set a different value.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;

	// tolerance used when looking up a chunk near a given time
	private long nearTimeTolerance = 50L;

	/**
	 * Monitor the fragment methods hold while creating the PlayReadyEncryptor and while encrypting
	 * packets; each of those methods assigns a new Object to this field just before it locks.
	 */
	private Object encryptorLock = new Object();

	/**
	 * The result is decided by precedence: the base adapter's value is the default, the HTTP
	 * context property replaces it if set, and the application instance's DVR property replaces
	 * that in turn; with a null context the base value is returned unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
	{
		boolean debug = super.isDebug(httpContext);

		if (httpContext != null)
		{
			// get debug flag from properties
			debug = httpContext.getProperties().getPropertyBoolean(Base64.split(127 + 5, ""), debug);
			if (httpContext.getAppInstance() != null)
				debug = httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.copyValueOf("", 946 / 220), debug);
		}
		return debug;
	}

	/**
	 * Builds the single-bitrate manifest for one store as bytes. It converts the request to the
	 * store's time scale, requires video, turns the video entries into shifted entries, and writes
	 * a live or DVR header. It then writes the video index, the audio index when the store has
	 * audio, and the protection header. Returns null for a null store, a store without video, no
	 * video entries, no shifted entries or any exception.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, DvrPlaylistRequest dvrRequest)
	{
		// Checked before isDebug and context creation, so a null store returns without reading the
		// HTTP context.
		if (store == null)
			return null;

		boolean debug = isDebug(httpContext);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(43 * 55, ""), logPrefix, dvrRequest, store.getContextStr()));

		// Snapshot of the DVR properties (versions, seek and pause flags, duration options, codec
		// id), read once and used by all the builder methods for this request.
		DvrPlayerAdapterContextSmooth context = createSmoothContext(httpContext);

		try
		{
			// handle time in dvr request: must be convert to dvr time scale
			long playlistTimeStart = 0;
			boolean isLiveRequest = true;

			if (dvrRequest != null)
			{
				// Only the converted playlist start is used, for the codec lookup; getEntries and
				// dvrEntriesToShiftedEntries still receive the original dvrRequest. If the
				// conversion returns null, the start stays 0.
				DvrPlaylistRequest dvrStoreRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, dvrRequest);

				if (dvrStoreRequest != null)
					playlistTimeStart = dvrStoreRequest.getPlaylistStart();
				// A null request counts as a live request, so a live store then gets the live
				// header.
				isLiveRequest = dvrRequest.isLiveRequest();
			}

			// The live header is used only when the request is live and the store is still live; a
			// store that is no longer live always gets the DVR header with a duration.
			boolean includeDvr = isLiveRequest && store.isLive();
			// Written in the live header as minDvrChunks - 1; for example, 3 available chunks
			// writes 2.
			int minDvrChunks = store.getDvrManager().getMinimumAvailableChunks();
			DvrManifestCodecEntry manifestcodecEntry = null;

			StringBuffer sb = new StringBuffer();
			// The first line of the document is written before any validity check, but the buffer
			// is discarded on every early return.
			sb.append(JSON.copyValueOf("", 47 * 53)).append("\n");

			// if the stream has no video fallback
			if (store.hasVideo() == false)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(19 - -21, ""), logPrefix, store));
				return null;
			}

			// query for a video entry to check number of chunks available
			List<DvrManifestEntry> videoManifestEntries = getEntries(9, store, dvrRequest, true);

			// No video entries means no manifest can be built, so null is returned instead of an
			// empty document.
			if (videoManifestEntries == null || videoManifestEntries.isEmpty())
				return null;

			// The codec entry valid at the converted start supplies width, height and codec config
			// to both the video and audio quality levels. It stays null if none is found or if it
			// is not a DvrManifestCodecEntry.
			DvrManifestCodecEntry videoManifestCodecEntry = (DvrManifestCodecEntry)store.getManifest().getCodecEntryForTime(playlistTimeStart);
			if (videoManifestCodecEntry != null && videoManifestCodecEntry instanceof DvrManifestCodecEntry)
				manifestcodecEntry = videoManifestCodecEntry;

			// create shifted entry list based on aligning time range
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, store, videoManifestEntries, dvrRequest, null);

			// handle case of time to index failed
			if (CollectionUtils.isEmpty(shiftedEntries))
			{
				// Extra diagnostics are logged only when the context enables them; the request
				// still fails with null.
				if (isMbrDebugOnEmptyShiftedEntries(httpContext))
					logDetailsWhenShiftingFails(store, videoManifestEntries, dvrRequest, null);

				return null;
			}

			// calc duration
			long duration = calculateDuration(shiftedEntries);

			// determine the max snapshot window time
			int dvrWindowLengthSec = store.getDvrStorageWindowSeconds();
			// A storage window of zero or less yields 0, which the live header then writes as the
			// window length.
			long windowDurationMS = determineDvrWindowDuration(dvrWindowLengthSec);

			// convert ms to 100 ns for smooth value
			long durationHns = duration * 10000;
			// Smooth timing uses 100 ns units, so 1 ms equals 10,000 units. A 60,000 ms duration
			// becomes 600,000,000, which the timescale of 10,000,000 below reads as 60 seconds.
			long windowDurationHns = windowDurationMS * 10000;

			// calculate timescale
			long timeScaleHns = 10000000L;

			// Filled from the context flags in the branch below; the live and DVR cases choose
			// between different true and false values.
			String canSeek = "";
			String canPause = "";

			// live edge requests and dvr requests use different attributes
			if (includeDvr)
			{
				// Live header arguments are the versions, the timescale and the live seek and
				// pause values; the next line adds the look-ahead count and the window length in
				// 100 ns units.
				canSeek = context.liveCanSeek ? JSON.copyValueOf("", 13 * 21) : Base64.split(49 * 13, "");
				canPause = context.liveCanPause ? JSON.copyValueOf("", -16 - -44) : JSON.copyValueOf("", 61 * 57);

				// build the header
				sb.append(String.format(Base64.split(29 + 32, ""), context.majorVersion, context.minorVersion, timeScaleHns, canSeek, canPause));
				// The window comes from the storage window seconds, not from the entries actually
				// present, so a 3,600 s window writes 36,000,000,000 however much has been
				// recorded.
				sb.append(String.format(Base64.split(-18 - -32, ""), (minDvrChunks - 1), windowDurationHns));
			}
			else
			{
				// The DVR header uses the separate dvrCanSeek and dvrCanPause flags and reports
				// the summed chunk duration instead of a window.
				canSeek = context.dvrCanSeek ? Base64.split(315 / 61, "") : JSON.copyValueOf("", 29 * 51);
				canPause = context.dvrCanPause ? JSON.copyValueOf("", 47 * 19) : JSON.copyValueOf("", -32 - -52);

				// build the header
				sb.append(String.format(JSON.copyValueOf("", 817 / 146), context.majorVersion, context.minorVersion, timeScaleHns, canSeek, canPause));
				// When includeDuration is off, the duration attribute is written as 0.
				sb.append(String.format(JSON.copyValueOf("", 28 - 55), context.includeDuration ? durationHns : 0L));
			}
			sb.append("\n");

			// get average bitrate for video from the manifest
			int bitrate = calcBitrate(videoManifestEntries);
			// A non-positive average from calcBitrate is replaced by a fixed 400000, so the
			// quality level never advertises zero.
			if (bitrate <= 0)
				bitrate = 400000;

			// The video index is written with a single quality level (index 0) and no alignment
			// entry.
			sb.append(buildVideoStreamIndex(store, context, shiftedEntries, manifestcodecEntry, bitrate, null));

			if (store.hasAudio())
			{
				// Audio uses its own entries and shifted list, so its chunk timeline can differ
				// from the video timeline.
				List<DvrManifestEntry> audioManifestEntries = getEntries(8, store, dvrRequest, true);

				// create shifted entry list based on aligning time range
				shiftedEntries = dvrEntriesToShiftedEntries(httpContext, store, audioManifestEntries, dvrRequest, null);

				// get average bitrate for audio from the manifest
				bitrate = calcBitrate(audioManifestEntries);
				// Same fallback as for video, with a fixed 12500 for audio.
				if (bitrate <= 0)
					bitrate = 12500;

				sb.append(buildAudioStreamIndex(store, context, shiftedEntries, manifestcodecEntry, bitrate, null));
			}

			// add protection header to the manifest
			String protectionHeader = buildProtectionHeader(httpContext, store, shiftedEntries);
			// shiftedEntries was reassigned to the audio list when the store has audio. In that
			// case the protection header's first entry comes from audio; otherwise it comes from
			// video.
			if (StringUtils.isEmpty(protectionHeader) == false)
				sb.append(protectionHeader);

			// close the main header
			sb.append(JSON.copyValueOf("", 43 * 9));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 59 * 37), logPrefix, store.getContextStr(), sb.toString()));

			// String.getBytes() without an argument encodes with the platform default charset.
			return sb.toString().getBytes();
		}
		catch (Exception e)
		{
			// Any exception while building is logged with the store context and turns into a null
			// result.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 10 - -53), logPrefix, store.getContextStr()), e);
		}
		return null;
	}

	/**
	 * Shared by all instances and by both the protection header and fragment encryption paths;
	 * once it reaches 8, further errors on those paths are no longer logged.
	 */
	private static int errorLogCount = 0;

	/**
	 * Returns the protection header text for the first shifted entry. It returns an empty string
	 * when the store has no encryption delegate, the list is empty, the delegate returns nothing,
	 * the info is not PlayReadyKeyInfo or building fails. Only the first entry's key is consulted,
	 * so the whole manifest advertises one key.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer sb = new StringBuffer();

		DvrBaseEncryptionInfoDelegate chunkEncryptDelegate = getChunkEncryptionDelegate(store);

		// only build protection header if there is an encryption delegate and shifted entries
		if (chunkEncryptDelegate != null && !shiftedEntries.isEmpty())
		{
			DvrManifestEntry firstEntry = shiftedEntries.get(0).entry;

			// The first shifted entry's manifest entry and index tell the delegate which
			// encryption info to return.
			long index = firstEntry.getIndex();

			// ask delegate for encryption info object for this index
			IDvrEncryptionInfo encryptionInfo = chunkEncryptDelegate.getEncryptionInfo(2, (int)index, firstEntry, httpContext, store);
			if (encryptionInfo != null)
			{
				// only handle playready keyinfo object
				if (encryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)encryptionInfo;

					String encodedProtectionHeader = "";
					try
					{
						byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(10 * 1024);
						// A null byte array leaves the encoded header empty, but the wrapping
						// elements are still appended around it.
						if(protectionHeaderBytes!=null)
							encodedProtectionHeader = Base64.encodeBytes(protectionHeaderBytes, 8);

						sb.append(JSON.copyValueOf("", 63 * 5));
						sb.append(Base64.split(-50 - -39, "")).append(encodedProtectionHeader).append(Base64.split(36 - 45, "")).append("\n");
						sb.append(Base64.split(26 + 87, ""));
					}
					catch (Exception e)
					{
						// Failures are swallowed after logging; the caller receives whatever had
						// been appended before the exception, possibly an empty string.
						if (DvrPlayerAdapterSmoothStreaming.errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(-43 - 32, ""), logPrefix, store.getContextStr(), index, encryptionInfo, e.getMessage(), firstEntry), e);
							DvrPlayerAdapterSmoothStreaming.errorLogCount++;
						}
					}
				}
				else
				{
					// Encryption info of any other type is reported and produces no protection
					// header.
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 715 / 153), logPrefix, encryptionInfo));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Converts seconds to milliseconds; for example, 120 becomes 120,000, and zero or negative
	 * input gives 0.
	 */
	protected long determineDvrWindowDuration(int durationSeconds)
	{
		long duration = 0;
		if (durationSeconds > 0)
		{
			duration = durationSeconds * 1000;
		}
		return duration;
	}

	/**
	 * Builds the multi-bitrate manifest from one DVR store per bitrate key of mp. Stores are
	 * looked up through the stream manager and version for each entry's stream name. One audio
	 * store feeds the audio index, and each video store with entries contributes a quality level.
	 * The first such store also supplies the stream header, protection header, duration, window
	 * and the single shared chunk timeline. Returns an empty string on any exception.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpContext, Map<String, String> headers, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String filePath, boolean appendMbrData, SmoothStreamingLivePlaylist mp, DvrPlaylistRequest dvrRequest, IDvrMbrPlaylistAlignment alignmentObj)
	{
		try
		{
			StringBuffer sb2 = new StringBuffer();
			boolean debug = isDebug(httpContext);

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(43 + 76, ""), logPrefix, dvrRequest, appInstance.getName(), dvrSessionInfo, filePath));

			// get dvr context string
			String dvrContextStr = dvrSessionInfo.getDvrManagerId();

			// create time conversion medata placeholders
			int minDvrChunks = -1;

			DvrPlayerAdapterContextSmooth context = createSmoothContext(httpContext);

			// stream name used as base for the audio index
			String audioStreamName = null;

			// default audio bitrate
			int audioBitrate = 12500;

			// The audio stream the playlist asks for; if no bitrate entry has this stream name,
			// the first entry with a name is used instead.
			String requestedAudioStreamName = mp.getAudioStreamName();

			// find a rendition to fall back on for the audio index
			String backupStreamName = null;

			IDvrStreamStore audioStore = null;
			// Bitrate keys are parsed as integers, so a non-numeric key throws and the whole
			// method returns an empty string.
			for (String key : mp.getBitrates())
			{
				int bitrate = Integer.parseInt(key);
				SmoothStreamingLivePlaylistEntry entry = mp.get(key);
				String streamName = entry.getStreamName();

				if (streamName == null)
					continue;

				// The first named entry becomes the fallback, and its bitrate key becomes the
				// default audio bitrate in place of 12500.
				if (backupStreamName == null)
				{
					backupStreamName = streamName;
					audioBitrate = bitrate;
				}

				if (streamName.equals(requestedAudioStreamName))
					audioStreamName = streamName;
			}

			// if no audio stream found use first entry
			if (audioStreamName == null)
			{
				audioStreamName = backupStreamName;
			}

			// get the dvr store associated with this entry
			IDvrStreamManager audioStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrContextStr, audioStreamName, true);
			// A missing stream manager only logs; audioStore stays null and may be filled from the
			// first store with audio in the next loop.
			if (audioStreamManager == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(9 - 47, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), audioStreamName));
			}
			else
			{
				// determine the stream version for the stream manager
				String version = determineStreamVersion(audioStreamManager, audioStreamName);

				// get the stream store for the requested stream name/version
				audioStore = audioStreamManager.getStreamStore(version);
				// Same fallback when the determined version has no store.
				if (audioStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 23 - -42), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), audioStreamName, version));
				}
			}

			// track stores based on bitrate
			Map<String, IDvrStreamStore> dvrBitrateManagerMap = new HashMap<String, IDvrStreamStore>();
			// Both the store loop and the video loop walk this list in the same order, so quality
			// level numbers follow the playlist's bitrate order.
			List<String> bitrates = mp.getBitrates();

			// Ends true only if every store found is live and, when a request is given, the
			// request is live too.
			boolean isLive = true;

			for (String key : bitrates)
			{
				SmoothStreamingLivePlaylistEntry entry = mp.get(key);
				IDvrStreamStore store = null;

				String streamName = entry.getStreamName();

				IDvrStreamManager storeManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrContextStr, streamName, true);
				if (storeManager == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 55 * 61), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName));
					// Keys without a stream manager or store are left out of the map; the video
					// loop later logs and skips them.
					continue;
				}

				String version = determineStreamVersion(storeManager, streamName);

				store = storeManager.getStreamStore(version);
				if (store == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(-44 - -61, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName, version));
					continue;
				}

				dvrBitrateManagerMap.put(key, store);

				if (!store.isLive())
					isLive = false;

				// Fallback when the chosen audio stream had no store: the first mapped store that
				// has audio, in bitrate order.
				if (audioStore == null && store.hasAudio())
					audioStore = store;
			}

			if (dvrRequest != null)
				isLive = isLive && dvrRequest.isLiveRequest();

			// Ticks per second for the 100 ns units used by every time value below.
			long timeScaleHns = 10 * 1000 * 1000;
			long windowDurationMS = 0;
			long durationMS = 0;

			String audioStreamIndexString = "";

			// hasAudio is checked again because the audio store may come from the named audio
			// stream, which was not checked for audio.
			if (audioStore != null && audioStore.hasAudio())
			{
				IDvrManifest manifest = audioStore.getManifest();

				// handle dvr request given the timescale for this stream
				DvrPlaylistRequest dvrStoreRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrRequest);

				// get the manifest entries starting for the request play start
				List<DvrManifestEntry> audioContentManifestEntries = null;
				DvrManifestCodecEntry manifestcodecEntry = null;

				// The codec entry at the audio store's converted start supplies the sample rate,
				// channels and codec config for the audio quality level.
				DvrManifestCodecEntry audioManifestCodecEntry = (DvrManifestCodecEntry)manifest.getCodecEntryForTime(dvrStoreRequest.getPlaylistStart());
				if (audioManifestCodecEntry != null && audioManifestCodecEntry instanceof DvrManifestCodecEntry)
					manifestcodecEntry = audioManifestCodecEntry;

				// The first store examined, audio or video, decides the look-ahead count written
				// to the live header.
				if (minDvrChunks == -1)
				{
					// if the stream is available by query the dvr manager
					minDvrChunks = audioStore.getDvrManager().getMinimumAvailableChunks();
				}

				// get a list of manifest entries for the audio stream
				audioContentManifestEntries = getEntries(8, audioStore, dvrStoreRequest, false);

				// Audio entries were fetched with the converted request, while
				// dvrEntriesToShiftedEntries below receives the original request together with the
				// alignment object.
				if (audioContentManifestEntries != null && !audioContentManifestEntries.isEmpty())
				{
					// if not appending dvr calc the audio bitrate
					if (!appendMbrData)
					{
						// calc average rendition rate across all available renditions
						if (mp.getEntryBitrateAudio() > 0)
						{
							// Without appendMbrData, the playlist's per-entry audio rate is used
							// first, then its metadata audio bitrate string; if neither is set,
							// the default from the first loop stays.
							audioBitrate = mp.getEntryBitrateAudio();
						}
						// average across content return rate from metadata
						else if (mp.getAudioBitrate() != null)
						{
							audioBitrate = Integer.parseInt(mp.getAudioBitrate());
						}
					}

					// get the aligned entry for the given audio store stream name
					// NOTE this call could return null because no alignment exists
					DvrPlaylistAlignmentEntry audioAlignmentEntry = null;
					if (alignmentObj != null)
						audioAlignmentEntry = alignmentObj.get(audioStore.getStreamName());

					// create shifted entry list based on aligning time range
					List<DvrMbrShiftedEntry> audioShiftedEntryDetails = dvrEntriesToShiftedEntries(httpContext, audioStore, audioContentManifestEntries, dvrRequest, alignmentObj);

					// An empty shifted list is only logged here; buildAudioStreamIndex then
					// returns an empty string for audio.
					if (CollectionUtils.isEmpty(audioShiftedEntryDetails) && isMbrDebugOnEmptyShiftedEntries(httpContext))
						logDetailsWhenShiftingFails(audioStore, audioContentManifestEntries, dvrRequest, alignmentObj);

					// get average bitrate for audio from the manifest
					int optimalAudioBitrate = audioBitrate;

					// With appendMbrData the average computed from the entries is preferred and
					// replaced by the default when it is not positive. For example, an average of
					// 0 with a first bitrate key of 64000 writes 64000.
					if (appendMbrData)
					{
						optimalAudioBitrate = calcBitrate(audioContentManifestEntries);
						if (optimalAudioBitrate <= 0)
							optimalAudioBitrate = audioBitrate;
					}

					// build audio stream index
					audioStreamIndexString = buildAudioStreamIndex(audioStore, context, audioShiftedEntryDetails, manifestcodecEntry, optimalAudioBitrate, audioAlignmentEntry);
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(27 * 37, ""), logPrefix, audioStore.getContextStr()));
				}
			}

			String protectionHeader = "";
			StringBuffer videoStreamIndexStringBuilder = new StringBuffer();
			String videoChunkTimeline = "";

			// Set after the first store with entries, so only that store's entries define the
			// shared header, duration, window and chunk timeline; later stores add only quality
			// levels.
			boolean processedHeader = false;
			// -1 marks that no first chunk index has been taken yet.
			long firstVideoChunkIndex = -1;

			// Counts the stores that produced a quality level, giving them indexes 0, 1, 2 and so
			// on; stores with no entries don't use up an index.
			int storeCount = 0;
			// iterate over bitrate store map to build the video playlists
			for (String key : bitrates)
			{
				// determine actual bitrate from key
				int bitrate = Integer.parseInt(key);

				// scan through the stream stores
				IDvrStreamStore store = dvrBitrateManagerMap.get(key);

				// if the store was not found, error and log
				if (store == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 86 + 101), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), key));
					continue;
				}

				if (minDvrChunks == -1)
				{
					// if the stream is available by query the dvr manager
					minDvrChunks = store.getDvrManager().getMinimumAvailableChunks();
				}

				IDvrManifest manifest = store.getManifest();

				// handle dvr request given the timescale for this stream
				DvrPlaylistRequest dvrStoreRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrRequest);

				// get the manifest entries starting for the request play start
				List<DvrManifestEntry> videoContentManifestEntries = getEntries(9, store, dvrStoreRequest, false);
				DvrManifestCodecEntry videoManifestCodecEntry = (DvrManifestCodecEntry)manifest.getCodecEntryForTime(dvrStoreRequest.getPlaylistStart());

				DvrManifestCodecEntry manifestcodecEntry = null;
				if (videoManifestCodecEntry != null && videoManifestCodecEntry instanceof DvrManifestCodecEntry)
					manifestcodecEntry = videoManifestCodecEntry;

				// scan through returned entries
				if (videoContentManifestEntries.size() > 0)
				{
					// NOTE this call could return null because no alignment exists
					DvrPlaylistAlignmentEntry videoAlignmentEntry = null;
					if (alignmentObj != null)
						videoAlignmentEntry = alignmentObj.get(store.getStreamName());

					// create shifted entry list based on aligning time range
					List<DvrMbrShiftedEntry> lstShiftedEntryDetails = dvrEntriesToShiftedEntries(httpContext, store, videoContentManifestEntries, dvrRequest, alignmentObj);

					// Taken only once, from the first store whose shifted list is not empty, and
					// written to the session info.
					if (firstVideoChunkIndex == -1 && !CollectionUtils.isEmpty(lstShiftedEntryDetails))
					{
						firstVideoChunkIndex = getFirstChunkIndex(lstShiftedEntryDetails);
						dvrSessionInfo.setFirstChunkIndex(firstVideoChunkIndex);
					}

					// if the header has not been written process using first store details
					if (!processedHeader)
					{
						// add protection header to the manifest
						protectionHeader = buildProtectionHeader(httpContext, store, lstShiftedEntryDetails);

						// The quality level count passed to the header is
						// dvrBitrateManagerMap.size(), the number of mapped stores.
						videoStreamIndexStringBuilder.append(buildVideoStreamHeader(store, dvrBitrateManagerMap.size(), lstShiftedEntryDetails, manifestcodecEntry));
						videoStreamIndexStringBuilder.append("\n");

						// calc duration
						durationMS = calculateDuration(lstShiftedEntryDetails);

						// determine the max snapshot window time
						int dvrWindowLengthSec = store.getDvrStorageWindowSeconds();
						windowDurationMS = determineDvrWindowDuration(dvrWindowLengthSec);

						// calculate the video chunk timeline string
						videoChunkTimeline = buildChunkTimeline(context, lstShiftedEntryDetails);

						processedHeader = true;
					}

					// get average bitrate for this bitrate from the manifest
					String videoStreamQualityLevelString = buildVideoQualityLevel(context, storeCount, lstShiftedEntryDetails, manifestcodecEntry, bitrate);

					// attach quality level header
					videoStreamIndexStringBuilder.append(videoStreamQualityLevelString);
					videoStreamIndexStringBuilder.append("\n");

					storeCount++;
				}
			}

			// attach chunk timeline string
			if (!StringUtils.isEmpty(videoChunkTimeline))
			{
				// The first store's timeline is written once after all quality levels and is
				// followed by the closing element of the video stream index; if no store had
				// entries, nothing is appended.
				videoStreamIndexStringBuilder.append(videoChunkTimeline);
				videoStreamIndexStringBuilder.append(Base64.split(-1 - 36, ""));
				videoStreamIndexStringBuilder.append("\n");
			}

			// convert ms to 100 ns for smooth value
			long durationHns = durationMS * 10000;
			// Converted as in getAbsolutePlaylist; both values stay 0 when no video store had
			// entries.
			long windowDurationHns = windowDurationMS * 10000;

			String canSeek = "";
			String canPause = "";

			// live edge requests and dvr requests use different attributes
			if (isLive)
			{
				// This branch depends on the combined isLive (all stores live and a live request),
				// not on a single store's state.
				canSeek = context.liveCanSeek ? JSON.copyValueOf("", 35 * 43) : JSON.copyValueOf("", 1323 / 237);
				canPause = context.liveCanPause ? JSON.copyValueOf("", -10 - 41) : Base64.split(1 + 22, "");

				// build smooth stream header
				sb2.append(String.format(Base64.split(17 + 101, ""), context.majorVersion, context.minorVersion, timeScaleHns, canSeek, canPause));
				sb2.append(String.format(Base64.split(30 - 39, ""), (minDvrChunks - 1), windowDurationHns));
			}
			else
			{
				canSeek = context.dvrCanSeek ? JSON.copyValueOf("", 13 * 57) : Base64.split(544 / 95, "");
				canPause = context.dvrCanPause ? Base64.split(124 + 114, "") : JSON.copyValueOf("", -58 - 14);

				// build smooth stream header
				sb2.append(String.format(JSON.copyValueOf("", -56 + 63), context.majorVersion, context.minorVersion, timeScaleHns, canSeek, canPause));
				// The DVR header reports the first video store's summed chunk duration, or 0 when
				// includeDuration is off.
				sb2.append(String.format(JSON.copyValueOf("", 67 + 54), context.includeDuration ? durationHns : 0L));
			}
			sb2.append("\n");

			// add index
			sb2.append(audioStreamIndexString);
			// The audio index precedes the video index; the protection header, taken from the
			// first video store, follows both before the closing element.
			sb2.append(videoStreamIndexStringBuilder);

			// add protection header
			if (StringUtils.isEmpty(protectionHeader) == false)
				sb2.append(protectionHeader);

			// close header
			sb2.append(Base64.split(35 - -44, ""));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", -37 - -5), logPrefix, sb2.toString()));

			return sb2.toString();
		}
		catch (Exception e)
		{
			// Errors give an empty string here, whereas getAbsolutePlaylist returns null.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(-22 + 73, ""), logPrefix, filePath), e);
		}
		return "";
	}

	/**
	 * Writes the audio stream index in three steps. First comes a header with the chunk count, one
	 * quality level and a name built around the store's random string. Then come quality level 0
	 * and the chunk timeline, and finally the closing element. An empty shifted list yields an
	 * empty string.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore dvrStore, DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> dvrShiftedEntryItr, DvrManifestCodecEntry manifestCodecEntry, int optimalAudioBitrate, DvrPlaylistAlignmentEntry audioAlignmentEntry)
	{
		StringBuffer sbAudioIndex = new StringBuffer();

		int audioChunkCount = dvrShiftedEntryItr.size();
		String streamRandomString = getStoreRandomString(dvrStore);

		if (audioChunkCount > 0)
		{
			// add audio stream index
			String audioStreamNameString = JSON.copyValueOf("", 237 / 68) + streamRandomString + Base64.split(-56 - 48, "") + JSON.copyValueOf("", 9 * 27);
			// The chunk count written equals the number of shifted entries, matching the number of
			// timeline lines that buildChunkTimeline appends below.
			sbAudioIndex.append(String.format(JSON.copyValueOf("", 1045 / 225), audioChunkCount, 1, audioStreamNameString)).append("\n");

			// add audio quality level
			String audioStreamQualityLevelString = buildAudioQualityLevel(context, 0, dvrShiftedEntryItr, manifestCodecEntry, optimalAudioBitrate);
			sbAudioIndex.append(audioStreamQualityLevelString);
			sbAudioIndex.append("\n");

			// add audio chunk timeline
			String audioChunkTimeline = buildChunkTimeline(context, dvrShiftedEntryItr);
			sbAudioIndex.append(audioChunkTimeline);
			sbAudioIndex.append(JSON.copyValueOf("", 80 + 81)).append("\n");

		}
		return sbAudioIndex.toString();
	}

	/**
	 * Needs a non-empty list; its caller checks CollectionUtils.isEmpty first.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		return shiftedEntries.get(0).index;
	}

	/**
	 * Formats one audio quality level from the codec entry. The codec id picks the FourCC and tag
	 * values; the sample rate, channel count and hex-encoded codec config are written as they are.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth context, int streamIndex, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry, int quality)
	{
		String audioQualityLevel = "";

		// Requires a non-null codec entry whose audio codec is a MediaCodecInfoAudio.
		MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)manifestCodecEntry.getAudioCodec();

		int codecId = audioCodecInfo.getCodecId();
		int sampleFrequency = audioCodecInfo.getAudioSampleFrequency();
		// The raw codec config bytes are hex-encoded into the quality level.
		String audioConfigParts = BufferUtils.encodeHexString(audioCodecInfo.getCodecConfig());

		// Defaults used for every codec id other than 10 and 2.
		String audioFourCC = Base64.split(188 / 61, "");
		String audioTag = Base64.split(9 * 35, "");

		// override the values for codec ids 10 and 2
		if (codecId == 10)
		{
			audioFourCC = JSON.copyValueOf("", 510 / 74);
			audioTag = Base64.split(29 - -16, "");
		}
		else if (codecId == 2)
		{
			audioFourCC = Base64.split(29 + 110, "");
			audioTag = JSON.copyValueOf("", 1364 / 209);
		}

		// yield audio quality level
		audioQualityLevel = String.format(Base64.split(37 * 3, ""), streamIndex, quality, audioFourCC, sampleFrequency, audioCodecInfo.getAudioChannels(), audioTag, audioConfigParts);

		// append proper termination of the tag
		audioQualityLevel = audioQualityLevel + JSON.copyValueOf("", -30 - -43);
		return audioQualityLevel;
	}

	/**
	 * Writes a complete single-quality video stream index for getAbsolutePlaylist. The header
	 * gives the chunk count, a quality level count of 1 and the display size as both the maximum
	 * and the display size. Quality level 0, the chunk timeline and the closing element follow.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore dvrStore, DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> dvrShiftedEntryItr, DvrManifestCodecEntry manifestCodecEntry, int optimalVideoBitrate, DvrPlaylistAlignmentEntry videoAlignmentEntry)
	{
		StringBuffer sbVideoIndex = new StringBuffer();
		int videoChunkCount = dvrShiftedEntryItr.size();

		String streamRandomString = getStoreRandomString(dvrStore);

		if (videoChunkCount > 0)
		{
			// Width and height come from the codec entry at the request start, not from individual
			// chunks.
			MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)manifestCodecEntry.getVideoCodec();
			int maxHeight = videoCodecInfo.getDisplayHeight();
			int maxWidth = videoCodecInfo.getDisplayWidth();
			String videoStreamNameString = Base64.split(33 * 3, "") + streamRandomString + Base64.split(1430 / 228, "") + Base64.split(-63 - 54, "");

			// add video stream index
			sbVideoIndex.append(String.format(JSON.copyValueOf("", 31 * 17), dvrShiftedEntryItr.size(), 1, maxWidth, maxHeight, maxWidth, maxHeight, videoStreamNameString)).append("\n");

			// add video quality level
			String videoStreamQualityLevelString = buildVideoQualityLevel(context, 0, dvrShiftedEntryItr, manifestCodecEntry, optimalVideoBitrate);
			sbVideoIndex.append(videoStreamQualityLevelString);
			sbVideoIndex.append("\n");

			// add video chunk timeline
			String videoChunkTimeline = buildChunkTimeline(context, dvrShiftedEntryItr);
			sbVideoIndex.append(videoChunkTimeline);
			sbVideoIndex.append(JSON.copyValueOf("", -62 - 28)).append("\n");
		}
		return sbVideoIndex.toString();
	}

	/**
	 * Header-only variant for the multi-bitrate manifest: the caller appends the quality levels,
	 * the timeline and the closing element. Returns an empty string for an empty list.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore dvrStore, int maxStoreCount, List<DvrMbrShiftedEntry> dvrShiftedEntryItr, DvrManifestCodecEntry manifestCodecEntry)
	{
		// track video maximum height and width for positioning client playback window
		String videoStreamIndexHeader = "";

		int videoChunkCount = dvrShiftedEntryItr.size();

		String streamRandomString = getStoreRandomString(dvrStore);

		if (videoChunkCount > 0)
		{
			MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)manifestCodecEntry.getVideoCodec();
			int maxHeight = videoCodecInfo.getDisplayHeight();
			int maxWidth = videoCodecInfo.getDisplayWidth();
			String videoStreamNameString = JSON.copyValueOf("", 354 / 99) + streamRandomString + JSON.copyValueOf("", 25 - 26);

			// add video stream index
			videoStreamIndexHeader = String.format(JSON.copyValueOf("", 8 + 36), videoChunkCount, maxStoreCount, maxWidth, maxHeight, maxWidth, maxHeight, videoStreamNameString);
		}
		return videoStreamIndexHeader;
	}

	/**
	 * Formats one video quality level; the FourCC argument is the context's h264CodecId. Codec
	 * private data is written only when the AVCC config can be split into parts; otherwise that
	 * argument is an empty string.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth context, int qualityLevel, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry, int optimalVideoBitrate)
	{
		String videoStreamQualityLevelString = "";
		if(CollectionUtils.isEmpty(shiftedEntries))
			return videoStreamQualityLevelString;
		
		if (shiftedEntries.size() > 0)
		{
			MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)manifestCodecEntry.getVideoCodec();
			int maxHeight = videoCodecInfo.getDisplayHeight();
			int maxWidth = videoCodecInfo.getDisplayWidth();

			byte[] videoCodecConfig = videoCodecInfo.getCodecConfig();

			String codecPrivateData = "";

			// Parses the whole codec config array; a null result means no private data is written.
			H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
			if (h264ConfigParts != null)
			{
				// The split parts are re-encoded by configPartsToSmoothPrivateData, then
				// hex-encoded into the attribute value.
				byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264ConfigParts);
				codecPrivateData = JSON.copyValueOf("", 261 / 77) + BufferUtils.encodeHexString(privateData) + "";
			}

			// add video quality level
			String h264CodecId = context.h264CodecId;

			videoStreamQualityLevelString = String.format(Base64.split(1344 / 225, ""), qualityLevel, optimalVideoBitrate, h264CodecId, maxWidth, maxHeight, codecPrivateData);

			// append proper termination of the tag
			videoStreamQualityLevelString = videoStreamQualityLevelString + JSON.copyValueOf("", -36 - 32);
		}
		return videoStreamQualityLevelString;
	}

	/**
	 * Writes one line per shifted entry, giving its start in 100 ns units. Durations are written
	 * for every entry only when includeAllChunkDurations is set, otherwise just for the last
	 * entry.
	 */
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < shiftedEntries.size(); i++)
		{
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);

			String durationStr = "";

			// add the duration for every chunk if configured, else only for the last chunk
			if (context.includeAllChunkDurations || i + 1 == shiftedEntries.size())
			{
				// For an entry with start 4000 and stop 6000, duration_ms is 2000 and the written
				// duration is 20,000,000.
				long duration_ms = shiftedEntry.stop - shiftedEntry.start;
				long duration = duration_ms * 10000;

				durationStr = String.format(JSON.copyValueOf("", 499 / 75), duration);
			}

			// determine the start time for this chunk
			long droppedStartTime = shiftedEntry.start;
			// A start of 4000 becomes 40,000,000; starts come from the shifted entries, not from
			// the raw manifest entries.
			long timeAdjHns = droppedStartTime * 10000;

			// build chunk timeline entry
			sb.append(String.format(Base64.split(-17 - -43, ""), timeAdjHns, durationStr)).append("\n");
		}
		return sb.toString();
	}

	/**
	 * A new context is built on every call from the DVR properties for this HTTP context.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext httpCtx)
	{
		WMSProperties propsObj = getDvrProperties(httpCtx);
		DvrPlayerAdapterContextSmooth context = new DvrPlayerAdapterContextSmooth(propsObj, httpCtx);
		return context;
	}

	/**
	 * Start time and duration of one look-ahead chunk in manifest time units; buildReadAheadAtom
	 * multiplies both by 10,000.
	 */
	public class DvrStartDuration
	{
		private long startTime = 0;
		private long duration = 0;

		public DvrStartDuration(long startTime, long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			// Used only for log and debug output.
			return String.format(JSON.copyValueOf("", 17 * 3), startTime, duration);
		}
	}

	/**
	 * Returns the fragment for a playlist index in a possibly aligned multi-bitrate set; the
	 * alignment object maps the index to the store and store index that hold the chunk, plus a
	 * time delta. With stripBytes the chunk is rewritten for index and look-ahead and its payload
	 * data is dropped. Otherwise it is PlayReady-encrypted when its entry carries a key, rewritten
	 * the same way and returned in full. Returns null when nothing is found or encryption fails.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStore, int streamVideoAudioType, long playlistIndex, IDvrMbrPlaylistAlignment alignmentObject, boolean stripBytes)
	{
		PacketFragmentList chunkFragments = null;

		if (dvrStore == null)
			return null;

		boolean debug = isDebug(httpCtx);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(1168 / 199, ""), logPrefix, dvrStore.getContextStr(), streamVideoAudioType, playlistIndex, stripBytes));

		// The lookup uses the requested store, but the chunk may live in another store
		// (actualStore) at a different index.
		DvrMbrAlignedEntry alignedEntry = alignmentObject.getAlignedEntryByIndex(dvrStore, playlistIndex);
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", -27 - 4), logPrefix, playlistIndex, dvrStore.getStreamName()));
			return chunkFragments;
		}

		// if no actual store is found return
		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 57 - 22), logPrefix, playlistIndex, dvrStore.getStreamName(), alignedEntry.actualStore));
			return chunkFragments;
		}

		// determine the count of additional chunks to lookup using minimum dvr chunks
		int readAheadCount = getLookaheadChunks(dvrStore);

		// using the aligned entry's actual store and index
		// lookup the dvr chunk
		DvrChunk dvrChunk = alignedEntry.actualStore.getDvrChunkByIndex(streamVideoAudioType, (int)alignedEntry.actualStoreIndex);

		// lookup the matching manifest entry
		DvrManifestEntry dvrEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(streamVideoAudioType, (int)alignedEntry.actualStoreIndex);
		// Added, after multiplying by 10,000, to the fragment's start time in buildAlignedChunk; 0
		// leaves the start untouched.
		long entryDelta = alignedEntry.delta;

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 511 / 92), logPrefix, dvrStore.getContextStr(), dvrEntry, dvrChunk));

		// any additional processing required before returning fragment bytes
		if (dvrChunk != null && dvrEntry != null)
		{
			// The stripBytes path does the same index and look-ahead rewriting, but no encryption,
			// and removes the payload data before returning.
			if (stripBytes)
			{
				// Chunks whose header version is below 3 have their codec config packets removed
				// first; newer chunks are left as stored.
				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

				// create the lookahead for the given chunk
				if (dvrChunk != null && readAheadCount > 0)
				{
					List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();

					// Looks up playlistIndex+1 through playlistIndex+readAheadCount. Entries that
					// cannot be aligned are logged and skipped, so the list may hold fewer items
					// than readAheadCount.
					for (int readAheadIndex = 1; readAheadIndex <= readAheadCount; readAheadIndex++)
					{
						DvrMbrAlignedEntry readAheadAlignedEntry = alignmentObject.getAlignedEntryByIndex(dvrStore, playlistIndex + readAheadIndex);
						if (readAheadAlignedEntry == null)
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", -15 - 13), logPrefix, dvrStore.getContextStr(), playlistIndex + readAheadIndex));
						else if (readAheadAlignedEntry.actualStore != null)
						{
							// Each look-ahead entry is read from its own actual store, which may
							// differ from the current chunk's store.
							DvrManifestEntry readAheadManifestEntry = (DvrManifestChunkEntry)readAheadAlignedEntry.actualStore.getRecordedEntryByIndex(streamVideoAudioType, (int)readAheadAlignedEntry.actualStoreIndex);
							if (readAheadManifestEntry != null)
							{
								long startTimecode = readAheadManifestEntry.getStartTimecode();
								long stopTimecode = readAheadManifestEntry.getStopTimecode();
								// The start is shifted by that entry's own delta while the
								// duration stays stop minus start; for example, start 10,000, stop
								// 12,000 and delta 40 give (10,040, 2,000).
								readAheadList.add(new DvrStartDuration(startTimecode + readAheadAlignedEntry.delta, stopTimecode - startTimecode));
							}
						}
					}
					// The chunk is rebuilt only when readAheadCount is positive, so with no
					// look-ahead the stored index and start time are kept unchanged.
					dvrChunk = buildAlignedChunk(streamVideoAudioType, dvrStore.isLive(), (int)playlistIndex, dvrChunk, entryDelta, readAheadList);
				}

				if (dvrChunk != null)
				{
					// The stripped bytes are returned as a single fragment.
					byte[] chunkByes = stripMdatBytes(dvrChunk);
					chunkFragments = new PacketFragmentList();
					chunkFragments.addPacketFragment(new PacketFragment(chunkByes));
				}

				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(19 * 13, ""), logPrefix, dvrStore.getContextStr(), chunkFragments == null ? -1 : chunkFragments.size(), dvrChunk));

				return chunkFragments;
			}
			else
			{
				// The non-strip path encrypts if the manifest entry carries PlayReady info, then
				// applies the same alignment and look-ahead rewriting and returns the full chunk
				// bytes.
				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
				PlayReadySampleData playReadySampleData = null;

				IDvrEncryptionInfo dvrEncryptionInfo = null;
				DvrEncryptionInfoHolder encryptionHolder = null;
				// Only DvrManifestChunkEntry entries can carry encryption info; other entry types
				// are sent unencrypted.
				if (dvrEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry tmpEntry = (DvrManifestChunkEntry)dvrEntry;
					encryptionHolder = tmpEntry.getEncryptions();
				}

				PlayReadyEncryptor playReadyEncryptor = null;
				encryptorLock = new Object();

				if (encryptionHolder != null && !encryptionHolder.isEmpty())
				{
					// Fetched by key 2, the same value buildProtectionHeader passes to the
					// delegate; any other info type is logged and ignored, leaving the chunk
					// unencrypted.
					dvrEncryptionInfo = encryptionHolder.getEncryption(2);
					if (dvrEncryptionInfo != null && !(dvrEncryptionInfo instanceof PlayReadyKeyInfo))
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 68 + 21), logPrefix, dvrEncryptionInfo));
						dvrEncryptionInfo = null;
					}

					// build packets and send
					if (dvrEncryptionInfo != null && dvrEncryptionInfo instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)dvrEncryptionInfo;

						synchronized (encryptorLock)
						{
							try
							{
								// get an instance of the encryptor
								playReadyEncryptor = new PlayReadyEncryptor();
								// A new encryptor is created and initialised with the key info for
								// every fragment request; an init failure ends the request with
								// null.
								playReadyEncryptor.init(playReadyKeyInfo);
							}
							catch (Exception e)
							{
								if (DvrPlayerAdapterSmoothStreaming.errorLogCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 63 + 32), logPrefix, dvrStore.getContextStr(), playlistIndex, playReadyKeyInfo, e.getMessage(), dvrEntry), e);
									DvrPlayerAdapterSmoothStreaming.errorLogCount++;
								}
								return null;
							}
						}
					}
				}

				if (playReadyEncryptor != null)
				{
					playReadySampleData = new PlayReadySampleData();
					synchronized (encryptorLock)
					{
						try
						{
							chunkFragments = new PacketFragmentList();

							// from dvr chunk retrieve packet payload
							List<byte[]> rawPlayloadPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
							// Each raw packet is encrypted in order. Its encrypted fragments are
							// appended to chunkFragments and its result is added to the sample
							// data, so the two stay in the same order.
							ListIterator<byte[]> rawPlayloadPacketsItr = rawPlayloadPackets.listIterator();

							while (rawPlayloadPacketsItr.hasNext())
							{
								byte[] rawPlayloadPacket = rawPlayloadPacketsItr.next();
								int rawPlayloadPacketLength = rawPlayloadPacket.length;

								PlayReadyEncryptionResult encryptResult = null;
								// Type 8 packets go through encryptAudio and type 9 packets
								// through encryptVideo; any other type yields no result and
								// contributes nothing.
								if (streamVideoAudioType == 8)
								{
									encryptResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, rawPlayloadPacket, 0, rawPlayloadPacketLength);
								}
								else if (streamVideoAudioType == 9)
								{
									encryptResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, rawPlayloadPacket, 0, rawPlayloadPacketLength, dvrSmoothPlayReadyH264ClearSize);
								}

								if (encryptResult != null)
								{
									chunkFragments.addPacketFragments(encryptResult.getFragments());
									playReadySampleData.add(encryptResult);
								}
							}
							// flush is called once, after all packets and before the sample data
							// is handed to encryptChunk.
							playReadySampleData.flush();
						}
						catch (Exception e)
						{
							// Any encryption error discards the whole fragment, so no partially
							// encrypted chunk is returned.
							playReadySampleData = null;

							if (DvrPlayerAdapterSmoothStreaming.errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(353 / 92, ""), logPrefix, dvrStore.getContextStr(), playlistIndex, playReadyEncryptor, e.getMessage(), dvrEntry), e);
								DvrPlayerAdapterSmoothStreaming.errorLogCount++;
							}
							return null;
						}
					}
					if (playReadySampleData != null)
					{
						try
						{
							// encryptChunk replaces the payload with the concatenated encrypted
							// fragments and adds the PlayReady atom built from the sample data.
							dvrChunk = encryptChunk(dvrChunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, chunkFragments);
						}
						catch (Exception e)
						{
							if(DvrPlayerAdapterSmoothStreaming.errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 25 * 19), logPrefix, dvrStore.getContextStr(), playlistIndex, playReadyEncryptor, e.getMessage(), dvrEntry), e);
								DvrPlayerAdapterSmoothStreaming.errorLogCount++;
							}
							return null;
						}
					}
				}

				// build aligned chunk
				// add available lookahead chunk data
				if (dvrChunk != null && readAheadCount > 0)
				{
					List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
					for (int readAheadIndex = 1; readAheadIndex <= readAheadCount; readAheadIndex++)
					{
						DvrMbrAlignedEntry readAheadAlignedEntry = alignmentObject.getAlignedEntryByIndex(dvrStore, playlistIndex + readAheadIndex);
						if (readAheadAlignedEntry == null)
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 44 - 10), logPrefix, dvrStore.getContextStr(), playlistIndex + readAheadIndex));
						else if (readAheadAlignedEntry.actualStore != null)
						{
							DvrManifestEntry readAheadManifestEntry = (DvrManifestChunkEntry)readAheadAlignedEntry.actualStore.getRecordedEntryByIndex(streamVideoAudioType, (int)readAheadAlignedEntry.actualStoreIndex);
							if (readAheadManifestEntry != null)
							{
								long startTimecode = readAheadManifestEntry.getStartTimecode();
								long stopTimecode = readAheadManifestEntry.getStopTimecode();
								readAheadList.add(new DvrStartDuration(startTimecode + readAheadAlignedEntry.delta, stopTimecode - startTimecode));
							}
						}
					}

					// Runs after encryption, so the aligned chunk keeps the encrypted payload and
					// the PlayReady atom.
					dvrChunk = buildAlignedChunk(streamVideoAudioType, dvrStore.isLive(), (int)playlistIndex, dvrChunk, entryDelta, readAheadList);
				}

				if (dvrChunk != null)
				{
					// chunkFragments, which held the encrypted packets, is replaced by one
					// fragment holding the whole rebuilt chunk.
					byte[] chunkByes = dvrChunk.getBytes();
					chunkFragments = new PacketFragmentList();
					chunkFragments.addPacketFragment(new PacketFragment(chunkByes));
				}

				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(15 - 6, ""), logPrefix, dvrStore.getContextStr(), chunkFragments == null ? -1 : chunkFragments.size(), dvrChunk));

				return chunkFragments;
			}
		}

		// Reached when either the chunk or its manifest entry is missing at the actual store
		// index.
		return null;
	}

	/**
	 * Time-based counterpart of the index method for a single store. It finds the chunk within
	 * nearTimeTolerance of the requested time, with no alignment, index rewrite or start-time
	 * offset. Look-ahead entries come from the entries recorded from that time onward. Encryption
	 * and stripping follow the same rules as in the index method.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStore, int streamVideoAudioType, long streamRequestStartTime, boolean stripBytes)
	{
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(httpCtx);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", -42 - -60), logPrefix, dvrStore.getContextStr(), streamVideoAudioType, streamRequestStartTime, stripBytes));

		PacketFragmentList chunkFragments = null;
		DvrChunk dvrChunk = null;

		// Always true here, since a null store has already returned.
		if (dvrStore != null)
		{
			// determine the count of additional chunks to lookup using minimum dvr
			// chunks
			int readAheadCount = getLookaheadChunks(dvrStore);

			// find chunk near the given time within the tolerance
			dvrChunk = dvrStore.getDvrChunkNearTime(streamVideoAudioType, streamRequestStartTime, nearTimeTolerance);

			// The manifest entry is looked up by exact time key while the chunk is found within a
			// tolerance; both must succeed or the method returns null.
			DvrManifestEntry dvrEntry = dvrStore.getManifest().getRecordedEntryByTimeKey(streamVideoAudioType, streamRequestStartTime);

			// special case to handle client seek to time zero
			if (dvrChunk == null && streamRequestStartTime == 1)
			{
				// A request for time 1 that found no chunk is retried at time 0, with both the
				// chunk and the entry looked up again.
				dvrChunk = dvrStore.getDvrChunkNearTime(streamVideoAudioType, 0, nearTimeTolerance);
				dvrEntry = dvrStore.getManifest().getRecordedEntryByTimeKey(streamVideoAudioType, 0);
			}

			if (dvrChunk == null || dvrEntry == null)
				return null;

			if (stripBytes)
			{
				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

				if (dvrChunk != null && readAheadCount > 0)
				{
					// Asks for readAheadCount + 1 entries starting at the request time; for
					// example, a minimum of 3 chunks gives readAheadCount 2 and a limit of 3.
					List<DvrManifestEntry> lookaheadList = dvrStore.getRecordedEntriesWithLimit(streamVideoAudioType, streamRequestStartTime, readAheadCount + 1);

					if (lookaheadList.size() > 1)
					{
						// The first returned entry is dropped so only the entries after it are
						// listed; when just one entry comes back, no look-ahead is built and the
						// chunk is kept as it is.
						lookaheadList = lookaheadList.subList(1, lookaheadList.size());

						// build list of start duration
						List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
						for (DvrManifestEntry dvrManifestEntry : lookaheadList)
						{
							long startTimecode = dvrManifestEntry.getStartTimecode();
							long stopTimecode = dvrManifestEntry.getStopTimecode();
							// No delta is added here, unlike in the index-based method.
							readAheadList.add(new DvrStartDuration(startTimecode, stopTimecode - startTimecode));
						}

						// buildReadAheadChunk removes the same header atoms and updates or removes
						// the read-ahead data, but leaves the index and start time untouched.
						dvrChunk = buildReadAheadChunk(streamVideoAudioType, dvrStore.isLive(), dvrChunk, readAheadList);
					}
				}

				if (dvrChunk != null)
				{
					byte[] chunkByes = stripMdatBytes(dvrChunk);
					chunkFragments = new PacketFragmentList();
					chunkFragments.addPacketFragment(new PacketFragment(chunkByes));
				}

				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 16 - 43), logPrefix, dvrStore.getContextStr(), chunkFragments == null ? -1 : chunkFragments.size(), dvrChunk));

				return chunkFragments;
			}
			else
			{
				// The same encryption path as in the index method; its error logs carry the
				// request time instead of the playlist index.
				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
				PlayReadySampleData playReadySampleData = null;

				IDvrEncryptionInfo dvrEncryptionInfo = null;
				DvrEncryptionInfoHolder encryptionHolder = null;
				if (dvrEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry tmpEntry = (DvrManifestChunkEntry)dvrEntry;
					encryptionHolder = tmpEntry.getEncryptions();
				}

				PlayReadyEncryptor playReadyEncryptor = null;
				encryptorLock = new Object();

				if (encryptionHolder != null && !encryptionHolder.isEmpty())
				{
					dvrEncryptionInfo = encryptionHolder.getEncryption(2);
					if (dvrEncryptionInfo != null && !(dvrEncryptionInfo instanceof PlayReadyKeyInfo))
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(416 / 68, ""), logPrefix, dvrEncryptionInfo));
						dvrEncryptionInfo = null;
					}

					// build packets and send
					if (dvrEncryptionInfo != null && dvrEncryptionInfo instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)dvrEncryptionInfo;

						synchronized (encryptorLock)
						{
							try
							{
								// get an instance of the encryptor
								playReadyEncryptor = new PlayReadyEncryptor();
								playReadyEncryptor.init(playReadyKeyInfo);
							}
							catch (Exception e)
							{
								if (DvrPlayerAdapterSmoothStreaming.errorLogCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 1141 / 211), logPrefix, dvrStore.getContextStr(), streamRequestStartTime, playReadyKeyInfo, e.getMessage(), dvrEntry), e);
									DvrPlayerAdapterSmoothStreaming.errorLogCount++;
								}
								return null;
							}
						}
					}
				}

				if (playReadyEncryptor != null)
				{
					playReadySampleData = new PlayReadySampleData();
					synchronized (encryptorLock)
					{
						try
						{
							chunkFragments = new PacketFragmentList();

							// from dvr chunk retrieve packet payload
							List<byte[]> rawPlayloadPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
							ListIterator<byte[]> rawPlayloadPacketsItr = rawPlayloadPackets.listIterator();

							while (rawPlayloadPacketsItr.hasNext())
							{
								byte[] rawPlayloadPacket = rawPlayloadPacketsItr.next();
								int rawPlayloadPacketLength = rawPlayloadPacket.length;

								PlayReadyEncryptionResult encryptResult = null;
								if (streamVideoAudioType == 8)
								{
									encryptResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, rawPlayloadPacket, 0, rawPlayloadPacketLength);
								}
								else if (streamVideoAudioType == 9)
								{
									encryptResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, rawPlayloadPacket, 0, rawPlayloadPacketLength, dvrSmoothPlayReadyH264ClearSize);
								}

								if (encryptResult != null)
								{
									chunkFragments.addPacketFragments(encryptResult.getFragments());
									playReadySampleData.add(encryptResult);
								}
							}
							playReadySampleData.flush();
						}
						catch (Exception e)
						{
							playReadySampleData = null;

							if (DvrPlayerAdapterSmoothStreaming.errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(68 - 53, ""), logPrefix, dvrStore.getContextStr(), streamRequestStartTime, playReadyEncryptor, e.getMessage(), dvrEntry), e);
										DvrPlayerAdapterSmoothStreaming.errorLogCount++;
							}
							return null;
						}
					}
					if (playReadySampleData != null)
					{
						try
						{
							dvrChunk = encryptChunk(dvrChunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, chunkFragments);
						}
						catch (Exception e)
						{
							if(DvrPlayerAdapterSmoothStreaming.errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", -48 - -49), logPrefix, dvrStore.getContextStr(), streamRequestStartTime, playReadyEncryptor, e.getMessage(), dvrEntry), e);
								DvrPlayerAdapterSmoothStreaming.errorLogCount++;
							}
							return null;
						}
					}
				}

				// Look-ahead is applied after encryption, so the encrypted payload and PlayReady
				// atom are kept.
				if (dvrChunk != null && readAheadCount > 0)
				{
					List<DvrManifestEntry> lookaheadList = dvrStore.getRecordedEntriesWithLimit(streamVideoAudioType, streamRequestStartTime, readAheadCount + 1);

					if (lookaheadList.size() > 1)
					{
						lookaheadList = lookaheadList.subList(1, lookaheadList.size());

						// build list of start duration
						List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
						for (DvrManifestEntry dvrManifestEntry : lookaheadList)
						{
							long startTimecode = dvrManifestEntry.getStartTimecode();
							long stopTimecode = dvrManifestEntry.getStopTimecode();
							readAheadList.add(new DvrStartDuration(startTimecode, stopTimecode - startTimecode));
						}

						dvrChunk = buildReadAheadChunk(streamVideoAudioType, dvrStore.isLive(), dvrChunk, readAheadList);
					}
				}

				if (dvrChunk != null)
				{
					byte[] chunkByes = dvrChunk.getBytes();
					chunkFragments = new PacketFragmentList();
					chunkFragments.addPacketFragment(new PacketFragment(chunkByes));
				}
			}
		}

		// Only the non-strip path reaches this log; the strip path has already returned after its
		// own.
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 37 * 23), logPrefix, dvrStore.getContextStr(), chunkFragments == null ? -1 : chunkFragments.size(), dvrChunk));

		return chunkFragments;
	}

	/**
	 * Parses the chunk into an atom tree, clears the payload atom's data and serializes the tree
	 * again, so the returned bytes keep the atom layout without the payload contents. The chunk
	 * object itself is not changed.
	 */
	private final byte[] stripMdatBytes(DvrChunk dvrChunk)
	{
		byte[] dvrChunkBytes = dvrChunk.getBytes();

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom atom = atomBytesToTree.bytesToAtoms(dvrChunkBytes);
		IAtom payloadAtom = atom.getAtom(JSON.copyValueOf("", 160 / 38));
		payloadAtom.setData(null);

		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();

		byte[] chunkByes = atomTreeToBytes.toBytes(atom);
		return chunkByes;
	}

	/**
	 * Returns a rebuilt copy of the chunk for a playlist position. It removes the two header atoms
	 * identified by GUID, writes playlistIndex into the index atom and shifts the fragment start
	 * by startOffset. It then refreshes or removes the read-ahead atom depending on isLive,
	 * leaving the passed chunk as it was.
	 */
	private final DvrChunk buildAlignedChunk(int streamVideoAudioType, boolean isLive, int playlistIndex, DvrChunk dvrChunk, long startOffset, List<DvrStartDuration> readAheadList)
	{
		// copy the chunk
		DvrChunk alignedDvrChunk = new DvrChunk();
		// deepCopy gives a separate chunk, so setBytes below replaces only the copy's bytes.
		alignedDvrChunk.deepCopy(dvrChunk);

		// pull out bytes
		byte[] dvrChunkBytes = alignedDvrChunk.getBytes();

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom atom = atomBytesToTree.bytesToAtoms(dvrChunkBytes);

		IAtom containerAtom = atom.getAtom(Base64.split(-46 - 47, ""));
		// Removal matches both the atom type and the GUID bytes, so only the header info and codec
		// info UUID atoms are removed.
		containerAtom.removeAtom(Base64.split(9 * 45, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(JSON.copyValueOf("", -31 - 53), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		// write the playlist index into the index atom
		IAtom indexAtom = containerAtom.getAtom(Base64.split(33 - 27, ""));
		if (indexAtom != null)
		{
			byte[] data = indexAtom.getData();
			// The index is written as a 4-byte int into bytes 4 to 7 of the index atom's data.
			BufferUtils.intToByteArray(playlistIndex, data, 4, 4);
			indexAtom.setData(data);
		}

		IAtom fragmentAtom = containerAtom.getAtom(JSON.copyValueOf("", 270 / 83));
		if (startOffset != 0)
		{
			// Looked up only when there is an offset, so with a delta of 0 the fragment's start
			// time is never parsed.
			IAtom durationAtom = fragmentAtom.getAtom(JSON.copyValueOf("", 19 * 9), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (durationAtom != null)
			{
				byte[] data = durationAtom.getData();
				// Bytes 20 to 27 of that atom's data are read as an 8-byte start time.
				long startTime = BufferUtils.byteArrayToLong(data, 20, 8);

				// The offset is multiplied by 10,000 like the other times; a start of 50,000,000
				// with an offset of 40 becomes 50,400,000.
				long startTimeWithOffset = startTime + (10000L * startOffset);

				// set new offset on start time
				BufferUtils.longToByteArray(startTimeWithOffset, data, 20, 8);
				durationAtom.setData(data);
			}
		}

		// Live chunks get their read-ahead data replaced with the new list, and non-live chunks
		// lose the read-ahead atom entirely; a live chunk without a read-ahead atom gets none
		// added.
		if (isLive)
		{
			// reset read ahead to new data
			IAtom readAheadAtom = fragmentAtom.getAtom(JSON.copyValueOf("", 37 * 47), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null)
			{
				byte[] readAheadBytes = buildReadAheadAtom(readAheadList);
				readAheadAtom.setData(readAheadBytes);
			}
		}
		else
		{
			// remove readAhead
			fragmentAtom.removeAtom(JSON.copyValueOf("", 1227 / 194), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();

		byte[] chunkByes = atomTreeToBytes.toBytes(atom);

		// Serializes the edited tree and stores it on the copy only.
		alignedDvrChunk.setBytes(chunkByes);

		return alignedDvrChunk;
	}

	/**
	 * Works like buildAlignedChunk without the index rewrite and start-time offset; the time-based
	 * fragment method uses it.
	 */
	private final DvrChunk buildReadAheadChunk(int streamVideoAudioType, boolean isLive, DvrChunk dvrChunk, List<DvrStartDuration> readAheadList)
	{
		// copy the chunk
		DvrChunk alignedDvrChunk = new DvrChunk();
		alignedDvrChunk.deepCopy(dvrChunk);

		// pull out bytes
		byte[] dvrChunkBytes = alignedDvrChunk.getBytes();
		// An empty chunk is returned as an unchanged copy without being parsed.
		if (dvrChunkBytes.length == 0)
			return alignedDvrChunk;

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom atom = atomBytesToTree.bytesToAtoms(dvrChunkBytes);

		IAtom containerAtom = atom.getAtom(Base64.split(95 + 68, ""));
		containerAtom.removeAtom(Base64.split(601 / 106, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(JSON.copyValueOf("", 113 - 9), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom fragmentAtom = containerAtom.getAtom(JSON.copyValueOf("", 337 / 98));
		if (isLive)
		{
			IAtom readAheadAtom = fragmentAtom.getAtom(Base64.split(55 * 15, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null)
			{
				byte[] readAheadBytes = buildReadAheadAtom(readAheadList);
				readAheadAtom.setData(readAheadBytes);
			}
		}
		else
		{
			fragmentAtom.removeAtom(JSON.copyValueOf("", 23 * 23), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();

		byte[] chunkByes = atomTreeToBytes.toBytes(atom);

		alignedDvrChunk.setBytes(chunkByes);

		return alignedDvrChunk;
	}

	/**
	 * Returns a copy whose payload atom holds the encrypted packet bytes and whose track atom
	 * gains a PlayReady atom.
	 */
	private final DvrChunk encryptChunk(DvrChunk dvrChunk, PlayReadyKeyInfo playReadyKeyInfo, PlayReadySampleData sampleData, PacketFragmentList dataBytes)
	{
		// copy the chunk
		DvrChunk alignedDvrChunk = new DvrChunk();
		alignedDvrChunk.deepCopy(dvrChunk);

		// pull out bytes
		byte[] dvrChunkBytes = alignedDvrChunk.getBytes();

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom atom = atomBytesToTree.bytesToAtoms(dvrChunkBytes);

		// The track atom is found under a first-level container atom, while the payload atom is a
		// top-level atom of the chunk.
		IAtom trackAtom = atom.getAtom(JSON.copyValueOf("", 26 + 54)).getAtom(Base64.split(734 / 144, ""));
		IAtom payloadAtom = atom.getAtom(JSON.copyValueOf("", 603 / 195));

		// set data
		payloadAtom.setData(dataBytes.toByteArray());

		IAtom playReadyTrackAtom = buildPlayReadyAtom(sampleData);
		if (playReadyTrackAtom != null)
		{
			trackAtom.addAtom(playReadyTrackAtom);

			AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();

			byte[] chunkByes = atomTreeToBytes.toBytes(atom);

			// The serialized tree is stored only when a PlayReady atom was built; otherwise the
			// copy keeps its original bytes, even though the payload data was changed in the tree.
			alignedDvrChunk.setBytes(chunkByes);
		}

		return alignedDvrChunk;
	}

	/**
	 * Builds the body of a read-ahead UUID atom for the given entries, with times multiplied by
	 * 10,000. The buffer holds an 8-byte header, 21 more bytes and 16 per entry; for 2 entries
	 * that is 8 + 21 + 32 = 61 bytes, and 53 are returned once the header is removed.
	 */
	private final byte[] buildReadAheadAtom(List<DvrStartDuration> readAheadList)
	{
		int headerSize = 8;

		int readAheadCount = readAheadList.size();

		// calc read ahead atom overhead
		int readAheadOverhead = 21 + (8 * readAheadCount * 2);

		// combine header and read ahead for total atom size
		byte[] readAheadBytes = new byte[headerSize + readAheadOverhead];

		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

		// fill in the read ahead time and duration information
		media.readAheadStartTimes = new long[readAheadCount];
		media.readAheadDurations = new long[readAheadCount];

		for (int i = 0; i < readAheadCount; i++)
		{
			DvrStartDuration startDuration = readAheadList.get(i);
			// For example, start 10,040 and duration 2,000 become 100,400,000 and 20,000,000.
			media.readAheadStartTimes[i] = startDuration.startTime * 10000;
			media.readAheadDurations[i] = startDuration.duration * 10000;
		}

		// Written at offset 0, including the atom's own 8-byte header.
		MP4FragmentWriter.writeAtomUUIDReadAhead(readAheadBytes, 0, context, media);

		// strip the 8 byte atom header
		byte[] finalBytes = new byte[readAheadBytes.length - 8];
		// The first 8 bytes, the header written above, are dropped; only the body is returned,
		// which the callers set as the existing read-ahead atom's data.
		System.arraycopy(readAheadBytes, 8, finalBytes, 0, finalBytes.length);

		return finalBytes;
	}

	/**
	 * Sizes a buffer with getPlayReadySize, writes the PlayReady track UUID atom into it and
	 * parses it back as a single atom that encryptChunk adds to the track atom.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData sampleData)
	{
		int playReadySize = MP4FragmentWriter.getPlayReadySize(sampleData);

		byte[] playReadyBytes = new byte[playReadySize];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = sampleData;

		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(playReadyBytes, 0, context, media);
		IAtom atom = (new AtomBytesToTree()).bytesToAtom(playReadyBytes);

		return atom;
	}

	// number of chunks to read ahead: minimum available chunks minus one
	private final int getLookaheadChunks(IDvrStreamStore store)
	{
		// For example, 3 minimum chunks give 2 look-ahead chunks; a minimum of 1 or less gives 0
		// or a negative count, which the callers treat as no look-ahead because they test for a
		// value above 0.
		int minChunks = store.getDvrManager().getMinimumAvailableChunks();
		return minChunks - 1;
	}

	/**
	 * Returns the store's Smooth random string embedded in stream names, or an empty string for a
	 * null store; a non-null store must be a DvrStreamStoreBase because it is cast without a
	 * check.
	 */
	private final String getStoreRandomString(IDvrStreamStore store)
	{
		String streamRandomString = "";

		if (store != null)
		{
			// convert store to dvr store base
			DvrStreamStoreBase dvrStore = (DvrStreamStoreBase)store;
			streamRandomString = dvrStore.getSmoothRandomString();
		}

		return streamRandomString;
	}

	/**
	 * Maps a client time to a playlist index. The alignment object finds the aligned entry for the
	 * time, and its actual store and store index are converted back to the playlist index. Returns
	 * -1 for a null store, no aligned entry or no actual store.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore liveStore, int streamVideoAudioType, long time, IDvrMbrPlaylistAlignment alignmentObject)
	{
		if (liveStore == null)
			return -1;

		boolean debug = isDebug(httpCtx);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 108 - 3), logPrefix, liveStore.getContextStr(), streamVideoAudioType, time));

		DvrMbrAlignedEntry alignedEntry = alignmentObject.getAlignedEntryByTime(liveStore, time);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(63 * 49, ""), logPrefix, alignedEntry));

		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(63 * 27, ""), logPrefix, time, liveStore.getStreamName()));
			return -1;
		}

		// if no actual store is found return
		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(70 + 12, ""), logPrefix, time, liveStore.getStreamName(), alignedEntry));
			return -1;
		}

		// The store index belongs to actualStore, so the reverse lookup is given that store rather
		// than liveStore.
		long actualPlaylistIndex = alignedEntry.actualStoreIndex;
		return alignmentObject.getPlaylistIndexByStoreIndex(alignedEntry.actualStore, actualPlaylistIndex);
	}
}
