package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class PushPublishHTTPSanJoseAkamaiHandler extends PushPublishHTTPSanJoseAkamai
{
	public static final Class<PushPublishHTTPSanJoseAkamaiHandler> CLASS = PushPublishHTTPSanJoseAkamaiHandler.class;
	public static final String CLASSNAME = "PushPublishHTTPSanJoseAkamaiHandler";
	
	public PushPublishHTTPSanJoseAkamaiHandler() throws LicensingException
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String id, IMediaStream stream, HashMap<String, String> entryParams, HashMap<String, String> defaultParams, boolean playlistFlag)
	{
		super.init(appInstance, id, stream, entryParams, defaultParams, playlistFlag);
	}

	@Override
	public void load(HashMap<String, String> pushPublishMap)
	{
		super.load(pushPublishMap);
		
		String representationId = PushPublishUtils.removeMapString(pushPublishMap, JSON.copyValueOf("bs}~zer6k\u007fknxmz.5#7-*(\u000e,", 22 - -27));
		if (!StringUtils.isEmpty(representationId))
			setRepresentationId(representationId);
	}
	
	@Override
	public void setDebugLog(boolean b)
	{
		super.setDebugLog(b);
	}
}
