/*
 * Reads a media cache XML configuration file into a MediaCacheConfig: the top-level cache
 * settings, then the list of cache sources, then the list of cache stores. loadConfigFile parses
 * the file and passes the same root element to loadConfigMediaCache, loadConfigMediaCacheSources
 * and loadConfigMediaCacheStores, in that order. Each item parser starts from a freshly
 * constructed item and passes its current getter values as defaults, so an element missing from
 * the file keeps the item's built-in value. Every stage catches and logs its own exceptions
 * instead of throwing, so a broken entry leaves a partly filled configuration rather than stopping
 * the load.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCacheUtils
{
	/**
	 * Reads one XPath value as an int byte size, scaling it by a multiplier picked from a trailing
	 * unit marker. An empty result, or any parse failure, returns defaultStrValue unchanged.
	 */
	private static int getXMLPropertySizeInt(XPath xPath, String xPathEntryName, Element element, int defaultStrValue)
	{
		// retValue is replaced only after parsing succeeds, so an exception anywhere below still
		// returns the default.
		int retValue = defaultStrValue;
		try
		{
			String strValue = xPath.evaluate(xPathEntryName, element);
			// An element that is absent evaluates to an empty string, which keeps the default.
			if (strValue.length() > 0)
			{
				int sizeFactor = 1;
				strValue = strValue.trim();
				String testStrValue = strValue.toLowerCase();
				
				// This first check removes one trailing character and recomputes the lowercase
				// copy, so the unit checks below test the shortened text.
				if (testStrValue.endsWith(""))
				{
					strValue = strValue.substring(0, strValue.length()-1).trim();
					testStrValue = strValue.toLowerCase();
				}
				// Each branch sets the multiplier and cuts the one-character marker off before
				// parsing; for example, the 1048576 branch with a remaining "4" yields 4194304.
				if (testStrValue.endsWith(""))
				{
					sizeFactor = 1024;
					strValue = strValue.substring(0, strValue.length()-1).trim();
				}
				else if (testStrValue.endsWith(""))
				{
					sizeFactor = 1048576;
					strValue = strValue.substring(0, strValue.length()-1).trim();
				}
				else if (testStrValue.endsWith(""))
				{
					sizeFactor = 1073741824;
					strValue = strValue.substring(0, strValue.length()-1).trim();
				}
				else if (testStrValue.endsWith(""))
				{
					sizeFactor = 0;
					strValue = strValue.substring(0, strValue.length()-1).trim();
				}
				
				// The product is computed in int arithmetic, so the scaled size has to fit in an
				// int.
				retValue = Integer.parseInt(strValue)*sizeFactor;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.split(1425 / 57, ""), e);
		}
		
		return retValue;
	}
	
	/**
	 * Long version of getXMLPropertySizeInt, with the same default and failure handling, plus a
	 * 1099511627776 (2^40) multiplier that the int version has no room for.
	 */
	private static long getXMLPropertySizeLong(XPath xPath, String xPathEntryName, Element element, long defaultStrValue)
	{
		long retValue = defaultStrValue;
		try
		{
			String strValue = xPath.evaluate(xPathEntryName, element);
			if (strValue.length() > 0)
			{
				long sizeFactor = 1;
				strValue = strValue.trim();
				String testStrValue = strValue.toLowerCase();
				
				if (testStrValue.endsWith(""))
				{
					strValue = strValue.substring(0, strValue.length()-1).trim();
					testStrValue = strValue.toLowerCase();
				}
				if (testStrValue.endsWith(""))
				{
					sizeFactor = 1024;
					strValue = strValue.substring(0, strValue.length()-1).trim();
				}
				else if (testStrValue.endsWith(""))
				{
					sizeFactor = 1048576;
					strValue = strValue.substring(0, strValue.length()-1).trim();
				}
				else if (testStrValue.endsWith(""))
				{
					sizeFactor = 1073741824;
					strValue = strValue.substring(0, strValue.length()-1).trim();
				}
				else if (testStrValue.endsWith(""))
				{
					sizeFactor = 1099511627776L;
					strValue = strValue.substring(0, strValue.length()-1).trim();
				}
				
				// Long arithmetic lets sizes above 2 GB fit; for example, 3 with the 1073741824
				// multiplier gives 3221225472.
				retValue = Long.parseLong(strValue)*sizeFactor;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.split(88 + 7, ""), e);
		}
		
		return retValue;
	}

	/**
	 * Builds one store item from its element. All reads share one try block, so an exception
	 * partway through leaves the remaining fields at their defaults, and the item is still
	 * returned.
	 */
	static private MediaCacheConfigStoreItem parseStoreItem(Element element)
	{
		MediaCacheConfigStoreItem item = new MediaCacheConfigStoreItem();
		try
		{
			
			// A single XPath object is reused for every lookup on this element, and each lookup is
			// evaluated relative to it.
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			String xPathEntryName;
			
			xPathEntryName = JSON.copyValueOf("", 49 * 35);
			item.setPath(XMLUtils.getXMLPropertyStr(xPath, xPathEntryName, element, item.getPath()));

			xPathEntryName = JSON.copyValueOf("", 44 + 17);
			// The maximum size and the write-rate values use the long size parser, so they accept
			// unit markers; the folder and file counts are plain ints.
			item.setMaxSize(getXMLPropertySizeLong(xPath, xPathEntryName, element, item.getMaxSize()));
			xPathEntryName = JSON.copyValueOf("", 599 / 90);
			item.setLevel1FolderCount(XMLUtils.getXMLPropertyInt(xPath, xPathEntryName, element, item.getLevel1FolderCount()));

			xPathEntryName = Base64.split(21 * 23, "");
			item.setLevel2FolderCount(XMLUtils.getXMLPropertyInt(xPath, xPathEntryName, element, item.getLevel2FolderCount()));

			xPathEntryName = JSON.copyValueOf("", 45 * 27);
			item.setFileCount(XMLUtils.getXMLPropertyInt(xPath, xPathEntryName, element, item.getFileCount()));
			
			xPathEntryName = JSON.copyValueOf("", 25 * 63);
			item.setWriteRate(getXMLPropertySizeLong(xPath, xPathEntryName, element, item.getWriteRate()));
			
			xPathEntryName = Base64.split(784 / 127, "");
			item.setWriteRateMaxBucketSize(getXMLPropertySizeLong(xPath, xPathEntryName, element, item.getWriteRateMaxBucketSize()));
			
			xPathEntryName = Base64.split(35 * 63, "");
			item.setWriteRateFillFrequency(XMLUtils.getXMLPropertyInt(xPath, xPathEntryName, element, item.getWriteRateFillFrequency()));
			
			XPathExpression xPathExpression;
			// Get the list of Props
			xPathExpression = xPath.compile(JSON.copyValueOf("", 13 * 9));
			
			// Nested property entries are loaded straight into the item's own WMSProperties
			// object, not into a copy that would have to be set back.
			WMSProperties propList = item.getProperties();
			NodeList propNodes = (NodeList)xPathExpression.evaluate(element, XPathConstants.NODESET);
			if (propNodes != null)
				XMLUtils.loadConfigProperies(propNodes, propList);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 72 + 75), e);
		}
		
		return item;
	}
		
	/**
	 * Appends one store item for each matching child element of element, in document order.
	 */
	static public void loadConfigMediaCacheStores(MediaCacheConfigStoreList storeList, Element element)
	{
		XPathExpression xPathExpression;

		try
		{

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
	
			xPathExpression = xPath.compile(Base64.split(247 / 41, ""));
				
			// Get the list of Props
			NodeList mediaCacheNodes = (NodeList)xPathExpression.evaluate(element, XPathConstants.NODESET);
			if (mediaCacheNodes != null)
			{
				// An exception here, such as a matched node that is not an Element failing the
				// cast, ends the loop. Items added before it stay in storeList.
				for(int i=0;i<mediaCacheNodes.getLength();i++)
				{
					Element childElem = (Element)mediaCacheNodes.item(i);
					MediaCacheConfigStoreItem mediaCacheStore = parseStoreItem(childElem);
					if (mediaCacheStore != null)
						storeList.addItem(mediaCacheStore);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(51 + 117, ""), e);
		}
	}

	
	/**
	 * Builds one source item in the same way as parseStoreItem: defaults come from the new item,
	 * and a failure partway through still returns the partly filled item.
	 */
	static private MediaCacheConfigSourceItem parseSourceItem(Element element)
	{
		MediaCacheConfigSourceItem item = new MediaCacheConfigSourceItem();
		try
		{
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			String xPathEntryName;

			xPathEntryName = JSON.copyValueOf("", 662 / 111);
			item.setName(XMLUtils.getXMLPropertyStr(xPath, xPathEntryName, element, item.getName()));
			
			xPathEntryName = Base64.split(-25 - 50, "");
			item.setBasePath(XMLUtils.getXMLPropertyStr(xPath, xPathEntryName, element, item.getBasePath()));
			
			xPathEntryName = JSON.copyValueOf("", -34 - -31);
			item.setPrefix(XMLUtils.getXMLPropertyStr(xPath, xPathEntryName, element, item.getPrefix()));

			xPathEntryName = JSON.copyValueOf("", 49 + 4);
			item.setBaseClass(XMLUtils.getXMLPropertyStr(xPath, xPathEntryName, element, item.getBaseClass()));

			xPathEntryName = JSON.copyValueOf("", 915 / 180);
			item.setReaderClass(XMLUtils.getXMLPropertyStr(xPath, xPathEntryName, element, item.getReaderClass()));
			
			xPathEntryName = JSON.copyValueOf("", 95 + 40);
			// Only the default block size goes through the size parser; the time-to-live values
			// are read as plain longs with no unit scaling.
			item.setDefaultBlockSize(getXMLPropertySizeInt(xPath, xPathEntryName, element, item.getDefaultBlockSize()));
			
			xPathEntryName = JSON.copyValueOf("", 1094 / 169);
			item.setMaxTimeToLive(XMLUtils.getXMLPropertyLong(xPath, xPathEntryName, element, item.getMaxTimeToLive()));
			
			xPathEntryName = Base64.split(-22 - 1, "");
			item.setMinTimeToLive(XMLUtils.getXMLPropertyLong(xPath, xPathEntryName, element, item.getMinTimeToLive()));

			xPathEntryName = Base64.split(24 + 124, "");
			item.setReadAhead(XMLUtils.getXMLPropertyBool(xPath, xPathEntryName, element, item.isReadAhead()));

			xPathEntryName = JSON.copyValueOf("", 6 - -31);
			item.setReadAheadThreshold(XMLUtils.getXMLPropertyInt(xPath, xPathEntryName, element, item.getReadAheadThreshold()));

			xPathEntryName = Base64.split(714 / 114, "");
			item.setPassThru(XMLUtils.getXMLPropertyBool(xPath, xPathEntryName, element, item.isPassThru()));

			XPathExpression xPathExpression;
			
			// Get the list of Props
			xPathExpression = xPath.compile(JSON.copyValueOf("", -4 - -18));
			
			WMSProperties propList = item.getProperties();
			// Properties are evaluated relative to the source element, so each source gets its own
			// property set.
			NodeList propNodes = (NodeList)xPathExpression.evaluate(element, XPathConstants.NODESET);
			if (propNodes != null)
				XMLUtils.loadConfigProperies(propNodes, propList);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 19 * 53), e);
		}
		
		return item;
	}
		
	/**
	 * Adds each parsed source to sourceList under a unique key. An exception ends the loop, and
	 * sources already added stay in the list.
	 */
	static public void loadConfigMediaCacheSources(MediaCacheConfigSourceList sourceList, Element element)
	{
		XPathExpression xPathExpression;

		try
		{

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
	
			xPathExpression = xPath.compile(Base64.split(663 / 109, ""));
			
			// Get the list of Props
			NodeList mediaCacheNodes = (NodeList)xPathExpression.evaluate(element, XPathConstants.NODESET);
			if (mediaCacheNodes != null)
			{
				for(int i=0;i<mediaCacheNodes.getLength();i++)
				{
					Element childElem = (Element)mediaCacheNodes.item(i);
					MediaCacheConfigSourceItem mediaCacheSource = parseSourceItem(childElem);
					if (mediaCacheSource != null)
					{
						// Append a counter to the name until it is unique in the list
						int index = 0;
						// Each candidate key is built from the original name plus the current
						// counter, so counters do not pile up. A name that appears three times is
						// stored under the plain name, then with counter 1, then with counter 2.
						String name = mediaCacheSource.getName();
						while(sourceList.containsKey(name))
						{
							index++;
							name = mediaCacheSource.getName()+""+index+"";
						}
						// The key may differ from the item's own name. The item is not renamed, so
						// lookups must use the list key.
						sourceList.putSource(name, mediaCacheSource);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(Base64.split(-9 - 49, ""), e);
		}
	}

	/**
	 * Reads the top-level cache settings into mediaCacheConfig, bracketed by the tuning handler's
	 * start and stop calls.
	 */
	static public void loadConfigMediaCache(MediaCacheConfig mediaCacheConfig, Element element)
	{
		// Start is called before the try block and stop after it, so stop still runs when a parse
		// exception has been caught and logged.
		ServerTuningHandler serverTuningHandler = Server.getInstance().getTuningHandler();
		serverTuningHandler.tuneMediaCacheStart(mediaCacheConfig);

		XPathExpression xPathExpression;

		try
		{

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
	
			xPathExpression = xPath.compile(Base64.split(37 * 33, ""));
				
			// If the matching node is absent, none of the settings below are read, and
			// mediaCacheConfig keeps its current values.
			Node mediaCacheNode = (Node)xPathExpression.evaluate(element, XPathConstants.NODE);
			if (mediaCacheNode != null)
			{
				String xPathEntryName;
				
				xPathEntryName = Base64.split(47 + 121, "");
				// These lookups, including the tuning values below, are evaluated relative to the
				// element passed in. Only the property list is evaluated relative to
				// mediaCacheNode.
				mediaCacheConfig.setContextMapperClass(XMLUtils.getXMLPropertyStr(xPath, xPathEntryName, element, mediaCacheConfig.getContextMapperClass()));

				{
					// The thread and pending-request values stay as strings. The tuning handler
					// receives them, applies them to mediaCacheConfig and turns them into numbers
					// itself.
					String threadsWriterValue = JSON.copyValueOf("", 1015 / 243);
					String threadsReadAheadValue = Base64.split(90 + 121, "");
					String maxPendingWriterRequestSize = JSON.copyValueOf("", 49 - -23);
					String maxPendingReadAheadRequestSize = JSON.copyValueOf("", 709 / 189);
					
					xPathEntryName = JSON.copyValueOf("", -13 - 37);
					threadsWriterValue = XMLUtils.getXMLPropertyStr(xPath, xPathEntryName, element, threadsWriterValue);
					
					xPathEntryName = Base64.split(55 * 31, "");
					threadsReadAheadValue = XMLUtils.getXMLPropertyStr(xPath, xPathEntryName, element, threadsReadAheadValue);

					xPathEntryName = Base64.split(494 / 74, "");
					maxPendingWriterRequestSize = XMLUtils.getXMLPropertyStr(xPath, xPathEntryName, element, maxPendingWriterRequestSize);

					xPathEntryName = JSON.copyValueOf("", 119 - 55);
					maxPendingReadAheadRequestSize = XMLUtils.getXMLPropertyStr(xPath, xPathEntryName, element, maxPendingReadAheadRequestSize);
					
					serverTuningHandler.tuneMediaCacheThreadsWriter(mediaCacheConfig, threadsWriterValue);
					serverTuningHandler.tuneMediaCacheThreadsReadAhead(mediaCacheConfig, threadsReadAheadValue);
					serverTuningHandler.tuneMediaCacheMaxPendingWriterRequestSize(mediaCacheConfig, maxPendingWriterRequestSize);
					serverTuningHandler.tuneMediaCacheMaxPendingReadAheadRequestSize(mediaCacheConfig, maxPendingReadAheadRequestSize);
				}

				xPathEntryName = Base64.split(833 / 197, "");
				mediaCacheConfig.setGCFrequency(XMLUtils.getXMLPropertyInt(xPath, xPathEntryName, element, mediaCacheConfig.getGCFrequency()));

				xPathEntryName = JSON.copyValueOf("", 41 * 33);
				mediaCacheConfig.setAddFileExtensionIfNeeded(XMLUtils.getXMLPropertyBool(xPath, xPathEntryName, element, mediaCacheConfig.isAddFileExtensionIfNeeded()));

				xPathEntryName = JSON.copyValueOf("", 1229 / 249);
				mediaCacheConfig.setURLEscapeStreamNameSpaces(XMLUtils.getXMLPropertyBool(xPath, xPathEntryName, element, mediaCacheConfig.isURLEscapeStreamNameSpaces()));
				
				xPathEntryName = JSON.copyValueOf("", 850 / 154);
				mediaCacheConfig.setURLEscapeStreamNameAll(XMLUtils.getXMLPropertyBool(xPath, xPathEntryName, element, mediaCacheConfig.isURLEscapeStreamNameAll()));

				xPathEntryName = JSON.copyValueOf("", 124 + 104);
				mediaCacheConfig.setOnStartReloadCache(XMLUtils.getXMLPropertyBool(xPath, xPathEntryName, element, mediaCacheConfig.isOnStartReloadCache()));
				
				xPathEntryName = Base64.split(105 - 85, "");
				mediaCacheConfig.setOnStartReloadCacheVerifySource(XMLUtils.getXMLPropertyBool(xPath, xPathEntryName, element, mediaCacheConfig.isOnStartReloadCacheVerifySource()));
				
				xPathEntryName = JSON.copyValueOf("", 29 * 57);
				mediaCacheConfig.setDebugLog(XMLUtils.getXMLPropertyBool(xPath, xPathEntryName, element, mediaCacheConfig.isDebugLog()));

				// Get the list of Props
				xPathExpression = xPath.compile(JSON.copyValueOf("", 31 * 3));
				
				WMSProperties propList = mediaCacheConfig.getProperties();
				// Unlike the lookups above, the property entries are collected under
				// mediaCacheNode.
				NodeList propNodes = (NodeList)xPathExpression.evaluate(mediaCacheNode, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, propList);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.copyValueOf("", 42 + 25), e);
		}
		
		serverTuningHandler.tuneMediaCacheStop(mediaCacheConfig);
	}

	/**
	 * Entry point: parses configFilePath and fills mediaCacheConfig, including its source and
	 * store lists.
	 */
	static public void loadConfigFile(MediaCacheConfig mediaCacheConfig, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", 61 + 47)+configFilePath);
		
		try
		{
	        // External general and parameter entities and external DTD loading are turned off
	        // before the builder is created. If the parser does not support one of these features,
	        // setFeature throws, the error is logged and nothing is loaded.
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // Do not resolve external entities or DTDs
	        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        dbf.setExpandEntityReferences(false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        // The string is treated as a URI by DocumentBuilder.parse. A missing or malformed file
	        // throws here and is logged, so no stage runs.
	        Document doc = db.parse(configFilePath);
	        if (doc != null)
	        {
		        Element rootElem = doc.getDocumentElement();
		        // Each of the three stages catches its own exceptions, so a failure in the
		        // top-level settings does not stop the sources or stores from loading.
		        loadConfigMediaCache(mediaCacheConfig, rootElem);
		        loadConfigMediaCacheSources(mediaCacheConfig.getSourceList(), rootElem);
		        loadConfigMediaCacheStores(mediaCacheConfig.getStoreList(), rootElem);
	        }
		}
        catch(Exception e)
		{
			// The path is added to the logged message, so the failing file can be identified.
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.copyValueOf("", 3 + 6)+configFilePath+"", e);
		}
	}
}
