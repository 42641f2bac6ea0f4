/*
 * Holds one module's configuration entry: its name, its base class name, a description, a
 * component, an object instance and a property map. The setters replace fields without checks, and
 * toString renders every field plus the properties as one line of text.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String name = null;
	/**
	 * Starts empty rather than null, unlike the other string fields, so an unset description
	 * prints as nothing after its label.
	 */
	private String description = "";
	private String baseClass = null;
	private String component = null;
	/**
	 * Set only through setInstance; this class never creates the object itself.
	 */
	private Object instance = null;
	/**
	 * Created with the item and never replaced, so getProperties returns the same map that
	 * setProperty and clearProperty change.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String name, String baseClass)
	{
		super();
		this.name = name;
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

	public Object getInstance()
	{
		return instance;
	}

	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String getComponent()
	{
		return component;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(Base64.split(361/82, "IjbrdlC\u007fi`3")+name);
		sb.append(Base64.split(61*37, "q66'6$>(-342`")+description);
		sb.append(JSON.copyValueOf("&eizoH`l}|-", 464/69)+baseClass);
		sb.append(Base64.split(281/48, "%oi{}keoh3")+instance);
		sb.append(JSON.copyValueOf("~<olrlj`hs5", -2)+component);
		sb.append(JSON.copyValueOf("#twiwm{~bi~3t", 35*33));
		
		String props = "";
		// Pairs are joined by single spaces with none before the first. With no properties, props
		// stays empty; keys a=1 and b=2 give "a=1 b=2", in the map's key order.
		for(String key : (Set<String>)properties.keySet())
		{
			if (props.length() > 0)
				props += " ";
			props += key+"="+properties.get(key);
		}
		sb.append(props+Base64.split(521/107, "yx"));
		
		return sb.toString();
	}
}
