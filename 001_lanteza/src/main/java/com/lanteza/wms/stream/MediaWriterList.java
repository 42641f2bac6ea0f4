/*
 * Maps writer names to their definitions in a HashMap, so a name that is not present yields null.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaWriterList
{
	/**
	 * The getter returns this map itself, so entries are added through that getter.
	 */
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String writerName)
	{
		return mediaWriterDefs.get(writerName);
	}
}
