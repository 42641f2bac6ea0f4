/*
 * Builds a live-stream DVR recorder for one stream by loading the class named in a recorder
 * definition, creating it by reflection and initializing it with the stream name, recorder name,
 * owning application instance and definition. Any exception, including an unknown class or a class
 * that does not implement the recorder interface, is logged and the method returns null, so
 * callers must check the result.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream,DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		
		try
		{
			String streamName = stream.getName();
			String recorderName = dvrRecorderItem.getName();
			String baseClass = dvrRecorderItem.getBaseClass();
			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			Class<?> oClass = Class.forName(baseClass);

			
			if (oClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.split(-54-28,"")+baseClass);
			}
			else
			{
				liveStreamDvrRecorder = (ILiveStreamDvrRecorder)oClass.newInstance();
				
				if(liveStreamDvrRecorder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.split(41*17,"")+baseClass);
				}
				else
				{
					// Listeners hear about the recorder twice: first before init, so they see an
					// uninitialized object, then again once init has finished.
					appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
					liveStreamDvrRecorder.init(streamName,recorderName,appInstance,dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",494/77), e);
		}

		return liveStreamDvrRecorder;
	}
}
