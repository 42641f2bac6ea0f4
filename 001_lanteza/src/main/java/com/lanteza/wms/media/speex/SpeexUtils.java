/*
 * Checks whether a byte range is a well-formed sequence of Speex frames by reading it bit by bit.
 * validatePacket repeatedly calls validateFrame on one shared bit reader, so each call continues
 * where the previous one stopped. validateFrame skips any wideband layers, then decodes a
 * narrowband submode and skips that frame's bits using the skip tables.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils 
{
	
	public static final int SPEEX_MODES_NARROWBAND = 0;
	public static final int SPEEX_MODES_WIDEBAND = 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;
	
	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
	public static final int SPEEX_CHANNELS_MONO = 1;
	
	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;

	public static final int SB_SUBMODES = 8;
	public static final int SB_SUBMODE_BITS = 3;
	
	public static final int[] INBAND_SKIP_TABLE = {};
	
	public static final int[] WB_SKIP_TABLE = {};
	
	public static final int[] NB_SKIP_TABLE = {};
	
	public static final int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;
	
	public static int validateFrame(IBitReader bitReader)
	{
		if(bitReader.remaining() < 5)
			return VALIDFRAMERESULT_ERROR;
		
		int sc = 0;
		while(bitReader.remaining() >= 5)
		{
			int wb = 0;
			int iWhile = 0;
			int iWB = 0;
			
			int subframe_bits = 0;

			// skip any wideband sub-frames that precede the narrowband frame
			while(bitReader.remaining() >= (1+SB_SUBMODE_BITS) && bitReader.getInt(1) != 0)
			{
				int submode = bitReader.getInt(SB_SUBMODE_BITS);
				subframe_bits = WB_SKIP_TABLE[submode];
				if(subframe_bits < 0)
					return VALIDFRAMERESULT_ERROR;
				subframe_bits -= (1+SB_SUBMODE_BITS);
				if(bitReader.remaining() < subframe_bits)
					return VALIDFRAMERESULT_ERROR;
				
				bitReader.skip(subframe_bits);
				
				wb++;
				// More than two stacked wideband layers makes the frame invalid.
				if(wb > 2)
					return VALIDFRAMERESULT_ERROR;
    			
    			if(bitReader.remaining() < 1)
    				break;
    			else if(bitReader.peekInt(1) == 0)
    				break;
			}
			
			// Reached again only after a narrowband frame was followed by a 1 bit, so wideband
			// layers after that frame are consumed as part of it before the frame is reported
			// good.
			if(sc > 0)
				return VALIDFRAMERESULT_GOODFRAME;
			
			if(bitReader.remaining() < NB_SUBMODE_BITS)
				return VALIDFRAMERESULT_ERROR;
			
			int submode = bitReader.getInt(NB_SUBMODE_BITS);

			if(submode == 15)
			{
				return VALIDFRAMERESULT_ENDSEQUENCE;
			}
			else if(submode == 14)
			{
				if(bitReader.remaining() < NB_SUBMODE_BITS)
					return VALIDFRAMERESULT_ERROR;
				submode = bitReader.getInt(NB_SUBMODE_BITS);
				int inband_len = INBAND_SKIP_TABLE[submode];
				if(bitReader.remaining() < inband_len)
					return VALIDFRAMERESULT_ERROR;
				bitReader.skip(inband_len);
				continue;
			}
			else if(submode == 13)
			{
				if(bitReader.remaining() < 5)
					return VALIDFRAMERESULT_ERROR;
				// A 5-bit byte count turned into bits: a value of 3 skips 24 bits.
				int user_len = bitReader.getInt(5) << 3;
				if(bitReader.remaining() < user_len)
					return VALIDFRAMERESULT_ERROR;
				bitReader.skip(user_len);
				continue;
			}
			else if(submode > 8)
				return VALIDFRAMERESULT_ERROR;
			
			subframe_bits = NB_SKIP_TABLE[submode];
			// Takes away the NB_SUBMODE_BITS+1 header bits that the table length is taken to
			// include.
			subframe_bits -= (NB_SUBMODE_BITS+1);
			
			if(bitReader.remaining() < subframe_bits)
				return VALIDFRAMERESULT_ERROR;
			
			bitReader.skip(subframe_bits);
			
			++sc;
			
			if(bitReader.remaining() < 1)
				return VALIDFRAMERESULT_GOODFRAME;
			else if(bitReader.peekInt(1) == 0)
				return VALIDFRAMERESULT_GOODFRAME;
		}
		
		// Reached when fewer than 5 bits are left after an in-band or user-data skip.
		return VALIDFRAMERESULT_OK;
	}
	
	public static boolean validatePacket(byte[] data, int offset, int length)
	{
		boolean res = true;
		
		try
		{
			int sc = 0;
			int nSpeexFrames = 0;
			boolean foundInbandTerminator = false;
	
			IBitReader bitReader = new BitReaderFast(data, offset, length);
			
			while(true)
			{
				// Below 43 bits no further frame is checked. The packet still passes if at most 8
				// bits are left: 6 leftover bits give true, 20 give false.
				if(bitReader.remaining() < 43)
				{
					if(bitReader.remaining() > 8)
						res = false;
					break;
				}
				
				int nValidateFrameResult = validateFrame(bitReader);
				if(nValidateFrameResult == VALIDFRAMERESULT_ERROR)
					return false;
				else if(nValidateFrameResult == VALIDFRAMERESULT_ENDSEQUENCE)
					foundInbandTerminator = true;
				else if(nValidateFrameResult == VALIDFRAMERESULT_GOODFRAME)
					nSpeexFrames++;
			}
		}
		catch(Exception e)
		{
    		// The error is logged and res is returned unchanged, which is still true because res
    		// is only set to false just before the loop exits.
    		WMSLoggerFactory.getLogger(SpeexUtils.class).error(JSON.copyValueOf("", (72+33)), e);
		}

		return res;
	}


}
