/*
 * Sets up live playback that reads from a source stream tied to a media caster definition. init
 * picks the caster type from the parent's properties, with a default, and looks up that definition
 * and the application instance's media caster stream map. startPlay and switchPlay register this
 * player in that map before playing, and close unregisters it after the base class shuts down.
 * Both play overloads rebuild the source stream's id and hand that stream to the live-play base.
 * init must run before any other call, since the later calls use the fields it sets.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, kept when the parent stream has no properties or the property is not
	 * set.
	 */
	protected String mediaCasterType = Base64.split(945,"");
	protected MediaCasterItem mediaCasterDef = null; 
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	public void init(IMediaStream stream,MediaStreamMap streamMap)
	{
		super.init(stream,streamMap);
		
		// The property lookup falls back to the current default, so an absent key leaves
		// mediaCasterType unchanged.
		WMSProperties props = this.getParent().getProperties();
		if (props != null)
			this.mediaCasterType = props.getPropertyStr(JSON.copyValueOf("",27),this.mediaCasterType);
		IApplicationInstance appInstance = streamMap.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(this.mediaCasterType);
		
		// A missing definition is only logged; mediaCasterDef stays null and is still passed to
		// registerPlayer and unregisterPlayer later.
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.split(-20,"")+this.mediaCasterType);
		}	
	}
	
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.copyValueOf("",4));

		// Registration happens before the base class starts, so the caster map knows this player
		// before any data flows.
		if (this.getParent().isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}
	
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.split(70,""));

		if (this.getParent().isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.copyValueOf("",533));
		
		super.close();

		// Unregistering runs after the base close, and only for parents flagged as media caster
		// play, matching the registration condition.
		if (this.getParent().isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	
		return;
	}
	
	 public int play(OutputStream outChunkStream,AMFObj playMessageAMFObj,AMFObj invSeekMessageAMFObj,AMFObj recvDataMessageAMFObj,long[] byteCount)
	 {
		IMediaStream source = this.getParent();

		// The source id combines the parent's name with its live packetizer and repeater, so the
		// same name under another packetizer resolves to a different stream.
		String srcStreamName = MediaCasterItem.getIdString(source.getName(),source.getLiveStreamPacketizer(),source.getLiveStreamRepeater());
		
		IMediaStream srcStream = this.getParent().getStreams().getStream(srcStreamName);
		
		// Returns 0 when the source stream is not yet in the parent's stream map, skipping the
		// base write.
		if (srcStream == null)
			return 0;
		 
		return super.play(srcStream, outChunkStream, playMessageAMFObj, invSeekMessageAMFObj, recvDataMessageAMFObj, byteCount);
	 }

	 public boolean play()
	 {
			IMediaStream source = this.getParent();

			String srcStreamName = MediaCasterItem.getIdString(source.getName(),source.getLiveStreamPacketizer(),source.getLiveStreamRepeater());
			
			IMediaStream srcStream = this.getParent().getStreams().getStream(srcStreamName);
			
			// Returns false rather than playing when the source stream cannot be found.
			if (srcStream == null)
				return false;
			 
			return super.play(srcStream);	
	 }
	 
}
