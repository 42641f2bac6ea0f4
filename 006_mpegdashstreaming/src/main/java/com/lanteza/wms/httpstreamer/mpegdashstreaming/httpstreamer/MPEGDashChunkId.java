/*
 * Turns a request file name into the id that the index's getManifest and getChunk look up, and
 * picks the MIME type of the response. Parsing sets only the file name and the manifest fields;
 * the two string methods give log text for either kind of request.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;

/**
 * What the file name of an MPEG-DASH request names: the manifest profile and id for a manifest, and for a chunk its
 * type, format, representation, number or start time, the session and the play range. The names of a chunk's fields
 * are hidden strings, so the chunk fields keep their defaults.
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

	/**
	 * Never returns null. A null name gives an object of defaults whose toChunkString is null. A
	 * profile below 0 from MPEGDashUtils leaves PROFILE_DEFAULT in place, while the manifest id is
	 * taken as returned.
	 */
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
		return chunkId;
	}

	public String toChunkString()
	{
		return filename;
	}

	public String toManifestString()
	{
		// Log text such as "manifest profile:1 id:2 file:manifest.mpd".
		return "manifest profile:" + manifestProfile + " id:" + manifestId + " file:" + filename;
	}

	public String getMimeType()
	{
		// TS and WebM formats map to one type each. Any other format, including the M4S default,
		// gives MP4 audio for audio chunks and MP4 video for all other chunks, so an unparsed
		// chunk reports MP4 video.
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
