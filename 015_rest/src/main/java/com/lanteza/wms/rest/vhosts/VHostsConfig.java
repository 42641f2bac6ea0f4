/*
 * Serves the list of VHosts from VHosts.xml. The base load fills vhostList from the file's VHost
 * entries, and loadObject then rebuilds vhosts, the list that is serialized, as name and URI
 * pairs. The nested VHostInVHosts reads the fields of one named VHost: getVHostDir uses it for the
 * configuration directory, and initApplicationInfoCache runs over every listed VHost.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The VHosts of the server as the VHosts.xml file lists them, each with the directory
 * its configuration is kept in.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("VHosts")
@WMSDescription(text = "Server VHosts", get = "Retrieves the list of VHosts")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts", restVerbs = "GET", xmlFilename = "VHosts.xml")
public class VHostsConfig extends ConfigBase
{
	@JsonProperty("vhosts")
	@XStreamImplicit(itemFieldName = "VHost")
	protected List<VHostShortObject> vhosts = new ArrayList<VHostShortObject>();

	/**
	 * Kept out of the XStream output; it only feeds vhosts.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath = "/Root/VHosts", keyxpath = "/VHost/Name", keyName = "vhostName")
	protected List<VHostInVHosts> vhostList = new ArrayList<VHostInVHosts>();

	public List<VHostShortObject> getVhosts2()
	{
		return vhosts;
	}

	@Override
	public boolean loadObject()
	{
		boolean loaded = super.loadObject();

		// Cleared first so repeated loads do not pile up entries, and left empty when the load
		// fails.
		vhosts.clear();
		if (loaded && vhostList != null)
		{
			// With restURI ending in /vhosts and name vh1, the entry URI ends in /vhosts/vh1.
			for (VHostInVHosts vhost : vhostList)
				vhosts.add(new VHostShortObject(vhost.name, restURI + "/" + vhost.name));
		}
		return loaded;
	}

	/**
	 * The configuration directory of the VHost, its variables expanded.
	 */
	public static String getVHostDir(String vhostName)
	{
		VHostInVHosts vhost = new VHostInVHosts(vhostName);
		vhost.loadObject();
		return SystemUtils.expandEnvironmentVariables(vhost.configDir);
	}

	/**
	 * Fills the application information cache of each VHost.
	 */
	public static void initApplicationInfoCache()
	{
		VHostsConfig vhostsConfig = new VHostsConfig();
		// Nothing is cached when VHosts.xml fails to load.
		if (vhostsConfig.loadObject())
		{
			for (VHostShortObject vhost : vhostsConfig.getVhosts2())
				ApplicationsConfig.initApplicationInfoCache(vhost.getId());
		}
	}

	/**
	 * The entry of one VHost in the VHosts.xml file.
	 */
	@WMSConfig(xmlFilename = "VHosts.xml")
	public static class VHostInVHosts extends ConfigBase
	{
		/**
		 * The {vhostName} placeholder picks the VHost entry by its Name element.
		 */
		@WMSXMLVariable(xpath = "/Root/VHosts/VHost[Name='{vhostName}']/Name/text()")
		protected String name;

		@WMSXMLVariable(xpath = "/Root/VHosts/VHost[Name='{vhostName}']/ConfigDir/text()")
		protected String configDir;

		@WMSXMLVariable(xpath = "/Root/VHosts/VHost[Name='{vhostName}']/ConnectionLimit/text()")
		protected int connectionLimit;

		public VHostInVHosts()
		{
		}

		public VHostInVHosts(String vhostName)
		{
			this.name = vhostName;
			// Records vhostName in the base class's string key map as well as in name.
			addToStringKeyMap(Utils.valueOf("", 136 / 39), vhostName);
		}
	}
}
