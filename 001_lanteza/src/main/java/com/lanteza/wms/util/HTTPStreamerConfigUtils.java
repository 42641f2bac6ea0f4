/*
 * Builds HTTPStreamerItem definitions from an XML file and registers them on a virtual host.
 * loadConfigFile parses the file, from the classpath when its name has a certain prefix and
 * otherwise as a path or URI. It then passes the root element and a fixed XPath to
 * loadHTTPStreamerList. That method turns each matched element into an item with
 * loadHTTStreamerItem, stores it in the host's definition map under its name and appends the name
 * to the host's order list. Failures are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerConfigUtils {
	
	/**
	 * Returns null when the name or class element is missing, or when an error occurs before the
	 * item is built. An error after construction returns the partly filled item, because the catch
	 * falls through to the same return.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element streamerElement) {
		
		HTTPStreamerItem httpStreamerItem = null;
		
		try
		{
		    Element el = streamerElement;

		    Node nameNode = XMLUtils.getNodeByTagName(el, Base64.split(29 - 26, ""));
		    Node descriptionNode = XMLUtils.getNodeByTagName(el, JSON.copyValueOf("", 18 - -29));
		    Node classNode = XMLUtils.getNodeByTagName(el, Base64.split(76 + 75, ""));
		    Node appContextClassNode = XMLUtils.getNodeByTagName(el, Base64.split(15 - 17, ""));
		    Node idleFrequencyNode = XMLUtils.getNodeByTagName(el, JSON.copyValueOf("", 4 - 6));
		    Node requestFilterNode = XMLUtils.getNodeByTagName(el, Base64.split(48 - 34, ""));
		    Node liveStreamPacketizerNode = XMLUtils.getNodeByTagName(el, Base64.split(27 * 53, ""));
		    Node liveStreamRepeaterNode = XMLUtils.getNodeByTagName(el, JSON.copyValueOf("", 47 * 3));

		    XPathFactory xFactory = XMLUtils.newXPathFactory();
		    XPath xPath = xFactory.newXPath();
		    //load properties
		    XPathExpression propertyExpr = xPath.compile(JSON.copyValueOf("", 627 / 182));

		    String streamerName = null;
		    String streamerDescrition = null;
		    String streamerClass = null;
		    String appContextClass = null;
		    String requestFilter = null;
		    String liveStreamPacketizer = null;
		    String liveStreamRepeater = null;
		    String idleFrequency = null;

		    // Name and class are the only required elements, since they are the constructor
		    // arguments below.
		    if (nameNode == null || classNode == null)
		    {
		    	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.copyValueOf("", 313 / 85));
		    	return httpStreamerItem;
		    }

		    streamerName = XMLUtils.getNodeValue(nameNode);
		    streamerDescrition = XMLUtils.getNodeValue(descriptionNode);
		    streamerClass = XMLUtils.getNodeValue(classNode);
		    appContextClass = XMLUtils.getNodeValue(appContextClassNode);
		    requestFilter = XMLUtils.getNodeValue(requestFilterNode);
		    liveStreamPacketizer = XMLUtils.getNodeValue(liveStreamPacketizerNode);
		    liveStreamRepeater = XMLUtils.getNodeValue(liveStreamRepeaterNode);
		    idleFrequency = XMLUtils.getNodeValue(idleFrequencyNode);

		    httpStreamerItem = new HTTPStreamerItem(streamerName, streamerClass);
		    
		    // Optional values are applied only when present, so absent elements leave the item's
		    // own defaults in place.
		    if (appContextClass != null)
		    	httpStreamerItem.setApplicationContextClass(appContextClass);
		    
		    if (streamerDescrition != null)
		    	httpStreamerItem.setDescription(streamerDescrition);
		    
		    if (requestFilter != null)
		    	httpStreamerItem.setRequestFilter(requestFilter);
		    
		    if (liveStreamPacketizer != null)
		    	httpStreamerItem.setLiveStreamPacketizer(liveStreamPacketizer);
		    
		    if (liveStreamRepeater != null)
		    	httpStreamerItem.setLiveStreamRepeater(liveStreamRepeater);
		    
		    if (idleFrequency != null)
		    {
		    	// A value that does not parse or is not positive is ignored: "250" sets 250, while
		    	// "0" or "abc" leaves the default.
		    	int idleFrequencyTime = -1;
		    	try
		    	{
		    		idleFrequencyTime = Integer.parseInt(idleFrequency);
		    	}
		    	catch (Exception e)
		    	{}

		    	if (idleFrequencyTime > 0)
		    		httpStreamerItem.setIdleFrequency(idleFrequencyTime);
		    }

		    WMSProperties propertyStore = httpStreamerItem.getProperties();

		    // Property nodes matched by the compiled expression are copied into the item's
		    // property store after all fixed fields are set.
		    NodeList configList = (NodeList)propertyExpr.evaluate(el, XPathConstants.NODESET);
		    if (configList != null)
		    	XMLUtils.loadConfigProperies(configList, propertyStore);
		     
		    WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.split(-23, ""),e);
		}
		
		return httpStreamerItem;
	}
	
	
	/**
	 * Items that come back null are skipped. A repeated name replaces the earlier map entry but is
	 * appended to the order list again, so the list can hold that name twice. An exception on any
	 * node, such as a non-element match failing the cast, ends the loop, and items added before it
	 * stay registered.
	 */
	public static void loadHTTPStreamerList(Element rootElement,String xpathStr,IVHost vhost)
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
	            	HTTPStreamerItem item = loadHTTStreamerItem((Element)nodeList.item(i));
	            	if (item == null)
	            		continue;
	            	vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
	            	vhost.getHTTPStreamerList().getOrder().add(item.getName());
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.split(27 + 47, ""),e);
	    }
	    
	}
	
	/**
	 * Returns true once the document is parsed and handed to the list loader, even if that loader
	 * logged errors. A missing file returns false without logging.
	 */
	public static boolean loadConfigFile(IVHost vhost,String configFile)
	{
		boolean bConfigLoaded = false;
		
		try
		{
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    // External general and parameter entities are turned off on the factory before the
		    // builder is made, so the builder parses without fetching them.
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document dom = null;
		    if (configFile.startsWith(JSON.copyValueOf("", 84 - 14)))
		    {
		    	// The number of leading characters removed equals the length of a second lookup
		    	// string, and the rest is loaded as a resource relative to VHost. A missing
		    	// resource gives a null stream, which the parser rejects and the general catch
		    	// logs.
		    	String configFileRes = configFile.substring(Base64.split(-45+(55), "").length());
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
		        
		        loadHTTPStreamerList(rootElement,JSON.copyValueOf("", 37 * 13), vhost);
		        
		        bConfigLoaded = true;
		    }
		}
		catch (FileNotFoundException fnf) {}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.split(46-(-35), "")+configFile+JSON.copyValueOf("", -26 - 47),e);
		}
		
		return bConfigLoaded;
	}
	
	
	
	
}
