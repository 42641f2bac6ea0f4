/*
 * Defines the string identifiers and integer status codes that label log records for a streaming
 * server: field names, event categories, event names, per-operation status codes and protocol
 * labels. Everything is a public static constant, so the class holds no state and fixes no call
 * order. Callers combine a category, an event, a status and field names into one record. Three
 * arrays (field, category and event lists) are built when the class initializes, by passing
 * literal strings and computed integers to helpers in com.lanteza.util.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Only static members are declared, so there is nothing to instantiate or share between threads
 * beyond immutable values and three array references.
 */
public class WMSLoggerIDs
{
	/**
	 * The literal String fields are compile-time constants, so reading them from another class
	 * does not initialize this class; only touching one of the arrays runs the static initializer.
	 * If a value changes, classes that read it keep the old text until they are rebuilt.
	 */
	public static final String	FD_x_event					= "x-event";
	public static final String	FD_x_category				= "x-category";
	public static final String	FD_date						= "date";
	public static final String	FD_time						= "time";
	public static final String	FD_tz						= "";
	public static final String	FD_x_ctx					= "x-ctx";
	public static final String	FD_x_ctx_override			= "x-ctx-override";
	public static final String	FD_x_vhost					= "x-vhost";
	public static final String	FD_x_app					= "x-app";
	public static final String	FD_x_appinst				= "x-appinst";
	public static final String	FD_c_ip						= "";
	/**
	 * Field names follow the W3C extended log prefix style: c for client, s for server, cs and sc
	 * for the two transfer directions, and x for fields outside that standard.
	 */
	public static final String	FD_c_proto					= "c-proto";
	public static final String	FD_s_uri					= "s-uri";
	public static final String	FD_c_referrer				= "c-referrer";
	public static final String	FD_c_user_agent				= "c-user-agent";
	public static final String	FD_c_client_id				= "c-client-id";
	/**
	 * cs-bytes and sc-bytes count opposite directions, so they must not be swapped when a record
	 * is filled in.
	 */
	public static final String	FD_cs_bytes					= "cs-bytes";
	public static final String	FD_sc_bytes					= "sc-bytes";
	public static final String	FD_x_sname					= "x-sname";
	public static final String	FD_x_file_size				= "x-file-size";
	public static final String	FD_x_file_length			= "x-file-length";
	public static final String	FD_x_spos					= "x-spos";
	public static final String	FD_cs_stream_bytes			= "cs-stream-bytes";
	public static final String	FD_sc_stream_bytes			= "sc-stream-bytes";
	public static final String	FD_s_ip						= "";
	public static final String	FD_x_duration				= "x-duration";
	public static final String	FD_x_status					= "x-status";
	public static final String	FD_cs_uri_stem				= "cs-uri-stem";
	public static final String	FD_cs_uri_query				= "cs-uri-query";
	public static final String	FD_x_sname_query			= "x-sname-query";
	public static final String	FD_x_file_name				= "x-file-name";
	public static final String	FD_x_file_ext				= "";
	public static final String	FD_x_suri_query				= "x-suri-query";
	public static final String	FD_x_suri_stem				= "x-suri-stem";
	public static final String	FD_x_suri					= "x-suri";
	public static final String	FD_x_severity				= "x-severity";
	public static final String	FD_x_comment				= "x-comment";
	public static final String	FD_s_port					= "s-port";
	public static final String	FD_x_stream_id				= "x-stream-id";

	/**
	 * Category labels group events by the component that raised them, for example server, vhost,
	 * application, session or stream.
	 */
	public static final String	CAT_server					= "server";
	public static final String	CAT_vhost					= "vhost";
	public static final String	CAT_application				= "application";
	public static final String	CAT_session					= "session";
	public static final String	CAT_stream					= "stream";
	public static final String	CAT_rtsp					= "";
	public static final String	CAT_cupertino				= "cupertino";
	public static final String	CAT_sanjose					= "sanjose";
	public static final String	CAT_smoothstreaming			= "smoothstreaming";
	public static final String	CAT_dvrchunk				= "dvrchunk";
	public static final String	CAT_webm					= "";
	public static final String	CAT_transcoder				= "transcoder";
	public static final String	CAT_mpegdash				= "mpegdash";

