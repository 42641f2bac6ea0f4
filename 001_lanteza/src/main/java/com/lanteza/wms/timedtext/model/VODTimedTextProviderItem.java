/*
 * Describes one timed-text provider entry: its name, source type, description and base class name.
 * It also lists the file extensions it handles, the output types it produces, and a property set.
 * The array setters copy into new lists and keep the previous list when given a null or empty
 * array. The list getters return those live lists.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class VODTimedTextProviderItem
{
	private static final Class<VODTimedTextProviderItem> loggerClass = VODTimedTextProviderItem.class;

	private String name = null;
	private String sourceType = null;
	/**
	 * description starts as an empty string, not null, so getDescription never returns null until
	 * it is set to null.
	 */
	private String description = "";
	private String baseClass = null;
	private ArrayList<String> fileExtensions = new ArrayList<String>();
	private ArrayList<String> outputTypes = new ArrayList<String>();
	private WMSProperties properties = new WMSProperties();

	public VODTimedTextProviderItem(String name, String sourceType, String baseClass)
	{
		this.name = name;
		this.sourceType = sourceType;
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

	public void setOutputTypes(String[] outputTypes)
	{
		// ArrayUtils.isEmpty is true for both null and zero-length arrays, so neither one clears
		// the current list.
		if (ArrayUtils.isEmpty(outputTypes))
			return;

		// A new list replaces the old one instead of clearing it, so a list already returned by
		// getOutputTypes keeps its old contents.
		this.outputTypes = new ArrayList<String>();
		for (String type : outputTypes)
		{
			this.outputTypes.add(type);
		}
	}

	public List<String> getOutputTypes()
	{
		// Returns the internal list; adding to it changes this item's output types directly.
		return outputTypes;
	}

	public void setFileExtensions(String[] fileExtensions)
	{
		if (ArrayUtils.isEmpty(fileExtensions))
			return;

		// Each entry is copied as given, including duplicates and null elements.
		this.fileExtensions = new ArrayList<String>();
		for (String extension : fileExtensions)
		{
			this.fileExtensions.add(extension);
		}
	}

	public List<String> getFileExtensions()
	{
		return fileExtensions;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	/**
	 * Despite its name, setType writes sourceType, the value getSourceType returns.
	 */
	public void setType(String sourceType)
	{
		this.sourceType = sourceType;
	}

	@Override
	public String toString()
	{
		// The text form lists name, source type, base class, output types, file extensions and
		// properties; the description is left out.
		return String.format(Base64.split(7 * 49, ""), Base64.split(-33 - -30, ""), name, sourceType, baseClass, StringUtils.toStringList(outputTypes),
				StringUtils.toStringList(fileExtensions), StringUtils.toStringList(properties));
	}
}
