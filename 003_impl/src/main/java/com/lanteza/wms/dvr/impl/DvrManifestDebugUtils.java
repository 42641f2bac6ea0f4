/*
 * Logs DVR manifest contents for debugging. dumpManifest fetches five fixed channel numbers (0,
 * 999, 998, 9 and 8) in that order and passes each to dumpChannelManifest. dumpChannelManifest
 * walks that channel's index map and logs each kept entry through dumpManifestEntry. The overloads
 * without a flag turn truncation on.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils
{
	private static final Class<DvrManifestDebugUtils> loggerClass = DvrManifestDebugUtils.class;


	public static void dumpManifest(String contextStr, IDvrManifest m, boolean truncateMiddle)
	{
		// dumpChannelManifest calls getIndexMap on its argument with no null check, so each
		// channel fetched here must be non-null.
		dumpChannelManifest(contextStr, m.getManifestChannel(0), truncateMiddle);
		dumpChannelManifest(contextStr, m.getManifestChannel(999), truncateMiddle);
		dumpChannelManifest(contextStr, m.getManifestChannel(998), truncateMiddle);
		dumpChannelManifest(contextStr, m.getManifestChannel(9), truncateMiddle);
		dumpChannelManifest(contextStr, m.getManifestChannel(8), truncateMiddle);
	}

	public static void dumpManifest(String contextStr, IDvrManifest m)
	{
		dumpManifest(contextStr, m, true);
	}
	
	public static void dumpChannelManifest(String contextStr, IDvrChannelManifest cm)
	{
		dumpChannelManifest(contextStr, cm, true);
	}

	public static void dumpChannelManifest(String contextStr, IDvrChannelManifest cm, boolean truncateMiddle)
	{
		Set<? extends Map.Entry<?, ?>> entrySet = cm.getIndexMap().entrySet();
		int size = entrySet.size();
		// Truncation needs more than two entries. With size 5, index 0 is logged, index 1 is
		// replaced by a single marker line, indexes 2 and 3 are skipped and index 4 is logged.
		// With size 2 both entries are logged.
		boolean truncate = truncateMiddle && size > 2;
		int idx  = -1;
		for (Iterator<? extends Map.Entry<?, ?>> it = entrySet.iterator(); it.hasNext(); )
		{
			Map.Entry<?, ?> entry = it.next();
			idx++;
			if (truncate)
			{
				if (idx == 1)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(contextStr + Base64.split(1551,""));
					continue;
				}
				else if (idx >= 1 && idx < size - 1)
				{
					continue;
				}
			}
			// Map values are cast to DvrManifestEntry, so the index map must hold only that type
			// or a ClassCastException follows.
			dumpManifestEntry(contextStr, (DvrManifestEntry) entry.getValue());
		}
	}
	
	public static void dumpManifestEntry(String contextStr, DvrManifestEntry entry)
	{
		WMSLoggerFactory.getLogger(loggerClass).info
			(String.format(Base64.split(93,""),contextStr, entry));
	}
}
