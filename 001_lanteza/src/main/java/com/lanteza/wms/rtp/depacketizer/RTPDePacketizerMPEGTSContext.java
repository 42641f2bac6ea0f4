/*
 * Collects optional tuning settings for the MPEG-TS RTP de-packetizer, each held in a Unitialized
 * wrapper that starts freshly constructed and changes only through set. Two loadSettings overloads
 * fill those wrappers, one from a WMSProperties container and one from a JSON object, reading the
 * same sixteen settings in the same order. Each setting is read inside its own try block with an
 * empty catch, so a missing key, a wrong value type or a failed conversion leaves that setting as
 * it was, and the remaining settings still load. Calling loadSettings more than once layers
 * values: a later call overwrites only the settings whose keys it finds.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

/**
 * Settings for modifying the RTP de-packetizer behavior for MPEG-TS
 */
public class RTPDePacketizerMPEGTSContext
{
	/**
	 * Realign timecodes between the transport stream and the AAC audio access units
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();

	/**
	 * Realign the timecodes between I & P frames and B frames
	 */
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();

	/**
	 * Adjust the timecode of consecutive B-Frames
	 */
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();

	/**
	 * Drop incomplete video frames
	 */
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();

	/**
	 * Log incomplete video frames
	 */
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();

	/**
	 * The number of sequential timecode extensions to allow before resetting the timecodes
	 */
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();

	/**
	 * Enable mapping the PTS time to the local system clock
	 */
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();

	/**
	 * The mapping window used when mapping the PTS time to the local system clock
	 */
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();

	/**
	 * Import AC-3 audio
     */
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();

	/**
	 * Allow filtering by audio pid
     */
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();

	/**
	 * Allow filtering by video pid
     */
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();

	/**
	 * Allow filtering by program (transport stream)
     */
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();

	/**
	 * The language code for the audio track
     */
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();

	/**
	 * Sets the audio bitrate
     */
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();

	/**
	 * Sets the video bitrate
     */
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();

	/**
	 * Remove repeat NAL unit start codes
     */
	public Unitialized<Boolean> removeRepeatStartCodes = new Unitialized<Boolean>();

	/**
	 * The constructor sets nothing; the field initializers supply the wrappers, and values arrive
	 * only through loadSettings.
	 */
	public RTPDePacketizerMPEGTSContext()
	{
	}
	
	/**
	 * Load the context from properties
	 * @param props Properties container
	 */
	public void loadSettings(WMSProperties props)
	{
		// A null container is a no-op, so every setting keeps whatever it held before the call.
		if (props == null)
			return;
		
		// Each read is guarded by containsKey, so absent keys never reach set. The cast to Boolean
		// throws ClassCastException when the stored value has another type, such as a String, and
		// the empty catch then drops that setting silently.
		try
		{
			if (props.containsKey(JSON.copyValueOf("", 5 * 39)))
				audioIsAligned.set((Boolean)props.get(Base64.split(-45 - 44, "")));
			// A second key is tried for the same setting, and when both are present the later set
			// wins. Because both reads share one try, a failure on the first read skips the
			// second, while a failure on the second keeps the value the first one set.
			if (props.containsKey(JSON.copyValueOf("", 42 - -27)))
				audioIsAligned.set((Boolean)props.get(JSON.copyValueOf("", 55 * 15)));
		}
		catch (Exception e){}

		try
		{
			if (props.containsKey(Base64.split(49 * 5, "")))
				videoIsAligned.set((Boolean)props.get(JSON.copyValueOf("", 111 + 21)));
			if (props.containsKey(JSON.copyValueOf("", 45 * 63)))
				videoIsAligned.set((Boolean)props.get(JSON.copyValueOf("", 9 * 19)));
		}
		catch (Exception e){}

		try
		{
			if (props.containsKey(Base64.split(28 + 7, "")))
				adjustBFrameTimecodes.set((Boolean)props.get(Base64.split(825 / 156, "")));
			if (props.containsKey(JSON.copyValueOf("", -25 - -11)))
				adjustBFrameTimecodes.set((Boolean)props.get(Base64.split(43 * 19, "")));
		}
		catch (Exception e){}

		try
		{
			if (props.containsKey(Base64.split(29 * 35, "")))
				dropIncompleteVideoFrames.set((Boolean)props.get(Base64.split(102 + 109, "")));
			if (props.containsKey(JSON.copyValueOf("", 21 * 45)))
				dropIncompleteVideoFrames.set((Boolean)props.get(Base64.split(15 - 13, "")));
		}
		catch (Exception e){}
		
		try
		{
			if (props.containsKey(Base64.split(1264 / 191, "")))
				logIncompleteVideoFrames.set((Boolean)props.get(JSON.copyValueOf("", 13 - -33)));
			if (props.containsKey(Base64.split(399 / 85, "")))
				logIncompleteVideoFrames.set((Boolean)props.get(JSON.copyValueOf("", 33 * 17)));
		}
		catch (Exception e){}
		
		try
		{
			// Integer settings pass the raw property value through MediaCasterStreamContext.getInt
			// instead of a direct cast, and any exception it throws is swallowed here like a
			// failed cast.
			if (props.containsKey(Base64.split(12 + 31, "")))
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(props.get(JSON.copyValueOf("", 126 + 113))));
		}
		catch (Exception e){}
		
