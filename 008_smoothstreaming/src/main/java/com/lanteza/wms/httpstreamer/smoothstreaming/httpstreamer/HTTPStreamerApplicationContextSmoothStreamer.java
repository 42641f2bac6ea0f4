/*
 * Holds the Smooth Streaming settings of one application instance. Field initializers supply the
 * defaults. init, called after construction, replaces each value with the matching streamer
 * property when that property is present, using the current value as the fallback. init also
 * builds the authentication handler from the configured type. It also merges extra HTTP headers
 * and query-string removal rules into state inherited from the base context. The getters and
 * setters expose the individual values to the rest of the streamer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

/**
 * Holds the Smooth Streaming configuration settings of an application instance.
 */
public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Of these defaults, only DEFAULT_MINPLAUYLISTSTARTDURATION seeds a field below; the
	 * cache-control and codec fields start from other expressions.
	 */
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final String DEFAULT_CACHECONTROLDATACHUNK = "";
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION  = 20000;
	
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	/**
	 * The field initializers below run after super() returns and before the rest of the
	 * constructor, so the defaults are in place before init is called.
	 */
	public HTTPStreamerApplicationContextSmoothStreamer()
	{
		// initialize base defaults
		super();
	}
	
	/**
	 * Each field's initial value becomes the fallback in init when its property is absent, so a
	 * setter called before init changes that fallback.
	 */
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = JSON.copyValueOf("", 92 - 55);
	
	private String cacheControlPlaylist = Base64.split(49 - 55, "");
	private String cacheControlMediaChunk = Base64.split(18 - 37, "");
	private String cacheControlDataChunk = Base64.split(49 * 13, "");

    private IAuthenticate authenticateHandler = null;
    
	private String authenticationType = JSON.copyValueOf("", -32 - 26);
    
	private boolean respondImmediatelyOnReadAheadFragmentNotReady = false;
	private int readAheadFragmentNotReadyStatus = 412;
    
	/**
	 * Reads the Smooth Streaming settings from the streamer properties.
	 * 
	 * @param applicationInstance the application instance
	 * @param item the HTTP streamer item
	 */
	@Override
	public void init(IApplicationInstance applicationInstance,  HTTPStreamerItem item)
	{
		// The base context is initialized first, before its properties and inherited fields are
		// read here.
		super.init(applicationInstance, item);
		
        WMSProperties props = getProperties();
		// Inherited values are also overridden only when their property is set. These are
		// maxHTTPSessionsPerTCPSession here and cacheControlStatus4xx and
		// responseOnIncompleteChunk below.
		this.maxHTTPSessionsPerTCPSession = props.getPropertyInt(JSON.copyValueOf("", 46 + 79), this.maxHTTPSessionsPerTCPSession);
		this.minPlaylistStartDuration = props.getPropertyInt(Base64.split(39 * 59, ""), this.minPlaylistStartDuration);
		this.keyFrameAlignmentTolerance = props.getPropertyInt(Base64.split(1284 / 186, ""), this.keyFrameAlignmentTolerance);
		this.smoothStreamingUseSMILBitrates = props.getPropertyBoolean(JSON.copyValueOf("", 1547 / 222), this.smoothStreamingUseSMILBitrates);
		this.h264CodecId = props.getPropertyStr(Base64.split(62 - 3, ""), this.h264CodecId);
		this.cacheControlPlaylist  = props.getPropertyStr(JSON.copyValueOf("", 10 + 56), this.cacheControlPlaylist);
		this.cacheControlMediaChunk = props.getPropertyStr(Base64.split(168 / 42, ""), this.cacheControlMediaChunk);
		this.cacheControlDataChunk = props.getPropertyStr(JSON.copyValueOf("", 21 - -14), this.cacheControlDataChunk);
		this.cacheControlStatus4xx = props.getPropertyStr(JSON.copyValueOf("", 55 + 101), this.cacheControlStatus4xx);
		this.responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.copyValueOf("", 33 + 39), this.responseOnIncompleteChunk);
		
		this.authenticationType = props.getPropertyStr(Base64.split(44 - 30, ""), this.authenticationType);
        // Built after authenticationType is read, so the configured type rather than the default
        // selects the handler. Any handler set earlier through the setter is replaced.
        this.authenticateHandler = AuthenticationFactory.createInstance(applicationInstance.getVHost(), this.authenticationType);
        
		this.respondImmediatelyOnReadAheadFragmentNotReady = props.getPropertyBoolean(JSON.copyValueOf("", 476 / 141), this.respondImmediatelyOnReadAheadFragmentNotReady);
		this.readAheadFragmentNotReadyStatus = props.getPropertyInt(Base64.split(51 * 39, ""), this.readAheadFragmentNotReadyStatus);
        
        // When the headers property is absent, the null fallback skips the merge. Otherwise the
        // expanded headers go into userHTTPHeaders, where putAll replaces any header already
        // stored under the same name.
        String httpPropsStr = props.getPropertyStr(Base64.split(29 + 48, ""), null);
		if (httpPropsStr != null)
		{
			Map<String, String> httpProps = expandHTTPHeadersStr(httpPropsStr);
			userHTTPHeaders.putAll(httpProps);
		}
		
        // Removal rules are added only when the property is present; when it is absent, the
        // inherited rules stay as they are.
        String qsRemoveStr = props.getPropertyStr(Base64.split(5 * 47, ""), null);
		if (qsRemoveStr != null)
		{
			addQueryStrRemoveStr(qsRemoveStr);
		}		
	}

	public int getMinPlaylistStartDuration() {
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration) {
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance() {
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance) {
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates() {
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates) {
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId() {
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId) {
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk() {
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk) {
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler() {
		return authenticateHandler;
	}

	/**
	 * A handler set here is replaced the next time init runs.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler) {
		this.authenticateHandler = authenticateHandler;
	}

	public boolean isRespondImmediatelyOnReadAheadFragmentNotReady() {
		return respondImmediatelyOnReadAheadFragmentNotReady;
	}

	public void setRespondImmediatelyOnReadAheadFragmentNotReady(boolean respondImmediatelyOnReadAheadFragmentNotReady) {
		this.respondImmediatelyOnReadAheadFragmentNotReady = respondImmediatelyOnReadAheadFragmentNotReady;
	}

	public int getReadAheadFragmentNotReadyStatus() {
		return readAheadFragmentNotReadyStatus;
	}

	/**
	 * No range check is made; any int is stored as the status.
	 */
	public void setReadAheadFragmentNotReadyStatus(int readAheadFragmentNotReadyStatus) {
		this.readAheadFragmentNotReadyStatus = readAheadFragmentNotReadyStatus;
	}
	
}
