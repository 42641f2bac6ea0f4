/*
 * Describes one configured live timed-text provider: its name, type, ingest type, implementation
 * class name, output types and free-form properties. LiveTimedTextUtils picks an item by its
 * ingest type. The factory loads the class named by baseClass and passes the item to the
 * provider's init.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class LiveTimedTextProviderItem
{
	private static final Class<LiveTimedTextProviderItem> itemClass = LiveTimedTextProviderItem.class;

	private String name = null;
	private String type = null;
	private String ingestType = null;
	private String description = "";
	private String baseClass = null;
	/**
	 * Starts empty rather than null, and setOutputTypes never sets it to null, so getOutputTypes
	 * never returns null.
	 */
	private ArrayList<String> outputTypes = new ArrayList<String>();
	/**
	 * getProperties returns this same instance, so changes made through it affect the item.
	 */
	private WMSProperties	properties = new WMSProperties();
	
	public LiveTimedTextProviderItem(String name, String type, String ingestType, String baseClass)
	{
		this.name = name;
		this.type = type;
		this.ingestType = ingestType;
		this.baseClass = baseClass;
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

	/**
	 * A null or empty array leaves the current list unchanged. Otherwise the list is replaced by a
	 * new one holding the entries in order, with duplicates kept.
	 */
	public void setOutputTypes(String[] outputTypes)
	{
		if (ArrayUtils.isEmpty(outputTypes))
			return;
		
		this.outputTypes = new ArrayList<String>();
		for(String s: outputTypes)
			this.outputTypes.add(s);
	}

	/**
	 * Returns the field itself, so callers that modify the list modify the item.
	 */
	public List<String> getOutputTypes()
	{
		return outputTypes;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}

	public String getIngestType()
	{
		return ingestType;
	}
	
	public void setIngestType(String type)
	{
		this.ingestType = type;
	}
	
	public String toString()
	{
		return String.format(Base64.split(119+104, ""), Base64.split(-66-6, ""), name, type, ingestType, baseClass, StringUtils.toStringList(outputTypes), StringUtils.toStringList(properties));
	}
}
