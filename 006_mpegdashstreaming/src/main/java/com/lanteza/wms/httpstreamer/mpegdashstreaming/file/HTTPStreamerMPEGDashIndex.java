/*
 * Indexes either one stream or the video renditions of a parsed playlist, sorts the usable ones
 * into combined, video-only and audio-only maps, builds manifest text from those maps and serves
 * chunks from them. init queues index items in the order list, either a single item or one per
 * playlist rendition. indexFile indexes each queued item and files the ones that have codec info
 * under stat-map keys. getManifest, buildManifest and getChunk then read sorted snapshots of those
 * maps, so a representation index means a position in bitrate-sorted order. The order list and
 * combined map are guarded by the lock on items, and every caller works on copies taken under that
 * lock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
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
 * Chunk and manifest requests go to the HTTPStreamerMPEGDashIndexItem objects it holds, one per
 * rendition. Representation numbers in the manifest and in chunk ids are positions in the sorted
 * maps, not positions in the order list.
 */
public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{
	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";

	public static final String DATEFORMAT = "";
	/**
	 * Fallback audio bandwidth written into the manifest when an audio item reports a bitrate of
	 * zero or less.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	/**
	 * Fallback video bandwidth written into the manifest when a video item reports a bitrate of
	 * zero or less.
	 */
	public static final int BITRATE_DEFAULT_VIDEO = 500000;	
	public static final String MANIFEST_FILENAME_PLACEHOLDERS = "";	
	
	/**
	 * Formats dates in the GMT zone with a US locale, so the output does not depend on the
	 * server's default zone or locale; getMPDDate is its only user here.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.split(107 + 79, ""), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Minimum buffer time in milliseconds, turned into a duration string by millisToDurationStr
	 * when the manifest header is written.
	 */
	protected int minBufferTime = 1500;

	/**
	 * Orders stat maps by a number parsed from one of two keys, falling back to the second key
	 * when the first is absent. Unequal maps never compare as 0, so two renditions with the same
	 * number both stay in a TreeMap instead of one replacing the other.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		@Override
		public int compare(Map<String, String> o1, Map<String, String> o2)
		{
			// Only maps with identical contents compare equal, so putting the same stats again
			// replaces the earlier entry.
			int ret = (o1.equals(o2) ? 0 : 1);
			if (ret != 0)
			{
				String i1String = o1.get(Base64.split(29 - 18, ""));
				if(i1String == null)
					i1String = o1.get(JSON.copyValueOf("", 540 / 140));

				String i2String = o2.get(JSON.copyValueOf("", 50 + 115));
				if(i2String == null)
					i2String = o2.get(Base64.split(19 - -49, ""));

				// The values must be decimal strings; indexFile stores bitrates as bitrate+"" for
				// this. If neither key is present, Long.valueOf(null) throws NumberFormatException
				// and the put fails.
				Long i1 = Long.valueOf(i1String);
				Long i2 = Long.valueOf(i2String);
				// Ascending order: 800000 against 1200000 gives a negative result, so the lower
				// bitrate sorts first and gets the lower representation index.
				ret = i1.compareTo(i2);
				// A numeric tie between different maps reports "greater", so the newer entry sorts
				// after the older one.
				if (ret == 0)
					ret = 1;
			}
			return ret;
		}
	};

	/**
	 * Every item created by init or indexPlaylist, in creation order, including items that
	 * indexFile later skips. It is always changed or copied while holding the lock on items.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
	/**
	 * Every item that passed indexFile, keyed by its combined stats; iteration order gives the
	 * representation ids for chunk type 0.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Items with a usable audio track, keyed by audio stats; iteration order gives the ids for
	 * chunk type 2.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Items with a usable video track, keyed by video stats; iteration order gives the ids for
	 * chunk type 1.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String serverConfigPath, String streamName,
			String serverIndexPath, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextTracks, String vodTranscodeNGRP)
	{		
		// The base class is initialised first because appInstance, streamName and the play window
		// are read right after this call.
		super.init(appContext, httpSession, serverConfigPath, streamName, serverIndexPath, playStart, playDuration, playSeek, timedTextTracks, vodTranscodeNGRP);

		MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream is created, named after the index path and stream name and tied to
		// the session. It is not fed by a live source.
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streams,0, new WMSProperties());
		this.stream.setName(serverIndexPath, null, streamName, null, 0, -1, 1);
		this.stream.setHTTPStreamerSession(httpSession);
	
		// Content type 2 is handled as a playlist, which can add several items. Any other type
		// adds one item whose name joins streamName and serverIndexPath.
		if ( appInstance.getMediaReaderContentType(streamName) == 2)
		{
			indexPlaylist();
		} else {			
			HTTPStreamerMPEGDashIndexItem indexItem = new HTTPStreamerMPEGDashIndexItem(this);
			indexItem.setStreamName(streamName + ""	+ serverIndexPath);
			indexItem.setPlayStart(this.getPlayStart());
			indexItem.setPlayDuration(this.getPlayDuration());
			indexItem.setPlaySeek(this.getPlaySeek());
			indexItem.setVODTranscodeNGRP(this.getVODTranscodeNGRP());
			// The lock on items guards order, so getOrderItems never copies it while it is being
			// added to.
			synchronized(items)
			{
				order.add(indexItem);
			}	
		}			
	}

	@Override
	public int getNumStreams()
	{
		// Counts every queued item, so items that failed indexing are included and this can exceed
		// the number of manifest representations.
		int count = 0;
		List<HTTPStreamerMPEGDashIndexItem> orderItems = getOrderItems();
		count = orderItems.size();
		return count;
	}
	
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderItems = getOrderItems();
		for (HTTPStreamerMPEGDashIndexItem indexItem : orderItems)
			list.add(indexItem.getStreamName());
		return list;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderItems = getOrderItems();
		for (HTTPStreamerMPEGDashIndexItem indexItem : orderItems)
		{
			// adjustStreamName may return null; those names are dropped, so this list can be
			// shorter than getStreamNamesRaw.
			String streamName = adjustStreamName(indexItem.getStreamName());
			if (streamName != null)
				list.add(streamName);
		}
		return list;
	}

	@Override
	public List<Long> getBitratesLongs()
	{
		List<Long> list = new ArrayList<Long>();
		List<HTTPStreamerMPEGDashIndexItem> orderItems = getOrderItems();
		for (HTTPStreamerMPEGDashIndexItem indexItem : orderItems)
		{
			// The bitrate goes through a string to become a Long. contains() drops duplicates and
			// keeps the order in which each value first appears.
			Long bitrate = Long.valueOf(indexItem.getBitrate()+"");
			if (!list.contains(bitrate))
				list.add(bitrate);
		}
		return list;
	}

	@Override
	public List<String> getBitratesStrings()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderItems = getOrderItems();
		for (HTTPStreamerMPEGDashIndexItem indexItem : orderItems)
		{
			String bitrate = indexItem.getBitrate()+"";
			if (!list.contains(bitrate))
				list.add(bitrate);
		}
		return list;
	}

	@Override
	public List<String> getBitratesAudio()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderItems = getOrderItems();
		for (HTTPStreamerMPEGDashIndexItem indexItem : orderItems)
		{
			String bitrate = indexItem.getBitrateAudio()+"";
			if (!list.contains(bitrate))
				list.add(bitrate);
		}
		return list;
	}

	/**
	 * Maps a manifest representation index to the item at that position in the sorted list for the
	 * chunk type. The maps are filled only by indexFile, so before that, and for an index out of
	 * range, the result is null. Example: with video items of 400000, 800000 and 1500000, id 1
	 * picks the 800000 item.
	 */
	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
		HTTPStreamerMPEGDashIndexItem item = null;
		List<HTTPStreamerMPEGDashIndexItem> itemsAV = getItemsOfType(chunkType);
		if (representationId >= 0 && representationId < itemsAV.size())
			item = itemsAV.get(representationId);	
		return item;
	}
		
	@Override
	public List<String> getBitratesVideo()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderItems = getOrderItems();
		for (HTTPStreamerMPEGDashIndexItem indexItem : orderItems)
		{
			String bitrate = indexItem.getBitrateVideo()+"";
			if (!list.contains(bitrate))
				list.add(bitrate);
		}
		return list;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	@Override
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		item = itemsAudio.get(bitrateStr);

		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}
	
	@Override
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		item = itemsVideo.get(bitrateStr);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	public void indexPlaylist()
	{
		// The path is used only in the log messages below.
		String playlistPath = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + this.streamExt + "" + this.streamName;
		try
		{	
			MediaList playlist = MediaListUtils.parseMediaList(this.appInstance, this.streamName, this.streamExt, this.httpStreamerSession);
			
			// A missing playlist sets reloadMediaList and returns without adding items, so the
			// index stays empty.
			if (playlist == null)
			{
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(29 - 32, "") + playlistPath + Base64.split(-23 - -45, ""));
				return;
			}
	
			MediaListSegment segment = playlist.getFirstSegment();
	
			// A playlist without a first segment is handled like a missing playlist.
			if (segment == null)
			{
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 55 * 61) + playlistPath + Base64.split(37 - -13, ""));
				return;
			}
	
			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() > 0)
			{
				// Only the first segment's renditions are read; later segments of the playlist are
				// not looked at.
				this.reloadMediaList = false;
				for (MediaListRendition rend : renditions)
				{
					// Only renditions of type 9 become items; all others are skipped silently.
					if (rend.getType() != 9)
						continue;
	
					String streamName = rend.getName();
					long audioBitrate = rend.getBitrateAudio();
					long videoBitrate = rend.getBitrateVideo();
					long totalBitrate = rend.getBitrateTotal();
					// A positive total wins; otherwise audio plus video is used. Example: total 0,
					// audio 128000 and video 2000000 give 2128000.
					long bitrate = (totalBitrate > 0 ? totalBitrate : audioBitrate + videoBitrate);
					HTTPStreamerMPEGDashIndexItem indexItem = new HTTPStreamerMPEGDashIndexItem(this);
					indexItem.setStreamName(streamName);
					indexItem.setBitrate(bitrate);
					indexItem.setBitrateAudio(audioBitrate);
					indexItem.setBitrateVideo(videoBitrate);
					indexItem.setResolvePlayAlias(true);
					// A positive value from the request overrides the rendition's own start,
					// duration or seek; zero or less falls back to the rendition's value.
					indexItem.setPlayStart(this.getPlayStart() > 0 ? this.getPlayStart() : rend.getPlayStart());
					indexItem.setPlayDuration(this.getPlayDuration() > 0 ? this.getPlayDuration() : rend.getPlayDuration());
					indexItem.setPlaySeek(this.getPlaySeek() > 0 ? this.getPlaySeek() : rend.getPlaySeek());
					indexItem.setVODTranscodeNGRP(this.getVODTranscodeNGRP());

					synchronized(items)
					{
						order.add(indexItem);
					}
				}
			} else {
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(206 / 46, "") + playlistPath + JSON.copyValueOf("", 39 - 14));
			}
		}
		catch(Exception e)
		{
			// Items added before the exception stay in order, so a partial playlist can still be
			// served.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.split(17 + 40, "") + playlistPath + Base64.split(649 / 118, ""), e);
		}
	}

	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession, String serverIndexPath)
	{
		boolean ret = false;
		List<HTTPStreamerMPEGDashIndexItem> orderItems = getOrderItems();
		for (HTTPStreamerMPEGDashIndexItem indexItem : orderItems)
		{
			String streamName = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{	
				indexItem.indexFile(httpSession, serverIndexPath);
				
				// Items without segments are skipped and never reach a map, so they get no
				// representation.
				if(indexItem.getItemCount() < 1)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 49 * 43) + streamName + Base64.split(415 / 74, ""));
					continue;
				}
				
				// Bitrates are truncated to whole thousands; 2128456 becomes 2128000. A track
				// under 1000 becomes 0 and is treated as absent below.
				long bitrateVideo = (indexItem.getBitrateVideo()/1000L)*1000L;
				long bitrateAudio = (indexItem.getBitrateAudio()/1000L)*1000L;
				long bitrate = (indexItem.getBitrate()/1000L)*1000L;
	
				boolean hasVideo = bitrateVideo > 0;
				boolean hasAudio = bitrateAudio > 0;
	
				// A video bitrate without video codec info drops the whole item, audio included.
				if (hasVideo && indexItem.codecInfoVideo == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(81 + 110, "") + streamName + Base64.split(9 * 23, ""));
					continue;
				}
	
				if (hasAudio)
				{
					if (indexItem.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 21 * 51) + streamName + Base64.split(251 / 47, ""));
						continue;
					}
					else
					{
						int sampleRate = indexItem.codecInfoAudio.getAudioSampleFrequency();
						// Audio with codec id 1 is only accepted at 48000 Hz; any other rate drops
						// the item.
						if (indexItem.codecInfoAudio.getCodecId() == 1
							&& sampleRate != 48000)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(-63 - -57, "") + streamName + JSON.copyValueOf("", 55 * 33) + sampleRate + JSON.copyValueOf("", 64 + 10));
							continue;
						}
					}
				}
	
				// set valid
				if (hasVideo || hasAudio)
					ret = true;
				
				// All three maps are filled under the items lock so that snapshots taken by
				// getItemsOfType(0) match the order list.
				synchronized(items)
				{
					String language = indexItem.getAudioLang();
					// One particular language value is replaced by another before it goes into the
					// keys and the manifest.
					if(Base64.split(21 * 7, "").equals(language))
						language = Base64.split(1410 / 254, "");
					
					// Defaults to 2 channels; the value is used only when audio is present.
					int channels = 2;
					if (hasAudio)
						channels = indexItem.codecInfoAudio.getAudioChannels();
				
					if(hasVideo)
					{
						// The video key holds the rounded video bitrate and the codec string.
						Map<String, String> vStats = new HashMap<String, String>();
						vStats.put(Base64.split(15 * 43, ""), bitrateVideo+"");
						String videoCodecStr = MPEGDashUtils.videoCodecIdToString(indexItem.codecInfoVideo.getCodecId(), indexItem.codecInfoVideo);
						vStats.put(JSON.copyValueOf("", 39 * 19), videoCodecStr);
						
						this.itemsVideo.put(vStats, indexItem);
					}
	
					if(hasAudio)
					{
						// The audio key holds the rounded audio bitrate, channel count, language
						// and codec string, so renditions that differ only in language stay
						// separate.
						Map<String, String> aStats = new HashMap<String, String>();
						aStats.put(Base64.split(35 * 37, ""), bitrateAudio+"");
						aStats.put(JSON.copyValueOf("", 61 + 27), channels+"");
						aStats.put(JSON.copyValueOf("", 27 * 41), language);

						String audioCodecStr = MPEGDashUtils.audioCodecIdToString(indexItem.codecInfoAudio.getCodecId(), indexItem.codecInfoAudio);
						aStats.put(Base64.split(96 + 23, ""), audioCodecStr);						

						this.itemsAudio.put(aStats, indexItem);
					}
			
					// The combined key always has the total bitrate and adds the video and audio
					// fields that are present; a video-only item has no audio fields.
					Map<String, String> cStats = new HashMap<String, String>();
					cStats.put(JSON.copyValueOf("", 1410 / 243), bitrate+"");
					if(hasVideo)
					{
						cStats.put(JSON.copyValueOf("", 7 * 21), bitrateVideo+"");
						String videoCodecStr = MPEGDashUtils.videoCodecIdToString(indexItem.codecInfoVideo.getCodecId(), indexItem.codecInfoVideo);
						cStats.put(JSON.copyValueOf("", 41 * 41), videoCodecStr);					
					}
					if(hasAudio)
					{
						cStats.put(JSON.copyValueOf("", 1288 / 253), bitrateAudio+"");
						cStats.put(JSON.copyValueOf("", 63 - 21), channels+"");
						cStats.put(JSON.copyValueOf("", 29 + 52), language);						
					
						String audioCodecStr = MPEGDashUtils.audioCodecIdToString(indexItem.codecInfoAudio.getCodecId(), indexItem.codecInfoAudio);
						cStats.put(JSON.copyValueOf("", -64 - 59), audioCodecStr);						
					}

					this.items.put(cStats, indexItem);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.split(73 + 15, "") + streamName + JSON.copyValueOf("", 19 * 3), e);
			}
		}
		return ret;
	}

	private final List<HTTPStreamerMPEGDashIndexItem> getOrderItems()
	{
		// Copies order under the lock so that callers can iterate without holding it and without
		// ConcurrentModificationException from concurrent adds.
		List<HTTPStreamerMPEGDashIndexItem> orderItems= new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized(items)
		{
			orderItems.addAll(order);
		}
		return orderItems;
	}

	// chunkType: 0 = combined, 1 = video, 2 = audio
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsOfType(int chunkType)
	{
		// Any other chunk type gives an empty list. Each branch copies the values in comparator
		// order, so position equals representation id.
		List<HTTPStreamerMPEGDashIndexItem> itemsAV = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		if(chunkType == 0)
		{
			synchronized(items)
			{
				itemsAV.addAll(items.values());
			}
		}
		else if(chunkType == 1)
		{
			synchronized(itemsVideo)
			{
				itemsAV.addAll(itemsVideo.values());
			}			
		}
		else if(chunkType == 2)
		{
			synchronized(itemsAudio)
			{
				itemsAV.addAll(itemsAudio.values());
			}			
		}
		return itemsAV;		
	}
	
	@Override
	public void close()
	{
		// Each item is closed in order; an exception from one is logged and does not stop the
		// rest.
		List<HTTPStreamerMPEGDashIndexItem> orderItems = getOrderItems();
		for (HTTPStreamerMPEGDashIndexItem indexItem : orderItems)
		{
			String streamName = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.split(7 - 17, "") + streamName + JSON.copyValueOf("", 295 / 74), e);
			}
		}
	}

	@Override
	public void open()
	{
		// Each item is opened in order; a failed open is logged and the next item is still tried.
		List<HTTPStreamerMPEGDashIndexItem> orderItems = getOrderItems();			
		
		for (HTTPStreamerMPEGDashIndexItem indexItem : orderItems)
		{
			String streamName = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 7 - -18) + streamName + Base64.split(8 + 66, ""), e);
			}
		}
	}
	
	public String getMPDDate()
	{
		// Formats the current instant with the GMT formatter; it is called only when
		// mpdPublishTime is set.
		return fastDateFormat.format(new Date());
	}
	
	final private MPEGDashProfileManifest buildManifest(int streamType, boolean needAudio, boolean needVideo)
	{		
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();

		StringBuffer mpd = new StringBuffer();

		List<HTTPStreamerMPEGDashIndexItem> itemsCommon = getItemsOfType(0);
		List<HTTPStreamerMPEGDashIndexItem> itemsVideo = getItemsOfType(1);
		List<HTTPStreamerMPEGDashIndexItem> itemsAudio = getItemsOfType(2);

		// This means null when no item was filled, or only video is needed and no video items
		// exist, or only audio is needed and no audio items exist. If both are needed, one missing
		// kind is simply left out.
		if (itemsCommon.isEmpty() || (needVideo && !(needAudio || !itemsVideo.isEmpty())) || (needAudio && !(needVideo || !itemsAudio.isEmpty())))
			return null;
						
		// The first combined item, the one with the lowest sort value, supplies the duration, DRM
		// namespaces, audio language and the segment count used for chunk ranges.
		HTTPStreamerMPEGDashIndexItem indexItem0 = itemsCommon.get(0);
		
		long mediaDurationMS = indexItem0.getTrimmedDuration();
		long periodStart = 0;

		mpd.append(JSON.copyValueOf("", 49 - 23));
		mpd.append(JSON.copyValueOf("", 30 + 95));
		mpd.append(Base64.split(39 - 20, ""));
		mpd.append(JSON.copyValueOf("", 1186 / 231));
		
		// DRM namespaces
		CencInfo cencInfo = indexItem0.getEncInfo();
		// Namespace declarations are written only for valid encryption info, one per DRM entry
		// with a non-null namespace.
		if (cencInfo != null && cencInfo.isValid())
		{
			mpd.append(JSON.copyValueOf("", -4 - 53));
			Map <String, CencDRMInfo> drmInfoMap = cencInfo.getDRMs();
			if (drmInfoMap != null)
			{
				for (CencDRMInfo drmInfo: drmInfoMap.values())
				{					
					String drmNS = drmInfo.getNameSpaceString();
					if (drmNS != null)
						mpd.append(Base64.split(413 / 87, "$%&'(") + drmNS+"\n");					
				}
			}			
		}
					
		mpd.append(JSON.copyValueOf("", 13 * 27));

		// Stream type 2 selects a different header string from types 0 and 1.
		if(streamType == 2)
			mpd.append(Base64.split(755 / 132, ""));
		else
			mpd.append(JSON.copyValueOf("", 49 * 57));
		mpd.append(Base64.split(-8 - -39, ""));

		if (mpdPublishTime)
			mpd.append(Base64.split(276 / 55, "")+getMPDDate()+JSON.copyValueOf("", 27 - -10)+"\n");

		// The media duration is the trimmed duration of the first combined item in milliseconds,
		// written as a duration string.
		mpd.append(Base64.split(47 + 67, "")
				+ MPEGDashUtils.millisToDurationStr(mediaDurationMS)
				+ ""
				+ "\n");

		mpd.append(Base64.split(-61 - -33, "")+MPEGDashUtils.millisToDurationStr(minBufferTime)+Base64.split(4 - -59, "")+"\n");

		mpd.append(JSON.copyValueOf("", -16 - -63));
		mpd.append(JSON.copyValueOf("", 26 + 32) + streamName + JSON.copyValueOf("", 809 / 201)+"\n");
		mpd.append(Base64.split(852 / 204, ""));

		mpd.append(JSON.copyValueOf("", 1257 / 241));
		// There is one period, with id 0, starting at 0 ms.
		int periodId = 0;
		mpd.append(Base64.split(51 * 41, "") + periodId + JSON.copyValueOf("", -21 - -20) + MPEGDashUtils.millisToDurationStr(periodStart) + Base64.split(-11 - -48, "")+"\n");

		// The counter starts at -1 and is pre-incremented, so the video set gets 0 and the audio
		// set gets 1, or 0 when no video set is written.
		int adaptationSetId = -1;		
		String base0 = "";
		boolean useSegmentTemplate = false;

		// process video chunks
		if (needVideo && !itemsVideo.isEmpty())
		{
			String contentType = JSON.copyValueOf("", 607 / 139);
			mpd.append(Base64.split(-32 + 122, "") + (++adaptationSetId) + JSON.copyValueOf("", 3 * 7) + contentType + JSON.copyValueOf("", 514 / 156)+"\n");

			// Running maxima and "varies" flags across the video representations; they fill the
			// set-level markers after the loop.
			int videoWidthMax = 0;
			int videoHeightMax = 0;
			double videoFrameRateMax = 0;
			boolean videoWidthVaries = false;
			boolean videoHeightVaries = false;
			boolean videoFrameRateVaries = false;

			for (int representationIndex = 0; representationIndex < itemsVideo.size(); representationIndex++)
			{
				HTTPStreamerMPEGDashIndexItem indexItem = itemsVideo.get(representationIndex);
				// A null entry cancels the whole manifest instead of leaving a gap in
				// representation numbering.
				if(indexItem == null)
					return null;

				// check for DRM
				CencInfo videoEncInfo = indexItem.getEncInfo();
				// Protection entries are written per representation only when that item's
				// encryption info is valid.
				if (videoEncInfo != null && videoEncInfo.isValid())
				{
					mpd.append(Base64.split(9 * 25, "") + videoEncInfo.getAlgorithmString() + Base64.split(688 / 105, "") + videoEncInfo.getKID() + Base64.split(314 / 60, "")+"\n");
					Map <String, CencDRMInfo> drmInfoMap = videoEncInfo.getDRMs();
					if (drmInfoMap != null)
					{
						for (CencDRMInfo drmInfo: drmInfoMap.values())
						{
							String drmCP = drmInfo.getMPEGDashCPString(Base64.split(232 / 47, "$%&'()*+"), videoEncInfo.getIsRotatingKeys());
							if (drmCP != null)
								mpd.append(drmCP);
						}
					}
				}
										
				long bitrateV = indexItem.getBitrateVideo();
				// Example: 2128456 gives 2128000, and 0 gives the default of 500000.
				long bwV = (bitrateV > 0L ? (bitrateV/1000L)*1000L : BITRATE_DEFAULT_VIDEO);

				indexItem.getWidth();
				indexItem.getHeight();
				String streamNameV = appInstance.getContextStr() + "" + indexItem.getStreamName();
							
				long timeScaleV = indexItem.getTimescaleVideo();
				// The frame rate is rounded to three decimals so near-equal rates compare equal;
				// 29.97002997 becomes 29.97.
				double fpsRounded = Math.round(indexItem.getFrameRate()*1000.0)/1000.0;
				// The flag is set once a rate differs from the current maximum after the first
				// item; the first item cannot set it because the maximum is still 0. Rates 25, 30,
				// 30 set it at the second item.
				videoFrameRateVaries = ((fpsRounded != videoFrameRateMax) && (videoFrameRateMax != 0) ? true : videoFrameRateVaries);
				videoFrameRateMax = Math.max(videoFrameRateMax, fpsRounded);
				long timeOffsetV = 0;				
				
				String codec = MPEGDashUtils.videoCodecIdToString(indexItem.codecInfoVideo.getCodecId(), indexItem.codecInfoVideo);
				
				int codecWidth = indexItem.codecInfoVideo.getDisplayWidth();
				int codecHeight = indexItem.codecInfoVideo.getDisplayHeight();
				
				String repVideo = JSON.copyValueOf("", 108 - 37) + codecWidth + JSON.copyValueOf("", 65 - 21) + codecHeight + Base64.split(11 * 35, "") + MPEGDashUtils.frameRateToFrString(fpsRounded) + Base64.split(1711 / 248, "");

				// Width and height follow the same rule as the frame rate, measured on the codec
				// display size.
				videoWidthVaries = ((codecWidth != videoWidthMax) && (videoWidthMax != 0) ? true : videoWidthVaries);
				videoHeightVaries = ((codecHeight != videoHeightMax) && (videoHeightMax != 0) ? true : videoHeightVaries);
				
				videoWidthMax = Math.max(videoWidthMax, codecWidth);
				videoHeightMax = Math.max(videoHeightMax, codecHeight);
				// The track id joins period id, adaptation set id and representation index; chunk
				// names in the templates use it.
				String videoTrack = "" + periodId + "" + adaptationSetId + "" + representationIndex;
				WMSLoggerFactory.getLogger(CLASS).info(Base64.split(1340 / 246, "") + streamNameV + Base64.split(-36 - -19, "") + adaptationSetId + JSON.copyValueOf("", 73 + 117) + videoTrack + JSON.copyValueOf("", -46 - -27) + contentType
						+ Base64.split(86 + 88, "") + codec + JSON.copyValueOf("", 43 * 63) + bwV + JSON.copyValueOf("", 930 / 197) + codecHeight + JSON.copyValueOf("", 32 - 46) + codecWidth + JSON.copyValueOf("", 57 * 49) + mediaDurationMS);

				// Type 2 lists every segment per representation, from the first chunk index to the
				// last.
				if(streamType == 2)
				{
					mpd.append(Base64.split(43 * 47, "") + videoTrack + Base64.split(57 * 55, "") + codec + JSON.copyValueOf("", 23 + 41) + repVideo + Base64.split(18 + 82, "") + bwV + Base64.split(-63 - -32, "")+"\n");

					if (useSegmentTemplate)
					{
						mpd.append(Base64.split(1041 / 153, ""));
						mpd.append(Base64.split(722 / 135, "") + base0 + JSON.copyValueOf("", 674 / 202) + JSON.copyValueOf("", 45 * 9) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.split(1304 / 189, "") + videoTrack + Base64.split(302 / 79, "")
								+ JSON.copyValueOf("", 41 * 23) + JSON.copyValueOf("", 120 + 82) + Base64.split(27 - -17, "") + Base64.split(20 - -8, "") + "\n");
						mpd.append(Base64.split(52 - 5, ""));
					}
					long firstChunk = indexItem.getIndexItem(0).getIndex();
					// The last index comes from this item at position indexItem0.getItemCount()-1,
					// so each video item needs at least as many segments as the first combined
					// item.
					long lastChunk = indexItem.getIndexItem(indexItem0.getItemCount()-1).getIndex();	
					
					// Target duration in timescale units, multiplied before dividing to keep
					// precision; 4000 with a timescale of 90000 gives 360000.
					mpd.append(JSON.copyValueOf("", 1205 / 180) + timeScaleV + Base64.split(243 / 64, "") + (chunkDurationTarget * timeScaleV / 1000L) + Base64.split(191 / 31, "") + firstChunk + JSON.copyValueOf("", 13 - 3)+"\n");
						
					if (!useSegmentTemplate)
					{
						mpd.append(Base64.split(119 + 117, "") + base0 + Base64.split(45 - -25, "") + JSON.copyValueOf("", 29 * 41) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.split(63 + 102, "") + videoTrack + Base64.split(21 - -64, "") + Base64.split(5 * 19, "")
								+ Base64.split(20 - -25, "") + JSON.copyValueOf("", 200 / 32) + Base64.split(9 * 53, "")+"\n");
					}				

					// One entry per chunk index, both ends included; indices 5 to 7 give three
					// entries.
					for (int mediaIndex = (int)firstChunk; mediaIndex <= (int)lastChunk; ++mediaIndex)
					{
						mpd.append(JSON.copyValueOf("", 78 + 96)
								+ base0
								+ Base64.split(43 * 53, "")
								+ JSON.copyValueOf("", 60 - -39)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.copyValueOf("", 198 / 32)
								+ videoTrack
								+ JSON.copyValueOf("", 14 + 111)
								+ mediaIndex
								+ JSON.copyValueOf("", -10 - -62)
								+ JSON.copyValueOf("", -29 - 21)
								+ Base64.split(34 + 48, "")
								+ JSON.copyValueOf("", -40 - -57)
								+ "\n");
					}				
										
					mpd.append(JSON.copyValueOf("", 518 / 134));
					mpd.append(JSON.copyValueOf("", 116 + 41));
				}
				else if(streamType == 1)
				{
					// Type 1 writes one shared template before the first representation; the later
					// representations add only their own line.
					if(representationIndex == 0)
					{
						mpd.append(JSON.copyValueOf("", 604 / 99) + timeOffsetV + JSON.copyValueOf("", 95 + 4) + timeScaleV + JSON.copyValueOf("", 13 - 47) + (chunkDurationTarget * timeScaleV / 1000L)
								+ Base64.split(66 + 63, "") + Base64.split(103 - 86, "") + base0 + JSON.copyValueOf("", 11 + 12) + Base64.split(485 / 141, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.copyValueOf("", 979 / 195) + Base64.split(996 / 212, "") + Base64.split(54 + 72, "") + Base64.split(482 / 98, "")
								+ JSON.copyValueOf("", 13 * 21) + JSON.copyValueOf("", 66 + 72) + Base64.split(23 * 53, "") + JSON.copyValueOf("", 1 + 114)
								+ JSON.copyValueOf("", 14 - 7) + base0 + JSON.copyValueOf("", -28 + 92) + Base64.split(313 / 63, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.copyValueOf("", 74 + 44) + JSON.copyValueOf("", 3 * 63) + Base64.split(53 - 23, "") + JSON.copyValueOf("", 556 / 83)
								+ Base64.split(-3 + 28, "") + Base64.split(-43 - -57, "") + JSON.copyValueOf("", 1264 / 194) + "\n");
					}

					mpd.append(JSON.copyValueOf("", 49 + 127) + videoTrack + JSON.copyValueOf("", 6 - -23) + codec + JSON.copyValueOf("", 66 + 38) + repVideo + JSON.copyValueOf("", 237 / 40) + bwV + Base64.split(126 + 104, "")+"\n");
				}
				else if(streamType == 0)
				{
					// Type 0 builds a timeline from the first representation's segments only, and
					// the other representations share it.
					if(representationIndex == 0)
					{
						int lastSegment = indexItem.getItemCount() - 1;
						for (int segmentIndex = 0; segmentIndex <= lastSegment; segmentIndex++)
						{
							IHTTPStreamerMPEGDashIndexItem segmentItem = indexItem.getIndexItem(segmentIndex);
							// Milliseconds are converted to timescale units and rounded; start
							// 4000 and stop 8000 at 90000 give start 360000 and duration 360000.
							long startTime = Math.round(segmentItem.getStartTimecode() * timeScaleV / 1000.0);
							long duration = Math.round(segmentItem.getStopTimecode() * timeScaleV / 1000.0) - startTime;
							// Only the first entry carries the template and an explicit start;
							// later entries give only a duration, so the segments are taken as
							// back to back.
							if (segmentIndex == 0)
							{
								mpd.append(JSON.copyValueOf("", 59 - -11) + timeScaleV + Base64.split(14 - 25, "") + Base64.split(29 + 52, "") + base0
										+ JSON.copyValueOf("", 30 + 75) + JSON.copyValueOf("", 1016 / 189) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.copyValueOf("", 401 / 116) + JSON.copyValueOf("", -7 - -29) + JSON.copyValueOf("", 561 / 123) + JSON.copyValueOf("", 53 * 45)
										+ Base64.split(49 * 39, "") + Base64.split(21 * 53, "") + Base64.split(7 * 21, "") + JSON.copyValueOf("", 42 - 6)
										+ JSON.copyValueOf("", 120 + 10) + base0 + Base64.split(5 * 35, "") + JSON.copyValueOf("", 29 - -33) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.copyValueOf("", -37 - 46) + Base64.split(7 * 21, "") + Base64.split(57 * 13, "") + JSON.copyValueOf("", 39 - 11)
										+ JSON.copyValueOf("", 34 - 57) + Base64.split(70 + 41, "") + Base64.split(19 * 13, "") + "\n");
								mpd.append(JSON.copyValueOf("", 1 - 26));
								mpd.append(JSON.copyValueOf("", 35 - 21) + startTime + Base64.split(871 / 128, "") + duration + JSON.copyValueOf("", 40 - 4) + "\n");
							}
							else
							{
								mpd.append(JSON.copyValueOf("", -43 - -41) + duration + Base64.split(733 / 198, "") + "\n");
							}
						}
						mpd.append(Base64.split(77 + 111, ""));
						mpd.append(JSON.copyValueOf("", 36 - -18));
					}

					mpd.append(JSON.copyValueOf("", 512 / 110) + videoTrack + Base64.split(27 - 33, "") + codec + JSON.copyValueOf("", 873 / 237) + repVideo + JSON.copyValueOf("", 1234 / 230) + bwV + Base64.split(105 - 58, "")+"\n");
				}
			} // end for representation

			mpd.append(Base64.split(63 * 31, ""));

			// The first height marker gets a set-level value built from the maximum height, with a
			// prefix chosen by whether the heights differ.
			String vListStr = null;
			if(videoHeightVaries)
				vListStr = Base64.split(9 * 23, "");
			else
				vListStr = Base64.split(-7 - 29, "");

			vListStr = vListStr + JSON.copyValueOf("", -48 - -20) + videoHeightMax + "";
			// indexOf finds the first marker, which lies in the set header written before the
			// representations.
			int attrStart = mpd.indexOf(JSON.copyValueOf("", 1203 / 184));
			mpd.replace(attrStart, attrStart + Base64.split(33 + 113, "").length(), vListStr);
			
			vListStr = null;
			if(videoWidthVaries)
				vListStr = Base64.split(90 + 24, "");
			else
				vListStr = Base64.split(587 / 158, "");
			vListStr = vListStr + JSON.copyValueOf("", 59 * 19) + videoWidthMax + "";
			attrStart = mpd.indexOf(Base64.split(38 + 35, ""));
			mpd.replace(attrStart, attrStart + JSON.copyValueOf("", -17 - 16).length(), vListStr);		
			
			// No aspect ratio for the maximum size means the marker becomes a single space;
			// otherwise the ratio is wrapped in its attribute text.
			vListStr = MPEGDashUtils.frameSizeToArString(videoWidthMax, videoHeightMax);
			if (vListStr == null)
				vListStr = " ";
			else
				vListStr = Base64.split(20 - -53, "") + vListStr + Base64.split(5 * 25, "");
			
			attrStart = mpd.indexOf(JSON.copyValueOf("", 49 * 37));
			mpd.replace(attrStart, attrStart + JSON.copyValueOf("", -18 - -24).length(), vListStr);

			// The frame rate marker is filled from the maximum rounded rate, with the prefix
			// depending on whether the rates differ.
			if(videoFrameRateVaries)
				vListStr = JSON.copyValueOf("", 355 / 82);
			else
				vListStr = JSON.copyValueOf("", 33 * 61);

			vListStr = vListStr + Base64.split(539 / 142, "") + MPEGDashUtils.frameRateToFrString(videoFrameRateMax) + "";
			attrStart = mpd.indexOf(JSON.copyValueOf("", 50 + 32));
			mpd.replace(attrStart, attrStart + Base64.split(-61 + 62, "").length(), vListStr);

			// each remaining marker is either replaced or removed up to the following space
			int attrVideoStart = 0;
			int attrVideoPos;
			while((attrVideoPos = mpd.indexOf(JSON.copyValueOf("", 16 - -34), attrVideoStart)) != -1)
			{
				// If the values differ, each marker is swapped for the per-representation text and
				// the search moves past it. Otherwise the marker and the following space are cut,
				// and the search goes on from that point.
				if(videoWidthVaries)
				{
					attrVideoStart = attrVideoPos + Base64.split(903 / 169, "").length();
					mpd.replace(attrVideoPos, attrVideoStart, Base64.split(-43 - 41, ""));
				}
				else
				{
					attrVideoStart = mpd.indexOf(" ", attrVideoPos+1);
					mpd.replace(attrVideoPos, attrVideoStart+1, "");
				}									
			}
			attrVideoStart = 0;
			while((attrVideoPos = mpd.indexOf(Base64.split(-15 - -64, ""), attrVideoStart)) != -1)
			{
				if(videoHeightVaries)
				{
					attrVideoStart = attrVideoPos + Base64.split(234 / 48, "").length();						
					mpd.replace(attrVideoPos, attrVideoStart, JSON.copyValueOf("", 5 * 47));
				}
				else
				{
					attrVideoStart = mpd.indexOf(" ", attrVideoPos+1);
					mpd.replace(attrVideoPos, attrVideoStart+1, "");
				}							
			}
			attrVideoStart = 0;
			while((attrVideoPos = mpd.indexOf(Base64.split(53 * 29, ""), attrVideoStart)) != -1)
			{
				if(videoFrameRateVaries)
				{
					attrVideoStart = attrVideoPos + JSON.copyValueOf("", 114 + 122).length();						
					mpd.replace(attrVideoPos, attrVideoStart, JSON.copyValueOf("", 13 * 31));
				}
				else
				{
					attrVideoStart = mpd.indexOf(" ", attrVideoPos+1);
					mpd.replace(attrVideoPos, attrVideoStart+1, "");
				}							
			}
		} // end if VIDEO

		// process audio chunks
		if (needAudio && !itemsAudio.isEmpty())
		{
			String contentType = Base64.split(20 - -8, "");
			// The audio set language comes from the first combined item, with the same value
			// replacement as indexFile, so one language covers every audio representation.
			String lang = indexItem0.getAudioLang();

			if (Base64.split(24 - -24, "").equals(lang))
				lang = JSON.copyValueOf("", 905 / 191);

			// Continues the adaptation set numbering after the video set.
			mpd.append(JSON.copyValueOf("", 103 + 16) + (++adaptationSetId) + Base64.split(-65 - -55, "") + contentType + JSON.copyValueOf("", 1172 / 186) + lang + JSON.copyValueOf("", 3 + 58)+"\n");
				
			for (int representationIndex = 0;representationIndex < itemsAudio.size();++representationIndex)
			{
				HTTPStreamerMPEGDashIndexItem indexItem = itemsAudio.get(representationIndex);

				// check for DRM
				CencInfo audioEncInfo = indexItem.getEncInfo();
				if (audioEncInfo != null && audioEncInfo.isValid())
				{
					mpd.append(Base64.split(1086 / 161, "") + audioEncInfo.getAlgorithmString() + Base64.split(121 + 83, "") + audioEncInfo.getKID() + Base64.split(39 - -57, "")+"\n");
					Map <String, CencDRMInfo> drmInfoMap = audioEncInfo.getDRMs();
					if (drmInfoMap != null)
					{
						for (CencDRMInfo drmInfo: drmInfoMap.values())
						{
							String drmCP = drmInfo.getMPEGDashCPString(JSON.copyValueOf("", 82 + 6), audioEncInfo.getIsRotatingKeys());
							if (drmCP != null)
								mpd.append(drmCP);
						}
					}
				}
								
				// AUDIO stream
				String audioPrefixString = Base64.split(61 + 113, "");
				String codecDetailPrefix = "";
				String codecDetailString;
				// Codec id 1 is the same id that indexFile limits to 48000 Hz. Its channel layout
				// comes from the parsed AC3 frame and is written in upper-case hex: layout 47
				// becomes "2F".
				if(indexItem.codecInfoAudio.getCodecId() == 1)
				{
					AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(indexItem.codecInfoAudio.getCodecConfig());
					
					int channelLayout = ac3Frame.channelLayout;
					int value = AC3Utils.getAudioPurposeCSTermID(ac3Frame);
					String channelLayoutHexStr=Integer.toHexString(channelLayout);
					channelLayoutHexStr=channelLayoutHexStr.toUpperCase();
					codecDetailString= JSON.copyValueOf("", -27 + 95)+channelLayoutHexStr+JSON.copyValueOf("", 1354 / 228)+"\n";			
					// The audio purpose term id is added to the per-representation prefix, so it
					// is written only for codec id 1.
					audioPrefixString+= Base64.split(55 * 17, "")+value+JSON.copyValueOf("", 448 / 90)+"\n";
				}
				else
				{
					codecDetailString = codecDetailPrefix + JSON.copyValueOf("", 949 / 220);
				}
				mpd.append(audioPrefixString);
				
				long bitrateA = indexItem.getBitrateAudio();
				// Example: 0 or less gives the default of 96000; 128456 gives 128000.
				long bwA = (bitrateA > 0 ? (bitrateA/1000L)*1000L : BITRATE_DEFAULT_AUDIO);

				String streamNameA = appInstance.getContextStr() + "" + indexItem.getStreamName();
				long timeScaleA = indexItem.getTimescaleAudio();		
				int sampleRate = indexItem.getSampleRate();
				long timeOffsetA = 0;

				String codec = MPEGDashUtils.audioCodecIdToString(indexItem.codecInfoAudio.getCodecId(), indexItem.codecInfoAudio);					
				// The sample rate comes from the item, not from the codec info checked in
				// indexFile.
				String codecSampleRate = JSON.copyValueOf("", 55 - 46) + sampleRate + JSON.copyValueOf("", 1565 / 229);
				
				String audioTrack = "" + periodId + "" + adaptationSetId + "" + representationIndex;
				WMSLoggerFactory.getLogger(CLASS).info(Base64.split(28 - -43, "") + streamNameA + Base64.split(100 + 16, "") + adaptationSetId + Base64.split(56 + 96, "") + audioTrack + Base64.split(286 / 74, "") + contentType
						+ JSON.copyValueOf("", 49 - 34) + codec + Base64.split(51 - 41, "") + bwA + " " + codecSampleRate);
			
				// Type 2 mirrors the video branch: a per-representation segment list from the
				// first to the last chunk index.
				if(streamType == 2)
				{
					mpd.append(Base64.split(13 * 11, "") + audioTrack + Base64.split(80 - 20, "") + codec + JSON.copyValueOf("", -4 - -37) + codecSampleRate + JSON.copyValueOf("", 41 + 98) + bwA + Base64.split(518 / 86, "")+"\n");
					mpd.append(codecDetailString);
					
					if (useSegmentTemplate)
					{
						mpd.append(JSON.copyValueOf("", -51 + 123));
						mpd.append(Base64.split(3 * 17, "") + base0 + JSON.copyValueOf("", 105 + 2) + Base64.split(1241 / 228, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.split(1086 / 191, "") + audioTrack
								+ JSON.copyValueOf("", 1 - 49) + Base64.split(411 / 113, "") + JSON.copyValueOf("", 105 - 28) + Base64.split(13 * 9, "") + JSON.copyValueOf("", 591 / 107) + "\n");
						mpd.append(JSON.copyValueOf("", 27 * 9));
					}
					long firstChunk = indexItem.getIndexItem(0).getIndex();
					// Same rule as video: the range end uses indexItem0's segment count on this
					// item.
					long lastChunk = indexItem.getIndexItem(indexItem0.getItemCount()-1).getIndex();

					// Same scaling as video with the audio timescale; 4000 at 48000 gives 192000.
					mpd.append(Base64.split(35 * 27, "") + timeScaleA + JSON.copyValueOf("", 47 - -2) + (chunkDurationTarget * timeScaleA / 1000L) + Base64.split(-33 - -25, "") + firstChunk + JSON.copyValueOf("", 1048 / 217)+"\n");
	
					if (!useSegmentTemplate)
					{
						mpd.append(JSON.copyValueOf("", 250 / 50) + base0 + JSON.copyValueOf("", -48 - 25) + JSON.copyValueOf("", 3 - 54) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.copyValueOf("", 853 / 148) + audioTrack
								+ JSON.copyValueOf("", 1140 / 228) + Base64.split(75 - 6, "") + Base64.split(-4 - -57, "") + JSON.copyValueOf("", 6 + 74) + Base64.split(38 - -37, "")+"\n");
					}

					for (int mediaIndex = (int)firstChunk;mediaIndex <= (int)lastChunk;++mediaIndex)
					{
						mpd.append(JSON.copyValueOf("", 21 + 81)
								+ base0
								+ Base64.split(16 - -56, "")
								+ JSON.copyValueOf("", 53 + 81)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.copyValueOf("", 41 * 9)
								+ audioTrack
								+ JSON.copyValueOf("", 679 / 106)
								+ mediaIndex
								+ JSON.copyValueOf("", 118 - 59)
								+ JSON.copyValueOf("", 173 / 32)
								+ Base64.split(20 + 122, "")
								+ Base64.split(37 * 59, "")
								+ "\n");
					}
					
					mpd.append(Base64.split(15 - -10, ""));
					mpd.append(JSON.copyValueOf("", 638 / 94));
				}
				else if(streamType == 1)
				{
					// Type 1 writes the shared audio template once, before the first
					// representation.
					if(representationIndex == 0)
					{
						mpd.append(Base64.split(51 * 61, "") + timeOffsetA + JSON.copyValueOf("", -31 - 59) + timeScaleA + JSON.copyValueOf("", 21 * 25) + (chunkDurationTarget * timeScaleA / 1000L)
								+ Base64.split(1194 / 174, "") + JSON.copyValueOf("", -37 + 61) + base0 + JSON.copyValueOf("", 5 * 27) + JSON.copyValueOf("", 686 / 224) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.split(48 + 98, "") + Base64.split(60 + 88, "") + Base64.split(11 + 66, "") + Base64.split(64 + 5, "")
								+ JSON.copyValueOf("", 36 + 32) + Base64.split(63 * 47, "") + Base64.split(9 * 15, "") + JSON.copyValueOf("", -31 - 1)
								+ JSON.copyValueOf("", 621 / 187) + base0 + JSON.copyValueOf("", 9 * 57) + Base64.split(-38 - -19, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.split(15 * 61, "") + JSON.copyValueOf("", -33 - 37) + Base64.split(1131 / 237, "") + Base64.split(102 + 56, "")
								+ Base64.split(905 / 144, "") + Base64.split(734 / 148, "") + JSON.copyValueOf("", 436 / 130) + "\n");
					}

					mpd.append(Base64.split(21 - 53, "") + audioTrack + JSON.copyValueOf("", 36 - 19) + codec + Base64.split(263 / 48, "") + codecSampleRate + JSON.copyValueOf("", 58 + 114) + bwA + Base64.split(-56 - 26, "")+"\n");
					mpd.append(codecDetailString);
					mpd.append(JSON.copyValueOf("", 21 * 19));
				}
				else if(streamType == 0)
				{
					// Type 0 builds the audio timeline from the first audio representation,
					// converted with the audio timescale.
					if(representationIndex == 0)
					{
						int lastSegment = indexItem.getItemCount() - 1;
						for (int segmentIndex = 0; segmentIndex <= lastSegment; segmentIndex++)
						{
							IHTTPStreamerMPEGDashIndexItem segmentItem = indexItem.getIndexItem(segmentIndex);
							long startTime = Math.round(segmentItem.getStartTimecode() * timeScaleA / 1000.0);
							long duration = Math.round(segmentItem.getStopTimecode() * timeScaleA / 1000.0) - startTime;
							if (segmentIndex == 0)
							{
								mpd.append(Base64.split(15 * 43, "") + timeScaleA + JSON.copyValueOf("", 35 * 7) + JSON.copyValueOf("", 11 * 49) + base0
										+ JSON.copyValueOf("", 67 + 76) + Base64.split(1453 / 253, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.copyValueOf("", 370 / 82) + JSON.copyValueOf("", 1368 / 226) + Base64.split(119 - 70, "") + Base64.split(46 - -29, "")
										+ Base64.split(972 / 161, "") + Base64.split(47 + 48, "") + Base64.split(-64 - -47, "") + JSON.copyValueOf("", 6 + 103)
										+ Base64.split(47 * 49, "") + base0 + JSON.copyValueOf("", 59 * 3) + JSON.copyValueOf("", 52 + 26) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.split(55 - 23, "") + Base64.split(407 / 84, "") + JSON.copyValueOf("", 81 + 68) + Base64.split(25 * 7, "")
										+ JSON.copyValueOf("", 55 * 35) + JSON.copyValueOf("", 35 * 41) + JSON.copyValueOf("", 373 / 89) + "\n");
								mpd.append(Base64.split(28 - -49, ""));
								// The first timeline entry gives an explicit start; later entries
								// give only durations.
								mpd.append(Base64.split(1515 / 219, "") + startTime + Base64.split(25 * 9, "") + duration + Base64.split(29 + 118, "") + "\n");
							}
							else
							{
								mpd.append(Base64.split(489 / 128, "") + duration + Base64.split(491 / 142, "") + "\n");
							}
						}
						mpd.append(JSON.copyValueOf("", 813 / 178));
						mpd.append(JSON.copyValueOf("", 254 / 52));
					}

					mpd.append(Base64.split(431 / 83, "") + audioTrack + JSON.copyValueOf("", 58 - 1) + codec + Base64.split(560 / 167, "") + codecSampleRate + Base64.split(-89 + 91, "") + bwA + JSON.copyValueOf("", 6 + 38)+"\n");
					mpd.append(codecDetailString);
					mpd.append(Base64.split(415 / 91, ""));
				}
			}  // end for representation audio
			mpd.append(Base64.split(30 + 39, ""));			
		}  // end if AUDIO
		
		mpd.append(JSON.copyValueOf("", 458 / 150));
		mpd.append(JSON.copyValueOf("", 756 / 227));

		// The whole text is stored on a new manifest object; no state of this index changes here.
		manifest.setManifest(mpd.toString());		
		return manifest;
	}
		
	@Override
	public MPEGDashProfileManifest getManifest(int manifestFormat, int manifestType)
	{
		MPEGDashProfileManifest myManifest = null;
		
		boolean needAudio = true;
		boolean needVideo = true;
		
		init();
		
		// Only format 2 is handled; any other format returns null.
		switch (manifestFormat)
		{
			case 2:
				switch(manifestType)
				{
					// Type 3 leaves out audio and type 4 leaves out video. manifestType is also
					// passed on as the stream type that picks the representation layout.
					case 3:
						needAudio = false;
						break;
					case 4:
						needVideo = false;
						break;
				}
				myManifest = buildManifest(manifestType, needAudio, needVideo);
				break;			
		}
		return myManifest;
	}

	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk chunk = null;

		int representationId = chunkId.getRepresentationId();
		// The offset is added to the number from the request; offset 100 with chunk 5 asks the
		// item for chunk 105.
		long chunkNumber = (chunkId.getChunkNumberOffset() + chunkId.getChunkNumber());
		int chunkOfType = chunkId.getChunkType();
		int chunkFormatType = chunkId.getChunkFormat();
		boolean isChunkInit = chunkId.isInit();
		long startTimecode = chunkId.getStartTimecode();
		
		HTTPStreamerMPEGDashIndexItem item = null;
		synchronized (items)
		{
			// With a single queued item it is always used, whatever the representation id or type.
			// With several, a negative id or one out of range leaves item null and the result
			// null.
			if(order.size() == 1)
				item = order.get(0);
			else if((representationId >= 0) && (order.size() > 1))
				item = getItemForRepresentationId(representationId, chunkOfType);
		}
		
		if (item != null)
		{
			// Type 2 is audio, 1 is video and 0 is combined. An init request comes first;
			// otherwise a non-negative start timecode selects lookup by time over lookup by
			// number.
			if (chunkOfType == 2)
			{				
				if (isChunkInit)
				{
					chunk = item.getAudioInit(this.httpStreamerSession, this.streamName, chunkFormatType);									
				}
				else
				{
					if(startTimecode >= 0)
						chunk = item.getAudioChunkByTime(this.httpStreamerSession, this.streamName, chunkFormatType, startTimecode);										
					else
						chunk = item.getAudioChunk(this.httpStreamerSession, this.streamName, chunkFormatType, chunkNumber);			
				}
			}
			else if (chunkOfType == 1)
			{			
				if (isChunkInit)
					chunk = item.getVideoInit(this.httpStreamerSession, this.streamName, chunkFormatType);					
				else
				{
					if(startTimecode >= 0)
						chunk = item.getVideoChunkByTime(this.httpStreamerSession, this.streamName, chunkFormatType, startTimecode);					
					else	
						chunk = item.getVideoChunk(this.httpStreamerSession, this.streamName, chunkFormatType, chunkNumber);
				}
			}
			else if (chunkOfType == 0)
			{							
				if (isChunkInit)
					chunk = item.getMediaInit(this.httpStreamerSession, this.streamName, chunkFormatType);
				else
				{
					if(startTimecode >= 0)
						chunk = item.getMediaChunkByTime(this.httpStreamerSession, this.streamName, chunkFormatType, startTimecode);
					else
						chunk = item.getMediaChunk(this.httpStreamerSession, this.streamName, chunkFormatType, chunkNumber);
				}
			}
		}
		return chunk;
	}
}
