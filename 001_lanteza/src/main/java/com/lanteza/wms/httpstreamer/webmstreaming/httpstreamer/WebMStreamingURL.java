package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrStreamingURL;

/**
 * A WebM stream request path ([app/[appInstance/]]streamName[?query]); with lookForDomain set the last path part is left out.
 */
public class WebMStreamingURL extends DvrStreamingURL
{
	public WebMStreamingURL(String urlStr, boolean lookForDomain)
	{
		super(urlStr, lookForDomain ? 1 : 0);
	}
}
