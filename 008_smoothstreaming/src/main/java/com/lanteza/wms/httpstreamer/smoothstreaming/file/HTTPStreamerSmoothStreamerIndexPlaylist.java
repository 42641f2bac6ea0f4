/*
 * Builds the Smooth Streaming index for a stream that is described by a media list. indexFile
 * parses the list for the current application instance, stream name and extension, and then walks
 * the first segment's renditions twice. The first pass registers audio entries and the second
 * registers video entries, and each rendition is resolved through the instance's play-alias
 * lookup. The audio count from the first pass decides whether the first video rendition must also
 * stand in as an audio entry. Failures set the inherited reloadMediaList flag, the base indexFile
 * is always called last, and getStreamNames later reads the video and audio entry maps filled
 * here.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long sizeLimit = 66560;	// 65 * 1024;
	
	/**
	 * Returns each distinct stream name once, video entries first and then audio entries, in the
	 * maps' iteration order. A name shared by a video entry and an audio entry appears only at its
	 * first position. The contains check is a linear scan, so the cost grows with the square of
	 * the entry count.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		String streamName = null;
        HTTPStreamerSmoothStreamerIndexEntry entry=null;
        Collection<HTTPStreamerSmoothStreamerIndexEntry> values;
        
        values = videoEntries.values();
        
        for(Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = values.iterator(); it.hasNext(); )
        {
        	entry = it.next();
        	streamName = entry.getStreamName();
			if (streamNames.contains(streamName) == false)
				streamNames.add(streamName);
        }

        values = audioEntries.values();
        
        for(Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = values.iterator(); it.hasNext(); )
        {
        	entry = it.next();
        	streamName = entry.getStreamName();
			if (streamNames.contains(streamName) == false)
				streamNames.add(streamName);
        }
        
        return streamNames;
	}

	@Override
	public void indexFile()
	{
		// The key is used only to label log messages. It joins the application name, the instance
		// name, the extension and the inherited stream name field.
		String key = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
										
    	try
    	{
    		// A null list, a list without a first segment, or a segment without renditions each
    		// set reloadMediaList to true, log a warning and add no entries.
    		MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
    		if ( mediaList == null )
    		{
    			reloadMediaList = true;
    			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class)
    					.warn(JSON.copyValueOf("", 847 / 195) + key + JSON.copyValueOf("", 7 * 21));
    		}
    		else
    		{	
    			MediaListSegment segment = mediaList.getFirstSegment();
        		if ( segment == null )
        		{
        			reloadMediaList = true;
        			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class)
        					.warn(JSON.copyValueOf("", 17 - 2) + key + Base64.split(59 * 15, ""));
        		}
        		else
        		{
            		List<MediaListRendition> renditions = segment.getRenditions();
            		if ( renditions.size() <= 0 )
            		{
            			reloadMediaList = true;
            			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class)
            					.warn(Base64.split(45 * 3, "") + key + Base64.split(-28 - 5, ""));
            		}
            		else
            		{
            			// Cleared before any entry is added, so it stays false even if no
            			// rendition passes the filters or the alias resolution below.
            			reloadMediaList = false;
            			
            			int aidx=0;
            			int vidx=0;
            			
                		// These locals shadow the inherited streamName and streamExt fields, so
                		// the fields already used for the key and the parse call are left
                		// unchanged.
                		String streamName = null;
                		String playlistBitrate = null;
                		String streamExt = null;
                		boolean hasMap = false;
                		int mapIdx = -1;
                		
                		// The audio pass runs before the video pass so that aidx holds its final
                		// audio count when the video loop tests it.
                		for(Iterator<MediaListRendition> it = renditions.iterator(); it.hasNext(); )
                		{
                            MediaListRendition rendition = it.next();		

                            // only audio renditions (type 8) that are not Wowza audio-only
                            if (rendition.getType() != 8 || rendition.isWowzaAudioOnly())
                            	continue;
                            
                			streamExt = JSON.copyValueOf("", 770 / 164);
                			streamName = rendition.getName();
                			playlistBitrate = rendition.getBitrateTotal()+"";

                            // A rendition whose alias resolves to null is skipped entirely and is
                            // not counted in aidx.
                            String newStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
                            if (newStreamName != null)
                            {
                                // separate the stream name and the extension
                                String sname[] = ModuleUtils.decodeStreamExtension(newStreamName, streamExt);
                                String sn = sname[0];
                                String se = sname[1];
								
                                hasMap = (sn.indexOf(Base64.split(53 + 74, "")) >= 0);
                                mapIdx = sn.indexOf("");
                                if (!hasMap && mapIdx >= 0)
                                {
                                	sn.substring(mapIdx+1);
                                	sn = sn.substring(0,mapIdx);                                	
                                }
                                	
                    			HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(sn, se, Base64.split(-23 - -62, ""));
                    			indexEntry.setPlaylistBitrate(playlistBitrate);
                    			indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
                    			indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
                    			indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
                    			// Positive class-level play values override the rendition's
                    			// values. With playStart 0 the rendition's start is used; with
                    			// playStart 5000 every entry gets 5000.
                    			indexEntry.setPlayStart(playStart>0 ? playStart : rendition.getPlayStart());
                    			indexEntry.setPlayDuration(playDuration>0 ? playDuration : rendition.getPlayDuration());
                    			indexEntry.setPlaySeek(playSeek>0 ? playSeek : rendition.getPlaySeek());
                    			indexEntry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
                    			indexEntry.setEntryType(rendition.getType());
                    			// Every audio entry is added under the same key expression with no
                    			// index suffix, unlike the video entries below.
                    			addAudioEntry(Base64.split(646 / 104, ""), indexEntry);
                    			aidx++;
                            }
                		}
                		
                		// In the video pass vidx only grows for renditions whose alias resolves,
                		// so the suffixes run 0, 1, 2 without gaps even when renditions are
                		// skipped.
                		for(Iterator<MediaListRendition> it = renditions.iterator(); it.hasNext(); )
                		{
                            MediaListRendition rendition = it.next();		

                            // only video renditions (type 9) that are not Wowza audio-only
                            if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
                            	continue;
                            
                			streamExt = JSON.copyValueOf("", 58 - 9);
                			streamName = rendition.getName();
                			playlistBitrate = rendition.getBitrateTotal()+"";

                            String newStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
                            if (newStreamName != null)
                            {
                                // separate the stream name and the extension
                                String sname[] = ModuleUtils.decodeStreamExtension(newStreamName, streamExt);
                                String sn = sname[0];
                                String se = sname[1];
                                
                                hasMap = (sn.indexOf(Base64.split(34 - -40, "")) >= 0);
                                mapIdx = sn.indexOf("");
                                if (!hasMap && mapIdx >= 0)
                                {
                                	sn.substring(mapIdx+1);
                                	sn = sn.substring(0,mapIdx);                                	
                                }
                                	
                    			HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(sn, se, Base64.split(207 / 32, "")+vidx);
                    			indexEntry.setPlaylistBitrate(playlistBitrate);
                    			indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
                    			indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
                    			indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
                    			indexEntry.setPlayStart(playStart>0 ? playStart : rendition.getPlayStart());
                    			indexEntry.setPlayDuration(playDuration>0 ? playDuration : rendition.getPlayDuration());
                    			indexEntry.setPlaySeek(playSeek>0 ? playSeek : rendition.getPlaySeek());
                    			indexEntry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
                    			indexEntry.setEntryType(rendition.getType());
                    			// Both the map key and the entry name end in vidx, so each
                    			// resolved video rendition gets its own key.
                    			addVideoEntry(JSON.copyValueOf("", 61 * 39)+vidx, indexEntry);
                    			// no audio renditions: add an audio entry based on the first video rendition
                    			if (vidx == 0 && aidx == 0) {
                    				// Runs at most once, for the first resolved video rendition,
                    				// because aidx is incremented afterwards. Unlike the other
                    				// entries, this one gets no playlist bitrate and keeps the
                    				// video rendition's type.
                    				indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(sn, se, JSON.copyValueOf("", -51 + 118));
                    		        indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
                        			indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
                        			indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
                        			indexEntry.setPlayStart(playStart>0 ? playStart : rendition.getPlayStart());
                        			indexEntry.setPlayDuration(playDuration>0 ? playDuration : rendition.getPlayDuration());
                        			indexEntry.setPlaySeek(playSeek>0 ? playSeek : rendition.getPlaySeek());
                        			indexEntry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
                        			indexEntry.setEntryType(rendition.getType());
    		            			addAudioEntry(JSON.copyValueOf("", 57 - 44), indexEntry);
	                			    aidx++;
                    			}            			
                    			
                    			vidx++;
                            }	    
                		}
            		}
        		}
    		}
    	}
    	catch (Exception e)
    	{
			// Any exception is logged with the key and stack trace and otherwise swallowed.
			// Entries added before the failure stay in the maps, and reloadMediaList keeps
			// whatever value was last set.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class)
					.error(Base64.split(249 / 36, "") + key + JSON.copyValueOf("", 881 / 156), e);
    	}
    	
    	// Runs on every path, including after a failed parse or a caught exception.
    	super.indexFile();
	}
}
