package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

/**
 * What the file name of an MPEG-DASH request names: the manifest profile and id for a manifest, and for a chunk its
 * type, format, representation, number or start time, the session and the play range.
 *
 * A chunk file name is "chunk", then "_"-separated fields, then the extension: "init" for an initialization chunk,
 * "ct" type, "cf" format, "rid" representation id, "cn" chunk number, "co" chunk number offset, "cs" start timecode,
 * "w" session id, "ps"/"pd"/"pk" play start/duration/seek and "q" the URL-encoded query string.
 */
public class MPEGDashChunkId
{
	private String filename = null;
	private int manifestProfile = IMPEGDashConstants.PROFILE_DEFAULT;
	private int manifestId = IMPEGDashConstants.MANIFESTID_DEFAULT;
	private int chunkType = IMPEGDashConstants.CHUNK_TYPE_UNKNOWN;
	private int chunkFormat = IMPEGDashConstants.CHUNK_FORMAT_M4S;
	private int representationId = -1;
	private long chunkNumber = IMPEGDashConstants.INITIALIZATION_CHUNK_INDEX;
	private long chunkNumberOffset = 0;
	private long startTimecode = -1;
	private boolean init = false;
	private String sessionId = "";
	private String queryStr = "";
	private long playStart = 0;
	private long playDuration = 0;
	private long playSeek = 0;

	public static MPEGDashChunkId parseFilename(String filename)
	{
		MPEGDashChunkId chunkId = new MPEGDashChunkId();
		if (filename == null)
			return chunkId;

		chunkId.filename = filename;
		int profile = MPEGDashUtils.filenameToProfile(filename);
		if (profile >= 0)
			chunkId.manifestProfile = profile;
		chunkId.manifestId = MPEGDashUtils.filenameToManifestId(filename);

		String name = filename;
		int extPos = name.lastIndexOf('.');
		if (extPos >= 0)
			name = name.substring(0, extPos);

		String[] fields = name.split("_");
		if (fields.length <= 0 || !fields[0].equals(IMPEGDashConstants.CHUNK_NAME))
			return chunkId;

		for (int i = 1; i < fields.length; i++)
		{
			String field = fields[i];
			try
			{
				if (field.equals("init"))
					chunkId.init = true;
				else if (field.startsWith("ct"))
					chunkId.chunkType = MPEGDashUtils.chunkTypeStrToId(field.substring(2));
				else if (field.startsWith("cf"))
					chunkId.chunkFormat = MPEGDashUtils.chunkFormatStrToId(field.substring(2));
				else if (field.startsWith("rid"))
					chunkId.representationId = Integer.parseInt(field.substring(3));
				else if (field.startsWith("cn"))
					chunkId.chunkNumber = Long.parseLong(field.substring(2));
				else if (field.startsWith("co"))
					chunkId.chunkNumberOffset = Long.parseLong(field.substring(2));
				else if (field.startsWith("cs"))
					chunkId.startTimecode = Long.parseLong(field.substring(2));
				else if (field.startsWith("ps"))
					chunkId.playStart = Long.parseLong(field.substring(2));
				else if (field.startsWith("pd"))
					chunkId.playDuration = Long.parseLong(field.substring(2));
				else if (field.startsWith("pk"))
					chunkId.playSeek = Long.parseLong(field.substring(2));
				else if (field.startsWith("w"))
					chunkId.sessionId = field.substring(1);
				else if (field.startsWith("q"))
					chunkId.queryStr = HTTPStreamerUtils.urlDecodeParam(field.substring(1));
			}
			catch (NumberFormatException e)
			{
				// a field that is not a number keeps its default
			}
		}
		return chunkId;
	}

	public String toChunkString()
	{
		StringBuffer buf = new StringBuffer(IMPEGDashConstants.CHUNK_NAME);
		if (init)
			buf.append("_init");
		if (chunkType >= 0)
			buf.append("_ct" + MPEGDashUtils.chunkTypeIdToStr(chunkType));
		if (chunkFormat >= 0)
			buf.append("_cf" + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[chunkFormat]);
		if (representationId >= 0)
			buf.append("_rid" + representationId);
		if (!init)
		{
			if (startTimecode >= 0)
				buf.append("_cs" + startTimecode);
			else
				buf.append("_cn" + chunkNumber);
		}
		if (chunkNumberOffset != 0)
			buf.append("_co" + chunkNumberOffset);
		if (sessionId.length() > 0)
			buf.append("_w" + sessionId);
		if (playStart > 0)
			buf.append("_ps" + playStart);
		if (playDuration > 0)
			buf.append("_pd" + playDuration);
		if (playSeek > 0)
			buf.append("_pk" + playSeek);
		if (queryStr.length() > 0)
			buf.append("_q" + HTTPStreamerUtils.urlEncodeParam(queryStr));
		return buf.toString();
	}

	public String toManifestString()
	{
		return "manifest profile:" + manifestProfile + " id:" + manifestId + " file:" + filename;
	}

	public String getMimeType()
	{
		switch (chunkFormat)
		{
		case IMPEGDashConstants.CHUNK_FORMAT_TS:
			return IMPEGDashConstants.MIMETYPE_MEDIA_TS;
		case IMPEGDashConstants.CHUNK_FORMAT_WEBM:
			return IMPEGDashConstants.MIMETYPE_MEDIA_WEBM;
		default:
			return (chunkType == IMPEGDashConstants.CHUNK_TYPE_AUDIO) ? IMPEGDashConstants.MIMETYPE_MEDIA_MP4_AUDIO : IMPEGDashConstants.MIMETYPE_MEDIA_MP4_VIDEO;
		}
	}

	public int getManifestProfile()
	{
		return manifestProfile;
	}

	public int getManifestId()
	{
		return manifestId;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public int getChunkFormat()
	{
		return chunkFormat;
	}

	public int getRepresentationId()
	{
		return representationId;
	}

	public long getChunkNumber()
	{
		return chunkNumber;
	}

	public long getChunkNumberOffset()
	{
		return chunkNumberOffset;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public boolean isInit()
	{
		return init;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}
}
