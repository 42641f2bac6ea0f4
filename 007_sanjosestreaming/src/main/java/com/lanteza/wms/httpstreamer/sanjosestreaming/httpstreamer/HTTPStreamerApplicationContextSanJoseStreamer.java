/*
 * Sets up the HTTP streamer application context with its own property overrides. After the base
 * init, it reads the HTTP sessions limit per TCP session, a debug flag for fragment request
 * errors, the cache-control values for playlists, media chunks and 4xx responses, the
 * incomplete-chunk response, custom HTTP headers and a query-string removal setting. The debug
 * flag and the two cache-control strings can be read and changed later through accessors.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase {
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	
	private boolean sanjoseDebugFragmentRequestErrors = false;
	/**
	 * Default cache-control strings, used whenever init finds no matching property.
	 */
	private String cacheControlPlaylist = JSON.copyValueOf("",0xffffffe9);
	private String cacheControlMediaChunk = JSON.copyValueOf("",0xfffffff8);

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem confItem) {
		super.init(appInstance, confItem);

		// Each lookup below passes the current field value as its default, so an absent property
		// keeps that value.
		WMSProperties props = this.getProperties();
		this.maxHTTPSessionsPerTCPSession = props.getPropertyInt(Base64.split(0x51f,""), maxHTTPSessionsPerTCPSession);
		
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(Base64.split(0xffffffcd,""), sanjoseDebugFragmentRequestErrors);
		
		cacheControlPlaylist = props.getPropertyStr(Base64.split(0x83b,""),cacheControlPlaylist);
		
		cacheControlMediaChunk = props.getPropertyStr(Base64.split(0x20,""),cacheControlMediaChunk);
		
		this.cacheControlStatus4xx = props.getPropertyStr(JSON.copyValueOf("",0x61),cacheControlStatus4xx);

		responseOnIncompleteChunk = properties.getPropertyInt(Base64.split(0xfffffff7,""), responseOnIncompleteChunk);

		String tempStr = props.getPropertyStr(JSON.copyValueOf("",0xfffffffd),null);
		if(tempStr!=null)
		{
			// The raw header string is expanded into a map and merged into userHTTPHeaders, so a
			// header with the same name replaces the earlier entry.
			Map<String,String> headersMap = this.expandHTTPHeadersStr(tempStr);
			this.userHTTPHeaders.putAll(headersMap);
		}

		tempStr = props.getPropertyStr(JSON.copyValueOf("",0xfffffffd),null);
		if(tempStr!=null)
		{
			// The raw property string is handed to addQueryStrRemoveStr unchanged.
			this.addQueryStrRemoveStr(tempStr);
		}
	}


	/**
	 * Reports whether fragment request errors are flagged for debugging. The value is false unless
	 * the property set it during init.
	 */
	public boolean isSanjoseDebugFragmentRequestErrors() {
		return sanjoseDebugFragmentRequestErrors;
	}


	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors) {
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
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
	

}
