/*
 * Creates a media list reader by name. The type is lowercased, its definition is looked up in the
 * MediaReaderList, and the class named by the definition is instantiated reflectively. The new
 * reader then gets the definition and merged properties. Returns null when the type is unknown or
 * any step throws, logging both cases.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	static public IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String readerType)
	{
		IMediaListReader mediaReader = null;
		
		try
		{
			MediaReaderItem readerItem = mediaReaderList.getMediaReaderDef(readerType.toLowerCase());
			
			if (readerItem != null)
			{
				mediaReader = (IMediaListReader)Class.forName(readerItem.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					// The definition's properties are copied into a fresh set first and the
					// application instance's properties second, so the instance values are applied
					// last.
					WMSProperties combinedProperties = new WMSProperties();
					WMSProperties.cloneProperties(readerItem.getProperties(), combinedProperties);
					
					WMSProperties appInstanceProperties = appInstance.getMediaReaderProperties();
					WMSProperties.cloneProperties(appInstanceProperties, combinedProperties);
					
					mediaReader.setMediaReaderItem(readerItem);	
					mediaReader.setProperties(combinedProperties);
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(com.lanteza.util.JSON.copyValueOf("", 1027/230)+readerType);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(com.lanteza.util.JSON.copyValueOf("", 55*35), e);
		}
		
		return mediaReader;
	}
}
