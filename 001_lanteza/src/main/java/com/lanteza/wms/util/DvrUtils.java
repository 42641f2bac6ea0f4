/*
 * Loads DVR recorder and store definitions for a virtual host from an XML config file.
 * loadConfigFile parses the file from the classpath or the file system, then runs
 * loadDvrRecorderList and loadDVRStoreList on the root element with fixed XPath expressions. Each
 * list method turns every matched element into an item through loadDvrRecorderItem or
 * loadDvrStoreItem and puts it in the host's definition map, keyed by the item's name. The item
 * loaders return null when a required child is missing, and such elements are skipped.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils 
{
	/**
	 * Used as the logger key for every message in this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * Builds a store from its element. The name child is required and the description is optional.
	 * Properties come from an XPath evaluated relative to the store element.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element dvrStoreNode)
	{
		DvrStoreItem dvrStoreItem=null;
		try
		{
			Element storeNode = dvrStoreNode;

			Node nameNode=XMLUtils.getNodeByTagName(storeNode, com.lanteza.util.Base64.split(8-47, "")); 
			Node descNode=XMLUtils.getNodeByTagName(storeNode, com.lanteza.util.Base64.split(31-44, ""));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String expression = JSON.copyValueOf("", 472/148);
			XPathExpression dvrStoreProps = xpath.compile(expression);
			NodeList nodes;


			if (nameNode!=null)
			{
				String name=XMLUtils.getNodeValue(nameNode);
				String description=XMLUtils.getNodeValue(descNode);
				
				// The item is assigned before its properties load. If property evaluation then
				// throws, the catch logs the error and the partly filled item is still returned,
				// not null.
				dvrStoreItem = new DvrStoreItem(name);
				
				if (description!=null)
					dvrStoreItem.setDescription(description);
				
				WMSProperties props = dvrStoreItem.getProperties();

				nodes = (NodeList)(dvrStoreProps.evaluate(storeNode, XPathConstants.NODESET));
				if(nodes!=null)
					XMLUtils.loadConfigProperies(nodes, props);
					
				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
			{
				// A missing name child is logged and null is returned, so the caller skips this
				// element.
				WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.Base64.split(57*53, ""));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 115+64),e);
		}
		return dvrStoreItem;
	}

	/**
	 * Requires both a name child and a target store child. The target store's value goes to the
	 * constructor with the name, and the description and properties are added afterwards.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element dvrRecorderNode)
	{
		DvrRecorderItem dvrRecorderItem=null;
		try
		{
			Element recorderNode = dvrRecorderNode;

			Node nameNode=XMLUtils.getNodeByTagName(recorderNode, JSON.copyValueOf("", -65-28)); 
			Node descNode=XMLUtils.getNodeByTagName(recorderNode, com.lanteza.util.Base64.split(23*27, ""));
			Node targetStoreNode=XMLUtils.getNodeByTagName(recorderNode, com.lanteza.util.Base64.split(276/54, "")); 

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String expression = com.lanteza.util.Base64.split(41+26, "");
			XPathExpression recorderProperties = xpath.compile(expression);
			NodeList nodes;


			if(nameNode!=null && targetStoreNode!=null)
			{
				String name=XMLUtils.getNodeValue(nameNode);
				String description=XMLUtils.getNodeValue(descNode);
				String targetStore=XMLUtils.getNodeValue(targetStoreNode);
				
				// As with stores, the item exists before its properties load, so an exception
				// after this line still returns a non-null, partly filled recorder.
				dvrRecorderItem = new DvrRecorderItem(name,targetStore);
				
				if (description!=null)
					dvrRecorderItem.setDescription(description);
				
				
				WMSProperties props = dvrRecorderItem.getProperties();

				nodes = (NodeList)(recorderProperties.evaluate(recorderNode, XPathConstants.NODESET));
				if(nodes!=null)
					XMLUtils.loadConfigProperies(nodes, props);
					
				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.Base64.split(15*5, ""));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.Base64.split(859/126, ""),e);
		}
		return dvrRecorderItem;
	}

	// load dvr recorders
	public static void loadDvrRecorderList(Element doc, String expression, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The expression comes from the caller. If it is invalid, compilation throws, the
			// catch logs it and nothing is added.
			XPathExpression dvrRecorders = xpath.compile(expression);
			NodeList nodes;

			nodes = (NodeList)(dvrRecorders.evaluate(doc, XPathConstants.NODESET));
			if(nodes!=null)
			{	 
				for (int i=0;i<nodes.getLength();i++)
				{
					// The cast throws if the expression selects something other than elements.
					// That ends the loop, but recorders already added stay in the host.
					DvrRecorderItem dvrRecorderItem=loadDvrRecorderItem((Element)nodes.item(i));
					// Null items, such as those missing a name or target store, are skipped and
					// not added.
					if (dvrRecorderItem!=null)
						vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);			
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 38+69),e);
		}
	}

	// load dvr stores
	public static void loadDVRStoreList(Element doc, String expression, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression dvrStores = xpath.compile(expression);
			NodeList nodes;


			// Same pattern as the recorder list, but items go into the host's store definitions.
			nodes = (NodeList)(dvrStores.evaluate(doc, XPathConstants.NODESET));
			if(nodes!=null)
			{	 
				for (int i=0;i<nodes.getLength();i++)
				{
					DvrStoreItem dvrStoreItem=loadDvrStoreItem((Element)nodes.item(i));
					if (dvrStoreItem!=null)
						vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);			
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 52 - -34),e);
		}
	}

	// load the config file
	public static boolean loadConfigFile(IVHost vhost, String configFilePath)
	{
		boolean result = false;

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = null;
			// A path with this prefix is read as a classpath resource through VHost.class after
			// the leading characters are removed. Any other path is parsed directly.
			if (configFilePath.startsWith(com.lanteza.util.Base64.split(1364/247, "")))
			{
				doc = db.parse(VHost.class.getResourceAsStream(configFilePath.substring(com.lanteza.util.Base64.split(-64 - -39, "").length())));
			}
			else
			{
				doc = db.parse(configFilePath);
			}

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc!=null)
			{
				Element rootNode = doc.getDocumentElement();
				XMLUtils.getVersion(rootNode);

				// Recorders load before stores. Both list methods catch their own exceptions, so a
				// failure in one does not stop the other, and the result is still true.
				loadDvrRecorderList(rootNode,JSON.copyValueOf("", -25 - -31),vhost);
				loadDVRStoreList(rootNode,JSON.copyValueOf("", 1326/209),vhost);

				result = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing file returns false silently. Other failures are logged with the path and
			// also leave the result false.
			result = false;
		}  
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 112-3)+configFilePath+com.lanteza.util.Base64.split(23+95, ""),e);
		}
		return result;
	}



}
