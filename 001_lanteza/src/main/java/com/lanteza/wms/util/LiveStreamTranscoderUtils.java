package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the live stream transcoder definitions (LiveStreamTranscoder elements: Name, BaseClass,
 * Description, Properties) of a configuration file or URL into the virtual host.
 */
public class LiveStreamTranscoderUtils
{
	private static final Class<LiveStreamTranscoderUtils> logClass = LiveStreamTranscoderUtils.class;

	/**
	 * The document of a configuration file, URL or class path resource ("resource:" prefix).
	 */
	static Document parse(String configFile) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		if (configFile.startsWith("resource:"))
			return builder.parse(VHost.class.getResourceAsStream(configFile.substring("resource:".length())));
		return builder.parse(configFile);
	}

	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			Document dom = parse(configFile);
			Element root = dom.getDocumentElement();
			XMLUtils.getVersion(root);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList nodes = (NodeList)xpath.evaluate("//LiveStreamTranscoder", root, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element el = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(el, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(el, "BaseClass");
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(logClass).error("LiveStreamTranscoderUtils.loadConfigFile: Name or BaseClass missing: " + configFile);
					continue;
				}
				LiveStreamTranscoderItem item = new LiveStreamTranscoderItem(name, baseClass);
				String description = XMLUtils.getNodeValueByTagName(el, "Description");
				if (description != null)
					item.setDescription(description);
				XMLUtils.loadConfigProperies(el, "Properties/Property", item.getProperties());
				vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().put(name, item);
			}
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
