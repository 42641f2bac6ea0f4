/*
 * Holds the advanced settings of one named MediaCache store: two folder-level counts, a file count
 * and a write-rate fill frequency. Each setting is bound to an element of that store's entry in
 * MediaCache.xml through an xpath, where {storeName} selects the entry. The naming constructor
 * records the store name in the key map before building the REST URL, and doInit takes the same
 * key from an incoming request instead. The static getObjectFromREST methods fetch an instance by
 * instance name, optionally with a document type added to the URL.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheStoreAdv")
@WMSDescription(text = "Server MediaCache Store, advanced settings", get = "Retrieves the specified advanced MediaCache Store configuration", put = "Updates the specified advanced MediaCache Store configuration", post = "Adds the specified advanced MediaCache Store configuration")
@WMSConfig( restLocation = "/v2/servers/{serverName}/mediacache/stores/{storeName}/adv", restVerbs = "GET,PUT,POST", xmlFilename = "MediaCache.xml" )
public class MediaCacheStoreConfigAdv extends ConfigBaseAdv {
	
	/**
	 * Left out of XStream output; it identifies which store entry the settings belong to rather
	 * than being a setting itself.
	 */
	@XStreamOmitField
	protected String storeName;
	
	/**
	 * Each setting field is omitted from XStream output and tied to a named advanced setting in
	 * the MediaCacheStore section plus an xpath into the matching store entry.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheStore", name="level1FolderCount")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level1FolderCount/text()")
	protected int level1FolderCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheStore", name="level2FolderCount")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level2FolderCount/text()")
	protected int level2FolderCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheStore", name="fileCount")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/FileCount/text()")
	protected int fileCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheStore", name="writeRateFillFrequency")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRateFillFrequency/text()")
	protected long writeRateFillFrequency;

	/**
	 * Sets no name and registers no keys, so the store name can only come from a later setter or
	 * from the request in doInit.
	 */
	public MediaCacheStoreConfigAdv() 
	{
	}

	public MediaCacheStoreConfigAdv(String storeName) 
	{
		this.storeName = storeName;
		// the same string serves as both key and field name
		String key = Severity.getChars(72 - 64,"");
		addFieldForKeyMap(key, key);
		// The store name is put in the key map before initUrl, which runs as the last step of
		// construction.
		addToStringKeyMap(Severity.getChars(140 / 28,""), storeName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Runs after the base class initialises and reads the key from the request instead of a
		// constructor argument.
		addToStringKeyMapFromRequest(Severity.getChars(33 - -44, ""));
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String streamName) {
		this.storeName = streamName;
	}

	
	public int getLevel1FolderCount() {
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount) {
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount() {
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount) {
		this.level2FolderCount = level2FolderCount;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public long getWriteRateFillFrequency() {
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(long writeRateFillFrequency) {
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	@Override
	protected void subConstructor(boolean isDefaultConstructor) {
		super.subConstructor(isDefaultConstructor);
		// A fresh list replaces whatever the base subConstructor left, so this class ends up with
		// exactly one undocumented-property path.
		pathsForUndocumentedProperties = new ArrayList<String>();
	    pathsForUndocumentedProperties.add(Severity.getChars(1042 / 184,""));
	}
	
	/**
	 * Delegates unchanged; this class adds no warnings of its own.
	 */
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	
	/**
	 * Delegates unchanged; no store-specific validation is added.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv() {
		// The default instance is built with a fixed name from Severity.getChars, not with a real
		// store name.
		return new MediaCacheStoreConfigAdv(Severity.getChars(-51 - 49,""));
	}

	public static MediaCacheStoreConfigAdv getObjectFromREST(String instanceName, WMSClientSecurity security) {
		// Builds the URL from a fixed key and instanceName, then casts the generic REST result to
		// this class.
		return (MediaCacheStoreConfigAdv) getObjectFromREST(getUrl(Severity.getChars(-48 - -4,""), instanceName, MediaCacheStoreConfigAdv.class), MediaCacheStoreConfigAdv.class, security);
	}
	
	public static MediaCacheStoreConfigAdv getObjectFromREST(String instanceName, String documentType, WMSClientSecurity security) {
		String urlExtension = getUrl(Severity.getChars(318 / 49,""), instanceName, MediaCacheStoreConfigAdv.class);
		// A non-null, non-empty documentType is appended verbatim with no separator; null or ""
		// leaves the URL as built.
		if(documentType!=null && !documentType.isEmpty())urlExtension = urlExtension+""+documentType;
		return (MediaCacheStoreConfigAdv) getObjectFromREST(urlExtension, MediaCacheStoreConfigAdv.class, security);
	}
}
