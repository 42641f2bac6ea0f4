/*
 * Exposes one media cache store from MediaCache.xml as a REST resource supporting GET, POST, PUT
 * and DELETE, with the xpaths scoped by {storeName}. Constructors and doInit fill key maps that
 * select the store. isValid rejects a path already used by another store. exists requires both the
 * XML file and a store of this name. deleteObject removes the node unless trade-show mode is on.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheStore")
@WMSDescription(
        text="Server MediaCache Store",
        get="Retrieves the specified MediaCache Store configuration",
        put="Updates the specified MediaCache Store configuration",
        post="Adds the specified MediaCache Store configuration",
        delete="Deletes the specified MediaCache Store configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/mediacache/stores/{storeName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="MediaCache.xml")
public class MediaCacheStoreConfig extends ConfigBase implements Comparable<MediaCacheStoreConfig>
{
    /**
     * Identity of the store: compareTo, exists and isValid all compare stores by this field.
     */
    @JsonProperty("name")
    @XStreamAlias("name")
    @WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Name/text()")
    protected String name;
	
    @JsonProperty("description")
    @XStreamAlias("Description")
    @WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Description/text()")
    protected String description;
    
    @JsonProperty("path")
    @XStreamAlias("Path")
    @WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Path/text()")
    protected String path;
	
    @JsonProperty("maxSize")
    @XStreamAlias("MaxSize")
    @WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/MaxSize/text()")
    protected String maxSize;
	
    @JsonProperty("writeRate")
    @XStreamAlias("WriteRate")
    @WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRate/text()")
    protected String writeRate;
    
    @JsonProperty("writeRateMaxBucketSize")
    @XStreamAlias("WriteRateMaxBucketSize")
    @WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRateMaxBucketSize/text()")
    protected String writeRateMaxBucketSize;
    
    public MediaCacheStoreConfig()
    {
    	addFieldForKeyMap(Severity.getChars(23 + 39, ""), "");
    }

    /**
     * Registers the name in the string key map before initUrl, so the URL is built with the store
     * name; the field key is added afterwards.
     */
    public MediaCacheStoreConfig(String name)
    {    
        this.name = name;
        addToStringKeyMap(Severity.getChars(-60 - -35, ""), name);
        initUrl();

        addFieldForKeyMap(Severity.getChars(24 - -51, ""), "");
    }

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPath()
	{
		return path;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}

	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getWriteRate()
	{
		return writeRate;
	}
	
	public void setWriteRate(String writeRate)
	{
		this.writeRate = writeRate;
	}

	public String getWriteRateMaxBucketSize()
	{
		return writeRateMaxBucketSize;
	}
	
	public void setWriteRateMaxBucketSize(String writeRateMaxBucketSize)
	{
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}
	
	public String getMaxSize()
	{
		return maxSize;
	}
	
	public void setMaxSize(String maxSize)
	{
		this.maxSize = maxSize;
	}
	
	/**
	 * Takes the store key from the request instead of a constructor argument, then registers the
	 * field key with an empty value, as the constructors do.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
	    super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(27 * 55, ""));
		addFieldForKeyMap(Utils.valueOf("", 68 + 7), "");
	}

	/**
	 * Adds to the base validation a check that no other store already uses this store's path.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean result = super.isValid(context);
		
		// check path
		try
		{
			// If the class named here cannot be loaded, ClassNotFoundException skips the whole
			// path check and only the base result is returned.
			Class.forName(Utils.valueOf("", 33 * 53));
			Server.getInstance();
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if (mediaCacheConfig.loadObject() && mediaCacheConfig.getMediaCacheStores() != null)
			{
				for (MediaCacheStoreConfig config : mediaCacheConfig.getMediaCacheStores())
				{
					// A store with the same name is this store itself and is skipped; for example,
					// with store A at /x and new store B also at /x, validating B finds A, adds an
					// error and returns false.
					if (!config.name.equals(name))
					{
						if (config.path.equals(path))
						{
							addErrorMessage(context, Severity.getChars(55 * 51, ""), "");
							result = false;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{}
		
		return result;
	}
	
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Two stages: the configuration file must exist on disk, then a store with this name must be
	 * listed in it.
	 */
	@Override
	protected boolean exists()
	{
		boolean exists = false;
		
		try
		{
			// Any exception while resolving or checking the file leaves exists false.
			String filename = getFilename();
			File f = new File(filename);
			exists = f.exists();
		}
		catch (Exception e)
		{}
		
		if (exists)
		{
			// Reset so that a file lacking this store, or one that fails to load, reports false.
			exists = false;
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if (mediaCacheConfig.loadObject())
			{
				for (MediaCacheStoreConfig config : mediaCacheConfig.getMediaCacheStores())
				{
					if (config.name.equals(name))
						exists = true;
				}
			}
		}
		
		return exists;
	}
	
	public static MediaCacheStoreConfig getObjectFromREST(String storeName, WMSClientSecurity security)
	{
		return (MediaCacheStoreConfig) getObjectFromREST(getUrl(Severity.getChars(50 + 99, ""), storeName, MediaCacheStoreConfig.class), MediaCacheStoreConfig.class, security);
	}

	/**
	 * Orders stores by name alone, using String's case-sensitive ordering.
	 */
	@Override
	public int compareTo(MediaCacheStoreConfig object)
	{
		return this.name.compareTo(object.name);
	}
	
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		
		// In trade-show mode nothing is removed: a warning naming the store is logged and the
		// response still reports success.
		if (inTradeShowMode)
		{
			log.warn(Utils.valueOf("", 15 * 25) + getStringVariable(Severity.getChars(-34 + 78, "")) + Utils.valueOf("", 677 / 189));
			response.success = true;
			response.message = Utils.valueOf("", 41 - 61);
			return response;
		}
		
		// Success depends solely on whether the store's node could be removed; on failure a fixed
		// message is set and success stays at its default.
		if (removeNode(Severity.getChars(-50 - 23, "")))
			response.success = true;
		else
			response.message = Utils.valueOf("", 93 + 44);
		
		return response;
	}
}
