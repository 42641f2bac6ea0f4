package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the timed text provider definitions of a configuration file or URL into the virtual host:
 * VODTimedTextProvider elements (Name, SourceType, BaseClass, Properties) and LiveTimedTextProvider
 * elements (Name, Type, IngestType, BaseClass, Properties).
 */
public class TimedTextProvidersUtils
{
	private static final Class<TimedTextProvidersUtils> logClass = TimedTextProvidersUtils.class;

	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			Document dom = LiveStreamTranscoderUtils.parse(configFile);
			Element root = dom.getDocumentElement();
			XMLUtils.getVersion(root);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			TimedTextProviderConfiguration config = vhost.getTimedTextProviderConfig();

			NodeList nodes = (NodeList)xpath.evaluate("//VODTimedTextProvider", root, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element el = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(el, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(el, "BaseClass");
				if (name == null || baseClass == null)
					continue;
				VODTimedTextProviderItem item = new VODTimedTextProviderItem(name, XMLUtils.getNodeValueByTagName(el, "SourceType"), baseClass);
				XMLUtils.loadConfigProperies(el, "Properties/Property", item.getProperties());
				config.addVODTimedTextProviderDef(item);
			}

			nodes = (NodeList)xpath.evaluate("//LiveTimedTextProvider", root, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element el = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(el, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(el, "BaseClass");
				if (name == null || baseClass == null)
					continue;
				LiveTimedTextProviderItem item = new LiveTimedTextProviderItem(name, XMLUtils.getNodeValueByTagName(el, "Type"), XMLUtils.getNodeValueByTagName(el, "IngestType"), baseClass);
				XMLUtils.loadConfigProperies(el, "Properties/Property", item.getProperties());
				config.addLiveTimedTextProviderDef(item);
			}
			return true;
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("TimedTextProvidersUtils.loadConfigFile: " + configFile, e);
		}
		return false;
	}
}
