/*
 * Represents one application's DRM settings and maps them to JSON through Jackson, to XML elements
 * through XStream aliases, and to application properties through WMSXMLProperty annotations. Both
 * constructors call initModules, which lazily builds three static module descriptors shared by
 * every instance. On load, loadXMLNode fills the license fields from the thread-local server
 * status before the base class reads the XML. On save, saveObject refreshes the vhost and
 * application names and updates the application info cache before the base class saves. isValid
 * requires a key server address and port for each Verimatrix protection flag that is turned on.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DRM")
@WMSDescription(
		text = "Application DRM", 
		get = "Retrieves the DRM configuration for the specified Application",
		put = "Updates the DRM configuration for the specified Application"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm",
		restVerbs="GET,PUT",
		xmlFilename="Application.xml")
public class DRMConfig extends ApplicationConfigBase
{
	/**
	 * Has no WMSXMLProperty binding. loadXMLNode sets it from the server status object rather than
	 * from the application XML.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;

	/**
	 * Also set in loadXMLNode from the server status, not read from the application XML.
	 */
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;
	
	/**
	 * Its WMSXMLProperty gives an empty property name and an empty default. The BuyDRM and
	 * Verimatrix fields below name their property explicitly.
	 */
	@JsonProperty("ezDRMUsername")
	@XStreamAlias("EZDRMUsername")
	@WMSXMLProperty(root="/Root/Application", name="", defaultValue="")
	protected String drmEZDRMUsername;
	
	@JsonProperty("ezDRMPassword")
	@XStreamAlias("EZDRMPassword")
	@WMSXMLProperty(root="/Root/Application", name="", defaultValue="")
	protected String drmEZDRMPassword;
	
	@JsonProperty("buyDRMUserKey")
	@XStreamAlias("BuyDRMUserKey")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMUserKey", defaultValue="")
	protected String drmBuyDRMUserKey;
	
	@JsonProperty("buyDRMProtectSmoothStreaming")
	@XStreamAlias("BuyDRMProtectSmoothStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMProtectSmoothStreaming", defaultValue="false")
	protected boolean drmBuyDRMProtectSmoothStreaming;
	
	@JsonProperty("buyDRMProtectCupertinoStreaming")
	@XStreamAlias("BuyDRMProtectCupertinoStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMProtectCupertinoStreaming", defaultValue="false")
	protected boolean drmBuyDRMProtectCupertinoStreaming;
	
	@JsonProperty("buyDRMProtectMpegDashStreaming")
	@XStreamAlias("BuyDRMProtectMpegDashStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMProtectMpegDashStreaming", defaultValue="false")
	protected boolean drmBuyDRMProtectMpegDashStreaming;
	
	@JsonProperty("verimatrixProtectCupertinoStreaming")
	@XStreamAlias("VerimatrixProtectCupertinoStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixProtectCupertinoStreaming", defaultValue="false")
	protected boolean drmVerimatrixProtectCupertinoStreaming;
	
	/**
	 * isValid rejects null or empty values here when drmVerimatrixProtectCupertinoStreaming is
	 * true.
	 */
	@JsonProperty("verimatrixCupertinoKeyServerIpAddress")
	@XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyServerIpAddress", defaultValue="")
	protected String drmVerimatrixCupertinoKeyServerIpAddress;
	
	/**
	 * The declared default is 0, which isValid rejects (it requires at least 1) when Cupertino
	 * protection is enabled.
	 */
	@JsonProperty("verimatrixCupertinoKeyServerPort")
	@XStreamAlias("VerimatrixCupertinoKeyServerPort")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyServerPort", defaultValue="0")
	protected int drmVerimatrixCupertinoKeyServerPort;
	
	@JsonProperty("verimatrixCupertinoVODPerSessionKeys")
	@XStreamAlias("VerimatrixCupertinoVODPerSessionKeys")	
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoVODPerSessionKeys", defaultValue="false")
	protected boolean drmVerimatrixCupertinoVODPerSessionKeys;
	
	@JsonProperty("verimatrixProtectSmoothStreaming")
	@XStreamAlias("VerimatrixProtectSmoothStreaming")	
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixProtectSmoothStreaming", defaultValue="false")
	protected boolean drmVerimatrixProtectSmoothStreaming;

	/**
	 * Must be non-null and non-empty when drmVerimatrixProtectSmoothStreaming is true, or isValid
	 * reports an error.
	 */
	@JsonProperty("verimatrixSmoothKeyServerIpAddress")
	@XStreamAlias("VerimatrixSmoothKeyServerIpAddress")	
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothKeyServerIpAddress", defaultValue="")
	protected String drmVerimatrixSmoothKeyServerIpAddress;
	
	/**
	 * Like the Cupertino port, a value below 1 fails validation while Smooth protection is on.
	 */
	@JsonProperty("verimatrixSmoothKeyServerPort")
	@XStreamAlias("VerimatrixSmoothKeyServerPort")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothKeyServerPort", defaultValue="0")
	protected int drmVerimatrixSmoothKeyServerPort;
	
	@JsonProperty("cupertinoEncryptionAPIBased")
	@XStreamAlias("CupertinoEncryptionAPIBased")
	@WMSXMLProperty(root="/Root/Application", name="cupertinoEncryptionAPIBased", defaultValue="false")
	protected boolean cupertinoEncryptionAPIBased;
	
	/**
	 * Holds a nested stream map configuration. The setter stores the reference it is given as is.
	 */
	@JsonProperty("buyDRMStreamMaps")
	@XStreamAlias("BuyDRMStreamMaps")
	protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;
	
	@JsonProperty("verimatrixStreamMaps")
	@XStreamAlias("VerimatrixStreamMaps")
	protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;
	
	/**
	 * The three static descriptors are shared across all instances and skipped by XStream. Each
	 * starts null and is created once by initModules.
	 */
	@XStreamOmitField
	public static ModuleConfig drmEZDRMMod = null;
	
	@XStreamOmitField
	public static ModuleConfig drmBUYDRMMod = null;
	
	@XStreamOmitField
	public static ModuleConfig drmVerimatrixMod = null;
    
	/**
	 * Calls initModules so the shared module descriptors exist once any instance has been created.
	 */
	public DRMConfig()
	{
		initModules();
	}
	
	/**
	 * Hands the vhost and application names to the base class first, then ensures the shared
	 * module descriptors exist.
	 */
	public DRMConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
		initModules();
	}

	public String getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}

	public boolean isInUse()
	{
		return inUse;
	}

	public void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}

	public String getDrmEZDRMUsername()
	{
		return drmEZDRMUsername;
	}

	public void setDrmEZDRMUsername(String drmEZDRMUsername)
	{
		this.drmEZDRMUsername = drmEZDRMUsername;
	}

	public String getDrmEZDRMPassword()
	{
		return drmEZDRMPassword;
	}

	public void setDrmEZDRMPassword(String drmEZDRMPassword)
	{
		this.drmEZDRMPassword = drmEZDRMPassword;
	}

	public String getDrmBuyDRMUserKey()
	{
		return drmBuyDRMUserKey;
	}

	public void setDrmBuyDRMUserKey(String drmBuyDRMUserKey)
	{
		this.drmBuyDRMUserKey = drmBuyDRMUserKey;
	}

	public boolean isDrmBuyDRMProtectSmoothStreaming()
	{
		return drmBuyDRMProtectSmoothStreaming;
	}

	public void setDrmBuyDRMProtectSmoothStreaming(boolean drmBuyDRMProtectSmoothStreaming)
	{
		this.drmBuyDRMProtectSmoothStreaming = drmBuyDRMProtectSmoothStreaming;
	}

	public boolean isDrmBuyDRMProtectCupertinoStreaming()
	{
		return drmBuyDRMProtectCupertinoStreaming;
	}

	public void setDrmBuyDRMProtectCupertinoStreaming(boolean drmBuyDRMProtectCupertinoStreaming)
	{
		this.drmBuyDRMProtectCupertinoStreaming = drmBuyDRMProtectCupertinoStreaming;
	}

	public boolean isDrmBuyDRMProtectMpegDashStreaming()
	{
		return drmBuyDRMProtectMpegDashStreaming;
	}

	public void setDrmBuyDRMProtectMpegDashStreaming(boolean drmBuyDRMProtectMpegDashStreaming)
	{
		this.drmBuyDRMProtectMpegDashStreaming = drmBuyDRMProtectMpegDashStreaming;
	}

	public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject()
	{
		return buyDRMStreamMapObject;
	}

	public void setBuyDRMStreamMapObject(BuyDRMStreamMapsConfig buyDRMStreamMapObject)
	{
		this.buyDRMStreamMapObject = buyDRMStreamMapObject;
	}

	public boolean isDrmVerimatrixProtectCupertinoStreaming()
	{
		return drmVerimatrixProtectCupertinoStreaming;
	}
	
	public void setDrmVerimatrixProtectCupertinoStreaming(boolean drmVerimatrixProtectCupertinoStreaming)
	{
		this.drmVerimatrixProtectCupertinoStreaming = drmVerimatrixProtectCupertinoStreaming;
	}

	public String getDrmVerimatrixCupertinoKeyServerIpAddress()
	{
		return drmVerimatrixCupertinoKeyServerIpAddress;
	}
	
	public void setDrmVerimatrixCupertinoKeyServerIpAddress(String drmVerimatrixCupertinoKeyServerIpAddress)
	{
		this.drmVerimatrixCupertinoKeyServerIpAddress = drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public int getDrmVerimatrixCupertinoKeyServerPort()
	{
		return drmVerimatrixCupertinoKeyServerPort;
	}
	
	public void setDrmVerimatrixCupertinoKeyServerPort(int drmVerimatrixCupertinoKeyServerPort)
	{
		this.drmVerimatrixCupertinoKeyServerPort = drmVerimatrixCupertinoKeyServerPort;
	}

	public boolean isDrmVerimatrixCupertinoVODPerSessionKeys()
	{
		return drmVerimatrixCupertinoVODPerSessionKeys;
	}
	
	public void setDrmVerimatrixCupertinoVODPerSessionKeys(boolean drmVerimatrixCupertinoVODPerSessionKeys)
	{
		this.drmVerimatrixCupertinoVODPerSessionKeys = drmVerimatrixCupertinoVODPerSessionKeys;
	}
	
	public boolean isDrmVerimatrixProtectSmoothStreaming()
	{
		return drmVerimatrixProtectSmoothStreaming;
	}
	
	public void setDrmVerimatrixProtectSmoothStreaming(boolean drmVerimatrixProtectSmoothStreaming)
	{
		this.drmVerimatrixProtectSmoothStreaming = drmVerimatrixProtectSmoothStreaming;
	}

	public String getDrmVerimatrixSmoothKeyServerIpAddress()
	{
		return drmVerimatrixSmoothKeyServerIpAddress;
	}
	
	public void setDrmVerimatrixSmoothKeyServerIpAddress(String drmVerimatrixSmoothKeyServerIpAddress)
	{
		this.drmVerimatrixSmoothKeyServerIpAddress = drmVerimatrixSmoothKeyServerIpAddress;
	}

	public int getDrmVerimatrixSmoothKeyServerPort()
	{
		return drmVerimatrixSmoothKeyServerPort;
	}
	
	public void setDrmVerimatrixSmoothKeyServerPort(int drmVerimatrixSmoothKeyServerPort)
	{
		this.drmVerimatrixSmoothKeyServerPort = drmVerimatrixSmoothKeyServerPort;
	}

	public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject()
	{
		return verimatrixStreamMapObject;
	}

	public void setVerimatrixStreamMapObject(VerimatrixStreamMapsConfig verimatrixStreamMapObject)
	{
		this.verimatrixStreamMapObject = verimatrixStreamMapObject;
	}

	public boolean isCupertinoEncryptionAPIBased() {
		return cupertinoEncryptionAPIBased;
	}

	public void setCupertinoEncryptionAPIBased(boolean cupertinoEncryptionAPIBased) {
		this.cupertinoEncryptionAPIBased = cupertinoEncryptionAPIBased;
	}

	/**
	 * Reflects on the runtime class, so a subclass reports its own declared fields rather than
	 * these. A field is dropped only when its name both starts with the first string and ends with
	 * the second. A name matching just one of the two is kept.
	 */
	@Override
	protected Field[] getDeclaredFields() {
		List<Field> fields = Arrays.asList(this.getClass().getDeclaredFields());
		List<Field> filteredFields = new ArrayList<Field>();
		for(Field field : fields) {
			if (field.getName().startsWith(Utils.valueOf("", 27 - -11)) &&
					field.getName().endsWith(Utils.valueOf("", 31 * 63)))
				continue;
			filteredFields.add(field);
		}
		return filteredFields.toArray(new Field[filteredFields.size()]);
	}
	
	/**
	 * Each descriptor is built only while its static field is null, so the call from every
	 * constructor leaves existing objects untouched. All three get order 999. Their names,
	 * descriptions and class names come from Utils.valueOf and Severity.getChars lookups.
	 */
	public static void initModules()
	{
		if (drmEZDRMMod == null)
		{
			drmEZDRMMod = new ModuleConfig();
			drmEZDRMMod.setName(Utils.valueOf("", 87 + 42));
			drmEZDRMMod.setOrder(999);
			drmEZDRMMod.setDescription(Utils.valueOf("", 500 / 129));
			drmEZDRMMod.setClassName(Utils.valueOf("", -18 - 34));
		}
		
		if (drmBUYDRMMod == null)
		{
			drmBUYDRMMod = new ModuleConfig();
			drmBUYDRMMod.setName(Severity.getChars(541 / 92,""));
			drmBUYDRMMod.setOrder(999);
			drmBUYDRMMod.setDescription(Severity.getChars(637 / 124,""));
			drmBUYDRMMod.setClassName(Severity.getChars(39 * 19,""));
		}
		
		if (drmVerimatrixMod == null) {
			drmVerimatrixMod = new ModuleConfig();
			drmVerimatrixMod.setName(Utils.valueOf("", -59 - -30));
			drmVerimatrixMod.setOrder(999);
			drmVerimatrixMod.setDescription(Utils.valueOf("", 33 * 11));
			drmVerimatrixMod.setClassName(Utils.valueOf("", -22 - -48));
		}
	}

	/**
	 * Starts from the base class result and runs four independent checks. A failing check adds a
	 * message and clears the flag but does not return, so every problem is reported together. For
	 * example, Cupertino protection on with an empty address and port 0 yields two messages and
	 * false.
	 */
	@Override
    public boolean isValid(ConstraintValidatorContext context) {
		
		boolean isValid = super.isValid(context);
		// Key server settings are only checked when both relevant fields are being saved
		if (saveFieldList != null && !(saveFieldList.contains(Utils.valueOf("", 25 * 15)) && saveFieldList.contains(Utils.valueOf("", 38 - -2))))
		{
			// Reached only when a field list is present and lacks one of the two names. A null
			// list falls through, so the checks below run.
			return isValid;
		}

        // A null address and a zero-length address are treated the same way.
        if (drmVerimatrixProtectCupertinoStreaming) {
        	if (drmVerimatrixCupertinoKeyServerIpAddress == null || drmVerimatrixCupertinoKeyServerIpAddress.length() < 1) {
        		addErrorMessage(context, Severity.getChars(497 / 165, ""), 
        				"");
        		isValid = false;
        	}
        }
        
        // Ports of 0 or any negative value fail. No upper bound is checked here.
        if (drmVerimatrixProtectCupertinoStreaming) {
        	if (drmVerimatrixCupertinoKeyServerPort < 1) {
        		addErrorMessage(context, Utils.valueOf("", 35 * 3), 
        				"");
        		isValid = false;
        	}
        }
        
        // The same address rule applied to the Smooth key server.
        if (drmVerimatrixProtectSmoothStreaming) {
        	if (drmVerimatrixSmoothKeyServerIpAddress == null || drmVerimatrixSmoothKeyServerIpAddress.length() < 1) {
        		addErrorMessage(context, Utils.valueOf("", -40 - -23), 
        				"");
        		isValid = false;
        	}
        }
        
        // The same port rule as the Cupertino check, using the Smooth port field.
        if (drmVerimatrixProtectSmoothStreaming) {
        	if (drmVerimatrixSmoothKeyServerPort < 1) {
        		addErrorMessage(context, Severity.getChars(-52 + 82,""), 
        				"");
        		isValid = false;
        	}
        }
        
        return isValid;
    }

	/**
	 * Adds no DRM-specific warnings and returns whatever the base class reports.
	 */
	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = super.hasWarnings();
		return hasWarnings;
	}
	
	/**
	 * Replaces vhostName and appName with the values from string variables, overriding anything
	 * set by the constructor. The cache update runs before super.saveObject, so it has already
	 * happened even if the base save throws.
	 */
	@Override
	public WMSResponse saveObject()
		throws ConfigBase.ConfigBaseException
	{
		vhostName = getStringVariable(Utils.valueOf("", 1382 / 251));
		appName = getStringVariable(Severity.getChars(-31 - 49,""));
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}
	
	/**
	 * The Class.forName probe decides whether the license fields are refreshed. If the class
	 * cannot be found, the empty catch leaves licenseType and inUse at their previous values and
	 * XML loading still proceeds. When the server reports a DRM license, its license type is
	 * copied; otherwise a fixed lookup value is stored. Either way the base loadXMLNode result is
	 * returned.
	 */
	@Override
	public boolean loadXMLNode(Node rootNode, String name) {
	    
	    try {			
 			// throws ClassNotFoundException if the class is not available
 			Class.forName(Severity.getChars(23 * 35,""));
 			ServerStatusConfig serverStatusObj = ServerStatusConfig.getThreadLocalObject();
 			if (serverStatusObj.isDrmLicensed())
 			{
 				licenseType = serverStatusObj.getLicenseType();
 			}
 			else
 			{
 				licenseType = Utils.valueOf("", -37 - -11);
 			}
 			inUse = serverStatusObj.isDrmInUse();
 		} 
 		catch (ClassNotFoundException e)
 		{
 		}
	    return super.loadXMLNode(rootNode, name);
	}
	
	/**
	 * Puts two placeholder keys, mapped to the given vhost and application names, into the
	 * replacement map. getUrl fills those placeholders into the class's REST location, and the
	 * fetched object is cast to DRMConfig.
	 */
	public static DRMConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		Map<String, String> replacements = new HashMap<String, String>();
		replacements.put(Severity.getChars(114 / 37,""), vhostName);
		replacements.put(Severity.getChars(788 / 227,""), appName);
		return (DRMConfig) getObjectFromREST(getUrl(replacements, DRMConfig.class), DRMConfig.class, security);
	}
}
