/*
 * Creates a media reader by name. The type is lowercased, its definition is looked up, and its
 * base class is instantiated reflectively. The reader then gets the definition and properties
 * merged from the definition and the application instance. Returns null when the type is unknown
 * or any step throws, logging both cases.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	static public IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String readerType)
	{
		IMediaReader mediaReader = null;
		
		try
		{
			MediaReaderItem readerItem = mediaReaderList.getMediaReaderDef(readerType.toLowerCase());
			
			if (readerItem != null)
			{
				mediaReader = (IMediaReader)Class.forName(readerItem.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					// Definition properties are copied first and application-instance properties
					// second, so the instance values are applied last.
					WMSProperties combinedProperties = new WMSProperties();
					WMSProperties.cloneProperties(readerItem.getProperties(), combinedProperties);
					
					WMSProperties appInstanceProperties = appInstance.getMediaReaderProperties();
					WMSProperties.cloneProperties(appInstanceProperties, combinedProperties);
					
					mediaReader.setMediaReaderItem(readerItem);	
					mediaReader.setProperties(combinedProperties);
					
					// Notification runs after the item and properties are set, so the application
					// instance receives a configured reader.
					appInstance.notifyMediaReaderCreate(mediaReader);					
					
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(com.lanteza.util.JSON.copyValueOf("", 37*7)+readerType);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(com.lanteza.util.JSON.copyValueOf("", 30-(-38)), e);
		}
		
		return mediaReader;
	}
}
