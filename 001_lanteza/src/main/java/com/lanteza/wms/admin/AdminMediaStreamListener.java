/*
 * Registers each media stream in the Apache Commons Modeler registry on creation and unregisters
 * it on destruction. Along with the stream go its media I/O performance object, its properties
 * and, when present, its player. Both paths compute one name prefix per call from the virtual
 * host, the encoded application and instance names and a stream part, then add a per-object
 * suffix. Nothing happens when the server's admin object list lacks this listener's lowercased
 * entry, and exceptions are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	static public final String MEDIASTREAM_OBJECTNAME = "";
	static public final String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminObjectsEnabled = true;
	
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vHost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Read once at construction, so later changes to the admin object list are not seen by
		// this listener.
		this.adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.copyValueOf("", 110 + 118).toLowerCase());
	}
	
	private final String buildMediaStreamObjectName(IMediaStream stream)
	{
		String objectName = "";
		// String concatenation turns the source value into text, so a null source becomes the text
		// null rather than throwing.
		String streamName = stream.getSrc() + "";
		IClient client = stream.getClient();
		// A stream with an owning client gets that client's id put in front of the source value,
		// while a stream with no client uses the source value alone.
		if(client!=null)
			streamName=client.getClientId()+""+streamName;

		objectName += JSON.copyValueOf("", -28 - -64) + vHost.getName() + "" + JSON.copyValueOf("", 822 / 153) + AdminUtils.encodeValue(application.getName()) + "" + JSON.copyValueOf("", 23 * 41) + AdminUtils.encodeValue(applicationInstance.getName());
		objectName += "" + Base64.split(57 * 21, "") + streamName;
		return objectName;
	}
	
	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				// Built once here and reused for every registration below.
				String objectName = buildMediaStreamObjectName(stream);
				Registry.getRegistry(null, null).registerComponent(stream, objectName + JSON.copyValueOf("", 883 / 148), stream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), objectName + JSON.copyValueOf("", 127 - 14), stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), objectName + Base64.split(9 * 5, ""), stream.getProperties().getClass().getName());

				IMediaStreamPlay player = stream.getPlayer();
				// Only a stream that has a player at creation time gets a player registration.
				if(player!=null)
					Registry.getRegistry(null, null).registerComponent(player, objectName + JSON.copyValueOf("", 7 * 63), player.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.split(-49 - -47, ""), e);
		}
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				// Rebuilt from the stream's current source and client, so the removals find their
				// entries only if these match what creation saw.
				String objectName = buildMediaStreamObjectName(stream);
				
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.split(57 * 57, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.split(21 * 61, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.copyValueOf("", 6 + 12));

				// Uses whether the stream has a player now, not whether one was registered at
				// creation.
				if(stream.getPlayer()!=null)
					Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.copyValueOf("", 77 + 14));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.split(-66 - -44, ""), e);
		}
	}
}