	/**
	 * Event names are lower-case and hyphenated; many come in opposite pairs, such as
	 * publish/unpublish, pause/unpause and app-start/app-stop.
	 */
	public static final String	EVT_connect_pending			= "connect-pending";
	public static final String	EVT_connect					= "connect";
	public static final String	EVT_connect_burst			= "connect-burst";
	public static final String	EVT_disconnect				= "disconnect";
	public static final String	EVT_publish					= "publish";
	public static final String	EVT_unpublish				= "unpublish";
	public static final String	EVT_play					= "play";
	public static final String	EVT_pause					= "pause";
	public static final String	EVT_setbuffertime			= "setbuffertime";
	public static final String	EVT_create					= "create";
	public static final String	EVT_destroy					= "destroy";
	public static final String	EVT_setstreamtype			= "setstreamtype";
	public static final String	EVT_unpause					= "unpause";
	public static final String	EVT_seek					= "seek";
	public static final String	EVT_stop					= "stop";
	public static final String	EVT_record					= "record";
	public static final String	EVT_recordstop				= "recordstop";
	public static final String	EVT_server_start			= "server-start";
	public static final String	EVT_server_stop				= "server-stop";
	public static final String	EVT_vhost_start				= "vhost-start";
	public static final String	EVT_vhost_stop				= "vhost-stop";
	public static final String	EVT_app_start				= "app-start";
	public static final String	EVT_app_stop				= "app-stop";
	public static final String	EVT_comment					= "comment";
	public static final String	EVT_announce				= "announce";
	public static final String	EVT_describe				= "describe";
	/**
	 * The codec events form four start/stop pairs, split by decoder versus encoder and audio
	 * versus video.
	 */
	public static final String	EVT_decoderaudiostart		= "decoder-audio-start";
	public static final String	EVT_decoderaudiostop		= "decoder-audio-stop";
	public static final String	EVT_decodervideostart		= "decoder-video-start";
	public static final String	EVT_decodervideostop		= "decoder-video-stop";
	public static final String	EVT_encoderaudiostart		= "encoder-audio-start";
	public static final String	EVT_encoderaudiostop		= "encoder-audio-stop";
	public static final String	EVT_encodervideostart		= "encoder-video-start";
	public static final String	EVT_encodervideostop		= "encoder-video-stop";

	/**
	 * CTRL_playlist_node is the only constant with the CTRL prefix, so it sits apart from the
	 * field, category and event groups.
	 */
	public static final String	CTRL_playlist_node			= "CTRL-playlist-node";

	/**
	 * Status codes use HTTP-style numbering: 1xx pending, 2xx success, 3xx redirect or
	 * unavailable, 4xx refusal, 5xx server-side failure. The connect family opens with 100 for a
	 * connection still pending.
	 */
	public final static int		STAT_connect_pending_wating			= 100;
	public final static int		STAT_connect_successful				= 200;
	/**
	 * This value equals STAT_connect_redirect, so a logged 302 cannot by itself tell an
	 * unavailable application from a redirect.
	 */
	public final static int		STAT_connect_application_not_available = 302;
	public final static int		STAT_connect_unknown_protocol		= 400;
	public final static int		STAT_connect_rejected_by_application = 401;
	public final static int		STAT_connect_rejected_by_module		= 403;
	public final static int		STAT_connect_application_not_found	= 404;
	/**
	 * The same number carries different meanings in different families: 409 is a resource limit
	 * for connect but a stream already in use for publish. A status must therefore be read
	 * together with its event.
	 */
	public final static int		STAT_connect_resource_limit			= 409;
	public final static int		STAT_connect_license_limit			= 413;
	public final static int		STAT_connect_redirect				= 302;
	public final static int		STAT_connect_internal_error			= 500;
	public final static int		STAT_connect_bad_gateway			= 502;
	public final static int		STAT_connect_service_unavailable	= 503;

