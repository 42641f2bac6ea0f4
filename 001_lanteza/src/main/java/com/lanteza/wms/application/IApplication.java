/*
 * Contract of an application that holds named application instances and keeps their running state,
 * connection and license counters, message and byte traffic figures and I/O performance counters.
 * It can shut down one instance by name or all of them. IApplicationInstanceNotify listeners can
 * be added and removed to hear of instance creation and destruction.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean close);
	public void shutdownAppInstance(String name);
	public int getInstanceCount();
	public List<String> getAppInstanceNames();
	public void doWatchdog();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String name);
	public IApplicationInstance getAppInstance(String name);
	public String getName();
	public void setName(String name);
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public IOPerformanceCounter updateIOPerformance();
	public IOPerformanceCounter updateIOPerformance(int connType);
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf);
	public IOPerformanceCounter addIOPerformance(int connType, IOPerformanceCounter perf);
	public long getMessagesInCount();
	public long getMessagesInCountRate();
	public long getMessagesOutCount();
	public long getMessagesOutCountRate();
	public long getMessagesInBytes();
	public double getMessagesInBytesRate();
	public long getMessagesOutBytes();
	public double getMessagesOutBytesRate();
	public ConnectionCounter getConnectionCounter();
	/**
	 * The per-type overload returns a ConnectionCounterSimple, while the no-argument form returns
	 * a full ConnectionCounter.
	 */
	public ConnectionCounterSimple getConnectionCounter(int inboundConnectionType);
	public IConnectionValidator getConnectionValidator();
	public ILicenseValidator getLicenseValidator();
	public String getDateStarted();
	public double getTimeRunningSeconds();
	public void updateLoggingDuration();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int connType);
	public LicenseCounter getLicenseCounter(int licenseType);
	/**
	 * Nothing is returned, so any result can only come back through the array the caller passes
	 * in.
	 */
	public void getProtocolUsage(boolean[] protocolUsage);
	/**
	 * The contract gives no way to set running back to true; it can only be cleared here.
	 */
	public void setRunningToFalse();
	public boolean isRunning();
}
