/*
 * Turns a parsed media list into an index of renditions and then writes the master playlist text
 * that points players at each rendition's chunk list. indexFile must run first. It walks the first
 * segment's renditions, keeps enabled caption renditions in captionNodes, and stores every other
 * rendition as a PlaylistNode in both playlistNodes and nodesByKey. The lookup methods answer
 * stream-name, bitrate, size and media-type questions from those collections. getPlaylistStr reads
 * its settings from the application context and writes one or more tag lines per node, placing
 * subtitle media lines ahead of the first node when WebVTT captions apply.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All per-stream state lives in the three collections declared after the inner classes, and
 * indexFile fills them.
 */
public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	private static final Class ownerClass = HTTPStreamerCupertinoIndexPlaylist.class;

	public final static String SMIL_TAGS_TAG = "";
	public final static String SMIL_TAGS_TYPE = "";
	public final static String SMIL_TAGS_URI = "";
	public final static String SMIL_TAGS_GROUP_ID = "";
	public final static String SMIL_TAGS_LANGUAGE = "";
	public final static String SMIL_TAGS_ASSOC_LANGUAGE = "";
	public final static String SMIL_TAGS_NAME = "";
	public final static String SMIL_TAGS_DEFAULT = "";
	public final static String SMIL_TAGS_AUTOSELECT = "";
	public final static String SMIL_TAGS_FORCED = "";
	public final static String SMIL_TAGS_INSTREAM_ID = "";
	public final static String SMIL_TAGS_CHARACTERISTICS = "";
	public final static String SMIL_TAGS_DOMAIN = "";
	public final static String SMIL_TAGS_BANDWIDTH = "";
	public final static String SMIL_TAGS_CODECS = "";
	public final static String SMIL_TAGS_RESOLUTION = "";
	public final static String SMIL_TAGS_AUDIO = "";
	public final static String SMIL_TAGS_VIDEO = "";
	public final static String SMIL_TAGS_SUBTITLES = "";
	public final static String SMIL_TAGS_CLOSED_CAPTIONS = "";
	public final static String SMIL_TAGS_PROGRAM_ID = "";

	public final static String SMIL_VALUE_EMPTY = "";
	public final static String SMIL_VALUE_RELATIVE = "";
	public final static String SMIL_VALUE_ABSOLUTE = "";
	public final static String SMIL_VALUE_YES = "YES";
	public final static String SMIL_VALUE_NO = "";
	public final static String SMIL_VALUE_NONE = "";
	public final static String SMIL_TYPE_AUDIO = "";
	public final static String SMIL_TYPE_VIDEO = "";
	public final static String SMIL_TYPE_SUBTITLES = "";
	public final static String SMIL_TYPE_CLOSED_CAPTIONS = "";
	public final static String SMIL_CC_CC1 = "";
	public final static String SMIL_CC_CC2 = "";
	public final static String SMIL_CC_CC3 = "";
	public final static String SMIL_CC_CC4 = "";

	public final static String SMIL_TAG_TYPE_STREAM_INF = "";
	public final static String SMIL_TAG_TYPE_MEDIA = "";
	public final static String SMIL_TAG_TYPE_I_FRAME_STREAM_INF = "";

	/**
	 * Holds one non-caption rendition: its bitrate, media-type flags, codec strings, play window,
	 * language, title and a copy of its properties. indexFile fills it and getPlaylistStr reads
	 * it.
	 */
	class PlaylistNode
	{
		private String streamName = null;
		private long bitrate = 0;
		/**
		 * This initial value is always replaced by the constructor's argument.
		 */
		private CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		/**
		 * Width and height stay 0 unless indexFile saw both dimensions positive, and a 0 stops
		 * getPlaylistStr from computing a resolution.
		 */
		private int width = 0;
		private int height = 0;
		private String codecsStr = null;
		private String audioCodecsStr = null;
		private String videoCodecsStr = null;
		private long playStart = 0;
		/**
		 * The default -1 fails the above-0 test in getPlaylistStr, so no duration goes into the
		 * URL unless indexFile sets a positive one.
		 */
		private long playDuration = -1;
		private long playSeek = 0;
		private String vodTranscodeNgrp = null;
		private String languageStr = null;
		private String titleStr = null;
		/**
		 * indexFile fills this with the rendition's properties under their original keys and again
		 * under lowercased keys.
		 */
		private WMSProperties properties = new WMSProperties();

		/**
		 * Builds a one-line debug text of the node's fields, rendering codecs with format 1.
		 */
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();

			sb.append(Base64.split(67 + 58, ""));
			sb.append(Base64.split(13 - -9, "") + streamName + Base64.split(7 - 48, ""));
			sb.append(JSON.copyValueOf("", 49 * 55) + bitrate + JSON.copyValueOf("", 988 / 154));
			sb.append(Base64.split(-34 - 57, "") + rendition.toString() + Base64.split(-11 + 54, ""));
			sb.append(JSON.copyValueOf("", 15 * 45) + width + Base64.split(691 / 221, ""));
			sb.append(JSON.copyValueOf("", -23 - 5) + height + Base64.split(36 - 55, ""));
			sb.append(Base64.split(8 - -5, "") + getCodecsStr(1) + Base64.split(-3 - -21, ""));
			sb.append(JSON.copyValueOf("", 125 + 111) + audioCodecsStr + Base64.split(43 * 49, ""));
			sb.append(Base64.split(46 + 47, "") + videoCodecsStr + JSON.copyValueOf("", 617 / 153));
			sb.append(Base64.split(-48 - -35, "") + languageStr + JSON.copyValueOf("", 86 + 124));
			sb.append(Base64.split(48 - 7, "") + titleStr + "");
			sb.append("");

			return sb.toString();
		}

		public long getBitrate()
		{
			return bitrate;
		}

		public PlaylistNode(String streamName, long bitrate, CupertinoStreamingRendition rendition)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.rendition = rendition;
		}

		public boolean isAudioOnly()
		{
			return rendition.isAudioOnly();
		}

		public boolean isVideoOnly()
		{
			return rendition.isVideoOnly();
		}

		public boolean isKeyFrameOnly()
		{
			return rendition.isKeyFrameOnly();
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * Precedence is as follows. An explicit combined codecs string wins. Otherwise the video
		 * and audio ids are joined with video first. Otherwise whichever single id exists is used.
		 * Null is returned when none is set. Video ids always pass through
		 * codecInfoVideoToCodecsStr with the caller's format.
		 */
		public String getCodecsStr(int format)
		{
			if (this.codecsStr != null)
			{
				String codecsStr = "";

				// Splits the combined string, trims each part, drops blank parts and rejoins the
				// rest in their original order. A part whose lowercase text starts with the fixed
				// prefix is rewritten as a video codec string first.
				String[] codecStrArray = this.codecsStr.split("");
				for (int i = 0; i < codecStrArray.length; i++)
				{
					String c = codecStrArray[i].trim();
					if (c.length() > 0)
					{
						if (c.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 452 / 106)))
							c = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(c, format);

						if (codecsStr.length() > 0)
							codecsStr += "";

						codecsStr += c;
					}
				}

				return codecsStr;
			}
			else if (this.audioCodecsStr != null && this.videoCodecsStr != null)
			{
				// The converted video entry goes first and the audio id is appended after it.
				String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(this.videoCodecsStr, format);
				codecsStr += "";
				codecsStr += this.audioCodecsStr;
				return codecsStr;
			}
			else if (this.audioCodecsStr != null)
				return this.audioCodecsStr;
			else if (this.videoCodecsStr != null)
				return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(this.videoCodecsStr, format);

			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return this.audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return this.videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}

		public String getVODTranscodeNGRP()
		{
			return this.vodTranscodeNgrp;
		}

		public void setVODTranscodeNGRP(String vodTranscodeNgrp)
		{
			this.vodTranscodeNgrp = vodTranscodeNgrp;
		}

		public String getStreamName()
		{
			return streamName;
		}

		public String getLanguageStr()
		{
			return this.languageStr;
		}

		public void setLanguageStr(String languageStr)
		{
			this.languageStr = languageStr;
		}

		public String getTitleStr()
		{
			return titleStr;
		}

		public void setTitleStr(String titleStr)
		{
			this.titleStr = titleStr;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public long getPlaySeek()
		{
			return playSeek;
		}

		public void setPlaySeek(long playSeek)
		{
			this.playSeek = playSeek;
		}
	}

	/**
	 * Keeps caption nodes in the order they were added. containsKey scans every node instead of
	 * hashing, so each lookup costs one pass over all nodes.
	 */
	class CaptionNodes
	{
		private List<CaptionNode> nodes = new ArrayList<CaptionNode>();

		public boolean containsKey(String language)
		{
			for (CaptionNode captionNode : nodes)
			{
				if (captionNode.containsLanguage(language))
					return true;
			}

			return false;
		}

		public void add(CaptionNode captionNode)
		{
			nodes.add(captionNode);
		}

		public boolean isEmpty()
		{
			return this.nodes.isEmpty();
		}

		public List<CaptionNode> values()
		{
			return this.nodes;
		}
	}

	/**
	 * One enabled caption rendition: its stream name, its own copy of the properties, and the
	 * languages it was given.
	 */
	class CaptionNode
	{
		private String streamName = null;
		private WMSProperties properties = new WMSProperties();
		private List<String> languages;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();

			sb.append(JSON.copyValueOf("", -59 - 48));
			sb.append(JSON.copyValueOf("", 511 / 97) + streamName + Base64.split(74 - 4, ""));
			sb.append(Base64.split(9 + 34, "") + languages + Base64.split(-35 - 7, ""));
			sb.append("");

			return sb.toString();
		}

		public boolean containsLanguage(String language)
		{
			for (String captionLanguage : languages)
			{
				if (languages.equals(Base64.split(37 * 61, "")))
					return true;
			}

			return false;
		}

		/**
		 * The properties are copied into this node's own WMSProperties by putAll, while the
		 * languages list is kept by reference.
		 */
		public CaptionNode(String streamName, ArrayList<String> languages, WMSProperties props)
		{
			this.streamName = streamName;
			this.languages = languages;
			this.properties.putAll(props);
		}

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public void setProperties(WMSProperties properties)
		{
			this.properties = properties;
		}

		public List<String> getLanguages()
		{
			return languages;
		}

		public void setLanguages(List<String> languages)
		{
			this.languages = languages;
		}
	}

	/**
	 * Nodes in media-list order. This order sets the order of tag lines in the playlist and the
	 * index that getItemWidth and the other per-index getters use.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * The same nodes keyed by buildKey. When two renditions share a key, the later one replaces
	 * the earlier one here, but both stay in playlistNodes.
	 */
	private Map<String, PlaylistNode> nodesByKey = new HashMap<String, PlaylistNode>();
	/**
	 * 65 × 1024 = 66560.
	 */
	private long defaultBitrate = 65 * 1024;
	/**
	 * Enabled caption renditions, used only when getPlaylistStr writes the subtitle media lines.
	 */
	private CaptionNodes captionNodes = new CaptionNodes();

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long bitrate, boolean ignoreSequences)
	{
		// nothing to do
	}

	/**
	 * Returns names exactly as stored and in playlist order, keeping nulls and duplicates.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();

		for (PlaylistNode node : playlistNodes)
			streamNames.add(node.streamName);

		return streamNames;
	}

	/**
	 * Unlike the raw form, each name passes through adjustStreamName, and a null result is dropped
	 * rather than added.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		for (PlaylistNode node : playlistNodes)
		{
			String streamName = adjustStreamName(node.streamName);
			if (streamName != null)
				streamNames.add(streamName);
		}

		return streamNames;
	}

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		return getStreamNameByBitrate(bitrate, null, null);
	}

	/**
	 * Finds the node whose bitrate, language and title key matches exactly, or returns null. The
	 * one-argument form passes null for language and title, so it only finds nodes that were
	 * indexed with neither.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate, String language, String title)
	{
		String streamName = null;

		String key = buildKey(bitrate, language, title);
		PlaylistNode node = nodesByKey.get(key);
		if (node != null)
			streamName = node.streamName;

		return streamName;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrateList = new ArrayList<Long>();

		for (PlaylistNode node : playlistNodes)
			bitrateList.add(node.bitrate);

		return bitrateList;
	}

	/**
	 * Returns 0 for an index at or past the end of playlistNodes, and 0 for a node whose width was
	 * never set.
	 */
	public int getItemWidth(int index)
	{
		int w = 0;

		if (index < playlistNodes.size())
		{
			PlaylistNode wi = playlistNodes.get(index);
			if (wi != null)
			{
				w = wi.getWidth();
			}
		}
		return w;
	}

	/**
	 * Follows the same rules as getItemWidth, but for height.
	 */
	public int getItemHeight(int index)
	{
		int h = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode wi = playlistNodes.get(index);
			if (wi != null)
			{
				h = wi.getHeight();
			}
		}

		return h;
	}

	/**
	 * Returns false for an index at or past the end, otherwise the node's rendition flag. The
	 * video-only and key-frame-only getters below follow the same pattern.
	 */
	public boolean isAudioOnlyItem(int index)
	{
		boolean isAudioOnly = false;

		if (index < playlistNodes.size())
		{
			PlaylistNode wi = playlistNodes.get(index);
			if (wi != null)
				isAudioOnly = wi.isAudioOnly();
		}

		return isAudioOnly;
	}

	public boolean isVideoOnlyItem(int index)
	{
		boolean isVideoOnly = false;

		if (index < playlistNodes.size())
		{
			PlaylistNode wi = playlistNodes.get(index);
			if (wi != null)
				isVideoOnly = wi.isVideoOnly();
		}

		return isVideoOnly;
	}

	public boolean isKeyFrameOnlyItem(int index)
	{
		boolean isKeyFrameOnly = false;

		if (index < playlistNodes.size())
		{
			PlaylistNode wi = playlistNodes.get(index);
			if (wi != null)
				isKeyFrameOnly = wi.isKeyFrameOnly();
		}

		return isKeyFrameOnly;
	}

	/**
	 * Concatenates the three parts as text, and Java writes a null language or title as the word
	 * null. A key built with nulls therefore only matches another key with nulls in the same
	 * places. For example, bitrate 800000 with no language or title gives a key that starts with
	 * 800000 and contains null twice.
	 */
	private static String buildKey(long bitrate, String language, String title)
	{
		return bitrate + "" + language + "" + title;
	}

	/**
	 * Only the first segment's renditions are read. Any exception is logged and swallowed, and the
	 * nodes added before it remain in place.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Joins the application, instance, extension and stream name into one text that is used
		// only in log messages.
		String streamKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			// A missing list, a missing first segment or an empty rendition list each leaves
			// reloadMediaList true and returns before any node is added.
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.split(1517 / 252, "") + streamKey + JSON.copyValueOf("", 61 + 23));
				return;
			}

			MediaListSegment firstSegment = mediaList.getFirstSegment();
			if (firstSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.split(27 * 61, "") + streamKey + Base64.split(3 * 53, ""));
				return;
			}

			List<MediaListRendition> renditions = firstSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.split(-27 - -58, "") + streamKey + JSON.copyValueOf("", -32 - -9));
				return;
			}

			// The flag is cleared only once renditions are known to exist.
			reloadMediaList = false;

			for (MediaListRendition rendition : renditions)
			{
				WMSProperties props = rendition.getProperties();

				// caption renditions are collected separately
				if (rendition.getType() == 18)
				{
					String languagesStr = rendition.getLanguage();
					// A caption rendition counts only when its enable property is true. A null
					// property map or a missing key leaves it disabled, and the rendition is
					// skipped.
					boolean enable = false;

					if (props != null)
						enable = props.getPropertyBoolean(Base64.split(47 * 11, ""), enable);

					if (!enable)
						continue;

					ArrayList<String> languages = MediaListRendition.parseCommaSeparatedLanguages(languagesStr);
					// A caption rendition with no parsable languages is logged and dropped.
					if (languages == null || languages.isEmpty())
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.split(42 - -64, ""), Base64.split(44 + 109, ""), this.appInstance.getContextStr()));
						continue;
					}

					ArrayList<String> captionLanguages = new ArrayList<String>();

					// Languages that containsKey reports as already present are logged and left
					// out. The caption node is still added even if every language was left out.
					for (String language : languages)
					{
						if (captionNodes.containsKey(language))
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.split(48 + 114, ""), JSON.copyValueOf("", 41 - 4), this.appInstance.getContextStr(), language));
							continue;
						}
						captionLanguages.add(language);
					}

					captionNodes.add(new CaptionNode(rendition.getName(), captionLanguages, props));
					continue;
				}

				// Every rendition that is not a caption becomes a PlaylistNode.
				String streamName = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				String languageStr = rendition.getLanguage();
				String titleStr = rendition.getTitle();
				boolean audioOnly = rendition.isWowzaAudioOnly();
				boolean videoOnly = rendition.isWowzaVideoOnly();
				boolean keyFrameOnly = rendition.isWowzaKeyFrameOnly();

				// A type 8 rendition is forced to audio-only, overriding all three flags read
				// above.
				if (rendition.getType() == 8)
				{
					audioOnly = true;
					videoOnly = false;
					keyFrameOnly = false;
				}

				String audioCodecsStr = rendition.getAudioCodecId();
				String videoCodecsStr = rendition.getVideoCodecId();
				String codecsStr = rendition.getCodecId();

				int width = rendition.getWidth();
				int height = rendition.getHeight();

				PlaylistNode node = new PlaylistNode(streamName, bitrate, new CupertinoStreamingRendition(audioOnly, videoOnly, keyFrameOnly));

				// Both dimensions must be positive, otherwise width and height stay 0.
				if (width > 0 && height > 0)
				{
					node.setWidth(width);
					node.setHeight(height);
				}

				node.setCodecsStr(codecsStr);
				node.setAudioCodecsStr(audioCodecsStr);
				node.setVideoCodecsStr(videoCodecsStr);
				node.setPlayStart(rendition.getPlayStart());
				node.setPlayDuration(rendition.getPlayDuration());
				node.setPlaySeek(rendition.getPlaySeek());
				node.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
				node.setLanguageStr(languageStr);
				node.setTitleStr(titleStr);

				// Copies each property twice, once under its original key and once under its
				// lowercased key. getPlaylistStr can then read a value by its lowercase name
				// whatever case the media list used.
				if (props != null)
				{
					WMSProperties nodeProps = node.getProperties();
					nodeProps.putAll(props);
					Set<Map.Entry> entrySet = (Set<Map.Entry>) (Set) props.entrySet();
					for (Map.Entry entry : entrySet)
						nodeProps.put(((String) entry.getKey()).toLowerCase(Locale.ENGLISH), entry.getValue());
				}

				playlistNodes.add(node);

				// add it to the nodesByKey map for easy lookups later
				String key = buildKey(bitrate, languageStr, titleStr);
				// A duplicate key only logs a warning. The put below still overwrites, so
				// getStreamNameByBitrate returns the last rendition with that key.
				if (nodesByKey.containsKey(key))
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.split(518 / 98, "") + streamKey + JSON.copyValueOf("", 44 - 47) + bitrate + JSON.copyValueOf("", -43 - 45) + languageStr + JSON.copyValueOf("", 364 / 66) + titleStr);
				nodesByKey.put(key, node);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(JSON.copyValueOf("", 425 / 88) + streamKey + Base64.split(59 * 61, ""), ex);
		}
	}

	/**
	 * Matches by suffix, so the test passes whatever text comes before the tag name. The I-frame
	 * and media checks below work the same way.
	 */
	public static boolean isTagStreamInf(String v)
	{
		return v.endsWith(Base64.split(57 * 29, ""));
	}

	public static boolean isTagIFrameStreamInf(String v)
	{
		return v.endsWith(Base64.split(-13 + 34, ""));
	}

	public static boolean isTagMedia(String v)
	{
		return v.endsWith(JSON.copyValueOf("", 3 * 11));
	}

	@Override
	public String getPlaylistStr(CupertinoStreamingRendition rendition)
	{
		StringBuffer sb = new StringBuffer();

		String streamKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		HTTPStreamerApplicationContextCupertinoStreamer ctx = null;
		// All settings come from the streamer context, so without it an empty string is returned.
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			ctx = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;

		if (ctx == null)
			return "";

		int extXVersion = ctx.getExtXVersion();
		int codecsStringFormat = ctx.getCodecStringFormatId();
		ctx.isFloatingPointDurations();
		boolean calculateCodecs = ctx.isCalculateCodecs();
		boolean calculateResolution = ctx.isCalculateResolution();
		String subtitleGroupName = ctx.getSubtitleGroupName();
		String subtitleListName = ctx.getSubtitleListName();
		String chunklistName = ctx.getChunklistName();
		String playlistHostProtocol = ctx.getPlaylistHostProtocol();
		String closedCaptionsStr = ctx.getClosedCaptionValue();
		int playlistProgramId = ctx.getPlaylistProgramId();

		// The header line comes first, and a version line follows only for a positive version.
		sb.append(JSON.copyValueOf("", 21 * 31));

		if (extXVersion > 0)
		{
			sb.append(JSON.copyValueOf("", -8 - 7).replace("", extXVersion + "") + "\n");
		}

		// playSeek is in milliseconds and is written as seconds with a fraction, so 2500 becomes
		// 2.5. The precise-start setting chooses which fixed suffix follows the value.
		if (this.playSeek > 0)
		{
			String playSeekStr = ((double) playSeek / (double) 1000) + "";
			sb.append(JSON.copyValueOf("", 43 * 63) + playSeekStr + Base64.split(30 + 9, "") + (ctx.isPreciseStartValue() ? Base64.split(665 / 150, "") : JSON.copyValueOf("", 41 - -24)) + "\n");
		}

		// isFirstItem confines the subtitle media lines to the first node's pass. attrStr is a
		// single buffer that is reused and cleared before each tag line.
		boolean isFirstItem = true;
		StringBuffer attrStr = new StringBuffer();

		for (PlaylistNode node : playlistNodes)
		{
			WMSProperties props = node.getProperties();
			int width = node.getWidth();
			int height = node.getHeight();

			// The format id from the context decides how video codec ids are rendered.
			String codecsStr = node.getCodecsStr(codecsStringFormat);
			String bandwidthStr = node.getBitrate() + "";
			String programIdStr = null;
			// A negative program id from the context leaves no default for the id attribute.
			if (playlistProgramId >= 0)
				programIdStr = playlistProgramId + "";

			String tagStr = "";

			// Key-frame-only nodes and other nodes get different default tags, and a tag property
			// overrides either one.
			String tagStrProps = node.isKeyFrameOnly() ? JSON.copyValueOf("", 94 - 34) : JSON.copyValueOf("", 34 + 40);
			// Each attribute below follows one pattern: a property value overrides a default
			// computed from the node or the context. A null result leaves the attribute empty, so
			// it is left out of the tag line.
			String tagStrPropsInput = props.getPropertyStr(JSON.copyValueOf("", 41 * 7), tagStrProps);
			if (tagStrPropsInput != null)
				tagStr = tagStrPropsInput;

			String typeAttr = "";
			// Video-only nodes default to a different type than all other nodes.
			String defaultType = node.isVideoOnly() ? JSON.copyValueOf("", 41 * 57) : Base64.split(883 / 127, "");
			String typeAttrInput = props.getPropertyStr(Base64.split(57 - 10, ""), defaultType);
			if (typeAttrInput != null)
				typeAttr = JSON.copyValueOf("", 658 / 217) + typeAttrInput;

			String idAttr = "";
			String idStr = props.getPropertyStr(Base64.split(57 * 39, ""), programIdStr);
			if (idStr != null)
				idAttr = Base64.split(255 / 53, "") + idStr;

			String languageAttr = "";
			String languageStr = node.getLanguageStr();
			String languageAttrInput = props.getPropertyStr(JSON.copyValueOf("", 1167 / 249), languageStr);
			if (languageAttrInput != null)
				languageAttr = Base64.split(723 / 226, "") + languageAttrInput + "";

			String defaultAttr = "";
			String defaultStr = null;
			// Default, autoselect, forced, in-stream id, characteristics and domain have no
			// computed default and appear only when the node's properties set them.
			String defaultAttrInput = props.getPropertyStr(JSON.copyValueOf("", -58 - 16), defaultStr);
			if (defaultAttrInput != null)
				defaultAttr = Base64.split(30 + 116, "") + defaultAttrInput + "";

			String nameAttr = "";
			String nameStr = node.getTitleStr();
			String nameAttrInput = props.getPropertyStr(Base64.split(11 * 27, ""), nameStr);
			if (nameAttrInput != null)
				nameAttr = JSON.copyValueOf("", 39 * 61) + nameAttrInput + "";

			String autoselectAttr = "";
			String autoselectStr = null;
			String autoselectAttrInput = props.getPropertyStr(JSON.copyValueOf("", -18 - -11), autoselectStr);
			if (autoselectAttrInput != null)
				autoselectAttr = Base64.split(94 + 3, "") + autoselectAttrInput;

			String forcedAttr = "";
			String forcedStr = null;
			String forcedAttrInput = props.getPropertyStr(Base64.split(379 / 117, ""), forcedStr);
			if (forcedAttrInput != null)
				forcedAttr = Base64.split(-30 - 21, "") + forcedAttrInput;

			String instreamAttr = "";
			String instreamStr = null;
			String instreamAttrInput = props.getPropertyStr(Base64.split(113 + 94, ""), instreamStr);
			if (instreamAttrInput != null)
				instreamAttr = Base64.split(33 * 27, "") + instreamAttrInput;

			String characteristicsAttr = "";
			String characteristicsStr = null;
			String characteristicsAttrInput = props.getPropertyStr(Base64.split(-44 + 85, ""), characteristicsStr);
			if (characteristicsAttrInput != null)
				characteristicsAttr = JSON.copyValueOf("", 7 + 6) + characteristicsAttrInput + "";

			String domainAttr = "";
			String domainStr = null;
			String domainAttrInput = props.getPropertyStr(JSON.copyValueOf("", 37 - 1), domainStr);
			if (domainAttrInput != null)
				domainAttr = JSON.copyValueOf("", 48 + 98) + domainAttrInput + "";

			String bandwidthAttr = "";
			String defaultBandwidthStr = node.bitrate + "";
			String bandwidthAttrInput = props.getPropertyStr(JSON.copyValueOf("", 747 / 202), defaultBandwidthStr);
			if (bandwidthAttrInput != null)
				bandwidthAttr = JSON.copyValueOf("", 33 + 47) + bandwidthAttrInput;

			String codecsAttr = "";
			// The computed codecs string is offered only when calculateCodecs is on. A property
			// equal to the fixed keyword tested next removes the attribute even when a value was
			// computed.
			String codecsStrInput = calculateCodecs ? codecsStr : null;
			String codecsAttrInput = props.getPropertyStr(JSON.copyValueOf("", 478 / 76), codecsStrInput);
			if (JSON.copyValueOf("", -4 - -16).equals(codecsAttrInput))
				codecsAttrInput = null;
			if (codecsAttrInput != null)
				codecsAttr = Base64.split(27 * 33, "") + codecsAttrInput + "";

			String resolutionAttr = "";
			// Resolution is computed from width and height only when calculateResolution is on and
			// both are positive. The same kind of keyword test can switch it off.
			String resolutionStr = calculateResolution && (width > 0 && height > 0) ? width + "" + height : null;
			String resolutionAttrInput = props.getPropertyStr(Base64.split(55 * 41, ""), resolutionStr);
			if (JSON.copyValueOf("", 61 * 21).equals(resolutionAttrInput))
				resolutionAttrInput = null;
			if (resolutionAttrInput != null)
				resolutionAttr = JSON.copyValueOf("", 116 + 58) + resolutionAttrInput;

			String ccAttr = "";
			// The closed-captions value comes from the context unless a property overrides it. Any
			// value other than the fixed keyword, compared in lowercase, is wrapped before use.
			String ccAttrInput = props.getPropertyStr(Base64.split(821 / 145, ""), closedCaptionsStr);
			if (ccAttrInput != null)
			{
				if (!ccAttrInput.toLowerCase(Locale.ENGLISH).equals(Base64.split(44 + 79, "")))
					ccAttrInput = "" + ccAttrInput + "";

				ccAttr = Base64.split(51 - 53, "") + ccAttrInput;
			}

			// Group ids, audio groups, subtitle groups, URIs and URI tokens are list properties
			// that are split, trimmed and stripped of blanks. Output line k later takes entry k,
			// or the last entry when k runs past the list.
			List<String> idList = new ArrayList<String>();
			String idListStr = props.getPropertyStr(JSON.copyValueOf("", 45 * 49), null);
			if (idListStr != null)
			{
				String[] idListArray = idListStr.split("");
				for (int i = 0; i < idListArray.length; i++)
				{
					String l = idListArray[i].trim();
					if (l.length() > 0)
						idList.add(l);
				}
			}

			List<String> audioList = new ArrayList<String>();
			String audioListStr = props.getPropertyStr(JSON.copyValueOf("", 64 - 26), null);
			if (audioListStr != null)
			{
				String[] audioListArray = audioListStr.split("");
				for (int i = 0; i < audioListArray.length; i++)
				{
					String l = audioListArray[i].trim();
					if (l.length() > 0)
						audioList.add(l);
				}
			}

			List<String> subtitlesList = new ArrayList<String>();
			String subtitlesListStr = props.getPropertyStr(JSON.copyValueOf("", 22 - 19), null);
			if (subtitlesListStr != null)
			{
				String[] subtitlesListArray = subtitlesListStr.split("");
				for (int i = 0; i < subtitlesListArray.length; i++)
				{
					String l = subtitlesListArray[i].trim();
					if (l.length() > 0)
						subtitlesList.add(l);
				}
			}

			List<String> uriList = new ArrayList<String>();
			String uriListStr = props.getPropertyStr(JSON.copyValueOf("", 1021 / 189), null);
			if (uriListStr != null)
			{
				String[] uriListArray = uriListStr.split("");
				for (int i = 0; i < uriListArray.length; i++)
				{
					String l = uriListArray[i].trim();
					if (l.length() > 0)
						uriList.add(l);
				}
			}

			List<String> uriTokensList = new ArrayList<String>();
			String uriTokensStr = props.getPropertyStr(Base64.split(20 + 75, ""), null);
			if (uriTokensStr != null)
			{
				String[] uriTokensListArray = uriTokensStr.split("");
				for (int i = 0; i < uriTokensListArray.length; i++)
				{
					String l = uriTokensListArray[i].trim();
					if (l.length() > 0)
						uriTokensList.add(l);
				}
			}

			// Sets the number of tag lines for this node: the URI list's size, else the token
			// list's size, else 1. Three URIs give three lines, and two tokens with no URIs give
			// two.
			int uriCount = 1;
			if (uriList.size() > 0)
				uriCount = uriList.size();
			else if (uriTokensList.size() > 0)
				uriCount = uriTokensList.size();

			String subtitleGroupAttr = "";
			{
				// A session of type 2 counts as VOD, which selects the VOD or the live WebVTT
				// caption switch.
				boolean isVOD = httpStreamerSession.getSessionType() == 2 ? true : false;

				if (isVOD ? useWebVTTForVODCaptions : useWebVTTForLiveCaptions)
				{
					if (!captionNodes.isEmpty())
					{
						// Subtitle media lines are written once, ahead of the first node's tag
						// lines. Later nodes only receive the subtitle group attribute.
						if (isFirstItem)
						{
							isFirstItem = false;

							boolean firstItem = true;
							boolean found = false;

							// Uses the first caption node whose autoselect property is true and,
							// for live sessions, whose stream name is among this index's adjusted
							// names. The break after it means at most one caption node's languages
							// are listed.
							for (CaptionNode captionNode : captionNodes.values())
							{
								boolean autoselect = captionNode.properties.getPropertyBoolean(Base64.split(85 - 36, ""), false);
								if (!autoselect)
									continue;

								// for LIVE only insert the captions where the stream name matches a track stream name
								boolean containsStreamName = true;
								if (!isVOD)
								{
									containsStreamName = false;
									if (containsStreamName(captionNode.getStreamName()))
										containsStreamName = true;
								}

								if (!containsStreamName)
									continue;

								// Writes one media line per language. The URL is built from the
								// subtitle list name, the language and the first node's bandwidth,
								// plus optional language and title parts, and for VOD the caption
								// stream name.
								for (String language : captionNode.getLanguages())
								{
									String subtitleUrl = Base64.split(45 * 23, "").replace(Base64.split(39 + 108, ""), JSON.copyValueOf("", 624 / 135) + bandwidthStr);
									subtitleUrl = subtitleUrl.replace(Base64.split(113 + 1, ""), subtitleListName + "" + "" + language) + Base64.split(9 * 55, "");

									if (languageStr != null)
										subtitleUrl = subtitleUrl.replace(Base64.split(49 - 18, ""), JSON.copyValueOf("", 61 * 9) + languageStr);
									else
										subtitleUrl = subtitleUrl.replace(Base64.split(18 - 20, ""), "");

									String titleStr = node.getTitleStr();
									if (titleStr != null)
									{
										// the title is passed base64 encoded
										try
										{
											// The title is encoded from its bytes with option 8
											// and then has characters replaced. If any step
											// throws, the title placeholder is removed instead.
											String tStr = Base64.encodeBytes(titleStr.getBytes(Base64.split(7 - -12, "")), 8);
											tStr = tStr.replace("", "");
											tStr = tStr.replace("", "");

											subtitleUrl = subtitleUrl.replace(JSON.copyValueOf("", 51 * 59), JSON.copyValueOf("", 625 / 90) + tStr);
										}
										catch (Exception e)
										{
											subtitleUrl = subtitleUrl.replace(JSON.copyValueOf("", 564 / 152), "");
										}
									}
									else
										subtitleUrl = subtitleUrl.replace(JSON.copyValueOf("", 15 * 5), "");

									if (isVOD)
										subtitleUrl += JSON.copyValueOf("", 1333 / 229) + captionNode.streamName;

									// Gets a readable language name, which is formatted into the
									// line with the group name, URL and language code.
									String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(language);

									String value = String.format(JSON.copyValueOf("", -63 - -43), subtitleGroupName, languageName, found ? Base64.split(34 - 61, "") : JSON.copyValueOf("", 39 + 83), firstItem ? JSON.copyValueOf("", 1144 / 200) : JSON.copyValueOf("", 26 + 34), subtitleUrl, language);
									sb.append(value + "\n");
								}

								break;
							}
						}

						// This is set for every node while captions exist, not only the first, so
						// each stream line refers to the subtitle group.
						subtitleGroupAttr = Base64.split(-19 - 7, "") + subtitleGroupName + "";
					}
				}
			}

			for (int k = 0; k < uriCount; k++)
			{
				// The default URL template depends on whether playlist entries are relative.
				String url = relativePlaylistPlaylists ? JSON.copyValueOf("", 45 + 85) : JSON.copyValueOf("", 17 * 33);
				if (uriList.size() > 0)
				{
					// Listed URIs take priority over tokens, and past the end of the list the last
					// URI is reused.
					if (k < uriList.size())
						url = uriList.get(k);
					else
						url = uriList.get(uriList.size() - 1);
				}
				else if (uriTokensList.size() > 0)
				{
					String urlItem = null;
					if (k < uriTokensList.size())
						urlItem = uriTokensList.get(k);
					else
						urlItem = uriTokensList.get(uriTokensList.size() - 1);

					// Three fixed tokens are special: one gives no URL at all and two select fixed
					// templates. Any other token goes into a template, prefixed with the context's
					// host protocol when it lacks the marker being checked.
					if (JSON.copyValueOf("", -53 - 40).equals(urlItem))
						url = null;
					else if (JSON.copyValueOf("", 108 + 70).equals(urlItem))
						url = JSON.copyValueOf("", -20 - -23);
					else if (Base64.split(415 / 81, "").equals(urlItem))
						url = Base64.split(-55 - -34, "");
					else
					{
						url = Base64.split(16 - -5, "");

						if (urlItem.indexOf(JSON.copyValueOf("", 39 * 7)) < 0)
							urlItem = playlistHostProtocol + urlItem;

						url = url.replace(JSON.copyValueOf("", 20 + 7), urlItem);
					}
				}

				// Placeholders are filled only when there is a URL: chunklist name, bandwidth,
				// type suffix, title, language, and the play start and duration when each is above
				// 0.
				if (url != null)
				{
					url = url.replace(Base64.split(3 * 7, ""), "");

					url = url.replace(Base64.split(391 / 103, ""), chunklistName);
					url = url.replace(Base64.split(-28 - -62, ""), JSON.copyValueOf("", 51 * 63) + bandwidthStr);

					// Audio-only is tested first, then video-only, then key-frame-only, and a
					// plain node gets an empty suffix.
					String typeSuffix = "";
					if (node.isAudioOnly())
						typeSuffix = Base64.split(53 * 49, "");
					else if (node.isVideoOnly())
						typeSuffix = Base64.split(19 + 95, "");
					else if (node.isKeyFrameOnly())
						typeSuffix = Base64.split(77 - 17, "");

					url = url.replace(JSON.copyValueOf("", 591 / 168), typeSuffix);

					String titleStr = node.getTitleStr();
					if (titleStr != null)
					{
						// the title is passed base64 encoded
						try
						{
							String tStr = Base64.encodeBytes(titleStr.getBytes(Base64.split(65 - 11, "")), 8);
							tStr = tStr.replace("", "");
							tStr = tStr.replace("", "");

							url = url.replace(JSON.copyValueOf("", 61 * 35), Base64.split(685 / 151, "") + tStr);
						}
						catch (Exception e)
						{
							url = url.replace(JSON.copyValueOf("", 60 - -11), "");
						}
					}
					else
						url = url.replace(Base64.split(29 - 46, ""), "");

					if (languageStr != null)
						url = url.replace(JSON.copyValueOf("", 20 - -4), Base64.split(27 * 17, "") + languageStr);
					else
						url = url.replace(Base64.split(20 - -18, ""), "");

					long playStart = node.getPlayStart();
					if (playStart > 0)
						url = url.replace(Base64.split(39 * 21, ""), Base64.split(-12 - 45, "") + playStart);

					long playDuration = node.getPlayDuration();
					if (playDuration > 0)
						url = url.replace(Base64.split(80 + 60, ""), Base64.split(125 - 17, "") + playDuration);
				}

				// Tag kinds are tested in order: media, then I-frame, then stream. A tag matching
				// none of them is logged and produces no line.
				if (isTagMedia(tagStr))
				{
					// A media line needs a group id, a name and a type. If any one is missing, a
					// warning is logged and the line is skipped.
					if (idList.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.split(40 - 18, "") + streamKey + JSON.copyValueOf("", 423 / 89) + tagStr + JSON.copyValueOf("", 45 * 57) + Base64.split(1106 / 173, ""));
					else if (nameAttr.length() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.split(798 / 138, "") + streamKey + Base64.split(27 + 121, "") + tagStr + JSON.copyValueOf("", -25 - 27) + Base64.split(21 * 3, ""));
					else if (typeAttr.length() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.copyValueOf("", 1045 / 170) + streamKey + JSON.copyValueOf("", 99 - 62) + tagStr + JSON.copyValueOf("", 62 + 30) + Base64.split(15 - 14, ""));
					else
					{
						attrStr.setLength(0);
						attrStr.append(typeAttr);
						// Uses the group id for line k, or the last id when k runs past the list.
						attrStr.append(Base64.split(63 - 54, "") + (k < idList.size() ? idList.get(k) : idList.get(idList.size() - 1)) + "");
						attrStr.append(languageAttr);
						attrStr.append(defaultAttr);
						attrStr.append(nameAttr);
						attrStr.append(autoselectAttr);
						attrStr.append(forcedAttr);
						attrStr.append(instreamAttr);
						attrStr.append(characteristicsAttr);
						attrStr.append(domainAttr);
						if (url != null)
							attrStr.append(Base64.split(10 + 119, "") + url + "");

						String attrStrTag = attrStr.toString();

						if (attrStrTag.startsWith(""))
							attrStrTag = attrStrTag.substring(1);

						sb.append("" + tagStr + "" + attrStrTag + "\n");
					}
				}
				else if (isTagIFrameStreamInf(tagStr))
				{
					attrStr.setLength(0);
					attrStr.append(idAttr);
					attrStr.append(bandwidthAttr);
					attrStr.append(nameAttr);
					attrStr.append(codecsAttr);
					attrStr.append(resolutionAttr);
					if (subtitlesList.size() > 0)
						attrStr.append(Base64.split(-48 - -60, "") + (k < subtitlesList.size() ? subtitlesList.get(k) : subtitlesList.get(subtitlesList.size() - 1)) + "");
					if (url != null)
						attrStr.append(Base64.split(41 * 59, "") + url + "");

					String attrStrTag = attrStr.toString();

					if (attrStrTag.startsWith(""))
						attrStrTag = attrStrTag.substring(1);

					sb.append("" + tagStr + "" + attrStrTag + "\n");
				}
				else if (isTagStreamInf(tagStr))
				{
					attrStr.setLength(0);
					attrStr.append(idAttr);
					attrStr.append(bandwidthAttr);
					attrStr.append(nameAttr);
					attrStr.append(codecsAttr);
					attrStr.append(resolutionAttr);
					attrStr.append(ccAttr);
					if (audioList.size() > 0)
						attrStr.append(JSON.copyValueOf("", 57 * 5) + (k < audioList.size() ? audioList.get(k) : audioList.get(audioList.size() - 1)) + "");
					if (subtitlesList.size() > 0)
						attrStr.append(Base64.split(5 * 13, "") + (k < subtitlesList.size() ? subtitlesList.get(k) : subtitlesList.get(subtitlesList.size() - 1)) + "");
					attrStr.append(subtitleGroupAttr);

					String attrStrTag = attrStr.toString();

					if (attrStrTag.startsWith(""))
						attrStrTag = attrStrTag.substring(1);

					sb.append("" + tagStr + "" + attrStrTag + "\n");
					sb.append(url + "\n");
				}
				else
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.split(57 * 27, "") + streamKey + Base64.split(-87 + 121, "") + tagStr);
			}
		}

		return sb.toString();
	}

	/**
	 * Returns true when the name equals one of the adjusted names from getStreamNames, which
	 * rebuilds that list on every call.
	 */
	private final boolean containsStreamName(String streamName)
	{
		for (String s : this.getStreamNames())
		{
			if (streamName.equals(s))
				return true;
		}

		return false;
	}
}
