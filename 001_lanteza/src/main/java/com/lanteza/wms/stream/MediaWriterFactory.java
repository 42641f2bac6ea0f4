/*
 * Creates a media writer by name. The type is lowercased and looked up in the MediaWriterList, and
 * the class named by the definition is instantiated reflectively. The writer then gets the
 * definition and the given stream as its parent. Returns null when the type is unknown or any step
 * throws, logging both cases.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	static public IMediaWriter getInstance(MediaWriterList mediaWriterList, String writerType, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		
		try
		{
			MediaWriterItem writerItem = mediaWriterList.getMediaWriterDef(writerType.toLowerCase());
			
			if (writerItem != null)
			{
				mediaWriter = (IMediaWriter)Class.forName(writerItem.getBaseClass()).newInstance();
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(writerItem);	
					mediaWriter.setParent(stream);
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(com.lanteza.util.Base64.split(-50-(-55), "")+writerType);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(com.lanteza.util.JSON.copyValueOf("", 1160/178), e);
		}
		
		return mediaWriter;
	}
}
