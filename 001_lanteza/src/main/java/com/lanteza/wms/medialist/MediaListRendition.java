/*
 * Holds the description of one rendition kept by a MediaListSegment: its name, numeric type,
 * bitrates, codec ids, frame size, play window, language and title. It renders that data either as
 * a readable string or as a SMIL fragment. Every accessor except getLock and setLock synchronizes
 * on the lock field. MediaListSegment.addRendition replaces that field with the segment's own lock
 * object, so a segment and its renditions then share one monitor. getBitrateTotal derives an
 * effective bitrate from the three bitrate fields. toSMILString builds on it and on the other
 * getters, and leaves out any attribute whose value is unset or not positive.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition
{
	/**
	 * Starts as a private monitor but is replaced through setLock when the rendition is added to a
	 * segment. Code that holds the old object does not exclude callers that use the new one.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;

	protected String name = Base64.split(1085/157,"");
	/**
	 * Default type 9 is one of the three values getTypeAsString maps explicitly.
	 */
	protected int type = 9;
	/**
	 * A value of -1 marks a bitrate as unset; getBitrateTotal and toSMILString treat any value of
	 * zero or below as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;	
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected boolean wowzaVideoOnly = false;
	protected boolean wowzaKeyFrameOnly = false;
	protected int width = 0;
	protected int height = 0;
	
	protected long playStart = 0;
	/**
	 * -1 means no duration; toSMILString writes an end attribute only when this is above zero.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	
	private String language = null;
	private String title = null;
	
	public MediaListRendition()
	{
	}
	
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		// Appends each field's value after a constant piece of text. It reads the fields directly,
		// without taking the lock.
		out.append(JSON.copyValueOf("",46 - -60));
		out.append(Base64.split(50+79,"")+name+Base64.split(35-44,""));
		out.append(Base64.split(1175/173,"")+getTypeAsString()+Base64.split(-1-1,""));
		out.append(Base64.split(31+60,"")+bitrateTotal+"");
		out.append(JSON.copyValueOf("",18 - -37)+bitrateAudio+"");
		out.append(JSON.copyValueOf("",55+51)+bitrateVideo+"");
		out.append(JSON.copyValueOf("",41-6)+videoCodecId+"");
		out.append(JSON.copyValueOf("",33 - -40)+audioCodecId+"");
		out.append(Base64.split(26+19,"")+wowzaAudioOnly+"");
		out.append(Base64.split(-32+101,"")+width+"");
		out.append(Base64.split(9*7,"")+height+"");
		out.append(JSON.copyValueOf("",642/121)+playStart+"");
		out.append(JSON.copyValueOf("",327/83)+playDuration+"");
		out.append(JSON.copyValueOf("",57*11)+playSeek+"");
		out.append(JSON.copyValueOf("",45+41)+vodTranscodeNGRP+Base64.split(108-84,""));

		// The properties block is written only when the map exists and holds at least one entry; a
		// null or empty map adds nothing.
		if (properties != null && properties.isEmpty() == false)
		{
	        out.append(Base64.split(973/151,""));
			for(String key : (Set<String>)properties.keySet())
			{
				Object val = properties.get(key);
				// A null value is written as a fixed text rather than by calling toString on it,
				// which avoids a NullPointerException.
				out.append(key+Base64.split(68+54,"")+(val == null ? JSON.copyValueOf("",77+11):""+val.toString()+"")+""); // property name and val
			}	
			out.append(Base64.split(-27 - -48,""));
		}
		
        out.append("");
		
		return out.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer out = new StringBuffer();
		
		// The element name comes from the type. Types 8 and 18 pick their own names and every
		// other type keeps this default. The same name opens the element here and closes it at the
		// end.
		String mediatype = JSON.copyValueOf("",691/121);
		if (type == 8)
			mediatype = Base64.split(456/74,"");
		else if (type == 18)
			mediatype = JSON.copyValueOf("",910/169);
		
		String nameAttr = "";
		if (name != null)
			nameAttr = JSON.copyValueOf("",23+16)+name+"";

		String clipBegin = "";
		// Values are divided by 1000 as doubles, so a playStart of 1500 gives 1.5. A start of zero
		// or below adds no attribute.
		if (playStart > 0)
			clipBegin = JSON.copyValueOf("",992/177)+((double)playStart/1000)+"";

		String clipEnd = "";
		if (playDuration > 0)
			clipEnd = Base64.split(3*13,"")+((double)playDuration/1000)+"";

		String systemBitrate = "";
		// Uses the derived total, not the raw field. An audio-only rendition with bitrateAudio 64
		// therefore reports 64 even when bitrateTotal is -1.
		if (getBitrateTotal() > 0)
			systemBitrate = JSON.copyValueOf("",13*55)+getBitrateTotal()+"";
		
		String systemLanguage = "";
		if (!StringUtils.isEmpty(getLanguage()))
			systemLanguage = Base64.split(625/90,"")+getLanguage()+"";
		
		String resolution = "";
		// Both dimensions must be positive. A width of 640 with a height of 0 writes no resolution
		// at all.
		if (width > 0 && height > 0)
			resolution = Base64.split(48+28,"")+width+JSON.copyValueOf("",119+83)+height+"";
		
		// All attributes are placed on the opening element. The optional bitrate, codec,
		// audio-only and transcode entries that follow are appended after it, before the closing
		// text.
		out.append(Base64.split(917/217,"")+mediatype+nameAttr+clipBegin+clipEnd+systemBitrate+resolution+systemLanguage+JSON.copyValueOf("",14+126));
		if (getBitrateAudio() > 0)
			out.append(Base64.split(502/150,"")+getBitrateAudio()+JSON.copyValueOf("",103+31+28));
		if (getBitrateVideo() > 0)
			out.append(JSON.copyValueOf("",445/122)+getBitrateVideo()+JSON.copyValueOf("",63*25));
		
		if (videoCodecId != null)
			out.append(JSON.copyValueOf("",111-41)+videoCodecId+JSON.copyValueOf("",1415/237));

		if (audioCodecId != null)
			out.append(JSON.copyValueOf("",952/148)+audioCodecId+Base64.split(-49 - -4,""));
		
		if (wowzaAudioOnly)
			out.append(Base64.split(40-6,""));
		
		if (vodTranscodeNGRP != null)
			out.append(Base64.split(112+72,"")+vodTranscodeNGRP+Base64.split(928/189,""));
				
		out.append(Base64.split(39-3,"")+mediatype+Base64.split(53-10,""));
		
		return out.toString();
	}
	

	public String getTypeAsString()
	{
		// Types other than 8, 9 and 18 return this default string.
		String typeStr = Base64.split(14+50-36,"");
		switch(type)
		{
			case 8:
				typeStr = JSON.copyValueOf("",94-58);
				break;
			case 9:
				typeStr = Base64.split(69+58,"");
				break;
			case 18:
				typeStr = Base64.split(59*7,"");
				break;
			default:
				break;
		}
		
		return typeStr;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}
	
	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public WMSProperties getProperties(boolean createIfNull)
	{
		synchronized(lock)
		{
			// The map is created lazily while the lock is held, so two concurrent callers cannot
			// each create their own map.
			if (createIfNull && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			// For audio-only renditions the audio bitrate wins, then the total, and the video
			// bitrate is ignored. Example: audio 64 and total 600 give 64.
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				if (bitrateTotal > 0)
					return bitrateTotal;
				return 0;
			}
			
			// An explicit positive total takes precedence. Otherwise the positive audio and video
			// parts are summed, so audio 64 with video 500 and total -1 gives 564. If only one
			// part is positive, that part is returned; if none is, the result is 0.
			if (bitrateTotal > 0)
				return bitrateTotal;

			if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio + bitrateVideo;
			
			if (bitrateAudio > 0)
				return bitrateAudio;

			if (bitrateVideo > 0)
				return bitrateVideo;
			
			return 0;
		}
	}
	
	public void setBitrateTotal(int bitrate)
	{
		synchronized(lock)
		{
			bitrateTotal = bitrate;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}
	
	public void setBitrateAudio(int bitrate)
	{
		synchronized(lock)
		{
			bitrateAudio = bitrate;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}
	
	public void setBitrateVideo(int bitrate)
	{
		synchronized(lock)
		{
			bitrateVideo = bitrate;
		}
	}
	
	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String codecId)
	{
		synchronized(lock)
		{
			videoCodecId = codecId;
		}
	}

	public String getCodecId()
	{
		synchronized(lock)
		{
			// When both ids are set they are joined with the video id first. When only one is set
			// it is returned alone, and when neither is set the result is null.
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId+""+audioCodecId;
			else if (audioCodecId != null)
				return audioCodecId; // audio
			else if (videoCodecId != null)
				return videoCodecId; // video
			
			return null;
		}
	}
	
	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String codecId)
	{
		synchronized(lock)
		{
			audioCodecId = codecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}

	public void setSize(int width, int height)
	{
		// Both dimensions change under one hold of the lock, so getSize never returns a new width
		// paired with an old height.
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}
	
	public int[] getSize()
	{
		synchronized(lock)
		{
			// A new array is built on every call, so a caller can change the array without
			// affecting the rendition.
			return new int[]{width, height};
		}
	}
	
	public long getPlayStart()
	{
		synchronized(lock)
		{
			return playStart;
		}
	}

	public void setPlayStart(long playStart)
	{
		synchronized(lock)
		{
			this.playStart = playStart;
		}
	}
	

	public long getPlayDuration()
	{
		synchronized(lock)
		{
			return playDuration;
		}
	}

	public void setPlayDuration(long playDuration)
	{
		synchronized(lock)
		{
			this.playDuration = playDuration;
		}
	}

	public long getPlaySeek()
	{
		synchronized(lock)
		{
			return playSeek;
		}
	}

	public void setPlaySeek(long playSeek)
	{
		synchronized(lock)
		{
			this.playSeek = playSeek;
		}
	}
	
	public String getVODTranscodeNGRP()
	{
		synchronized(lock)
		{
			return vodTranscodeNGRP;
		}
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		synchronized(lock)
		{
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}
	}

	public void setLanguage(String language)
	{
		synchronized(lock)
		{
			this.language = language;
		}
	}
	
	public String getLanguage()
	{
		synchronized(lock)
		{
			return language;
		}
	}
	
	public static ArrayList<String> parseCommaSeparatedLanguages(String languages)
	{
		ArrayList<String> result = new ArrayList<String>();
		// Null or empty input yields an empty list, never null, which the caller may modify.
		if (com.lanteza.util.StringUtils.isEmpty(languages))
			return result;
		
		String[] langs = languages.split("");
		for(int i = 0; i < langs.length; i++)
		{
			String lang = langs[i].trim();
			
			// Each piece is trimmed, and pieces that are blank after trimming are dropped.
			if (!StringUtils.isEmpty(lang))
				result.add(lang);
		}
		
		return result;
	}

	public boolean isWowzaVideoOnly()
	{
		synchronized(lock)
		{
			return wowzaVideoOnly;
		}
	}

	public void setWowzaVideoOnly(boolean wowzaVideoOnly)
	{
		synchronized(lock)
		{
			this.wowzaVideoOnly = wowzaVideoOnly;
		}
	}
	
	public boolean isWowzaKeyFrameOnly()
	{
		synchronized(lock)
		{
			return wowzaKeyFrameOnly;
		}
	}

	public void setWowzaKeyFrameOnly(boolean wowzaKeyFrameOnly)
	{
		synchronized(lock)
		{
			this.wowzaKeyFrameOnly = wowzaKeyFrameOnly;
		}
	}
	
	public String getTitle()
	{
		synchronized(lock)
		{
			return title;
		}
	}

	public void setTitle(String title)
	{
		synchronized(lock)
		{
			this.title = title;
		}
	}
	
}
