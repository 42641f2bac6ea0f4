/*
 * Holds one named timed-text region: its id, a style reference string and a property set for the
 * region's styling. The id and the property getter are guarded by the object's lock, while the
 * style reference is read and written without it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextRegion
{
	private static final Class<TimedTextRegion> loggerClass = TimedTextRegion.class;

	protected Object lock = new Object();
	protected String id = null;
	protected String styleRef = null;
	// region styling for this destination of timed text data
	protected WMSProperties properties = new WMSProperties();

	public TimedTextRegion(String id)
	{
		this.id = id;
	}

	/**
	 * Exposes the monitor so callers can hold it across several calls, such as while reading or
	 * changing the returned properties.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Returns the live property set, not a copy; the lock covers only the read of the field, not
	 * later use of the set.
	 */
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

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.split(27 - 53, ""), Base64.split(-21 - -57, ""), id, styleRef, StringUtils.toStringList(properties));
	}
}
