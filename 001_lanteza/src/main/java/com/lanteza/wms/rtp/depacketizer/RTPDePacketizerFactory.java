/*
 * Builds a depacketizer from an RTPDePacketizerItem. It merges the item's properties with the
 * application instance's RTP properties, creates the configured base class by reflection, and may
 * wrap it in a configured wrapper class. It then calls setProperties and init, in that order, on
 * the result. Errors are logged instead of thrown, and null is returned when no depacketizer could
 * be created.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static final String DEFAULT_RTPDEPACKETIZERWRAPPERNAME = "";
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem) 
	{
		// Without an application instance, only the item's properties are used.
		return RTPDePacketizerFactory.createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer dePacketizer = null;
		
		try
		{
			WMSProperties combinedProps = new WMSProperties();
			if(rtpDePacketizerItem != null)
				combinedProps.putAll(rtpDePacketizerItem.getProperties());
			
			// Applied second, so application RTP properties override item properties that have the
			// same key.
			if (appInstance != null)
				combinedProps.putAll(appInstance.getRTPProperties());
			
			String wrapperDeviceClassName = "";
			IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;
			wrapperDeviceClassName = combinedProps.getPropertyStr(Base64.split(27 + 84, ""), DEFAULT_RTPDEPACKETIZERWRAPPERNAME);
			// An empty or missing wrapper class name means no wrapping. A wrapper that fails to
			// load is logged and skipped, leaving the plain depacketizer.
			if(wrapperDeviceClassName !=null && wrapperDeviceClassName.isEmpty() == false)
			{
				try{
					Class<?> clsReference = Class.forName(wrapperDeviceClassName);
					rtpDePacketizerWrapper = (IRTPDePacketizerWrapper) clsReference.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.copyValueOf("", 68 - 5) + wrapperDeviceClassName + Base64.split(15 * 47, ""), e);
					rtpDePacketizerWrapper = null;
				}
			}
			
			String dePacketizerClassName = rtpDePacketizerItem.getBaseClass();
			
			try
			{
				Class<?> clsReference = Class.forName(dePacketizerClassName);
				if (clsReference == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.copyValueOf("", 795 / 136) + wrapperDeviceClassName + "");
				}
				else
				{
					dePacketizer = (IRTPDePacketizer) clsReference.newInstance();
				}
			}
			catch(Exception e)
			{
				// A LicensingException is swallowed without logging, and the method then returns
				// null.
				if (!(e instanceof LicensingException))
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.split(281 / 41, "") + dePacketizerClassName + JSON.copyValueOf("", 96 + 5), e);
			}
		    
			if(dePacketizer != null)
			{
				// The wrapper takes the depacketizer's place, so properties and init go to the
				// wrapper.
				if (rtpDePacketizerWrapper != null)
				{
					rtpDePacketizerWrapper.setDePacketizer(dePacketizer);
					dePacketizer = rtpDePacketizerWrapper;
				}

				// setProperties must run before init, because init reads values from the
				// properties.
				dePacketizer.setProperties(combinedProps);
				dePacketizer.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.split(45 - -35, ""), e);
		}
		
		return dePacketizer;
	}
}
