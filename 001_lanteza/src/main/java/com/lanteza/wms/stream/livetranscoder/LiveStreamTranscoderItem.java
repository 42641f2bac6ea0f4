/*
 * Holds one live stream transcoder configuration: a name, a description, a properties map, and the
 * base class name that the factory loads by reflection. Each getter and setter reads or replaces
 * its field directly.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty map, so getProperties returns non-null until setProperties replaces it.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	/**
	 * Description stays empty and properties stay an empty map until their setters run.
	 */
	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		super();
		this.name = name;
		this.baseClass = baseClass;
	}

	/**
	 * Joins name, description and base class between fixed text pieces.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.split(285 / 83, ""));
		sb.append(Base64.split(45 * 63, "")+name+JSON.copyValueOf("", 16 - 18));
		
		sb.append(JSON.copyValueOf("", 15 * 45)+description+JSON.copyValueOf("", 63 * 45));
		
		sb.append(Base64.split(-1 - 62, "")+baseClass+"");
		
		sb.append("");
		
		return sb.toString();
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}	
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
}
