/*
 * Serves the advanced settings of a single media cache source as a REST resource at the
 * sources/{sourceName}/adv location, backed by MediaCache.xml. Every field is left out of XStream
 * output and is mapped instead through xpath or named-property annotations scoped to the
 * MediaCacheSource element picked by {sourceName}. A key map filled by the sourceName constructor,
 * or by doInit from the request, decides which element is addressed. getDefaultConfigBaseAdv and
 * getDefalutXMLFilename pick defaults from sourceName and type. The static getObjectFromREST
 * methods fetch a remote copy.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSourceAdv")
@WMSDescription(
        text="Server MediaCache Source, advanced settings",
        get="Retrieves the specified advanced MediaCache Source configuration",
        put="Updates the specified advanced MediaCache Source configuration",
        post="Adds the specified advanced MediaCache Source configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/mediacache/sources/{sourceName}/adv", restVerbs="GET,PUT,POST", xmlFilename="MediaCache.xml")
public class MediaCacheSourceConfigAdv extends ConfigBaseAdv
{
	/**
	 * Identifies the source; every xpath and property root below selects the MediaCacheSource
	 * element whose Name matches the {sourceName} placeholder.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	protected String sourceName;

	/**
	 * Read from the source's Type element; in this class only getDefaultConfigBaseAdv reads it, to
	 * choose a default instance.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	protected String type;
	
	/**
	 * From here on each setting also carries a section name (MediaCacheSource, FileSource or
	 * HTTPSource) for the advanced-settings mapping; the first group maps to element text, the
	 * rest to named properties under the source element.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheSource", name="defaultBlockSize")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/DefaultBlockSize/text()")
	protected String defaultBlockSize;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheSource", name="readAhead")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAhead/text()")
	protected boolean readAhead;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheSource", name="readAheadThreshold")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAheadThreshold/text()")
	protected int readAheadThreshold;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="FileSource", name="fileReadRetries")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="fileReadRetries")
	protected int fileReadRetries;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReadTimeout")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReadTimeout")
	protected int httpReadTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="maxPoolSize")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="maxPoolSize")
	protected int maxPoolSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpConnectionTimeout")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpConnectionTimeout")
	protected int httpConnectionTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReadRetries")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReadRetries")
	protected int httpReadRetries;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpSendBufferSize")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpSendBufferSize")
	protected int httpSendBufferSize;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReceiveBufferSize")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReceiveBufferSize")
	protected int httpReceiveBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="closeConnectOnBadContentLength")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="closeConnectOnBadContentLength")
	protected boolean closeConnectOnBadContentLength;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="proxyHost")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="proxyHost")
	protected String proxyHost;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="proxyPort")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="proxyPort")
	protected int proxyPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="requestFullURL")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="requestFullURL")
	protected boolean requestFullURL;
	
	/**
	 * Leaves sourceName and the key maps empty; doInit later adds a key taken from the incoming
	 * request.
	 */
	public MediaCacheSourceConfigAdv()
	{
		
	}
	
	/**
	 * The key maps are filled before initUrl is called, so the URL is built only after sourceName
	 * has been registered.
	 */
	public MediaCacheSourceConfigAdv(String sourceName)
	{
		this.sourceName = sourceName;
		// The same string serves as both the field name and the key in the field key map.
		String keyName = Utils.valueOf("", 244 / 37);
		addFieldForKeyMap(keyName, keyName);
		addToStringKeyMap(Severity.getChars(657 / 213, ""), sourceName);
		initUrl();
	}
	
	/**
	 * After base initialization, registers a string key read from the request, so instances built
	 * by the REST framework get their source identity without the sourceName constructor.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
	    super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(620 / 197, ""));
	}
	
	public String getSourceName()
	{
		return sourceName;
	}
	
	public void setSourceName(String sourceName)
	{
		this.sourceName = sourceName;
	}
	
	/**
	 * Discards any undocumented-property path list the base set up and replaces it with a new list
	 * holding one fixed entry.
	 */
	protected void subConstructor(boolean lock)
	{
		super.subConstructor(lock);
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.valueOf("", 310 / 100));
	}
	
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Starts from the base default and may replace it with a new instance built for a fixed source
	 * name, chosen first by sourceName and then by type.
	 */
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv configBaseAdv = super.getDefaultConfigBaseAdv();
		// sourceName must be non-null here, and type must be non-null whenever this first test
		// fails, or equals throws NullPointerException.
		if (sourceName.equals(Severity.getChars(11 * 23, "")))
		{
			// Only the first matching branch applies; when none match, the base default from super
			// is returned unchanged.
			configBaseAdv = new MediaCacheSourceConfigAdv(Severity.getChars(51 * 25, ""));
		}
		else if(type.equals(Utils.valueOf("", 1583 / 245)))
		{
			configBaseAdv = new MediaCacheSourceConfigAdv(Severity.getChars(215 / 38, ""));
		}
		else if(type.equals(Utils.valueOf("", -34 - -28)))
		{
			configBaseAdv = new MediaCacheSourceConfigAdv(Severity.getChars(531 / 107, ""));
		}
		else if(type.equals(Severity.getChars(49 + 88, "")))
		{
			configBaseAdv = new MediaCacheSourceConfigAdv(Severity.getChars(-35 - 13, ""));
		}
		return configBaseAdv;
	}

	/**
	 * Only one fixed sourceName keeps the base class's filename; any other source gets a different
	 * fixed filename.
	 */
	protected String getDefalutXMLFilename()
	{
		if (sourceName.equals(Utils.valueOf("", 62 - 56)))
		{
			return super.getDefalutXMLFilename();
		}
		return Utils.valueOf("", 783 / 195);
	}

	/**
	 * Builds the resource URL for sourceName, then fetches and casts the remote object using the
	 * given security settings.
	 */
	public static MediaCacheSourceConfigAdv getObjectFromREST(String sourceName, WMSClientSecurity security)
	{
		return (MediaCacheSourceConfigAdv) getObjectFromREST(getUrl(Utils.valueOf("", 57 * 63), 
				sourceName, MediaCacheSourceConfigAdv.class), 
				MediaCacheSourceConfigAdv.class,
				security);
	}		
	
	/**
	 * A non-null, non-empty propCompare is appended to the URL as is, with no separator added, so
	 * the caller must supply any query syntax; null or empty leaves the URL as built.
	 */
	public static MediaCacheSourceConfigAdv getObjectFromREST (String sourceName, String propCompare, WMSClientSecurity security)
	{
		String url = getUrl(Severity.getChars(53 * 33, ""), sourceName, MediaCacheSourceConfigAdv.class );
		if (propCompare != null && !propCompare.isEmpty()) {
			url += "" + propCompare;
		}
		return (MediaCacheSourceConfigAdv) getObjectFromREST(url, MediaCacheSourceConfigAdv.class, security);
	}
	
}
