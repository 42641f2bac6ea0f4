/*
 * Holds one media entry as plain fields: a source name, stream name, extension, query string, a
 * numeric media type and a bitrate. Only the getters and setters change them, and toString lists
 * all of them.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem 
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Starts at -1 until setSystemBitrate is called, which keeps it apart from a real bitrate of
	 * 0.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;

	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	public int getSystemBitrate() {
		return systemBitrate;
	}
	public void setSystemBitrate(int systemBitrate) {
		this.systemBitrate = systemBitrate;
	}
	public String getStreamExt() {
		return streamExt;
	}
	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}
	public String getQueryParams() {
		return queryParams;
	}
	public void setQueryParams(String queryStr) {
		this.queryParams = queryStr;
	}
	public int getMediaType() {
		return mediaType;
	}
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
	public String getSrcName() {
		return srcName;
	}
	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}
	
	@Override
	public String toString()
	{
		// String fields that were never set are concatenated into the text as the word null.
		StringBuffer buff = new StringBuffer();
		
		buff.append(JSON.copyValueOf("", 324/74));
		buff.append(JSON.copyValueOf("", 64 + 66) + this.srcName + Base64.split(57, ""));
		buff.append(JSON.copyValueOf("", 8 + 73) + this.streamName + Base64.split(806/237, ""));
		buff.append(JSON.copyValueOf("", 37-48) + this.streamExt + JSON.copyValueOf("", 35*45));
		buff.append(Base64.split(58-30, "") + this.queryParams + JSON.copyValueOf("", 62 + 69));
		buff.append(JSON.copyValueOf("", 47*59) + this.mediaType + "");
		buff.append(JSON.copyValueOf("", 1145/165) + this.systemBitrate + "");
		buff.append("");
		return buff.toString();
	}
}
