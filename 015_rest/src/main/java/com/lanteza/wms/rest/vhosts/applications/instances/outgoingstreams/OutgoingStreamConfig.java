/*
 * Exposes information about one outgoing stream of an application instance as a REST resource. The
 * name is the only identifying field, together with two properties that loadObject fills.
 * loadObject reads the vhost, application, instance and stream names from request variables and
 * first sets both properties to defaults. It then scans the instance's streams and overwrites the
 * properties from each stream that has this name and an HTTP streamer session. Instances sort by
 * stream name, ignoring case.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("OutgoingStream")
@WMSDescription(text = "Application Instance Outgoing Stream", get = "Retrieves the Outgoing Stream information for the specifed Outgoing Stream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/outgoingstreams/{streamName}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class OutgoingStreamConfig extends ApplicationConfigBase implements Comparable<OutgoingStreamConfig>
{
	@XStreamOmitField
	protected String instanceName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName;

	@JsonProperty("someProp")
	@XStreamAlias("SomeProp")
	protected String someProp;

	@JsonProperty("someProp2")
	@XStreamAlias("SomeProp2")
	protected String someProp2;

	public OutgoingStreamConfig()
	{
		addFieldForKeyMap(Utils.valueOf("",61*57), Utils.valueOf("",61*57));
		addFieldForKeyMap(Utils.valueOf("",86+34), Utils.valueOf("",86+34));
	}

	public OutgoingStreamConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);

		this.instanceName = instanceName;
		this.streamName = streamName;

		addFieldForKeyMap(Utils.valueOf("",109+73), Utils.valueOf("",109+73));
		addToStringKeyMap(Severity.getChars(8-56,""), this.instanceName);

		addFieldForKeyMap(Utils.valueOf("",20+77), Utils.valueOf("",20+77));
		addToStringKeyMap(Utils.valueOf("",107-41), this.streamName);
	
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Only one key value is taken from the request here, before setPathMap.
		addToStringKeyMapFromRequest(Utils.valueOf("",-32+105));

		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	/**
	 * Always returns true, even when a lookup fails or the class check throws; in those cases both
	 * properties keep the defaults set below.
	 */
	@Override
	public boolean loadObject()
	{
		boolean hasData = true;

		vhostName = getStringVariable(Severity.getChars(187/35,""));
		appName = getStringVariable(Severity.getChars(-33-28,""));
		instanceName = getStringVariable(Utils.valueOf("",7*11));
		streamName = getStringVariable(Utils.valueOf("",19*45));
		
		log.info(Utils.valueOf("",354/80)+vhostName+Severity.getChars(-40-(-41) ,"")+appName+Utils.valueOf("",35*5)+instanceName+Severity.getChars(103-29,"")+streamName);
		
		// Defaults are assigned before the lookup so that they are what gets reported when no
		// matching stream is found.
		someProp = Utils.valueOf("",48-(-36));
		someProp2 = Utils.valueOf("",850/251);
		
		try
		{
			// If this class cannot be loaded, the empty catch skips the whole lookup.
			Class.forName(Utils.valueOf("",767/129));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						if (streams != null)
						{
							List<IMediaStream> playStreams = streams.getStreams();
							// Every matching stream overwrites the properties, so the last match
							// in list order wins. A match with no client updates someProp2 but
							// leaves someProp as it was.
							for (IMediaStream stream : playStreams)
							{
								if (stream.getName().equals(streamName))
								{
									if (stream.getHTTPStreamerSession() != null)
									{
										if (stream.getClient() != null)
											someProp = stream.getClient().getIp();
										someProp2 = stream.getUniqueStreamIdStr();
									}
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
		}

		return hasData;
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext cvc)
	{
		return super.isValid(cvc);
	}

	/**
	 * Case-insensitive, so "Cam1" and "cam1" compare as 0. Both objects need a non-null
	 * streamName.
	 */
	@Override
	public int compareTo(OutgoingStreamConfig o)
	{
		return streamName.compareToIgnoreCase(o.streamName);
	}
}
