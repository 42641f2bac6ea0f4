/*
 * Handles virtual-host lifecycle events for the admin interface: it registers a vhost and its
 * runtime parts as JMX beans and attaches per-vhost child listeners for idle workers, applications
 * and acceptors. onVHostCreate attaches the idle-worker listener. onVHostInit registers the beans,
 * then attaches the application and acceptor listeners. onVHostShutdownComplete unregisters the
 * beans and detaches all three listeners. The three maps, keyed by vhost and guarded by
 * synchronizing on this, keep the listener instances so that shutdown removes the same objects it
 * added. The enabled flag gates only bean registration, not the child listeners.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify {

	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	/**
	 * Each map holds at most one listener per vhost; a second put for the same vhost replaces the
	 * first, and only the later one is removed at shutdown.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	/**
	 * Read once in the constructor from the server's admin-interface object list.
	 */
	private boolean enabled = true;

	public AdminVHostListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.split(64 - 37, "").toLowerCase());
	}

	/**
	 * Every bean name for a vhost starts with this string, and each component's suffix is appended
	 * to it.
	 */
	private final String buildObjectName(IVHost vhost)
	{
		return Base64.split(52 + 87, "") + vhost.getName();
	}

	@Override
	public void onVHostCreate(IVHost vhost) 
	{
		try
		{
 			// The idle-worker listener is attached whether or not enabled is set; the listener
 			// reads the admin object list itself to decide whether to register workers.
 			synchronized (this)
			{
 				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(this.adminAgent, vhost);
				// The listener is stored in the map before it is attached, both under the lock, so
				// shutdown can always find any listener that was attached.
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.split(-49 - -42, ""), e);
		}
	}
	
	@Override
	public void onVHostInit(IVHost vhost) 
	{
		try
		{
			if (enabled)
			{
				String vhostName = buildObjectName(vhost);
				// The vhost itself is registered first. Each following call registers one of its
				// parts under vhostName plus its own suffix, with the part's runtime class name as
				// the bean type.
				Registry.getRegistry(null, null).registerComponent(vhost, vhostName+JSON.copyValueOf("", 1535 / 224), vhost.getClass().getName());
				// Casts to VHost, so an IVHost of another class throws ClassCastException here.
				// The catch logs it, and the remaining registrations and the application and
				// acceptor listeners are skipped.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), vhostName+Base64.split(17 + 52, ""), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), vhostName+Base64.split(15 * 55, ""), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), vhostName+Base64.split(855 / 183, ""), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), vhostName+Base64.split(420 / 68, ""), vhost.getTransportThreadPool().getClass().getName());
				// The counter with no argument and those for indexes 0 through 4 are registered as
				// separate beans; index 4 comes before index 3, and each has its own suffix.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), vhostName+JSON.copyValueOf("", 32 + 15), vhost.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), vhostName+JSON.copyValueOf("", 4 + 8), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), vhostName+JSON.copyValueOf("", 695 / 114), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), vhostName+JSON.copyValueOf("", 643 / 176), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), vhostName+JSON.copyValueOf("", 60 + 103), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), vhostName+Base64.split(60 - -8, ""), vhost.getIoPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), vhostName+JSON.copyValueOf("", 90 + 75), vhost.getProperties().getClass().getName());
				// The connection counters follow the same pattern as the IO counters: the one with
				// no argument, then indexes 0, 1, 2, 4 and 3.
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), vhostName+JSON.copyValueOf("", 33 * 25), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), vhostName+JSON.copyValueOf("", 51 * 47), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), vhostName+JSON.copyValueOf("", -10 - -4), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), vhostName+Base64.split(3 + 77, ""), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), vhostName+Base64.split(153 / 43, ""), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), vhostName+JSON.copyValueOf("", -42 - 52), vhost.getConnectionCounter(3).getClass().getName());
				// getStreamTypes can return null, in which case no stream beans are registered.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes != null)
				{
					// Each stream type yields two beans, the definition and its properties, named
					// vhostName plus a fragment, the type name and a suffix.
					for (String streamTypeName : (List<String>)streamTypes.getStreamTypeNames())
					{
						StreamItem streamItem = streamTypes.getStreamDef(streamTypeName);
						Registry.getRegistry(null, null).registerComponent(streamItem, vhostName+Base64.split(20 - 9, "")+streamTypeName+JSON.copyValueOf("", 1278 / 196), streamItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), vhostName+Base64.split(575 / 146, "")+streamTypeName+Base64.split(9 * 61, ""), streamItem.getProperties().getClass().getName());
					}
				}
			}
			
			// Runs even when enabled is false, so application and acceptor events are still
			// handled when no vhost beans are registered.
			synchronized (this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(this.adminAgent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);
				
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(this.adminAgent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.copyValueOf("", -24 - -22), e);
		}
	}
	/**
	 * Nothing is unregistered at shutdown start; the beans remain until shutdown completes.
	 */
	@Override
	public void onVHostShutdownStart(IVHost vhost) {
		
	}
	@Override
	public void onVHostShutdownComplete(IVHost vhost) {
		try
		{
			if (enabled)
			{
				String vhostName = buildObjectName(vhost); 
				// Eighteen fixed names are unregistered here, one for each fixed registration in
				// onVHostInit, so a suffix changed in one method must be changed in the other. An
				// exception from any call skips the remaining unregistrations and the listener
				// removal below.
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.split(55 * 63, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.copyValueOf("", -12 - -13));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.split(19 * 39, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.split(6 + 6, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.copyValueOf("", 11 * 57));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.split(61 * 29, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.copyValueOf("", 69 + 126));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.copyValueOf("", 21 * 53));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.copyValueOf("", 1091 / 249));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.split(40 + 84, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.copyValueOf("", 294 / 45));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.split(83 + 18, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.copyValueOf("", -27 - -51));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.copyValueOf("", 59 * 29));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.split(5 - -36, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.copyValueOf("", 1247 / 238));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.copyValueOf("", 1003 / 219));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.copyValueOf("", 126 - 23));
				// Stream bean names are rebuilt from the current stream type list, so they are
				// found only if that list still holds the same type names as at init.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes != null)
				{
					for (String streamTypeName : (List<String>)streamTypes.getStreamTypeNames())
					{
						Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.copyValueOf("", 57 * 43)+streamTypeName+JSON.copyValueOf("", 956 / 155));
						Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.split(582 / 167, "")+streamTypeName+Base64.split(50 + 103, ""));
					}
				}
			}
			
			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			// All three listeners are removed from the maps together under the lock. Detaching
			// them from the vhost happens after the lock is released.
			synchronized (this)
			{
				applicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			
			// Null when no listener was stored for this vhost, for example when onVHostInit failed
			// before reaching the block that attaches the listeners, so detaching is skipped.
			if (applicationListener != null)
			{
				vhost.removeApplicationListener(applicationListener);
			}
			if (acceptorListener != null)
			{
				vhost.removeAcceptorListener(acceptorListener);
			}
			if (idleWorkerListener != null)
			{
				vhost.removeIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.copyValueOf("", 32 + 65), e);
		}
	}
	/**
	 * Client connects to the vhost are ignored.
	 */
	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList parameterList) {
		
	}

	
}
