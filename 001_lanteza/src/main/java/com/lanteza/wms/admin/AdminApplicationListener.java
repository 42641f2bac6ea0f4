/*
 * Reacts per virtual host to applications being created and destroyed. On creation it may register
 * the application, its properties and its connection and I/O counters in the commons-modeler
 * registry. It then builds one AdminApplicationInstanceListener for the application, keeps it in a
 * map keyed by the application and subscribes it for instance events. On destruction it
 * unregisters names built on the same per-application base and detaches the stored listener. The
 * map is touched only inside synchronized(this), while calls on the application itself happen
 * outside that lock.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/*
 * notify on application being created/destroyed, in order to register MBeans via ModelMBean technique.
 * 
 * this listener passes control to AdminApplicationInstanceListeners.
 */
public class AdminApplicationListener implements IApplicationNotify {
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Maps each IApplication to the instance listener subscribed to it, so destroy can unsubscribe
	 * the same object. It is a raw HashMap guarded by this object's monitor.
	 */
	private Map instanceListeners = new HashMap();
	/**
	 * Fixed in the constructor from the server's admin interface object list and never changed
	 * afterwards.
	 */
	private boolean jmxEnabled = true;

	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Holds only when the lowercased string produced here appears in the admin interface
		// object list. When false, no MBeans are registered or unregistered, but the instance
		// listener is still attached.
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.split(25*43,"").toLowerCase());
	}

	/**
	 * Joins a prefix string, the virtual host name, a separator and the application name, with
	 * only the application name passed through AdminUtils.encodeValue. Each registered component
	 * gets this base plus its own suffix.
	 */
	private final String buildObjectName(IApplication app) {
		return JSON.copyValueOf("",-11-54)+vhost.getName()+Base64.split(268/49,"")+AdminUtils.encodeValue(app.getName());
	}

	/**
	 * Registration and listener setup share one try block, so an exception from any
	 * registerComponent call skips creating and subscribing the instance listener for this
	 * application.
	 */
	@Override
	public void onApplicationCreate(IApplication application) {
		try {
			if (jmxEnabled) {
				// Each call passes the bean, its full MBean name and its runtime class name as the
				// type to the default commons-modeler registry.
				Registry.getRegistry(null, null).registerComponent(application, this.buildObjectName(application) + Base64.split(79+34,""), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), this.buildObjectName(application) + Base64.split(53*35,""), application.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), this.buildObjectName(application) + Base64.split(63*55,""), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), this.buildObjectName(application) + JSON.copyValueOf("",39*13), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), this.buildObjectName(application) + Base64.split(24+114,""), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), this.buildObjectName(application) + Base64.split(123+112,""), application.getConnectionCounter(2).getClass().getName());				
				// The indexed counters go in the order 0, 1, 2, 4, 3 here too, each under a
				// distinct suffix.
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), this.buildObjectName(application) + Base64.split(5+121,""), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), this.buildObjectName(application) + Base64.split(54 - -25,""), application.getConnectionCounter(3).getClass().getName());
				
				// Six I/O counters follow: the aggregate one, then indexes 0, 1, 2, 4 and 3.
				// Together with the eight entries above, that makes fourteen registrations.
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), this.buildObjectName(application) + Base64.split(1069/176,""), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), this.buildObjectName(application) + Base64.split(46-25,""), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), this.buildObjectName(application) + Base64.split(13*7,""), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), this.buildObjectName(application) + Base64.split(54-27,""), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), this.buildObjectName(application) + Base64.split(29*51,""), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), this.buildObjectName(application) + Base64.split(54+22,""), application.getIoPerformanceCounter(3).getClass().getName());
				
			}
			// Creating, storing and subscribing happen in one locked block, so a concurrent
			// destroy finds the map entry only once it is complete. The new listener decides MBean
			// registration for each instance on its own.
			synchronized(this) {
				AdminApplicationInstanceListener listener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				instanceListeners.put(application, listener);
				application.addApplicationInstanceListener(listener);
			}
		} catch (Exception e) {
            // The failure is logged and swallowed, so the application that fired the event never
            // sees the exception.
            WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.split(-21-23,""), e);
		}
	}

	/**
	 * Fourteen names are unregistered, matching the fourteen registrations on create in count. An
	 * exception from any of them skips detaching the instance listener below.
	 */
	@Override
	public void onApplicationDestroy(IApplication application) {
		try {
			if (jmxEnabled) {
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application)+JSON.copyValueOf("",97-67));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application) + Base64.split(57*3,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application) +JSON.copyValueOf("",1345/243));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application)+JSON.copyValueOf("",-11 - -39));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application) + Base64.split(27*53,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application) + Base64.split(35-3,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application) + Base64.split(-1-44,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application)+JSON.copyValueOf("",293/95));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application) + Base64.split(14 - -39,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application)+JSON.copyValueOf("",-56 - -42));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application)+JSON.copyValueOf("",11*55));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application)+JSON.copyValueOf("",1216/219));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application) + Base64.split(3*49,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(application)+JSON.copyValueOf("",183/40));
			}

			// The listener is taken out of the map under the lock, but it is unsubscribed from the
			// application only after the lock is released. A null result, meaning create failed or
			// never ran, skips the removal.
			AdminApplicationInstanceListener listener = null;
			synchronized(this) {
				listener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			if (listener != null) application.removeApplicationInstanceListener(listener);
		} catch (Exception e) {
            // As on create, the error is only logged, and the method returns normally.
            WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.split(544/107,""), e);
		}
	}

}
