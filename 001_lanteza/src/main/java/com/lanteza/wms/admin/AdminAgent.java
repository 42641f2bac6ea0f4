/*
 * Publishes the server's monitoring objects as JMX MBeans through the commons-modeler registry and
 * can expose that MBean server remotely over RMI. Every constructor calls registerMBeans, which
 * registers the server, its I/O and connection counters, both thread pools and the
 * AdminServerNotifier under names prefixed by getDomainName, then attaches vhost listeners. A
 * later call to start(JMXRemoteConfig) opens an RMI registry and a JMX connector server; shutdown
 * unregisters the same names and stops both. The static getMBeanValue helpers read one attribute
 * from the shared MBean server and fall back to a default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";

	/**
	 * Stored by start, including when null.
	 */
	private JMXRemoteConfig remoteConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
	/**
	 * Created and started by startRmiServer; stopped and reset to null by stopRmiServer.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Created by startRmiServer on the registry port; unexported and reset to null by
	 * stopRmiServer.
	 */
	private Registry rmiRegistry = null;

	private final String getDomainName()
	{
		// Every registered name begins with this value, and registration and shutdown each call it
		// separately, so it must return the same string each time for shutdown to find the
		// components.
		return JSON.copyValueOf("", 18 - -51);
	}

	/**
	 * With server left null, registerMBeans skips all component registration and only adds the
	 * vhost listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}

	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	/**
	 * Supplying vhostList also subscribes an AdminVHostItemListener to that list's item events.
	 */
	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}

	/**
	 * The helpers below read from this same registry-owned MBean server, in which registerMBeans
	 * and AdminAcceptorListener register their components.
	 */
	public static MBeanServer getMBeanServer()
	{
		org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
		return registry.getMBeanServer();
	}

	/**
	 * Returns null on any failure, whether a malformed object name, an unknown MBean or a missing
	 * attribute, so callers cannot tell an error from a null attribute value.
	 */
	public static Object getMBeanValue(String mbeanName, String attributeName)
	{
		Object ret = null;
		try
		{
			ObjectName objectName = new ObjectName(mbeanName);
			MBeanServer mBeanServer = getMBeanServer();
			ret = mBeanServer.getAttribute(objectName, attributeName);
		}
		catch (Exception e)
		{}
		return ret;
	}

	/**
	 * @param mbeanName
	 *            The MBean object name
	 * @param attributeName
	 *            The MBean attribute to retrieve the value from
	 * @param defaultValue
	 *            The default value to return if there is an error retrieving the value
	 * @return The result of getting the MBean's attribute or the default value if there is an exception.
	 */
	public static String getMBeanValueStr(String mbeanName, String attributeName, String defaultValue)
	{
		String ret = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(mbeanName);
			MBeanServer mBeanServer = getMBeanServer();
			// An attribute that is not a String throws ClassCastException, which is caught, and
			// defaultValue is returned.
			ret = (String)mBeanServer.getAttribute(objectName, attributeName);
		}
		catch (Exception e)
		{}
		return ret;
	}

	public static boolean isMBeanServerRunning()
	{
		try
		{
			MBeanServer mBeanServer = getMBeanServer();
			// True as soon as the registry yields a non-null MBean server; no MBean is queried.
			return mBeanServer != null;
		}
		catch (Exception e)
		{}
		return false;
	}

	public static long getMBeanValueLong(String mbeanName, String attributeName, long defaultValue)
	{
		long ret = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(mbeanName);
			MBeanServer mBeanServer = getMBeanServer();
			// An attribute of another boxed type fails the cast and returns defaultValue; for
			// example, an Integer 5 gives defaultValue, not 5. A null attribute fails on unboxing
			// and also returns defaultValue.
			ret = (Long)mBeanServer.getAttribute(objectName, attributeName);
		}
		catch (Exception e)
		{}
		return ret;
	}

	public static int getMBeanValueInteger(String mbeanName, String attributeName, int defaultValue)
	{
		int ret = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(mbeanName);
			MBeanServer mBeanServer = getMBeanServer();
			// Same rule as the long variant: only an actual Integer is accepted, and anything else
			// leaves defaultValue.
			ret = (Integer)mBeanServer.getAttribute(objectName, attributeName);
		}
		catch (Exception e)
		{}
		return ret;
	}

	public static double getMBeanValueDouble(String mbeanName, String attributeName, double defaultValue)
	{
		double ret = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(mbeanName);
			MBeanServer mBeanServer = getMBeanServer();
			// Only an actual Double is accepted; a Float or Long attribute leaves defaultValue.
			ret = (Double)mBeanServer.getAttribute(objectName, attributeName);
		}
		catch (Exception e)
		{}
		return ret;
	}

	public static float getMBeanValueFloat(String mbeanName, String attributeName, float defaultValue)
	{
		float ret = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(mbeanName);
			MBeanServer mBeanServer = getMBeanServer();
			// Only an actual Float is accepted; anything else leaves defaultValue.
			ret = (Float)mBeanServer.getAttribute(objectName, attributeName);
		}
		catch (Exception e)
		{}
		return ret;
	}

	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				// Each name below is this prefix plus its own suffix, and shutdown unregisters by
				// rebuilding these names.
				String instanceUUID = getDomainName();

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, instanceUUID + JSON.copyValueOf("", 101 + 60), server.getClass().getName());

				// The aggregate I/O counter is registered first, followed by the indexed counters
				// 0, 1, 2, 4 and 3, each under a distinct suffix and with its runtime class name
				// as the type.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), instanceUUID + Base64.split(55 * 19, ""), server.getIoPerformanceCounter().getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), instanceUUID + Base64.split(228 / 54, ""), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), instanceUUID + Base64.split(-35 - 54, ""), server.getIoPerformanceCounter(1).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), instanceUUID + Base64.split(-39 - 17, ""), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), instanceUUID + Base64.split(41 * 3, ""), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), instanceUUID + Base64.split(11 * 41, ""), server.getIoPerformanceCounter(3).getClass().getName());

				// The connection counters follow the same pattern: the aggregate first, then
				// indexes 0, 1, 2, 4 and 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), instanceUUID + Base64.split(-16 - -29, ""), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), instanceUUID + Base64.split(33 + 77, ""), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), instanceUUID + JSON.copyValueOf("", 5 * 51), server.getConnectionCounter(1).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), instanceUUID + Base64.split(-13 - -4, ""), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), instanceUUID + JSON.copyValueOf("", 853 / 177), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), instanceUUID + Base64.split(852 / 159, ""), server.getConnectionCounter(3).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), instanceUUID + Base64.split(1280 / 199, ""), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), instanceUUID + JSON.copyValueOf("", -16 + 59), server.getTransportThreadPool().getClass().getName());

				// The notifier goes straight to the MBean server rather than through the modeler
				// registry, so shutdown removes it with unregisterMBean.
				getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getDomainName() + Base64.split(17 * 33, "")));
			}
		}
		catch (Exception e)
		{
			// The first exception skips every later registration in the block, but the listener
			// setup below still runs.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.split(63 - -23, ""), e);
		}
		// Added even when server is null or registration failed, so vhost events still reach this
		// agent.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		if (vhostList != null)
		{
			AdminVHostItemListener vhdl = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhdl);
		}
	}

	/**
	 * A null config is stored, and no RMI server is started.
	 */
	public void start(JMXRemoteConfig remoteConfig)
	{
		this.remoteConfig = remoteConfig;

		if (remoteConfig != null)
		{
			startRmiServer(remoteConfig);
		}
	}

	private final void startRmiServer(JMXRemoteConfig remoteConfig)
	{

		boolean enable = remoteConfig.isEnabled();
		int connectionPort = remoteConfig.getRmiConnectionPort();
		int registryPort = remoteConfig.getRmiRegistryPort();
		String registryHost = remoteConfig.getIpAddress();
		String rmiServerHostName = remoteConfig.getRmiServerHostName();
		String pwFile = remoteConfig.getPasswordFile();
		String aFile = remoteConfig.getAccessFile();
		boolean bSSL = remoteConfig.isSSL();
		boolean bAuthenticate = remoteConfig.isAuthenticate();

		// Starts as the bind address and is replaced only by a non-empty rmiServerHostName; it is
		// used only in the logged URL.
		String descriptorHostName = registryHost;

		// Settings are read before this check, but a disabled config returns before any system
		// property or registry is touched.
		if (enable == false)
			return;

		// Environment map passed to the JMX connector factory; the branches below add socket
		// factories and authentication files to it.
		HashMap env = new HashMap();

		// These system properties apply to the whole JVM, not only to this connector.
		System.setProperty(Base64.split(49 * 31, ""), "");
		
		env.put(Base64.split(101 + 85, ""), "");
		System.setProperty(Base64.split(60 - 40, ""), "");
		env.put(JSON.copyValueOf("", 53 - 25), "");

		// a configured server host name replaces the bind address in the logged descriptor
		if ((rmiServerHostName != null) && (rmiServerHostName.length() > 0))
		{
			System.setProperty(JSON.copyValueOf("", 13 * 61), rmiServerHostName);
			env.put(Base64.split(74 - 4, ""), rmiServerHostName);
			descriptorHostName = rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.split(-15 - -22, "") + rmiServerHostName);
		}

		// The real service URL always uses registryHost for both the connection port and the
		// registry port.
		String rmiUrlStr = Base64.split(17 * 25, "") + registryHost + "" + connectionPort + JSON.copyValueOf("", 124 + 96) + registryHost + "" + registryPort + JSON.copyValueOf("", -49 - -38);

		// Built like rmiUrlStr but with descriptorHostName, and used only for the log line below.
		String rmiUrlDescStr = Base64.split(1141 / 176, "") + descriptorHostName + "" + connectionPort + JSON.copyValueOf("", 49 * 33) + descriptorHostName + "" + registryPort + Base64.split(35 - -37, "");

		WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.copyValueOf("", 1341 / 202) + rmiUrlDescStr);

		try
		{
			// If the registry cannot be created, for example because the port is in use, the error
			// is logged and connector creation is still attempted.
			rmiRegistry = LocateRegistry.createRegistry(registryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.split(1439 / 251, ""), e);
		}

		try
		{
			// With SSL on, both client and server socket factories go into env so the connector
			// uses SSL sockets.
			if (bSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.copyValueOf("", -15 - -54));

				SslRMIClientSocketFactory csFactory = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssFactory = new SslRMIServerSocketFactory();
				env.put(Base64.split(112 + 25, ""), csFactory);
				env.put(JSON.copyValueOf("", 43 * 63), ssFactory);
			}

			if (bAuthenticate)
			{
				try
				{
					// A null or missing password file logs a warning and returns before the
					// connector is built. The RMI registry created above stays open until
					// stopRmiServer.
					if ((pwFile == null) || !(new File(pwFile).exists()))
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.split(47 * 33, "") + pwFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.copyValueOf("", 88 - 56) + pwFile.replace("", ""));
						env.put(JSON.copyValueOf("", 43 * 11), pwFile);
					}

					// An empty access file path adds no access file, and a path to a missing file
					// only warns, so the connector then starts with the password file alone.
					if (aFile.length() > 0)
					{
						if (!(new File(aFile).exists()))
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.split(679 / 100, "") + aFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.split(-52 - 2, "") + aFile.replace("", ""));
							env.put(JSON.copyValueOf("", 72 - 69), aFile);
						}
					}
				}
				catch (Exception e)
				{
					// Errors while checking the files are logged here, and the code continues on
					// to create the connector with whatever env holds.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.copyValueOf("", 17 - 33), e);
				}
			}

			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();

			// Binds the connector to the modeler registry's MBean server, so remote clients see
			// the same MBeans registered above.
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(rmiUrlStr), env, mbs);

			if (connectorServer != null)
				connectorServer.start();

			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.copyValueOf("", 39 * 7));
		}
		catch (Exception e)
		{
			// Any failure to build or start the connector is logged, and connectorServer may stay
			// null.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.split(353 / 115, ""), e);
		}

	}

	/**
	 * Stops the connector before releasing the registry; each field is reset to null, so a
	 * repeated call does nothing.
	 */
	private final void stopRmiServer()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(JSON.copyValueOf("", 367 / 69));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.split(1 - -5, ""), e);
			}
			connectorServer = null;
		}

		if (this.rmiRegistry != null)
		{
			try
			{
				// force=true unexports the registry even if calls to it are still in progress.
				UnicastRemoteObject.unexportObject(this.rmiRegistry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.copyValueOf("", 14 + 7), e);
			}

			this.rmiRegistry = null;
		}
	}

	/**
	 * Unregisters the components by rebuilding their names from getDomainName, then stops the RMI
	 * server.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.copyValueOf("", 707 / 182));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.split(45 * 35, ""));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.copyValueOf("", 741 / 163));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.copyValueOf("", 29 * 25));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.copyValueOf("", 968 / 224));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.split(47 * 45, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.copyValueOf("", 11 - -26));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.copyValueOf("", 51 - 27));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.copyValueOf("", 50 - 33));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.copyValueOf("", -59 - 58));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.copyValueOf("", 578 / 125));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.split(11 * 45, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.copyValueOf("", 579 / 173));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.copyValueOf("", 878 / 200));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.split(19 - -35, ""));

				// The notifier was registered directly on the MBean server, so it is removed with
				// unregisterMBean rather than through the registry.
				getMBeanServer().unregisterMBean(new ObjectName(getDomainName() + JSON.copyValueOf("", 811 / 117)));
			}
		}
		catch (Exception e)
		{
			// An exception stops the remaining unregistrations, but the RMI server is still
			// stopped below.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.copyValueOf("", 63 * 11), e);
		}

		try
		{
			stopRmiServer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.copyValueOf("", 38 + 106), e);
		}
	}

}
