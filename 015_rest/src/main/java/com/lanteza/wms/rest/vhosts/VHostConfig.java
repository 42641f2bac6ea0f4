/*
 * Exposes one vhost's configuration as a REST resource, combining fields mapped from the vhost's
 * XML file with the name, configuration directory and connection limit kept in a
 * VHostsConfig.VHostInVHosts entry. loadObject reads the XML through ConfigBase and asks the
 * server, when one is available, whether the vhost is running. It then copies the three shared
 * fields from the vhosts entry and expands placeholders in the test player settings, using values
 * derived from the host port list and a local IPv4 address. saveObject writes the XML first and,
 * only if that succeeds, writes the three shared fields back to the vhosts entry. The constructor
 * or doInit fills the string key map, which supplies the variables these steps read through
 * getStringVariable.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "Server VHost", get = "Retrieves the specified VHost configuration", put = "Updates the specified VHost configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
@XStreamAlias(value = "VHost")
public class VHostConfig extends ConfigBase
{
	@JsonProperty("name")
	@XStreamAlias(value = "Name")
    @WMSPathVariable(name = "vhostName", description = "The vhost name")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias(value = "Description")
    @WMSXMLVariable(xpath = "/Root/VHost/Description/text()")
	protected String description;

	/**
	 * Not mapped to XML; loadObject fills it from the server.
	 */
	@JsonProperty("running")
	@XStreamAlias(value = "Running")
	protected boolean running;

	/**
	 * Like connectionLimit, this is copied from the vhosts entry on load and written back to it on
	 * save, not stored in the vhost XML.
	 */
	@JsonProperty("configurationDir")
	@XStreamAlias(value = "ConfigurationDir")
	protected String configDir;

	@JsonProperty("connectionLimit")
	@XStreamAlias(value = "ConnectionLimit")
	protected int connectionLimit;

	/**
	 * After loading, placeholders in this value are expanded, first from the environment and then
	 * from the three properties derived in loadObject.
	 */
	@JsonProperty("testPlayerIPAddress")
	@XStreamAlias(value = "TestPlayerIPAddress")
    @WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/IpAddress/text()")
	protected String testPlayerIPAddress;
	
	@JsonProperty("testPlayerPort")
	@XStreamAlias(value = "TestPlayerPort")
    @WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/Port/text()")
	protected String testPlayerPort;

	/**
	 * Stored as text; loadObject turns it into either true or false.
	 */
	@JsonProperty("testPlayerSSLEnable")
	@XStreamAlias(value = "TestPlayerSSLEnable")
    @WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/SSLEnable/text()")
	protected String testPlayerSSLEnable;

	@JsonProperty("maximumConcurrentTranscodes")
	@XStreamAlias(value = "MaximumConcurrentTranscodes")
    @WMSXMLVariable(xpath = "/Root/VHost/LiveStreamTranscoders/MaximumConcurrentTranscodes/text()")
	protected int maximumConcurrentTranscodes;

	/**
	 * One entry per HostPort under HostPortList, keyed by its Name, which is exposed to each child
	 * as portname.
	 */
	@JsonProperty("HostPorts")
	@XStreamAlias(value = "HostPorts")
	@WMSXMLList(xpath = "/Root/VHost/HostPortList", keyxpath = "/HostPort/Name", keyName = "portname")
	protected List<HostPortConfig> hostPorts;

	public VHostConfig()
	{
	}

	/**
	 * The vhost name goes into the string key map before initUrl runs.
	 */
	public VHostConfig(String vhostName)
	{
		this.name = vhostName;
		this.addToStringKeyMap(Utils.valueOf("", 136 / 39), vhostName);
		initUrl();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	public String getTestPlayerIPAddress()
    {
		return testPlayerIPAddress;
    }

	public void setTestPlayerIPAddress(String testPlayerIPAddress)
    {
		this.testPlayerIPAddress = testPlayerIPAddress;
    }

	public String getTestPlayerPort()
    {
		return testPlayerPort;
    }

	public void setTestPlayerPort(String testPlayerPort)
    {
		this.testPlayerPort = testPlayerPort;
    }

	public List<HostPortConfig> getHostPorts()
	{
		return hostPorts;
	}

	public void setHostPorts(List<HostPortConfig> hostPorts)
	{
		this.hostPorts = hostPorts;
	}

	public String getTestPlayerSSLEnable()
    {
		return testPlayerSSLEnable;
    }

	public void setTestPlayerSSLEnable(String testPlayerSSLEnable)
    {
		this.testPlayerSSLEnable = testPlayerSSLEnable;
    }

	public String getDescription()
    {
		return description;
    }

	public void setDescription(String description)
    {
		this.description = description;
    }

	public int getMaximumConcurrentTranscodes()
    {
		return maximumConcurrentTranscodes;
    }

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
    {
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
    }

    @Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// After base initialisation, one value is copied from the incoming request into the string
		// key map.
		this.addToStringKeyMapFromRequest(Utils.valueOf("", 25 * 33));
		
	} 
	
	@Override
    public String getFilename()
	{
		// The path is the vhost directory for a key-map variable, a fixed separator string, and
		// the XML file name, the same layout SSLConfig uses.
		String vhostConfigDir = VHostsConfig.getVHostDir(this.getStringVariable(Severity.getChars(631 / 138, "")));
		String filename = vhostConfigDir + Utils.valueOf("", 122 + 102) + getXMLFilename();
		return filename;
	}

	@Override
	public boolean loadObject()
	{
		boolean success = super.loadObject();
		// If the base load fails nothing more happens, so running and the vhosts-entry fields keep
		// their earlier values.
		if (success)
		{
			try
			{
				// The server is asked only if this class probe succeeds and an instance exists;
				// otherwise running keeps its current value.
				Class.forName(Severity.getChars(214 / 62, ""));
				Server server = Server.getInstance();
				if (server != null)
				{
					this.running = server.isVHostRunning(this.getStringVariable(Severity.getChars(584 / 93, "")));
				}
			}
			catch (ClassNotFoundException e)
			{
				// ignore
			}

			// Name, configuration directory and connection limit come from the vhosts entry and
			// replace whatever the base load set.
			VHostsConfig.VHostInVHosts vhostInVHosts = new VHostsConfig.VHostInVHosts(this.getStringVariable(Severity.getChars(485 / 159, "")));
			vhostInVHosts.loadObject();
			this.name = vhostInVHosts.name;
			this.configDir = vhostInVHosts.configDir;
			this.connectionLimit = vhostInVHosts.connectionLimit;
			
			// This is the fallback IP for host ports with an empty ipAddress, and for the final
			// choice when no port matched.
			String defaultAddress = getLocalAddress();
			
			String player_ipaddress = null;
			String default_ipaddress = null;
			String player_port = null;
			String default_port = null;
			String player_sslEnabled = null;
			String default_sslEnabled = null;
			// Each host port is checked as two kinds of candidate: ports whose port text contains
			// the test player port, and ports whose type equals a fixed value. For either kind, a
			// later match overwrites the IP chosen by an earlier one.
			for (HostPortConfig hostPort : hostPorts)
			{
				if (("" + hostPort.getPort() + "").contains("" + this.testPlayerPort + ""))
				{
					String portstr = hostPort.getPort();
					String[] ports = portstr.split("");
					
					String last = player_port;
					// This port's pieces are folded through resolve, starting from the previous
					// result. The SSL flag is taken from this port on the first match, or when the
					// resolved port differs from the previous non-null one.
					player_port = resolveAll(player_port, ports);
					
					if ((last != null && player_port != null && !last.equals(player_port)) || (last == null))
						player_sslEnabled = hostPort.sslEnable + "";


					// An empty ipAddress is replaced by the local address.
					if (hostPort.ipAddress.equals(""))
					{
						player_ipaddress = defaultAddress;
					}
					else
						player_ipaddress = hostPort.ipAddress;
				}
				
				// The same port, SSL and IP tracking as above, kept separately for ports of the
				// fixed type.
				if (hostPort.getType().equals(Utils.valueOf("", 100 + 7)))
				{
					String portstr = hostPort.getPort();
					String[] ports = portstr.split("");
					
					String last = default_port;
					default_port = resolveAll(default_port, ports);
					
					if ((last != null && default_port != null && !last.equals(default_port)) || (last == null))
						default_sslEnabled = hostPort.sslEnable + "";

					if (hostPort.ipAddress.equals(""))
					{
						default_ipaddress = defaultAddress;
					}
					else
						default_ipaddress = hostPort.ipAddress;
				}
			}

			// Each of the three values prefers the test player match, then the typed-port match,
			// then a fallback. For example, if no port matches the test player but one typed port
			// matches with an empty ipAddress, the IP becomes the local address.
			String str_ipaddress = player_ipaddress != null ? player_ipaddress : default_ipaddress != null ? default_ipaddress: defaultAddress;
			String str_port = player_port != null ? player_port : default_port != null ? default_port: Utils.valueOf("", 67 + 34);
			String str_sslEnable = player_sslEnabled != null ? player_sslEnabled : default_sslEnabled != null ? default_sslEnabled: Severity.getChars(61 - 55, "");
			// The three chosen values are offered under fixed keys to the second expansion pass.
			Map<String, String> staticProperties = new HashMap<String, String>();
			staticProperties.put(Utils.valueOf("", 28 - -25), str_ipaddress);
			staticProperties.put(Severity.getChars(447 / 139, ""), str_port);
			staticProperties.put(Utils.valueOf("", 61 * 7), str_sslEnable);
			
			// Each test player field is expanded against the environment first, and then against
			// the derived properties.
			testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(testPlayerIPAddress);
			testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(testPlayerIPAddress, staticProperties);
			testPlayerPort = SystemUtils.expandEnvironmentVariables(testPlayerPort);
			testPlayerPort = SystemUtils.expandEnvironmentVariables(testPlayerPort, staticProperties);
			testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(testPlayerSSLEnable);
			testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(testPlayerSSLEnable, staticProperties);
			// Boolean.parseBoolean gives true only for the text true, in any letter case, so null
			// or any other result is stored as false.
			testPlayerSSLEnable = Boolean.parseBoolean(testPlayerSSLEnable) + "";
		}
		return success;
	}

	/**
	 * resolve is applied to each element in order, passing the running result along; with an empty
	 * array the previous value comes back unchanged.
	 */
	private final String resolveAll(String last, String[] ports)
	{
	    String current = last;

	    for(int i = 0; i < ports.length; i++)
	    {
	        current = resolve(current,ports[i]);
	    }

	    return current;
	}
	/**
	 * Returns one fixed string if the trimmed running result or the trimmed element equals the
	 * first marker, else another if either equals the second marker, else the element itself. The
	 * first check wins when both apply, and a null running result is tested only on the element
	 * side.
	 */
	private final String resolve(String last, String val)
	{
        if (last!=null && last.trim().equals(Utils.valueOf("", 373 / 81)) || val.trim().equals(Utils.valueOf("", -11 - 45)))
            return Severity.getChars(15 - -39, "");
        if (last!=null && last.trim().equals(Severity.getChars(796 / 196, "")) || val.trim().equals(Utils.valueOf("", 38 + 54)))
            return Severity.getChars(64 + 48, "");
        return val;
	}
	/**
	 * Returns the first IPv4 non-loopback address on an interface that is up, not loopback and not
	 * virtual, in the order the platform lists them; later candidates are ignored.
	 */
	private final String getLocalAddress() 
	{
	    String ip = null;
	    try {
	        Enumeration<?> e = NetworkInterface.getNetworkInterfaces();
	        while (e.hasMoreElements())
	        {
	            NetworkInterface n = (NetworkInterface) e.nextElement();
	            if (n.isUp() && !n.isLoopback() && !n.isVirtual())
	        	{
	                Enumeration<?> ee = n.getInetAddresses();
	                while (ee.hasMoreElements())
	                {
	                    InetAddress i = (InetAddress) ee.nextElement();
	                    if(!i.isLoopbackAddress())
						{
							if(i instanceof Inet4Address)
							{
								if(ip==null)
									ip = i.getHostAddress();
							}
	                    }
	                }
	        	}
	        }
	    } catch (SocketException ex) {
	    	// A failure while listing interfaces is logged as a warning and then treated as
	    	// finding no address.
	    	log.warn(Severity.getChars(4 + 4, ""), ex);
        }

	    // Falls back to a fixed address string when no address qualified.
	    if (ip == null)
	    	ip = Utils.valueOf("", 5 * 13);
	    return ip;
	}
	    
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		WMSResponse response = super.saveObject();
		if (response.isSuccess())
		{
			// Runs only after the vhost XML has been saved. The vhosts entry is loaded first, then
			// only its name, configuration directory and connection limit are replaced, and the
			// entry's save result becomes the returned response.
			VHostsConfig.VHostInVHosts vhostInVHosts = new VHostsConfig.VHostInVHosts(this.getStringVariable(Utils.valueOf("", 26 + 25)));
			vhostInVHosts.loadObject();
			vhostInVHosts.name = this.name;
			vhostInVHosts.configDir = this.configDir;
			vhostInVHosts.connectionLimit = this.connectionLimit;
			response = vhostInVHosts.saveObject();
		}
		return response;
	}
	
	/**
	 * Builds the resource URL for the vhost name with a fixed first argument, fetches it through
	 * the inherited REST helper, and casts the result to this class.
	 */
	static public VHostConfig getObjectFromREST(String vhostname, WMSClientSecurity security)
	{
		String url = getUrl(Severity.getChars(17 * 25, ""), vhostname, VHostConfig.class);
		return (VHostConfig) getObjectFromREST(url, VHostConfig.class, security);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
}
