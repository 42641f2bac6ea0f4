/*
 * Parses a streaming request into application name, application instance, stream name, optional
 * file name and a set of playback options carried as tokens in that file name. decode picks
 * decodeURL when the url contains a marker string and decodeNonURL otherwise, and both end in
 * decodePath, which fills the fields. The constructors seed default application and instance names
 * first, and decodeURL seeds them again before parsing. After decoding, all fields are plain
 * mutable state that the setters overwrite one at a time.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{	
	private String url = null;
    private String streamName = "";
	private String appName;
    private String appInstanceName;
    private String fileName = null;
    private String queryStr = "";   
    
    private String host = null;
    private String domain = null;
    
    private String wowzaSessionId = null;
    
    private String bitrateStr = null;
    private String playStartStr = null;
	private String playDurationStr = null;
	private String playSeekStr = null;
	
    private boolean audioOnly = false;
    private boolean videoOnly = false;
    private boolean keyFrameOnly = false;
    private String ngrpStr = null;
    private boolean dvr = false;
    private long bitrate = 0;
    private boolean chunkList = false;
   
    private String languageStr = null;
    private String titleStr = null;
    
	public CupertinoStreamingURL(String url)
	{
		appName = Base64.split(35 * 39, "");
		appInstanceName = JSON.copyValueOf("", -58 - -14);
		this.url = url;
		decode(false);
	}
	
	/**
	 * With setFileNameOnly true, the last path segment becomes fileName and is not counted toward
	 * the application, instance and stream names.
	 */
	public CupertinoStreamingURL(String url, boolean setFileNameOnly)
	{
		appName = JSON.copyValueOf("", 16 - -15);
		appInstanceName = Base64.split(82 - 28, "");
		// The substring is removed only when the url lacks the first marker and contains the
		// second.
		if (url.indexOf(JSON.copyValueOf("", 81 + 16)) < 0 && url.indexOf(JSON.copyValueOf("", 21 * 17)) >= 0)
			url = url.replace(JSON.copyValueOf("", 113 - 52), "");
		
		this.url = url;
		decode(setFileNameOnly);
	}
	
	public void decode(boolean setFileNameOnly)
	{
		if (url.indexOf(Base64.split(43 * 55, "")) >= 0)
			decodeURL(setFileNameOnly);
		else
			decodeNonURL(setFileNameOnly);
	}
	
	public void decodeNonURL(boolean setFileNameOnly)
	{
		String path = url;
		
		// Drops one leading character when the path begins with the prefix, then parses the rest
		// the same way as a URI path.
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, setFileNameOnly);
	}
	
	public void decodePath(String path, boolean setFileNameOnly)
	{
    	// A null path leaves every field as it was.
    	if (path != null)
    	{
    		int ipos = path.indexOf("");
    		// Text after the first separator becomes queryStr, and only the part before it is
    		// split into segments.
    		if (ipos >= 0)
    		{
    			queryStr = path.substring(ipos+1);
    			path = path.substring(0,ipos);
    		}
        	
        	String pathDup = path;
        	
	    	String parts[] = pathDup.split("");
	    	List<String> partsList = new ArrayList<String>();
	    	for(int i=0; i<parts.length; i++)
	    	{
	    		String part = parts[i].trim();
	    		// Blank segments are skipped, so repeated separators do not shift the application,
	    		// instance or stream positions.
	    		if (part.length() == 0)
	    			continue;
	    		
	    		partsList.add(part);
	    	}
	    	
	    	int partsSize = partsList.size();
	    	// For example, segments [a, b, c, d] with setFileNameOnly give fileName d and leave
	    	// three segments, so the application is a, the instance is b and the stream is c.
	    	if (setFileNameOnly && partsSize > 0)
	    	{
				fileName = partsList.get(partsSize - 1);
				partsSize = partsSize - 1;
	    	}
	    	
			// One segment sets only the stream name and keeps the seeded application and instance
			// names. Zero segments change none of them.
			if (partsSize == 1)
				streamName = partsList.get(0);
			else if (partsSize == 2)
			{
				appName = partsList.get(0);
				streamName = partsList.get(1);
			}
			else if (partsSize > 2)
			{
				appName = partsList.get(0);
				appInstanceName = partsList.get(1);
				streamName = "";
				// Segments from the third on are joined into the stream name, so [a, b, c, d]
				// without a file name gives stream c and d joined by the separator.
				for(int i=2; i<partsSize; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += partsList.get(i);
				}
			}
			
			// This tests the field rather than this call's argument, so a fileName left by an
			// earlier decode or by setFileName is parsed again.
			if (fileName != null)
			{
				chunkList=fileName.toLowerCase().startsWith(JSON.copyValueOf("", 776 / 133));
				
				String fileNameTmp = fileName.replace("","");
				fileNameTmp = fileNameTmp.replace("","");
				String fileNameParts[] = fileNameTmp.split("");
				// Each token is checked against the prefixes in the order written, and only the
				// first match applies. The boolean flags are only ever set to true, so calling
				// decode again never clears them.
				for(int i=0; i<fileNameParts.length; i++)
				{
					String val = fileNameParts[i];
					if (val.startsWith(""))
					{
						String bitrateStrTmp = val.substring(1);
						// An empty remainder leaves the earlier bitrate values. A remainder such
						// as 800 sets bitrate 800 and bitrateStr "800", and a non-numeric
						// remainder resets them to 0 and null.
						if (bitrateStrTmp.length() > 0)
						{
							try
							{
								bitrate = Long.parseLong(bitrateStrTmp);
								bitrateStr = bitrate + "";
							}
							catch (Exception e)
							{
								bitrate = 0;
								bitrateStr = null;
							}
						}
					}
					else if (val.startsWith(Base64.split(5 * 21, "")))
						playStartStr = val.substring(2);
					else if (val.startsWith(Base64.split(108 + 126, "")))
						playDurationStr = val.substring(2);
					else if (val.startsWith(Base64.split(70 + 71, "")))
						playSeekStr = val.substring(2);
					else if (val.startsWith(""))
						wowzaSessionId = val.substring(1);
					else if (val.startsWith(JSON.copyValueOf("", 45 + 57)))
						dvr = true;
					else if (val.startsWith(JSON.copyValueOf("", 1009 / 170)))
						audioOnly = true;
					else if (val.startsWith(JSON.copyValueOf("", 17 * 3)))
						videoOnly = true;
					else if (val.startsWith(JSON.copyValueOf("", 18 + 123)))
						keyFrameOnly = true;
					else if (val.startsWith(Base64.split(61 * 55, "")))
						ngrpStr = val.substring(4);
					else if (val.startsWith(JSON.copyValueOf("", 414 / 62)))
						languageStr = val.substring(2);
					else if (val.startsWith(Base64.split(280 / 66, "")))
					{
						// The token's prefix length is skipped, characters are stripped, and the
						// rest is Base64-decoded into a string with the named charset.
						String titleStrTmp = val.substring(Base64.split(43 - -14, "").length());
						titleStrTmp = titleStrTmp.replace("","");
						titleStrTmp = titleStrTmp.replace("","");
						String titleStrDecoded = null;
						try
						{
							byte[] titleBytes = Base64.decode(titleStrTmp);
							if (titleBytes != null)
								titleStrDecoded = new String(titleBytes, JSON.copyValueOf("", 992 / 251));
						}
						catch (Exception e)
						{}
						
						// Any decoding exception leaves titleStrDecoded null, so a failed title
						// overwrites an earlier title with null.
						titleStr = titleStrDecoded;
					}
				}
			}
    	}
	}	
	

	public void decodeURL(boolean setFileNameOnly)
	{
		URI uri = null;
		
        try
        {
			// If the URI cannot be parsed, a warning is logged and the method returns, leaving the
			// fields as the constructor seeded them.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.copyValueOf("", 33 * 23) + url + JSON.copyValueOf("", 3 * 29), e);
        	return;
		}
        
        // The query comes from the URI, and getPath() excludes it, so decodePath finds no query
        // separator of its own here.
        if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
        host = uri.getHost();
        domain = uri.getHost();
        // getPort() returns -1 when the URI has no port, so only an explicit port is appended to
        // domain.
        if (uri.getPort() > 0)
        	domain += ""+uri.getPort();
     	
        // The names are reset to defaults before the path is parsed, so segments missing from this
        // URI do not keep values from an earlier decode.
        streamName = "";
     	appName = JSON.copyValueOf("", -16 - -60);
        appInstanceName = Base64.split(43 * 31, "");
		decodePath(uri.getPath(), setFileNameOnly);
    }
    
    /**
	 * @return the url
	 */
	public String getUrl()
	{
		return url;
	}


	/**
	 * @param url the url to set
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}


	/**
	 * @return the streamName
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * @param streamName the streamName to set
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	/**
	 * @return the applicationName
	 */
	public String getAppName()
	{
		return appName;
	}


	/**
	 * @param appName
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}


	/**
	 * @return the applicationInstanceName
	 */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	/**
	 * @param appInstanceName the applicationInstanceName to set
	 */
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		// Joins the application, instance and stream names with separators, so URLs that decode to
		// the same three names give the same id.
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	

	/**
	 * @return the fileName
	 */
	public String getFileName()
	{
		return fileName;
	}


	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}


	/**
	 * @return the queryStr
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}


	/**
	 * @param queryStr the queryStr to set
	 */
	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}


	/**
	 * @return the host
	 */
	public String getHost()
	{
		return host;
	}
	/**
	 * @return the domain
	 */
	public String getDomain()
	{
		return domain;
	}


	/**
	 * @return the bitrateStr
	 */
	public String getBitrateStr()
	{
		return bitrateStr;
	}


	public void setBitrateStr(String bitrateStr)
	{
		// Sets only the string form. The numeric bitrate keeps its value, so the two can disagree
		// after this call.
		this.bitrateStr = bitrateStr;
	}


	/**
	 * @return the bitrate
	 */
	public long getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(long b)
	{
		// Sets only the number. bitrateStr is not updated here.
		bitrate = b;		
	}

	public boolean isChunkList()
	{
		return chunkList;
	}
	
	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}
	
	public boolean isDVR()
	{
		return dvr;
	}

	/**
	 * @return the playStartStr
	 */
	public String getPlayStartStr()
	{
		return playStartStr;
	}

	/**
	 * @return the playDurationStr
	 */
	public String getPlayDurationStr()
	{
		return playDurationStr;
	}

	public String getWowzaSessionId()
	{
		return wowzaSessionId;
	}

	/**
	 * @return the audioOnly
	 */
	public boolean isAudioOnly()
	{
		return audioOnly;
	}


	/**
	 * @return the videoOnly
	 */
	public boolean isVideoOnly()
	{
		return videoOnly;
	}
	
	public boolean isKeyFrameOnly()
	{
		return keyFrameOnly;
	}

	public String getNGRPStr()
	{
		return ngrpStr;
	}

	public String getLanguageStr()
	{
		return languageStr;
	}

	public void setLanguageStr(String languageStr)
	{
		this.languageStr = languageStr;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	
	public String getPlaySeekStr()
	{
		return playSeekStr;
	}
}
