/*
 * Helpers for MPEG audio frames: mapping a layer number to an object type, finding where real
 * frames start in a buffer, building an 18-byte WAVEFORMATEX block from a frame header, and
 * reading the layer bits of a header. decodeFirstChunkMP3 tries a header sync at every byte offset
 * and groups the accepted candidates by masked header bits. It then picks the group whose frames
 * most often chain to another candidate exactly one frame later. All members are static and share
 * no state.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	public static final int LARGEST_FRAMESIZE = 2889;

	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;
	
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";

	public static int layerToObjectType(int layer)
	{
		// Layers outside 1 to 3 fall back to the layer-3 object type.
		int objecttype = OBJECTTYPE_MPEG1_LAYER3;
		switch (layer)
		{
			case 1:
				objecttype = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				objecttype = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				objecttype = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		
		return objecttype;
	}

	/**
	 * Returns the frame start as an index relative to arrayOff, or -1 when no group has any
	 * chained frame. Each pass reads 4 bytes at arrayOff+i, so i runs up to len-5. The major
	 * argument only appears in the debug log.
	 */
	public static int decodeFirstChunkMP3(byte[] audioData, int arrayOff, long len, int major)
	{
		int mp3Offset = -1;
		
		byte headerBytes[] = new byte[4];
		
		MP3HeaderData header = new MP3HeaderData();
		
		// Collects one header group. offset is its first candidate, offsets and framesizes are
		// parallel lists, and offsetGood is the first candidate that chains to another.
		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public List<Integer> offsets = new ArrayList<Integer>();
			public Map<Integer, Integer> offsetMap = new HashMap<Integer, Integer>();
			public List<Integer> framesizes = new ArrayList<Integer>();
			public String info;
			public FrameInfo(int offset)
			{
				this.offset = offset;
			}
			public void addFrame(int offset, int framesize)
			{
				Integer o = new Integer(offset);
				offsets.add(o);
				offsetMap.put(o, o);
				framesizes.add(new Integer(framesize));
			}
		}
		
		Map<String, FrameInfo> frameMap = new HashMap<String, FrameInfo>();
		
		FrameInfo frameInfoGood = null;
		
		for(int i=0; i<len-4; i++)
		{
			System.arraycopy(audioData, arrayOff+i, headerBytes, 0, headerBytes.length);

			int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, header);
			if (syncHeader == 0)
				continue;

			MP3BufferedDecoder.decodeHeader(syncHeader, 0, header);

			int framesize  = MP3BufferedDecoder.calculateFrameSize(header);
			int audioSamplesPerChunk = MP3BufferedDecoder.samples_per_frame(header);
			int sampleRate = header.bitrate_instant();

			// Candidates with a non-positive or oversized frame size, or non-positive rate or
			// sample count, are dropped as false syncs.
			if (framesize <= 0 || framesize > LARGEST_FRAMESIZE || sampleRate <= 0 || audioSamplesPerChunk <= 0)
				continue;
			
			// Headers that agree in the masked bits share a group even when bits outside the mask
			// differ.
			String key = Integer.toHexString(syncHeader & 0xFFF80C00);
			
			FrameInfo frameInfo = null;
			if (frameMap.containsKey(key))
			{
				frameInfo = frameMap.get(key);
			}
			else
			{
				frameInfo = new FrameInfo(i);
				frameInfo.info = JSON.copyValueOf("", 999) + framesize + Base64.split(208, "") + audioSamplesPerChunk + Base64.split(805, "") + sampleRate;
				frameMap.put(key, frameInfo);
			}
			
			if (frameInfo != null)
				frameInfo.addFrame(i, framesize);
		}

		for(String key : frameMap.keySet())
		{
			FrameInfo frameInfo = frameMap.get(key);
			// A frame chains when offset+framesize+4 is itself a candidate in the group; offset
			// 100 with size 417 looks for 521. The last candidate has no successor in the list, so
			// it is skipped. offsetMap maps each offset to itself, so containsValue acts as a
			// membership test.
			for(int i=0; i<frameInfo.offsets.size()-1; i++)
			{
				int offset = frameInfo.offsets.get(i);
				int framesize = frameInfo.framesizes.get(i);
				Integer index = new Integer(offset + framesize + 4);
				if (frameInfo.offsetMap.containsValue(index))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = offset;
				}
			}
		}
		
		FrameInfo frameInfoBest = frameInfoGood;
		if (frameInfoBest == null)
		{
			// The group with the strictly highest count wins. Ties keep whichever comes first in
			// HashMap order, which is unspecified. Groups with count 0 are never chosen.
			int currentCount = 0;
			for(String key : frameMap.keySet())
			{
				FrameInfo frameInfo = frameMap.get(key);
				if (frameInfo.count > currentCount)
				{
					currentCount = frameInfo.count;
					frameInfoBest = frameInfo;
				}
			}
		}	
		
		if (frameInfoBest != null)
		{
			mp3Offset = frameInfoBest.offsetGood==-1 ? frameInfoBest.offset:frameInfoBest.offsetGood;
			
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.copyValueOf("", -19) + frameInfoBest.info + JSON.copyValueOf("", 185) + major + Base64.split(-67, "") + mp3Offset + Base64.split(663, "") + frameInfoBest.count + JSON.copyValueOf("", 92) + frameInfoGood);
		}
		
		return mp3Offset;
	}
		
	// Builds an 18-byte WAVEFORMATEX structure from the header of the given MP3 frame
	public static byte[] mp3FrameToWaveFormatEX(byte[] audioData)
	{
		// Stays null when the bytes do not sync as a frame header.
		byte[] audioRawBytes = null;
        
		MP3HeaderData header = new MP3HeaderData();

		int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, audioData, header);
		if (syncHeader != 0)
		{
			audioRawBytes = new byte[18];
			
			MP3BufferedDecoder.decodeHeader(syncHeader, 0, header);

			int off = 0;
			
			// The first two bytes hold the format tag, chosen by whether the layer is below 3.
			audioRawBytes[off + 0] = (byte)((header.h_layer < 3)?0x50:0x55);
			audioRawBytes[off + 1] = (byte)0x00;off+=2;
			
			int sampleRate = MP3BufferedDecoder.frequency(header);
			MP3BufferedDecoder.samples_per_frame(header);
			// Single-channel mode gives 1 channel; the other three modes give 2.
			int channels = 2;
			switch(header.h_mode)
			{
				case 0: //MODE_STEREO
					channels = 2;
					break;
				case 1:	// MODE_JOINT_STEREO
					channels = 2;
					break;
				case 2: // MODE_DUAL_CHANNEL	
					channels = 2;
					break;
				case 3: // MODE_SINGLE_CHANNEL
					channels = 1;
					break;
			}
			
			// The remaining fields fill the 18 bytes as tag 2, channels 2, sample rate 4, byte
			// rate 4 (written as zero), block align 2 (value 1), bits per sample 2 (zero) and
			// extra size 2 (zero).
			BufferUtils.intToByteArray(channels, audioRawBytes, off, 2, true);off+=2;
			
			BufferUtils.intToByteArray(sampleRate, audioRawBytes, off, 4, true);off+=4;

			int bitrate = 0;
			audioRawBytes[off] = (byte)(bitrate & 0xFF);off++;
			audioRawBytes[off] = (byte)(bitrate & 0xFF00);off++;
			audioRawBytes[off] = (byte)(bitrate & 0xFF0000);off++;
			audioRawBytes[off] = (byte)(bitrate & 0xFF000000);off++;
			
			audioRawBytes[off + 0] = (byte)0x01;
			audioRawBytes[off + 1] = (byte)0x00;off+=2;

			audioRawBytes[off + 0] = (byte)0x00;
			audioRawBytes[off + 1] = (byte)0x00;off+=2;
			
			BufferUtils.intToByteArray(0, audioRawBytes, off, 2, true);off+=2;
		}
		
		return audioRawBytes;
	}
	
	public static int getLayer(byte[] audioData, int off, int len)
	{
		if (len >= 2)
		{
			// The byte is sign-extended, but the & 3 mask keeps only the two layer bits.
			int b = audioData[off + 1];
			
			// Layer code 1 gives layer 3 and code 3 gives layer 1; code 0 yields 4.
			int layer = 4-((b>>1) & 3);
			
			return layer;
		}
		return -1;
	}
}
