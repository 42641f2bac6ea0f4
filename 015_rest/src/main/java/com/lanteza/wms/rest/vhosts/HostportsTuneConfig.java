/*
 * Gathers the advanced settings of every host port in a vhost into one REST resource that can be
 * read or written as a whole. loadObject asks HostPortsConfig for the port names and loads a
 * HostPortConfigAdv for each. saveObject writes the entries back one by one in list order and
 * stops at the first failure. In trade-show mode it saves nothing and reports success.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TuneHostPorts")
@WMSDescription(text = "VHost Host Ports for Tuning", get = "Retrieves the host port configuration used for server tuning for the specified vhost", put = "Updates the host port configuration used for server tuning for the specified vhost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/tunehostports", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
public class HostportsTuneConfig extends ConfigBase
{
	/**
	 * Carries the vhostName path variable, not a port name.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "vhostName", description = "The vhost name")
	protected String name;
	
	@JsonProperty("hostports")
	@XStreamAlias("HostPorts")
	List<HostPortConfigAdv> hostPortAdvList = new ArrayList<HostPortConfigAdv>();
	
	public HostportsTuneConfig()
	{
		super();
	}

	public HostportsTuneConfig(String name)
	{
		super();
		this.name = name;
		// Fills the key map for direct construction so initUrl has the vhost value.
		addToStringKeyMap(Severity.getChars(-21 - -29, ""), this.name);
		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(-3 - -59, ""));
	}
	
	public List<HostPortConfigAdv> getHostPortAdv()
	{
		return hostPortAdvList;
	}

	public void setHostPortAdv(List<HostPortConfigAdv> hostPortAdv)
	{
		this.hostPortAdvList = hostPortAdv;
	}
	
	public boolean loadObject()
	{
		// get a list of VHost Host Ports
		String vhostName = this.getStringVariable(Severity.getChars(946/164, ""));
		HostPortsConfig hpc = new HostPortsConfig(vhostName);
		// Each port is loaded separately by a new HostPortConfigAdv, and the boolean its
		// loadObject returns is not checked.
		for(String hostPortName : hpc.getHostports())
		{
			HostPortConfigAdv hostPortConfigAdv = new HostPortConfigAdv(vhostName,hostPortName);
			hostPortConfigAdv.loadObject();
	    	hostPortAdvList.add(hostPortConfigAdv);
		}
		
    	// The resource's load result is whatever the base class returns.
    	return super.loadObject();
	}
	
	public WMSResponse saveObject() throws ConfigBaseException
	{
		WMSResponse response = new WMSResponse();
		// Logs a warning and answers with success and a message without writing any port.
		if (ConfigBase.inTradeShowMode)
		{
			ConfigBase.log.warn(Utils.valueOf("", 7 - -16));
			response.success = true;
			response.message = Severity.getChars(-60 - 53, "");
		}
		else
		{
			// vhostName is not part of the serialised form, so each entry takes it from this
			// request, and both its key-map entries are set before saving.
			for(HostPortConfigAdv hostPortConfigAdv : hostPortAdvList)
			{
				hostPortConfigAdv.setVhostName(this.getStringVariable(Severity.getChars(842/221, "")));
				hostPortConfigAdv.stringKeyMap.put(Severity.getChars(29 * 51, ""), hostPortConfigAdv.getVhostName());
				hostPortConfigAdv.stringKeyMap.put(Utils.valueOf("", 59 * 29), hostPortConfigAdv.getName());
				response = hostPortConfigAdv.saveObject();
				// The first failing response is returned; ports saved before it stay saved, and an
				// empty list returns the fresh WMSResponse unchanged.
				if (!response.isSuccess())
					break;
			}
		}
		return response;
	}
 
	public String getFilename()
	{
		// Same path rule as in HostPortConfigAdv: vhost directory, a joining string, then the XML
		// file name.
		String vhostDir = VHostsConfig.getVHostDir(this.getStringVariable(Utils.valueOf("", 89 + 64)));
		return vhostDir + com.lanteza.wms.rest.Utils.valueOf("", 60 + 72) + this.getXMLFilename();
	}
	
	public static HostportsTuneConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsClientSecurity)
	{
		// Builds the URL from a single key and the vhost name, since this resource has no port
		// path variable.
		return (HostportsTuneConfig)getObjectFromREST(getUrl(Severity.getChars(1437/248, ""), vhostName, HostportsTuneConfig.class),HostportsTuneConfig.class, wmsClientSecurity);
	}

}