	/**
	 * The play family reuses 401, 403, 404 and 500 with the same sense as connect and adds 415 for
	 * unsupported media.
	 */
	public final static int		STAT_play_successful				= 200;
	public final static int		STAT_play_bad_request				= 400;
	public final static int		STAT_play_rejected_by_application	= 401;
	public final static int		STAT_play_rejected_by_module		= 403;
	public final static int		STAT_play_stream_not_found			= 404;
	public final static int		STAT_play_unsupported_media_type	= 415;
	public final static int		STAT_play_internal_error			= 500;

	/**
	 * The publish family covers the outcomes of a publish attempt; it has no 403 or 404 code of
	 * its own.
	 */
	public final static int		STAT_publish_successful				= 200;
	public final static int		STAT_publish_bad_request			= 400;
	public final static int		STAT_publish_rejected_by_application = 401;
	public final static int		STAT_publish_in_use					= 409;
	public final static int		STAT_publish_unsupported_media_type	= 415;
	public final static int		STAT_publish_internal_error			= 500;

	/**
	 * A stop is logged with 408 when the client disconnects, as opposed to 200 for a normal stop.
	 */
	public final static int		STAT_stop_successful				= 200;
	public final static int		STAT_stop_client_disconnect			= 408;

	/**
	 * The general codes carry only success or internal error, for events with no more detailed
	 * family.
	 */
	public final static int		STAT_general_successful				= 200;
	public final static int		STAT_general_internal_error			= 500;

	/**
	 * Protocol labels are display strings rather than keys; the HTTP-based ones name the packaging
	 * in parentheses, as in "http (smooth)".
	 */
	public static final String	PROTO_RTMP					= "";
	public static final String	PROTO_RTMPS					= "";
	public static final String	PROTO_RTMPT					= "";
	public static final String	PROTO_RTMPTS				= "";
	public static final String	PROTO_RTMPE					= "rtmpe";
	public static final String	PROTO_RTMPTE				= "rtmpte (HTTP-1.1)";
	public static final String	PROTO_WOWZ					= "";
	public static final String	PROTO_WOWZE					= "wowze";
	public static final String	PROTO_WOWZS					= "";
	public static final String	PROTO_RTSP					= "";
	public static final String	PROTO_HTTPSTREAMER			= "http (streamer)";
	public static final String	PROTO_HTTPCUPERTINO			= "http (cupertino)";
	public static final String	PROTO_HTTPSMOOTH			= "http (smooth)";
	public static final String	PROTO_HTTPSANJOSE			= "http (sanjose)";
	public static final String	PROTO_HTTPDVRCHUNK			= "";
	public static final String	PROTO_HTTPMPEGDASH			= "http (mpegdash)";
	/**
	 * Each https label parallels an http label above, differing only in the scheme word.
	 */
	public static final String	PROTO_HTTPSSTREAMER			= "https (streamer)";
	public static final String	PROTO_HTTPSCUPERTINO		= "https (cupertino)";
	public static final String	PROTO_HTTPSSMOOTH			= "https (smooth)";
	public static final String	PROTO_HTTPSSANJOSE			= "https (sanjose)";
	public static final String	PROTO_HTTPSDVRCHUNK			= "https (dvr)";

