/*
 * Holds the media cache sources and stores of MediaCache.xml as two lists bound through
 * WMSXMLList, each entry keyed by its Name element under sourceName or storeName. The getters hand
 * out the live lists, so changes to them are changes to this object.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

/**
 * The MediaCache.xml file: its sources and its stores, each read by its name.
 */
@WMSConfig(xmlFilename = "MediaCache.xml")
public class MediaCacheConfig extends ConfigBase
{
	@WMSXMLList(xpath = "/Root/MediaCacheSources", keyxpath = "/MediaCacheSource/Name", keyName = "sourceName")
	protected List<MediaCacheSourceConfig> mediaCacheSources = new ArrayList<MediaCacheSourceConfig>();

	@WMSXMLList(xpath = "/Root/MediaCacheStores", keyxpath = "/MediaCacheStore/Name", keyName = "storeName")
	protected List<MediaCacheStoreConfig> mediaCacheStores = new ArrayList<MediaCacheStoreConfig>();

	public List<MediaCacheSourceConfig> getMediaCacheSources()
	{
		return mediaCacheSources;
	}

	public List<MediaCacheStoreConfig> getMediaCacheStores()
	{
		return mediaCacheStores;
	}
}
