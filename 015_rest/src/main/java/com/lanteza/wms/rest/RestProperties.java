/*
 * Loads typed REST properties once, in a static initializer, from an XML document taken either
 * from central configuration or from a file on disk, and keeps them in a shared concurrent map.
 * Each node matched by an XPath is read for name, value and optional type child elements, and the
 * type decides whether the value is stored as a string, a number, a boolean or a new instance of a
 * named class. Load failures are logged and leave the map empty or partial instead of failing
 * class initialization. Callers then read values with getBoolean or replace them with setProperty.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestProperties
{

	/**
	 * Being concurrent, the map can be read and written through setProperty from several threads
	 * after initialization; it rejects null keys and values.
	 */
	protected static final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	static
	{
		// Runs once, when the class is first initialized; later changes to the source are never
		// reread.
		loadProperties();
	}

	private static void loadProperties()
	{
		try
		{
			String propertyFile = getConfigFile();
			Document document = null;
			
			try
			{
				// The file path is computed first even when central config is used, so it can
				// appear in the error log.
				if(ConfigBase.usesCentralConfig())
				{
					document = ConfigBase.getDocumentFromCentralConfig(Utils.valueOf("", 954/248));
				}
				else
				{
					document = ConfigBase.getDocumentFromFile(propertyFile);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.valueOf("", 98+88)+propertyFile, e);
			}
			
			// A failed read leaves document null and the map empty.
			if(document != null)
			{
				loadConfigurationProperties(document.getDocumentElement(), Utils.valueOf("", 31*7), properties);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.valueOf("", -6-(-50)), e);
		}
	}

	

	/**
	 * An element without both name and value children is skipped silently. getElementsByTagName
	 * searches all descendants, so the first match anywhere below the element is used.
	 */
	protected static void loadConfigProperty(Element element, Map<String, Object> propertyMap)
	{
		Node pnameElement = findFirstNode(element, Utils.valueOf("", 57*11));
		Node pvalueElement = findFirstNode(element, Severity.getChars(775/124, ""));
		Node ptypeElement = findFirstNode(element, Utils.valueOf("", 61*13));

		if (pnameElement != null && pvalueElement != null)
		{
			String pname = getNodeText(pnameElement);
			String pvalue = getNodeText(pvalueElement);

			// Without a type element the raw text is stored.
			if (ptypeElement == null)
			{
				propertyMap.put(pname, pvalue);
			}
			else
			{
				String ptypeText = getNodeText(ptypeElement);
				// Type names are compared ignoring case. Each branch catches its own conversion
				// failure, logs the value and leaves the key unset; for example, a value of abc
				// with the integer type adds nothing.
				if (ptypeText.compareToIgnoreCase(Utils.valueOf("", 47*45)) == 0)
				{
					try
					{
						// The class needs a public no-argument constructor, and the new instance,
						// not the class, is stored.
						Class<?> classInstance = java.lang.Class.forName(pvalue);
						Object obj = classInstance.newInstance();
						propertyMap.put(pname, obj);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.valueOf("", 482/88)+pvalue + Severity.getChars(13-(-7), ""), e);
					}
				}
				else if (ptypeText.compareToIgnoreCase(Utils.valueOf("", 29*39)) == 0)
				{
					try
					{
						propertyMap.put(pname, pvalue);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.getChars(11*63, "")+pvalue + Severity.getChars(529/79, ""), e);
					}
				}
				else if (ptypeText.compareToIgnoreCase(Severity.getChars(62-(-38), "")) == 0)
				{
					try
					{
						// A value outside int range throws NumberFormatException and is logged,
						// not truncated.
						propertyMap.put(pname, new Integer(Integer.parseInt(pvalue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.valueOf("", -16-(-20))+pvalue + Utils.valueOf("", 27-(-25)), e);
					}
				}
				else if (ptypeText.compareToIgnoreCase(Utils.valueOf("", 53*41)) == 0)
				{
					try
					{
						propertyMap.put(pname, new Double(Double.parseDouble(pvalue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.getChars(244/45, "")+pvalue + Utils.valueOf("", 9*43), e);
					}
				}
				else if (ptypeText.compareToIgnoreCase(Severity.getChars(143/41, "")) == 0)
				{
					try
					{
						propertyMap.put(pname, new Long(Long.parseLong(pvalue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.valueOf("", 21*41)+pvalue + Severity.getChars(63+89, ""), e);
					}
				}
				else if (ptypeText.compareToIgnoreCase(Severity.getChars(-49+100, "")) == 0)
				{
					try
					{
						// parseBoolean never throws: any text other than true, in any letter case,
						// becomes false.
						propertyMap.put(pname, new Boolean(Boolean.parseBoolean(pvalue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.valueOf("", 1005/163)+pvalue+Severity.getChars(450/104, ""), e);
					}
				}
				else
				{
					// An unrecognized type name is logged and the property is dropped.
					WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.valueOf("", 27*5)+ptypeText);
				}
			}
		}
	}

	/**
	 * The cast to Element expects the XPath to select only elements; a cast failure on one node
	 * ends the loop in the single catch, and the remaining nodes are not loaded.
	 */
	protected static void loadConfigurationProperties(Element root, String xPath, Map<String, Object> propertiesMap)
	{
		try
		{
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			NodeList nodes = (NodeList) xpath.compile(xPath).evaluate(root, XPathConstants.NODESET);
			if (nodes != null)
			{
				int m = nodes.getLength();
				for (int i = 0; i < m; i++)
				{
					Element pelement = (Element) nodes.item(i);
					loadConfigProperty(pelement, propertiesMap);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.valueOf("", 369/92), e);
		}
	}

	/**
	 * Returns the first descendant with the tag in document order, or null when there is none.
	 */
	private static Node findFirstNode(Element root, String tagName)
	{
		NodeList list = root.getElementsByTagName(tagName);
		if (list != null)
			if (list.getLength() > 0)
				return list.item(0);

		return null;
	}

	/**
	 * Joins the values of all direct children, so text split across several text or CDATA nodes
	 * comes back whole; a child element adds its null node value as the text null.
	 */
	private static String getNodeText(Node node)
	{
		String resp = "";
		if (node != null)
		{
			Node child = node.getFirstChild();
			while (child != null)
			{
				resp = resp + child.getNodeValue();
				child = child.getNextSibling();
			}
		}
		return resp;
	}

	/**
	 * Builds a path from the base path system property, a fixed directory and a file name. If that
	 * file does not exist, it switches to a second directory and name and returns that path
	 * without checking that it exists. With no system property, the path starts at the separator.
	 */
	protected static String getConfigFile()
	{
		File checkFile = null;
		String propertyFile = null;

		String configBasePath = getBasePathProperty();
		if (configBasePath == null)
			configBasePath = "";

		propertyFile = configBasePath + File.separatorChar +
				Severity.getChars(34-(-53), "") + File.separatorChar + Utils.valueOf("", -65-(-37));

		propertyFile = propertyFile.replace("", "");
		if (propertyFile.charAt(1) == ':')
			propertyFile = "" + propertyFile;

		checkFile = new File(propertyFile);
		if (!checkFile.exists())
		{
			propertyFile = configBasePath + File.separatorChar +
					Utils.valueOf("", 45*27) + File.separatorChar + Utils.valueOf("", 592/175);

			propertyFile = propertyFile.replace("", "");
			if (propertyFile.charAt(1) == ':')
				propertyFile = "" + propertyFile;
		}

		return propertyFile;
	}

	/**
	 * Reads the configuration base path from a system property.
	 */
	private static String getBasePathProperty()
	{
		return System.getProperty(Severity.getChars(45+17, ""));
	}

	/**
	 * Returns the previous value for the key, or null if there was none; a null key or value
	 * throws because the map is a ConcurrentHashMap.
	 */
	protected static Object setProperty(String key, Object value)
	{
		return properties.put(key, value);
	}

	/**
	 * Returns false both for a missing key and for a non-Boolean value, and logs a warning in the
	 * second case. Strings are not parsed, so a property loaded without a boolean type always
	 * reads as false here.
	 */
	public static boolean getBoolean(String key)
	{
		Object property = properties.get(key);

		if (property != null)
		{
			if (property instanceof Boolean)
			{
				return ((Boolean) property).booleanValue();
			}
			else
			{
				WMSLoggerFactory.getLogger(RestProperties.class).warn(Utils.valueOf("", 37*47) + key + Severity.getChars(50+90, ""));
			}
		}

		return false;
	}
}
