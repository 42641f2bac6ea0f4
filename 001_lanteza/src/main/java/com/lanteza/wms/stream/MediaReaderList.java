/*
 * Maps reader names to their definitions in a HashMap, so a name that is not present yields null.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderList
{
	/**
	 * The getter returns this map itself, so entries are added through that getter.
	 */
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String readerName)
	{
		return mediaReaderDefs.get(readerName);
	}
}
