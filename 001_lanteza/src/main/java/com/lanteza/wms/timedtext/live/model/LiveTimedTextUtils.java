/*
 * Looks up stream configuration for live captions. determineLiveCaptionProvider can take the
 * ingest type from a stream's caption rendition, found through getTextStreamRendition. It then
 * returns the first provider definition of the virtual host whose ingest type matches, ignoring
 * case. A rendition qualifies only if isMatchingCaptionRendition accepts it.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LiveTimedTextUtils
{ 
	public static LiveTimedTextProviderItem determineLiveCaptionProvider(IApplicationInstance appInstance, String streamName, String defaultIngestType, boolean checkRendition)
	{
		LiveTimedTextProviderItem item = null;
		MediaListRendition mlr = null;
		String ingestType = defaultIngestType;
		
		// When checkRendition is false, or no rendition or properties are found, defaultIngestType
		// is used unchanged.
		if (checkRendition)
		{
			mlr = LiveTimedTextUtils.getTextStreamRendition(appInstance, streamName);
			if (mlr != null)
			{
				WMSProperties props = mlr.getProperties();
				if (props != null)
				{
					ingestType = props.getPropertyStr(Base64.split(91+101, ""), ingestType);
				}
			}
		}
		
		// The first match in the definitions map's iteration order wins; null is returned when
		// none matches.
		for(LiveTimedTextProviderItem itItem: appInstance.getVHost().getTimedTextProviderConfig().getLiveTimedTextProviderDefs().values())
		{
			if (itItem.getIngestType().equalsIgnoreCase(ingestType))
			{
				item = itItem;
				break;
			}
		}
		
		return item;
	}
	
	public static MediaListRendition getTextStreamRendition(IApplicationInstance appInstance,String streamName)
	{
		try
		{
			MediaListRendition textRendition = null;
			if (appInstance == null)
				return null;
			
			MediaStreamMap sm = appInstance.getStreams();
			if (sm == null)
				return null;
				
			// If the plain stream name yields no groups, a second lookup uses the name with a
			// fixed prefix.
			Set<MediaStreamMapGroup> entries = sm.getNameGroups(streamName);
			
			if (entries == null || entries.isEmpty())
				entries = sm.getNameGroups(JSON.copyValueOf("", 114+108) + streamName);
			
			if (entries == null || entries.isEmpty())
				return null;
			
			// Only the first group from the set is checked, and only the first segment of its
			// media list.
			MediaStreamMapGroup entry = entries.iterator().next();
			if (entry == null)
				return null;
			
			MediaList ml = entry.getMediaList();
			if (ml != null)
			{
				MediaListSegment mls = ml.getFirstSegment();
				if (mls != null)
				{
					List<MediaListRendition> renditions = mls.getRenditions();
					if (renditions == null || renditions.isEmpty())
						return null;
					
					for(MediaListRendition mlr: renditions)
					{
						if (isMatchingCaptionRendition(mlr,streamName))
						{
							textRendition = mlr;
							break;
						}
					}
				}
			}
	
			return textRendition;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public static boolean isMatchingCaptionRendition(MediaListRendition mlr, String streamName)
	{
		// Only renditions of type 18 are considered.
		if (mlr.getType() != 18)
			return false;
		
		String rname = mlr.getName();
		// The rendition name must equal the stream name, or the stream name with a fixed prefix.
		if (StringUtils.isEmpty(rname) || (!rname.equals(streamName) && !rname.equals(Base64.split(51*5, "")+streamName)))
			return false;
		
		WMSProperties rproperties = mlr.getProperties();
		// Missing or empty properties reject the rendition. It is accepted only if a specific
		// boolean property is true.
		if (rproperties == null || rproperties.isEmpty())
			return false;
		
		if (rproperties.getPropertyBoolean(Base64.split(5*3, ""), false))
			return true;
		
		return false;
	}
}
