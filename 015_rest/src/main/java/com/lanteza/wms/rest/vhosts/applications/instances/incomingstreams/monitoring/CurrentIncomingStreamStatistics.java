/*
 * Serves live statistics for one incoming stream of an application instance as a read-only REST
 * resource. The four-argument constructor stores the instance and stream names, registers their
 * keys and builds the URL, while doInit takes the key values from the incoming request before
 * setPathMap. loadObject reads the names from request variables, then walks vhost, application and
 * instance to sum session counts into connectionCount and totalConnections. It also reads byte
 * counters from the named stream and from the play streams that share its name, and may then
 * replace the inbound figures with the media caster's connection counters. The static
 * getObjectFromREST fetches the same object through the inherited REST client.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentIncomingStreamStatistics")
@WMSDescription(text = "IncomingStreams Current Incoming Stream Statistics", get = "Retrieves the Current Incoming Stream statistics for the specifed Incoming Stream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/monitoring/current", restVerbs = "GET", xmlFilename = "Application.xml")
public class CurrentIncomingStreamStatistics extends ApplicationConfigBase
{
	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String instanceName = null;

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;

	/**
	 * Holds whole seconds from the stream's elapsed timer, so any fraction is dropped.
	 */
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected long uptime = 0L;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected long bytesIn = 0L;

	/**
	 * loadObject adds to this field and to bytesOutRate for each matching play stream; it does not
	 * assign them.
	 */
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected long bytesOut = 0L;

	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate = 0L;

	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate = 0L;
	
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected long totalConnections = 0L;

	/**
	 * One entry per connection kind, each holding that kind's count; a HashMap, so the order of
	 * entries in the output is not fixed.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String,Integer> connectionCount = new HashMap<String,Integer>();
	
	/**
	 * Registers two field keys but no string-key values, and skips initUrl, so the URL is not
	 * built here.
	 */
	public CurrentIncomingStreamStatistics()
	{
		addFieldForKeyMap(Severity.getChars(55*53,""), Severity.getChars(55*53,""));
		addFieldForKeyMap(Severity.getChars(53+10,""), Severity.getChars(53+10,""));
	}

	/**
	 * super runs first to set the vhost and application names; initUrl is called only after both
	 * names are stored and both key pairs are added.
	 */
	public CurrentIncomingStreamStatistics(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);

		this.instanceName = instanceName;
		this.streamName = streamName;

		addFieldForKeyMap(Utils.valueOf("",37-(-5)), Utils.valueOf("",37-(-5)));
		addToStringKeyMap(Utils.valueOf("",39-(-57)), this.instanceName);

		addFieldForKeyMap(Severity.getChars(26+67,""), Severity.getChars(26+67,""));
		addToStringKeyMap(Severity.getChars(122+84,""), this.streamName);
	
		initUrl();
	}

	/**
	 * Takes two key values from the request after base initialisation, then calls setPathMap.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.getChars(51+75,""));
		addToStringKeyMapFromRequest(Utils.valueOf("",61*31));

		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public long getUptime()
	{
		return uptime;
	}

	public long getBytesIn()
	{
		return bytesIn;
	}

	public long getBytesOut()
	{
		return bytesOut;
	}

	public long getBytesInRate()
	{
		return bytesInRate;
	}

	public long getBytesOutRate()
	{
		return bytesOutRate;
	}
	
	public long getTotalConnections()
	{
		return totalConnections;
	}

	public Map<String,Integer> getConnectionCount()
	{
		return connectionCount;
	}
	
	/**
	 * Returns true once vhost, application and instance all resolve, even if the stream itself is
	 * not found. It returns false when any of them is missing or when the class check throws, and
	 * the counters then keep their previous values.
	 */
	@Override
	public boolean loadObject()
	{
		boolean hasData = false;

		// These request variables overwrite any names given to the constructor.
		vhostName = getStringVariable(Utils.valueOf("",63-55));
		appName = getStringVariable(Severity.getChars(315/84,""));
		instanceName = getStringVariable(Severity.getChars(311/67,""));
		streamName = getStringVariable(Severity.getChars(40-47,""));

		try
		{
			// If this class cannot be loaded, control jumps to the catch, which logs the error,
			// and the method returns false without any lookup.
			Class.forName(Utils.valueOf("",45-18));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// totalConnections is reset on each call, and each of the six counts is
						// stored under its own key and added in turn; counts of 3, 0, 2, 0, 5 and
						// 1 give a total of 11.
						int value = 0;
						totalConnections = 0;
						value = appInstance.getHTTPStreamerSessionCount(1, streamName);
						connectionCount.put(Severity.getChars(-33-(-52),""),value);
						totalConnections+=value;
						
						value = appInstance.getHTTPStreamerSessionCount(4, streamName);
						connectionCount.put(Utils.valueOf("",-48-(-58)),value);
						totalConnections+=value;
						
						value = appInstance.getHTTPStreamerSessionCount(2, streamName);
						connectionCount.put(Severity.getChars(-8-(-60),""),value);
						totalConnections+=value;

						value = appInstance.getHTTPStreamerSessionCount(0, streamName);
						connectionCount.put(Utils.valueOf("",20+38),value);
						totalConnections+=value;

						value = appInstance.getPlayStreamCount(streamName);
						connectionCount.put(Utils.valueOf("",272/48),value);
						totalConnections+=value;
						
						value = appInstance.getRTPSessionCount(streamName);
						connectionCount.put(Severity.getChars(63*57,""),value);
						totalConnections+=value;
						
						// Stream Properties
						MediaStreamMap streams = appInstance.getStreams();
						if (streams != null)
						{
							IMediaStream stream = streams.getStream(streamName);
							if (stream != null)
							{
								// The byte rate is a fractional value, and the cast to long
								// truncates it, so 1234.9 becomes 1234.
								bytesIn = stream.getMediaIOPerformance().getMessagesInBytes();
								bytesInRate = (long)stream.getMediaIOPerformance().getMessagesInBytesRate();
								
								ElapsedTimer uptimeTimer = stream.getElapsedTime();
								// When the timer is null, uptime keeps its previous value.
								if (uptimeTimer != null)
									uptime = (long)uptimeTimer.getTimeSeconds();

								List<IMediaStream> playStreams = streams.getStreams();

								// Only play streams named exactly like the requested stream add
								// their outbound bytes; on a fresh object, two viewers with 1000
								// and 1500 bytes out give a bytesOut of 2500.
								for (IMediaStream playStream : playStreams)
								{
									if (playStream.getName().equals(streamName) && playStream.isPlay())
									{
										bytesOut += playStream.getMediaIOPerformance().getMessagesOutBytes();
										bytesOutRate += playStream.getMediaIOPerformance().getMessagesOutBytesRate();
									}
								}

								ConfigBase.log.debug(Utils.valueOf("",112+102)+streamName+Severity.getChars(93+71,"")+bytesIn+""+bytesInRate+Utils.valueOf("",354/114) + bytesOut+""+bytesOutRate);
							}
							
							// This block runs whenever the stream map exists, even if the named
							// stream was not found. It overwrites bytesIn and bytesInRate only for
							// a LiveMediaStreamReceiver caster that has both a stream and a
							// NetConnection, and it leaves bytesOut untouched.
							MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
							if (mediaCasterMap != null)
							{
								MediaCasterStreamItem streamItem = mediaCasterMap.getMediaCaster(streamName);
								if (streamItem != null)
								{
									IMediaCaster mediaCaster = streamItem.getMediaCaster();
									if (mediaCaster != null)
									{
										if (mediaCaster instanceof com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver)
										{
											LiveMediaStreamReceiver wowzaCaster = (LiveMediaStreamReceiver)mediaCaster;
											IMediaStream castingStream = mediaCaster.getStream();
											if (castingStream != null)
											{
												NetConnection nc = wowzaCaster.getNetConnection();
												if (nc != null)
												{
													bytesIn = nc.getMediaIOPerformanceCounter().getMessagesInBytes();
													bytesInRate = (long)nc.getMediaIOPerformanceCounter().getMessagesInBytesRate();
												}
											}
										}
									}
								}
							}
						}

						// Set once the instance resolves, whatever the stream lookups found.
						hasData = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			ConfigBase.log.error(Utils.valueOf("",27*39)+e);
		}

		return hasData;
	}

	/**
	 * Fills the four URL parameters, builds this class's URL with getUrl, then casts whatever the
	 * inherited getObjectFromREST returns for it.
	 */
	public static CurrentIncomingStreamStatistics getObjectFromREST(String vhostName, String appName, String instanceName, String streamName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put(Utils.valueOf("",57*29), vhostName);
		parms.put(Utils.valueOf("",30-(-42)), appName);
		parms.put(Utils.valueOf("",57*23), instanceName);
		parms.put(Severity.getChars(231/46,""), streamName);
		return (CurrentIncomingStreamStatistics) getObjectFromREST(getUrl(parms, CurrentIncomingStreamStatistics.class), CurrentIncomingStreamStatistics.class, wmsClientSecurity);
	}
}
