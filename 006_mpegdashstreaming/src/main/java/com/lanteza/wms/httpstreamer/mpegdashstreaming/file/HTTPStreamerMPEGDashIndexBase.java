/*
 * Abstract base for an MPEG-DASH file index that holds one session's request state. The
 * ten-argument init stores the context, stream names, play window, caption request and transcode
 * group. The no-argument init then reads the chunk duration target and publish-time flag from
 * properties, once per object. adjustStreamName resolves a play alias and strips any encoded
 * extension from a name. The remaining members are accessors over the same protected fields.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	/**
	 * Stays true until the no-argument init() has read the properties, then turns false so later
	 * calls do nothing.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Chunk duration target in milliseconds: 10 * 1000 = 10000 unless init() finds a configured
	 * value.
	 */
	protected int chunkDurationTarget = 10*1000;
	/**
	 * Defaults to 1024 * 65 = 66560 and is exposed through getMaxSMILFileSize and
	 * setMaxSMILFileSize without validation.
	 */
	protected long maxFileSize = 1024 * 65;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;

	protected boolean mpdPublishTime = false;
	
	/**
	 * Pairs an integer id with a string key, both fixed by the constructor.
	 */
	class ABSTCacheItem
	{
		int id=0;
		String key = null;
		
		public ABSTCacheItem(int id, String key)
		{
			this.id = id;
			this.key = key;
		}
	}
	
	/**
	 * appInstance is taken from appContext, so appContext must be non-null. streamPath is accepted
	 * but not kept in any field, and the init flag is left unchanged, so properties are still read
	 * by the no-argument init().
	 */
	@Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;

		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	protected WMSProperties properties = new WMSProperties();
	@Override
	public WMSProperties getProperties() {
		return properties;
	}
	
	/**
	 * The cast requires appInstance to be an ApplicationInstance. A null alias result is returned
	 * as null. The decoded extension lands in a local that shadows the field, so this.streamExt is
	 * not changed here.
	 */
	protected String adjustStreamName(String streamName)
	{
		String decodingKey = Base64.split(-13-(-52), "");
		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamName != null)
		{
			// strip off any stream encoding
			String streamExt = null;
			String[] streamAndExt = ModuleUtils.decodeStreamExtension(streamName, decodingKey);
			streamName = streamAndExt[0];
			streamExt = streamAndExt[1];

			// When the marker is present the name is kept whole; otherwise it is cut at the
			// position found on the next line.
			boolean forceTS = streamName.indexOf(JSON.copyValueOf("", 52+54)) >= 0;
			int tsPos = streamName.indexOf("");
			if (!forceTS && tsPos >= 0)
				streamName = streamName.substring(0, tsPos);
		}
		return streamName;
	}
	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Application properties are read first, then HTTP streamer properties, each using the current
	 * value as its default. So the second source wins when set, and the first stays otherwise. For
	 * example, 6000 in application properties with no streamer entry leaves chunkDurationTarget at
	 * 6000.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties appProperties = appContext.getProperties();
			WMSProperties props = appContext.getAppInstance().getHTTPStreamerProperties();
			chunkDurationTarget = appProperties.getPropertyInt(Base64.split(1425/233, ""), chunkDurationTarget);
			chunkDurationTarget = props.getPropertyInt(Base64.split(51*29, ""), chunkDurationTarget);
			mpdPublishTime = appProperties.getPropertyBoolean(JSON.copyValueOf("", 46-5), mpdPublishTime);
			mpdPublishTime = props.getPropertyBoolean(Base64.split(-20-(-28), ""), mpdPublishTime);
			// Cleared only after both sources are read, so a second call keeps the values already
			// loaded.
			init = false;
		}
	}
	
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public String xmlCleanStr(String text)
	{
		return text;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	/**
	 * Play window setters store values as given, with no range checks.
	 */
	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	/**
	 * False by default with no setter here; only code with access to the protected field can
	 * change it.
	 */
	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
