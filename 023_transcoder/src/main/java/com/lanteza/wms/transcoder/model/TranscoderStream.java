/*
 * Models one transcoder stream: a single source description, a map of named destinations, and name
 * groups that are set up only when the owning transcoder reports type 1. Every method that touches
 * the destination map except isEmpty synchronizes on that map, and the list and name-set accessors
 * return copies filled under that lock, so callers can iterate them without holding it. The
 * counting methods sort each destination's audio or video part into pass-through, disabled or a
 * real encode, and skip destinations that lack that part. shutdown forwards to the name groups,
 * while close does nothing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";
	
	/**
	 * Codec sentinels: a destination part whose codec is -1 is passed through without re-encoding,
	 * and -2 turns the part off; TranscoderStreamDestination compares codec values against these.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_IMPLEMENTATION_DEFAULT = 0;

	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 6;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 7;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;		
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;	
	public static final int FRAMESIZE_FITMODE_CROP = 4;			
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;		
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;	
	
	public static final int FOURCC_YV12 = 0x32315659;
	public static final int FOURCC_I420 = 0x30323449;
	public static final int FOURCC_NV12 = 0x3231564E;
	public static final int FOURCC_ARGB = 0x42475241;
	public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;

	/**
	 * The filter choices NEIGHBOUR, BEST, BILINEAR and POLYPHASE8 are the values 0 to 3 in the low
	 * bits, so they overlap one another, whereas INTERLACED, the four PIN values and the ITU
	 * values each sit in their own bit above them.
	 */
	public static final long SCALER_MODE_NEIGHBOUR	 	= 0x00000;	// nearest neighbour scaling
	public static final long SCALER_MODE_BILINEAR		= 0x00002;	// bilinear scaling
	public static final long SCALER_MODE_POLYPHASE8		= 0x00003;	// 8-tap polyphase scaling
	public static final long SCALER_MODE_BEST 			= 0x00001;
	public static final long SCALER_MODE_INTERLACED		= 0x00100;
	public static final long SCALER_MODE_HOR_PIN_BEG	= 0x01000;
	public static final long SCALER_MODE_HOR_PIN_END	= 0x02000;
	public static final long SCALER_MODE_VERT_PIN_BEG	= 0x04000;
	public static final long SCALER_MODE_VERT_PIN_END	= 0x08000;
	public static final long SCALER_MODE_INP_ITU601		= 0x01000000;	// ITU 601 input 
	public static final long SCALER_MODE_INP_ITU709		= 0x02000000;	// ITU 709 input 
	public static final long SCALER_MODE_OUT_ITU601		= 0x10000000;	// ITU 601 output 
	public static final long SCALER_MODE_OUT_ITU709		= 0x20000000;	// ITU 709 output 

	/**
	 * BICUBIC is bit 0x100000, and the variants use bits 0x200000 and 0x400000: MITCHELL 0x600000
	 * is NOTCH plus CATMULL_ROM, and B_SPLINE is the zero value of those bits.
	 */
	public static final long SCALER_MODE_BICUBIC		= 0x100000;	// bicubic
	public static final long SCALER_MODE_B_SPLINE		= 0x000000;	// B spline
	public static final long SCALER_MODE_NOTCH			= 0x200000;	// notch
	public static final long SCALER_MODE_CATMULL_ROM	= 0x400000;	// Catmull-Rom
	public static final long SCALER_MODE_MITCHELL		= 0x600000;	// Mitchell

	/**
	 * Created eagerly and never replaced in this class, so getSource never returns null.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Keyed by the key given to putDestination, which need not equal the destination's own name; a
	 * second put with the same key replaces the earlier destination.
	 */
	private Map<String, TranscoderStreamDestination> destinationMap = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	/**
	 * Name groups are initialised only for transcoder type 1, and this stream is passed through to
	 * them; shutdown still calls nameGroups.shutdown for every type.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		if(liveStreamTranscoder.getTranscoderType() == 1)
		{
			nameGroups.init(liveStreamTranscoder, transcoderStream);
		}
	}

	public boolean isEmpty()
	{
		return destinationMap.size() <= 0;
	}

	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
		
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder) 
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * Counts destinations that have an audio part in pass-through mode; destinations without audio
	 * are not counted at all.
	 */
	public int getCountOfPassThroughAudioEncodes() 
	{
		int c = 0;
		synchronized(destinationMap)
		{
			for(TranscoderStreamDestination dstStream : destinationMap.values())
			{
				TranscoderStreamDestinationAudio dstAudio = dstStream.getAudio();
				if (dstAudio != null) {
					if(dstAudio.isPassThrough()) {
						c++;
					}
				}
			}
		}
		return c;
	}
	
	/**
	 * Counts audio parts that are neither pass-through nor disabled. For three destinations with
	 * pass-through, disabled and missing audio, this returns 0 and the pass-through count returns
	 * 1.
	 */
	public int getCountOfTrueAudioEncodes() 
	{
		int c = 0;
		synchronized(destinationMap)
		{
			for(TranscoderStreamDestination dstStream : destinationMap.values())
			{
				TranscoderStreamDestinationAudio dstAudio = dstStream.getAudio();
				if (dstAudio != null) {
					if ( (!dstAudio.isPassThrough()) && (!dstAudio.isDisable()) ) {
						c++;
					}
				}
			}
		}
		return c;
	}
	
	/**
	 * Same rule as the audio pass-through count, with the null and pass-through tests joined in
	 * one condition.
	 */
	public int getCountOfPassThroughVideoEncodes() 
	{
		int c = 0;
		synchronized(destinationMap)
		{
			for(TranscoderStreamDestination dstStream : destinationMap.values())
			{
				TranscoderStreamDestinationVideo dstVideo = dstStream.getVideo();
				if ((dstVideo != null) && (dstVideo.isPassThrough()))
					c++;
			}
		}
		return c;
	}
	
	/**
	 * A video part counts here only if it is present and is neither pass-through nor disabled.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int c = 0;
		synchronized(destinationMap)
		{
			for(TranscoderStreamDestination dstStream : destinationMap.values())
			{
				TranscoderStreamDestinationVideo dstVideo = dstStream.getVideo();
				if (dstVideo != null) {
					if ( (!dstVideo.isPassThrough()) && (!dstVideo.isDisable()) ) {
						c++;
					}
				}
			}
		}
		return c;
	}
	
	public TranscoderStreamSource getSource()
	{
		return source;
	}
	
	public void putDestination(String key, TranscoderStreamDestination dst)
	{
		synchronized(destinationMap)
		{
			destinationMap.put(key, dst);
		}
	}

	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized(destinationMap)
		{
			return destinationMap.get(name);
		}
	}
	
	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized(destinationMap)
		{
			return destinationMap.remove(name);
		}
	}
	
	/**
	 * Returns a new HashSet filled under the lock, so later puts or removes on the map do not show
	 * up in it, and changing the set does not change the map.
	 */
	public Set<String> getDestinationNames()
	{
		HashSet<String> names = new HashSet<String>();
		synchronized(destinationMap)
		{
			names.addAll(destinationMap.keySet());
		}
		return names;
	}

	/**
	 * Snapshot in HashMap iteration order, so the order of destinations is not stable between
	 * puts.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinationMap)
		{
			list.addAll(destinationMap.values());
		}
		return list;
	}

	/**
	 * Concatenates fixed text pieces, the source's text, then each destination's text, and ends
	 * with a closing brace.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.split(18 + 116, ""));
		out.append(Base64.split(545 / 180, "") + source.toString() + JSON.copyValueOf("", 115 + 121));
		out.append(Base64.split(2 - -14, ""));
		
		int cnt = 0;
		// Iterating a snapshot means each destination's toString runs without holding the map
		// lock.
		List<TranscoderStreamDestination> dstStreams = getDestinations();
		for(TranscoderStreamDestination dstStream : dstStreams)
		{
			// The separator goes only before the second and later entries, so n destinations get
			// n-1 separators.
			if(cnt > 0)
			{
				out.append(Base64.split(73 + 61, "*'"));
			}
			out.append(dstStream.toString());
			cnt++;
		}
				
		out.append("}");
		
		return out.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
