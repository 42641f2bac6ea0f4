/*
 * Media caster definitions keyed by name; the getter returns the live map itself.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// Returns null when no definition has that name.
		return mediaCasterDefs.get(name);
	}
}
