/*
 * Names one timed-text type and keeps a property set for it. Single-key set, clear and get helpers
 * pass straight through to that set, and nothing here is synchronized.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem
{
	private static final Class<TimedTextTypeItem> loggerClass = TimedTextTypeItem.class;

	private String name = null;
	private WMSProperties properties = new WMSProperties();

	public TimedTextTypeItem(String name)
	{
		this.name = name;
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
		// Returns the set itself, so changes made through it are seen by getProperty and the other
		// helpers.
		return properties;
	}

	@Override
	public String toString()
	{
		// Only the name appears in the text form; the properties are left out.
		return String.format(Base64.split(-20 - 17, ""), JSON.copyValueOf("", 37 * 37), name);
	}
}
