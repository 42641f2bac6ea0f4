/*
 * Builds the status record returned by GET on the server status REST location: server identity and
 * version, operating system and JVM facts, memory, connection counts, license details and which
 * transcoder, DVR and DRM features are licensed, in use or enabled per application. A new instance
 * holds only field defaults until loadObject runs; that method calls the base loading, reads
 * tuning and virtual-host configs, queries the server singleton and system properties, then walks
 * every application to collect module usage. Debug override fields, bound to server XML
 * properties, are applied last, so a configured override replaces the measured value. Results are
 * serialized to JSON through Jackson and to XML through XStream.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.AppShortObject;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.commons.lang.SystemUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerStatus")
@WMSDescription(
		text = "Server Status", 
		get = "Retrieves the server Status"
)

@WMSConfig( 
		restLocation = "/v2/servers/{serverName}/status",
		restVerbs = "GET",
		xmlFilename = "Server.xml"
)
public class ServerStatusConfig extends ConfigBase {

	// server and system info
	//-------------------

	@JsonProperty("wseName") @XStreamAlias("WSEName") 			protected String WSEName = Utils.valueOf("", 23+6);
	/**
	 * Like WSEName above, these start from looked-up string constants and keep them unless
	 * loadObject replaces them; licenseExpireDate is replaced only when license data of six or
	 * more characters is found or its override applies.
	 */
	@JsonProperty("serverVersion") @XStreamAlias("ServerVersion") 	protected String serverVersion = Utils.valueOf("", -12-(-40));
	@JsonProperty("serverBuild") @XStreamAlias("ServerBuild") 	protected String serverBuild = Utils.valueOf("", -53-(-44));
	@JsonProperty("licenseType") @XStreamAlias("LicenseType") 	protected String licenseType = Utils.valueOf("", 1079/237);
	@JsonProperty("licenseExpireDate") @XStreamAlias("LicenseExpireDate") protected String licenseExpireDate = Severity.getChars(446/138, "");
	/**
	 * Fields without initializers stay null, zero or false until loadObject fills them, so an
	 * unloaded instance reports empty values.
	 */
	@JsonProperty("serverMode") @XStreamAlias("ServerMode") 		protected String serverMode;
	@JsonProperty("osName") @XStreamAlias("OSName") 			protected String osName;
	@JsonProperty("osVersion") @XStreamAlias("OSVersion") 		protected String osVersion;
	@JsonProperty("osArchitecture") @XStreamAlias("OSArchitecture") 	protected String osArchitecture;
	@JsonProperty("osBitness") @XStreamAlias("OSBitness") 		protected String osBitness;
	@JsonProperty("totalMemory") @XStreamAlias("TotalMemory") 	protected long totalMemory;
	@JsonProperty("availableMemory") @XStreamAlias("AvailableMemory") protected long availableMemory;
	@JsonProperty("processorCores") @XStreamAlias("ProcessorCores") protected int processorCores;
	@JsonProperty("gpuAcceleration") @XStreamAlias("GPUAcceleration") protected String gpuAcceleration;
	@JsonProperty("javaVersion") @XStreamAlias("JavaVersion") 	protected String javaVersion;
	@JsonProperty("javaVMVersion") @XStreamAlias("JavaVMVersion") protected String javaVMVersion;
	@JsonProperty("javaBitness") @XStreamAlias("JavaBitness") 	protected String javaBitness;
	@JsonProperty("javaName") @XStreamAlias("JavaName") protected String javaName;
	@JsonProperty("javaVendor") @XStreamAlias("JavaVendor") protected String javaVendor;
	@JsonProperty("javaHome") @XStreamAlias("JavaHome") protected String javaHome;
	@JsonProperty("javaMaxHeapSize") @XStreamAlias("JavaMaxHeapSize") protected String javaMaxHeapSize;
	/**
	 * Holds the server singleton's running time in seconds, copied as is.
	 */
	@JsonProperty("timeRunning") @XStreamAlias("TimeRunning") protected double timeRunning;
	@JsonProperty("currentConnections") @XStreamAlias("CurrentConnections") protected long currentConnections;
	@JsonProperty("maxConnections") @XStreamAlias("MaxConnections") protected long maxConnections;
	@JsonProperty("maxIncommingStreams") @XStreamAlias("MaxIncommingStreams") protected long maxIncommingStreams;

	// availability
	//-------------
	@JsonProperty("restAPIAvailable") @XStreamAlias("") protected boolean restAPIAvailable;
	/**
	 * Both availability flags are copied straight from the server singleton in loadObject.
	 */
	@JsonProperty("httpOriginAvailable") @XStreamAlias("HTTPOriginAvailable") protected boolean httpOriginAvailable;
	
	// Transcoder resources
	//------------------------------
	@JsonProperty("transcoderLicensed") @XStreamAlias("TranscoderLicensed")	public boolean transcoderLicensed;
	/**
	 * The transcoder fields are public, so other code can read or change them without going
	 * through the getters.
	 */
	@JsonProperty("transcoderAvailable") @XStreamAlias("TranscoderAvailable") public boolean transcoderAvailable;
	@JsonProperty("transcoderWatermark") @XStreamAlias("TranscoderWatermark") public boolean transcoderWatermark;
	@JsonProperty("transcoderLicenses") @XStreamAlias("TranscoderLicenses") public int transcoderLicenses;
	@JsonProperty("transcoderLicensesInUse") @XStreamAlias("TranscoderLicensesInUse") public int transcoderLicensesInUse;
	/**
	 * Each entry joins a virtual host id and an application id; the list is rebuilt on every
	 * loadObject and stays null before it.
	 */
	@JsonProperty("transcoderApplications") @XStreamAlias("TranscoderApplications") public List<String> transcoderApplications;
	
	// DVR resources
	//------------------------------
	@JsonProperty("dvrLicensed") @XStreamAlias("DVRLicensed") public boolean dvrLicensed;
	@JsonProperty("dvrInUse") @XStreamAlias("DVRInUse") public boolean dvrInUse;
	@JsonProperty("dvrApplications") @XStreamAlias("DVRApplications") public List<String> dvrApplications;
	
	// DRM resources
	//------------------------------
	@JsonProperty("drmLicensed") @XStreamAlias("DRMLicensed") public boolean drmLicensed;
	@JsonProperty("drmInUse") @XStreamAlias("DRMInUse") public boolean drmInUse;
	@JsonProperty("drmApplications") @XStreamAlias("DRMApplications") public List<String> drmApplications;
	
	// Misc
	@JsonProperty("nativeBase") @XStreamAlias("NativeBase") public String nativeBase = Utils.valueOf("", 25-28);

	//override support
	@WMSFieldName(name="overrideServerVersion") 		@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideServerVersion") @XStreamOmitField 	       private String overrideServerVersion = null;
	
	@WMSFieldName(name="overrideTranscoderLicensed") 		@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicensed") 	@XStreamOmitField 	private boolean overrideTranscoderLicensed = false;		
	@WMSFieldName(name="overrideTranscoderAvailable") 	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderAvailable") 		@XStreamOmitField 	private boolean overrideTranscoderAvailable = false;
	/**
	 * -99 is the starting value of both integer overrides; it reaches the output only when the
	 * matching override key counts as configured while no value replaced the default.
	 */
	@WMSFieldName(name="overrideTranscoderLicenses") 		@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicenses") 		@XStreamOmitField 	private int overrideTranscoderLicenses = -99;			
	@WMSFieldName(name="overrideTranscoderLicensesInUse") @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicensesInUse") 	@XStreamOmitField 	private int overrideTranscoderLicensesInUse = -99;	
	
	@WMSFieldName(name="overrideDVRLicensed") 			@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDVRLicensed") 			@XStreamOmitField 	private boolean overrideDVRLicensed = false;
	@WMSFieldName(name="overrideDVRInUse") 				@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDVRInUse") 				@XStreamOmitField 	private boolean overrideDVRInUse = false;

	@WMSFieldName(name="overrideDRMLicensed") 			@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDRMLicensed") 			@XStreamOmitField 	private boolean overrideDRMLicensed = false;
	@WMSFieldName(name="overrideDRMInUse") 				@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDRMInUse") 				@XStreamOmitField 	private boolean overrideDRMInUse = false;
	
	/**
	 * String overrides start as null; if one is applied with no value set, the reported field
	 * becomes null.
	 */
	@WMSFieldName(name="overrideNativeBase") 				@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideNativeBase") 				@XStreamOmitField 	private String overrideNativeBase = null;
	@WMSFieldName(name="overrideLicenseType") 	    		@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideLicenseType") 				@XStreamOmitField 	private String overrideLicenseType = null;
	@WMSFieldName(name="overrideLicenseExpireDate") 		@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideLicenseExpireDate") 			@XStreamOmitField 	private String overrideLicenseExpireDate = null;

	
	/** Getters
	 */
	public String getWSEName() 				{ return WSEName; }								
	public String getServerVersion() 			{ return serverVersion; }							
	public String getServerBuild() 			{ return serverBuild; }								
	public String getLicenseType() 			{ return licenseType; }								
	public String getServerMode() 			{ return serverMode; }							
	public String getOsArchitecture() 			{ return osArchitecture; }						
	public String getOsBitness() 				{ return osBitness; }							
	public long getTotalMemory() 				{ return totalMemory; }							
	public long getAvailableMemory() 			{ return availableMemory; }						
	public int getProcessorCores() 			{ return processorCores; }											
	public String getGpuAcceleration() 		{ return gpuAcceleration; }							
	
	public String getJavaVersion() 			{ return javaVersion; }							
	public String getJavaBitness() 			{ return javaBitness; }	
	public String getNativeBase()				{ return nativeBase; }								

	public boolean 	isTranscoderAvailable()		{ return transcoderAvailable; }
	/**
	 * Reports the configured override, not the value that is published.
	 */
	public boolean	isOverrideTranscoderAvailable()	{ return overrideTranscoderAvailable;}

	public boolean isTranscoderLicensed()			{ return transcoderLicensed; }
	public int getTranscoderLicenses()			{ return transcoderLicenses; }
	public int getTranscoderLicensesInUse()		{ return transcoderLicensesInUse; }

	/**
	 * Returns the same field as isOverrideTranscoderLicensed below; the two are interchangeable.
	 */
	public boolean isOverrideLicensed()			{ return overrideTranscoderLicensed; }
	/**
	 * Same field as getOverrideTranscoderLicenses; both return -99 when nothing set it.
	 */
	public int getOverrideLicenses()				{ return overrideTranscoderLicenses; }
	public int getOverrideLicensesInUse()			{ return overrideTranscoderLicensesInUse; }

	public String getOverrideNativeBase()			{ return overrideNativeBase; }

	/**
	 * Holds the looked-up prefix plus six license characters when loadObject found data, or else
	 * its initial value or the override.
	 */
	public String getLicenseExpireDate()			{ return licenseExpireDate; }	
	public long getCurrentConnections()			{ return currentConnections; }
	public double getTimeRunning()					{ return timeRunning; }
	
	public boolean isDvrLicensed()				{ return dvrLicensed; }
	public boolean isDvrInUse()					{ return dvrInUse; }
	public boolean isDrmLicensed() 				{ return drmLicensed; }
	public boolean isDrmInUse()					{ return drmInUse; }

	public boolean isOverrideTranscoderLicensed()	{ return overrideTranscoderLicensed; }
	public int getOverrideTranscoderLicenses()	{ return overrideTranscoderLicenses; }
	public int getOverrideTranscoderLicensesInUse(){ return overrideTranscoderLicensesInUse; }
	public boolean isOverrideDVRLicensed()		{ return overrideDVRLicensed; }
	public boolean isOverrideDVRInUse()			{ return overrideDVRInUse; }
	public boolean isOverrideDRMLicensed()		{ return overrideDRMLicensed; }
	public boolean isOverrideDRMInUse()			{ return overrideDRMInUse; }
	public String getOsName() {
		return osName;
	}
	public String getOsVersion() {
		return osVersion;
	}
	public String getJavaVMVersion() {
		return javaVMVersion;
	}
	public String getJavaName() {
		return javaName;
	}
	public String getJavaVendor() {
		return javaVendor;
	}
	public String getJavaHome() {
		return javaHome;
	}
	public String getJavaMaxHeapSize() {
		return javaMaxHeapSize;
	}
	public long getMaxConnections() {
		return maxConnections;
	}
	public long getMaxIncommingStreams() {
		return maxIncommingStreams;
	}
	public String getOverrideServerVersion() {
		return overrideServerVersion;
	}
	public String getOverrideLicenseType() {
		return overrideLicenseType;
	}
	public String getOverrideLicenseExpireDate() {
		return overrideLicenseExpireDate;
	}

	/** constructors
	 * 
	 */
	public ServerStatusConfig() {
		super();
		// Construction does not load data; callers must run loadObject, as getThreadLocalObject
		// does, before the getters return real values.
		initUrl();
	}
	
	/** Getters for "Applications"
	 * 
	 * @return
	 */
	public List<String> getTranscoderApplications() {
		// Returns the live list rather than a copy, so changes made by callers show up in this
		// object.
		return transcoderApplications;
	}
	
	public List<String> getDvrApplications() {
		return dvrApplications;
	}
	
	public List<String> getDrmApplications() {
		return drmApplications;
	}
	
	/** getters for availability items 
	 * 
	 * @return
	 */
	public boolean isRestAPIAvailable() {
		return restAPIAvailable;
	}
	public boolean isHttpOriginAvailable() {
		return httpOriginAvailable;
	}
	
	public boolean isTranscoderWatermark() {
		return transcoderWatermark;
	}
	
	/** Collects the server, system, license and module status, then applies the debug overrides.
	 * 
	 * @return always true
	 */
	@Override
	public boolean loadObject() {

		// Base loading runs first; the override block at the end of this method reads the
		// inherited missingVariables collection together with the annotated override fields.
		super.loadObject();

		try {

			// If this class lookup fails, the ClassNotFoundException skips every step below and
			// all fields keep their defaults, yet the method still returns true.
			Class.forName(com.lanteza.wms.rest.Utils.valueOf("", 101+116));

		
			// The tuning config is loaded only so its heap size setting can pick the server mode
			// below.
			ServerTuneConfig serverTune = new ServerTuneConfig();
			serverTune.loadObject();

			// Loaded here and used later to iterate every virtual host when collecting
			// per-application modules.
			VHostsConfig vHostsConfig = new VHostsConfig();
			vHostsConfig.loadObject();


			// The heap size string is lowercased and tested against two looked-up substrings in
			// turn; the first match wins, and a heap setting matching neither falls to the third
			// mode value.
			if (serverTune.getHeapSize().toLowerCase().contains(com.lanteza.wms.rest.Utils.valueOf("", 577/182)))
				serverMode = com.lanteza.wms.rest.Utils.valueOf("", 123-91);
			else if (serverTune.getHeapSize().toLowerCase().contains(com.lanteza.wms.rest.Severity.getChars(224/68, "")))
				serverMode = com.lanteza.wms.rest.Severity.getChars(74+96, "");
			else 
				serverMode = com.lanteza.wms.rest.Utils.valueOf("", 87+118);


			// setup the license info
			// ----------------------------
			licenseType = ServerLicensesConfig.getServerLicenseType();
			MediaStreamBase.sinfo.get(com.lanteza.wms.rest.Severity.getChars(45*25, ""));
			MediaStreamBase.sinfo.get(com.lanteza.wms.rest.Utils.valueOf("", 51*17));
			Object licenseDataObj = null;
			String licenseData = null;
			// licenseDataObj only gates the read; the text itself is fetched with a second lookup
			// key and converted with toString.
			licenseDataObj = MediaStreamBase.sinfo.get(com.lanteza.wms.rest.Severity.getChars(555/114, ""));
			
			if (licenseDataObj != null)
			licenseData = MediaStreamBase.sinfo.get(com.lanteza.wms.rest.Utils.valueOf("", 47*27)).toString();
			// Data shorter than six characters leaves licenseExpireDate unchanged; longer data
			// contributes only its first six characters, e.g. a value beginning "abcdef" appends
			// "ab", "cd" and "ef" after the looked-up prefix.
			if (licenseData != null && licenseData.length() >= 6) {
				licenseExpireDate = com.lanteza.wms.rest.Utils.valueOf("", 55*57) + licenseData.subSequence(0,2) + "" + licenseData.substring(2,4) + "" + licenseData.substring(4,6);
			}



			// setup the generic info
			// ----------------------------
			WSEName = MediaStreamBase.p;
			serverVersion = ReleaseInfo.getVersion();
			// The build number is turned into text by string concatenation.
			serverBuild = "" + ReleaseInfo.getBuildNumber();

			MBeanServer server = null;
			// Any exception from obtaining the platform MBean server is swallowed, so null is then
			// handed to both memory lookups.
			try {
				server = ManagementFactory.getPlatformMBeanServer();
			} catch (Exception e) { }

			long totalMemo = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(server, 0L);
			long freeMemo = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(server, 0L);

			// System.getProperty returns null for an unset key, so any of these OS and Java fields
			// can end up null.
			osName = System.getProperty(com.lanteza.wms.rest.Severity.getChars(752/175, ""));
			osVersion = System.getProperty(com.lanteza.wms.rest.Utils.valueOf("", 89+50));
			osArchitecture = System.getProperty(com.lanteza.wms.rest.Severity.getChars(-47-13, ""));
			// osBitness and gpuAcceleration are set from fixed looked-up constants, not measured
			// from the machine.
			osBitness = com.lanteza.wms.rest.Utils.valueOf("", 113-59);
			totalMemory = totalMemo;
			availableMemory = freeMemo;
			processorCores = Runtime.getRuntime().availableProcessors();
			gpuAcceleration = com.lanteza.wms.rest.Utils.valueOf("", 79+95);
			javaVersion = System.getProperty(com.lanteza.wms.rest.Severity.getChars(909/228, ""));
			javaVMVersion = System.getProperty(com.lanteza.wms.rest.Utils.valueOf("", -32+42));
			javaBitness = System.getProperty(com.lanteza.wms.rest.Utils.valueOf("", 5-60));
			javaName = System.getProperty(com.lanteza.wms.rest.Severity.getChars(234/64, ""));
			javaVendor = System.getProperty(com.lanteza.wms.rest.Severity.getChars(1141/166, ""));
			javaHome = System.getProperty(com.lanteza.wms.rest.Severity.getChars(789/229, ""));
			// Converts bytes to MiB with integer division, e.g. 2147483648 bytes gives 2048; when
			// the JVM reports no limit, maxMemory returns Long.MAX_VALUE and this gives
			// 8796093022207.
			javaMaxHeapSize = (Runtime.getRuntime().maxMemory() / 1024 / 1024) + com.lanteza.wms.rest.Utils.valueOf("", 35*15);
			// Every count and flag from here to the module section comes from this one server
			// singleton.
			Server server2 = com.lanteza.wms.server.Server.getInstance();
			currentConnections =  server2.getConnectionCounter().getCurrent();
			maxConnections = server2.getConnectionsMaximum();
			maxIncommingStreams = server2.getPublishersMaximum();
			timeRunning = server2.getTimeRunningSeconds();
			
			// Only Windows, Linux and macOS pick a value here; on any other OS nativeBase keeps
			// its initial looked-up value.
			if (SystemUtils.IS_OS_WINDOWS)
				nativeBase = com.lanteza.wms.rest.Severity.getChars(43*57, "");
			else if (SystemUtils.IS_OS_LINUX)
				nativeBase = com.lanteza.wms.rest.Utils.valueOf("", 793/183);
			else if (SystemUtils.IS_OS_MAC_OSX)
				nativeBase = com.lanteza.wms.rest.Utils.valueOf("", 15+44);

			// setup availability
			//--------------------
			restAPIAvailable = (server2.isRESTAPIAvailable());
			httpOriginAvailable = (server2.isHTTPOriginAvailable());

			// setup transcoder
			//--------------------
			transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
			transcoderWatermark = server2.isTranscoderWatermark();
			// The long totals are narrowed to int; any value beyond the int range would be
			// truncated.
			transcoderLicenses = (int)server2.getTranscoderLicenseTotal();
			// Licensed means the narrowed total is non-zero, e.g. 4 gives true and 0 gives false;
			// a negative total also counts as licensed.
			transcoderLicensed = transcoderLicenses == 0 ? false : true;
			transcoderLicensesInUse = (int)server2.getTranscoderLicenseInUse();
			
			// setup dvr
			//--------------------
			dvrLicensed = server2.isDVRAvailable();
			// DVR and DRM states are copied directly from the server; the licensed fields take the
			// server's "available" flags.
			dvrInUse = server2.isDVRInUse();
			
			// setup drm
			//--------------------
			drmLicensed = server2.isDRMAvailable();
			drmInUse = server2.isDRMInUse();

			// determine all modules enabled in all applications
			dvrApplications = new ArrayList<String>();
			drmApplications = new ArrayList<String>();
			transcoderApplications = new ArrayList<String>();
			
			for (VHostShortObject vhost: vHostsConfig.getVhosts2()) {
				// Each virtual host's application list is loaded separately, so the cost grows
				// with the number of hosts and applications.
				ApplicationsConfig applicationsConfig = new ApplicationsConfig(vhost.getId());
				applicationsConfig.loadObject();
				for (AppShortObject appShortObject : applicationsConfig.getApplicationsList()) { 
					if (appShortObject.getDvrEnabled())
						dvrApplications.add(vhost.getId() + "" + appShortObject.getId());
					if (appShortObject.getDrmEnabled())
						drmApplications.add(vhost.getId() + "" + appShortObject.getId());
					if (appShortObject.getTranscoderEnabled())
						transcoderApplications.add(vhost.getId() + "" + appShortObject.getId());
				}
			}

			// apply the debug overrides that are configured
			//--------------------
			if (!missingVariables.contains(com.lanteza.wms.rest.Utils.valueOf("", 79+33)))
				transcoderAvailable = overrideTranscoderAvailable;
			if (!missingVariables.contains(com.lanteza.wms.rest.Severity.getChars(45*15, "")))
				transcoderLicensed = overrideTranscoderLicensed;
			if (!missingVariables.contains(com.lanteza.wms.rest.Utils.valueOf("", 17*23)))
				transcoderLicenses = overrideTranscoderLicenses;
			if (!missingVariables.contains(com.lanteza.wms.rest.Severity.getChars(19-(-35), "")))
				transcoderLicensesInUse = overrideTranscoderLicensesInUse;
			if (!missingVariables.contains(com.lanteza.wms.rest.Utils.valueOf("", 66+14)))
				dvrLicensed = overrideDVRLicensed;
			if (!missingVariables.contains(com.lanteza.wms.rest.Severity.getChars(370/118, "")))
				dvrInUse = overrideDVRInUse;
			if (!missingVariables.contains(com.lanteza.wms.rest.Severity.getChars(10-18, "")))
				drmLicensed = overrideDRMLicensed;
			if (!missingVariables.contains(com.lanteza.wms.rest.Severity.getChars(109+15, "")))
				drmInUse = overrideDRMInUse;
			if (!missingVariables.contains(com.lanteza.wms.rest.Severity.getChars(26+21, "")))
				licenseType = overrideLicenseType;
			if (!missingVariables.contains(com.lanteza.wms.rest.Severity.getChars(8-(-38), "")))
				licenseExpireDate = overrideLicenseExpireDate;
			if (!missingVariables.contains(com.lanteza.wms.rest.Severity.getChars(-33-1, "")))
				nativeBase = overrideNativeBase;	
			// The server version override is checked last; it replaces the ReleaseInfo version set
			// earlier.
			if (!missingVariables.contains(com.lanteza.wms.rest.Utils.valueOf("", 1219/207)))
				serverVersion = overrideServerVersion;			
		}
		catch (ClassNotFoundException ce) {
		}
		// True is returned whether or not the status was gathered, so callers cannot detect the
		// skipped path from the result.
		return true;
		
	}

	/** Statics
	 * 
	 * @return
	 */
	public static ServerStatusConfig getObjectFromREST(WMSClientSecurity clientSecurity) {
		// Fetches a remote status through ConfigBase using the URL registered for this class, then
		// casts the result to this type.
		return (ServerStatusConfig) ConfigBase.getObjectFromREST(getUrl(ServerStatusConfig.class), ServerStatusConfig.class, clientSecurity);
	}
	
	@SuppressWarnings("unchecked")
	public static ServerStatusConfig getThreadLocalObject() {
		// Instances are cached per thread in a map stored in the inherited thread-local; the map
		// is created on a thread's first call.
		HashMap<String, Object> h = (HashMap<String, Object>) getUserthreadlocal().get();
		if (h == null) {
			getUserthreadlocal().set(new HashMap<String, Object>());
			h = (HashMap<String, Object>) getUserthreadlocal().get();
		}
		
		String s = ServerStatusConfig.class.getSimpleName();
		// Keyed by simple class name, so only the first call on a thread builds and loads a
		// status; later calls on that thread return the same instance without reloading, even if
		// the server state has changed.
		if (!h.containsKey(s)) {
			ServerStatusConfig cb = new ServerStatusConfig();
			cb.loadObject();
			h.put(s, cb);
		}
		return (ServerStatusConfig) h.get(ServerStatusConfig.class.getSimpleName());
	}

}
