/*
 * Creates a PlaylistParser by loading the named class and calling its no-argument constructor. Any
 * failure, including a class that is not a PlaylistParser, is logged and gives null, so callers
 * must check the result.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String parserName)
	{
		PlaylistParser parser = null;
		
		try
		{
			Class<?> handlerClass = Class.forName(parserName);
			if(handlerClass == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.split(-54 - 39, "")+parserName);
			}
			else
			{
				parser = (PlaylistParser)handlerClass.newInstance();
				if(parser == null)
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.copyValueOf("", 11 - 49)+parserName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.copyValueOf("", 1242 / 208) + parserName + JSON.copyValueOf("", 72 + 81), e);
		}

		return parser;
	}
}
