/*
 * Declares the server-wide contract, covering several groups of operations. It starts and stops
 * the command interface and virtual hosts. It reports version, uptime, I/O and connection
 * counters, licence counts and feature availability. It exposes thread pools, properties, UDP port
 * managers and the vhost list, and it reads and writes configuration files. Every member is
 * abstract, so behaviour comes entirely from the implementing class.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostList;

import java.util.List;
import java.util.Properties;

public interface IServer {
	public static final String SERVER_DEFAULT = "_defaultServer_";

	public abstract void startCommandInterface();

	/**
	 * Stops the command interface
	 */
	public abstract void stopCommandInterface();

	/**
	 * Get the server version
	 */
	public abstract String getVersion();

	/**
	 * Reloads the virtual host configurations and restarts the virtual hosts as necessary.
	 */
	public abstract void reloadVHostConfig();
	
	/**
	 * Stops the virtual host
	 */
	public abstract void stopVHost(String vhostName);

	/**
	 * Stops all virtual hosts
	 */
	public abstract void stopVHosts();
	
	/**
	 * Starts the specified virtual host
	 */
	public abstract void startVHost(String vhostName);

	/**
	 * Starts all virtual hosts
	 */
	public abstract void startVHosts();

	/**
	 * @return ioPerformance an object that has the current i/o performance data form the server
	 */
	@NoMBean
	public abstract IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * Overload chosen by an int classID. It returns the same IOPerformanceCounter type as the
	 * no-argument form, unlike getConnectionCounter(int), which returns ConnectionCounterSimple
	 * instead of ConnectionCounter.
	 */
	@NoMBean
	public abstract IOPerformanceCounter getIoPerformanceCounter(int classID);

	@NoMBean
	public abstract ConnectionCounter getConnectionCounter();

	/**
	 * @return The maximum number of publishers.
	 */
	@NoMBean
	public abstract long getPublishersMaximum();

	@NoMBean
	public abstract ConnectionCounterSimple getConnectionCounter(int classID);

	/**
	 * Returns the date the server was started.
	 */
	public abstract String getDateStarted();

	/**
	 * The time the server has been running
	 */
	public abstract String getTimeRunning();

	/**
	 * The number of seconds the server has been running
	 */
	public abstract double getTimeRunningSeconds();

	/**
	 * @return the commandInterfaceHostPort
	 */
	@NoMBean
	public abstract HostPort getCommandInterfaceHostPort();

	/**
	 * @param commandInterfaceHostPort
	 *            the commandInterfaceHostPort to set
	 */
	@NoMBean
	public abstract void setCommandInterfaceHostPort(
			HostPort commandInterfaceHostPort);

	/**
	 * List of server user agents
	 * 
	 * @return The list of user agents
	 */
	public abstract String[] getUserAgents();

	/**
	 * Replaces the whole user-agent array at once; pairs with getUserAgents.
	 */
	public abstract void setUserAgents(String[] userAgents);

	/**
	 * Listeners are IServerNotify objects; the same object passed here is the one to pass to
	 * removeServerListener.
	 */
	public abstract void addServerListener(IServerNotify listener);

	public abstract void removeServerListener(IServerNotify listener);

	/**
	 * Raw List, hence the rawtypes suppression; the signature fixes no element type.
	 */
	@SuppressWarnings("rawtypes")
	public abstract List getAdminInterfaceObjectList();

	/**
	 * Core pool sizes come as int get/set pairs, one pair for transport and one for handler.
	 */
	public abstract int getCoreTransportPoolSize();

	public abstract void setCoreTransportPoolSize(int value);

	public abstract int getCoreHandlerPoolSize();

	public abstract void setCoreHandlerPoolSize(int value);

	/**
	 * Three ThreadPool objects are exposed: this general one plus the transport and handler pools
	 * below.
	 */
	@NoMBean
	public abstract ThreadPool getThreadPool();

	@NoMBean
	public abstract ThreadPool getTransportThreadPool();

	@NoMBean
	public abstract ThreadPool getHandlerThreadPool();

	public abstract WMSProperties getProperties();

	public abstract WMSProperties getManagerProperties();

	public abstract RandomIdGenerator getClientIdGenerator();

	/**
	 * Dynamic log settings are read and replaced as a whole java.util.Properties;
	 * isDynamicLogContextLoaded queries by context name.
	 */
	public abstract Properties getDynamicLogProperties();

	public abstract void setDynamicLogProperties(Properties props);

	public abstract boolean isDynamicLogContextLoaded(String ctxName);

	public abstract VHostList getVHostList();

	/**
	 * suspendAllVHosts, unbindAllVHosts and suspendServer are separate calls; isSuspended reports
	 * the state as a boolean.
	 */
	public abstract void suspendAllVHosts();

	public abstract void unbindAllVHosts();

	public abstract void suspendServer();

	public abstract boolean isSuspended();

	public abstract void stopAdminAgent();

	public abstract UDPPortManager getUDPPortManager();

	public abstract UDPPortSharingManager getUDPPortSharingManager();

	/**
	 * readConfig takes a filename and returns a String; writeConfig takes a filename and XML text
	 * and reports its outcome as a boolean.
	 */
	public abstract String readConfig(String filename);

	public abstract boolean writeConfig(String filename, String xml);

	public abstract CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

    /**
     * Two independent flags, one for accepting and one for initiating WOWZ connections, each with
     * its own getter and setter.
     */
    public abstract boolean isAcceptWOWZConnections();

    public abstract void setAcceptWOWZConnections(boolean acceptWOWZConnections);

	public abstract boolean isInitiateWOWZConnections();

	public abstract void setInitiateWOWZConnections(boolean initiateWOWZConnections);
	
	public abstract long getLiveStreamTranscoderSessionCount();
	
	public abstract ServerTuningHandler getTuningHandler();
	
	/**
	 * Transcoder licences are reported as two longs, in use and total.
	 */
	public abstract long getTranscoderLicenseInUse();
	
	public abstract long getTranscoderLicenseTotal();
	
	public abstract boolean isTranscoderWatermark();
	
	/**
	 * DVR and DRM each have an Available and an InUse check; HTTP origin, REST API and push
	 * publish have only an Available check.
	 */
	public abstract boolean isDVRAvailable();
	
	public abstract boolean isDVRInUse();
	
	public abstract boolean isDRMAvailable();

	public abstract boolean isDRMInUse();
	
	public abstract boolean isHTTPOriginAvailable();
	
	public abstract boolean isRESTAPIAvailable();

	public abstract boolean isPushPublishAvailable();
	
	public abstract void setRestServerEnabled(boolean restServerEnabled);

	public abstract boolean isRestServerEnabled();
	
	/**
	 * Both overloads register a raw Class and return a boolean; the second also takes a base URL
	 * path.
	 */
	@SuppressWarnings("rawtypes")
	public abstract boolean addAuthorizedRESTAPI(Class apiClass);

	@SuppressWarnings("rawtypes")
	public abstract boolean addAuthorizedRESTAPI(Class apiClass, String baseURLPath);

	public abstract long getConnectionsMaximum();

	public abstract String getDefaultStreamPrefix();

	public abstract void setDefaultStreamPrefix(String defaultStreamPrefix);
	
	/**
	 * RTMPT and HTTP keep separate header-server strings, each with a getter and setter.
	 */
	public abstract String getRTMPTHeaderServer();
	
	public abstract void setRTMPTHeaderServer(String headerServer);
	
	public abstract String getHTTPHeaderServer();

	public abstract void setHTTPHeaderServer(String headerServer);
}
