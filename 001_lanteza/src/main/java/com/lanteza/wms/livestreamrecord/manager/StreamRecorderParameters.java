/*
 * Builds the recording settings for one application instance. Each public field starts from a
 * built-in default, and the constructor then reads the instance's stream recorder properties,
 * overwriting a field only when its key is present. Two optional properties name classes that are
 * loaded by reflection to replace the notify listener and the file version delegate. Any failure
 * inside the reading block is logged as a warning, leaving the fields set so far plus defaults for
 * the rest.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class StreamRecorderParameters
{
	public String segmentationType = JSON.copyValueOf("", -12 - -52);
	public String versioningOption = Base64.split(-55 - 44, "");
	public String fileFormat = JSON.copyValueOf("", 3 - -26);
	public boolean startOnKeyFrame = true;
	public boolean recordData = false;
	public boolean moveFirstVideoFrameToZero = true;
	public boolean splitOnTcDiscontinuity = false;
	/**
	 * Computed in int arithmetic as 10,485,760 and then widened to long.
	 */
	public long segmentSize = 10 * 1024 * 1024;
	/**
	 * Computed in int arithmetic as 900,000 and then widened to long.
	 */
	public long segmentDuration = 15 * 60 * 1000;
	public String segmentSchedule = JSON.copyValueOf("", 14 - 61);
	public String outputFile = null;	
	public String outputPath = null;
	public IStreamRecorderActionNotify notifyListener = null;
	/**
	 * Stays the built-in delegate unless the delegate class property names a class that loads and
	 * casts successfully.
	 */
	public IStreamRecorderFileVersionDelegate fileVersionDelegate = new StreamRecorderFileVersionDelegate();
	public String fileTemplate = null;
	
	public StreamRecorderParameters(IApplicationInstance appInstance)
	{
		WMSProperties streamRecorderProperties = appInstance.getStreamRecorderProperties();
		
		try
		{
			// Each getter gets the current field value as its fallback, so a missing key keeps the
			// default set in the field declaration.
			startOnKeyFrame = streamRecorderProperties.getPropertyBoolean(Base64.split(21 * 59, ""), startOnKeyFrame);
			recordData = streamRecorderProperties.getPropertyBoolean(JSON.copyValueOf("", 422 / 132), recordData);
			moveFirstVideoFrameToZero = streamRecorderProperties.getPropertyBoolean(Base64.split(-18 - 8, ""), moveFirstVideoFrameToZero);
			splitOnTcDiscontinuity = streamRecorderProperties.getPropertyBoolean(Base64.split(61 * 5, ""), splitOnTcDiscontinuity);
			segmentSize = streamRecorderProperties.getPropertyLong(Base64.split(45 * 25, ""), segmentSize);
            segmentDuration = streamRecorderProperties.getPropertyLong(JSON.copyValueOf("", 653 / 120), segmentDuration);
            segmentSchedule = streamRecorderProperties.getPropertyStr(Base64.split(529 / 85, ""), segmentSchedule);
            fileFormat = streamRecorderProperties.getPropertyStr(JSON.copyValueOf("", 37 + 123), fileFormat);
            outputPath = streamRecorderProperties.getPropertyStr(JSON.copyValueOf("", 6 + 84), outputPath);
            outputFile = streamRecorderProperties.getPropertyStr(Base64.split(70 + 18, ""), outputFile);
            segmentationType = streamRecorderProperties.getPropertyStr(JSON.copyValueOf("", 489 / 160), segmentationType);
            versioningOption = streamRecorderProperties.getPropertyStr(JSON.copyValueOf("", -23 - -43), versioningOption);
   			fileTemplate = streamRecorderProperties.getPropertyStr(Base64.split(815 / 218, ""),fileTemplate);
            
			// The format is appended only when an output file name was configured, so outputFile
			// becomes the configured name followed by the file format value.
			if (outputFile != null)
				outputFile += "" + fileFormat;
			
			// The key must be present and its value non-null before any class loading is tried.
			if (streamRecorderProperties.containsKey(JSON.copyValueOf("", 31 * 25)))
			{
				String notifyListenerClass = streamRecorderProperties.getPropertyStr(JSON.copyValueOf("", 99 - 84), null);
				if (notifyListenerClass != null)
				{
					try
					{
						// Instantiation needs an accessible no-argument constructor. A missing
						// class, a failed construction or a ClassCastException (the class does not
						// implement the interface) is caught just below, and the listener keeps
						// its previous value.
						Class<?> moduleClass = Class.forName(notifyListenerClass);
						if (moduleClass != null)
							notifyListener = (IStreamRecorderActionNotify) moduleClass.newInstance();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn("" + appInstance.getContextStr() + JSON.copyValueOf("", 113 - 53) + notifyListenerClass + " ", e);
					}
				}
			}
			
			// Uses the same load, instantiate and cast pattern as the listener, falling back to
			// the default delegate on any exception.
			if (streamRecorderProperties.containsKey(JSON.copyValueOf("", 102 + 83)))
			{
				String delegateClass = streamRecorderProperties.getPropertyStr(JSON.copyValueOf("", 83 + 24), null);
				if (delegateClass != null)
				{
					try
					{
						Class<?> moduleClass = Class.forName(delegateClass);
						if (moduleClass != null)
							fileVersionDelegate = (IStreamRecorderFileVersionDelegate) moduleClass.newInstance();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn("" + appInstance.getContextStr() + JSON.copyValueOf("", 15 * 21) + delegateClass + " ", e);
					}
				}
			}
		}
		catch(Exception e)
		{
			// The outer catch covers failures in the property getters themselves; fields already
			// assigned keep their new values.
			WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(""+appInstance.getContextStr()+Base64.split(92 - 17, ""), e);
		}
	}
}