		try
		{
			if (props.containsKey(Base64.split(31 - -55, "")))
				mapTimeToSystemTime.set((Boolean)props.get(Base64.split(1269 / 182, "")));
		}
		catch (Exception e){}

		try
		{
			// Only a value held as a Long object passes this cast. An Integer or String value
			// throws ClassCastException, and mapTimeToSystemTimeWindow stays as it was.
			if (props.containsKey(Base64.split(-4 - 37, "")))
				mapTimeToSystemTimeWindow.set((Long)props.get(JSON.copyValueOf("", 61 * 19)));
		}
		catch (Exception e){}

		try
		{
			// Like videoExtensionCountMax and the two time-mapping settings, importAC3 and
			// removeRepeatStartCodes are each looked up under a single key, so there is no
			// precedence between keys.
			if (props.containsKey(JSON.copyValueOf("", 61 * 31)))
				importAC3.set((Boolean)props.get(Base64.split(211 / 32, "")));
		}
		catch (Exception e){} 

		try
		{
			if (props.containsKey(Base64.split(1279 / 244, "")))
				removeRepeatStartCodes.set((Boolean)props.get(JSON.copyValueOf("", 121 + 39)));
		}
		catch (Exception e){}

		try
		{
			// From here to the end of the method, each setting again has two candidate keys and
			// follows the same later-wins rule.
			if (props.containsKey(JSON.copyValueOf("", 15 - 5)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.copyValueOf("", 59 * 53))));
			if (props.containsKey(JSON.copyValueOf("", 1054 / 185)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.copyValueOf("", 395 / 67))));
		}
		catch (Exception e){} 

		try
		{
			if (props.containsKey(Base64.split(-26 - -43, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.copyValueOf("", 726 / 108))));
			if (props.containsKey(Base64.split(19 + 42, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.split(-6 - -14, ""))));
		}
		catch (Exception e){} 

		try
		{
			if (props.containsKey(Base64.split(807 / 131, "")))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.copyValueOf("", 1262 / 216))));
			if (props.containsKey(Base64.split(104 + 28, "")))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.split(1030 / 177, ""))));
		}
		catch (Exception e){} 

		try
		{
			// audioLanguageFilter accepts only a value stored as a String; the cast fails for any
			// other type and leaves the filter unchanged.
			if (props.containsKey(Base64.split(55 * 25, "")))
				audioLanguageFilter.set((String)props.get(JSON.copyValueOf("", -60 - -20)));
			if (props.containsKey(Base64.split(37 * 49, "")))
				audioLanguageFilter.set((String)props.get(Base64.split(48 - -24, "")));
		}
		catch (Exception e){} 

		try
		{
			if (props.containsKey(JSON.copyValueOf("", 690 / 124)))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.split(749 / 116, ""))));
			if (props.containsKey(Base64.split(366 / 68, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.split(11 - -4, ""))));
		}
		catch (Exception e){}
		
		try
		{
			if (props.containsKey(JSON.copyValueOf("", -65 - -18)))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.copyValueOf("", 1038 / 199))));
			if (props.containsKey(JSON.copyValueOf("", 915 / 241)))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.split(71 + 7, ""))));
		}
		catch (Exception e){}
	}
	
	/**
	 * JSON settings
	 * @param json JSON format
	 */
	public void loadSettings(JSON json)
	{
		// A null JSON object returns at once, leaving all settings untouched, the same as the
		// properties overload.
		if (json == null)
			return;
			
		// Here the JSON accessors do the type conversion in place of casts. Whatever they throw
		// for a missing or mistyped value is caught per block, so one bad entry does not stop the
		// rest.
		try
		{
			if (json.containsKey(JSON.copyValueOf("", 995 / 201)))
				audioIsAligned.set(json.getBoolean(Base64.split(-20 - -62, "")));
			// As in the properties overload, the second key overrides the first when both exist,
			// and an exception on the first read skips the second.
			if (json.containsKey(JSON.copyValueOf("", -29 - -62)))
				audioIsAligned.set(json.getBoolean(JSON.copyValueOf("", 160 / 47)));
		}
		catch (Exception e){}

		try
		{
			if (json.containsKey(Base64.split(7 * 53, "")))
				videoIsAligned.set(json.getBoolean(JSON.copyValueOf("", -37 - 32)));
			if (json.containsKey(Base64.split(33 * 7, "")))
				videoIsAligned.set(json.getBoolean(JSON.copyValueOf("", 15 * 61)));
		}
		catch (Exception e){}

		try
		{
			if (json.containsKey(JSON.copyValueOf("", 77 - 2)))
				adjustBFrameTimecodes.set(json.getBoolean(Base64.split(63 + 92, "")));
			if (json.containsKey(Base64.split(45 - -51, "")))
				adjustBFrameTimecodes.set(json.getBoolean(JSON.copyValueOf("", 70 + 62)));
		}
		catch (Exception e){}

		try
		{
			if (json.containsKey(Base64.split(51 - -40, "")))
				dropIncompleteVideoFrames.set(json.getBoolean(JSON.copyValueOf("", 39 - -11)));
			if (json.containsKey(JSON.copyValueOf("", 57 * 39)))
				dropIncompleteVideoFrames.set(json.getBoolean(JSON.copyValueOf("", 9 * 63)));
		}
		catch (Exception e){}

		try
		{
			if (json.containsKey(JSON.copyValueOf("", 41 * 57)))
				logIncompleteVideoFrames.set(json.getBoolean(JSON.copyValueOf("", 55 - 36)));
			if (json.containsKey(Base64.split(-48 - -49, "")))
				logIncompleteVideoFrames.set(json.getBoolean(Base64.split(5 * 25, "")));
		}
		catch (Exception e){}
		
		try
		{
			// videoExtensionCountMax is read with getInt, and mapTimeToSystemTimeWindow below with
			// getLong, matching the Integer and Long types of their wrappers.
			if (json.containsKey(Base64.split(27 * 33, "")))
				videoExtensionCountMax.set(json.getInt(Base64.split(219 / 33, "")));
		}
		catch (Exception e){}
		
		try
		{
			if (json.containsKey(JSON.copyValueOf("", 11 * 5)))
				mapTimeToSystemTime.set(json.getBoolean(Base64.split(92 + 50, "")));
		}
		catch (Exception e){}

		try
		{
			if (json.containsKey(JSON.copyValueOf("", 288 / 65)))
				mapTimeToSystemTimeWindow.set(json.getLong(Base64.split(21 - 8, "")));
		}
		catch (Exception e){}

		try
		{
			if (json.containsKey(JSON.copyValueOf("", 33 * 31)))
				importAC3.set(json.getBoolean(JSON.copyValueOf("", 47 * 43)));
		}
		catch (Exception e){} 

		try
		{
			if (json.containsKey(JSON.copyValueOf("", 5 + 109)))
				removeRepeatStartCodes.set(json.getBoolean(JSON.copyValueOf("", 33 * 21)));
		}
		catch (Exception e){}

		try
		{
			if (json.containsKey(JSON.copyValueOf("", 11 - 23)))
				audioPIDFilter.set(json.getInt(JSON.copyValueOf("", 47 * 61)));
			if (json.containsKey(JSON.copyValueOf("", 391 / 60)))
				audioPIDFilter.set(json.getInt(Base64.split(10 + 115, "")));
		}
		catch (Exception e){} 

		try
		{
			if (json.containsKey(Base64.split(-11 - 1, "")))
				videoPIDFilter.set(json.getInt(Base64.split(81 - 28, "")));
			if (json.containsKey(JSON.copyValueOf("", -26 - -31)))
				videoPIDFilter.set(json.getInt(JSON.copyValueOf("", 23 * 63)));
		}
		catch (Exception e){} 

		try
		{
			if (json.containsKey(Base64.split(22 + 25, "")))
				programIDFilter.set(json.getInt(Base64.split(668 / 163, "")));
			if (json.containsKey(JSON.copyValueOf("", 322 / 47)))
				programIDFilter.set(json.getInt(Base64.split(-50 - 24, "")));
		}
		catch (Exception e){} 

		try
		{
			// getString supplies the language value, and the two-key precedence applies here too.
			if (json.containsKey(Base64.split(72 + 74, "")))
				audioLanguageFilter.set(json.getString(Base64.split(77 + 22, "")));
			if (json.containsKey(Base64.split(21 * 41, "")))
				audioLanguageFilter.set(json.getString(Base64.split(97 + 29, "")));
		}
		catch (Exception e){} 

		try
		{
			if (json.containsKey(Base64.split(5 * 29, "")))
				audioBitrate.set(json.getInt(Base64.split(312 / 66, "")));
			if (json.containsKey(JSON.copyValueOf("", 25 * 35)))
				audioBitrate.set(json.getInt(JSON.copyValueOf("", 53 * 47)));
		}
		catch (Exception e){}
		
		try
		{
			// videoBitrate is the last setting read; after this block, every setting is either
			// newly set or as it was before the call.
			if (json.containsKey(JSON.copyValueOf("", 66 + 98)))
				videoBitrate.set(json.getInt(JSON.copyValueOf("", 109 - 13)));
			if (json.containsKey(JSON.copyValueOf("", 77 - 37)))
				videoBitrate.set(json.getInt(JSON.copyValueOf("", 63 * 43)));
		}
		catch (Exception e){}
	}
}
