/*
 * Models one timed-text representation: a named output of a fixed timed-text type. It groups
 * styles and regions by key, language renditions by key in insertion order, a property set, and a
 * map from data track type to track index. The name, properties, style, region and rendition
 * accessors synchronize on the shared lock object. The key-list getters copy keys under that lock
 * so callers can iterate without holding it. Add and remove calls ignore a null or empty key, adds
 * also ignore a null value, and re-adding a key replaces its entry.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{

	private static final Class<TimedTextRepresentation> loggerClass = TimedTextRepresentation.class;

	// representation's name
	protected String name = null;
	// representation's source type
	protected String sourceType = null;
	// representation's timed text type
	protected String timedTextType = null;
	// styles for this destination of timed text data
	protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
	// regions for this destination of timed text data
	protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
	// language - renditions
	protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();
	protected WMSProperties properties = new WMSProperties();
	// datatracks
	private HashMap<String, Integer> trackIndexes = new HashMap<String, Integer>();
	/**
	 * Monitor shared by the name, properties, style, region and rendition accessors; getLock lets
	 * callers hold it across several calls.
	 */
	protected Object lock = new Object();

	public TimedTextRepresentation(String timedTextType)
	{
		this.timedTextType = timedTextType;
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

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public TimedTextLanguageRendition getLanguageRendition(String key)
	{
		synchronized (lock)
		{
			// The early return gives null, the same result get gives for a key that is not
			// present.
			if (renditions == null || renditions.isEmpty())
				return null;

			return renditions.get(key);
		}
	}

	public void addLanguageRendition(String key, TimedTextLanguageRendition ltd)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key) || ltd == null)
				return;

			// The rendition map keeps insertion order, so getLanguageKeys lists languages in the
			// order first added; replacing an existing key keeps its original position.
			renditions.put(key, ltd);
		}
	}

	public void removeLanguageRendition(String key)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key))
				return;

			renditions.remove(key);
		}
	}

	public List<String> getLanguageKeys()
	{
		// The list is filled under the lock but returned outside it, so it is a snapshot that
		// later adds or removes do not change.
		List<String> ltdkeys = new ArrayList<String>();
		synchronized (lock)
		{
			ltdkeys.addAll(renditions.keySet());
		}

		return ltdkeys;
	}

	public void clearLanguageRenditions()
	{
		synchronized (lock)
		{
			renditions.clear();
		}
	}

	public TimedTextStyle getStyle(String key)
	{
		synchronized (lock)
		{
			if (styles == null || styles.isEmpty())
				return null;

			return styles.get(key);
		}
	}

	public void addStyle(String key, TimedTextStyle value)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key) || value == null)
				return;
			styles.put(key, value);
		}
	}

	public void removeStyle(String key)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key))
				return;

			styles.remove(key);
		}
	}

	public List<String> getStyleKeys()
	{
		List<String> styleKeys = new ArrayList<String>();
		synchronized (lock)
		{
			styleKeys.addAll(styles.keySet());
		}

		return styleKeys;
	}

	public void clearStyles()
	{
		synchronized (lock)
		{
			styles.clear();
		}
	}

	public TimedTextRegion getRegion(String key)
	{
		synchronized (lock)
		{
			if (regions == null || regions.isEmpty())
				return null;

			return regions.get(key);
		}
	}

	public void addRegion(String key, TimedTextRegion value)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key) || value == null)
				return;
			regions.put(key, value);
		}
	}

	public void removeRegion(String key)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key))
				return;
			regions.remove(key);
		}
	}

	public List<String> getRegionKeys()
	{
		List<String> regionKeys = new ArrayList<String>();
		synchronized (lock)
		{
			regionKeys.addAll(regions.keySet());
		}

		return regionKeys;
	}

	public void clearRegions()
	{
		synchronized (lock)
		{
			regions.clear();
		}
	}

	/**
	 * The timed-text type is set only in the constructor and has no setter.
	 */
	public String getTimedTextType()
	{
		return timedTextType;
	}

	/**
	 * sourceType is read and written without taking the lock.
	 */
	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	// source track type and index info
	public synchronized Map<String, Integer> getSourceDataTracksInfo()
	{
		// Returns the map itself, not a copy. These three track methods lock on the object's own
		// monitor rather than on lock, so they do not contend with the other accessors.
		return trackIndexes;
	}

	public synchronized void addDataTrackIndex(String trackType, int trackIndex)
	{
		// A later call with the same track type replaces the earlier index.
		trackIndexes.put(trackType, trackIndex);
	}

	public synchronized int getDataTrackIndex(String trackType)
	{
		return trackIndexes.get(trackType);
	}

	@Override
	public String toString()
	{
		// The text form shows the name and the listed properties; styles, regions and renditions
		// are left out.
		return String.format(Base64.split(390 / 95, ""), JSON.copyValueOf("", 19 + 120), name, com.lanteza.util.StringUtils.toStringList(properties));
	}
}
