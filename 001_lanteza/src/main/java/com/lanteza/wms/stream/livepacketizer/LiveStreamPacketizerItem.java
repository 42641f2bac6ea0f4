/*
 * Holds one packetizer definition: its name, description, class to instantiate, repeater player
 * and receiver class names, repeater flag and its own properties. LiveStreamPacketizerBase.init
 * copies the flag into its own repeater mode, which exempts the packetizer from idle timeouts, and
 * merges these properties into its private set. Because that is a copy, changes made here after
 * init do not reach a running packetizer.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	/**
	 * Returned by reference, so callers edit this definition's properties in place.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;

	/**
	 * Description and the repeater class names start as empty strings and the repeater flag starts
	 * false until set.
	 */
	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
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
	
	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}
	
	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	/**
	 * Appends each field after a label, then lists every property entry separated by single spaces
	 * in key-set iteration order, then a closing suffix.
	 */
	public String toString()
	{
		String ret = "" + Base64.split(71+71,"") + name;
		ret += JSON.copyValueOf("",121+98) + description;
		ret += JSON.copyValueOf("",1057/156) + baseClass;
		ret += Base64.split(53*21,"") + repeater;
		ret += Base64.split(11-13,"") + liveRepeaterPlayerClass;
		ret += Base64.split(-20-(-51),"") + liveRepeaterReceiverClass;
		ret += JSON.copyValueOf("",-29-(-59));
		String strProps = "";
		for(String prop:(Set<String>)properties.keySet())
		{
			if(strProps.length() > 0)
				strProps += " ";
			strProps += prop+""+properties.get(prop);
		}
		ret += strProps + Base64.split(52+21,"");
		return ret;
	}
}
