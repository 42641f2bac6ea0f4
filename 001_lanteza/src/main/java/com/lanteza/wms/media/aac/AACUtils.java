/*
 * Parses and writes ADTS audio frame headers and the two-byte AAC codec configuration, using the
 * two tables to map between header index fields and sample rates or channel counts. decodeFrame is
 * the core parser: decodeFirstChunkAACP uses it to find a reliable first frame, and
 * frameToDTSBuffer writes back the 7-byte header that decodeFrame reads. encodeAACCodecConfig and
 * decodeAACCodecConfig handle the codec configuration bytes in the same shared AACFrame form. All
 * methods are static and keep no state.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AACUtils
{
	/**
	 * Position in this array is the 4-bit sampling frequency index, so index 4 is 44100; header
	 * indexes 13 to 15 have no entry.
	 */
	public static final int[] AAC_SAMPLERATES = new int[] {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	/**
	 * Position is the channel configuration index; index 7 maps to 8 channels and index 0 to 0.
	 */
	public static final int[] AAC_CHANNELS = new int[] {0, 1, 2, 3, 4, 5, 6, 8};
	public static final int AAC_HEADER_SIZE = 7;

	public static final int OBJECTTYPE_AAC_LC = 2;
	public static final int OBJECTTYPE_HE_AAC_V1 = 5;
	public static final int OBJECTTYPE_HE_AAC_V2 = 29;

	/**
	 * Linear search returning the table position, for example 44100 gives 4; an unlisted rate
	 * falls back to 0, which cannot be told apart from 96000.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int rateidx = 0;
		for( int i = 0; i<AAC_SAMPLERATES.length; i++)
		{
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				rateidx = i;
				break;
			}
		}
		return rateidx;
	}
	
	/**
	 * Same lookup for channel counts, for example 2 gives 2 and 8 gives 7; an unlisted count
	 * returns 0.
	 */
	public static int channelCountToIndex(int channelCount)
	{
		int channelidx = 0;
		for( int i = 0; i<AAC_CHANNELS.length; i++)
		{
			if (channelCount == AAC_CHANNELS[i])
			{
				channelidx = i;
				break;
			}
		}
		return channelidx;
	}
	
	/**
	 * Accepts a candidate header only when a second header also decodes exactly one frame length
	 * later, which rejects stray sync-like bytes in the payload; if no such pair is found the
	 * original offset is returned unchanged.
	 */
	public static int decodeFirstChunkAACP(byte[] chunkData, int offset, long chunkSize)
	{
		int headerOffset = offset;
		for(int i=0; i<chunkSize-AAC_HEADER_SIZE; i++)
		{
			AACFrame firstHeader=AACUtils.decodeFrame(chunkData, offset+i);
			if (firstHeader != null)
			{
				// Checks that the following header's 7 bytes lie inside the chunk before decoding
				// it, since decodeFrame reads up to p+6.
				if (i+firstHeader.getSize()+AAC_HEADER_SIZE<chunkSize)
				{
					AACFrame nextHeader=AACUtils.decodeFrame(chunkData, offset+i+firstHeader.getSize());
					if (nextHeader != null)
					{
						headerOffset = offset+i;
						break;
					}
				}
			}
		}		
		return headerOffset;
	}
	
	/**
	 * Reads bytes p through p+3 with no bounds check and extracts the rate and channel fields with
	 * the same bit layout as decodeFrame.
	 */
	public static boolean compareFrameParams(byte[] frameData, long offset, int rateIndex, int channelIndex)
	{
		int p = (int) offset;
		if  ((frameData[p+0] & 0xFF)  == 0xFF && (frameData[p+1] & 0xf0) == 0xf0)
		{
			int aacHeaderRateIndex = (frameData[p+2] & 0x3C) >> 2;
			int aacHeaderChannelIndex = 0x0;
			aacHeaderChannelIndex += ((frameData[p+2]&0x01)<<2);
			// The shift sign-extends the byte, and the mask keeps only the top two bits of byte 3,
			// which are the low two bits of the channel index.
			aacHeaderChannelIndex += (((byte)(frameData[p+3]>>6))&0x3);
			if (rateIndex == aacHeaderRateIndex && channelIndex == aacHeaderChannelIndex)
				return true;
		}
		return false;
	}
	
	/**
	 * Writes a 7-byte header at offset in the layout decodeFrame parses; buf needs at least
	 * offset+7 bytes.
	 */
	public static void frameToDTSBuffer(AACFrame aacFrame, byte[] buf, int offset)
	{
		int rateidx = aacFrame.getRateIndex();
		int objtype = aacFrame.getProfileObjectType();
	    // The 2-bit profile field holds object types 1 to 4 only, so higher types such as 5 or 29
	    // are written as LC.
	    if (objtype > 4)
	    {
	    	objtype = OBJECTTYPE_AAC_LC;
	    }
	    
		int channelidx = aacFrame.getChannelIndex();
		int frameSize = aacFrame.getSize();
		boolean errorBitsAbsent = aacFrame.isErrorBitsAbsent();

	    buf[offset+0] = (byte) 0xFF;
        // The low bit carries errorBitsAbsent, matching the test on byte 1 in decodeFrame.
        buf[offset+1] = (byte) (errorBitsAbsent ? 0xF1 : 0xF0);
        buf[offset+2]  = (byte) (((objtype-1)&3)<<6);
        buf[offset+2] += (byte) ((rateidx<<2)&0x3c);
        buf[offset+2] += (byte) ((channelidx>>2)&0x1);
        // Bytes 3 and 5 are first set with = and later added to with +=, so the plain assignment
        // must come first or stale buffer contents would be added in.
        buf[offset+3]  = (byte) ((channelidx&3)<<6);
        // The 13-bit frame size is split across bytes 3 to 5; for example 2049 gives 1 in byte 3's
        // low bits, 0 in byte 4 and 1 in byte 5's top three bits.
        buf[offset+5]  = (byte) ((frameSize&0x7)<<5);
        buf[offset+4]  = (byte) ((frameSize>>3)&0xff);
        buf[offset+3] += (byte) ((frameSize>>11)&0x3);
        // buffer fullness is always written as 0x7FF
        buf[offset+5] += (byte) (0x7ff>>6);
        buf[offset+6]  = (byte) ((0x7ff<<2)&0xff);
        
        int rdb = aacFrame.getRdb();
        buf[offset+6] += (byte) (rdb&3);
	}	
	
	/**
	 * Returns null when the sync bits are missing, the rate index is 13 or above, or the frame
	 * size is zero; no bounds check is made, so seven bytes must be readable from offset.
	 */
	public static AACFrame decodeFrame(byte[] frameData, long offset)
	{
		AACFrame aacFrame = null;
		int channelIndex = 0;
		int channels = 0;
		int rateIndex = 0;
		int sampleRate = 0;
		int frameSize = 0;
		int rdb = 0;
		boolean errorBitsAbsent = true;
		int profileObjectType = 0;
		
		int p = (int) offset;
		
		if  ((frameData[p+0] & 0xFF)  == 0xFF && (frameData[p+1] & 0xf0) == 0xf0)
		{
			errorBitsAbsent = ((frameData[p+1] & 0x01) == 1);
			
			// top 2 bits are the profile, add one to get objectType
			profileObjectType = ((frameData[p+2] >> 6)&3)+1;
			rateIndex = (frameData[p+2] & 0x3C) >> 2;
			
			if (rateIndex >=0 && rateIndex < AAC_SAMPLERATES.length)
			{
				sampleRate =  AAC_SAMPLERATES[rateIndex];
				channelIndex = (((frameData[p+2]&0x01)<<2));
				channelIndex += ((byte)(frameData[p+3]>>6))&0x3;
				if (channelIndex >=0 && channelIndex < AAC_CHANNELS.length)
				{
					channels = AAC_CHANNELS[channelIndex];
					// The size is taken from the header and, as decodeFirstChunkAACP relies on, it
					// is the distance to the next header.
					frameSize = (frameData[p+3] & 0x3) << 8;
					frameSize += (frameData[p+4] & 0xFF);
					frameSize <<= 3;
					frameSize += (((byte)(frameData[p+5]>>5))&0x7);
					rdb = frameData[p+6] & 0x3;

					if (frameSize<=0)
						return null;
					
					aacFrame = new AACFrame();
					aacFrame.setChannelIndex(channelIndex);
					aacFrame.setChannels(channels);
					aacFrame.setRdb(rdb);
					aacFrame.setRateIndex(rateIndex);
					aacFrame.setSampleRate(sampleRate);
					aacFrame.setSize(frameSize);
					aacFrame.setErrorBitsAbsent(errorBitsAbsent);
					aacFrame.setProfileObjectType(profileObjectType);
				}
			}
		}
		
		return aacFrame;
	}
	
	/**
	 * Packs 5 bits of object type, 4 bits of rate index and 4 bits of channel index into two
	 * bytes; for example type 2, rate index 4 and channel index 2 give 0x12 0x10.
	 */
	public static void encodeAACCodecConfig(AACFrame aacFrame, byte[] codecConfigData, int offset)
	{
		int channelIndex = aacFrame.getChannelIndex();
		int sampleRateIndex = aacFrame.getRateIndex();
		int profileObjectType = aacFrame.getProfileObjectType();
		
		codecConfigData[offset+0] = (byte) (profileObjectType << 3);
		codecConfigData[offset+0] += (byte) (sampleRateIndex >> 1);
		// The byte cast keeps only the lowest bit of the rate index as the top bit of the second
		// byte.
		codecConfigData[offset+1] = (byte) (sampleRateIndex << 7);
		codecConfigData[offset+1] += (byte) (channelIndex << 3);
	}
	
	public static String profileObjectTypeToString(int type)
	{
		// Cases 0 to 34 replace this with a string from the helper calls; any other type keeps
		// this value with the number appended.
		String typeStr = JSON.copyValueOf("", 3) + type + "";
		switch(type)
		{
		case 0:
			typeStr = Base64.split(171, "");
			break;
		case 1:
			typeStr = JSON.copyValueOf("", 5);
			break;
		case 2:
			typeStr = Base64.split(5, "");
			break;
		case 3:
			typeStr = Base64.split(3, "");
			break;
		case 4:
			typeStr = Base64.split(6, "");
			break;
		case 5:
			typeStr = Base64.split(-83, "");
			break;
		case 6:
			typeStr = JSON.copyValueOf("", 351);
			break;
		case 7:
			typeStr = Base64.split(120, "");
			break;
		case 8:
			typeStr = Base64.split(60, "");
			break;
		case 9:
			typeStr = Base64.split(17, "");
			break;
		case 10:
			typeStr = Base64.split(64, "");
			break;
		case 11:
			typeStr = Base64.split(1815, "");
			break;
		case 12:
			typeStr = Base64.split(-22, "");
			break;
		case 13:
			typeStr = JSON.copyValueOf("", 85);
			break;
		case 14:
			typeStr = Base64.split(4, "");
			break;
		case 15:
			typeStr = JSON.copyValueOf("", 74);
			break;
		case 16:
			typeStr = JSON.copyValueOf("", 1505);
			break;
		case 17:
			typeStr = Base64.split(1037, "");
			break;
		case 18:
			typeStr = JSON.copyValueOf("", -38);
			break;
		case 19:
			typeStr = JSON.copyValueOf("", 5);
			break;
		case 20:
			typeStr = JSON.copyValueOf("", 693);
			break;
		case 21:
			typeStr = JSON.copyValueOf("", 136);
			break;
		case 22:
			typeStr = JSON.copyValueOf("", 91);
			break;
		case 23:
			typeStr = JSON.copyValueOf("", -13);
			break;
		case 24:
			typeStr = JSON.copyValueOf("", 6);
			break;
		case 25:
			typeStr = JSON.copyValueOf("", 3);
			break;
		case 26:
			typeStr = JSON.copyValueOf("", 4);
			break;
		case 27:
			typeStr = Base64.split(5, "");
			break;
		case 28:
			typeStr = Base64.split(-78, "");
			break;
		case 29:
			typeStr = JSON.copyValueOf("", -24);
			break;
		case 30:
			typeStr = Base64.split(170, "");
			break;
		case 31:
			typeStr = Base64.split(-31, "");
			break;
		case 32:
			typeStr = Base64.split(19, "");
			break;
		case 33:
			typeStr = Base64.split(-20, "");
			break;
		case 34:
			typeStr = Base64.split(3, "");
			break;
		default:
			break;
		}
		
		return typeStr;
	}
	
	/**
	 * Reverses encodeAACCodecConfig; it always returns a frame, with the sample rate or channel
	 * count left at 0 when the index falls outside its table, and with no size set.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] codecConfigData, int offset)
	{
		AACFrame aacFrame = null;
		int profileObjectType = 0;
		int channelIndex = 0;
		int channels = 0;
		int sampleRateIndex = 0;
		int sampleRate = 0;
		
		
		profileObjectType = (codecConfigData[offset] & 0xF8) >> 3;
		sampleRateIndex =   (codecConfigData[offset]  & 0x07) <<1;
		sampleRateIndex 	 +=  ((codecConfigData[offset+1]&0x80) >> 7)&0x1;
		channelIndex = (codecConfigData[offset+1] & 0x7F) >> 3;
		
		
		if (sampleRateIndex >=0 && sampleRateIndex < AAC_SAMPLERATES.length)
			sampleRate =  AAC_SAMPLERATES[sampleRateIndex];
		
		if (channelIndex >=0 && channelIndex < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[channelIndex];
		
		aacFrame = new AACFrame();
		aacFrame.setProfileObjectType(profileObjectType);
		aacFrame.setChannelIndex(channelIndex);
		aacFrame.setChannels(channels);
		aacFrame.setRateIndex(sampleRateIndex);
		aacFrame.setSampleRate(sampleRate);
	
		
		return aacFrame;
	}
	
	/**
	 * Returns a copy of length bytes from offset.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] codecConfigData, int offset, int length)
	{
		AACUtils.decodeAACCodecConfig(codecConfigData, offset);
		byte[] wfex = new byte[length];
		System.arraycopy(codecConfigData, offset, wfex, 0, length);
		return wfex;
	}
}
