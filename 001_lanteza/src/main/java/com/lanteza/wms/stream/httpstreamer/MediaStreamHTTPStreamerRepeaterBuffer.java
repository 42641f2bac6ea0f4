/*
 * Live stream buffer for repeating an HTTP-streamed source. It starts with a receiver that does
 * nothing and, once repeating is set up, swaps in the receiver class named by the chosen
 * packetizer's definition. init must run first so that a receiver exists. initLiveStreamRepeating
 * then walks from the application instance to the virtual host and the packetizer list, and a
 * failure anywhere on that path leaves the no-op receiver in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	public MediaStreamHTTPStreamerRepeaterBuffer()
	{
	}

	public void init(MediaStreamMap parent, int streamId, WMSProperties properties)
	{
		// Set before super.init so liveReceiver already holds an object while the base init runs,
		// and stays non-null if repeating is never set up.
		liveReceiver = new NullLiveReceiver();

		super.init(parent, streamId, properties);
	}
	
	@Override
	public void initLiveStreamRepeating(String originUrl, String packetizer)
	{
		super.initLiveStreamRepeating(originUrl, packetizer);

		try
		{
			IApplicationInstance appInstance = this.getStreams().getAppInstance();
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
						
						// An unknown packetizer name, or a definition without a receiver class, is
						// logged as a warning and stops setup, keeping the current receiver.
						if (currentDef == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.split(60 + 111, "") + this.getContextStr() + JSON.copyValueOf("", 51 * 13) + packetizer);
							return;
						}

						String receiverClass = currentDef.getLiveRepeaterReceiverClass();
						
						if (receiverClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.split(14 - 2, "") + this.getContextStr() + Base64.split(31 + 118, "") + receiverClass);
							return;
						}

						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.split(61 * 51, "") + this.getContextStr() + Base64.split(-13 - 18, "") + receiverClass);
						
						ILiveReceiver recv = null;
						
						try
						{
							Class<?> recvClass = Class.forName(receiverClass);
							if (recvClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.split(36 - 23, "") + this.getContextStr() + Base64.split(446 / 105, "") + receiverClass);
								return;
							}
							// The class needs a public no-argument constructor. A load or
							// instantiation failure, or a class that is not an ILiveReceiver,
							// throws and is caught below, leaving recv null.
							recv = (ILiveReceiver) recvClass.newInstance();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.copyValueOf("", 1066 / 238) + this.getContextStr() + Base64.split(54 - -53, ""), e);
						}

						if (recv == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.copyValueOf("", 16 - -37) + this.getContextStr() + JSON.copyValueOf("", 87 + 85) + receiverClass);
						}
						else
						{
							// Only a receiver that was actually created replaces the current one,
							// and it is initialised with this buffer.
							liveReceiver = recv;
							liveReceiver.init(this);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Catches any other failure in the lookup chain so that repeating setup never throws
			// to its caller.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.copyValueOf("", 56 - 24) + this.getContextStr() + JSON.copyValueOf("", 35 + 58), e);
		}
	}
}
