/*
 * Builds a media stream for a stream type defined on the virtual host. It instantiates the type's
 * base class reflectively and wires in the application's packetizer, transcoder and DVR recorder
 * lists. It then initializes the stream with the stream map, client id and type properties and
 * optionally attaches a player built from the type's play class. Returns null when the type is
 * unknown or creation of the stream fails, with errors logged.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	static public IMediaStream createStream(String type, MediaStreamMap streams, int clientId)
	{
		IMediaStream stream = null;
		
		IApplicationInstance appInstance = streams.getAppInstance();
		StreamItem streamType = appInstance.getVHost().getStreamTypes().getStreamDef(type);
		
		if (streamType != null)
		{
			try
			{
				Class objClass = Class.forName(streamType.getBaseClass());
				if (objClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(com.lanteza.util.Base64.split(35*49, "") + streamType.getBaseClass());
				}
				else
				{
					stream = (IMediaStream)objClass.newInstance();
					if (stream == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(com.lanteza.util.JSON.copyValueOf("", 622/171)+streamType.getBaseClass());
					}
					else
					{
						// The type and the three lists are set before init, so they are already in
						// place when init runs.
						stream.setStreamType(type);
						stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						stream.setDvrRecorderList(appInstance.getDvrRecorderList());
						stream.init(streams, clientId, streamType.getProperties());

						// A null or empty play class leaves the stream without a player.
						String playerType = streamType.getPlayClass();
						if (playerType != null && playerType.length() != 0)
						{
							objClass = Class.forName(playerType);
							if (objClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(com.lanteza.util.Base64.split(55+115, "") + playerType);
							}
							else
							{
								IMediaStreamPlay streamPlay = (IMediaStreamPlay)objClass.newInstance();
								if (streamPlay == null)
								{
									WMSLoggerFactory.getLogger(MediaStream.class).error(com.lanteza.util.Base64.split(562/186, "") + playerType);
								}
								else
								{
									// The player is initialized against the stream before it is
									// attached to it.
									streamPlay.init(stream, streams);
									stream.setPlayer(streamPlay);
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// If the exception comes after the stream was instantiated, for example while
				// loading the player class, the partly set-up stream is still returned.
				WMSLoggerFactory.getLogger(MediaStream.class).error(com.lanteza.util.Base64.split(51-(-10), "") + type + com.lanteza.util.JSON.copyValueOf("", -36-(-8)), e);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(com.lanteza.util.Base64.split(7*47, "") + type);
		}
		
		return stream;
	}
}
