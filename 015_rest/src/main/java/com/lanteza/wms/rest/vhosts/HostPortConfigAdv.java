/*
 * Presents one vhost host port's basic fields and its advanced socket settings as a REST resource
 * backed by the vhost's XML file. Most fields are tied by XPath to the HostPort element whose Name
 * matches {portname}, and the advanced ones are grouped into one settings section. The REST
 * framework creates instances through the no-arg constructor and doInit, which copy key values
 * from the request; code can also build one directly from a vhost and port name, which fills the
 * key map and URL itself. loadObject reads stored values through the base class and then derives
 * processorCountAutoValue from the port type, while getDefaultConfigBaseAdv picks default values
 * by type.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HostPortAdv")
@WMSDescription(text = "Server HostPort, Advanced settings", get = "Retrieves the advanced HostPort configuration for the specified vhost and port") 
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}/adv", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
public class HostPortConfigAdv extends ConfigBaseAdv
{
	/**
	 * Not serialised; set by the two-arg constructor or setter, and overwritten from the request
	 * variables in getDefaultConfigBaseAdv.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Doubles as the portname path variable; the same {portname} placeholder selects the HostPort
	 * element in every XPath of this class.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "portname", description = "The port name")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;
	
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "type", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;

	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "ipAddress", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String IPAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "processorCount", hidden=true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;

	@JsonProperty("processorCount")
	@XStreamAlias("ProcessorCount")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/ProcessorCount/text()")
	protected String processorCount;

	/**
	 * Has no XPath, so it is never read from or written to the XML file; loadObject computes it.
	 */
	@JsonProperty("processorCountAutoValue")
	@XStreamAlias("ProcessorCountAutoValue")
	protected int processorCountAutoValue;
	
	// Advanced Settings
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "reuseAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReuseAddress/text()")
	protected boolean reuseAddress;

	/**
	 * The int and boolean settings from here on default to 0 and false until a load fills them.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "receiveBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "readBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "sendBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "keepAlive")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "acceptorBackLog")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/AcceptorBackLog/text()")
	protected int acceptorBackLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "trafficClass")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TrafficClass/text()", canRemove=true)
	protected int trafficClass;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "oobInline")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/OobInline/text()", canRemove=true)
	protected boolean oobInline;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "soLingerTime")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SoLingerTime/text()", canRemove=true)
	protected int soLingerTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "tcpNoDelay")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TcpNoDelay/text()", canRemove=true)
	protected boolean tcpNoDelay;
	
	public HostPortConfigAdv()
	{
		super();
		// Gives type a starting value, because getDefaultConfigBaseAdv and loadObject call methods
		// on type and would fail on null.
		this.type = Utils.valueOf("", -49 - 24);
	}

	/**
	 * Used when building an instance outside a request, for example by HostportsTuneConfig for
	 * each port it lists.
	 */
	public HostPortConfigAdv(String vhostName, String name)
	{
		super();
		
		this.type = Severity.getChars(17+16, "");
		this.vhostName = vhostName;
		this.name = name;
		
		// The key map entries are added before initUrl so they are present when the URL is
		// initialised.
		addFieldForKeyMap(Severity.getChars(65-12, ""), "");
		addToStringKeyMap(Severity.getChars(47*45, ""), name);
		addToStringKeyMap(Severity.getChars(82-67, ""), vhostName);
		initUrl();
	}

	/**
	 * Request path: after base setup, copies two path values from the request into the key map, as
	 * the two-arg constructor does for direct construction.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", 60-31));
		addToStringKeyMapFromRequest(Severity.getChars(2151/471, ""));
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getIPAddress() {
		return IPAddress;
	}

	public void setIPAddress(String iPAddress) {
		IPAddress = iPAddress;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProcessorCount() {
		return processorCount;
	}

	public void setProcessorCount(String processorCount) {
		this.processorCount = processorCount;
	}

	public int getProcessorCountAutoValue() {
		return processorCountAutoValue;
	}

	public void setProcessorCountAutoValue(int processorCountAutoValue) {
		this.processorCountAutoValue = processorCountAutoValue;
	}

	public boolean isReuseAddress() {
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getReadBufferSize() {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public int getTrafficClass() {
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}

	public boolean isOobInline() {
		return oobInline;
	}

	public void setOobInline(boolean oobInline) {
		this.oobInline = oobInline;
	}

	public int getSoLingerTime() {
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime) {
		this.soLingerTime = soLingerTime;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}
	
	/**
	 * Builds the file path by joining the directory of the vhost named in the request variables, a
	 * string from Utils.valueOf and the XML file name.
	 */
	public String getFilename()
	{
		String vhostDir = VHostsConfig.getVHostDir(this.getStringVariable(Severity.getChars(328/65, "")));
		return vhostDir + Utils.valueOf("", 15 + 56) + this.getXMLFilename();
	}

	/**
	 * Client-side fetch: puts the vhost and port names into a key map, turns it into this class's
	 * URL and casts the base-class result.
	 */
	public static HostPortConfigAdv getObjectFromREST(String vhostName, String name, WMSClientSecurity wmsClientSecurity)
	{
		Map<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Utils.valueOf("", -16 - 37), vhostName);
		stringKeyMap.put(Severity.getChars(337/76, ""), name);
		return (HostPortConfigAdv)getObjectFromREST(getUrl(stringKeyMap,HostPortConfigAdv.class),HostPortConfigAdv.class,wmsClientSecurity);
	}
	
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * Starts from the base defaults and replaces them with a freshly built instance only for two
	 * specific type values; any other type keeps the base defaults.
	 */
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv configBaseAdvDefaults = super.getDefaultConfigBaseAdv();
		
		// vhostName is refreshed first because the replacement instances are built with it.
		this.vhostName = this.getStringVariable(Utils.valueOf("", 3 * 61));
		
		// known port types get defaults from a freshly constructed instance
		if (this.type.equals(Utils.valueOf("", 18 - 23)))
			configBaseAdvDefaults = new HostPortConfigAdv(this.vhostName,Severity.getChars(49-58, ""));

		else if (this.type.equals(Utils.valueOf("", 991 / 236)))
			configBaseAdvDefaults = new HostPortConfigAdv(this.vhostName,Utils.valueOf("", 9-5));

		return configBaseAdvDefaults;
	}

	/**
	 * Returns a fixed name from Utils.valueOf, independent of any instance state.
	 */
	protected String getDefalutXMLFilename()
	{
		return Utils.valueOf("", 7 * 59);
	}

	public boolean loadObject()
	{
		// The base load result is returned unchanged whatever happens in the auto-value step
		// below.
		boolean result = super.loadObject();
		
		try
		{
			// If this class lookup fails, the ClassNotFoundException is caught, the tuning handler
			// is never touched and processorCountAutoValue keeps its earlier value, 0 for a fresh
			// instance.
			Class.forName(Utils.valueOf("", 15 + 112));

			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			// type is lowercased first, so the match ignores case; two types take the tuning
			// handler's suggestion and every other type gets a fixed 2.
			if (this.type.toLowerCase().equals(Severity.getChars(33 * 35, "")))
				this.processorCountAutoValue = tuningHandler.getSuggestedHostPortStreamingProcessorCount();
			else if (this.type.toLowerCase().equals(Severity.getChars(51 * 37, "")))
				this.processorCountAutoValue = tuningHandler.getSuggestedHostPortAdminProcessorCount();
			else
				this.processorCountAutoValue = 2;
		}
		catch (ClassNotFoundException e)
		{
		}

		return result;
	}
	
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		return super.saveObject();
	}
}
