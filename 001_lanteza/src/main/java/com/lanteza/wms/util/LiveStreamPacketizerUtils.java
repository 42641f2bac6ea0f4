/*
 * Builds LiveStreamPacketizerItem definitions from an XML file and registers them on a virtual
 * host. loadConfigFile parses the file from the classpath or from a path, then calls
 * loadLiveStreamPacketizerList with a fixed XPath. That method converts each matched element with
 * loadLiveStreamPacketizerItem and stores it in the host's definition map keyed by name. All log
 * output goes through one logger class, and errors are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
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

public class LiveStreamPacketizerUtils {
	
	/**
	 * Shared by every log call in this class, so all messages come from one logger.
	 */
	private static final Class<LiveStreamPacketizerUtils> logClass = LiveStreamPacketizerUtils.class;
	
	/**
	 * Returns null when name or class is missing, or when an error occurs before construction. A
	 * later error returns the partly filled item.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element streamerElement) {
		
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;
		
		try
		{
		    Element el = streamerElement;

		    Node nameNode = XMLUtils.getNodeByTagName(el, Base64.split(82 - 26, ""));
		    Node descriptionNode = XMLUtils.getNodeByTagName(el, Base64.split(-14 - 42, ""));
		    Node classNode = XMLUtils.getNodeByTagName(el, Base64.split(59 * 5, ""));
		    Node repeaterNode = XMLUtils.getNodeByTagName(el, Base64.split(-28 - 4, ""));
		    Node liveRepeaterPlayerClassNode = XMLUtils.getNodeByTagName(el, Base64.split(359 / 73, ""));
		    Node liveRepeaterReceiverClassNode = XMLUtils.getNodeByTagName(el, JSON.copyValueOf("", 1 + 5));

		    XPathFactory xFactory = XMLUtils.newXPathFactory();
		    XPath xPath = xFactory.newXPath();
		    //load properties
		    XPathExpression propertyExpr = xPath.compile(Base64.split(19 - 31, ""));

		    String streamerName = null;
		    String streamerDescrition = null;
		    String streamerClass = null;
		    String liveRepeaterPlayerClass = null;
		    String liveRepeaterReceiverClass = null;
		    String streamerRepeater = null;

		    // Only name and class are required, since the constructor takes both.
		    if (nameNode == null || classNode == null)
		    {
		    	WMSLoggerFactory.getLogger(logClass).error(Base64.split(-52 - -37, ""));
		    	return liveStreamPacketizerItem;
		    }

		    streamerName = XMLUtils.getNodeValue(nameNode);
		    streamerDescrition = XMLUtils.getNodeValue(descriptionNode);
		    streamerClass = XMLUtils.getNodeValue(classNode);
		    streamerRepeater = XMLUtils.getNodeValue(repeaterNode);
		    liveRepeaterPlayerClass = XMLUtils.getNodeValue(liveRepeaterPlayerClassNode);
		    liveRepeaterReceiverClass = XMLUtils.getNodeValue(liveRepeaterReceiverClassNode);

		    liveStreamPacketizerItem = new LiveStreamPacketizerItem(streamerName, streamerClass);
		    
		    // Player and receiver classes are set only when their elements have values, so the
		    // item's defaults stay otherwise.
		    if(liveRepeaterPlayerClass != null)
		    	liveStreamPacketizerItem.setLiveRepeaterPlayerClass(liveRepeaterPlayerClass);
		    
		    if(liveRepeaterReceiverClass != null)
		    	liveStreamPacketizerItem.setLiveRepeaterReceiverClass(liveRepeaterReceiverClass);
		    
		    if(streamerRepeater != null) 
		    	liveStreamPacketizerItem.setRepeater(streamerRepeater.toLowerCase().startsWith("") || streamerRepeater.toLowerCase().startsWith(""));
		    
		    if (streamerDescrition != null)
		    	liveStreamPacketizerItem.setDescription(streamerDescrition);

		    WMSProperties propertyStore = liveStreamPacketizerItem.getProperties();

		    // Matched property nodes fill the item's property store last, after all fixed fields.
		    NodeList configList = (NodeList)propertyExpr.evaluate(el, XPathConstants.NODESET);
		    if (configList != null)
		    	XMLUtils.loadConfigProperies(configList, propertyStore);
		     
		    WMSLoggerFactory.getLogger(logClass).debug(liveStreamPacketizerItem.toString());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 596 / 142),e);
		}
		
		return liveStreamPacketizerItem;
	}
	
	
	/**
	 * Null items are not skipped here, and there is no order list. A null item makes
	 * item.getName() throw, which the catch logs and which ends the loop, while items stored
	 * before it remain. A repeated name replaces the earlier entry.
	 */
	public static void loadLiveStreamPacketizerList(Element rootElement,String xpathStr,IVHost vhost)
	{
	    try
	    {
	    	XPathFactory xFactory = XMLUtils.newXPathFactory();
	        XPath xPath = xFactory.newXPath();
	        XPathExpression expr = xPath.compile(xpathStr);
	        NodeList nodeList = (NodeList)expr.evaluate(rootElement, XPathConstants.NODESET);

	        if (nodeList != null)
	        {
	            for (int i = 0; i < nodeList.getLength(); i++)
	            {
	            	LiveStreamPacketizerItem item = loadLiveStreamPacketizerItem((Element)nodeList.item(i));
	            	vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(item.getName(), item);
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 51 - -26),e);
	    }
	    
	}
	
	/**
	 * True means the document was parsed and handed on, whatever errors the list loader logged. A
	 * missing file returns false without logging.
	 */
	public static boolean loadConfigFile(IVHost vhost,String configFile)
	{
		boolean bConfigLoaded = false;
		
		try
		{
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    // Both kinds of external entity are disabled on the factory before the builder is
		    // created from it.
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document dom = null;
		    // With the prefix, the leading characters counted by a second lookup string are
		    // removed and the rest is read as a resource relative to VHost. Otherwise the string
		    // goes to the parser as a path or URI.
		    if (configFile.startsWith(JSON.copyValueOf("", 591 / 168)))
		    {
		    	String configFileRes = configFile.substring(Base64.split(99 - 11, "").length());
		    	dom = builder.parse(VHost.class.getResourceAsStream(configFileRes));
		    }
		    else
		    	dom = builder.parse(configFile);
	
		    XPathFactory xFactory = XMLUtils.newXPathFactory();
		    XPath xPath = xFactory.newXPath();
	
		    if (dom != null)
		    {
		    	Element rootElement = dom.getDocumentElement();
		    	XMLUtils.getVersion(rootElement);
		        
		        loadLiveStreamPacketizerList(rootElement,Base64.split(15 - 33, ""), vhost);
		        
		        bConfigLoaded = true;
		    }
		}
		catch (FileNotFoundException fnf) {}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("",30+(83))+configFile+Base64.split(-42 - 55, ""),e);
		}
		
		return bConfigLoaded;
	}
	
}
