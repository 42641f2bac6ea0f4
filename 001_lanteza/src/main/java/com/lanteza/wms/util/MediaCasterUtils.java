package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the media caster definitions (MediaCaster elements: Name, StreamType, BaseClass,
 * Description, Properties) of a configuration file into the virtual host, and maps stream names
 * through the application's alias files.
 */
public class MediaCasterUtils
{
	private static final Class<MediaCasterUtils> logClass = MediaCasterUtils.class;

	/** Application properties that name the alias files for stream names and play names. */
	public static final String PROP_STREAMALIASFILE = "streamNameAliasFile";
	public static final String PROP_PLAYALIASFILE = "playNameAliasFile";

	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			Document dom = LiveStreamTranscoderUtils.parse(configFile);
			Element root = dom.getDocumentElement();
			XMLUtils.getVersion(root);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList nodes = (NodeList)xpath.evaluate("//MediaCaster", root, XPathConstants.NODESET);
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
				XMLUtils.loadConfigProperies(el, "Properties/Property", item.getProperties());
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
		return mapAlias(appInstance.getProperties().getPropertyStr(PROP_STREAMALIASFILE), streamName);
	}

	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		return mapAlias(appInstance.getProperties().getPropertyStr(PROP_PLAYALIASFILE), streamName);
	}

	/**
	 * The name that the alias file maps the stream name to; the file holds lines "alias=name"
	 * ('#' starts a comment). A name with no alias, or no file, stays as it is.
	 */
	static String mapAlias(String aliasFile, String streamName)
	{
		if (aliasFile == null || streamName == null || !new File(aliasFile).isFile())
			return streamName;
		Map<String, String> aliases = new HashMap<String, String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(aliasFile), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("#") || eq <= 0)
					continue;
				aliases.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("MediaCasterUtils.mapAlias: " + aliasFile, e);
			return streamName;
		}
		String name = aliases.get(streamName);
		return name == null ? streamName : name;
	}
}
