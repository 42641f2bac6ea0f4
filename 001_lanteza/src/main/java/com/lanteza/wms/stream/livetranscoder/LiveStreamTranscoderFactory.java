/*
 * Builds a live stream transcoder by reflection from the base class name held in a
 * LiveStreamTranscoderItem and hooks it to the stream's application instance. Set-up runs in a
 * fixed order: set the type, notify creation, call init, then notify init. Exceptions are caught
 * and logged, never thrown, so callers must handle a null result.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	/**
	 * Delegates with transcoder type 1; callers needing another type use the three-argument form.
	 */
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem streamTranscoderItem)
	{
		return createInstance(stream, streamTranscoderItem, 1);
	}
	
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem streamTranscoderItem, int type)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		
		try
		{
			String streamName = stream.getName();
			String streamTranscoderName = streamTranscoderItem.getName();
			String streamTranscoderClass = streamTranscoderItem.getBaseClass();
			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	
			// The named class must have a public no-argument constructor and implement
			// ILiveStreamTranscoder, otherwise newInstance or the cast throws into the catch
			// below.
			Class<?> liveStreamTranscoderClass = Class.forName(streamTranscoderClass);
			if (liveStreamTranscoderClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.split(62 - 57, "")+streamTranscoderClass);
				return liveStreamTranscoder;
			}
			
			liveStreamTranscoder = (ILiveStreamTranscoder) liveStreamTranscoderClass.newInstance();
			if (liveStreamTranscoder == null)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", -53 - -54)+streamTranscoderClass);
				return liveStreamTranscoder;
			}

			// The type is set before the create notification and init, so both receive the
			// transcoder with its final type.
			liveStreamTranscoder.setTranscoderType(type);
			appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
			// The init notification is sent only if init returns normally.
			liveStreamTranscoder.init(streamName, stream, streamTranscoderName, appInstance, streamTranscoderItem);
			appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
		catch(Exception e)
		{
			// Licensing failures get their own message with the stream's context string filled in;
			// other exceptions get a generic one. Either way the method returns whatever was
			// assigned, which can be a constructed transcoder whose init threw.
			if (e instanceof LicensingException)
			{
				String strLicenseMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(171));
				
				// insert the stream context into the license message
				strLicenseMsg = strLicenseMsg.replace(Base64.split(-61 - 50, ""), stream.getContextStr());
				
				WMSLoggerFactory.getLogger(null).error(strLicenseMsg, e);
			}
			else
				WMSLoggerFactory.getLogger(null).error(Base64.split(-58 - -51, ""), e);
		}
		
		return liveStreamTranscoder;
	}
}
