/*
 * Keeps store items in a map keyed by name, with a name test and a lookup by name.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	/**
	 * Returns the live map rather than a copy, so callers fill and change it through this.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public boolean containsDvrStoreDef(String name)
	{
		return dvrStoreDefs.containsKey(name);
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		return dvrStoreDefs.get(name);
	}
}
