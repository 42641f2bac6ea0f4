/*
 * Handles media writer settings in two ways: getPropertyString resolves one property through
 * layered sources, and loadConfigFile parses an XML writer configuration into MediaWriterItem
 * entries held by a MediaWriterList. The configuration comes from the classpath or the file
 * system. Loading selects writer elements with one compiled XPath query and requires name and
 * class tags on each. It takes an optional description and file extension, and fills each item's
 * properties from a second query run against that writer's own element. The boolean result reports
 * only whether a document was parsed.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	public static String getPropertyString(IMediaStream stream, String name, String defaultValue)
	{
		// Passing a null item skips the item level, so only the default and the stream's
		// application-instance settings are consulted.
		return getPropertyString(null, stream, name, defaultValue);
	}
	
	public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String name, String defaultValue)
	{
		// Each source is asked with the value so far as its fallback, so a later source that
		// defines the name wins. For example, with default "a", an item setting "b" and no
		// application setting, the result is "b".
		String value = defaultValue;
			
		if (mediaWriterItem != null)
			value = mediaWriterItem.getProperties().getPropertyStr(name, value);
		
		if (stream != null)
			value = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, value);
	
		return value;
	}
	
	public static boolean loadConfigFile(MediaWriterList mediaWriterList, String writerConfigPath)
	{
		boolean isFileLoaded=false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.split(52 + 30, "") + writerConfigPath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();		
			// Both entity features must be set before newDocumentBuilder is called, or the builder
			// would not pick them up.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder  = factory.newDocumentBuilder();
			Document document = null;
			
			// resource paths are loaded from the classpath relative to VHost
			if (writerConfigPath.startsWith(JSON.copyValueOf("", -1 - 33)))
			{
				// A relative resource name is resolved against VHost's package. If the resource is
				// absent, getResourceAsStream returns null and parse throws
				// IllegalArgumentException, which is logged below and returns false.
				document = builder.parse(VHost.class.getResourceAsStream(writerConfigPath.substring(JSON.copyValueOf("", 2 - -21).length())));
			}
			else
			{
				document = builder.parse(writerConfigPath);				
			}

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			String writersQuery = Base64.split(31 * 17, "");

			String propertiesQuery = Base64.split(120 + 71, "");
		
			if (document != null)
			{
				Element root = document.getDocumentElement();
				XMLUtils.getVersion(root);
				
				XPathExpression expr1 = xpath.compile(writersQuery);
				XPathExpression expr2 = xpath.compile(propertiesQuery);

				NodeList writersNodes = (NodeList)expr1.evaluate(root, XPathConstants.NODESET);
				if (writersNodes != null)
				{
					for (int i=0; i<writersNodes.getLength(); i++)
					{
						Node writerNode = writersNodes.item(i);
						// The cast assumes the query selects elements. Any other node type throws
						// ClassCastException, and the outer catch then ends the whole load.
						Element writerElem = (Element)writerNode;
						
						Node mediaWriterNameNode = XMLUtils.getNodeByTagName(writerElem, Base64.split(55 * 25, ""));
						Node mediaWriterClassNode = XMLUtils.getNodeByTagName(writerElem, JSON.copyValueOf("", 466 / 123));
						// Writers missing either required tag are skipped without any log entry.
						if (mediaWriterNameNode != null && mediaWriterClassNode != null)
						{
							String mediaWriterName = XMLUtils.getNodeValue(mediaWriterNameNode);
							String mediaWriterClassName = XMLUtils.getNodeValue(mediaWriterClassNode);
							
							MediaWriterItem mediaWriterItem = new MediaWriterItem(mediaWriterName, mediaWriterClassName);
							// The item is added to the list first, and the setters below then
							// change that same stored object.
							mediaWriterList.getMediaWriterDefs().put(mediaWriterName, mediaWriterItem);
							
							Element mediaWriterDescriptionNode = (Element)XMLUtils.getNodeByTagName(writerElem, JSON.copyValueOf("", 1106 / 160));
							if (mediaWriterDescriptionNode != null)
							{
								String mediaWriterDescription = XMLUtils.getNodeValue(mediaWriterDescriptionNode);
								mediaWriterItem.setDescription(mediaWriterDescription);
							}
			
							Element mediaWriterExtensionsNode = (Element)XMLUtils.getNodeByTagName(writerElem, JSON.copyValueOf("", 51 * 3));
							if (mediaWriterExtensionsNode != null)
							{
								String mediaWriterExtension = XMLUtils.getNodeValue(mediaWriterExtensionsNode);
								mediaWriterItem.setFileExtension(mediaWriterExtension);
							}

							WMSProperties modProperties = mediaWriterItem.getProperties();
							// This query is evaluated relative to the writer node, so properties
							// are scoped to the element they appear under.
							NodeList propertyNodes = (NodeList)expr2.evaluate(writerNode, XPathConstants.NODESET);
							if (propertyNodes != null)
							{
								XMLUtils.loadConfigProperies(propertyNodes, modProperties);
							}
							
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItem.toString());
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.split(412 / 65, "") + writerConfigPath + Base64.split(38 - -52, "") + writersQuery + Base64.split(25 * 57, ""));									
				}
					
				// This is set even after the null-list error above, because a parsed document
				// alone counts as loaded.
				isFileLoaded = true;							
			}								
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			// FileNotFoundException is swallowed by the handler above and returns false quietly.
			// Any other exception reaches this log together with the path.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.split(146 / 46, "") + writerConfigPath + "", e);									
		}
		
		return isFileLoaded;
	}
	
}
