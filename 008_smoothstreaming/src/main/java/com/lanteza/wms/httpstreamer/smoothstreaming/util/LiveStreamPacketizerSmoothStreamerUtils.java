/*
 * Builds a Smooth Streaming live playlist from an application's media list and loads PlayReady key
 * information for a stream. parseLivePlaylist resolves the media list for a play start and
 * duration name and takes the renditions of its first segment. It then runs two passes over them:
 * audio renditions set the playlist's audio stream name and bitrate, and video renditions each
 * become one entry keyed by total bitrate. getEncInfo is independent: it reads a per-stream key
 * file from the application's stream key directory. The string constants are public for use by
 * other classes; neither method here reads them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	public static final String CRLF_STR = "\n";
	
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYSEEKNAME = "{playSeekName}";
	public static final String NGRPNAME = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	
	/**
	 * Each of these fragments ends with CRLF_STR, which is a bare "\n", so concatenated pieces
	 * already end in a line break.
	 */
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+CRLF_STR;
	public static final String STREAMINDEXEND = "</StreamIndex>"+CRLF_STR;
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>"+CRLF_STR;
	/**
	 * Unlike the brace tokens above, this is literal attribute text, Index="0", not a
	 * brace-delimited token.
	 */
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	/**
	 * Returns key info only when the key file exists, parses, and reports isComplete; in every
	 * other case it returns null. The file path is the key directory, a slash, the stream name,
	 * then a fixed suffix.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo encInfo = null;
		String streamKeysDir = appInstance.getStreamKeyPath();
		File drmKeyFile = new File(streamKeysDir+"/"+streamName+Base64.split(1576/241, ""));
		if (drmKeyFile.exists())
		{
			// The password is built on each call and passed straight to the key file parser.
			String password = Base64.split(13*25, "");
			encInfo = PlayReadyUtils.parseKeyFile(drmKeyFile, password);
		}
		
    	// Discarding incomplete key info means callers get either null or complete info, never a
    	// partial result.
    	if (encInfo != null)
    	{
    		if (!encInfo.isComplete())
    			encInfo = null;
    	}
    	
	    return encInfo;
	}
	
	/**
	 * Returns null when the media list is missing, its first segment is missing, that segment has
	 * no renditions, or no rendition's alias resolves. Only the first segment is read.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appCtx, String playstartname, String playDurationName, IHTTPStreamerSession ondemandSession)
	{
		SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = null;
		
		IApplicationInstance appInstance = appCtx.getAppInstance();
		
		// Used only in log messages, in the form application/instance/duration:start.
		String sourceStr = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+playDurationName+":"+playstartname;

		try {
			// Any exception from here on is caught below. A playlist created before the exception
			// is still returned, possibly with only some entries.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, playstartname, playDurationName,ondemandSession);
			
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.split(53*5, "")+sourceStr+JSON.copyValueOf("", 1148/188));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.copyValueOf("", -20-(-3))+sourceStr+Base64.split(53*5, ""));				
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
								
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.copyValueOf("", 491/92)+sourceStr+JSON.copyValueOf("", 654/101));
					}
					else
					{
						// Audio is handled in a full pass before video. The playlist-level entry
						// fields therefore come from the first resolved audio rendition when one
						// exists, and from the first resolved video rendition otherwise.
						int mediaType = 0;
											
						for(MediaListRendition mediaListRendition : renditions)
						{
							mediaType = mediaListRendition.getType();
							
							// parse audio entries (type 8)
							if (mediaType == 8 && !mediaListRendition.isWowzaAudioOnly())
							{
								String streamExt = JSON.copyValueOf("", 5+89);
								String aliasName = mediaListRendition.getName();
								String mediaBitrateStr = mediaListRendition.getBitrateTotal()+"";
								
								// The cast requires the concrete ApplicationInstance. A null
								// result means the alias did not resolve, and the rendition is
								// ignored.
								String aliasStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(aliasName);
								if (aliasStreamName != null)
								{								
									String[] parsedStreamNamePArts = ModuleUtils.decodeStreamExtension(aliasStreamName, streamExt);
									String streamName = parsedStreamNamePArts[0];
									               
									int queryPos = -1;
									// Names containing this marker keep their query. Otherwise
									// everything from the first '?' is cut, so "cam1?a=1" becomes
									// "cam1".
									boolean wowzaArrayContainer = streamName.indexOf(Base64.split(686/106, "<('")) >= 0;
									if (!wowzaArrayContainer)
									{
										queryPos = streamName.indexOf("?");
										if (queryPos >= 0)
										{
											streamName = streamName.substring(0, queryPos);
										}
									}
									
									boolean newLivePlaylist = false;
									if (smoothStreamingLivePlaylist == null)
									{
										smoothStreamingLivePlaylist = new SmoothStreamingLivePlaylist();
										newLivePlaylist = true;
									}
									
									smoothStreamingLivePlaylist.setAudioStreamName(streamName);
									smoothStreamingLivePlaylist.setAudioBitrate(mediaBitrateStr);
									
									// Entry-level fields are copied only when this rendition
									// created the playlist, so later renditions never overwrite
									// them.
									if (newLivePlaylist)
									{
										smoothStreamingLivePlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
										smoothStreamingLivePlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
										smoothStreamingLivePlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
										smoothStreamingLivePlaylist.setEntryType(mediaListRendition.getType());
									}
								}
							}
						}
						
						
						for(MediaListRendition mediaListRendition : renditions)
						{
							mediaType = mediaListRendition.getType();
							
							// parse video entries (type 9)
							if (mediaType != 9)
								continue;
								
							// Video starts from the base extension but then takes the extension
							// returned by decodeStreamExtension. The audio pass keeps only the
							// name part.
							String streamExt = MediaStream.BASE_STREAM_EXT;
							String aliasName = mediaListRendition.getName();
							String mediaBitrateStr = mediaListRendition.getBitrateTotal()+"";
							// The value stays 0 if mediaBitrateStr does not parse as an int.
							int bitrate = 0;
							try
							{
								bitrate = Integer.parseInt(mediaBitrateStr);
							}
							catch(Exception ex)
							{
							}
													
							String aliasStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(aliasName);
							if (aliasStreamName != null)
							{								
								String[] parsedStreamNamePArts = ModuleUtils.decodeStreamExtension(aliasStreamName, streamExt);
								String streamName = parsedStreamNamePArts[0];
								streamExt = parsedStreamNamePArts[1];
									
								int queryPos = -1;
								boolean wowzaArrayContainer = streamName.indexOf(JSON.copyValueOf("9+*", 99-64)) >= 0;
								if (!wowzaArrayContainer)
								{
									queryPos = streamName.indexOf("?");
									if (queryPos >= 0)
									{
										streamName = streamName.substring(0, queryPos);
									}
								}
								
								boolean newLivePlaylist = false;
								if (smoothStreamingLivePlaylist == null)
								{
									smoothStreamingLivePlaylist = new SmoothStreamingLivePlaylist();
									newLivePlaylist = true;
								}
								
								// Entries are keyed by total bitrate as a string. If two video
								// renditions both report 800000, the first is kept and the second
								// is logged and skipped.
								if (smoothStreamingLivePlaylist.contains(mediaBitrateStr))
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(JSON.copyValueOf("", -35-(-42))+sourceStr+JSON.copyValueOf("", 43*49)+mediaBitrateStr);
									continue;
								}
								
								SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
								entry.setBitrate(mediaBitrateStr);
								entry.setPlaylistBitrate(mediaBitrateStr);
								entry.setStreamName(streamName);
								entry.setStreamExt(streamExt);
								entry.setBitrateNum(bitrate);
								entry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
								entry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
								entry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
								entry.setEntryType(mediaListRendition.getType());
								
								if (newLivePlaylist)
								{
									smoothStreamingLivePlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
									smoothStreamingLivePlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
									smoothStreamingLivePlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
									smoothStreamingLivePlaylist.setEntryType(mediaListRendition.getType());
								}
								// The same bitrate string serves as the map key, the entry's
								// bitrate and its playlist bitrate.
								smoothStreamingLivePlaylist.put(mediaBitrateStr, entry);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The error is logged with the source description and the exception, and the method
			// falls through to return.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.split(26-(-55), "")+sourceStr+Base64.split(10+2, ""), e);
		}
		
		return smoothStreamingLivePlaylist;
	}
}
