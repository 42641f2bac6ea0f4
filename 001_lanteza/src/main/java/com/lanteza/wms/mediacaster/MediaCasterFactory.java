/*
 * Creates a media caster by reflection from the class name in its definition. It uses the
 * no-argument constructor and then calls init with the given stream item, definition, application,
 * id and extension. Any exception is logged and the result is null, so callers must check it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem msItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster obj = null;
		Class<?> objClass;
		
		try
		{
			// The named class must be loadable, have an accessible no-argument constructor and
			// implement IMediaCaster; otherwise the exception goes to the catch block.
			objClass = Class.forName(mediaCasterDef.getBaseClass());
			if (objClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.copyValueOf("", 117 + 73)+mediaCasterDef.getBaseClass());
			}
			else
			{
				obj = (IMediaCaster)objClass.newInstance();
				if (obj == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.split(25 + 62 , "")+mediaCasterDef.getBaseClass());
				}
				else
				{
					// init runs only on a successfully created object, before it is returned.
					obj.init(msItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.copyValueOf("", 35 + 71)+mediaCasterDef.getName() + "", e);
		}

		return obj;
	}
	

}
