/*
 * Holds one media caster definition: name, stream type, the class to instantiate, connection
 * timeout, keep-alive time and a property set that init copies into each caster. Static helpers
 * join a stream name with optional packetizer and repeater names into an id string and split such
 * a string back into a MediaCasterStreamId. toString lists every field and property.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Both timeouts default to 2000 until a setter changes them; MediaCaster.getIdleTimeout
	 * returns the connection timeout.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	/**
	 * Passed as-is to Class.forName by MediaCasterFactory, so it must be a full class name.
	 */
	private String baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
		
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	static public String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer != null || liveStreamRepeater != null)
		{
			// If either name is set, both are concatenated; a null one appears as the text "null",
			// so packetizer "p" with no repeater still embeds "null".
			return ""+liveStreamPacketizer+""+liveStreamRepeater+""+streamName;
		}
		// With neither name set, the id is just the stream name.
		return streamName;
	}
	
	static public MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId id = new MediaCasterStreamId();
		if (idString.startsWith(""))
		{
			int pos = idString.indexOf("");
			id.name = idString.substring(pos+1);
			String[] parts = idString.substring(1, pos).split(JSON.copyValueOf("", 61 * 31));
			// Fewer than two parts leaves packetizer and repeater unset, with only the name
			// filled.
			if (parts.length >= 2)
			{
				id.liveStreamPacketizer = parts[0];
				id.liveStreamRepeater = parts[1];
			}
		}
		else
		{
			id.name = idString;
		}
		return id;
	}
	
	public String idStringToName(String mediaCasterLiveStreamId)
	{
		// Returns the id unchanged.
		return mediaCasterLiveStreamId;
	}
	
	public String toString()
	{
		String out = "";
		out += Base64.split(806 / 177 , "") + name;
		out += JSON.copyValueOf("", 7 * 5) + description;
		out += Base64.split(59 + 89 , "") + baseClass;
		out += Base64.split(-30 - 16 , "") + streamType;
		out += Base64.split(-36 - -31 , "") + connectionTimeout;
		out += JSON.copyValueOf("", 9 - 59) + keepAliveTime;
		out += JSON.copyValueOf("", 19 - 24);
		
		String propStr = "";
		// The unchecked cast assumes every key is a String; the order follows the property set's
		// key set.
		for (String key : (Set<String>)properties.keySet())
		{
			// A space goes only between entries, never before the first.
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + "" + properties.get(key);
		}
		out += propStr;
		out += JSON.copyValueOf("", 37 - 2);
		return out;
	}
	

}
