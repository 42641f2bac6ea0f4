/*
 * Tracks one MPEG-DASH player session. It caches one presentation index per URL id, which later
 * requests share, and turns each served chunk into the session's stream position in milliseconds.
 * getIndexLive returns live indexes and getIndex returns VOD indexes; both build, open and index
 * under the map's lock and cache only an index that passed every step. shutdown closes every
 * cached index before the base shutdown runs, and the notify methods pass the session to the
 * application's module hooks.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggerIDs;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The session of an MPEG-DASH player: it keeps the live and VOD indexes it plays from, logs the chunks it is served
 * as its stream position, and tells the application's modules when it is created and destroyed.
 */
public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by URL id and guarded by its own monitor, not by the inherited lock that guards the
	 * stream position.
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexes = new HashMap<String, IHTTPStreamerMPEGDashIndex>();
	/**
	 * Index of the last VOD chunk logged; it is -1 until the first chunk, so the first chunk is
	 * never taken as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionMPEGDash()
	{
		super();
		connectionHolder.setConnectionType(5);
		setSessionProtocol(4);
	}

	/**
	 * Empties the map under its lock but closes the indexes after releasing it, so a slow close
	 * does not block getIndex callers.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerMPEGDashIndex> indexesList = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		synchronized(indexes)
		{
			indexesList.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerMPEGDashIndex index : indexesList)
			index.close();
	}

	// IHTTPStreamerSession
	@Override
	public void shutdown()
	{
		closeIndexes();
		super.shutdown();

		// Only a validated session logs a disconnect; the global log values are set for this one
		// entry and cleared after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, WMSLoggerIDs.CAT_session, WMSLoggerIDs.EVT_disconnect, 200, getSessionId());
			clearLoggingValues();
		}
	}

	/**
	 * Returns null instead of throwing. A failure in init, open or indexFile is logged, the partly
	 * built index is closed with its own close errors ignored, and nothing is cached. streamName
	 * fills the stream path argument of init and urlId fills its stream name.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext httpStreamerCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String urlId)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		boolean isOk = false;
		try
		{
			index = new HTTPStreamerMPEGDashLiveIndex();
			index.init(httpStreamerCtx, httpSession, streamName, streamExt, urlId, 0, -1, 0, null, null);
			index.open();
			index.indexFile(httpSession, urlId);
			isOk = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionMPEGDash.class).warn("createIndexLive: ", e);
		}

		if (!isOk)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch(Exception e)
			{}

			index = null;
		}

		return index;
	}

	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext httpStreamerCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String urlId)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(urlId);
			if (index != null && httpSession != null)
			{
				// an origin session reloads the index when its media list has changed
				if (httpSession.isHTTPOrigin() && index.isReloadMediaList())
				{
					index = null;
					indexes.remove(urlId);
				}
			}

			// Reached on a cache miss or after a reload; a failed build leaves the key out of the
			// map, so the next request tries again.
			if (index == null)
			{
				index = createIndexLive(httpStreamerCtx, httpSession, streamName, streamExt, urlId);
				if (index != null)
					indexes.put(urlId, index);
			}
		}

		return index;
	}

	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext httpStreamerCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String urlId, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(urlId);
			if (index == null)
			{
				boolean isOk = false;
				try
				{
					index = new HTTPStreamerMPEGDashIndex();
					index.init(httpStreamerCtx, httpSession, streamName, streamExt, urlId, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
					index.open();
					index.indexFile(httpSession, urlId);

					// After indexing, any VOD transcoder session on the player indexes with the
					// same transcode group; if this throws, the index is closed and not cached.
					TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
					if (transcoderSession != null)
						transcoderSession.index(httpStreamerCtx, vodTranscodeNGRP);

					indexes.put(urlId, index);
					isOk = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionMPEGDash.class).warn("getIndex: ", e);
				}

				if (!isOk)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{}

					index = null;
				}
			}
		}

		return index;
	}

	// IModReportableClient
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_c_proto, WMSLoggerIDs.PROTO_HTTPMPEGDASH);
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	private static long toMilliseconds(long time, long timescale)
	{
		// Multiplies before dividing to keep precision: 180000 ticks at timescale 90000 give 2000
		// ms; a timescale of 0 or less returns the time unchanged.
		return (timescale > 0) ? (time * 1000) / timescale : time;
	}

	public void logLiveChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// The position is the chunk's end, start plus duration: timecode 900000 and
				// duration 180000 at 90000 give 12000 ms.
				setStreamPosition(toMilliseconds(chunk.getTimecode() + chunk.getDuration(), chunk.getTimescale()));
			}
		}
	}

	public void logVODChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long currentTimecode = toMilliseconds(chunk.getTimecode(), chunk.getTimescale());

				// a chunk that does not follow the previous one is logged as a seek
				if (lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex + 1))
				{
					// After chunk 4, chunk 5 only moves the position on. Chunk 9 first sets the
					// position to its own start and logs a seek, then moves the position to its
					// end.
					setStreamPosition(currentTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, WMSLoggerIDs.CAT_stream, WMSLoggerIDs.EVT_seek, 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;

				setStreamPosition(toMilliseconds(chunk.getTimecode() + chunk.getDuration(), chunk.getTimescale()));
			}
		}
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionCreate((HTTPStreamerSessionMPEGDash)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionDestroy((HTTPStreamerSessionMPEGDash)httpSession);
	}
}
