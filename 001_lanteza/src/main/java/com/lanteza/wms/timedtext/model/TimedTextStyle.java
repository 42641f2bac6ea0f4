/*
 * Holds one named timed-text style: its id, a style reference string and a property set with the
 * style's values. The id and the property getter synchronize on the lock, while the style
 * reference is read and written without it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextStyle
{
	private static final Class<TimedTextStyle> loggerClass = TimedTextStyle.class;

	protected Object lock = new Object();
	protected String id = null;
	protected String styleRef = null;
	// style for this destination of timed text data
	protected WMSProperties properties = new WMSProperties();

	public TimedTextStyle(String id)
	{
		this.id = id;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			// Returns the live property set; the lock covers only the read of the field, not later
			// use of the set.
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
		// The text form shows the id and properties but not the style reference.
		return String.format(JSON.copyValueOf("", 127 + 20), Base64.split(1070 / 221, ""), id, StringUtils.toStringList(properties));
	}
}
