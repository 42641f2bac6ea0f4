/*
 * Builds and initializes a timed-text reader for an application instance. The four-argument
 * getInstance looks up the media reader definition for the requested extension on the
 * application's virtual host. It then delegates to the five-argument overload. That overload calls
 * createReader to instantiate the definition's base class by reflection and hand it merged
 * properties. It then binds the reader to a disconnected media stream named after the stream path
 * before calling init. A null application instance, virtual host, definition or created reader
 * yields null.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	/**
	 * Logger category used for every error message this factory writes.
	 */
	static private final Class<TimedTextReaderFactory> loggerClass = TimedTextReaderFactory.class;

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mrDef, String filePath, String srPath, String requestExt)
	{
		ITimedTextReader reader = null;

		if (appInstance == null || mrDef == null)
			return reader;

		reader = createReader(appInstance, mrDef);
		if (reader == null)
			return reader;

		MediaStreamMap streamMap = appInstance.getStreams();
		// The reader gets a stream that is not attached to a live source; init gives it the
		// application's stream map and a new, empty property set.
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0, new WMSProperties());
		stream.setName(srPath, null, requestExt, null, 0.0, -1.0, 1);
		// The reader is initialized only after createReader has set its definition and properties
		// and after the stream has been named, so init sees all of them.
		reader.init(appInstance, stream, requestExt, filePath, srPath);

		return reader;
	}

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String filePath, String srPath, String requestExt)
	{
		if (appInstance == null)
			return null;

		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;

		// getMediaReaderDef may return null for an unknown extension; the overload then returns
		// null without creating anything.
		ITimedTextReader reader = getInstance(appInstance, vhost.getMediaReaders().getMediaReaderDef(requestExt), filePath, srPath, requestExt);
		return reader;
	}

	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mrDef)
	{
		ITimedTextReader reader = null;
		try
		{
			if (mrDef == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 5 * 57) + mrDef);
				return reader;
			}

			// The base class is loaded by name and built with its no-argument constructor. A
			// missing class, a failing constructor or a failed cast throws, and the catch logs it
			// and returns the reader as it stands at that point.
			Class<?> oclass = Class.forName(mrDef.getBaseClass());
			reader = (ITimedTextReader) oclass.newInstance();
			if (reader != null)
			{
				if (reader instanceof ITimedTextReader)
				{
					// A fresh property set is filled by copying the definition's properties first
					// and then the application's media reader properties, before both definition
					// and properties are handed to the reader.
					WMSProperties combinedProperties = new WMSProperties();
					WMSProperties.cloneProperties(mrDef.getProperties(), combinedProperties);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), combinedProperties);
					reader.setMediaReaderItem(mrDef);
					reader.setProperties(combinedProperties);
				}
				else
				{
					WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 45 * 15) + oclass + JSON.copyValueOf("", -18 - -43));
					ITimedTextReader res = null;
					return res;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 1 - 63) + oclass + JSON.copyValueOf("", 91 + 74));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(82 + 86, ""), e);
		}

		return reader;
	}

}
