/*
 * Parses smooth-streaming request URLs into fragment fields: session id, bitrate, start timecode,
 * chunk id and fragment type. parseURL looks for each SECTIONSTARTS marker in the lowercased URL
 * and reads a number after it. It sets the flag and field tied to that marker's index. parseURL2
 * reads a delimited list of items near the end of the URL, where each item's leading marker picks
 * the field. It never sets section flags, so the has*Section getters are only meaningful after
 * parseURL.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
    /**
     * The position of each entry is tied to sectionFlags, the switch cases in parseURL and the
     * has*Section getters, so reordering breaks all three. Entries are matched against the
     * lowercased URL.
     */
    public static final String[] SECTIONSTARTS		=
    {
    	Base64.split(-17 + 119, ""),
    	JSON.copyValueOf("", 1217 / 180),
    	JSON.copyValueOf("", 32 - 29),
    	JSON.copyValueOf("", 79 - 44),
    	Base64.split(11 + 8, ""),
    	Base64.split(-64 - 16, ""),
    	JSON.copyValueOf("", 21 - 54),
    	Base64.split(23 * 29, ""),
    };
    
    private boolean sectionFlags[] = new boolean[SECTIONSTARTS.length];
    
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId=0;
	/**
	 * Stays at 9 unless a media type prefix is parsed, which sets it to 9 or 8.
	 */
	private int fragmentType = 9;
	
	private boolean info = false;
	private boolean keyframes = false;

	public SmoothStreamerFragmentId()
	{
	}
	
	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId frag = new SmoothStreamerFragmentId();
		
		for(int i=0; i < SECTIONSTARTS.length; i++)
		{
			String sectionStart = SECTIONSTARTS[i];

			int sectionStartPos = url.toLowerCase().indexOf(sectionStart);
			if (sectionStartPos < 0)
				continue;
			
			int sectionStartPosEnd = url.indexOf("", sectionStartPos);
			int sectionEndPos = url.indexOf("", sectionStartPos);
			
			if (sectionStartPosEnd < 0 || sectionEndPos < 0)
				continue;
			
 			String mediaType = null;
			// If the text does not parse as a long, the section is skipped and its flag stays
			// false.
			String timecodeText = url.substring(sectionStartPosEnd+1, sectionEndPos);

			// Only a non-empty prefix before the delimiter is split off as the media type; the
			// rest must be the number.
			int typePos = timecodeText.indexOf("");
			if (typePos > 0)
			{
				mediaType = timecodeText.substring(0, typePos);
				timecodeText = timecodeText.substring(typePos+1);
			}
       			
			long timecode = 0;
			boolean ok = true;
			try { timecode = Long.parseLong(timecodeText); } catch (Exception e) { ok = false; }

			if (!ok)
				continue;

			frag.sectionFlags[i]=true;

			// Sections 6 and 7 only set their flag.
			switch(i)
			{
				case 0:		// quality levels section
					frag.bitrate = (int)timecode;
					break;
				case 1:		// fragments section
				case 2:		// fragment info section
				case 5:		// keyframes section
					frag.startTimecode = timecode;
					// Sections 1, 2 and 5 each overwrite info and keyframes, and the loop runs in
					// array order. A URL with both sections 2 and 5 therefore ends with keyframes
					// true and info false.
					frag.info=(i == 2);
					frag.keyframes=i==5;

					if (mediaType != null)
						frag.fragmentType = mediaType.equalsIgnoreCase(Base64.split(474 / 116, ""))?9:8;
					
					break;
				case 3:		// session id section
					// Stored as the decimal form of the parsed long, so "007" becomes "7".
					frag.sessionId = timecode+"";
					break;
				case 4:		// chunks section
					frag.chunkId = timecode;
					if (mediaType != null)
						frag.fragmentType = mediaType.equalsIgnoreCase(Base64.split(873 / 225, ""))?9:8;
					break;
				default:
					break;
			}
		}
		
		return frag;
	}

	/**
	 * Returns null unless both markers are found. Items are tested against the prefixes in order,
	 * and the first match wins. substring(1) drops the one-character prefix before parsing.
	 */
	public static SmoothStreamerFragmentId parseURL2(String url)
	{
		SmoothStreamerFragmentId frag = null;
		
		int urlQueryPos = url.lastIndexOf("");
		if (urlQueryPos >= 0)
		{
			url = url.substring(urlQueryPos+1);
			
			int dataPos = url.lastIndexOf("");
	
			if (dataPos >= 0)
			{
				String timecodeText = url.substring(0, dataPos);
				
				frag = new SmoothStreamerFragmentId();
	
				String data[] = timecodeText.split("");
			
				for(int i=0; i < data.length; i++)
				{
					String item = data[i].trim();
					if (item.length() <= 0)
						continue;
					
					try
					{
						if (item.startsWith("")) 
							frag.fragmentType = 8;
						else if (item.startsWith("")) 
							frag.fragmentType = 9;
						else if (item.startsWith("")) 
							frag.sessionId = item.substring(1);
						else if (item.startsWith("")) 
							frag.chunkId = Long.parseLong(item.substring(1));
						else if (item.startsWith("")) 
							frag.bitrate = Integer.parseInt(item.substring(1));
						else if (item.startsWith("")) 
							frag.startTimecode = Long.parseLong(item.substring(1));
					}
					catch(Exception e)
					{
						// malformed items are skipped
					}
				}
			}
		}
		
		return frag;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}
	
	public boolean hasQualityLevelsSection()
	{
		return sectionFlags[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionFlags[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionFlags[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionFlags[3];
	}

	public boolean hasChunksSection()
	{
		return sectionFlags[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionFlags[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionFlags[6];
	}

	public boolean hasStreamsSection()
	{
		return sectionFlags[7];
	}

	/**
	 * Builds a one-line description of every parsed field for logging.
	 */
	public String toString()
	{
		StringBuffer sbres = new StringBuffer();

		sbres.append(Base64.split(43 * 41, ""));
		
		sbres.append(JSON.copyValueOf("", 45 * 31)+sessionId+"");
		sbres.append(Base64.split(106 - 2, "")+bitrate+"");
		sbres.append(JSON.copyValueOf("", 27 * 23)+startTimecode+"");
		sbres.append(JSON.copyValueOf("", 19 * 35)+chunkId+"");
		sbres.append(JSON.copyValueOf("", 9 * 23)+fragmentType+"");
		sbres.append(JSON.copyValueOf("", 755 / 203)+info+"");
		sbres.append(Base64.split(82 + 38, "")+keyframes+"");
		sbres.append("");
		
		return sbres.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	/**
	 * info is the only field that can be set after parsing.
	 */
	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
