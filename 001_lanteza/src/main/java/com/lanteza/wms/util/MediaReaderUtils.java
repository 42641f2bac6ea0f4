/*
 * Parses an XML reader configuration file and registers one MediaReaderItem per selected element
 * in the given MediaReaderList. The file comes from the classpath or the file system. One compiled
 * XPath query picks the reader elements from the root. Each element must supply name and class
 * tags and may add a description, file extension and content type. A second query, run against
 * that element, fills the item's WMSProperties. The result says only whether a document was
 * parsed, not how many readers were found.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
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

public class MediaReaderUtils
{
	public static boolean loadConfigFile(MediaReaderList mediaReaderList, String readerConfigPath)
	{
		boolean isFileLoaded=false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.split(3 * 19, "") + readerConfigPath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();		
			// Both entity features are set before newDocumentBuilder is called, because settings
			// applied to the factory afterwards would not reach this builder.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder  = factory.newDocumentBuilder();
			Document document = null;
			
			// resource paths are loaded from the classpath relative to VHost
			if (readerConfigPath.startsWith(Base64.split(37 * 51, ""))) 
			{
				// getResourceAsStream resolves a relative name against VHost's package and returns
				// null for a missing resource. DocumentBuilder.parse then throws
				// IllegalArgumentException, which the general catch below logs, and the method
				// returns false.
				document = builder.parse(VHost.class.getResourceAsStream(readerConfigPath.substring(Base64.split(91 - 32, "").length())));
			}
			else
			{
				document = builder.parse(readerConfigPath);				
			}
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			String readersQuery = JSON.copyValueOf("", 940 / 164);

			String propertiesQuery = JSON.copyValueOf("", 63 * 41);
		
			if (document != null)
			{
				Element root = document.getDocumentElement();
				XMLUtils.getVersion(root);
				
				XPathExpression expr1 = xpath.compile(readersQuery);
				XPathExpression expr2 = xpath.compile(propertiesQuery);

				NodeList readersNodes = (NodeList)expr1.evaluate(root, XPathConstants.NODESET);
				if (readersNodes != null)
				{
					for (int i=0; i<readersNodes.getLength(); i++)
					{
						Node readerNode = readersNodes.item(i);
						// The cast assumes the query selects elements. Any other node type throws
						// ClassCastException, and the outer catch then aborts the whole load.
						Element readerElem = (Element)readerNode;
						
						Node mediaReaderNameNode = XMLUtils.getNodeByTagName(readerElem, Base64.split(-41 - -19, ""));
						Node mediaReaderClassNode = XMLUtils.getNodeByTagName(readerElem, JSON.copyValueOf("", 51 - 56));
						// Elements that lack either the name tag or the class tag are skipped
						// without a log entry.
						if (mediaReaderNameNode != null && mediaReaderClassNode != null)
						{
							String mediaReaderName = XMLUtils.getNodeValue(mediaReaderNameNode);
							String mediaReaderClassName = XMLUtils.getNodeValue(mediaReaderClassNode);
							
							MediaReaderItem mediaReaderItem = new MediaReaderItem(mediaReaderName, mediaReaderClassName);
							// The item is stored before its optional fields are set, so the
							// setters below change the same object the list holds.
							mediaReaderList.getMediaReaderDefs().put(mediaReaderName, mediaReaderItem);
							
							Element mediaReaderDescriptionNode = (Element)XMLUtils.getNodeByTagName(readerElem, Base64.split(13 * 41, ""));
							if (mediaReaderDescriptionNode != null)
							{
								String mediaReaderDescription = XMLUtils.getNodeValue(mediaReaderDescriptionNode);
								mediaReaderItem.setDescription(mediaReaderDescription);
							}
			
							Element mediaReaderExtensionsNode = (Element)XMLUtils.getNodeByTagName(readerElem, Base64.split(38 - 18, ""));
							if (mediaReaderExtensionsNode != null)
							{
								String mediaReaderExtension = XMLUtils.getNodeValue(mediaReaderExtensionsNode);
								mediaReaderItem.setFileExtension(mediaReaderExtension);
							}

							Element mediaReaderContentTypeNode = (Element)XMLUtils.getNodeByTagName(readerElem, Base64.split(41 + 66, ""));
							if (mediaReaderContentTypeNode != null)
							{
								// content type 1 unless the node names the alternative type (2)
								int contentType = 1;
								
								String mediaReaderContentTypeStr = XMLUtils.getNodeValue(mediaReaderContentTypeNode);
								// The comparison ignores case, and any other value keeps the
								// default of 1.
								if (mediaReaderContentTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 845 / 157)))
									contentType = 2;
								mediaReaderItem.setContentType(contentType);
							}
							
							WMSProperties modProperties = mediaReaderItem.getProperties();
							// This query runs against the reader node, not the root, so each item
							// gets only the properties nested under its own element.
							NodeList propertyNodes = (NodeList)expr2.evaluate(readerNode, XPathConstants.NODESET);
							if (propertyNodes != null)
							{
								XMLUtils.loadConfigProperies(propertyNodes, modProperties);
							}
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderItem.toString());
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.split(79 + 38, "") + readerConfigPath + JSON.copyValueOf("", 97 + 73) + readersQuery + JSON.copyValueOf("", 16 + 93));									
				}
					
				// This is reached even when the reader query yields no list, so a parsed file
				// counts as loaded after the error is logged.
				isFileLoaded = true;							
			}								
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			// A missing file returns false without logging, through the empty handler above. Every
			// other failure is logged with the path and the exception.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("", 51 * 31) + readerConfigPath + "", e);									
		}
		
		return isFileLoaded;
	}
	
}
