/*
 * Reads an XML virtual-host configuration file and merges its entries into the map held by a
 * VHostList. The file is parsed into a DOM with external entities turned off, and an XPath query
 * selects the host elements. For each host it reads a name, a config directory and an optional
 * connection limit. Hosts without a name or directory are logged and skipped. An existing map
 * entry is reused, or a new one is created, and the list is then told of the create or update. Any
 * exception ends the load with an error log, and entries already processed stay applied.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	/**
	 * The VHostList map is changed in place. Only the get-or-create step runs under the map's
	 * monitor; the setters and notifications run outside it.
	 */
	public static void loadConfigFile(VHostList vhostList, String vhostConfigFile)
	{
		// Log which file is being read.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", 1064 / 203) + vhostConfigFile);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the config file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(vhostConfigFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
			VHostItem vhostEntryChanged;

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				XMLUtils.getVersion(rootNode);

				XPathExpression query = xpath.compile(Base64.split(-42 - 61, ""));
				// NODESET asks XPath for a node list, so the cast holds; the later cast to Element
				// expects the query to select elements only.
				NodeList vhostNodes = (NodeList) query.evaluate(rootNode, XPathConstants.NODESET);

				if (vhostNodes != null)
				{
					for (int i = 0; i < vhostNodes.getLength(); i++)
					{
						Element vHostNode = (Element) vhostNodes.item(i);

						Node vHostNameNode = XMLUtils.getNodeByTagName(vHostNode, Base64.split(43 + 104, ""));
						Node vHostConfigDirNode = XMLUtils.getNodeByTagName(vHostNode, Base64.split(943 / 199, ""));
						Node connectionLimitNode = XMLUtils.getNodeByTagName(vHostNode, Base64.split(72 + 106, ""));

						// Name and config directory are required. A host lacking either is logged
						// and skipped without touching the map, while the connection limit may be
						// absent.
						if (vHostNameNode == null || vHostConfigDirNode == null)
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.split(9 * 7, "") + vhostConfigFile + Base64.split(34 + 27, ""));
							continue;
						}

						String vHostName = XMLUtils.getNodeValue(vHostNameNode);
						String configDir = XMLUtils.getNodeValue(vHostConfigDirNode);
						String connectionLimitStr = null;

						if (connectionLimitNode != null)
						{
							connectionLimitStr = XMLUtils.getNodeValue(connectionLimitNode);
						}

						boolean isNew = false;
						// Lookup and insert share one lock so two loaders on the same map cannot
						// both create an item for one name; isNew records which happened for the
						// later notification.
						synchronized (vhostMap)
						{
							vhostEntryChanged = vhostMap.get(vHostName);
							if (vhostEntryChanged == null)
							{
								vhostEntryChanged = new VHostItem();
								vhostMap.put(vHostName, vhostEntryChanged);
								isNew = true;
							}
						}

						if (vhostEntryChanged != null)
						{
							// Reused and new items alike get reset before the setters run, so
							// values applied here come only from this host element.
							vhostEntryChanged.reset();
							vhostEntryChanged.setVisited(true);
							vhostEntryChanged.setName(vHostName);
							if (connectionLimitStr != null)
								vhostEntryChanged.setConnectionLimit(Integer.parseInt(connectionLimitStr));

							// Environment variables in the directory text are expanded before it
							// is stored.
							vhostEntryChanged.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));

							// Notification follows the setters so listeners see the item's new
							// name, limit and directory.
							if (isNew == true)
								vhostList.notifyVHostItemCreate(vhostEntryChanged);
							else
								vhostList.notifyVHostItemUpdate(vhostEntryChanged);
						}

						WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostEntryChanged.toString());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.split(5 * 23, "") + vhostConfigFile + "", e);
		}
	}
}
