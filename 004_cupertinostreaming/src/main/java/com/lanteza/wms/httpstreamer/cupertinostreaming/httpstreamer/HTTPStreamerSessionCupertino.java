/*
 * Keeps, for one HLS player, an index per stream extension and name, built on first request and
 * closed when the session shuts down. The constructor sets the connection type and the same
 * session protocol the adapter uses. The notify methods pass the session to the application's
 * module hooks on create and destroy.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The session of an HLS player: the indexes of the VOD files it plays; the application's modules are told when it is
 * created and destroyed.
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by extension and name; reads and writes are guarded by synchronizing on this map.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
	}

	/**
	 * The index of a VOD file, made and read the first time the session asks for it; null if it can't be read
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, String streamExt, String streamName)
	{
		// For example streamExt "mp4" and name "a" give the key "mp4:a".
		String key = streamExt + ":" + streamName;
		// Building happens under the lock, so concurrent requests for one file index it only once,
		// though other files wait meanwhile.
		synchronized (indexes)
		{
			IHTTPStreamerCupertinoIndex index = indexes.get(key);
			if (index == null)
			{
				index = new HTTPStreamerCupertinoIndexFile();
				try
				{
					index.init(appContext, this, getSessionId(), streamExt, streamName, 0, -1, 0, new TimedTextRequest(), null);
					index.open();
					index.indexFile(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("getIndex: " + streamName, e);
					// A failed index is closed and not cached, so the next request tries again.
					index.close();
					return null;
				}
				indexes.put(key, index);
			}
			return index;
		}
	}

	@Override
	public void shutdown()
	{
		List<IHTTPStreamerCupertinoIndex> toClose;
		synchronized (indexes)
		{
			// Copied and cleared under the lock, then closed outside it so slow closes don't block
			// getIndex.
			toClose = new ArrayList<IHTTPStreamerCupertinoIndex>(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerCupertinoIndex index : toClose)
			index.close();
		// The base shutdown runs after every index is closed.
		super.shutdown();
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
}
