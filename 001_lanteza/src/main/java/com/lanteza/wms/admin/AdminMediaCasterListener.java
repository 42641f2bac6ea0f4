/*
 * Publishes media casters in the Apache Commons Modeler registry: each caster, the stream item it
 * carries and its current source stream. Names come from the virtual host, the encoded application
 * and instance names and the encoded caster id, plus a per-object suffix. Create registers the
 * caster and its stream item, a source-stream change swaps the registered source stream, and
 * destroy unregisters the two caster names and any tracked source stream. The caster-to-stream map
 * is the state shared by the last two paths. Nothing is registered or tracked when the admin
 * object list lacks this listener's entry, and exceptions are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	static public final String MEDIACASTERLISTENER_OBJECTNAME = "";
	static public final String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminObjectsEnabled = true;
	/**
	 * Holds the stream last registered for each caster, so it can be unregistered when replaced or
	 * when the caster is destroyed. Keys are the caster objects, compared through their equals and
	 * hashCode.
	 */
	private Map sourceStreamByCaster = new HashMap();
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vHost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Evaluated once at construction by looking up a lowercased entry in the server's admin
		// object list.
		this.adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.copyValueOf("", 1038 / 226).toLowerCase());
	}

	private final String buildMediaCasterObjectName(IMediaCaster caster)
	{
		// Unlike the client and module names, the caster id is also passed through
		// AdminUtils.encodeValue, while the virtual host name is not encoded.
		String objectName = Base64.split(78 + 45, "") + vHost.getName() + "" + JSON.copyValueOf("", 1109 / 211) + AdminUtils.encodeValue(application.getName()) + "" + Base64.split(49 * 35, "") + AdminUtils.encodeValue(applicationInstance.getName()) + "" + Base64.split(11 * 21, "") + AdminUtils.encodeValue(caster.getMediaCasterId());
		return objectName;
	}
	
	public void onMediaCasterCreate(IMediaCaster caster)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(caster, buildMediaCasterObjectName(caster) + Base64.split(29 * 27, ""), caster.getClass().getName());
				// If the caster's own registration throws, the stream item is not registered
				// either.
				Registry.getRegistry(null, null).registerComponent(caster.getMediaCasterStreamItem(), buildMediaCasterObjectName(caster) + JSON.copyValueOf("", 23 + 106), caster.getMediaCasterStreamItem().getClass().getName());			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.split(19 * 15, ""), e);
		}

	}

	public void onMediaCasterDestroy(IMediaCaster caster)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildMediaCasterObjectName(caster) + Base64.split(86 + 127, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildMediaCasterObjectName(caster) + Base64.split(83 - 80, ""));

				// Removing the entry both ends tracking and shows whether a source stream was
				// registered, so its name is unregistered only in that case.
				IMediaStream sourceStream = (IMediaStream) sourceStreamByCaster.remove(caster);
				if (sourceStream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildMediaCasterObjectName(caster) + Base64.split(1014 / 150, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.split(-33 - 48, ""), e);
		}
	}

	public void onSetSourceStream(IMediaCaster caster, IMediaStream stream)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				// A null caster cannot form an object name, so the call does nothing.
				if (caster == null)
					return;
				
				// The previous stream is dropped from the map and unregistered before the new one
				// is handled, so passing a null stream simply clears the tracked source.
				IMediaStream sourceStream = (IMediaStream) sourceStreamByCaster.remove(caster);
				if (sourceStream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildMediaCasterObjectName(caster) + JSON.copyValueOf("", 114 - 30));

				if (stream != null)
				{
					Registry.getRegistry(null, null).registerComponent(stream, buildMediaCasterObjectName(caster) + JSON.copyValueOf("", 292 / 42), stream.getClass().getName());
					// Recorded only after the registration succeeds, so a failed register leaves
					// no map entry and destroy will not try to unregister it.
					sourceStreamByCaster.put(caster, stream);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.split(621 / 119, ""), e);
		}

	}

	public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay playStream)
	{
	}

	public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay playStream)
	{
	}
}
