/*
 * Keeps an ordered list of MediaListRendition objects belonging to one MediaList, plus optional
 * properties. It renders them as a readable string or a SMIL fragment by concatenating each
 * rendition's own output, in list order, between fixed opening and closing text. Adding a
 * rendition gives it this segment's lock object and a back reference, so both then synchronize on
 * the same monitor. Readers get a snapshot copy of the list or a single element.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;

	public MediaListSegment()
	{
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(Base64.split(906/206,""));
		
		// Unlike MediaListRendition.toString, the block is written whenever the map exists, even
		// when it is empty.
		if (properties != null)
		{
	        out.append(Base64.split(23-0+23,""));
			for(String key : (Set<String>)properties.keySet())
			{
				Object val = properties.get(key);
				out.append(key+JSON.copyValueOf("",31*39)+(val == null ? JSON.copyValueOf("",6 - -11):""+val.toString()+"")+""); // property name and val
			}		
			out.append(JSON.copyValueOf("",37-6));
		}
		
		out.append(Base64.split(37-34,""));

		for(MediaListRendition rendition : renditions)
		{
			out.append(rendition.toString()+"");
		}
		
		out.append("");
		out.append("");
		
		return out.toString();
	}

	public String toSMILString()
	{
		StringBuffer out = new StringBuffer();

		out.append(JSON.copyValueOf("",25*63));
		
		for(MediaListRendition rendition : renditions)
		{
			out.append(rendition.toSMILString());
		}
	
		out.append(JSON.copyValueOf("",61*37));

		return out.toString();
	}

	public List<MediaListRendition> getRenditions()
	{
		// The copy is made under the lock, so later adds and removes do not show up in the
		// returned list.
		List<MediaListRendition> rlist = new ArrayList<MediaListRendition>();
	
		synchronized(lock)
		{
			rlist.addAll(renditions);
		}
		
		return rlist;
	}
	
	public void addRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			renditions.add(rendition);
			
			// The rendition's lock is replaced before its segment reference is set. Its own
			// accessors then synchronize on the same object as this segment.
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}
	
	public void addRendition(int index, MediaListRendition rendition)
	{
		synchronized(lock)
		{
			// An index at or past the end appends instead of throwing. A negative index still
			// reaches ArrayList.add, which throws IndexOutOfBoundsException.
			if (index < renditions.size())
				renditions.add(index, rendition);
			else
				renditions.add(rendition);
			
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}
	
	public void removeRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			// Removal matches by equals. The removed rendition keeps this segment's lock and its
			// back reference.
			renditions.remove(rendition);
		}
	}
	
	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition rendition = null;

		synchronized(lock)
		{
			// An index at or past the end returns null. A negative index passes this check and
			// makes ArrayList.remove throw.
			if (renditions.size() > index)
				rendition = renditions.remove(index);
		}
		

		return rendition;
	}
	
	public void clearSegments()
	{
		synchronized(lock)
		{
			// Empties the rendition list only; the properties and the mediaList reference stay as
			// they are.
			renditions.clear();
		}
	}
	
	public MediaListRendition getFirstRendition()
	{
		MediaListRendition rendition = null;

		synchronized(lock)
		{
			if (renditions.size() > 0)
				rendition = renditions.get(0);
		}
		
		return rendition;
	}
	
	public MediaListRendition getRendition(int index)
	{
		MediaListRendition rendition = null;

		synchronized(lock)
		{
			// An index at or past the end returns null rather than throwing.
			if (renditions.size() > index)
				rendition = renditions.get(index);
		}
		
		return rendition;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}
	
	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public WMSProperties getProperties(boolean createIfNull)
	{
		synchronized(lock)
		{
			if (createIfNull && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}
}
