/*
 * Describes one packetizer choice (content type, codec id, class name) and makes a ready
 * packetizer from it on demand. getInstance loads the class by name, asks the application's RTP
 * properties for an SDP payload type keyed on content type and codec name, applies it if positive,
 * and initializes the packetizer with the application and session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;

	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		super();
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}

	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		try
		{
			Class<?> c = Class.forName(className);
			if (c != null)
			{
				// Each call creates a fresh instance, so packetizers are never shared between
				// sessions.
				packetizer = (IRTPPacketizer) c.newInstance();
				String propPrefix = JSON.copyValueOf("", 29 + 1);
				String codecStr = JSON.copyValueOf("", 58 + 31);
				// Content type 8 uses the audio codec name and its own key prefix, 9 the video
				// codec name and prefix; any other value keeps the default prefix and uses the
				// stream codec name.
				switch (contentType)
				{
					case 8:
						propPrefix = JSON.copyValueOf("", 21 * 59);
						codecStr = FLVUtils.audioCodecToString(codecId);
						break;
					case 9:
						propPrefix = Base64.split(-23 - -42, "");
						codecStr = FLVUtils.videoCodecToString(codecId);
						break;
					default:
						codecStr = FLVUtils.streamCodecToString(codecId);
						break;
				}

				// The property defaults to -1, so when the key is absent or not positive the
				// packetizer keeps its own payload type.
				int typeId = appInstance.getRTPProperties().getPropertyInt(propPrefix + codecStr + JSON.copyValueOf("", 9 - 14), -1);
				if(typeId > 0)
					packetizer.setSDPTypeId(typeId);
				
				packetizer.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.split(17 - 20, ""), e);
		}
		// Null when the class cannot be loaded or instantiated, but if setSDPTypeId or init
		// throws, the already created, partly set up instance is still returned.
		return packetizer;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

}
