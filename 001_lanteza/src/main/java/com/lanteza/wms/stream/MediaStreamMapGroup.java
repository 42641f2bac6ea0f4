/*
 * Holds a named group of stream names with an id, an optional media list and properties, and a
 * transcode flag. The name set is locked on itself, and each add or remove clears the cached hash
 * string. toHashString then rebuilds that string on demand as a key that does not depend on order.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	private Set<String> names = new HashSet<String>();
	private String name = com.lanteza.util.Base64.split(9*29, "");
	private long id = -1;
	/**
	 * Cache of toHashString; null means it must be rebuilt.
	 */
	private String hashString = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	private boolean transcodeResult = false;
	
	public MediaStreamMapGroup()
	{
	}
	
	public boolean add(String name)
	{
		synchronized(names)
		{
			hashString = null;
			return names.add(name);
		}
	}
	
	public boolean addAll(Collection<String> collection)
	{
		synchronized(names)
		{
			hashString = null;
			return names.addAll(collection);
		}
	}
	
	public boolean remove(String name)
	{
		synchronized(names)
		{
			hashString = null;
			return names.remove(name);
		}
	}
	
	public boolean contains(String name)
	{
		synchronized(names)
		{
			return names.contains(name);
		}
	}
	
	public void addNamesToSet(Set<String> nameSet)
	{
		synchronized(names)
		{
			nameSet.addAll(names);
		}
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock while other threads change
	 * the group.
	 */
	public Set<String> getNames()
	{
		Set<String> ret = new HashSet<String>();

		synchronized(names)
		{
			ret.addAll(names);
		}
		
		return ret;
	}
	
	/**
	 * The result is "|" + group name + "|" followed by each name in sorted order with "|", e.g.
	 * name "g" with {b, a} gives "|g|a|b|"; sorting removes HashSet order.
	 */
	public String toHashString()
	{
		synchronized(names)
		{
			if (hashString != null)
				return hashString;
		}
		
		String str = "|"+name+"|";
		
		List<String> list = new ArrayList<String>();
		
		synchronized(names)
		{
			list.addAll(names);
			Collections.sort(list);
			
			for(String item:list)
				str += item + "|";
			hashString = str;
		}
		
		return str;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * With create true, a missing property set is made and kept; the no-argument getter can return
	 * null.
	 */
	public WMSProperties getProperties(boolean create)
	{
		if (create && properties == null)
			properties = new WMSProperties();
		return properties;
	}

	public boolean isTranscodeResult()
	{
		return transcodeResult;
	}


	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}
	
}
