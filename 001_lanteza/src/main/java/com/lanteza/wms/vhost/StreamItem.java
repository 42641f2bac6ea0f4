/*
 * Holds one stream entry's name, description, base class and play class together with a free-form
 * property set, and renders them as one text line. The constructor sets the name and both class
 * names, while the description starts as an empty string. The properties start as an empty
 * WMSProperties, which setProperty, clearProperty and getProperty all work on. getProperties
 * returns that same object, so changes made through it also show up in toString.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class StreamItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
    /**
     * Created once per item and never replaced, since this class has no setter for it.
     */
    private WMSProperties properties = new WMSProperties();
    
    public StreamItem(String name, String baseClass, String playClass)
    {
    	this.name = name;
    	this.baseClass = baseClass;
    	this.playClass = playClass;
    }

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPlayClass()
	{
		return playClass;
	}

	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}
    
    public void setProperty(String propName, String propValue)
    {
    	properties.setProperty(propName, propValue);
    }

    public void clearProperty(String propName)
    {
    	properties.remove(propName);
    }

	public String getProperty(String propName) 
	{
		return properties.getPropertyStr(propName);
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

	@Override
    public String toString()
    {
		// Interleaves the four fields with fixed text pieces from JSON.copyValueOf and
		// Base64.split; a null field is appended by StringBuilder as the text null.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(JSON.copyValueOf("", 55 * 23));
		stringBuilder.append(name);
		stringBuilder.append(JSON.copyValueOf("", 68 - 3));
		stringBuilder.append(description);
		stringBuilder.append(JSON.copyValueOf("", 106 - 95));
		stringBuilder.append(baseClass);
		stringBuilder.append(Base64.split(42 + 63, ""));
		stringBuilder.append(playClass);
		stringBuilder.append(JSON.copyValueOf("", 63 - 31));
		
		// Joins each property as its key followed by its value, in the key set's iteration order;
		// the length check puts one space between entries and none before the first, so two keys
		// give exactly one space.
		String props = "";
		// The unchecked cast assumes every key is a String; any other key type would throw
		// ClassCastException here.
		for(String key : (Set<String>)properties.keySet())
		{
			if (props.length()>0) props+=" ";
			props+=key+""+properties.get(key);
		}
			
		stringBuilder.append(props);      
    	stringBuilder.append(JSON.copyValueOf("", 37 * 19));
        return stringBuilder.toString();
    }
}
