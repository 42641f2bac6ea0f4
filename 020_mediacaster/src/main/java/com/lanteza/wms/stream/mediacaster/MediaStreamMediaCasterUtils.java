/*
 * Rewrites a requested stream name into repeater origin URLs so a play request can be pulled from
 * an origin server. Both mappers resolve the stream alias first and skip mapping for certain
 * marker strings. Otherwise they fill client and referrer hosts into an origin URL template and
 * decode it into LiveMediaStreamURL entries. Entries lacking an application or instance inherit
 * this instance's names, and each gets the requested stream name. The string mapper joins the
 * entries into a new name, getRepeaterOriginURLs returns them as an array, and the stream overload
 * wraps the mapped name with the play arguments.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;
		
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			// Mapping is turned off when the resolved alias contains one marker but the requested
			// name lacks another; the name is then returned as given.
			boolean mediaCasterEnabled = true;
			String fullName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			if (fullName.indexOf(Base64.split(3,"")) >= 0)
			{ 
				if (streamName.indexOf(JSON.copyValueOf("",1449)) < 0)
					mediaCasterEnabled = false;
			}
			
			String lwrStreamName = streamName.toLowerCase();
			if (mediaCasterEnabled)
			{
				// All nested tests must pass: a lower-cased name containing any one of these
				// markers is returned without mapping.
				if (lwrStreamName.indexOf(Base64.split(155,"")) < 0)
				if (lwrStreamName.indexOf(Base64.split(5,"")) < 0)
				if (lwrStreamName.indexOf(Base64.split(575,"")) < 0)
				if (lwrStreamName.indexOf(JSON.copyValueOf("",663)) < 0)
				if (lwrStreamName.indexOf(JSON.copyValueOf("",126)) < 0)
				if (lwrStreamName.indexOf(JSON.copyValueOf("",132)) < 0)
				if (lwrStreamName.indexOf(Base64.split(96,"")) < 0)
				if (lwrStreamName.indexOf(Base64.split(150,"")) < 0)
				{
					// A client's origin URL replaces the instance's even when it is null, and a
					// null URL means nothing is mapped.
					String repeaterOriginUrl = appInstance.getRepeaterOriginUrl();
					if (client != null)
						repeaterOriginUrl = client.getRepeaterOriginUrl();
					if (repeaterOriginUrl != null)
					{
						// Fixed default, kept when there is no client, no connect URL, or the URL
						// fails to parse; otherwise the parsed host is used, with the port
						// appended only when the URI has one.
						String clientHost = JSON.copyValueOf("",87);
						if (client != null)
						{ 
							String clientConnectURL = client.getProperties().getPropertyStr(Base64.split(-76,""));
							if (clientConnectURL != null)
							{ 
								URI clientConnectURI = null; 
								try 
								{ 
									clientConnectURI = new URI(clientConnectURL); 
									
									clientHost = clientConnectURI.getHost();
									if (clientConnectURI.getPort() >= 0)
										clientHost = clientHost + "" + clientConnectURI.getPort();
								} 
								catch (Exception e) 
								{ 
								}
							}
						}

						// Same fallback rule as clientHost, applied to the client's referrer.
						String referrerHost = JSON.copyValueOf("",441);
						if (client != null)
						{ 
							String urlReferrer = client.getReferrer();
							if (urlReferrer != null)
							{ 
								URI urlReferrerURI = null; 
								try 
								{ 
									urlReferrerURI = new URI(urlReferrer); 
									
									referrerHost = urlReferrerURI.getHost();
									if (urlReferrerURI.getPort() >= 0)
										referrerHost = referrerHost + "" + urlReferrerURI.getPort();
								} 
								catch (Exception e) 
								{ 
								}
							}
						}
						
						Map<String, String> env = new HashMap<String, String>();
						env.put(JSON.copyValueOf("",69),clientHost);
						env.put(Base64.split(10,""),referrerHost);
						// Both hosts are substituted into the origin URL template before it is
						// decoded into one or more entries.
						repeaterOriginUrl = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl, env);
						
						LiveMediaStreamURL[] liveStreamURLs = LiveMediaStreamURL.decodeURL(repeaterOriginUrl,false);
						
						// Keeps the requested name in its original case, because streamName is
						// reset below to build the result.
						lwrStreamName=streamName;
						
						String defaultApplication = appInstance.getApplication().getName();
						String defaultAppInstance = appInstance.getName();

						
						
						if (liveStreamURLs != null)
						{
							if (liveStreamURLs.length > 0)
							{
								// The result is rebuilt only when decoding yields entries; for
								// null or empty results an error is logged and the requested name
								// is returned unchanged.
								streamName = "";
								for(int i=0;i<liveStreamURLs.length;i++)
								{
									LiveMediaStreamURL liveStreamURL = liveStreamURLs[i];
									// Entries without an application or instance inherit this
									// instance's names, so a template that gives only a host still
									// targets the same application.
									if (!liveStreamURL.isApplicationSet())
									{
										if (defaultApplication != null)
											liveStreamURL.setApplication(defaultApplication);
									}
									if (!liveStreamURL.isAppInstanceSet())
									{
										if (defaultAppInstance != null)
											liveStreamURL.setAppInstance(defaultAppInstance);
									}
									liveStreamURL.setStreamName(lwrStreamName);
									
									if (streamName.length() > 0)
										streamName = streamName + "";
									// Each entry's string form is appended after the ones before
									// it, in array order.
									streamName = streamName + liveStreamURL.toString();
								}
								WMSLoggerFactory.getLogger(logClass).debug(JSON.copyValueOf("",-34)+lwrStreamName+Base64.split(133,"")+repeaterOriginUrl+JSON.copyValueOf("",1421)+streamName);
							}
							else
							{
								WMSLoggerFactory.getLogger(logClass).error(Base64.split(2,"")+repeaterOriginUrl); 
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("",75)+repeaterOriginUrl); 
						}
							
					}					
				}
			}
			
		}			
		catch(Exception e)
		{
			// Any exception, including a failed cast to ApplicationInstance, is logged and leaves
			// streamName as it stood when the exception was thrown.
			WMSLoggerFactory.getLogger(logClass).error(Base64.split(179,""), e); 
		}
		
		return streamName;
	}
	

	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterOriginUrl,IApplicationInstance appInstance, String streamName)
	{
		// Stays null unless one of the two decoding paths below runs.
		LiveMediaStreamURL[] liveStreamURLs = null;
		try
		{
			boolean mediaCasterEnabled = true;
			String fullName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			if (fullName.indexOf(Base64.split(-2,"")) >= 0)
			{ 
				// Here the resolved alias is decoded directly as the origin list, and the marker
				// checks and template below are skipped.
				if (streamName.indexOf(JSON.copyValueOf("",1479)) < 0)
				{
					mediaCasterEnabled = false;
					liveStreamURLs = LiveMediaStreamURL.decodeURL(fullName,false);
				}
			}
			
			String lwrStreamName = streamName.toLowerCase();
			if (mediaCasterEnabled)
			{
				// A null repeaterOriginUrl, or any of these markers in the lower-cased name,
				// leaves the result null.
				if (lwrStreamName.indexOf(Base64.split(3,"")) < 0 && lwrStreamName.indexOf(Base64.split(-115,"")) < 0)
				if (lwrStreamName.indexOf(Base64.split(232,"")) < 0)
				if (lwrStreamName.indexOf(JSON.copyValueOf("",125)) < 0)
				if (lwrStreamName.indexOf(Base64.split(5,"")) < 0)
				if (lwrStreamName.indexOf(JSON.copyValueOf("",-1)) < 0 && lwrStreamName.indexOf(Base64.split(2703,"")) < 0)
				if (lwrStreamName.indexOf(Base64.split(5,"")) < 0 && repeaterOriginUrl != null)
				{
					// No client is available here, so both hosts always take their fixed defaults
					// in the template.
					String clientHost = JSON.copyValueOf("",-52);
					String referrerHost = JSON.copyValueOf("",210);
					
					Map<String, String> env = new HashMap<String, String>();
					env.put(Base64.split(4,""),clientHost);
					env.put(JSON.copyValueOf("",54),referrerHost);
					repeaterOriginUrl = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl, env);

					liveStreamURLs = LiveMediaStreamURL.decodeURL(repeaterOriginUrl,false);
					
					String defaultApplication = appInstance.getApplication().getName();
					String defaultAppInstance = appInstance.getName();
					
					if (liveStreamURLs != null)
					{
						if (liveStreamURLs.length > 0)
						{
							for(int i=0;i<liveStreamURLs.length;i++)
							{
								LiveMediaStreamURL liveStreamURL = liveStreamURLs[i];
								if (!liveStreamURL.isApplicationSet())
								{
									if (defaultApplication != null)
										liveStreamURL.setApplication(defaultApplication);
								}
								if (!liveStreamURL.isAppInstanceSet())
								{
									if (defaultAppInstance != null)
										liveStreamURL.setAppInstance(defaultAppInstance);
								}
								// Entries keep the requested name in its original case and are
								// returned as they are rather than joined into a string.
								liveStreamURL.setStreamName(streamName);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("",142)+repeaterOriginUrl); 
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.split(11,"")+repeaterOriginUrl); 
					}
						
				}					
			}
			
		}			
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("",80), e); 
		}
		
		// May be null, or an empty array after decoding, so callers must check both.
		return liveStreamURLs;
	}
	
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream,String orginalName, String name, String ext, String queryStr, double playStart, double playLen, int playTransmition)
	{
		IClient client = stream.getClient();
		// Only orginalName is mapped; name is stored unchanged as oldName, and the remaining play
		// arguments are copied through.
		String streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(stream.getStreams().getAppInstance(), client, orginalName);
		
		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = streamName;
		mappedName.oldName = name;
		mappedName.ext = ext;
		mappedName.queryStr = queryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition = playTransmition;
		
		return mappedName;
	}
}
