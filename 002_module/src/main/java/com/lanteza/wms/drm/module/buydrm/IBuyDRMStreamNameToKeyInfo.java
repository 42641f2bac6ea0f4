package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/*
 * Maps a stream to the ids of its key, in place of the stream name map file. The class is named in the module's properties.
 */
public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance applicationInstance);

	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String scheme, IHTTPStreamerSession httpSession);
}
