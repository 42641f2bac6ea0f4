/*
 * Origin-side play handler for a repeated HTTP stream. It starts with a player that does nothing
 * and, when repeating is set up, replaces it with the player class named in the chosen
 * packetizer's definition. It reaches the packetizer list through the parent's stream map, the
 * application instance and the virtual host. A missing link on that path or a failed class load
 * leaves the current player in place, and only a player that was actually created gets installed.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamHTTPStreamerRepeaterOriginPlay()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		// Assigned before super.init so player is non-null from the start, and stays a no-op if
		// repeating setup never succeeds.
		player = new NullLivePlayer();

		super.init(stream, parent);		
	}
	
	
	@Override
	public void initLiveStreamRepeating(String originUrl, String packetizer)
	{
		super.initLiveStreamRepeating(originUrl, packetizer);

		try
		{
			IApplicationInstance appInstance = this.getParent().getStreams().getAppInstance();
			// A null application instance, virtual host or packetizer list ends setup quietly,
			// with no log entry.
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
					if (packetizerList != null)
					{	
						LiveStreamPacketizerItem currentDef = packetizerList.getLiveStreamPacketizerDef(packetizer);
						
						// An unknown packetizer name, or a definition without a player class, is
						// logged as a warning and stops setup, keeping the current player.
						if (currentDef == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.split(19 * 53, "") + super.contextStr + JSON.copyValueOf("", 29 * 5) + packetizer);
							return;
						}

						String playerClass = currentDef.getLiveRepeaterPlayerClass();
						
						if (playerClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.copyValueOf("", 13 * 41) + super.contextStr + Base64.split(-42 - -18, "") + playerClass);
							return;
						}

						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(JSON.copyValueOf("", 102 - 85) + super.contextStr + Base64.split(60 - -39, "") + playerClass);
						
						ILivePlayer ply = null;
						
						try
						{
							Class<?> playerCls = Class.forName(playerClass);
							if (playerCls == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.copyValueOf("", 1071 / 227) + super.contextStr + Base64.split(631 / 123, "") + playerClass);
								return;
							}
							// The class needs a public no-argument constructor. A load or
							// instantiation failure, or a class that is not an ILivePlayer, throws
							// and is caught below, leaving ply null.
							ply = (ILivePlayer) playerCls.newInstance();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.copyValueOf("", 46 - -10) + super.contextStr + Base64.split(51 * 15, ""), e);
						}

						if (ply == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.split(50 - -38, "") + super.contextStr + Base64.split(-18 - 4, "") + playerClass);
						}
						else
						{
							// The new player is installed before its init is called, so if init
							// throws, the outer handler logs the exception and the new player is
							// already in place.
							player = ply;
							player.init(parent, streams);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Catches any other failure in the lookup chain so the method never throws to its
			// caller.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.copyValueOf("", 9 * 43) + super.contextStr + JSON.copyValueOf("", 28 - 17), e);
		}
	}
	
}
