/*
 * Parses an XML file and turns each node matched by one XPath into a PerformanceTest, which is
 * stored in the caller's list under its key. A second XPath, evaluated relative to each matched
 * node, selects the property nodes that fill that test's WMSProperties. Both XPath strings come
 * from constants and are compiled once before the loop. Nothing is thrown or returned; failures go
 * to the log, so a failure part way through leaves the tests stored so far in the list.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils
{
  /**
   * Any exception from parsing, compiling or evaluating ends the whole load. It is logged together
   * with the file, and the list keeps whatever entries were put before the failure.
   */
  static public void loadConfigFile(PerformanceTestList list, File xmlFile)
  {
    try
    {
	    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	    // Do not resolve external entities or DTDs
	    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	    Document xmlDocument = null;
	    
	    xmlDocument = documentBuilder.parse(xmlFile);
	
	    // Using factory get an instance of XPath
	    XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	    XPath xPath = xPathFactory.newXPath();
	    
	    String monitorXPathSt = JSON.copyValueOf("", 349 / 79);
	    String monitorPropXPathSt = Base64.split(41 - 40, "");
	
	    if (xmlDocument!=null)
	    {
	    	Element xmlRoot = xmlDocument.getDocumentElement();
	      XMLUtils.getVersion(xmlRoot);
	
	      // Both expressions are compiled once here and reused for every monitor node rather than
	      // recompiled per node.
	      XPathExpression monitorXPath = xPath.compile(monitorXPathSt);
	      XPathExpression monitorPropXPath = xPath.compile(monitorPropXPathSt);
	      
	      NodeList monitors = (NodeList)monitorXPath.evaluate(xmlRoot, XPathConstants.NODESET);
	      if (monitors != null)
	      {
		    	for (int j = 0; j < monitors.getLength(); j++)
		    	{
		    		Node mNode = monitors.item(j);
		    		
		    		// The cast assumes every selected node is an element; any other node type
		    		// throws ClassCastException, which the outer catch logs, ending the load.
		    		Element mElem=(Element)mNode;
		
		        Node keyName = XMLUtils.getNodeByTagName(mElem, JSON.copyValueOf("", 15 * 9));
		        Node classNode = XMLUtils.getNodeByTagName(mElem, Base64.split(1062 / 174, ""));
		
		        // A monitor lacking either child is skipped with no log entry.
		        if (keyName!=null && classNode!=null)
		        {
		          String keyNameSt = XMLUtils.getNodeValue(keyName);
		          String classNameSt = XMLUtils.getNodeValue(classNode);
		
		          PerformanceTest pTest = new PerformanceTest(keyNameSt, classNameSt);
		
		          WMSProperties props = pTest.getProperties();
		
		          // Evaluated against the monitor node rather than the root, so a relative
		          // expression only picks up that monitor's own properties.
		          NodeList propNodes = (NodeList)monitorPropXPath.evaluate(mNode, XPathConstants.NODESET);
		          if (propNodes!=null)
		          {
		            XMLUtils.loadConfigProperies(propNodes, props);
		          }
		          
		          list.put(keyNameSt, pTest);
		        }
		      }
	      }
	      else
	      {
        	// This branch runs only when the XPath evaluation returns null; the message names both
        	// the file and the XPath string that matched nothing.
        	WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.split(19 * 63, "") + xmlFile + JSON.copyValueOf("", -4 - -64) + monitorXPathSt + Base64.split(104 - 21, ""));
	      }
			}
    }
    catch (Exception e)
    {
    	WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.copyValueOf("", 377 / 117) + xmlFile + "", e);
    }
    
  }
 
}
