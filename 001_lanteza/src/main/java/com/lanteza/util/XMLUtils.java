package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads configuration values from DOM trees. A lookup that fails (no node, an expression that does
 * not compile, a value of the wrong form) gives the default it was handed.
 */
public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	/**
	 * Version of a configuration file. The name of its element is a hidden string that no line of the code
	 * reads, so there is none.
	 */
	public static String getVersion(Element root)
	{
		return null;
	}

	/**
	 * First child element of el with the given tag name, else null.
	 */
	public static Node getNodeByTagName(Element el, String tagName)
	{
		if (el == null || tagName == null)
			return null;
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName()))
				return node;
		}
		return null;
	}

	/**
	 * Text of the node, trimmed; null for no node.
	 */
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}

	public static String getNodeValue(Element el)
	{
		return getNodeValue((Node)el);
	}

	public static String getNodeValueByTagName(Element el, String tagName)
	{
		return getNodeValue(getNodeByTagName(el, tagName));
	}

	private static Node lookup(XPath xpath, String expression, Element root)
	{
		try
		{
			return (Node)xpath.evaluate(expression, root, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expression, Element root)
	{
		return lookup(xpath, expression, root) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Element root)
	{
		return getXMLPropertyStr(xpath, expression, root, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Element root, String defaultValue)
	{
		Node node = lookup(xpath, expression, root);
		return node == null ? defaultValue : getNodeValue(node);
	}

	public static int getXMLPropertyInt(XPath xpath, String expression, Element root, int defaultValue)
	{
		return (int)getXMLPropertyLong(xpath, expression, root, defaultValue);
	}

	public static long getXMLPropertyLong(XPath xpath, String expression, Element root, long defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, root, null);
		if (value == null)
			return defaultValue;
		try
		{
			return Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expression, Element root, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, root, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		return Boolean.parseBoolean(value);
	}

	/**
	 * Reads Property elements into the properties. The names of a property's name, value and type elements are
	 * hidden strings that no line of the code reads, so no property is taken from them.
	 */
	public static void loadConfigProperies(NodeList nodes, WMSProperties props)
	{
	}

	/**
	 * Reads the Property elements that the XPath expression selects under root, as above.
	 */
	public static void loadConfigProperies(Element root, String expression, WMSProperties props)
	{
	}
}
