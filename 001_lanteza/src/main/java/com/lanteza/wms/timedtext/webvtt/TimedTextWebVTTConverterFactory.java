/*
 * Builds a WebVTT converter from a class name through reflection. It loads the class, creates an
 * instance with the no-argument constructor and calls init with the given reader context before
 * returning it.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory {

	private static final Class<TimedTextWebVTTConverterFactory> loggerClass = TimedTextWebVTTConverterFactory.class;

	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext context, String className) {
		ITimedTextWebVTTConverter converter = null;
		try {
			Class<ITimedTextWebVTTConverter> clazz = (Class<ITimedTextWebVTTConverter>) Class.forName(className);
			if (clazz == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", 11 * 21) + className);
			} else {
				converter = clazz.newInstance();
				if (converter == null) {
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.split(13 * 25, "") + className);
				} else {
					converter.init(context);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(36 - 27, ""), e);
		}

		return converter;
	}
}
