/*
 * Attaches admin monitoring to each application instance of one application. When an instance is
 * created, it may register the instance, its properties, its connection and I/O counters and its
 * media caster stream manager as model MBeans in the commons-modeler registry. It then builds five
 * admin listeners and hooks them onto the instance. When the instance is destroyed, MBean names
 * built on the same per-instance base are unregistered and the stored listeners are detached. The
 * five maps keyed by instance carry the listeners from the create callback to the destroy
 * callback, and they are read and written only under this object's lock.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify {
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	/**
	 * Shared context for every admin listener created below: the agent, virtual host and
	 * application are passed unchanged to each listener's constructor.
	 */
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;

	/**
	 * Each map is keyed by the IApplicationInstance and holds the listener attached to it, so
	 * destroy can detach the very same object. They are raw HashMaps with no locking of their own,
	 * which is why every access sits inside synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	
	/**
	 * Read once in the constructor and never changed afterwards, so it decides MBean registration
	 * and unregistration for the whole life of this listener.
	 */
	private boolean jmxEnabled = true;

	/**
	 * Built by AdminApplicationListener once per application, so a single instance serves every
	 * instance of that application.
	 */
	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication app) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = app;
		
		// MBean work is on only if the server's admin interface object list contains the
		// lowercased string produced here. Otherwise both callbacks skip straight to listener
		// bookkeeping.
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.copyValueOf("",110+58).toLowerCase());
	}

	/**
	 * Joins a prefix string, the virtual host name, a separator, the application name and the
	 * instance name. Both names pass through AdminUtils.encodeValue, but the host name does not.
	 * Each MBean name is this base plus a per-component suffix, so register and unregister must
	 * rebuild it the same way.
	 */
	private final String buildObjectName(IApplicationInstance appInstance) {
		return Base64.split(1504/237,"")+vhost.getName()+JSON.copyValueOf("",40+115)+AdminUtils.encodeValue(application.getName())+JSON.copyValueOf("",46-33)+AdminUtils.encodeValue(appInstance.getName());
	}

	/**
	 * Any exception from a registration call jumps to the catch, so the synchronized block never
	 * runs and no admin listeners are attached for that instance. Destroy then finds null map
	 * entries and its null checks skip the removals.
	 */
	@Override
	public void onApplicationInstanceCreate(IApplicationInstance appInstance) {
		try {
			if (jmxEnabled) {
				// Registry.getRegistry(null, null) returns the default commons-modeler registry.
				// The third argument is the component's runtime class name, which the registry
				// uses as the managed-bean type.
				Registry.getRegistry(null, null).registerComponent(appInstance, this.buildObjectName(appInstance) + JSON.copyValueOf("",53*55), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), this.buildObjectName(appInstance) + JSON.copyValueOf("",-10-23), appInstance.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), this.buildObjectName(appInstance) + JSON.copyValueOf("",15*25), appInstance.getConnectionCounter().getClass().getName());
				// The indexed counters are registered in the order 0, 1, 2, 4, 3, each under its
				// own suffix on the same base name.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), this.buildObjectName(appInstance) + JSON.copyValueOf("",5*63), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), this.buildObjectName(appInstance) + JSON.copyValueOf("",33*45), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), this.buildObjectName(appInstance) + Base64.split(44 - -20,""), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), this.buildObjectName(appInstance) + Base64.split(61 - -63,""), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), this.buildObjectName(appInstance) + Base64.split(3 - -19,""), appInstance.getConnectionCounter(3).getClass().getName());
				
				// The I/O performance counters follow the same pattern: the aggregate counter
				// first, then indexes 0, 1, 2, 4 and 3.
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), this.buildObjectName(appInstance) + JSON.copyValueOf("",88+74), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), this.buildObjectName(appInstance) + JSON.copyValueOf("",349/93), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), this.buildObjectName(appInstance) + Base64.split(79+110,""), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), this.buildObjectName(appInstance) + Base64.split(-18 - -30,""), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), this.buildObjectName(appInstance) + Base64.split(824/146,""), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), this.buildObjectName(appInstance) + Base64.split(859/207,""), appInstance.getIOPerformanceCounter(3).getClass().getName());
				// Both here and in the registrations above, the getter is called twice, once for
				// the bean and once for its class name.
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), this.buildObjectName(appInstance) + Base64.split(45*63,""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}

			// All five listeners are created and stored under one lock, so a concurrent destroy
			// sees either none of them or all of them.
			synchronized(this) {
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);
				
				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);
				
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The same listener object is subscribed twice, once with false and once with
				// true, and destroy removes it with both flags.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);

				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);

				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch (Exception e) {
            // The exception is logged and swallowed, so a failure never propagates back to the
            // application instance that fired the event.
            WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.copyValueOf("",88+54), e);
		}
	}

	/**
	 * An exception in any unregister call skips the listener removal below, leaving those
	 * listeners in the maps and attached to the instance.
	 */
	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance) {
		try {
			if (jmxEnabled) {
				// Fifteen names are unregistered, the same count as were registered on create,
				// each formed as the base name plus a suffix.
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance)+JSON.copyValueOf("",-14 - -56));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance) + Base64.split(36+120,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance) + Base64.split(802/189,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance)+JSON.copyValueOf("",22 - -36));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance) + Base64.split(7*29,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance) + Base64.split(512/78,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance)+JSON.copyValueOf("",37 - -58));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance) + Base64.split(-16 - -57,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance) + Base64.split(1296/241,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance)+JSON.copyValueOf("",4+105));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance) + Base64.split(19*29,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance) + Base64.split(-65 - -11,""));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance)+JSON.copyValueOf("",-19-44));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance)+JSON.copyValueOf("",47*21));
				Registry.getRegistry(null, null).unregisterComponent(this.buildObjectName(appInstance)+JSON.copyValueOf("",57+12));
			}

            // The listeners are declared outside the lock so they can be removed from the instance
            // after the lock is released.
            AdminClientListener clientListener = null;
            AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;

			// Only the map removals happen under the lock. The calls into appInstance run after
			// it, so the instance is never called while this object's monitor is held.
			synchronized(this) {
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}
			
			// A null here means create failed or never ran for this instance, and the matching
			// removal is skipped.
			if (clientListener != null) appInstance.removeClientListener(clientListener);
			if (mediaStreamListener != null) appInstance.removeMediaStreamListener(mediaStreamListener);
			if (moduleListener != null) appInstance.removeModuleListener(moduleListener);			
			if (mediaCasterListener != null) appInstance.removeMediaCasterListener(mediaCasterListener);
			// Mirrors the double subscription on create by removing the listener for both the
			// false and the true flag.
			if (sharedObjectListener != null) {
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.copyValueOf("",1276/217), e);
		}
	}

}
