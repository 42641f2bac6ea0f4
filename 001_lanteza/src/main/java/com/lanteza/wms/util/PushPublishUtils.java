/*
 * Loads push-publish profiles from an XML configuration into a virtual host's PushPublishContext,
 * and offers case-insensitive lookup and removal on string maps. loadConfigFile reads the document
 * from the classpath or from a path, selects account nodes by XPath, and reads each account's
 * name, auth and URI values. For each account it builds one map: options flattened under a
 * credentials prefix, then auth-specific properties flattened, then fixed URI and credentials
 * entries. The map is stored under the lowercased account name. The map helpers resolve the stored
 * key by a linear case-insensitive scan before reading or removing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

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

public final class PushPublishUtils
{
	/**
	 * Every log call in this class goes through this one logger class.
	 */
	private static final Class<PushPublishUtils> loggerClass = PushPublishUtils.class;
	public static final String CLASSNAME = "";
	
	public static String removeMapString(HashMap<String, String> muxcfg, String key)
	{
		return findMapString(muxcfg,key,true);
	}
	
	public static String getMapString(HashMap<String, String> muxcfg, String key)
	{
		return findMapString(muxcfg,key,false);
	}
	
	/**
	 * Resolves the key exactly as stored via GetMapStringKey, then removes or reads it. For
	 * example, with a map holding "Host"->"x", the key "host" returns "x". The result is null when
	 * no key matches, when the key is null or empty, or when the matched value itself is null. A
	 * null map throws NullPointerException.
	 */
	public static String findMapString(HashMap<String, String> muxcfg, String key, boolean bRemove)
	{
		String setKey = GetMapStringKey(muxcfg.keySet(), key);
		if (setKey != null)
		{
			if (bRemove)
				return muxcfg.remove(setKey);
			else
				return muxcfg.get(setKey);
		}
		return null;
	}
	
	/**
	 * Returns the first stored key equal to the requested one ignoring case, or null for a null or
	 * empty key or no match. HashMap iteration order is unspecified, so if keys differing only in
	 * case coexist (e.g. "A" and "a"), which one is returned is not fixed.
	 */
	public static String GetMapStringKey(Set<String> keyset, String key)
	{
		String retVal = null;
		if (key != null && key.length() != 0)
		{
			for (String keyitem : keyset)
			{
				if (keyitem.equalsIgnoreCase(key))
				{
					retVal = keyitem;
					break;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Recursively flattens element children into a map keyed by the concatenated tag path. An
	 * element with more than one child node, which includes whitespace text nodes, is recursed
	 * into with its tag appended to the prefix; otherwise its trimmed text is stored. For example,
	 * <c><d>2</d><e>3</e></c> under prefix "" yields "cd"->"2" and "ce"->"3". <c><d>2</d></c>,
	 * which has a single child node, is treated as a leaf and yields "c"->"2". Later duplicate
	 * keys overwrite earlier ones.
	 */
	private static HashMap<String, String> flattenNodeValues(Node node, String key)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		
	    // Get the list of child nodes
	    NodeList nodes = node.getChildNodes();
	    
	    int nodesLength = nodes.getLength();
	    for(int i = 0; i < nodesLength; i++)
	    {
	    	Node childNode = nodes.item(i);
	    	if (childNode.getNodeType() == Node.ELEMENT_NODE)
	    	{
	    		Element childElement = (Element)childNode;
	
	    		String tagName = childElement.getNodeName();
	
	    		int childElementChildNodesLength = childElement.getChildNodes().getLength();
	    		if (childElementChildNodesLength > 1)
	    		{
	    			HashMap<String, String> mchildMap = flattenNodeValues(childNode,key+tagName+"");
	    			map.putAll(mchildMap); 
	    		}
	    		else
	    		{
	    			String nodeVal = childElement.getTextContent();
	      	map.put(key+tagName, nodeVal.trim());
	    		}
	    	}
	    }
	    
	    return map;
	}	
	
	/**
	 * Same walk as flattenNodeValues, but first-level leaf keys are lowercased with
	 * Locale.ENGLISH, their values are not trimmed, and leaves whose lowercased tag matches a
	 * pattern constant are left out. Nested elements are delegated to flattenNodeValues, so keys
	 * and values below the first level keep their case, are trimmed and are not filtered.
	 */
	private static HashMap<String, String> flattenLowerCaseNodeValues(Node node, String key)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		
	    // Get the list of child nodes
	    NodeList nodes = node.getChildNodes();
	    
	    int nodesLength = nodes.getLength();
	    for(int i = 0; i < nodesLength; i++)
	    {
	    	Node childNode = nodes.item(i);
	    	if (childNode.getNodeType() == Node.ELEMENT_NODE)
	    	{
	    		Element childElement = (Element)childNode;
	
	    		String tagName = childElement.getNodeName();
	
	    		int childElementChildNodesLength = childElement.getChildNodes().getLength();
	    		if (childElementChildNodesLength > 1)
	    		{
	    			HashMap<String, String> mchildMap = flattenNodeValues(childNode,key+tagName+"");
	    			map.putAll(mchildMap); 
	    		}
	    		else
	    		{
	    			String nodeVal = childElement.getTextContent();
	      	if (!tagName.toLowerCase().matches(Base64.split(969 / 173, ""))) 
	      		map.put((key+tagName).toLowerCase(Locale.ENGLISH), nodeVal);
	    		}
	    	}
	    }
	    
	    return map;
	}	
	
	/**
	 * Returns true only when the document parsed and the account loop finished without an
	 * exception. Accounts skipped for a missing name, auth or URI are logged but still leave the
	 * result true. A missing file returns false silently, and other failures are logged and return
	 * false.
	 */
	static public boolean loadConfigFile(IVHost vhost, String configFilePath)
	{
		boolean retval = false;
		
		try
		{
			PushPublishContext ppctx = vhost.getPushPublishContext();

	    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	    // Do not resolve external entities or DTDs
	    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	    Document xmlDocument = null;
	    InputStream fileStream = null;

			// Paths starting with the prefix constant are loaded as classpath resources. The
			// resource name is the remainder after cutting off as many characters as a second
			// constant string holds. If the resource is absent, the stream is null and parse
			// throws, which the outer catch logs.
			if (configFilePath.startsWith(Base64.split(1009 / 237, "")))
			{
				fileStream = VHost.class.getResourceAsStream(configFilePath.substring(Base64.split(16 + 64, "").length()));
			  xmlDocument = documentBuilder.parse(fileStream);
			}
			else
			{
			  // DocumentBuilder.parse(String) treats the argument as a URI; a missing file
			  // surfaces as FileNotFoundException and takes the silent false path.
			  xmlDocument = documentBuilder.parse(configFilePath);
			}

      // Using factory get an instance of XPath
	    XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	    XPath xPath = xPathFactory.newXPath();

    	String outputXPathSt = Base64.split(-6 - 59, "");

	    if (xmlDocument!=null)
	    {
	    	Element xmlRoot = xmlDocument.getDocumentElement();
	    	
	      // Errors in XPath compilation or profile building are logged here and leave retval
	      // false; the outer catch only sees parse-stage errors.
	      try
	      {
		      XPathExpression socialPublishXPath = xPath.compile(outputXPathSt);

		      NodeList socialAccountNodes = (NodeList)socialPublishXPath.evaluate(xmlRoot, XPathConstants.NODESET);
		      if (socialAccountNodes!=null)
		      {
		      
		      	for (int ix = 0; ix < socialAccountNodes.getLength(); ix++)
		      	{
		      		Node outputNode = socialAccountNodes.item(ix);
		      		if (outputNode!=null)
		      		{
			      		Element serverElem=(Element)outputNode;
			
			    			String accountName = XMLUtils.getNodeValueByTagName(serverElem, JSON.copyValueOf("", 96 - 78));
			    			if (accountName == null)
			    			{
			    				WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", -23 - -63));
			    			}
			    			else
			    			{
			    				// Profiles are keyed by the lowercased name, so account names in
			    				// the file that differ only in case map to the same key.
			    				accountName = accountName.toLowerCase(Locale.ENGLISH);
			    				
			    				String authValue = XMLUtils.getNodeValueByTagName(serverElem, JSON.copyValueOf("", 284 / 59));
			    				if (authValue == null)
			    				{
			    					WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(-49 - 43, "") + accountName);
			    				}
			    				else
			    				{
			    					// creds starts as a constant default. If an options element
			    					// exists but lacks the credentials child, creds becomes null,
			    					// no options are merged, and null is stored as the credentials
			    					// entry later.
			    					String creds = Base64.split(550 / 176, "");
			    					HashMap<String, String> hashMap = new HashMap<String, String>();
		    		        Element optionsElement = (Element)XMLUtils.getNodeByTagName(serverElem, JSON.copyValueOf("", 48 - 35));
		    		        if (optionsElement!=null)
			    					{
		    		        	creds = XMLUtils.getNodeValueByTagName(optionsElement, Base64.split(1150 / 188, ""));
		    		        	if (creds != null)
		    		        		hashMap.putAll(flattenLowerCaseNodeValues(optionsElement,creds+""));
		    		        }
		    		        
			    					String uriValue = XMLUtils.getNodeValueByTagName(serverElem, Base64.split(31 * 49, ""));
			    					if (uriValue == null)
			    					{
			    						WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(27 * 31, "") + accountName);
			    					}
			    					else
			    					{
			    						uriValue = uriValue.trim();
						        Element propNodes = null;
					    		  // The auth-specific element's tag is the auth value plus a
					    		  // suffix constant. If no such element exists, the account is not
					    		  // registered at all and nothing is logged.
					    		  propNodes = (Element)XMLUtils.getNodeByTagName(serverElem, authValue+JSON.copyValueOf("", 21 * 55));
					    		  if (propNodes!=null)
					    		  {
						          // The order of merges matters: auth properties overwrite
						          // same-named option keys, and the fixed URI and credentials
						          // entries put afterwards overwrite any flattened key with the
						          // same name.
						          hashMap.putAll(flattenNodeValues(propNodes,""));
						          hashMap.put(Base64.split(104 + 2, ""), uriValue);
						          hashMap.put(JSON.copyValueOf("", 49 * 21), creds);
						          ppctx.putProfileData(accountName, hashMap);
					    		  }
					    		}
			    			}
		      		}
		      	}
		      }
		      }

		      retval = true;
	      }
	      catch (Exception e)
	      {
	      	WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 5 * 41) + e.toString(), e);
	      }      
	    }
		}
	  catch (FileNotFoundException e)
    {
      // file not found, return false
    }
    catch (Exception e)
    {
    	WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(1489 / 225, "") + configFilePath + JSON.copyValueOf("", 55 * 57) + e.toString(), e);
    }
		
		return retval;
	}
}
