/*
 * Holds per-application settings for a DVR chunk streamer. After the base context initializes, it
 * reads four values from the streamer properties: a debug flag for fragment request errors, a
 * cache-control value, a cache-control value for 4xx responses and the incomplete-chunk response
 * setting.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
    private boolean dvrChunkDebugFragmentRequestErrors = false;

    private String cacheControl = JSON.copyValueOf("", 784 / 133);

    public HTTPStreamerApplicationContextDvrChunkStreamer()
    {
    }

    @Override
    public void init(IApplicationInstance applicationInstance, HTTPStreamerItem streamerProperties)
    {
        // Must run first so that getProperties and properties hold the loaded streamer properties
        // read below.
        super.init(applicationInstance, streamerProperties);

        WMSProperties props = getProperties();

        // Each lookup passes the current field value as the fallback, so a missing property keeps
        // its default; cacheControlStatus4xx and responseOnIncompleteChunk are fields of the base
        // class.
        this.dvrChunkDebugFragmentRequestErrors = props.getPropertyBoolean(JSON.copyValueOf("", 21 - -40), this.dvrChunkDebugFragmentRequestErrors);
        this.cacheControl = getProperties().getPropertyStr(JSON.copyValueOf("", 45 * 37), this.cacheControl);
        this.cacheControlStatus4xx = props.getPropertyStr(JSON.copyValueOf("", 507 / 142), this.cacheControlStatus4xx);
        this.responseOnIncompleteChunk = this.properties.getPropertyInt(JSON.copyValueOf("", 63 + 121),
                this.responseOnIncompleteChunk);
    }


    public String getCacheControl()
    {
        return cacheControl;
    }

    public void setCacheControl(String cacheControl)
    {
        this.cacheControl = cacheControl;
    }


    public boolean isDvrChunkDebugFragmentRequestErrors()
    {
        return dvrChunkDebugFragmentRequestErrors;
    }

    public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
    {
        this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
    }

}