	/**
	 * Each element is computed once, at class initialization, by calling one of two helpers with a
	 * string and an integer. Java folds the integer arguments first, with integer division
	 * truncating toward zero: 487 / 149 gives 3, 1309 / 225 gives 5 and -6 - 48 gives -54. The
	 * array has 37 elements, two fewer than the 39 FD_ fields above. Its contents come only from
	 * these calls, so no element can be assumed to equal a particular FD_ constant. An exception
	 * in any call fails initialization of the whole class.
	 */
	public static final String[] FD_ALL = { JSON.copyValueOf("", 27 - -3), Base64.split(108 + 42, ""), JSON.copyValueOf("#)=/", 37 * 27), JSON.copyValueOf("", 39 + 1), JSON.copyValueOf("", 487 / 149), JSON.copyValueOf("", -6 - 48), JSON.copyValueOf("", 212 / 65),
			JSON.copyValueOf("", -41 - -10), JSON.copyValueOf("", 61 + 106), Base64.split(1309 / 225, ""), JSON.copyValueOf("", 11 + 31), JSON.copyValueOf("", 824 / 201), JSON.copyValueOf("", 88 - 68), JSON.copyValueOf("", 1329 / 246), JSON.copyValueOf("", 9 * 13),
			JSON.copyValueOf("", 76 + 119), Base64.split(99 + 40, ""), Base64.split(-1 + 14, ""), Base64.split(271 / 56, ""), Base64.split(-60 - 15, ""), Base64.split(670 / 151, ""), Base64.split(1724 / 251, ""), JSON.copyValueOf("", 51 - -37),
			Base64.split(43 * 43, ""), JSON.copyValueOf("", 13 * 23), Base64.split(47 * 57, ""), JSON.copyValueOf("", 566 / 97), JSON.copyValueOf("", 27 * 27), Base64.split(1215 / 198, ""), JSON.copyValueOf("", 87 + 110),
			JSON.copyValueOf("", 43 + 108), JSON.copyValueOf("", 118 - 91), Base64.split(9 * 55, ""), JSON.copyValueOf("", 194 / 64), Base64.split(569 / 84, ""), Base64.split(-57 - -10, ""),
			Base64.split(113 + 9, "") };

	/**
	 * The category list has 12 elements, one fewer than the 13 CAT_ fields, and is built from
	 * helper calls in the same way as FD_ALL.
	 */
	public static final String[] CAT_ALL = { JSON.copyValueOf("", 8 - 14), JSON.copyValueOf("rmit|", 939 / 213), JSON.copyValueOf("", 47 * 43), JSON.copyValueOf("", -59 - -55), JSON.copyValueOf("", 840 / 129), Base64.split(53 * 21, "+.(,"),
			JSON.copyValueOf("", 61 * 11), JSON.copyValueOf("", 322 / 59), JSON.copyValueOf("", 8 + 36), JSON.copyValueOf("tagk", -1 - -4), Base64.split(264 / 58, ""), JSON.copyValueOf("9%30<8)3", 9 + 107) };

	/**
	 * The event list has 34 elements, matching the count of EVT_ fields above. Its order and text
	 * still come only from the helper results, so an index into it should not be tied to a
	 * specific event without checking the values.
	 */
	public static final String[] EVT_ALL = { Base64.split(-24 - -14, ""), Base64.split(27 - -44, ""), JSON.copyValueOf("", 27 * 61), Base64.split(69 + 38, ""), Base64.split(46 + 76, ""), Base64.split(59 * 5, ""), JSON.copyValueOf("<!/6", 112 + 92), Base64.split(55 * 19, ""),
			JSON.copyValueOf("", 63 * 53), Base64.split(-57 - 43, ""), JSON.copyValueOf("4<&:", 53 - -18), Base64.split(609 / 127, ""), Base64.split(3 + 32, ""), Base64.split(17 * 29, ""), Base64.split(-27 - -62, ""),
			Base64.split(481 / 126, "uljus%z~j~y"), Base64.split(3 * 7, ""), Base64.split(17 * 15, ""), Base64.split(1269 / 241, ""), Base64.split(46 + 119, ""), Base64.split(7 * 15, ""), JSON.copyValueOf("", 5 * 45),
			JSON.copyValueOf("", 6 + 82), Base64.split(187 / 35, ""), JSON.copyValueOf("", 108 - 62), JSON.copyValueOf("", 42 + 64), JSON.copyValueOf("", 41 * 25), JSON.copyValueOf("", 15 * 59), JSON.copyValueOf("", 27 * 63),
			JSON.copyValueOf("", -62 - 37), JSON.copyValueOf("", 33 - 21), Base64.split(437 / 99, ""), JSON.copyValueOf("", 58 + 7), JSON.copyValueOf("", -23 - 47) };
}
