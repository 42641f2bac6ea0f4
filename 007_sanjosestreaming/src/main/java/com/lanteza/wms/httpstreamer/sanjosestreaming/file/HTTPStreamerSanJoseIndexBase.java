/*
 * Abstract base for a stream index that keeps the per-request context: application context and
 * instance, stream name and extension, session, play window and caption request. The
 * argument-taking init stores that context and must run first, because the no-argument init and
 * adjustStreamName dereference appContext and appInstance, which start as null. The no-argument
 * init then reads the chunk duration target once from application and server properties. Most of
 * the rest are plain accessors that subclasses and callers use to read or change the stored play
 * window, caption and transcode values.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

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

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;
	
	/**
	 * Starts true so the first call to the no-argument init loads configuration; that call clears
	 * it, so later calls do nothing.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected int chunkDurationTarget = DEFAULT_CHUNKDURATIONTARGET;
	
    /**
     * Byte limit returned by getMaxSMILFileSize; it defaults to 65 * 1024 = 66560 and can be
     * changed with setMaxSMILFileSize.
     */
    protected long maxFileSize = 65 * 1024;
    
    protected long playStart = 0;
    protected long playDuration = -1;
    protected long playSeek = 0;
    protected String vodTranscodeNGRP = null;
    protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;
	
	/**
	 * Pairs an integer position with a name.
	 */
	class ABSTCacheItem
	{
		int index = 0;
		String name = null;

		public ABSTCacheItem(int index, String name)
		{
			this.index = index;
			this.name = name;
		}
	}

	public HTTPStreamerSanJoseIndexBase()
	{
	}

	/**
	 * Only stores its arguments and reads the application instance from the context; it reads no
	 * configuration. A null httpStreamerCtx fails here on getAppInstance.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerCtx, IHTTPStreamerSession httpStreamerSession, String httpPath, String streamExt, String streamFile, long playStart, long playDuration,
			long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = httpStreamerCtx;
		this.appInstance = httpStreamerCtx.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamFile;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	/**
	 * Returns null if alias resolution yields null. Otherwise it returns the name part of
	 * decodeStreamExtension's result, possibly shortened further by the check that follows.
	 */
	protected String adjustStreamName(String streamName)
	{
		String firstPlayItem = "";
		String queryStr = JSON.copyValueOf("", 9*39);
		// The cast requires appInstance to be an ApplicationInstance; any other implementation
		// throws ClassCastException here.
		streamName = ((ApplicationInstance) this.appInstance).internalResolvePlayAlias(streamName, this.httpStreamerSession);
		if(streamName != null)
		{
			String streamArray[] = ModuleUtils.decodeStreamExtension(streamName, queryStr);
			streamName = streamArray[0];
			String fileExt = streamArray[1];
			int pos1 = streamName.indexOf(Base64.split(204/45, ""));
			int pos2 = streamName.indexOf("");
			boolean isClipEmpty = pos1 >= 0;
			if (!isClipEmpty && pos2 >= 0)
			{
				String clipParamTmp = streamName.substring(pos2 + 1);
				String clipString = streamName.substring(0, pos2);
				streamName = clipString;
			}
		}
		return streamName;
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		if (init)
		{
			WMSProperties appConfig = this.appContext.getProperties();
			WMSProperties serverConfig = appContext.getAppInstance().getHTTPStreamerProperties();
			// The four lookups alternate application and server properties, and each one uses the
			// previous result as its fallback, so the last key that is present wins. For example,
			// with the default 10000, if only the first application key is set to 6000, the result
			// is 6000. If the last server key is also set to 4000, the result is 4000.
			this.chunkDurationTarget = appConfig.getPropertyInt(Base64.split(3, ""), this.chunkDurationTarget);
			this.chunkDurationTarget = serverConfig.getPropertyInt(JSON.copyValueOf("", 1165/171), this.chunkDurationTarget);
			this.chunkDurationTarget = appConfig.getPropertyInt(JSON.copyValueOf("", -29 - -19), this.chunkDurationTarget);
			this.chunkDurationTarget = serverConfig.getPropertyInt(JSON.copyValueOf("", -29 - 4), this.chunkDurationTarget);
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


	public String xmlCleanStr(String inStr)
	{
        String s = inStr;
		return s;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}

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

	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
