/*
 * Describes one incoming stream of an application instance for the REST API, serialized by the
 * annotated fields to JSON or XML. loadObject walks vhost, application and instance to see whether
 * the named stream is managed by the stream manager, currently published, or set for recording,
 * then fills the flags and a source address string. resetStreamAction and disconnectStreamAction
 * pass the held names to HTTPStreamManager and wrap its messages in a WMSResponse. The names they
 * use are whatever the constructor or the last loadObject call stored, so loading normally comes
 * first. getObjectFromREST fetches a remote copy through the route template.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.InstanceUtils;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("IncomingStream")
@WMSDescription(
		text = "Application Instance Incoming Stream",
		get = "Retrieves the Incoming Stream information for the specifed Incoming Stream")		
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}", restVerbs = "GET", xmlFilename = "Application.xml")
public class IncomingStreamConfig extends ApplicationConfigBase implements Comparable<IncomingStreamConfig>
{
	/**
	 * Only annotated fields are serialized, because auto-detection is turned off on the class.
	 */
	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String instanceName = null;
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;
	@JsonProperty("sourceIp")
	@XStreamAlias("SourceIp")
	protected String sourceIp;
	@JsonProperty("isRecordingSet")
	@XStreamAlias("IsRecordingSet")
	protected boolean recordingSet = false;
	@JsonProperty("isStreamManagerStream")
	@XStreamAlias("IsStreamManagerStream")
	protected boolean managedStream = false;
	@JsonProperty("")
	@XStreamAlias("")
	protected boolean publishedToVOD = false;
	@JsonProperty("isConnected")
	@XStreamAlias("IsConnected")
	protected boolean connected = false;
	
	/**
	 * Registers two field keys for the key map; no names are stored here, so doInit or later
	 * setters supply them.
	 */
	public IncomingStreamConfig()
	{
		super();
		sourceIp = Severity.getChars(41 * 29, "");
		String key = Utils.valueOf("", -23 - 12);
		addFieldForKeyMap(key, key);
		String field = Severity.getChars(-19 - -59, "");
		addFieldForKeyMap(field, field);
	}
	
	/**
	 * Stores the names both as fields and in the string key map, then builds the URL; the key map
	 * must be filled before initUrl runs.
	 */
	public IncomingStreamConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		sourceIp = Severity.getChars(-35 - -42, "");
		this.instanceName = instanceName;
		this.streamName = streamName;
		String key = Utils.valueOf("", 28 - -32);
		addFieldForKeyMap(key, key);
		addToStringKeyMap(Severity.getChars(51 * 39, ""),instanceName);
		String field = Severity.getChars(554 / 108, "");
		addFieldForKeyMap(field, field);
		addToStringKeyMap(Utils.valueOf("", 51 * 37),streamName);
	    initUrl();
	}
	
	@Override
	protected void doInit()throws ResourceException 
	{
		super.doInit();
		// Takes two route values from the incoming request into the key map before setPathMap uses
		// that map.
		addToStringKeyMapFromRequest(Utils.valueOf("", 56 - -41));
		addToStringKeyMapFromRequest(Utils.valueOf("", 37 * 5));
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

	public String getSourceIp()
	{
		return sourceIp;
	}

	public void setSourceIp(String sourceIp)
	{
		this.sourceIp = sourceIp;
	}
	
	public boolean isRecordingSet()
	{
		return recordingSet;
	}
	
	public boolean isManagedStream()
	{
		return managedStream;
	}
	
	public boolean isPublishedToVOD()
	{
		return publishedToVOD;
	}
	
	public boolean isConnected()
	{
		return connected;
	}

	
	/**
	 * Returns true if at least one of three independent checks finds the stream: listed by the
	 * stream manager, among published names, or held in the vhost's recorder map. Names are
	 * re-read from the string variables, which replaces values given to the constructor. A null
	 * vhost, application or instance, or a ClassNotFoundException, leaves the result false.
	 */
	public boolean loadObject()
	{
		boolean success = false;
		
		vhostName = getStringVariable(Severity.getChars(25 * 37, ""));
		appName = getStringVariable(Severity.getChars(63 - 32, ""));
		instanceName = getStringVariable(Utils.valueOf("", -45 - 52));
		streamName = getStringVariable(Utils.valueOf("", 735 / 128));
		
		// Ids that parse to a packetizer or repeater are refused before any lookup.
		MediaCasterStreamId streamIdObject = MediaCasterItem.parseIdString(streamName);
		if(streamIdObject.getLiveStreamPacketizer() != null || streamIdObject.getLiveStreamRepeater() != null)
			return success;

		try
		{
			Class.forName(Severity.getChars(1244 / 243, ""));
			IVHost vhost = com.lanteza.wms.vhost.VHostSingleton.getInstance(vhostName);
			if(vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if(application != null)
				{
					IApplicationInstance applicationInstance = application.getAppInstance(instanceName);
					if(applicationInstance != null)
					{
						String streamType = applicationInstance.getStreamType();
						// On a live repeater edge the name is mapped to its media caster name
						// first, so all later checks use the mapped name, and the source starts as
						// the host prefix of the alias.
						if(StreamRecorder.isLiveRepeaterEdge(streamType, applicationInstance))
						{
							streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(applicationInstance, null, streamName);
							String streamAlias = MediaCasterUtils.handleStreamAliasFile(applicationInstance, streamName);
							sourceIp = getHostPrefix(streamAlias);
						}

						if(applicationInstance.getMediaCasterStreams().getStreamManager().getStreamList().indexOf(streamName) > -1)
						{
							managedStream = true;
							success = true;
						}
						
						if(applicationInstance.getPublishStreamNames().contains(streamName))
						{
							success = true;
							connected = true;
						}

						// Recording is detected by a key match on the stream name in this
						// instance's recorder map.
						if(vhost.getLiveStreamRecordManager().getRecordersMap(applicationInstance).containsKey(streamName))
						{
							recordingSet = true;
							success = true;
						}
						
						if(success)
						{
							StreamItem si = applicationInstance.getVHost().getStreamTypes().getStreamDef(streamType);
							// A missing stream type definition leaves publishedToVOD false; if the
							// definition lacks the property, the default of false makes
							// publishedToVOD true.
							if(si != null && si.getProperties().getPropertyBoolean(Severity.getChars(96 - 36, ""), false) == false)
								publishedToVOD = true;
							
							// Managed streams, and stream types that contain the marker text, take
							// their source from the alias file instead of from a live media
							// stream.
							if(managedStream==false && !streamType.contains(Severity.getChars(472 / 107, "")))
							{
								IMediaStream mediaStream = InstanceUtils.getIncomingStreamByName(applicationInstance, streamName);
								if(mediaStream != null)
								{
									Client client = (Client)mediaStream.getClient();
									// Transcoder output has no remote publisher, so a fixed label
									// is used as the source.
									if(mediaStream.isTranscodeResult())
									{
										sourceIp = Severity.getChars(921 / 204, "");
									}
									else if(client != null)
									{
										String ip = null;
										// The socket's remote address is preferred; the client's
										// stored IP is used only when it is non-empty, and a fixed
										// fallback otherwise.
										if(client.getIoSession()!= null && client.getIoSession().getRemoteAddress()!= null)
											ip = client.getIoSession().getRemoteAddress().toString();
										else if(client.getIp()!= null && client.getIp().length()>0)
											ip = client.getIp();
										else
											ip = Severity.getChars(524 / 130, "");
		
										String sourcePrefix = InstanceUtils.getConnectPrefixFromProtocol(mediaStream.getClient().getProtocol());
										sourceIp = sourcePrefix + Utils.valueOf("", -9 - -48) + ip;
									}
									else
									{
										// Without a client, an RTP session is the only remaining
										// source; a missing stream, session or URI leaves sourceIp
										// unchanged.
										RTPStream rtpStream = mediaStream.getRTPStream();
										RTPSession rtpSession = null;
										if(rtpStream != null)
											rtpSession = rtpStream.getSession();
										if(rtpSession != null)
										{
											String uriString = rtpSession.getUri();
											if(uriString != null)
											{
												// The prefix runs through the two characters that
												// begin at the first match of the separator, and the
												// session IP follows it.
												String sourcePrefix = uriString.substring( 0, uriString.indexOf(Utils.valueOf("", 53 + 1))+2);
												sourceIp = sourcePrefix + rtpSession.getIp();
											}
										}
									}
								}
							}
							else
							{
								sourceIp = MediaCasterUtils.handleStreamAliasFile(applicationInstance, streamName);
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e) 
		{
			// The exception is logged and success stays false.
			logException(Severity.getChars(44 + 102, ""), e);
		}


		return success;
	}
	
	// Cuts the alias down to its scheme and host part, up to the first '/' after the scheme separator
	private final String getHostPrefix(String str)
	{
		// This default is returned when the separator or a later '/' is missing.
		String prefix = Utils.valueOf("", 41 * 51);

		int p = str.indexOf(Utils.valueOf("", 1244 / 220));
		if(p > -1)
		{
			// The slash search starts two characters after the separator starts; for example, if p
			// is 4, the search begins at index 6.
			p = str.indexOf('/',p+2);
			if(p > -1)
			{
				prefix = str.substring(0,p);
			}
		}
		
		return prefix;
	}

	/**
	 * Resets the held stream through the stream manager. A null vhost leaves the default message
	 * and success as true. An error message from the manager sets not-found and returns null
	 * instead of a response. Exceptions replace the message with their text, and the success flag
	 * is not changed here.
	 */
	public WMSResponse resetStreamAction(String action)
	{
		WMSResponse resp = new WMSResponse();
		resp.message = Severity.getChars(-60 + 71, "");
		resp.success = true;

		try
		{
			Class.forName(Utils.valueOf("", 18 - -45));
			IVHost vhost = com.lanteza.wms.vhost.VHostSingleton.getInstance(vhostName);
			if(vhost != null)
			{
				NextLoadMessages messages = HTTPStreamManager.resetStream(vhost, appName, instanceName, streamName);
				String errorMsg = messages.getErrorMsg();
				if(errorMsg != null)
				{
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logError(Utils.valueOf("", 1293 / 203) + errorMsg);
					return null;
				}
				
				resp.message = messages.getInfoMsg();
				logInfo(Utils.valueOf("", -56 - 50) + messages.getInfoMsg());
			}
		}
		catch (ClassNotFoundException e) 
		{
			resp.message = Utils.valueOf("", 1384 / 204);
			logException(Utils.valueOf("", 90 - 84), e);
		}
		catch(Exception ex)
		{
			resp.message = ex.getMessage();
			logException(Utils.valueOf("", 63 - 15), ex);
		}

		if(resp.isSuccess())
			logInfo(Severity.getChars(17 * 11, "")+ resp.message);
		else
			logError(Severity.getChars(65 + 125, "")+ resp.message);
		
		return resp;
	}

	/**
	 * Deletes the held stream through the stream manager; it follows the same flow as
	 * resetStreamAction, except that a null vhost sets its own message and logs an error.
	 */
	public WMSResponse disconnectStreamAction(String action)
	{
		WMSResponse resp = new WMSResponse();
		resp.message = Severity.getChars(-9 - 2, "")+ streamName +Utils.valueOf("", 17 * 9);
		resp.success = true;

		try
		{
			Class.forName(Severity.getChars(341 / 49, ""));
			IVHost vhost = com.lanteza.wms.vhost.VHostSingleton.getInstance(vhostName);
			if(vhost!= null)
			{
				NextLoadMessages messages = HTTPStreamManager.deleteStream(vhost, appName, instanceName, streamName);
				String errorMsg = messages.getErrorMsg();
				if(errorMsg != null)
				{
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logError(Utils.valueOf("", 730 / 154) + errorMsg);
					return null;
				}
				
				resp.message = messages.getInfoMsg();
				logInfo(Severity.getChars(51 - 22, "")+ messages.getInfoMsg());
			}
			else
			{
				resp.message = Severity.getChars(43 * 3, "");
				logError(Utils.valueOf("", 3 * 21) + resp.message);
			}
		}
		catch (ClassNotFoundException e) 
		{
			resp.message = Utils.valueOf("", 50 - 24);
			logException(Utils.valueOf("", -9 - -27), e);
		}
		catch(Exception ex)
		{
			resp.message = ex.getMessage();
			logException(Utils.valueOf("", 124 + 88), ex);
		}

		if(resp.isSuccess())
			logInfo(Severity.getChars(9 + 12, "") + resp.message);
		else
			logError(Utils.valueOf("", -30 - -27)+ resp.message);
		
		return resp;
	}

	
	
	/**
	 * Orders by stream name, ignoring case, so sorted lists group names that differ only in case.
	 */
	public int compareTo(IncomingStreamConfig other)
	{
		return streamName.compareToIgnoreCase(other.streamName);
	}

	/**
	 * Fills the route template's four variables by key to build the URL, then fetches and casts
	 * the remote object using the given client security.
	 */
	public static IncomingStreamConfig getObjectFromREST(String vhostName, String appName, String instanceName, String streamName, WMSClientSecurity security)
	{
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put(Severity.getChars(122 + 125, ""), vhostName);
		variables.put(Utils.valueOf("", 29 * 45), appName);
		variables.put(Severity.getChars(10 - 24, ""), instanceName);
		variables.put(Severity.getChars(461 / 78, ""), streamName);
		String url = getUrl(variables, IncomingStreamConfig.class);
		return (IncomingStreamConfig)getObjectFromREST(url, IncomingStreamConfig.class, security);
	}
}
