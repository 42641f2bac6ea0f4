/*
 * A string-keyed map of mixed-type values with typed getters. The getters convert stored numbers
 * or parse stored strings, and they return the caller's default when the key is absent or parsing
 * fails. cloneProperties copies the entries of one map into another. toString and getAllAsStrings
 * render the entries as text, and putAll ignores a null map.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WMSProperties extends HashMap<String, Object>
{
    /**
     * Puts each entry of the source into the destination, overwriting values under equal keys; a
     * null source leaves the destination unchanged. A value whose class name matches the looked-up
     * name is rebuilt with new String; any other value is stored as the same object reference.
     */
    public static void cloneProperties(WMSProperties srcProperties, WMSProperties destProperties) {
    	if (srcProperties == null)
    		return;
    		
		Set<String> keys = srcProperties.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object prop = ((WMSProperties)srcProperties).get(key);
			if (prop.getClass().getName().compareTo(JSON.copyValueOf("", 447/77)) == 0)
				destProperties.put(key, new String((String)prop));
			else
				destProperties.put(key, prop);
		}
	}
    
	public void setProperty(String key, Object value)
	{
		put(key, value);
	}

	public Object getProperty(String key)
	{
		return get(key);
	}

	/**
	 * Casts the stored value to String, so a value of another type throws ClassCastException to
	 * the caller. An absent key returns null.
	 */
	public String getPropertyStr(String key)
	{
		String propresult = null;
		String propValue = (String) get(key);
		if (propValue != null)
		{
			propresult = propValue;
		}
		return propresult;
	}

	/**
	 * Behaves like the one-argument form, except that a missing or null value yields defaultValue
	 * instead of null.
	 */
	public String getPropertyStr(String key, String defaultValue)
	{
		String propresult = defaultValue;
		String propValue = (String) get(key);
		if (propValue != null)
		{
			propresult = propValue;
		}
		return propresult;
	}

	/**
	 * A Boolean value is returned as is; any other value is cast to String and passed to
	 * Boolean.parseBoolean. That returns false for any text other than "true" in any case, so
	 * "yes" gives false, not the default. A value that is not a String fails the cast, which is
	 * logged and leaves the default.
	 */
	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		boolean propresult = defaultValue;
		Object propValue = get(key);
		if (propValue != null)
		{
			if (propValue instanceof Boolean)
			{
				propresult = ((Boolean) propValue);
			}
			else
			{
				try
				{
					propresult = Boolean.parseBoolean((String) propValue);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.split(34 - 25, ""), e);
				}
			}
		}
		return propresult;
	}

	/**
	 * Integer, Long and Double values are narrowed with intValue, so Long 4294967297 gives 1 and
	 * Double 3.9 gives 3. Strings go to Integer.parseInt, and malformed text such as "12a" is
	 * logged and leaves the default.
	 */
	public int getPropertyInt(String key, int defaultValue)
	{
		int propresult = defaultValue;
		Object propValue = get(key);
		if (propValue != null)
		{
			if (propValue instanceof Integer)
			{
				propresult = ((Integer) propValue).intValue();
			}
			else if (propValue instanceof Long)
			{
				propresult = ((Long) propValue).intValue();
			}
			else if (propValue instanceof Double)
			{
				propresult = ((Double) propValue).intValue();
			}
			else
			{
				try
				{
					propresult = Integer.parseInt((String) propValue);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.copyValueOf("", 44 - (60+2)), e);
				}
			}
		}
		return propresult;
	}

	/**
	 * Uses the same conversions as getPropertyInt, but widens to long. Double 2.5 gives 2, and a
	 * String is parsed with Long.parseLong.
	 */
	public long getPropertyLong(String key, long defaultValue)
	{
		long propresult = defaultValue;
		Object propValue = get(key);
		if (propValue != null)
		{
			if (propValue instanceof Integer)
			{
				propresult = ((Integer) propValue).longValue();
			}
			else if (propValue instanceof Long)
			{
				propresult = ((Long) propValue).longValue();
			}
			else if (propValue instanceof Double)
			{
				propresult = ((Double) propValue).longValue();
			}
			else
			{
				try
				{
					propresult = Long.parseLong((String) propValue);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.copyValueOf("", 14 - -(42)), e);
				}
			}
		}
		return propresult;
	}

	/**
	 * Integer and Long values are widened to double. Any other non-Double value is cast to String
	 * and parsed, and a failure is logged and leaves the default.
	 */
	public double getPropertyDouble(String key, double defaultValue)
	{
		double propresult = defaultValue;
		Object propValue = get(key);
		if (propValue != null)
		{
			if (propValue instanceof Integer)
			{
				propresult = ((Integer) propValue).doubleValue();
			}
			else if (propValue instanceof Long)
			{
				propresult = ((Long) propValue).doubleValue();
			}
			else if (propValue instanceof Double)
			{
				propresult = ((Double) propValue).doubleValue();
			}
			else
			{
				try
				{
					propresult = Double.parseDouble((String) propValue);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.split(29*29, ""), e);
				}
			}
		}
		return propresult;
	}

	@NoMBean
	public String[] getAllAsStrings()
	{
		// An empty map returns null rather than an empty array.
		String[] propresult = null;
		if (size() > 0)
		{
			propresult = new String[size()];
			int index = 0;
			Set<String> keys = keySet();
			for (String key : keys)
			{
				// Builds one string per entry in key-set iteration order: the key followed by the
				// value's text, or by looked-up text when the value is null.
				propresult[index++] = key + "" + (get(key) == null ? Base64.split(17+95, "") : get(key).toString());
			}
		}
		return propresult;
	}

	@Override
	public String toString()
	{
		// True only before the first entry, so the separator is appended between entries and never
		// before the first one.
		boolean propbreak = true;
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.split(30 - (-10), ""));
		Set<String> keys = keySet();
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();)
		{
			String thisKey = iter.next();
			if (!(propbreak))
			{
				sb.append(Base64.split(60 - (14), ""));
			}
			sb.append(thisKey + Base64.split((9*9), ""));
			Object thisValueObj = get(thisKey);
			if (thisValueObj instanceof Integer)
				sb.append(thisValueObj);
			else if (thisValueObj instanceof Long)
				sb.append(thisValueObj);
			else if (thisValueObj instanceof Double)
				sb.append(thisValueObj);
			else if (thisValueObj instanceof Byte)
				sb.append(thisValueObj);
			else if (thisValueObj instanceof Boolean)
				sb.append(thisValueObj);
			else
				sb.append("" + thisValueObj + "");
			propbreak = false;
		}
		sb.append("");
		String returnstring = sb.toString();
		return returnstring;
	}

	@Override
	public void putAll(Map m)
	{
		// Skips a null map; HashMap.putAll would throw NullPointerException on it.
		if (m != null)
			super.putAll(m);
	}
}
