/*
 * Holds one caption cue: start and end times, optional text, an optional binary payload with a
 * type code, an id, style and region references, and a property set. Only id and properties are
 * accessed under the internal lock; every other field is read and written without synchronization.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry
{
	private static final Class<TimedTextEntry> entryClass = TimedTextEntry.class;
	public static final int BINARY_TYPE_NONE = 0;
	public static final int BINARY_TYPE_CEA608 = 1;

	protected long startTime;
	protected long endTime = -1;
	protected String text = null;
	protected byte[] binaryData;
	protected int binaryType;
	protected String id = null;
	protected String styleRef = null;
	protected String regionRef = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Exposed by getLock so that callers can synchronize with getId, setId and getProperties.
	 */
	protected Object lock = new Object();

	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}
	
	/**
	 * The payload and its type are stored only when data is non-null and non-empty. Otherwise
	 * binaryType stays 0, which equals BINARY_TYPE_NONE.
	 */
	public TimedTextEntry(long startTime, long endTime, String text, int binaryType, byte[] data)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
		if (data != null && data.length > 0)
		{
			this.binaryData = data;
			this.binaryType = binaryType;
		}
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public String getText()
	{
		return text;
	}
	
	public int getBinaryType()
	{
		return binaryType;
	}

	public byte[] getBinaryData()
	{
		return binaryData;
	}

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	public String getRegionRef()
	{
		return regionRef;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	public String getId()
	{
		synchronized (lock)
		{
			return id;
		}
	}

	public void setId(String id)
	{
		synchronized (lock)
		{
			this.id = id;
		}
	}

	/**
	 * Counts characters of text, not bytes, and returns 0 when there is no text. Binary data is
	 * not counted.
	 */
	public long getSampleSize()
	{
		if (text != null)
			return text.length();
		return 0;
	}
	
	public String toString()
	{
		return String.format(Base64.split(881 / 135, ""),
				JSON.copyValueOf("", 3 * 19),
				startTime, 
				endTime, 
				styleRef,
				regionRef,
				binaryType,
				text);
	}
}
