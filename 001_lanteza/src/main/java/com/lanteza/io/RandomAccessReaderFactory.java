/*
 * Builds readers and read optimizers by class name through reflection, which needs a public
 * no-argument constructor. A reader is then initialized and, when it tracks performance and a
 * stream is given, wired to the stream's and its client's I/O counters; an optimizer only gets its
 * reader. Exceptions are logged instead of thrown, and the result is whatever was built before the
 * failure, null when the class could not be loaded or instantiated.
 */
package com.lanteza.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String readerClassName, String idPrefix, String md5Type, String flags, IMediaStream stream)
	{
		IRandomAccessReader randomAccessReader = null;

		try
		{
			randomAccessReader = (IRandomAccessReader)Class.forName(readerClassName).newInstance();
			if (randomAccessReader != null)
			{
				randomAccessReader.init(appInstance, stream, idPrefix, md5Type, flags);
				if (randomAccessReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)randomAccessReader).setStreamIOTracker(stream.getMediaIOPerformance());
					
					IClient client = stream.getClient();
					// The client counter is attached only when the stream has a client.
					if (client != null)
						((ITrackRandomAccessReaderPerformance)randomAccessReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(JSON.copyValueOf("", 61 * 45), e);
		}
		
		return randomAccessReader;
	}
	
	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String optimizerClassName, IRandomAccessReader reader)
	{
		IRandomAccessReadOptimizer randomAccessReadOptimizer = null;

		try
		{
			randomAccessReadOptimizer = (IRandomAccessReadOptimizer)Class.forName(optimizerClassName).newInstance();
			if (randomAccessReadOptimizer != null)
			{
				randomAccessReadOptimizer.setReader(reader);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(JSON.copyValueOf("", -23 - 52), e);
		}
		
		return randomAccessReadOptimizer;
	}
}
