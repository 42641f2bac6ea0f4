/*
 * Process-wide registry, reached through getInstance, that hands out one stream name map file
 * object per absolute file path. It also holds a static name delimiter shared by all callers.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/*
 * The loaded stream name map files, one per file path, shared by all application instances.
 */
public class BuyDRMStreamNameMapFiles
{
	private static final BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	/**
	 * Synchronized, so concurrent first calls for one path build a single object. Entries are
	 * created on first request and never removed, and different File objects naming the same
	 * absolute path share one entry.
	 */
	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		String path = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(path, mapFile);
		}
		return mapFile;
	}
}
