/*
 * Maps DVR recorder names to their definitions in a HashMap, and the getter returns that map
 * itself.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String recorderName)
	{
		return dvrRecorderDefs.get(recorderName);
	}

	/**
	 * Tells a name that is not present apart from a name mapped to null, which the get method
	 * cannot do.
	 */
	public boolean containsDvrRecorderDef(String recorderName)
	{
		return dvrRecorderDefs.containsKey(recorderName);
	}
}
