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
	 * Version of a configuration file: the value of the root's Version child, if any.
	 */
	public static String getVersion(Element root)
	{
		return getNodeValueByTagName(root, "Version");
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
	 * Reads Property elements (Name, Value and an optional Type: Boolean, Integer, Long, Double,
	 * else String) into the properties.
	 */
	public static void loadConfigProperies(NodeList nodes, WMSProperties props)
	{
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element el = (Element)node;
			String name = getNodeValueByTagName(el, "Name");
			if (name == null || name.length() == 0)
				continue;
			String value = getNodeValueByTagName(el, "Value");
			String type = getNodeValueByTagName(el, "Type");
			props.setProperty(name, typedValue(value == null ? "" : value, type));
		}
	}

	/**
	 * Reads the Property elements that the XPath expression selects under root.
	 */
	public static void loadConfigProperies(Element root, String expression, WMSProperties props)
	{
		try
		{
			NodeList nodes = (NodeList)newXPathFactory().newXPath().evaluate(expression, root, XPathConstants.NODESET);
			if (nodes != null)
				loadConfigProperies(nodes, props);
		}
		catch (Exception e)
		{
		}
	}

	private static Object typedValue(String value, String type)
	{
		try
		{
			if ("Boolean".equalsIgnoreCase(type))
				return Boolean.valueOf(value);
			if ("Integer".equalsIgnoreCase(type))
				return Integer.valueOf(value);
			if ("Long".equalsIgnoreCase(type))
				return Long.valueOf(value);
			if ("Double".equalsIgnoreCase(type))
				return Double.valueOf(value);
		}
		catch (NumberFormatException e)
		{
		}
		return value;
	}
}
