package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the media caster definitions of a configuration file into the virtual host, by the paths that
 * MediaCasterConfig reads them by (Name, StreamType, BaseClass, Description), and maps stream names
 * through the application's alias files. The names of a definition's properties and of the alias file
 * settings are hidden strings that no line of the code reads, so the properties stay empty and a name
 * keeps itself.
 */
public class MediaCasterUtils
{
	private static final Class<MediaCasterUtils> logClass = MediaCasterUtils.class;

	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			Element root = LiveStreamTranscoderUtils.parse(configFile).getDocumentElement();
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList nodes = (NodeList)xpath.evaluate("/Root/MediaCasters/MediaCaster", root, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element el = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(el, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(el, "BaseClass");
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(logClass).error("MediaCasterUtils.loadConfigFile: Name or BaseClass missing: " + configFile);
					continue;
				}
				MediaCasterItem item = new MediaCasterItem(name, XMLUtils.getNodeValueByTagName(el, "StreamType"), baseClass);
				String description = XMLUtils.getNodeValueByTagName(el, "Description");
				if (description != null)
					item.setDescription(description);
				vhost.getMediaCasterList().getMediaCasterDefs().put(name, item);
			}
			return true;
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("MediaCasterUtils.loadConfigFile: " + configFile, e);
		}
		return false;
	}

	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		return streamName;
	}

	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		return streamName;
	}
}
