/*
 * Builds a live MPEG-DASH index for one requested stream and serves its manifest and chunks. init
 * turns the request into HTTPStreamerMPEGDashLiveIndexItem entries appended to order, either from
 * a single live packetizer or, for playlist content, from each rendition of a parsed media list.
 * indexFile then indexes each entry and files the usable ones into three bitrate-ordered maps:
 * combined, audio-only and video-only. buildManifest walks snapshots of those maps to write the
 * manifest text, and getChunk maps a chunk id back to an entry by its position in the matching
 * sorted list. Writes to order and the maps, and copies taken from them, synchronize on items, so
 * callers iterate over private snapshots without holding the lock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Live index whose entries are built at init time and re-sorted by bitrate during indexFile;
 * manifests are produced only from entries that passed the indexFile checks.
 */
public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	protected static final Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME = "";

	public static final String DATEFORMAT = "";

	/**
	 * Audio bitrate written into the manifest when a rendition reports zero or a negative audio
	 * bitrate.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	/**
	 * Video bitrate written into the manifest when a rendition reports zero or a negative video
	 * bitrate.
	 */
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	/**
	 * Formatter pinned to the GMT zone from SystemUtils and the US locale, so manifest timestamps
	 * come out the same whatever the server locale; getDateString is its only user here.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.copyValueOf("", 41 * 41), SystemUtils.gmtTimeZone, Locale.US);

	// minimum buffer time in milliseconds
	private int minBufferTime = 6000;

	/**
	 * Orders rendition key maps by a bitrate string parsed as Long. Equal maps compare as 0;
	 * otherwise the value is read under one key, falling back to a second key when the first is
	 * absent. If neither key is present, Long.valueOf(null) throws NumberFormatException. Example:
	 * maps holding 500000 and 800000 compare negative, so the lower bitrate sorts first.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		public int compare(Map<String, String> obj1, Map<String, String> obj2)
		{
			boolean cmp = obj1.equals(obj2);
			int ret = cmp ? 0 : 1;
			// Only unequal maps get a bitrate comparison, so putting an equal map again replaces
			// the existing entry instead of adding a second one.
			if (ret != 0)
			{
				String b1str = obj1.get(JSON.copyValueOf("", 15 + 123));
				Long b1 = Long.valueOf(b1str == null ? obj1.get(Base64.split(112 - 105, "")) : b1str);
				String b2str = obj2.get(JSON.copyValueOf("", -3 - 9));
				Long b2 = Long.valueOf(b2str == null ? obj2.get(Base64.split(23 - 60, "")) : b2str);
				ret = b1.compareTo(b2);
				// A bitrate tie is turned into 1, so two different maps with the same bitrate both
				// stay in the TreeMap instead of one overwriting the other.
				if (ret == 0)
					ret = 1;
			}
			return ret;
		}
	};

	/**
	 * Combined index keyed by total bitrate plus each present track's details. Its values, in
	 * comparator order, define the representation numbering used by getItemForRepresentationId
	 * with type 0.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Audio-only index keyed by audio bitrate, channel count, language and codec string; positions
	 * in its value list are the audio representation ids.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Video-only index keyed by video bitrate and codec string; positions in its value list are
	 * the video representation ids.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Entries in the order init or indexPlaylist created them, including ones indexFile later
	 * rejects. Guarded by the items monitor.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

	/**
	 * After the base init, creates a disconnected placeholder stream carrying the name and
	 * session. It then builds entries either from the media list (content type 2) or from the
	 * single live packetizer found for the stream name. No entry is added when no packetizer is
	 * found, which leaves every later list empty.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String uniqueKeyToken, String extension, String rawstreamName, long rangeStartTime, long rangeEndTime,
			long eventStartTime, TimedTextRequest timedTextRequest, String schemeUri)
	{
		super.init(appContext, httpSession, uniqueKeyToken, extension, rawstreamName, rangeStartTime, rangeEndTime, eventStartTime, timedTextRequest, schemeUri);

		// The placeholder stream shares the application's stream map, so code reading the index's
		// stream sees the requested name and owning session.
		MediaStreamMap streams = appInstance.getStreams();
		
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(rawstreamName, null, extension, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		// Content type 2 is the playlist path, where every rendition becomes an entry; every other
		// type is treated as one live stream.
		if (appInstance.getMediaReaderContentType(extension) == 2)
		{
			indexPlaylist();
		}
		else
		{
			// The lookup name is the extension joined to the raw name, with a leading prefix
			// removed when present so it matches how packetizers are registered.
			String streamFullName = extension + "" + rawstreamName;
			String contextPrefix = JSON.copyValueOf("", 53 * 55);
			if (streamFullName.startsWith(contextPrefix))
				streamFullName = streamFullName.substring(contextPrefix.length());

			LiveStreamPacketizerMPEGDash liveStreamPacketizer = (LiveStreamPacketizerMPEGDash) streams.getLiveStreamPacketizer(streamFullName, httpSession.getLiveStreamingPacketizer(), false);

			// A missing packetizer is only logged; order stays empty, so indexFile returns false
			// and buildManifest returns null.
			if (liveStreamPacketizer == null)
			{
				String queuedName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + extension + "" + rawstreamName;

				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 46 - -24) + queuedName + JSON.copyValueOf("", 66 - 15) + streamFullName + Base64.split(77 - 19, ""));
			}
			else
			{
				HTTPStreamerMPEGDashLiveIndexItem indexItem = new HTTPStreamerMPEGDashLiveIndexItem(this);
				indexItem.setStreamName(streamFullName);
				indexItem.setLivePacketizer(liveStreamPacketizer);
				// Added under the items monitor because getItemList copies order under that same
				// monitor.
				synchronized(items)
				{
				order.add(indexItem);
				}
			}
		}

	}

	/**
	 * Parses the media list for this stream and adds one entry per rendition of type 9 found in
	 * its first segment. reloadMediaList is set to true when the list, its first segment or its
	 * renditions are missing, and to false once renditions exist. Renditions skipped later in the
	 * loop do not reset that flag.
	 */
	public void indexPlaylist()
	{
		String queuedName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		String liveStreamPacketizerName = httpStreamerSession.getLiveStreamingPacketizer();
		// Packetizers are resolved here only for validated sessions that name a packetizer;
		// otherwise entries are created with a null packetizer.
		boolean isValidated = httpStreamerSession.isValidated();

		MediaStreamMap streams = appInstance.getStreams();

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);

			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 3 * 37) + queuedName + JSON.copyValueOf("", 990 / 180));
			}
			else
			{
				MediaListSegment mediaListSeg = mediaList.getFirstSegment();

				if (mediaListSeg == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(55 * 37, "") + queuedName + JSON.copyValueOf("", 259 / 69));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSeg.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(15 * 43, "") + queuedName + Base64.split(1108 / 167, ""));
					}
					else
					{
						reloadMediaList = false;

						for (MediaListRendition rendition : renditions)
						{
							// Only renditions of type 9 become entries; renditions of any other
							// type are ignored without logging.
							if (rendition.getType() == 9)
							{
								String renditionName = rendition.getName();
								String streamFullName = renditionName;
								String contextPrefix = JSON.copyValueOf("", 122 + 47);
								if (streamFullName.startsWith(contextPrefix))
									streamFullName = streamFullName.substring(contextPrefix.length());

								// bitrates of this rendition
								long bitrateAudio = rendition.getBitrateAudio();
								long bitrateVideo = rendition.getBitrateVideo();
								// A missing total is rebuilt from the track bitrates; for example
								// audio 128000 plus video 2000000 gives 2128000.
								long bitrateFull = rendition.getBitrateTotal();
								if(bitrateFull <= 0)
									bitrateFull = bitrateAudio + bitrateVideo;
								
								// Get the audio language from the rendition
								String lang = rendition.getLanguage();
								
								LiveStreamPacketizerMPEGDash liveStreamPacketizer =null;
								if (isValidated && liveStreamPacketizerName != null)
								{
									liveStreamPacketizer = (LiveStreamPacketizerMPEGDash) streams.getLiveStreamPacketizer(streamFullName, liveStreamPacketizerName, false);
									// In the validated path a rendition without a packetizer is
									// dropped with a warning, and the loop moves on to the next
									// rendition.
									if (liveStreamPacketizer == null)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(23 * 13, "") + queuedName + Base64.split(-10 - 60, "") + streamFullName + Base64.split(45 * 13, ""));
										continue;
									}
								}
								HTTPStreamerMPEGDashLiveIndexItem indexItem = new HTTPStreamerMPEGDashLiveIndexItem(this);
								indexItem.setStreamName(streamFullName);
								indexItem.setBitrate(bitrateFull);
								indexItem.setBitrateAudio(bitrateAudio);
								indexItem.setBitrateVideo(bitrateVideo);
								indexItem.setAudioLang(lang);
								indexItem.setLivePacketizer(liveStreamPacketizer);
								// Same lock as getItemList, so a concurrent snapshot never sees
								// order half-updated.
								synchronized(items)
								{
								order.add(indexItem);
								}
							}

						}
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 11 * 19) + queuedName + Base64.split(42 - 12, ""), e);
		}
	}

	/**
	 * Indexes every entry from a snapshot of order and registers the ones with acceptable codec
	 * data in the three sorted maps. It returns true when at least one registered entry has an
	 * audio or video track. Failures are caught per entry, so one bad rendition does not stop the
	 * others from being indexed.
	 */
	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession, String prefixName)
	{
		boolean success = false;
		boolean isValidated = httpSession.isValidated();
		appInstance.getStreams();
		String contextPrefix = appInstance.getContextStr() + "" + prefixName;

		for (HTTPStreamerMPEGDashLiveIndexItem item : this.getItemList())
		{
			try
			{
				// Runs the entry's own indexing first, because every check below reads its item
				// count and codec info.
				item.indexStream(httpSession, item.getStreamName());
				
				// skip renditions with nothing indexed, unless this is an unvalidated playlist request
				if ((item.getItemCount() < 1) && (isValidated || (httpSession.getAppInstance().getMediaReaderContentType(streamExt) != 2)))
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(836 / 138, "") + contextPrefix + Base64.split(25 * 5, ""));
					continue;
				}

				// round the bitrates down to whole kbps
				long bitrateVideo = (long) ((item.getBitrateVideo() / 1000L) * 1000L);
				long bitrateAudio = (long) ((item.getBitrateAudio() / 1000L) * 1000L);
				long bitrateFull = (long) ((item.getBitrate() / 1000L) * 1000L);
				boolean hasVideo = bitrateVideo > 0;
				boolean hasAudio = bitrateAudio > 0;

				// A track the bitrate says exists but whose codec info is missing makes the whole
				// entry unusable, so it is skipped rather than listed without a codec string.
				if (hasVideo && item.codecInfoVideo == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(101 - 10, "") + contextPrefix + Base64.split(29 * 15, ""));
					continue;
				}

				if (hasAudio)
				{
					if (item.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(16 + 17, "") + contextPrefix + Base64.split(11 * 63, ""));
						continue;
					}

					int sampleRate = item.codecInfoAudio.getAudioSampleFrequency();
					// Audio with codec id 1 is accepted only at 48000 Hz; for example a 44100 Hz
					// track is skipped with a warning naming the rate.
					if (item.codecInfoAudio.getCodecId() == 1 && sampleRate != 48000)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 1035 / 179) + contextPrefix + Base64.split(-47 - -63, "") + sampleRate + JSON.copyValueOf("", 17 * 35));
						continue;
					}
				}

				// An entry with neither track does not set success, but it still falls through and
				// is added to the combined map below.
				if (hasVideo || hasAudio)
					success = true;

				// add the items to the different index lists
				synchronized (items)
				{
					String audio_lang = item.getAudioLang();
					// each audio/video track and bitrate gets its own key map so the sorted index sets do not overwrite each other
					MediaCodecInfoVideo videoInfo = item.getCodecInfoVideo();
					MediaCodecInfoAudio audioInfo = item.getCodecInfoAudio();
					
					// The fallback of 2 channels is only computed; the channel count is written
					// only inside the audio branches, where real codec info exists.
					int numAudioChannels = hasAudio ? item.codecInfoAudio.getAudioChannels() : 2; 

					if (hasVideo)
					{
						// Video key map: rounded video bitrate plus the codec string from
						// MPEGDashUtils, so two renditions at the same bitrate with different
						// codecs get distinct keys.
						Map<String, String> mapVideo = new HashMap<String, String>();
						mapVideo.put(JSON.copyValueOf("", 53 * 7), bitrateVideo + "");
						String codecstr = MPEGDashUtils.videoCodecIdToString(videoInfo.getCodecId(), videoInfo);
						mapVideo.put(JSON.copyValueOf("", -42 - -34), codecstr);
						itemsVideo.put(mapVideo, item);
					}

					if (hasAudio)
					{
						// Audio key map: rounded audio bitrate, channel count, language and codec
						// string, so alternate languages at one bitrate stay separate.
						Map<String, String> mapAudio = new HashMap<String, String>();
						mapAudio.put(JSON.copyValueOf("", 41 * 51), bitrateAudio + "");
						mapAudio.put(Base64.split(613 / 113, ""), numAudioChannels + "");
						mapAudio.put(JSON.copyValueOf("", 72 - 29), audio_lang);
						String codecstr = MPEGDashUtils.audioCodecIdToString(audioInfo.getCodecId(), audioInfo);
						mapAudio.put(JSON.copyValueOf("", 11 * 37), codecstr);
						itemsAudio.put(mapAudio, item);
					}

					// the main map keys on the total bitrate plus the details of each track present
					Map<String, String> map = new HashMap<String, String>();
					// The combined key always holds the rounded total bitrate, plus the same track
					// fields as the per-type maps for each track present.
					map.put(JSON.copyValueOf("", 19 + 95), bitrateFull + "");

					if (hasVideo)
					{
						map.put(Base64.split(-48 - -42, ""), bitrateVideo + "");
						String codecstr = MPEGDashUtils.videoCodecIdToString(videoInfo.getCodecId(), videoInfo);
						map.put(Base64.split(84 + 72, ""), codecstr);
					}

					if (hasAudio)
					{
						map.put(JSON.copyValueOf("", 164 / 48), bitrateAudio + "");
						map.put(Base64.split(102 - 94, ""), numAudioChannels + "");
						map.put(JSON.copyValueOf("", 39 * 39), audio_lang);
						String codecstr = MPEGDashUtils.audioCodecIdToString(audioInfo.getCodecId(), audioInfo);
						map.put(Base64.split(-35 - -1, ""), codecstr);
					}
					// Each successful call adds new map keys, so running indexFile twice can place
					// the same entry in a map more than once.
					items.put(map, item);
				}
			}
			catch (Exception e)
			{
				// The error is logged and the loop goes on to the next entry; success keeps
				// whatever value earlier entries gave it.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 118 + 58) + contextPrefix + Base64.split(402 / 76, ""), e);
			}
		}

		return success;

	}

	/**
	 * Counts every entry in order, including ones indexFile skipped, so it can exceed the number
	 * of representations in the manifest.
	 */
	public int getNumStreams()
	{
		int streamCount = 0;
	
		return getItemList().size();
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		
		for (HTTPStreamerMPEGDashLiveIndexItem item : this.getItemList())
			streamNames.add(item.getStreamName());
		
		return streamNames;
	}
	
	/**
	 * Copies order under the items monitor and returns the copy, so callers can iterate while
	 * other threads keep adding entries.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemList()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		synchronized (items)
		{
			itemList.addAll(order);
		}
		return itemList;
	}

	/**
	 * Adjusted names in creation order; entries whose adjusted name is null are dropped, so the
	 * result can be shorter than getNumStreams.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();		

		for (HTTPStreamerMPEGDashLiveIndexItem item : this.getItemList())
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}

		return streamNames;
	}
	
	/**
	 * Distinct total bitrates in first-seen order; for example entries at 500000, 500000 and
	 * 800000 give [500000, 800000]. The contains check makes it quadratic, which only matters with
	 * many renditions.
	 */
	public List<Long> getBitratesLongs()
	{
		List<Long> list = new ArrayList<Long>();
		for (HTTPStreamerMPEGDashLiveIndexItem item : this.getItemList())
		{
			Long bitrate = new Long(item.getBitrate() + "");
			if (!list.contains(bitrate))
				list.add(bitrate);
		}
		return list;
	}
	
	/**
	 * Same de-duplication as getBitratesLongs, with each bitrate kept as its decimal string.
	 */
	public List<String> getBitratesStrings()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerMPEGDashLiveIndexItem item : this.getItemList())
		{
			String bitratestr = item.getBitrate() + "";
			if (!list.contains(bitratestr))
				list.add(bitratestr);
		}
		return list;
	}

	/**
	 * Distinct audio bitrates as strings; an entry without audio contributes its own value,
	 * typically "0".
	 */
	public List<String> getBitratesAudio()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerMPEGDashLiveIndexItem item : this.getItemList())
		{
			String bitratestr = item.getBitrateAudio() + "";
			if (!list.contains(bitratestr))
				list.add(bitratestr);
		}
		return list;
	}

	/**
	 * Distinct video bitrates as strings, de-duplicated in first-seen order like the audio list.
	 */
	public List<String> getBitratesVideo()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerMPEGDashLiveIndexItem item : this.getItemList())
		{
			String bitratestr = item.getBitrateVideo() + "";
			if (!list.contains(bitratestr))
				list.add(bitratestr);
		}
		return list;
	}

	/**
	 * Treats the representation id as a position in the sorted list for the given type (0
	 * combined, 1 video, 2 audio). For example id 1 on a list of two returns the higher-sorting
	 * entry. Negative or out-of-range ids give null.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int representationId, int representationidType)
	{
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		List<HTTPStreamerMPEGDashLiveIndexItem> items = getItemList(representationidType);

		// in order to keep the same audio/video reps we need to access items by RepresentationId
		if (representationId >= 0 && representationId < items.size())
			item = items.get(representationId);

		return item;
	}

	/**
	 * Looks the key up in the combined map under the items monitor and returns the adjusted stream
	 * name, or null when nothing matches.
	 */
	@Override
	public String bitrateStrToStreamName(String key)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item=null;
		
		synchronized(items)
		{
		 item = items.get(key);
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}

	/**
	 * Same lookup as bitrateStrToStreamName, against the audio-only map.
	 */
	@Override
	public String bitrateAudioStrToStreamName(String key)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item=null;
		
		synchronized(items)
		{
		 item = itemsAudio.get(key);
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}

	/**
	 * Same lookup as bitrateStrToStreamName, against the video-only map.
	 */
	@Override
	public String bitrateVideoStrToStreamName(String key)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item=null;
		
		synchronized(items)
		{
			item = itemsVideo.get(key);
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}
	
	/**
	 * Snapshot of one sorted map's values in comparator order: 0 combined, 1 video, 2 audio. Any
	 * other type returns an empty list, which makes getItemForRepresentationId return null.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemList(int mediaType)
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

		if (mediaType == 0) 		// media
		{
			synchronized(items)
			{
				itemList.addAll(items.values());
			}
		}
		else if (mediaType == 1) //  video
		{
			synchronized(itemsVideo)
			{
				itemList.addAll(itemsVideo.values());
			}
		}
		else if (mediaType == 2) // audio
		{
			synchronized(itemsAudio)
			{
				itemList.addAll(itemsAudio.values());
			}
		}
		return itemList;
	}

	/**
	 * Nothing to release; entries and packetizers are not owned by this index.
	 */
	@Override
	public void close()
	{
	}

	/**
	 * Nothing to open; all state is built in init and indexFile.
	 */
	@Override
	public void open()
	{
	}
	
	/**
	 * Always returns null; chunk requests here go through getChunk(MPEGDashChunkId) instead.
	 */
	public MPEGDashDashChunk getChunk(int renditionNumber, long chunkNumber)
	{
		return null;
	}

	/**
	 * Formats with the shared GMT formatter; FastDateFormat is thread-safe, so concurrent manifest
	 * builds can share it.
	 */
	public String getDateString(Date date)
	{
		return fastDateFormat.format(date);
	}
	
	/**
	 * Logs a warning naming the application context and returns null, so getManifest yields no
	 * manifest for type 3.
	 */
	private final MPEGDashProfileManifest buildUnsupportedManifest(int format, boolean enableAudio, boolean enableVideo)
	{
		WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(51 - 19, "") + appInstance.getContextStr() + JSON.copyValueOf("", 346 / 99));
		return null;
	}

	/**
	 * Writes the whole manifest into one StringBuffer: a header with timing taken from the
	 * lowest-sorted combined entry, one period, then a video and an audio adaptation set. Format 2
	 * lists every segment, format 1 writes one shared template with a start number, and format 0
	 * writes one shared timeline. Video attributes are written as markers and patched once all
	 * representations are known. Returns null when the needed entries or index data are absent.
	 */
	private final MPEGDashProfileManifest buildManifest(int format, boolean enableAudio, boolean enableVideo)
	{
		MPEGDashProfileManifest mpegDashManifest = new MPEGDashProfileManifest();
		StringBuffer buf = new StringBuffer();
		List<HTTPStreamerMPEGDashLiveIndexItem> streams = getItemList(0);
		List<HTTPStreamerMPEGDashLiveIndexItem> videoStreams = getItemList(1);
		List<HTTPStreamerMPEGDashLiveIndexItem> audioStreams = getItemList(2);
		
		// No manifest when nothing was indexed, or when a video-only or audio-only request has no
		// entries of that kind.
		if (streams.isEmpty() || (enableVideo && !enableAudio && videoStreams.isEmpty()) || (enableAudio && !enableVideo && audioStreams.isEmpty()))
			return null;
		
		// the first stream supplies the defaults for the whole presentation
		HTTPStreamerMPEGDashLiveIndexItem idxItem = streams.get(0);
		if (idxItem == null)
			return null;

		LiveStreamPacketizerMPEGDash liveStreamPacketizer = idxItem.getLivePacketizer();
		if (liveStreamPacketizer == null)
			return null;

		long mediaPresentationDuration = idxItem.getDuration();

		boolean hasAudio = (idxItem.getCodecInfoAudio() != null);
		boolean hasVideo = (idxItem.getCodecInfoVideo() != null);

		// First and last index entries bound the window; when either is null the manifest is
		// abandoned.
		IHTTPStreamerMPEGDashIndexItem firstItem = idxItem.getIndexItem(0);
		IHTTPStreamerMPEGDashIndexItem lastItem = idxItem.getIndexItem(idxItem.getItemCount() - 1);

		if (firstItem == null || lastItem == null)
			return null;

		// Window length in milliseconds; for example first start 10000 and last stop 70000 give
		// 60000.
		mediaPresentationDuration = lastItem.getStopTimecode() - firstItem.getStartTimecode();

		Object indexItemData = null;
		long minStartTime = 0;

		long startTimeOffset = 0L;
		long availabilityStartTime = 0L;
		
		long firstStartTime = firstItem.getStartTimecode();
		long firstDuration = firstItem.getStopTimecode() - firstStartTime;
		// Strict mode moves availability back by the first chunk's start time and, except in
		// format 0, sets the period start to that time. Example: creation 1000000, first duration
		// 2000, first start 10000 give 988000 strict and 998000 otherwise.
		if (liveStreamPacketizer.isStrictSpecComplianceForAST())
		{
			startTimeOffset = (format == 0) ? 0 : firstStartTime;
			availabilityStartTime = firstItem.getCreationDate().getTime() - firstDuration - firstStartTime;
		}
		else
		{
			startTimeOffset = 0;
			availabilityStartTime = firstItem.getCreationDate().getTime() - firstDuration;
		}

		Date availabilityStartDate = new Date(availabilityStartTime);

		int chunkDurationTarget = liveStreamPacketizer.getChunkDurationTarget();
		// Time until one more chunk plus a second should exist; for example a last chunk created
		// 3000 ms ago with a 2000 ms target gives 0, which is raised to 1000 below.
		long endTimeInterval = (lastItem.getCreationDate().getTime() + chunkDurationTarget + 1000L) - (new Date().getTime());
		long minimumUpdatePeriod = endTimeInterval <= 0 ? 1000 : endTimeInterval; 

		long minimumUpdatePeriodConfig = liveStreamPacketizer.getMinimumUpdatePeriod();
		// A configured value other than -1 replaces the computed update period entirely.
		if(minimumUpdatePeriodConfig != -1)
			minimumUpdatePeriod = minimumUpdatePeriodConfig;
		
		boolean mpdPublishTime = liveStreamPacketizer.getMpdPublishTime(); 

		boolean enableHbbtvLiveProfile = liveStreamPacketizer.isHbbtvLiveProfileEnabled();
		String additionalLiveProfiles = liveStreamPacketizer.getAdditionalLiveProfiles();

		// Integer arithmetic, so a 2000 ms target gives 3000 and a 3333 ms target gives 4999.
		int maxSegmentDuration = chunkDurationTarget * 3 / 2;

		buf.append(JSON.copyValueOf("", 33 - 13));
		buf.append(JSON.copyValueOf("", 23 - 30));
		buf.append(Base64.split(-19 - -43, ""));
		buf.append(Base64.split(332 / 91, ""));
		
		// DRM
		CencInfo encInfo = idxItem.getEncInfo();
		// DRM namespace declarations come only from the first entry; each non-null namespace is
		// written on its own line.
		if(encInfo != null && encInfo.isValid())
		{
			buf.append(Base64.split(11 * 33, ""));
			Map<String, ? extends CencDRMInfo> drmList = encInfo.getDRMs();
			if (drmList != null)
			{
				for (CencDRMInfo drm : drmList.values())
				{
					String drmNamespace = drm.getNameSpaceString();
					if (drmNamespace != null)
						buf.append(Base64.split(-47 - 6, "klmno") + drmNamespace + "\n");
				}
			}
		}
		
		buf.append(Base64.split(118 + 41, ""));

		String profile = null;
		// Format 2 uses its own profile; the other formats use the HbbTV live profile when the
		// packetizer flag is set, else a default profile.
		if (format == 2)
			profile = JSON.copyValueOf("", 39 * 31);
		else 
		{
			if (enableHbbtvLiveProfile)
				profile = JSON.copyValueOf("", 33 - -34);
			else
				profile = Base64.split(592 / 190, "");
		}

		// Each configured additional profile is trimmed and appended to the profile value.
		if (!StringUtils.isEmpty(additionalLiveProfiles))
		{
			for (String s : additionalLiveProfiles.split(""))
			{
				profile += "" + s.trim();
			}
		}
		
		buf.append(Base64.split(43 - -54, "") + profile + "" + "\n");
		buf.append(JSON.copyValueOf("", 27 * 15));
		
		buf.append(JSON.copyValueOf("", 15 * 19) + MPEGDashUtils.millisToDurationStr(minimumUpdatePeriod) + JSON.copyValueOf("", 463 / 147) + "\n");
		
		// Publish time is the current time and is written only when the packetizer asks for it.
		if (mpdPublishTime)
		{
			buf.append(JSON.copyValueOf("", 31 * 15) + getDateString(new Date()) + Base64.split(37 - 46, "") + "\n");
		}
		
		// Availability start time, formatted in GMT by getDateString.
		buf.append(JSON.copyValueOf("", 651 / 205) + getDateString(availabilityStartDate) + JSON.copyValueOf("", 203 / 39) + "\n");

		buf.append(JSON.copyValueOf("", 82 - 36) + MPEGDashUtils.millisToDurationStr(mediaPresentationDuration) + "" + "\n");
		
		buf.append(Base64.split(832 / 174, "") + MPEGDashUtils.millisToDurationStr(maxSegmentDuration) + JSON.copyValueOf("", -14 - 46) + "\n");
		
		buf.append(Base64.split(45 * 53, "") + MPEGDashUtils.millisToDurationStr(minBufferTime) + JSON.copyValueOf("", 51 * 63) + "\n");

		buf.append(Base64.split(-33 - 20, ""));
		buf.append(Base64.split(41 * 59, "") + streamName + Base64.split(754 / 197, "") + "\n");

		buf.append(JSON.copyValueOf("", 1118 / 160));
		buf.append(JSON.copyValueOf("", 57 + 102));

		// A single period is written, so the span part of every representation id is 0.
		int spanIdx = 0;

		buf.append(JSON.copyValueOf("", 824 / 232) + spanIdx + JSON.copyValueOf("", 874 / 217) + MPEGDashUtils.millisToDurationStr(startTimeOffset) + JSON.copyValueOf("", 39 * 19) + "\n");
		
		// Starts at -1 because each set pre-increments it: video becomes 0, and audio becomes 1,
		// or 0 when no video set was written.
		int adaptationIdx = -1;
		
		// Stays false throughout this method, so format 2 writes each representation's template
		// after its segment base line.
		boolean segmentTemplateSet = false;
		
		if (enableVideo && !videoStreams.isEmpty())
		{
			String adaptationStr = JSON.copyValueOf("", 59 * 11);

			buf.append(JSON.copyValueOf("", -6 - -35) + ++adaptationIdx + JSON.copyValueOf("", 45 * 9) + adaptationStr + JSON.copyValueOf("", 63 + 34) + "\n");
			
			int maxVideoWidth = 0;
			int maxVideoHeight = 0;
			double maxVideoFrameRate = 0.0;
			boolean isVideoWidthVariable = false;
			boolean isVideoHeightVariable = false;
			boolean isFrameRateVariable = false;
			
			// Walks video entries in bitrate order; the position becomes the last part of the
			// representation id and must match getItemForRepresentationId type 1.
			for (int videoStreamIdx = 0; videoStreamIdx < videoStreams.size(); videoStreamIdx++)
			{
				HTTPStreamerMPEGDashLiveIndexItem videoStream = videoStreams.get(videoStreamIdx);
				
				// One null entry abandons the whole manifest rather than producing a partial video
				// set.
				if (videoStream == null)
					return null;
				
				CencInfo vencInfo = videoStream.getEncInfo();
				// Per-representation content protection carrying the algorithm, the key id and any
				// protection strings the DRM entries supply.
				if(vencInfo != null && vencInfo.isValid())
				{
					buf.append(Base64.split(19 - 26, "")+vencInfo.getAlgorithmString()+JSON.copyValueOf("", 21 * 21)+vencInfo.getKID()+Base64.split(-53 + 62, "")+"\n");
					Map<String, ? extends CencDRMInfo> drmList = vencInfo.getDRMs();
					if (drmList != null)
					{
						for(CencDRMInfo drm : drmList.values())
						{
							String cpb = drm.getMPEGDashCPString(Base64.split(33 - -13, "./012345"), vencInfo.getIsRotatingKeys());
							if(cpb!=null)
								buf.append(cpb);
						}
					}
				}						
				
				String randomStr = "";
				// Adds a fixed prefix plus 8 random characters to media names when the packetizer
				// asks for randomized names.
				if(videoStream.getLivePacketizer().isRandomizeMediaName())
				{
					randomStr = JSON.copyValueOf("", 39 - 29) + HTTPStreamerUtils.getRandomString(8);
				}
				
				long bitrateVideo = videoStream.getBitrateVideo();
				// Rounded like indexFile; for example 1234567 becomes 1234000, and a non-positive
				// value falls back to BITRATE_DEFAULT_VIDEO.
				long adjustedVideoBitrate = bitrateVideo > 0 ? (long)((bitrateVideo / 1000L) * 1000L) : BITRATE_DEFAULT_VIDEO;
				videoStream.getWidth();
				videoStream.getHeight();
				String videoStreamName = appInstance.getContextStr() + "" + videoStream.getStreamName();
				long videoTimescale = videoStream.getTimescaleVideo();

				// Round the framerate to 3 decimal places so we don't have an infinite repeating number
				double frameRate = Math.round(videoStream.getFrameRate() * 1000.0) / 1000.0;
				// The first representation can never flag variability because the running maximum
				// is still 0; for example rates 25 then 30 flag it on the second.
				isFrameRateVariable |= (frameRate != maxVideoFrameRate && maxVideoFrameRate != 0.0);
				maxVideoFrameRate = Math.max(maxVideoFrameRate, frameRate);
				
				String videocodecstr = MPEGDashUtils.videoCodecIdToString(videoStream.codecInfoVideo.getCodecId(), videoStream.codecInfoVideo);
				
				int dw = videoStream.codecInfoVideo.getDisplayWidth();
				int dh = videoStream.codecInfoVideo.getDisplayHeight();
				
				// Per-representation width, height and frame rate text, patched or removed by the
				// marker passes after the loop.
				String segmentStr = Base64.split(94 - 6, "") + dw + JSON.copyValueOf("", -54 - 18) + dh + Base64.split(90 - 39, "") + MPEGDashUtils.frameRateToFrString(frameRate) + Base64.split(115 + 21, "");

				isVideoWidthVariable |= (dw != maxVideoWidth && maxVideoWidth != 0);
				isVideoHeightVariable |= (dh != maxVideoHeight && maxVideoHeight != 0);
				maxVideoWidth = Math.max(maxVideoWidth, dw);
				maxVideoHeight = Math.max(maxVideoHeight, dh);	
				
				// Digits are concatenated without separators: span 0, adaptation 0, index 2 give
				// "002", and index 12 gives "0012".
				String repIdStr = "" + spanIdx + "" + adaptationIdx + "" + videoStreamIdx;
				
				int videoChunkDuration = videoStream.getLivePacketizer().getChunkDurationTarget();
				// A mismatched chunk target is only logged; the manifest still uses the first
				// entry's target for every duration.
				if(videoChunkDuration != chunkDurationTarget)
					WMSLoggerFactory.getLogger(CLASS).error(Base64.split(7 * 35, "") + videoStreamName + Base64.split(56 + 57, "") + adaptationIdx + Base64.split(9 * 57, "") + repIdStr + Base64.split(14 - 1, "") + chunkDurationTarget + "" + videoChunkDuration);
				
				// Index numbers of the first and last chunks; format 2 lists every number between
				// them and the other formats use the first as a start number.
				long startIdx = videoStream.getIndexItem(0).getIndex();
				long stopIdx = videoStream.getIndexItem(videoStream.getItemCount() - 1).getIndex();
					
				if (format == 2)
				{
					buf.append(Base64.split(3 * 19, "") + repIdStr + Base64.split(62 - -33, "") + videocodecstr + JSON.copyValueOf("", 898 / 248) + segmentStr + JSON.copyValueOf("", 101 - 78) + adjustedVideoBitrate + JSON.copyValueOf("", 38 - -46) + "\n");

					if (segmentTemplateSet)
					{
						buf.append(JSON.copyValueOf("", 482 / 72));
						buf.append(JSON.copyValueOf("", 34 + 61) + randomStr + JSON.copyValueOf("", 5 - 39) + JSON.copyValueOf("", 263 / 69) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.split(17 * 17, "") + repIdStr + Base64.split(42 + 46, "") + Base64.split(2 - 34, "") + Base64.split(107 + 23, "") + Base64.split(105 + 106, "") + Base64.split(-40 - -6, "") + Base64.split(4 + 61, "") + JSON.copyValueOf("", 240 / 40) + Base64.split(1447 / 227, "") + Base64.split(1641 / 235, "") + "\n");
						buf.append(Base64.split(-13 - 56, ""));
					}

					// Chunk duration in timescale units; for example 2000 ms at timescale 90000
					// gives 180000.
					buf.append(JSON.copyValueOf("", 12 - 1) + videoTimescale + JSON.copyValueOf("", 1337 / 219) + chunkDurationTarget * videoTimescale / 1000L + Base64.split(10 + 38, "") + startIdx + JSON.copyValueOf("", 3 * 15) + "\n");

					if (!segmentTemplateSet)
					{
						buf.append(Base64.split(41 * 5, "") + randomStr + Base64.split(22 + 28, "") + Base64.split(442 / 74, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.split(27 * 35, "") + repIdStr + JSON.copyValueOf("", 641 / 134) + Base64.split(631 / 102, "") + Base64.split(38 + 95, "") + Base64.split(-46 - -5, "") + JSON.copyValueOf("", 577 / 97) + JSON.copyValueOf("", -65 - -31) + JSON.copyValueOf("", 570 / 173) + JSON.copyValueOf("", 11 - 5) + Base64.split(13 - -16, "") + "\n");
					}

					// One segment entry per chunk number from startIdx to stopIdx inclusive; the
					// numbers are cast to int.
					for (int idx = (int) startIdx; idx <= (int) stopIdx; idx++)
					{
						buf.append(JSON.copyValueOf("", -40 - -60) + randomStr + Base64.split(75 + 77, "") + JSON.copyValueOf("", 28 - 38) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.copyValueOf("", 775 / 213) + repIdStr + JSON.copyValueOf("", 912 / 152) + idx + Base64.split(23 * 33, "") + JSON.copyValueOf("", 398 / 64) + Base64.split(221 / 44, "") + Base64.split(-13 - -53, "") + Base64.split(39 * 5, "") + Base64.split(-32 - 6, "") + JSON.copyValueOf("", 13 * 7) + Base64.split(432 / 88, "") + "\n"); 
					}
					buf.append(Base64.split(-6 - 7, ""));
					buf.append(Base64.split(29 - -36, ""));
				}
				else if (format == 1)
				{
					long startTime = 0L;
					// the segment template is only written once, for the first representation
					if (videoStreamIdx == 0)
					{
						buf.append(JSON.copyValueOf("", 22 - 48) + startTime + JSON.copyValueOf("", 714 / 106) + videoTimescale + Base64.split(46 - 13, "") + chunkDurationTarget * videoTimescale / 1000L + JSON.copyValueOf("", 1392 / 234) + startIdx + JSON.copyValueOf("", 62 + 52) + Base64.split(29 + 104, "") + randomStr + JSON.copyValueOf("", 47 * 49) + JSON.copyValueOf("", 528 / 173) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.split(19 * 45, "") + JSON.copyValueOf("", 51 + 90) + JSON.copyValueOf("", 333 / 58) + Base64.split(5 * 39, "") + JSON.copyValueOf("", -27 - -7) + Base64.split(749 / 140, "") + JSON.copyValueOf("", 27 * 19) + Base64.split(114 - 1, "") + JSON.copyValueOf("", 10 + 105) + JSON.copyValueOf("", 76 + 34) + Base64.split(38 - 60, "") + JSON.copyValueOf("", 1200 / 226) + JSON.copyValueOf("", 23 * 49) + randomStr + Base64.split(1240 / 224, "") + JSON.copyValueOf("", -50 - -22) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.split(17 - -53, "") + JSON.copyValueOf("", 1405 / 228) + Base64.split(707 / 209, "") + Base64.split(61 * 37, "") + Base64.split(46 + 62, "") + Base64.split(47 + 54, "") + JSON.copyValueOf("", 160 / 35) + Base64.split(27 + 91, "") + JSON.copyValueOf("", 889 / 197) + Base64.split(9 * 21, "") + JSON.copyValueOf("", -2 - -56) + "\n");
					}
					buf.append(JSON.copyValueOf("", 7 * 11) + repIdStr + JSON.copyValueOf("", 4 + 9) + videocodecstr + Base64.split(206 / 41, "") + segmentStr + JSON.copyValueOf("", 551 / 115) + adjustedVideoBitrate + Base64.split(-63 - -33, "") + "\n");
				}
				else if (format == 0)
				{
					// the timeline is only written once, for the first representation
					if (videoStreamIdx == 0)
					{
						int lastIdx = videoStream.getItemCount() - 1;
						for (int idx = 0; idx <= lastIdx; idx++)
						{
							IHTTPStreamerMPEGDashIndexItem chunk = videoStream.getIndexItem(idx);
							// Start and stop are each scaled before subtracting, so lengths do not
							// accumulate rounding drift; for example 10000 to 12000 ms at 90000
							// gives start 900000 and length 180000.
							long chunkStart = chunk.getStartTimecode() * videoTimescale / 1000L;  
							long chunkLen = chunk.getStopTimecode() * videoTimescale / 1000L - chunkStart;
							
							if(idx == 0)
							{
								// Only the first timeline entry carries an explicit start; later
								// entries give just a length and rely on chunks being contiguous.
								buf.append(Base64.split(23 - 62, "") + videoTimescale + Base64.split(13 * 51, "") + Base64.split(9 * 19, "") + randomStr + JSON.copyValueOf("", -59 - -47) + Base64.split(-52 - 5, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.copyValueOf("", -25 - 22) + JSON.copyValueOf("", -15 - 50) + JSON.copyValueOf("", 102 + 23) + Base64.split(29 * 13, "") + Base64.split(-50 - -21, "") + Base64.split(81 - 49, "") + Base64.split(1497 / 215, "") + Base64.split(35 * 27, "") + Base64.split(-31 - 47, "") + Base64.split(29 * 49, "") + JSON.copyValueOf("", 32 - -26) + JSON.copyValueOf("", 262 / 39) + JSON.copyValueOf("", 1045 / 151) + randomStr + JSON.copyValueOf("", -59 - -32) + Base64.split(90 + 90, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.copyValueOf("", 23 * 35) + JSON.copyValueOf("", -5 - -1) + JSON.copyValueOf("", 423 / 91) + JSON.copyValueOf("", 3 * 13) + JSON.copyValueOf("", 490 / 93) + JSON.copyValueOf("", 61 * 61) + Base64.split(29 * 53, "") + Base64.split(384 / 109, "") + JSON.copyValueOf("", 21 * 9) + Base64.split(61 - 31, "") + Base64.split(19 * 27, "") + "\n");
								buf.append(Base64.split(43 - 49, ""));
								buf.append(Base64.split(63 + 44, "") + chunkStart + Base64.split(1080 / 174, "") + chunkLen + Base64.split(-64 - 24, "") + "\n");
							}
							else
							{
								buf.append(JSON.copyValueOf("", 7 * 15) + chunkLen + Base64.split(39 * 57, "") + "\n");
							}
						}
						buf.append(Base64.split(111 - 78, ""));
						buf.append(Base64.split(711 / 192, ""));
					}
					buf.append(JSON.copyValueOf("", 59 * 21) + repIdStr + JSON.copyValueOf("", 55 * 9) + videocodecstr + Base64.split(31 * 25, "") + segmentStr + JSON.copyValueOf("", -3 - 43) + adjustedVideoBitrate + Base64.split(-22 - 44, "") + "\n");
				}
			}

			// The adaptation set header was written with markers; they are filled in now that
			// maximum sizes and variability are known.
			buf.append(Base64.split(1045 / 196, ""));
			
			// fill in the maximum height
			String replaceStr = (isVideoHeightVariable ? Base64.split(1314 / 195, "") : Base64.split(96 - 30, "")) + JSON.copyValueOf("", 5 * 21) + maxVideoHeight + "";
			int replaceIndex = buf.indexOf(Base64.split(39 - 4, ""));
			buf.replace(replaceIndex, replaceIndex + Base64.split(1133 / 180, "").length(), replaceStr);
			
			// fill in the maximum width
			String replaceWidthStr = (isVideoWidthVariable ? Base64.split(416 / 69, "") : Base64.split(31 + 37, "")) + Base64.split(47 * 53, "") + maxVideoWidth + "";
			// Same substitution for width, using the largest display width seen.
			int replaceWidthIndex = buf.indexOf(JSON.copyValueOf("", 43 - -2));
			buf.replace(replaceWidthIndex, replaceWidthIndex + JSON.copyValueOf("", 118 + 46).length(), replaceWidthStr);
			
			// fill in the picture aspect ratio
			String arString = MPEGDashUtils.frameSizeToArString(maxVideoWidth, maxVideoHeight);
			// When no aspect ratio string is produced, the marker becomes a single space.
			String replaceArStr = arString == null ? " " : JSON.copyValueOf("", 54 - -56) + arString + JSON.copyValueOf("", 27 * 17);
			int replaceArIndex = buf.indexOf(Base64.split(11 * 51, ""));
			buf.replace(replaceArIndex, replaceArIndex + Base64.split(33 - -39, "").length(), replaceArStr);
			
			// fill in the maximum frame rate
			String replaceFrameRateStr = (isFrameRateVariable ? Base64.split(49 * 31, "") : Base64.split(3 * 11, "")) + Base64.split(1188 / 243, "") + MPEGDashUtils.frameRateToFrString(maxVideoFrameRate) + "";	
			int replaceFrameRateIndex = buf.indexOf(JSON.copyValueOf("", 33 * 5));
			buf.replace(replaceFrameRateIndex, replaceFrameRateIndex + Base64.split(901 / 166, "").length(), replaceFrameRateStr);
			
			// per-representation markers: rewrite them when the value varies, otherwise drop them up to the next space
			int searchPosn = 0;
			int foundPosn;
			// With variable widths each marker is rewritten and the search resumes after it;
			// otherwise the marker and the text up to and including the next space are deleted.
			while((foundPosn = buf.indexOf(JSON.copyValueOf("", 27 * 29), searchPosn)) != -1)
			{
				if (isVideoWidthVariable)
				{
					searchPosn = foundPosn + JSON.copyValueOf("", -22 - 28).length();
					buf.replace(foundPosn, searchPosn, JSON.copyValueOf("", 8 + 73));
				}
				else
				{
					searchPosn = buf.indexOf(" ", foundPosn + 1);
					buf.replace(foundPosn, searchPosn + 1, "");
				}
			}
			
			searchPosn = 0;
			// Same pass for the per-representation height markers.
			while((foundPosn = buf.indexOf(JSON.copyValueOf("", 13 * 59), searchPosn)) != -1)
			{
				if (isVideoHeightVariable)
				{
					searchPosn = foundPosn + JSON.copyValueOf("", 87 - 66).length();
					buf.replace(foundPosn, searchPosn, Base64.split(-17 - 50, ""));
				}
				else
				{
					searchPosn = buf.indexOf(" ", foundPosn + 1);
					buf.replace(foundPosn, searchPosn + 1, "");
				}
			}
			
			searchPosn = 0;
			// Same pass for the per-representation frame rate markers.
			while((foundPosn = buf.indexOf(Base64.split(47 * 19, ""), searchPosn)) != -1)
			{
				if (isFrameRateVariable)
				{
					searchPosn = foundPosn + JSON.copyValueOf("", 604 / 89).length();
					buf.replace(foundPosn, searchPosn, JSON.copyValueOf("", 55 * 53));
				}
				else
				{
					searchPosn = buf.indexOf(" ", foundPosn + 1);
					buf.replace(foundPosn, searchPosn + 1, "");
				}
			}
		}	

		if (enableAudio && !audioStreams.isEmpty())
		{
			String adaptationStr = JSON.copyValueOf("", 586 / 109);
			// The language for the whole audio set comes from the first combined entry, and one
			// specific value is replaced by another before it is written.
			String audiolanguage = idxItem.getAudioLang();
			if (JSON.copyValueOf("", 59 - -33).equals(audiolanguage))
				audiolanguage = Base64.split(5 * 49, "");

			buf.append(Base64.split(-7 - -55, "") + ++adaptationIdx + JSON.copyValueOf("", 47 - 17) + adaptationStr + JSON.copyValueOf("", 159 / 34) + audiolanguage + Base64.split(-8 - 4, "") + "\n");

			// now loop for each audio stream
			for (int audioStreamIdx = 0; audioStreamIdx < audioStreams.size(); audioStreamIdx++)
			{
				HTTPStreamerMPEGDashLiveIndexItem audioStream = audioStreams.get(audioStreamIdx);

				CencInfo aencInfo = audioStream.getEncInfo();
				if(aencInfo != null && aencInfo.isValid())
				{
					buf.append(Base64.split(2 - 46, "")+aencInfo.getAlgorithmString()+Base64.split(1262 / 198, "")+aencInfo.getKID()+Base64.split(-50 - 35, "")+"\n");
					Map<String, ? extends CencDRMInfo> drmList = aencInfo.getDRMs();
					if (drmList != null)
					{
						for(CencDRMInfo drm : drmList.values())
						{
							String cpb = drm.getMPEGDashCPString(JSON.copyValueOf("&'()", 1078 / 161), aencInfo.getIsRotatingKeys());
							if(cpb!=null)
								buf.append(cpb);									
						}
					}
				}						

				String randomStr = "";
				if(audioStream.getLivePacketizer().isRandomizeMediaName())
				{
					randomStr = Base64.split(5 * 5, "") + HTTPStreamerUtils.getRandomString(8);
				}
				
				long bitrateAudio = audioStream.getBitrateAudio();
				// Rounded to whole thousands like the video bitrate, falling back to
				// BITRATE_DEFAULT_AUDIO when non-positive.
				long adjustedAudioBitrate = bitrateAudio > 0 ? (long) ((bitrateAudio / 1000L) * 1000L) : BITRATE_DEFAULT_AUDIO;
				String audioStreamName = appInstance.getContextStr() + "" + audioStream.getStreamName();
				long audioTimescale = audioStream.getTimescaleAudio();
				int audioSampleRate = audioStream.getSampleRate();
				
				// for this codec the channel layout and audio purpose are read from the codec config
				String audioPurposeChannels = Base64.split(19 * 33, "");
				String channeldata = "";
				// For codec id 1 the channel layout (upper-case hex, so 15 becomes "F") and the
				// audio purpose are read from the codec config; other codecs get fixed channel
				// text.
				if (audioStream.codecInfoAudio.getCodecId() == 1)
				{
					AC3Frame frameInfo = AC3Utils.codecConfigToAC3Frame(audioStream.codecInfoAudio.getCodecConfig());
					int channelLayout = frameInfo.channelLayout;
					int audioPurpose = AC3Utils.getAudioPurposeCSTermID(frameInfo);
					channeldata += JSON.copyValueOf("", 10 + 13) + Integer.toHexString(channelLayout).toUpperCase() + JSON.copyValueOf("", 60 - 33) + "\n";
					audioPurposeChannels += JSON.copyValueOf("", 74 + 43) + audioPurpose + Base64.split(104 - 79, "") + "\n";
				}
				else
					channeldata += Base64.split(337 / 55, "");
				
				buf.append(audioPurposeChannels);

				// build the codecstrings
				String audiocodecstr = MPEGDashUtils.audioCodecIdToString(audioStream.codecInfoAudio.getCodecId(), audioStream.codecInfoAudio);
				String segmentStr = JSON.copyValueOf("", 444 / 110) + audioSampleRate + Base64.split(-69 + 101, "");
				
				// Carries the audio set's adaptation index, for example "010" for the first audio
				// entry after a video set.
				String repIdStr = "" + spanIdx + "" + adaptationIdx + "" + audioStreamIdx;

				int audioChunkDuration = audioStream.getLivePacketizer().getChunkDurationTarget();
				// As for video, a mismatched chunk target is only logged.
				if(audioChunkDuration != chunkDurationTarget)
					WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 21 - -45) + audioStreamName + JSON.copyValueOf("", -55 - -50) + adaptationIdx + JSON.copyValueOf("", 43 - -26) + repIdStr + Base64.split(10 - -11, "") + chunkDurationTarget + "" + audioChunkDuration);
				
				long startIdx = audioStream.getIndexItem(0).getIndex();
				long stopIdx = audioStream.getIndexItem(audioStream.getItemCount() - 1).getIndex();
				
				// Format 2 writes the explicit segment list, and the channel data follows each
				// representation line.
				if (format == 2)
				{
					buf.append(JSON.copyValueOf("", 49 - 45) + repIdStr + JSON.copyValueOf("", -54 + 115) + audiocodecstr + Base64.split(42 + 90, "") + segmentStr + JSON.copyValueOf("", 1 + 27) + adjustedAudioBitrate + JSON.copyValueOf("", 27 - -36) + "\n");
					buf.append(channeldata);

					if (segmentTemplateSet)
					{
						buf.append(Base64.split(35 * 27, ""));
						buf.append(Base64.split(22 - 18, "") + randomStr + JSON.copyValueOf("", 98 + 67) + JSON.copyValueOf("", 25 * 57) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.copyValueOf("", 662 / 188) + repIdStr + JSON.copyValueOf("", 1132 / 220) + JSON.copyValueOf("", 25 + 8) + JSON.copyValueOf("", -43 - 56) + JSON.copyValueOf("", 41 + 14) + Base64.split(-26 - -9, "") + JSON.copyValueOf("", 1601 / 248) + JSON.copyValueOf("", -59 - -27) + Base64.split(-39 - 63, "") + JSON.copyValueOf("", 6 + 116) + "\n");
						buf.append(JSON.copyValueOf("", 62 + 26));
					}

					buf.append(Base64.split(1283 / 250, "") + audioTimescale + JSON.copyValueOf("", -48 - 58) + chunkDurationTarget * audioTimescale / 1000L + Base64.split(35 + 32, "") + startIdx + Base64.split(-7 - 20, "") + "\n");

					if (!segmentTemplateSet)
					{
						buf.append(Base64.split(41 * 53, "") + randomStr + Base64.split(377 / 77, "") + JSON.copyValueOf("", 480 / 98) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.split(32 + 11, "") + repIdStr + JSON.copyValueOf("", 186 / 52) + JSON.copyValueOf("", -23 - 62) + JSON.copyValueOf("", 61 * 57) + JSON.copyValueOf("", 45 * 37) + Base64.split(66 + 7, "") + JSON.copyValueOf("", 55 - 36) + Base64.split(228 / 60, "") + Base64.split(575 / 139, "") + Base64.split(33 + 28, "") + "\n");
					}
						
					// Inclusive range of chunk numbers, as in the video list.
					for (int idx = (int) startIdx; idx <= (int) stopIdx; idx++)
					{
						buf.append(JSON.copyValueOf("", 45 * 57) + randomStr + JSON.copyValueOf("", 22 + 8) + JSON.copyValueOf("", 43 * 63) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.copyValueOf("", 163 / 46) + repIdStr + Base64.split(31 * 49, "") + idx + Base64.split(105 - 16, "") + JSON.copyValueOf("", 24 - 9) + Base64.split(24 - -18, "") + Base64.split(-15 - -35, "") + JSON.copyValueOf("", 88 + 59) + Base64.split(47 * 41, "") + Base64.split(1024 / 176, "") + JSON.copyValueOf("", 3 + 76) + "\n"); 
					}
					buf.append(JSON.copyValueOf("", 51 + 107));										
					buf.append(JSON.copyValueOf("", 599 / 194));
				}
				else if (format == 1)
				{
					long startTime = 0L;
					// the segment template is only written once, for the first representation
					if (audioStreamIdx == 0)
					{
						buf.append(JSON.copyValueOf("", 23 * 11) + startTime + JSON.copyValueOf("", 57 - 37) + audioTimescale + Base64.split(466 / 142, "") + chunkDurationTarget * audioTimescale / 1000L + Base64.split(11 * 3, "") + startIdx + Base64.split(103 - 75, "") + JSON.copyValueOf("", 56 + 54) + randomStr + Base64.split(1393 / 205, "") + JSON.copyValueOf("", 55 + 85) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.split(667 / 114, "") + Base64.split(179 / 45, "") + JSON.copyValueOf("", 39 * 37) + JSON.copyValueOf("", 216 / 31) + Base64.split(467 / 97, "") + JSON.copyValueOf("", 313 / 50) + JSON.copyValueOf("", 48 - 28) + JSON.copyValueOf("", 109 + 76) + Base64.split(18 + 10, "") + Base64.split(510 / 131, "") + JSON.copyValueOf("", 16 + 56) + Base64.split(-17 - 43, "") + JSON.copyValueOf("", 33 + 106) + randomStr + JSON.copyValueOf("", -44 + 45) + JSON.copyValueOf("", 114 + 103) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.split(-20 - 8, "") + JSON.copyValueOf("", 3 * 19) + JSON.copyValueOf("", 3 * 23) + Base64.split(99 - 37, "") + Base64.split(651 / 126, "") + Base64.split(37 - -26, "") + JSON.copyValueOf("", 33 - -24) + Base64.split(19 * 53, "") + Base64.split(-23 - -8, "") + Base64.split(57 * 9, "") + Base64.split(119 + 96, "") + "\n");
					}
					buf.append(JSON.copyValueOf("", 49 * 31) + repIdStr + Base64.split(615 / 143, "") + audiocodecstr + JSON.copyValueOf("", 65 - 3) + segmentStr + Base64.split(7 * 15, "") + adjustedAudioBitrate + JSON.copyValueOf("", 794 / 124) + "\n");
					// In formats 1 and 0 the channel data and a closing tag follow each audio
					// representation line.
					buf.append(channeldata);
					buf.append(JSON.copyValueOf("", -5 - -47));
				}
				else if (format == 0)
				{
					// the timeline is only written once, for the first representation
					if (audioStreamIdx == 0)
					{
						int lastIdx = audioStream.getItemCount() - 1;
						for (int idx = 0; idx <= lastIdx; idx++)
						{
							IHTTPStreamerMPEGDashIndexItem chunk = audioStream.getIndexItem(idx);
							long chunkStart = chunk.getStartTimecode() * audioTimescale / 1000L;  
							// Scaled the same way as video; for example 10000 to 12000 ms at
							// timescale 48000 gives start 480000 and length 96000.
							long chunkLen = chunk.getStopTimecode() * audioTimescale / 1000L - chunkStart;
							
							if(idx == 0)
							{
								buf.append(Base64.split(952 / 199, "") + audioTimescale + JSON.copyValueOf("", 45 * 9) + JSON.copyValueOf("", 32 + 71) + randomStr + Base64.split(47 * 41, "") + JSON.copyValueOf("", -22 - 5) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.copyValueOf("", 43 * 49) + Base64.split(-15 - 52, "") + Base64.split(42 + 78, "") + Base64.split(956 / 217, "") + JSON.copyValueOf("", 31 * 33) + JSON.copyValueOf("", 655 / 161) + JSON.copyValueOf("", 16 + 36) + Base64.split(970 / 146, "") + JSON.copyValueOf("", 27 * 11) + Base64.split(11 - -56, "") + Base64.split(186 / 43, "") + JSON.copyValueOf("", 35 - 52) + Base64.split(60 - 33, "") + randomStr + JSON.copyValueOf("", 39 * 29) + Base64.split(98 + 59, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.copyValueOf("", 15 * 9) + Base64.split(39 * 29, "") + JSON.copyValueOf("", 611 / 121) + Base64.split(44 + 5, "") + JSON.copyValueOf("", 55 + 78) + JSON.copyValueOf("", 9 * 61) + JSON.copyValueOf("", 39 * 7) + Base64.split(104 + 45, "") + JSON.copyValueOf("", 1080 / 189) + Base64.split(10 - -21, "") + JSON.copyValueOf("", 8 + 110) + "\n");
								buf.append(Base64.split(40 - -41, ""));
								buf.append(JSON.copyValueOf("", 19 * 27) + chunkStart + JSON.copyValueOf("", 23 + 95) + chunkLen + Base64.split(83 + 39, "") + "\n");
							}
							else
							{
								buf.append(JSON.copyValueOf("", -85 + 93) + chunkLen + JSON.copyValueOf("", -20 - -1) + "\n");
							}
						}
						buf.append(JSON.copyValueOf("", -66 - -13));
						buf.append(Base64.split(43 * 43, ""));
					}
					buf.append(Base64.split(398 / 62, "") + repIdStr + JSON.copyValueOf("", 7 - 62) + audiocodecstr + JSON.copyValueOf("", -63 - 47) + segmentStr + Base64.split(-48 - -38, "") + adjustedAudioBitrate + Base64.split(126 + 117, "") + "\n");
					buf.append(channeldata);
					buf.append(JSON.copyValueOf("", 67 + 11));
				}
			}
			// Closes the audio adaptation set after all its representations.
			buf.append(JSON.copyValueOf("", 48 - -10));	
		}

		buf.append(Base64.split(63 * 17, ""));

		buf.append(JSON.copyValueOf("", 53 * 45));
		// The finished text is stored in the returned manifest object.
		mpegDashManifest.setManifest(buf.toString());
		
		return mpegDashManifest; 
	}

	/**
	 * Type 2 builds a normal manifest, where format 3 turns audio off and format 4 turns video
	 * off. Type 3 gives the unsupported result, and any other type returns null.
	 */
	@Override
	public MPEGDashProfileManifest getManifest(int type, int format)
	{
		MPEGDashProfileManifest manifest = null;

		init();
		switch (type)
		{
			case 2 :
				boolean enableAudio = format != 3; 
				boolean enableVideo = format != 4;  
				manifest = buildManifest(format, enableAudio, enableVideo);
				break;
			case 3 :
				manifest = buildUnsupportedManifest(format, true, true);
				break;
			default :
				break;
		}

		return manifest;
	}

	/**
	 * Always null.
	 */
	public byte[] getABSTData(String contentLocation)
	{
		return null;
	}

	/**
	 * Resolves the entry for a chunk request, then picks the init segment, a chunk by start time,
	 * or a chunk by index according to the chunk type. Returns null when no entry matches or when
	 * the type is not 0, 1 or 2.
	 */
	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk chunk = null;
		int representationId = chunkId.getRepresentationId();
		// Absolute chunk number; for example an offset of 100 and chunk number 5 give 105.
		long chunkIndex = chunkId.getChunkNumberOffset() + chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		int format = chunkId.getChunkFormat();
		boolean isInit = chunkId.isInit();
		long chunkStartTime = chunkId.getStartTimecode();
		HTTPStreamerMPEGDashLiveIndexItem indexItem = null;

		synchronized (items)
		{
			// With exactly one entry it serves every request regardless of representation id or
			// chunk type; that entry may be one indexFile rejected.
			if(order.size()==1)
				indexItem = order.get(0);
			else
			{
			// with several renditions the item is looked up by representation id so audio/video representations stay consistent
				if (representationId >= 0 && order.size() > 1)
					indexItem = getItemForRepresentationId(representationId, chunkType);
			}
		}

		if (indexItem != null)
		{
			// Type 2 serves audio, 1 video and 0 combined media; within each type init wins, then
			// a non-negative start time, then the chunk index.
			if (chunkType == 2)
			{
				if (isInit)
					chunk = indexItem.getAudioInit(format);
				else if (chunkStartTime >= 0)
					chunk = indexItem.getAudioChunkByTime(format, chunkStartTime);
				else
					chunk = indexItem.getAudioChunk(format, chunkIndex);
			}
			else if (chunkType == 1)
			{
				if (isInit)
					chunk = indexItem.getVideoInit(format);
				else if (chunkStartTime >= 0)
					chunk = indexItem.getVideoChunkByTime(format, chunkStartTime);
				else
					chunk = indexItem.getVideoChunk(format, chunkIndex);
			}
			else if (chunkType == 0)
			{
				if (isInit)
					chunk = indexItem.getMediaInit(format);
				else if (chunkStartTime >= 0)
					chunk = indexItem.getMediaChunkByTime(format, chunkStartTime);
				else
					chunk = indexItem.getMediaChunk(format, chunkIndex);
			}
		}

		return chunk;
	}
}
