/*
 * Creates and initializes the RTCP sender for a packetizer. If a class name is set in the
 * application's RTP properties, that class is loaded by reflection and built with its no-argument
 * constructor; otherwise the default RTPPacketizerRTCPSender is used. A load or cast failure
 * leaves the result null, which is logged as a warning, and other exceptions are logged as errors,
 * so callers can receive null.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory 
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance,RTPSession rtpSession,IRTPPacketizer rtpPacketizer) 
	{
		IRTPPacketizerRTCPSender rtpPacketizerRTCPSender = null;
		try
		{
			WMSProperties props = appInstance.getRTPProperties();
			String className = props.getPropertyStr(Base64.split(1333 / 201, ""), null);
			if (className != null)
			{
				try
				{
					Class<?> cls = Class.forName(className);
					if (cls != null)
						rtpPacketizerRTCPSender = (IRTPPacketizerRTCPSender) cls.newInstance();
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				rtpPacketizerRTCPSender = new RTPPacketizerRTCPSender();
			}
			
			// init is called only on a sender that was created, binding it to the session and
			// packetizer.
			if (rtpPacketizerRTCPSender != null)
				rtpPacketizerRTCPSender.init(appInstance,rtpSession, rtpPacketizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(JSON.copyValueOf("", -10 - -23) + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.split(97 + 100, ""),e);
		}
		
		return rtpPacketizerRTCPSender;
	}
}
