/*
 * Loads the stream-to-resource map from the file at mapPath, and reloads it whenever the file's
 * modification time or length differs from the last good read. Lookups take the object's lock and
 * hand out copies, so callers can change what they receive. With no path set nothing is loaded,
 * and every lookup answers null.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps stream names to key resources from a text file, one stream a line ('#' starts a comment):
 * 
 * <pre>
 * streamName=resourceName[,positionCount[,keyRotateIntervalMillis[,position:keyId ...]]]
 * </pre>
 * 
 * A missing or negative count or interval takes the module's default. The position:keyId items list the positions and
 * key ids of MPEG-DASH keys. The file is read again when it changes.
 */
public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	private static final Class<VerimatrixStreamToResourceMapper> logClass = VerimatrixStreamToResourceMapper.class;

	private String mapPath = null;
	/**
	 * Both stay -1 until a file has been read, so the missing-file warning comes only after a
	 * successful load.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private Map<String, VerimatrixResourceToStream> map = new HashMap<String, VerimatrixResourceToStream>();

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	@Override
	public void init(IApplicationInstance appInstance)
	{
		loadIfChanged();
	}

	@Override
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (streamName == null)
			return null;
		loadIfChanged();
		VerimatrixResourceToStream entry;
		synchronized (this)
		{
			// The name is trimmed before lookup, to match the trimmed names the loader stores.
			entry = map.get(streamName.trim());
		}
		if (entry == null)
			return null;

		// A copy, so the module can fill in the chunks-per-key fields (left at 0 here) without
		// changing the cached entry.
		VerimatrixResourceToStream copy = new VerimatrixResourceToStream();
		copy.streamName = entry.streamName;
		copy.positionCount = entry.positionCount;
		copy.keyRotateInterval = entry.keyRotateInterval;
		copy.positions.addAll(entry.positions);
		copy.keyIds.addAll(entry.keyIds);
		return copy;
	}

	private synchronized void loadIfChanged()
	{
		if (mapPath == null || mapPath.length() == 0)
			return;
		File file = new File(mapPath);
		if (!file.exists())
		{
			// Warns once when a file that had been loaded disappears; later calls see lastModified
			// -1 and stay quiet.
			if (lastModified != -1)
				WMSLoggerFactory.getLogger(logClass).warn("stream to resource map file not found: " + mapPath);
			map.clear();
			lastModified = -1;
			fileLength = -1;
			return;
		}
		if (file.lastModified() == lastModified && file.length() == fileLength)
			return;

		// The file is read into a new map, which is swapped in only after the whole file has
		// parsed; a duplicate stream name keeps its last line.
		Map<String, VerimatrixResourceToStream> newMap = new HashMap<String, VerimatrixResourceToStream>();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(file));
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				int idx = line.indexOf('=');
				if (idx <= 0)
					continue;
				VerimatrixResourceToStream entry = parseResource(line.substring(idx + 1));
				if (entry != null)
					newMap.put(line.substring(0, idx).trim(), entry);
			}
		}
		catch (Exception e)
		{
			// On a read error the old map and file stamps are kept, so the next call tries the
			// file again.
			WMSLoggerFactory.getLogger(logClass).error("stream to resource map file not read: " + mapPath, e);
			return;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
		map = newMap;
		lastModified = file.lastModified();
		fileLength = file.length();
	}

	/**
	 * Example: res1,10,30000,0:k0,1:k1 gives resource res1, count 10, interval 30000, and
	 * positions 0 and 1 with key ids k0 and k1. An empty resource name, or a number that does not
	 * parse, drops the whole line. From the fourth field on, items with no colon after their first
	 * character are skipped.
	 */
	protected VerimatrixResourceToStream parseResource(String value)
	{
		String[] fields = value.split(",");
		String resourceName = fields[0].trim();
		if (resourceName.length() == 0)
			return null;
		VerimatrixResourceToStream entry = new VerimatrixResourceToStream();
		entry.streamName = resourceName;
		try
		{
			if (fields.length > 1 && fields[1].trim().length() > 0)
				entry.positionCount = Integer.parseInt(fields[1].trim());
			if (fields.length > 2 && fields[2].trim().length() > 0)
				entry.keyRotateInterval = Integer.parseInt(fields[2].trim());
			for (int i = 3; i < fields.length; i++)
			{
				String item = fields[i].trim();
				int idx = item.indexOf(':');
				if (idx <= 0)
					continue;
				entry.positions.add(Long.parseLong(item.substring(0, idx).trim()));
				entry.keyIds.add(item.substring(idx + 1).trim());
			}
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(logClass).warn("stream to resource map: bad entry: " + value);
			return null;
		}
		return entry;
	}
}
