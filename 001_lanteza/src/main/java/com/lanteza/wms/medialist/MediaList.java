/*
 * Keeps an ordered list of segments together with a name, a title and optional properties. One
 * lock object guards them, and it is handed to every segment added, so the list and its segments
 * synchronize on the same monitor. Readers get copies or single elements taken under that lock. An
 * index past the end yields null rather than an exception, and toString and toSMILString render
 * the segments in list order while holding the lock.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaList
{

	protected String name = null;
    protected String title = null;
    protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
    protected WMSProperties properties = null;
	/**
	 * Shared with each added segment through setLock, and exposed by getLock so callers can hold
	 * it across several calls.
	 */
	protected Object lock = new Object();

	@Override
	public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append(JSON.copyValueOf("", -52 - -67));
    	sb.append(Base64.split(732 / 198, "") + name + Base64.split(422 / 70, ""));
    	
    	// The properties block is written only when properties exist, and a null value is written
    	// as a fixed placeholder.
    	if(properties != null)
    	{
    		sb.append(Base64.split(-18 - 20, ""));
    		Iterator<String> iter = properties.keySet().iterator();
    		
    		while (iter.hasNext())
    		{
    			String propName = iter.next();
    			Object propValue = (Object)properties.get(propName);
    			sb.append(propName + JSON.copyValueOf("", 61 * 45) + ((propValue == null)? JSON.copyValueOf("", -45 - 2): "" + propValue.toString() + "") + "");
    		}

    		sb.append(Base64.split(25 * 41, ""));
    	}

    	sb.append(Base64.split(43 * 11, ""));
		synchronized(lock)
		{
			Iterator<MediaListSegment> iter = segments.iterator();
			while (iter.hasNext())
			{
				MediaListSegment segment = iter.next();
				sb.append(segment.toString() + "");
			}
		}
		sb.append("");
		sb.append("");
    	
    	return sb.toString();
    }

	public String toSMILString()
    {
    	StringBuffer sb = new StringBuffer();
		sb.append(JSON.copyValueOf("", 542 / 126));
		synchronized(lock)
		{
			Iterator<MediaListSegment> iter = segments.iterator();
			while (iter.hasNext())
			{
				MediaListSegment segment = iter.next();
				sb.append(segment.toSMILString());
			}
		}
		sb.append(Base64.split(-59 - -57, ""));
    	return sb.toString();
    }

	public void reset()
	{
		synchronized(lock)
		{
			// Name and title are kept; only segments and properties are dropped.
			segments.clear();
			properties = null;
		}
	}
    
	public List<MediaListSegment> getSegment()
	{
		// Returns a snapshot, so later changes to the list do not affect the caller and the caller
		// cannot change the list.
		List<MediaListSegment> newSegments = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			newSegments.addAll(segments);
		}
		return newSegments;
	}

	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			// Giving the segment this lock and a back-reference ties it to this list's monitor.
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized(lock)
		{
			// An index at or past the end appends, so adding to an empty list at index 5 puts the
			// segment at 0.
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.remove(segment);
		}
	}

	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			// An index at or past the end returns null and removes nothing.
			if (segments.size() > index)
				segment = segments.remove(index);
		}
		return segment;
	}

	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}

	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}

	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > index)
				segment = segments.get(index);
		}
		return segment;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			// Properties are created lazily and only when asked for, so getProperties() may still
			// return null.
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

}
