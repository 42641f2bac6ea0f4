/*
 * Edge-side player for a repeated HTTP stream that ties playback to a media caster. init picks the
 * media caster type, keeping the field's default unless the parent's properties override it, and
 * resolves that type's definition and the application's media caster stream map. startPlay and
 * switchPlay register this player with that map before the base playback starts. close unregisters
 * it after the base close, and all of these steps apply only while the parent reports media caster
 * play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.split(588 / 194, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	private String streamContext = "";

	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);
		
		WMSProperties props = this.getParent().getProperties();
		if (props != null)
		{
			// The property replaces the default type when it is present; a null parent property
			// set keeps the default.
			mediaCasterType = props.getPropertyStr(Base64.split(13 * 5, ""), mediaCasterType);
		}
		
		IApplicationInstance appInstance = parent.getAppInstance();
		
		// Assumes the parent has an application instance with a virtual host; if either is null,
		// these calls throw.
		mediaCasterStreams = appInstance.getMediaCasterStreams();

		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		if (stream != null)
		{
			streamContext = stream.getContextStr();
			if (streamContext == null)
				streamContext = "";			
		}
		
		// A missing definition is only logged. init still completes with mediaCasterDef null, and
		// that null is later passed to register and unregister.
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.split(21 - -17, "") + streamContext + JSON.copyValueOf("", 1012 / 218) + mediaCasterType);
	}


	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.copyValueOf("", 125 + 91) + streamContext + "");
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}


	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.split(61 + 90, "") + streamContext + "");

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);	    
	
		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.copyValueOf("", 15 * 55) + streamContext + "");
		
		// The base close runs before unregistering, which is the reverse of the order used when
		// starting.
		super.close();
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
}
