/*
 * Scans MPEG-2 video bytes for start codes (00 00 01 followed by a code byte) and acts on the
 * units they begin. decodeConfigBytes parses a sequence header and sequence extension into an
 * MPEG2CodecConfigInfo, and extractCodecBytes keeps only sequence headers and the extensions
 * directly after them as codec configuration bytes. The list-returning formatPacket splits an RTP
 * packet holding several pictures into one packet per picture and sets timecodes and composition
 * offsets. The boolean formatPacket only tags a packet's frame type, and debugPacket prints the
 * start codes it finds. The lookup tables are indexed by 4-bit header codes.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	/**
	 * Indexed by aspect_ratio_information. Codes 0 and 1 map to {0,0}, which means no
	 * display-width rescale, and codes 5 and above fall outside the table.
	 */
	public final static int[][] ff_mpeg2_aspect = {
		{0, 0}, {0, 0}, {4, 3}, {16, 9}, {221, 100}
	};

	public final static double ff_mpeg1_aspect[] = {
        0, 1.0, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935,
        0.9157, 0.9815, 1.0255, 1.0695, 1.0950, 1.1575, 1.2015
    };
	/**
	 * Indexed by frame_rate_code as numerator/denominator pairs. Index 0 has a zero denominator
	 * and so yields no rate.
	 */
	public final static int[][] ff_frame_rate_tab = {
		{0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1}
	}; 

    public static MPEG2CodecConfigInfo decodeConfigBytes(byte data[], int startOffset, int len) {
		MPEG2CodecConfigInfo sh = new MPEG2CodecConfigInfo();
	    // The loop stops 5 bytes short of the end so the 4-byte start-code test stays in range.
	    // Scanning continues after a parsed header, so a later sequence header in the same buffer
	    // overwrites the fields.
	    for(int i = 0; i < len-5; i++) {
	        if(data[i+startOffset+0] == 0 && data[i+startOffset+1] == 0 && data[i+startOffset+2] == 1 && (data[i+startOffset+3] & 0xff) == 0xb3) { // Sequence start code
	    		// Everything after the 4 start-code bytes is copied, so the bit reader begins at
	    		// the horizontal size field.
	    		int slen = len-(i + 4);
	    		if(slen <= 0)
	    			break;
	    		byte[] sbuf = new byte[slen];
	    		System.arraycopy(data, i+startOffset+4, sbuf, 0, sbuf.length);
	    		BitReader br = new BitReader(sbuf);
	    		sh.frameWidth = (int)br.getInt(12);
	    		sh.frameHeight = (int)br.getInt(12);
	    		sh.aspect_ratio_info = (int)br.getInt(4);
	    		if(sh.aspect_ratio_info < ff_mpeg2_aspect.length) {
	    			sh.aspect_num = ff_mpeg2_aspect[sh.aspect_ratio_info][0];
	    			sh.aspect_den = ff_mpeg2_aspect[sh.aspect_ratio_info][1];
	    		}
	    		sh.frame_rate_index = (int)br.getInt(4);
	    		// Code 3 gives 25/1 = 25.0 and code 4 gives 30000/1001 ≈ 29.97. Code 0, or 9 and
	    		// up, leaves frameRate at 0.0.
	    		if(sh.frame_rate_index < ff_frame_rate_tab.length) {
		    		if(ff_frame_rate_tab[sh.frame_rate_index][1] > 0)
		    			sh.frameRate = (double)ff_frame_rate_tab[sh.frame_rate_index][0] / ((double)ff_frame_rate_tab[sh.frame_rate_index][1]);
	    		}
	    		// skip bit_rate, marker bit and vbv_buffer_size
	    		br.skip(29);
	    		br.skip(1);	// constrained_parameters_flag
	    		// quantizer matrix load flags
	    		int load_flag = br.getInt(1);
	    		// The header fields read so far total 64 bits, and each loaded matrix adds 512, so
	    		// the reader sits on a byte boundary where the next start code should begin.
	    		if(load_flag > 0)
	    			br.skip(8*64);	// intra quantizer matrix
	    		load_flag = br.getInt(1);
	    		if(load_flag > 0)
	    			br.skip(8*64);	// non-intra quantizer matrix

	    		// If the header fills the rest of the buffer, no extension is read and the
	    		// extension fields keep their defaults.
	    		if(br.remaining() <= 0)
	    			break;

	    		br.getInt(16);	// start code prefix
	    		// The two 16-bit reads take 00 00 01 B5 as 0x0000 and then 0x01B5. The next 4 bits
	    		// are the extension identifier, and only identifier 1, the sequence extension, is
	    		// parsed.
	    		long marker_and_tag = br.getInt(16);
	    		if(marker_and_tag == 0x1B5 && br.getInt(4) == 1) {	// tag = 1 for extension
	    			sh.escx = br.getInt(1);
	    			sh.profile = br.getInt(3);
	    			sh.level = br.getInt(4);
	    			sh.progressive = br.getInt(1) > 0;
		    		br.skip(2);	// chroma_format

		    		int fwe = br.getInt(2);
		    		// The 2-bit extension becomes bits 12–13 of the size; for example, fwe 1 with
		    		// a base width of 0x780 gives 0x1780.
		    		if(fwe > 0) sh.frameWidth = (fwe<<12) | sh.frameWidth;

		    		int fhe = br.getInt(2);
		    		if(fhe > 0) sh.frameHeight = (fhe<<12) | sh.frameHeight;

		    		br.skip(12);	// bit_rate
		    		br.skip(1);	// marker
		    		br.skip(8);	// vbv_buffer_size
		    		br.skip(1);	// low_delay
		    		// Both codes are stored plus one, so zero codes give 1/1.
		    		sh.ext_frame_num = (int)(br.getInt(2)+1);
		    		sh.ext_frame_den = (int)(br.getInt(5)+1);
	    		}
	    	}
	    }
	    
	    // Display size starts as the frame size. When a ratio is known, width is recomputed from
	    // height with integer division, so height 576 at 16:9 gives 576*16/9 = 1024. If no
	    // sequence header was found, every size stays 0.
	    sh.displayWidth = sh.frameWidth;
	    sh.displayHeight = sh.frameHeight;
	    if(sh.aspect_num > 0 && sh.aspect_den > 0)
	        sh.displayWidth = sh.displayHeight * sh.aspect_num / sh.aspect_den;

	    return sh;
	}

    public static byte[] extractCodecBytes(RTPPacket rtpPacket) {
		rtpPacket.getSize();
		// Works on the packet's payload bytes; a null payload gives null.
		byte[] rtpPacketExtractData = rtpPacket.toArray();
    	if(rtpPacketExtractData == null)
    		return null;
    	
    	return extractCodecBytes(rtpPacketExtractData);
    }
    
    /**
     * Returns each sequence header (B3) plus an extension (B5) directly following one, joined in
     * stream order, or null when no sequence header is present. A unit runs from its start code to
     * the next matched start code or to the end of the data.
     */
    public static byte[] extractCodecBytes(byte[] data) {
    	if(data == null)
    		return null;
    	
		int len = data.length;
		int startOffset = -1;
		boolean hasH = false;
		boolean hadH = false;
		
		List<PacketFragment> frags = new ArrayList<PacketFragment>();
		int tlen = 0;
		for(int i = 0; i < len-5; i++)
		{
	        // Codes B0–BF, picture (00), slice 01 and AF each end the current unit. Bytes before
	        // the first match belong to no unit.
	        if(data[i+0] == 0 && data[i+1] == 0 && data[i+2] == 1 && 
	        	(
	        		(data[i+3]&0xF0) == 0xB0 ||
	      			data[i+3] == 0x00 || data[i+3] == 0x01 ||
	      			(data[i+3]&0xFF) == 0xAF
	      		)
	      	)
		    {
		    	if(startOffset >= 0) {	// end of previous accumulated fragment
			    	// hadH records whether the previous unit was a sequence header, so only the
			    	// first extension after a header is kept. For example, B3, B5, B5, B8 keeps B3
			    	// and the first B5; any other unit clears hadH.
			    	if(data[startOffset+0] == 0 && data[startOffset+1] == 0 && data[startOffset+2] == 1 && (data[startOffset+3] == (byte)0xb3 || data[startOffset+3] == (byte)0xb5)) {
			    		if(data[startOffset+3] == (byte)0xb3)
			    			hasH = true;
			    		if(data[startOffset+3] == (byte)0xb3 || hadH == true)
			    		{
					    	frags.add(new PacketFragment(data, startOffset, i-startOffset));
					    	tlen+=(i-startOffset);
			    		}
			    		hadH = data[startOffset+3] == (byte)0xb3;
			    	}
			    	else
			    		hadH = false;
		    	}
		    	startOffset = i;
		    }
		}
		// check for Sequence header or 1st extension and add back to buffer
		if(startOffset >= 0)
		{
	    	// The last unit runs to the end of the data and gets the same keep rule.
	    	if(data[startOffset+0] == 0 && data[startOffset+1] == 0 && data[startOffset+2] == 1 && (data[startOffset+3] == (byte)0xb3 || data[startOffset+3] == (byte)0xb5)) {
	    		if(data[startOffset+3] == (byte)0xb3)
	    			hasH = true;
	    		if(data[startOffset+3] == (byte)0xb3 || hadH == true)
	    		{
			    	frags.add(new PacketFragment(data, startOffset, len-startOffset));
			    	tlen+=(len-startOffset);
	    		}
	    	}
		}
		
		byte[] buf = null;
		
		if(hasH == true && frags.size() >= 1)
		{
			// tlen is the exact sum of the kept lengths, so the copy fills buf completely.
			buf = new byte[tlen];
			int off = 0;
			Iterator<PacketFragment> it = frags.iterator();
			while(it.hasNext())
			{
				PacketFragment frag = it.next();
				System.arraycopy(frag.getBuffer(), frag.getOffset(), buf, off, frag.getLen());
				off+=frag.getLen();
			}
		}

		return buf;
    }

    static long noTimestamp = -1;

    /**
     * Prints the packet's timecode and offset, every recognised start code with its byte position,
     * and the frame type of the last picture header in the payload.
     */
    public static void debugPacket(RTPPacket rtpPacket) {
		int rtpPacketLen = rtpPacket.getSize();
		byte[] rtpPacketExtractData = rtpPacket.toArray();
    	if(rtpPacketExtractData == null)
    		return;

	    // Keys are 32-bit start-code values of the form 00 00 01 xx, compared against 4 bytes read
	    // at each position.
	    Map<Long, String> h = new HashMap<Long, String>();
	    h.put(new Long(0x1b7), JSON.copyValueOf("", 657 / 194));
	    h.put(new Long(0x1B3), JSON.copyValueOf("", 55 * 45));
	    h.put(new Long(0x1B8), Base64.split(71 + 60, ""));
	    h.put(new Long(0x100), Base64.split(149 / 34, ""));
	    h.put(new Long(0x101), Base64.split(257 / 77, ""));
	    h.put(new Long(0x1AF), JSON.copyValueOf("", 33 * 53));
	    h.put(new Long(0x1B5), Base64.split(-17 - 38, ""));
	    h.put(new Long(0x1B2), JSON.copyValueOf("", -27 - 8));
	    
	    StringBuffer sb = new StringBuffer();
	    sb.append(Base64.split(15 * 51, "")+rtpPacket.getTimecode()+JSON.copyValueOf("", 974 / 172)+rtpPacket.getTimeoffset()+Base64.split(27 * 15, ""));
		int frametype = 2;	// inter frame
	    for(int i = 0; i < rtpPacketLen-3; i++)
	    {
	    	long code = (long)BufferUtils.byteArrayToLong(rtpPacketExtractData, i, 4);
	        String val = (String)h.get(new Long(code));
        	if(val != null)
        		sb.append(val+Base64.split(6 + 61, "")+i+"\n");

	        if(rtpPacketExtractData[i+0] == 0 && rtpPacketExtractData[i+1] == 0 && rtpPacketExtractData[i+2] == 1)
	    	{
	    		if(rtpPacketExtractData[i+3] == (byte)0) {
	    			// Skips the 10-bit temporal reference to reach the 3-bit picture coding type:
	    			// 1 becomes a key frame, 3 or 4 a disposable frame, and anything else stays
	    			// inter. The scan does not stop, so the last picture header decides the type.
	    			BitReader br = new BitReader(rtpPacketExtractData, i+4, rtpPacketExtractData.length-(i+4));
	    			br.skip(10);	// temporal_reference
	    			int pictureCodingType = br.getInt(3);
	    			if(pictureCodingType == 1)
	    				frametype = 1;	// key frame
	    			else if(pictureCodingType == 3 || pictureCodingType == 4)
	    				frametype = 3;	// disposable inter frame
	    		}
	    	}
	    }
	    
	    sb.append(Base64.split(-61 - -14, ""));
	    String log = sb.toString();
	    // The frame type is known only after the scan, so its name replaces a fixed substring in
	    // the header line written before it.
	    log = log.replace(JSON.copyValueOf("", 972 / 217), FLVUtils.frameTypeToString(frametype));
	    System.out.println(log);
	}
	
	/**
	 * Each output packet starts at its picture start code, or at a sequence header just before it,
	 * and runs to the next one. A single picture reuses the original packet with only its frame
	 * type and fragments reset, and a payload with no picture returns an empty list.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket origrtpPacket, long origTimecode) {
		List<RTPPacket> packets = new ArrayList<RTPPacket>();
		int rtpPacketLen = origrtpPacket.getSize();
		byte[] rtpPacketExtractData = origrtpPacket.toArray();
    	if(rtpPacketExtractData == null)
    		return packets;

    	int fps_num = 0, fps_den = 0;
		int frame_start = 0;
	    boolean picStart = false;
	    int pictureCount = 0;
	    boolean hasTopField = false;
	    boolean hasBottomField = false;
	    boolean hasSH = false;
		int frametype = 2;	// inter frame
		int tpos = -1;
	    // Stepping by 3 still finds every start code, because one of its three bytes lands on a
	    // visited position, and bytes above 1 cannot be part of the prefix. For example, a code at
	    // 7 is met at i = 9 (its 01 byte), matched with j = 2, and i moves back to 7.
	    for(int i = 0; i < rtpPacketLen-3; i+=3)
	    {
	        if((rtpPacketExtractData[i] & 0xFF) > 1)
	            continue;

	        boolean found = false;
	        for(int j = 0; j <= 2; j++)
	        {
	            if(i < j)
	                break;
	            if(rtpPacketExtractData[i-j+0] == 0 && rtpPacketExtractData[i-j+1] == 0 && rtpPacketExtractData[i-j+2] == 1)
	            {
	                i-=j;
	                found = true;
	                break;
	            }
	        }
	        if(!found)
	            continue;

	        // found MPEG-2 Sequence Header
	        if(rtpPacketExtractData[i+0] == 0 && rtpPacketExtractData[i+1] == 0 && rtpPacketExtractData[i+2] == 1 && rtpPacketExtractData[i+3] == (byte)0xB3) { // Sequence start code
	    		int slen = rtpPacketLen-i;
	    		if(slen >= 8) {
	    			// frame_rate_code is the low nibble of the fourth byte after the start code,
	    			// following 12-bit width, 12-bit height and 4-bit aspect. slen >= 8 keeps that
	    			// byte in range.
	    			int frame_rate_index = ((int)rtpPacketExtractData[i+7])&0xF;
		    		if(frame_rate_index < ff_frame_rate_tab.length) {
			    		fps_num = ff_frame_rate_tab[frame_rate_index][0];
		    			fps_den = ff_frame_rate_tab[frame_rate_index][1];
		    		}
	    		}
	            // Remembering this position makes the next picture's packet begin at the header,
	            // so the header stays with that picture.
	            tpos = i;
	        }
	        
	        if(rtpPacketExtractData[i+0] == 0 && rtpPacketExtractData[i+1] == 0 && rtpPacketExtractData[i+2] == 1 && (rtpPacketExtractData[i+3] & 0xFF) == 0xb5) { // Extension start code
	            int startCode = 4;
	    		int id = 0;
	    		if(rtpPacketLen-i >= 5)
	    			id = ((int)rtpPacketExtractData[i+startCode])>>4&0xF;	//extension_start_code_identifier
	    		if(id == 1)
	    		{
	    			if(rtpPacketLen-i >= 6) {
		    			int escx=((int)rtpPacketExtractData[i+startCode])>>3&1;
		    			int profile = ((int)rtpPacketExtractData[i+startCode])&7;
		    			int level = ((int)rtpPacketExtractData[i+startCode+1])>>4&0xF;
		    			int progressive = ((int)rtpPacketExtractData[i+startCode+1])>>3&1;
	    			}
	    		}
	    		else if(id == 8 && rtpPacketLen-i >= 9)
	    		{
	    			int offset = startCode;
	    			offset++;
	    			offset++;
	    			// In a picture coding extension, picture_structure is the low 2 bits of the
	    			// third byte after the start code. A value of 1 or 2 marks a top or bottom
	    			// field, and any other value sets hasSH.
	    			int pictureStructure = ((int)rtpPacketExtractData[i+offset])&3;
	    			offset++;
	    			offset++;
	    			int progressiveFrame = ((int)rtpPacketExtractData[i+offset])>>7&1;
	    			if(pictureStructure == 1)
	    				hasTopField = true;
	    			else if(pictureStructure == 2)
	    				hasBottomField = true;
	    			else
	    				hasSH = true;
	    		}
	    	}
	        
	    	if(rtpPacketExtractData[i+0] == 0 && rtpPacketExtractData[i+1] == 0 && rtpPacketExtractData[i+2] == 1 && rtpPacketExtractData[i+3] == (byte)0x00)  // PICTURE
	    	{
	    		int picFrameType = 2;	// inter frame
	    		if(rtpPacketLen-i >= 6) {
		    		// picture_coding_type is bits 5–3 of the second byte after the start code,
		    		// right after the 10-bit temporal reference.
		    		int pictureCodingType = ((int)rtpPacketExtractData[i+5])>>3&7;
		    		if(pictureCodingType == 1)
		    			picFrameType = 1;	// key frame
		    		else if(pictureCodingType == 3 || pictureCodingType == 4)
		    			picFrameType = 3;	// disposable inter frame
	    		}
	    		// only one field of a field-coded picture seen so far: wait for the other one
		        if(hasSH == false && (hasTopField == false && hasBottomField == false || (hasTopField == false || hasBottomField == false))
		        		&& (hasSH == true || hasTopField == true || hasBottomField == true))
		        	continue;
	     
	            // The skip above reduces to this: no frame-structure extension and exactly one
	            // field flag set. A picture with no picture coding extension seen is counted. From
	            // the second counted picture on, the bytes since frame_start go out as a packet
	            // with the previous picture's frame type, ending at a preceding sequence header if
	            // one was seen.
	            if(++pictureCount > 1) {
	            	RTPPacket nrtpPacket = origrtpPacket.clone();
	    	        nrtpPacket.setFrameType(frametype);
	    	        nrtpPacket.clearFragments();
	    	        nrtpPacket.addFragment(new PacketFragment(rtpPacketExtractData, frame_start, (tpos >= 0 ? tpos : i)-frame_start));
	    	        packets.add(nrtpPacket);
	            }
		        // These flags are cleared for each counted picture, so they describe only the
		        // extensions seen since then.
		        hasSH = false;
		        hasTopField = false;
		        hasBottomField = false;
		        frametype = picFrameType;
	            frame_start = tpos >= 0 ? tpos : i;
	            tpos = -1;
		    }
	    }
	    if(pictureCount == 1) {
	        origrtpPacket.setFrameType(frametype);
	        origrtpPacket.clearFragments();
	        origrtpPacket.addFragment(new PacketFragment(rtpPacketExtractData, 0, rtpPacketLen));
	    	packets.add(origrtpPacket);
	    }
	    else if(pictureCount > 1) {
        	RTPPacket nrtpPacket = origrtpPacket.clone();
	        nrtpPacket.setFrameType(frametype);
	        nrtpPacket.clearFragments();
	        // The last picture runs to the end of the payload.
	        nrtpPacket.addFragment(new PacketFragment(rtpPacketExtractData, frame_start, rtpPacketLen-frame_start));
	    	packets.add(nrtpPacket);
	        // do ts_pts
	    	if(fps_num <= 0 || fps_den <= 0) {
	    		// Without a sequence header, timing falls back to 25 fps.
	    		fps_num = 25;
	    		fps_den = 1;
	    	}
	    	int bFrames = 0;
	    	// Walks backwards from the last packet to index 1, so index 0 keeps its timing and
	    	// each run of disposable frames is counted before the reference frame ahead of it.
	    	// Each timecode is i frame periods after origTimecode in whole milliseconds, so 25 fps
	    	// and i = 2 gives 80.
	    	for(int i = packets.size()-1; i >= 1; i--) {
	    		RTPPacket frtpPacket = (RTPPacket)packets.get(i);
	    		int ft = frtpPacket.getFrameType();
	    		long curTimecode = origTimecode + ((i * fps_den * 1000) / fps_num);
	    		long curTimeoffset = curTimecode;
	    		if(ft == 3) {	// disposable inter frame
	    			bFrames++;
	    		}
	    		else {
	    			// A reference frame followed by n disposable frames is presented n+1 periods
	    			// later. At 25 fps with types inter, disposable, disposable at indices 1–3,
	    			// index 1 gets timecode 40 and presentation time 160, an offset of 120; the
	    			// disposable frames get offset 0.
	    			curTimeoffset = origTimecode + (((i + (bFrames>0?bFrames+1:0)) * fps_den * 1000) / fps_num);
	    			bFrames = 0;
	    		}
	    		
	    		frtpPacket.setTimecodeMillis(curTimecode);
	    		frtpPacket.setTimeoffset(curTimeoffset-curTimecode);
	    	}
	    }

		return packets;
	}

	/**
	 * Tags the packet with the frame type of its first picture header, or 2 if there is none, and
	 * replaces its fragments with the whole payload as one fragment. Returns false only when the
	 * payload array is null.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] rawData) {
		int rtpPacketLen = rtpPacket.getSize();
		byte[] rtpPacketExtractData = rtpPacket.toArray();
    	if(rtpPacketExtractData == null)
    		return false;

		int frametype = 2;	// inter frame
	    for(int i = 0; i < rtpPacketLen-5; i++)
	    {
	    	if(rtpPacketExtractData[i+0] == 0 && rtpPacketExtractData[i+1] == 0 && rtpPacketExtractData[i+2] == 1 && rtpPacketExtractData[i+3] == (byte)0)
	    	{
	    		if(rtpPacketLen-i >= 6) {
		    		int pictureCodingType = ((int)rtpPacketExtractData[i+5])>>3&7;
		    		if(pictureCodingType == 1)
		    			frametype = 1;	// key frame
		    		else if(pictureCodingType == 3 || pictureCodingType == 4)
		    			frametype = 3;	// disposable inter frame
	    		}
		        break;
		    }
	    }

	    rtpPacket.setFrameType(frametype);
	    rtpPacket.clearFragments();
	    rtpPacket.addFragment(new PacketFragment(rtpPacketExtractData, 0, rtpPacketLen));

		return true;
	}

}
