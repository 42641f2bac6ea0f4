/*
 * Shared constants for MPEG-DASH streaming: default chunk and playlist counts, codes for chunk
 * types, chunk formats, manifest ids and profiles together with the label arrays indexed by those
 * codes, and the indentation, placeholder and XML namespace strings used to build MPD manifests.
 * The label arrays are indexed directly by the code values, so the code numbering and the array
 * order have to change together.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IMPEGDashConstants
{
	/**
	 * Defaults for the target chunk duration, the number of chunks kept, and the number listed in
	 * a playlist.
	 */
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;
	public static final int DEFAULT_MAXCHUNKCOUNT = 5;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 5;
	/**
	 * The repeater keeps as many chunks as the playlist lists unless it is configured otherwise.
	 */
	public static final int DEFAULT_REPEATERCHUNKCOUNT = DEFAULT_PLAYLISTCHUNKCOUNT;
	
	/**
	 * CHUNK_TYPE_UNKNOWN is -1 so it has no entry in CHUNK_TYPE_STRINGS; the other codes run from
	 * 0 to 3.
	 */
	public static final int CHUNK_TYPE_UNKNOWN = -1;
	public static final int CHUNK_TYPE_MEDIA = 0;
	public static final int CHUNK_TYPE_VIDEO = 1;
	public static final int CHUNK_TYPE_AUDIO = 2;
	public static final int CHUNK_TYPE_DATA = 3;
	
	/**
	 * Four labels indexed by CHUNK_TYPE_MEDIA through CHUNK_TYPE_DATA.
	 */
	public static final String CHUNK_TYPE_STRINGS[] = { Base64.split(21 * 3, ""), JSON.copyValueOf("pnlle", -59 - 63), JSON.copyValueOf("", 49 * 47), JSON.copyValueOf("+1%3", -30 - -13) };
	
	/**
	 * Chunk container formats; -1 again marks an unknown value with no label.
	 */
	public static final int CHUNK_FORMAT_UNKNOWN = -1;
	public static final int CHUNK_FORMAT_M4S = 0;
	public static final int CHUNK_FORMAT_TS = 1;
	public static final int CHUNK_FORMAT_WEBM = 2;
	
	/**
	 * Three labels indexed by CHUNK_FORMAT_M4S, CHUNK_FORMAT_TS and CHUNK_FORMAT_WEBM.
	 */
	public static final String CHUNK_FORMAT_STRINGS[] = { JSON.copyValueOf("", 1087 / 243), JSON.copyValueOf("", 49 * 61), Base64.split(447 / 85, "rcee") };
	
	public static final int INITIALIZATION_CHUNK_INDEX = -1;
	
	// chunk type format lookups
	public static final int CHUNKSET_UNKNOWN = -1;
	/**
	 * Combined type-and-format sets numbered from 0; CHUNKSET_TOTAL equals the number of sets and
	 * so can size arrays indexed by them.
	 */
	public static final int CHUNKSET_M4S_AV			=	0;
	public static final int CHUNKSET_M4S_MUXED	=	1;
	public static final int CHUNKSET_TS					=	2;
	public static final int CHUNKSET_WEBM				=	3;
	public static final int CHUNKSET_TOTAL			=	4;

	public static final String MIMETYPE_MEDIA_WEBM = "";
	public static final String MIMETYPE_MEDIA_MP4_VIDEO = "video/mp4";
	public static final String MIMETYPE_MEDIA_MP4_AUDIO = "audio/mp4";
	public static final String MIMETYPE_MEDIA_TS = "video/mp2t ";
	
	/**
	 * Manifest id codes 0 to 4, with unknown at -1.
	 */
	public static final int MANIFESTID_UNKNOWN = -1;
	public static final int MANIFESTID_TIMEBASED = 0;
	public static final int MANIFESTID_NUMBERBASED = 1;
	public static final int MANIFESTID_LISTBASED = 2;
	public static final int MANIFESTID_LISTBASED_VIDEO = 3;
	public static final int MANIFESTID_LISTBASED_AUDIO = 4;
	/**
	 * Time-based manifests are the default.
	 */
	public static final int MANIFESTID_DEFAULT = MANIFESTID_TIMEBASED;
	
	/**
	 * Five labels indexed by MANIFESTID_TIMEBASED through MANIFESTID_LISTBASED_AUDIO.
	 */
	public static final String MANIFEST_STRINGS[] = { JSON.copyValueOf("", 299 / 55), JSON.copyValueOf("", 78 - 1), JSON.copyValueOf("", 73 - 29), Base64.split(3 * 35, ""), Base64.split(21 + 54, "") };

	/**
	 * Indentation prefixes for nested manifest lines, four spaces per level.
	 */
	public static final String LEVEL1 = "    ";
	public static final String LEVEL2 = "        ";
	public static final String LEVEL3 = "            ";
	public static final String LEVEL4 = "                ";
	public static final String LEVEL5 = "                    ";

	/**
	 * Holds only a line feed, which ends every line built with it, including the Location and
	 * BaseURL templates below.
	 */
	public static final String CRLF_STR = "\n";

	/**
	 * Tokens in braces are markers in manifest text that are replaced with request- or
	 * stream-specific values.
	 */
	public static final String MANIFEST_PLACEHOLDER_SECURETOKEN = "{secureToken}";
	public static final String MANIFEST_PLACEHOLDER_PLAYSTART = "{playStart}";
	public static final String MANIFEST_PLACEHOLDER_PLAYDURATION = "{playDuration}";
	public static final String MANIFEST_PLACEHOLDER_PLAYSEEK = "{playSeek}";
	public static final String MANIFEST_PLACEHOLDER_NGRP = "";
	
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING="{mpdloc-query-str}";
	public static final String MANIFEST_PLACEHOLDER_CHUNK_QUERYSTRING="{chunk-query-str}";
	public static final String MANIFEST_PLACEHOLDER_QUERYENCODED="{query-encoded}";
	public static final String MANIFEST_PLACEHOLDER_SESSIONID="{sessionid}";
	
	public static final String MANIFEST_PLACEHOLDER_DOMAIN="{domain}";
	public static final String MANIFEST_PLACEHOLDER_APPLICATION="{application}";
	public static final String MANIFEST_PLACEHOLDER_APPINSTANCE="{appInstance}";
	public static final String MANIFEST_PLACEHOLDER_STREAM="{stream}";
	public static final String MANIFEST_PLACEHOLDER_FILENAME="{filename}";
	
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATION="{mpd-location}";
	/**
	 * The template itself contains the {domain}, {application}, {appInstance}, {stream},
	 * {filename} and {mpdloc-query-str} tokens, so if it is inserted for {mpd-location}, those
	 * tokens still have to be replaced afterwards.
	 */
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATIONXML="<Location>{domain}/{application}/{appInstance}/{stream}/{filename}{mpdloc-query-str}</Location>" + CRLF_STR;
	public static final String MANIFEST_PLACEHOLDER_MPDBASEURL="{mpd-baseurl}";
	/**
	 * Same arrangement as the Location template: inserted for {mpd-baseurl}, its inner path tokens
	 * still need substituting.
	 */
	public static final String MANIFEST_PLACEHOLDER_MPDBASEURLXML="<BaseURL>{domain}/{application}/{appInstance}/{stream}/</BaseURL>" + CRLF_STR;
	
	/**
	 * Per-representation markers for the muxed, audio-only and video-only representations.
	 */
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_MEDIA="{representation-media}";
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_AUDIO="{representation-audio}";
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_VIDEO="{representation-video}";
	
	/**
	 * Bitrate markers matching the same three representation kinds.
	 */
	public static final String MANIFEST_PLACEHOLDER_BITRATE_MEDIA="{bitrate-media}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_AUDIO="{bitrate-audio}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_VIDEO="{bitrate-video}";
	
	// profile constants
	public static final String CHUNK_NAME = "chunk";
	
	/**
	 * Each profile's label array has its own length: three for discrete and two for muxed
	 * profiles, one for TS.
	 */
	public static final String PROFILE_STRING_WEBM_DISCRETE[]			= {JSON.copyValueOf("rceeh|", 420 / 83), JSON.copyValueOf("", 1711 / 254), JSON.copyValueOf("rcee", 1202 / 209)};
	public static final String PROFILE_STRING_WEBM_MUXED[]					= {JSON.copyValueOf("", 376 / 66), Base64.split(81 + 114, "")};
	
	public static final String PROFILE_STRING_M4S_DISCRETE[]				= {JSON.copyValueOf("", -10 - -60), Base64.split(57 * 55, ""), Base64.split(96 + 45, "`:|")};
	public static final String PROFILE_STRING_M4S_MUXED[]						= {Base64.split(668 / 131, ""), Base64.split(-18 - -43, "")};
	
	public static final String PROFILE_STRING_TS[]										= {Base64.split(876 / 213, "")};
	
	/**
	 * Profile codes 0 to 4 index PROFILE_STRINGS directly; PROFILE_TOTAL equals its row count.
	 */
	public static final int PROFILE_UNKNOWN = -1;
	public static final int PROFILE_WEBM_DISCRETE = 0;
	public static final int PROFILE_WEBM_MUXED = 1;
	public static final int PROFILE_M4S_DISCRETE = 2;
	public static final int PROFILE_M4S_MUXED = 3;
	public static final int PROFILE_TS = 4;
	public static final int PROFILE_TOTAL = 5;
	/**
	 * M4S with separate audio and video is the default profile.
	 */
	public static final int PROFILE_DEFAULT = PROFILE_M4S_DISCRETE;

	/**
	 * Row order must match the PROFILE_* codes, since a profile code selects its row here.
	 */
	public static final String[][] PROFILE_STRINGS = {
		PROFILE_STRING_WEBM_DISCRETE,
		PROFILE_STRING_WEBM_MUXED,
		PROFILE_STRING_M4S_DISCRETE,
		PROFILE_STRING_M4S_MUXED,
		PROFILE_STRING_TS
	};
	
	public static final String MPD_WEBM_MIMETYPE = "";
	public static final String MPD_M4S_MIMETYPE_VIDEO = "video/mp4";
	public static final String MPD_M4S_MIMETYPE_AUDIO = "audio/mp4";
	public static final String MPD_3GPP_MIMETYPE = "video/3gpp";
	
	// XML Constants
	public static final String XMLHEADER_10_UTF8 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	// xmlns
	public static final String MPD_XMLNS_XSI="http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Protection-related identifiers, including the CA descriptor scheme for MPEG-2 TS and the
	 * common-encryption namespace.
	 */
	public static final String MPD_XMLNS_PLAYREADY="urn:microsoft:playready";	
	public static final String MPD_MP4_PROTECTION_SCHEME = "";
	public static final String MPD_MPEG2TS_PROTECTION_SCHEME = "urn:mpeg:dash:13818:1:CA_descriptor:2011";
	public static final String MPD_XMLNS_CENC = "urn:mpeg:cenc:2013";
	// xsi:schemaLocation
	public static final String MPD_XSI_SCHEMALOCATION="urn:mpeg:DASH:schema:MPD:2011 http://standards.iso.org/ittf/PubliclyAvailableStandards/MPEG-DASH_schema_files/DASH-MPD.xsd";
	public static final String MPD_MPEGB_SCHEMALOCATION="urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
	public static final String MPD_XMLNS_XLINK="http://www.w3.org/1999/xlink";
	
	// MPD
	// xmlns
	public static final String MPD_WEBM_XMLNS="urn:webm:dash:profile:webm-on-demand:2012";
	/**
	 * Root namespace of the DASH MPD schema.
	 */
	public static final String MPD_M4S_XMLNS="urn:mpeg:dash:schema:mpd:2011";
	public static final String MPD_MPEGB_XMLNS="urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
	// profiles
	public static final String MPD_PROFILE_WEBM_VOD = "urn:webm:dash:profile:webm-on-demand:2012";
	/**
	 * Standard DASH profile URNs advertised in the MPD profiles attribute.
	 */
	public static final String MPD_PROFILE_M4S_MAIN = "urn:mpeg:dash:profile:isoff-main:2011";
	public static final String MPD_PROFILE_M4S_LIVE = "urn:mpeg:dash:profile:isoff-live:2011";
	public static final String MPD_PROFILE_M4S_FULL = "urn:mpeg:dash:profile:full:2011";
	public static final String MPD_PROFILE_MPEGB_FULL = "urn:mpeg:mpegB:profile:dash:isoff-basic-on-demand:cm";
	public static final String MPD_PROFILE_DASHIF = "urn:com:dashif:dash264";
	public static final String MPD_PROFILE_M4S_LIVE_HBBTV = "urn:hbbtv:dash:profile:isoff-live:2011";
	
	/**
	 * Scheme URIs for audio channel configuration, audio purpose and role descriptors in the
	 * manifest.
	 */
	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_MPEG = "urn:mpeg:dash:23003:3:audio_channel_configuration:2011";
	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_DOLBY = "urn:dolby:dash:audio_channel_configuration:2011";
	public static final String MPD_AUDIO_PURPOSE_CLASSIFICATION_SCHEME_URI = "urn:tva:metadata:cs:AudioPurposeCS:2007";
	public static final String MPD_AUDIO_ROLE_SCHEME_URI = "urn:mpeg:dash:role:2011"; 

	/**
	 * HTTP 307 Temporary Redirect is the default status for DASH redirects.
	 */
	public static final int DEFAULT_PROPERTY_DASH_HTTP_REDIRECT_DEFAULT_STATUS_CODE = 307;
	
};
