/*
 * Configuration object describing the REST interface, served at /restinfo for GET and serialized
 * to JSON or XML under the annotated names. loadObject fills in the API version, the
 * central-config flag and the build string, and lets debug values read from Server.xml override
 * the first two when they are present. getObjectFromREST fetches the same object from a remote
 * server through ConfigBase's generic client.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.IOException;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("RESTInfo")
@WMSDescription(text = "REST information", get = "Retrieves the REST configuration information")
@WMSConfig(restLocation = "/restinfo", restVerbs = "GET", xmlFilename = "Server.xml")
public class RESTInfoConfig extends ConfigBase
{

	@JsonProperty("apiVersion")
	@XStreamAlias("APIVersion")
	protected int apiVersion;
	
	@JsonProperty("restBuild")
	@XStreamAlias("RestBuild")
	protected String restBuild;

	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	protected boolean centralConfig;

	@JsonProperty("properties")
	@XStreamAlias("Properties")
	protected HashMap<String, String> properties = null;

	/**
	 * Read only from Server.xml and never serialized; loadObject applies it only when its variable
	 * was found.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideAPIVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideAPIVersion")
	private int overrideApiVersion = 0;

	@XStreamOmitField
	@WMSFieldName(name = "overrideCentralConfig")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideCentralConfig")
	private boolean overrideCentralConfig = false;

	/**
	 * Starts as true, and only the setter changes it in this class.
	 */
	@JsonProperty("licenseValid")
	@XStreamAlias("LicenseValid")
	private boolean licenseValid = true;

	public RESTInfoConfig()
	{
	}

	public int getApiVersion()
	{
		return apiVersion;
	}

	public void setApiVersion(int apiVersion)
	{
		this.apiVersion = apiVersion;
	}

	public boolean isCentralConfig()
	{
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig)
	{
		this.centralConfig = centralConfig;
	}


	public boolean isLicenseValid() {
		return licenseValid;
	}

	public void setLicenseValid(boolean licenseValid) {
		this.licenseValid = licenseValid;
	}

	public HashMap<String, String> getProperties()
	{
		return properties;
	}

	public void setProperties(HashMap<String, String> properties)
	{
		this.properties = properties;
	}

	@Override
	public boolean loadObject()
	{
		// Defaults are set before super.loadObject, so the override fields it fills can replace
		// them afterwards.
		apiVersion = 1;
		centralConfig = Bootstrap.isServerURLConfig();
		super.loadObject();
		// missingVariables lists config entries the superclass could not find, and an override
		// applies only when its entry is absent from that list; for example, a debug API version
		// of 3 in Server.xml replaces the default 1.
		if (!super.missingVariables.contains(Utils.valueOf("", 9-28)))
			apiVersion = overrideApiVersion;
		if (!super.missingVariables.contains(Severity.getChars(22-(-25), "")))
			centralConfig = overrideCentralConfig;
		// Clears the inherited version field. restBuild starts empty so that it stays empty if the
		// jar cannot be read.
		this.version = null;
		this.restBuild = "";
		try
		{
			// If the jar cannot be opened, restBuild stays empty; the catch swallows the error and
			// loadObject still returns true.
			JarFile jar = new JarFile(wowzaBasePath+Severity.getChars(11+56, ""));
			this.restBuild = jar.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		}
		catch(IOException e)
		{
			
		}
		return true;
	}

	public static RESTInfoConfig getObjectFromREST(WMSClientSecurity wcs)
	{
		return (RESTInfoConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(RESTInfoConfig.class), RESTInfoConfig.class, wcs);
	}

}
