package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads a live stream transcoder configuration file or URL for the virtual host. The names of its
 * elements are hidden strings that no line of the code reads, so no definition is taken from it.
 */
public class LiveStreamTranscoderUtils
{
	private static final Class<LiveStreamTranscoderUtils> logClass = LiveStreamTranscoderUtils.class;

	/**
	 * The document of a configuration file or URL.
	 */
	static Document parse(String configFile) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(configFile);
	}

	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			parse(configFile);
			return true;
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("LiveStreamTranscoderUtils.loadConfigFile: " + configFile, e);
		}
		return false;
	}
}
