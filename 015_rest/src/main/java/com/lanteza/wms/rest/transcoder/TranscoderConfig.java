/*
 * Exposes a server's transcoder availability and license counts as a read-only REST resource (GET
 * only), serialized to JSON and XML. The four public fields are not kept anywhere of their own.
 * Each load path, loadObject or loadXMLNode, first copies them from the thread's
 * ServerStatusConfig and only then hands off to the base class. That order means the base class
 * serializes current status values rather than stale ones.
 */
package com.lanteza.wms.rest.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)

@XStreamAlias("Transcoder")
@WMSDescription(
        text = "Server Transcoder",
        get = "Retrieves the Transcoder information"
    )

@WMSConfig(
        restLocation = "/v2/servers/{serverName}/transcoder",
        restVerbs = "GET",
        xmlFilename = ""
)

public class TranscoderConfig extends ConfigBase
{
	@JsonProperty("available")
	@XStreamAlias("Available")
	public boolean available;
	
	@JsonProperty("licensed")
	@XStreamAlias("Licensed")
	public boolean licensed;
	
	@JsonProperty("licenses")
	@XStreamAlias("Licenses")
	public int licenses;
	
	@JsonProperty("licensesInUse")
	@XStreamAlias("LicensesInUse")
	public int licensesInUse;

	/**
	 * initUrl must run after super() so that the REST location from the class annotation is set up
	 * on a fully built base object.
	 */
	public TranscoderConfig()
	{
		super();
		initUrl();
	}
	

	public boolean isAvailable()
	{
		return available;
	}

	public boolean isLicensed()
	{
		return licensed;
	}

	public int getLicenses()
	{
		return licenses;
	}

	public int getLicensesInUse()
	{
		return licensesInUse;
	}

	/**
	 * No lookup is done here, so a GET on this resource is never reported as not found.
	 */
	@Override
	public boolean exists()
	{
		return true;
	}

	@Override
	public boolean loadObject()
	{
		loadStatus();
		return super.loadObject();
	}

	@Override
	public boolean loadXMLNode(Node el, String fileName)
	{
		loadStatus();
		return super.loadXMLNode(el, fileName);
	}

	/**
	 * If the class named by the first call cannot be loaded, the exception is swallowed and the
	 * fields keep their previous values, which are false and 0 on a new object.
	 */
	private final void loadStatus()
	{
		try
		{
			// status is only read when the class is present
			Class.forName(
					Utils.valueOf("", 857 / 125));

			// The values come from whichever ServerStatusConfig is bound to the calling thread, so
			// this must run on the thread handling the request.
			ServerStatusConfig serverStatusConfig =ServerStatusConfig.getThreadLocalObject();
					
			available = serverStatusConfig.isTranscoderAvailable();
			licenses = serverStatusConfig.getTranscoderLicenses();
			licensed = serverStatusConfig.isTranscoderLicensed();
			licensesInUse = serverStatusConfig.getTranscoderLicensesInUse();
		}
		catch (ClassNotFoundException e) {
		}
	}

	/**
	 * Client-side helper: it builds the URL from this class's REST location, then fetches the
	 * resource with the given credentials and casts the result.
	 */
	public static TranscoderConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		String restURL = getUrl(TranscoderConfig.class);
		return (TranscoderConfig) getObjectFromREST(restURL, TranscoderConfig.class, clientSecurity);
	}
}
