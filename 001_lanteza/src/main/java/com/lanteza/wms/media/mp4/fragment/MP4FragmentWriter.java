/*
 * Serializes fragmented MP4 atoms into a caller-supplied byte array: DASH init segments, media
 * fragments and their CENC or PlayReady protection data. Each writer takes the buffer, a start
 * offset and an MP4FragmentWriterContext, writes one atom and returns the offset just past it.
 * startAtom reserves the 8-byte header, and stopAtom back-fills size and type once the body length
 * is known. Containers open and close through paired writeStart/writeStop methods that push and
 * pop payload starts on the context, so they must close in reverse order. The get...Size methods
 * size atoms from the same MP4FragmentWriterMedia fields the writers read, and the getDash...Size
 * and getFragmentSize methods add them up.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and hold no mutable state; the only state carried between calls is the
 * start-location stack inside the MP4FragmentWriterContext each caller passes in, plus the byte
 * array itself.
 */
public class MP4FragmentWriter
{
	/**
	 * Identifier copied right after the atom header by writeAtomPlayReadyTrackUUID;
	 * getPlayReadySize counts it as GUIDESIZE, so the decoded value has to come out as exactly 16
	 * bytes for the sizes to agree.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(Base64.split(-64 - 58, ""));

	public static final String DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(JSON.copyValueOf("", 264 / 62));
	/**
	 * Offsets measured from the first byte after the 8-byte header of the duration uuid atom: 16
	 * GUID bytes plus 4 version/flags bytes put the 8-byte start time at 20 and the 8-byte
	 * duration at 28, the layout writeAtomUUIDDuration produces.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	
	public static final String READ_AHEAD_GUID = "";
	/**
	 * Copied after the header by writeAtomUUIDReadAhead; the size formulas count it as 16 bytes.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.split(56 - 46, ""));

	
	/**
	 * Every atom starts with a 4-byte size and a 4-byte type code; startAtom skips these 8 bytes
	 * and stopAtom fills them in afterwards.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * Full atoms add one version byte and three flag bytes right after the header.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	public static final int GUIDESIZE = 16; // 16 bytes
	
	/**
	 * Bits of media.tfhdFlags; each set bit from 0x1 to 0x20 adds one optional field to the tfhd
	 * body (8 bytes for the base data offset, 4 for each other), while 0x10000 and 0x20000 add no
	 * bytes. Example: 0x20008 gives 16 + 4 = 20 bytes in getTfhdSize.
	 */
	public static final int MP4_TFHD_BASE_DATA_OFFSET = 0x1;
	public static final int MP4_TFHD_SAMPLE_DESC_IDX = 0x2;
	public static final int MP4_TFHD_SAMPLE_DURATION = 0x8;	
	public static final int MP4_TFHD_DFLT_SAMPLE_SIZE = 0x10;
	public static final int MP4_TFHD_DFLT_SAMPLE_FLAGS = 0x20;
	public static final int MP4_TFHD_DURATION_IS_EMPTY = 0x10000;
	public static final int MP4_TFHD_DEFAULT_BASE_IS_MOOF = 0x20000;
	
	/**
	 * Bits of media.trunFlags; 0x1 and 0x4 each add one 4-byte field per run, and each of 0x100 to
	 * 0x800 adds a 4-byte field per sample. Example: 0x301 with 10 samples gives 16 + 4 + 80 = 100
	 * bytes in getTRUNSize.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x1;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x4;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;	

	/**
	 * Sum of getSize() over every packet, 0 for an empty list; this is the payload byte count of
	 * one track's mdat.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media) {
		int packetsSize = 0;
		for(IMP4MediaPacket packet : media.packets) {
			packetsSize +=packet.getSize();
		}
		return packetsSize;
	}
	
	/**
	 * Same as getFragmentSize(media, true), so the packet bytes are included in the mdat total.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media) {
		return getFragmentSize(media, true);
	}

	/**
	 * Byte total of one single-track fragment: moof, mfhd, traf, tfhd, trun, sdtp, the optional
	 * uuid and PlayReady atoms, and an mdat. The trun term assumes the three 4-byte fields per
	 * sample that writeAtomTRUN writes, not media.trunFlags. With allowPackets false the mdat is
	 * counted as its 8-byte header only.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean allowPackets) {
		int outSize = 0;
		int packetCount = media.packets.size();
		int packetsSize = 0;
		
		if(allowPackets)
		{
			for(IMP4MediaPacket packet : media.packets)
			{
				packetsSize += packet.getSize();
			}
		}
		
		//	moof atom
		outSize += ATOMHEADERSIZE;

		// mfhd atom
		outSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE; 
		// This second term is the 4-byte sequence number, so the mfhd totals 16 bytes, the size
		// writeAtomMFHD produces.
		outSize += VERSIONFLAGSSIZE;
		
		// traf atom
		outSize += ATOMHEADERSIZE;
		
		// tfhd atom
		outSize += getTfhdSize(media);
		
		// trun atom  
		outSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+(12*packetCount); // sample_count + per sample: duration, size, time_offset
		// One sdtp byte per packet, the count writeAtomSDTP writes.
		outSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+packetCount; //sdtp
		
		// 44 bytes for the duration uuid atom and 29 plus 16 per read-ahead entry for the second
		// one; with two entries that is 44 + 61 = 105.
		if (media.writeUUID) {
			// duration atom
			outSize += ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+16; // start time and duration
			
			// read ahead atom
			outSize += ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+1+(media.readAheadDurations.length << 4); // count + 8 bytes per entry * 2
		}
		
		// Adds nothing when playReadySampleData is null.
		outSize += getPlayReadySize(media.playReadySampleData); // playready
		
		// mdat atom
		outSize += (ATOMHEADERSIZE + packetsSize);
		
		// Example with 3 packets of 100 bytes, tfhdFlags 0, writeUUID false and no PlayReady data:
		// 8 + 16 + 8 + 16 + 52 + 15 + 8 + 300 = 423.
		return outSize;
	}
	
	/**
	 * Byte total of a DASH init segment for one or two tracks: ftyp from the primary track, then a
	 * moov with mvhd, one pssh per DRM system when either track has valid CENC info, iods, an mvex
	 * with optional mehd and one trex per track, and a full trak per track whose sample tables are
	 * empty.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, boolean writeMEHD) {
		int outSize = 0;
		
		boolean hasDrmInfo = false;
		// Audio becomes the primary track whenever it is present; its brands, timescale, DRM list
		// and version fields size the movie-level atoms.
		MP4FragmentWriterMedia primaryMedia = audioMedia != null ? audioMedia : videoMedia;

		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
		
		if(videoMedia != null) {
			mediaList.add(videoMedia);
			// hasDrmInfo turns true when either track has valid CENC info, while the pssh terms
			// counted below are taken from primaryMedia.cencInfo only.
			hasDrmInfo |= (videoMedia.cencInfo != null && videoMedia.cencInfo.isValid()); 
		}

		if(audioMedia != null) {
			mediaList.add(audioMedia);
			hasDrmInfo |= (audioMedia.cencInfo != null && audioMedia.cencInfo.isValid()); 			
		}
		
		// ftyp atom
		outSize += getFTYPSize(primaryMedia);
		
		
		// moov atom
		outSize += ATOMHEADERSIZE;

		// mvhd atom
		outSize += getMVHDSize(primaryMedia);

		// drm info
		if(hasDrmInfo) {
			// One term per DRM system in the map; getPsshSize counts a prebuilt pssh by its
			// length, otherwise the atom built from system id and protection data.
			for(CencDRMInfo drmInfo : primaryMedia.cencInfo.getDRMs().values())
				outSize += getPsshSize(primaryMedia, drmInfo);
		}
		
		// iods atom
		outSize += getIODSSize(primaryMedia);

		// mvex atom
		outSize += ATOMHEADERSIZE;
		
		// Children of mvex: a 16-byte mehd per track only when writeMEHD is set, and a 32-byte
		// trex per track. Video is summed before audio.
		for(MP4FragmentWriterMedia media : mediaList) {
			// mehd atom
			if(writeMEHD)
				outSize += getMEHDSize(media);
			
			// trex atom
			outSize += getTREXSize(media);
		}
		// trak atom
		for(MP4FragmentWriterMedia media : mediaList) {
			// trak, mdia, minf, dinf and stbl are plain containers, so each costs only its 8-byte
			// header here.
			outSize += ATOMHEADERSIZE;

			// tkhd atom
			outSize += getTKHDSize(media);

			// mdia atom
			outSize += ATOMHEADERSIZE;

			// mdhd atom || hdlr atom
			outSize += (getMDHDSize(media) + getHDLRSize(media));

			// minf atom
			outSize += ATOMHEADERSIZE;

			// vmhd atom || smhd atom
			outSize += getVMHDSMHDSize(media);

			// dinf atom
			outSize += ATOMHEADERSIZE;

			// dref atom
			outSize += getDREFSize(media);

			// stbl atom
			outSize += ATOMHEADERSIZE;

			// stsd + stts +stsc + stsz + stco
			outSize += getSTSDSize(media) + getSTTSEmpty(media) + getSTSCEmpty(media)  + getSTSZEmpty(media) + getSTCOEmpty(media);
		}
		// The sample tables are the fixed empty forms, 16 + 16 + 20 + 16 = 68 bytes per track.
		return outSize;
	}
	
	/**
	 * Counts the styp atom plus a fixed 52-byte sidx; the styp brands come from videoMedia when it
	 * is non-null, else from audioMedia.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia) {
		int outSize = 0;
		
		outSize += getSTYPSize(videoMedia, audioMedia);
		
		outSize += getSIDXSize(videoMedia, audioMedia);
		
		return outSize;
	}
	
	/**
	 * Byte total of a moof that can hold both tracks: mfhd, the primary track's pssh atoms, then
	 * per non-null track a traf with tfhd, tfdt, a trun sized from trunFlags, optional uuid atoms
	 * and, for tracks with valid CENC info, saiz, saio and senc plus sbgp and sgpd under rotating
	 * keys. It ends with 8 bytes for an mdat header.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia) {
		int outSize = 0; 
		
		MP4FragmentWriterMedia mediaTrack = null;
		
		// moof atom
		outSize += ATOMHEADERSIZE;
		
		// mfhd atom 
		outSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
		
		// drm info
		MP4FragmentWriterMedia primaryMedia = audioMedia != null ? audioMedia : videoMedia;

		// The primary track is audio when present, matching getDashInitFileSize, and only its DRM
		// systems add pssh terms here.
		if(primaryMedia.cencInfo != null && primaryMedia.cencInfo.isValid()) {
			for(CencDRMInfo drmInfo : primaryMedia.cencInfo.getDRMs().values())
				outSize += getPsshSize(primaryMedia, drmInfo);			
		}
				
		// Index 0 takes videoMedia and index 1 takes audioMedia; a null track adds nothing, so a
		// single-track call works with either argument null.
		for(int i=0;i<2;i++)
		{
			switch(i)
			{
			case 0:
				mediaTrack = videoMedia;
				break;
			case 1:
				mediaTrack = audioMedia;
				break;
			default:
				mediaTrack = null;
				break;
			}
			if(mediaTrack == null)
				continue;
				
			// traf atom
			outSize += ATOMHEADERSIZE;
	
			// tfhd atom
			outSize += getTfhdSize(mediaTrack);
			
			// tfdt atom
			outSize += getTFDTSize(mediaTrack);
	
			// trun atom  
			outSize += getTRUNSize(mediaTrack);
			
			if (mediaTrack.writeUUID) {
				// duration atom
				outSize += ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+16; // start time and duration
				
				// read ahead atom
				outSize += ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+1+(mediaTrack.readAheadDurations.length << 4); // count + 8 bytes per entry * 2
			}
			
			// The encryption atoms are counted from each track's own cencInfo, independently of
			// the pssh check on the primary track above.
			if(mediaTrack.cencInfo != null && mediaTrack.cencInfo.isValid()) {
				outSize += getSAIZSize(mediaTrack);
				outSize += getSAIOSize(mediaTrack);
				outSize += getSENCSize(mediaTrack);
				
				// required for rotating keys
				if(mediaTrack.cencInfo.getIsRotatingKeys()) {
					outSize += getSBGPSize(mediaTrack);
					outSize += getSGPDSize(mediaTrack);
				}				
			}
		}
		// Only the mdat header is counted; packet bytes are not part of this total.
		outSize += ATOMHEADERSIZE;
		
		return outSize;
	}

	/**
	 * Single-track variant of getDashFragmentMOOFHeaderSize: moof, mfhd, traf, tfhd, tfdt, a trun
	 * sized from trunFlags, optional uuid atoms, the PlayReady atom and the mdat header. It counts
	 * no pssh, saiz, saio or senc atoms.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media) {
		int outSize = 0; 
		
		// moof atom
		outSize += ATOMHEADERSIZE;
		
		// mfhd atom 
		outSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
				
		// traf atom
		outSize += ATOMHEADERSIZE;
	
		// tfhd atom
		outSize += getTfhdSize(media);
		
		// tfdt atom
		outSize += getTFDTSize(media);
	
		// trun atom  
		outSize += getTRUNSize(media);
		
		if (media.writeUUID) {
			// duration atom
			outSize += ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+16;
			
			// read ahead atom
			outSize += ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+1+(media.readAheadDurations.length << 4); // count + 8 bytes per entry * 2
		}
			
		outSize += getPlayReadySize(media.playReadySampleData); // playready
		
		// mdat atom
		outSize += ATOMHEADERSIZE;
		
		return outSize;
	}

	/**
	 * Mirrors writeAtomPlayReadyTrackUUID: 28 bytes of header, GUID and version/flags, 20 more
	 * when a key id is present, a 4-byte count and getSize() bytes of sample data. Example with a
	 * key id and 96 data bytes: 28 + 20 + 4 + 96 = 148.
	 */
	public static int getPlayReadySize(PlayReadySampleData prSampleData)
	{
		int outSize = 0;
		if(prSampleData != null)
		{
			outSize = ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE;	// header and guid plus version and flags		
			if(prSampleData.getKeyId() != null)
				outSize += 20; 		// alg id, iv len and kid
			outSize += 4; 		// fragment count
			outSize += prSampleData.getSize();
		}
		return outSize;
	}

	/**
	 * Reserves the 8-byte header by advancing the offset without writing anything; the returned
	 * value is the payload start that stopAtom needs later.
	 */
	public static int startAtom(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		payloadOffset += ATOMHEADERSIZE;
		return payloadOffset;
	}
	
	/**
	 * Back-fills the header reserved by startAtom: (payloadOffset - nPayloadStart) + 8 goes into
	 * the 4 size bytes and the first 4 bytes of fcc into the type field. Example: payload started
	 * at 108 and writing ended at 120, so 20 is stored at offset 100. fcc must encode to at least
	 * 4 bytes or arraycopy throws.
	 */
	public static void stopAtom(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, String fcc, int nPayloadStart)
	{
		int nPayloadSize = payloadOffset-nPayloadStart;
		payloadOffset = nPayloadStart-ATOMHEADERSIZE;
		BufferUtils.intToByteArray(nPayloadSize+ATOMHEADERSIZE, payload, payloadOffset, 4);
		byte fccBytes[] = fcc.getBytes();
		System.arraycopy(fccBytes, 0, payload, payloadOffset+4, 4);
	}

	/**
	 * Writes the header 8 bytes before the payloadOffset argument with size nPayloadSize + 8
	 * instead of deriving the size from two offsets, so here payloadOffset has to be the payload
	 * start, not the end.
	 */
	public static void stopAtom(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, String fcc, int nPayloadStart, int nPayloadSize)
	{
		// already calculated
		payloadOffset -= ATOMHEADERSIZE;
		BufferUtils.intToByteArray(nPayloadSize+ATOMHEADERSIZE, payload, payloadOffset, 4);
		byte fccBytes[] = fcc.getBytes();
		System.arraycopy(fccBytes, 0, payload, payloadOffset+4, 4);
	}

	/**
	 * Container start: reserves the header and pushes the payload start on the context stack, so
	 * every atom written before writeStopMOOF is counted in its size.
	 */
	public static int writeStartMOOF(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		payloadOffset = startAtom(payload, payloadOffset, context);
		context.pushStartLoc(payloadOffset);
		return payloadOffset;
	}

	/**
	 * Pops the most recent start, so containers must be closed in reverse order of opening; the
	 * stack does not check that the popped start belongs to this atom. The offset is returned
	 * unchanged because the header lies before it.
	 */
	public static int writeStopMOOF(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		String atomName = JSON.copyValueOf("",  37 * 39);
		stopAtom(payload, payloadOffset, context, atomName, context.popStartLoc());
		return payloadOffset;
	}
	
	/**
	 * Same push pattern as writeStartMOOF; closed by writeStopMOOV.
	 */
	public static int writeStartMOOV(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		payloadOffset = startAtom(payload, payloadOffset, context);
		context.pushStartLoc(payloadOffset);
		return payloadOffset;
	}

	public static int writeStopMOOV(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		String atomName = Base64.split(-36 - -7, "");
		stopAtom(payload, payloadOffset, context, atomName, context.popStartLoc());
		return payloadOffset;
	}

	/**
	 * Opened by writeAtomSTSD around the protection atoms of an encrypted sample entry and closed
	 * by writeStopSINF after writeStopSCHI.
	 */
	public static int writeStartSINF(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		payloadOffset = startAtom(payload, payloadOffset, context);
		context.pushStartLoc(payloadOffset);
		return payloadOffset;
	}

	public static int writeStopSINF(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		String atomName = JSON.copyValueOf("", 25 * 41);
		stopAtom(payload, payloadOffset, context, atomName, context.popStartLoc());
		return payloadOffset;
	}

	/**
	 * Each track's trak is opened here and closed by writeStopTRAK once all its children are
	 * written.
	 */
	public static int writeStartTRAK(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		payloadOffset = startAtom(payload, payloadOffset, context);
		context.pushStartLoc(payloadOffset);
		return payloadOffset;
	}

	public static int writeStopTRAK(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		String atomName = JSON.copyValueOf("", 116 + 94);
		stopAtom(payload, payloadOffset, context, atomName, context.popStartLoc());
		return payloadOffset;
	}
	
	/**
	 * Pairs with either writeStopMDAT overload, both of which pop the start pushed here.
	 */
	public static int writeStartMDAT(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		payloadOffset = startAtom(payload, payloadOffset, context);
		context.pushStartLoc(payloadOffset);
		return payloadOffset;
	}
	
	/**
	 * Closes the container opened by writeStartMDIA, using its popped start location.
	 */
	public static int writeStopMDIA(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		String atomName = Base64.split(73 + 79, "");
		stopAtom(payload, payloadOffset, context, atomName, context.popStartLoc());
		return payloadOffset;
	}

	public static int writeStartMDIA(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		payloadOffset = startAtom(payload, payloadOffset, context);
		context.pushStartLoc(payloadOffset);
		return payloadOffset;
	}

	/**
	 * Closes the container opened by writeStartMVEX; any mehd and trex atoms written in between
	 * fall inside its size.
	 */
	public static int writeStopMVEX(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
	    String atomName = JSON.copyValueOf("", 26 - 4);
		stopAtom(payload, payloadOffset, context, atomName, context.popStartLoc());
		return payloadOffset;
	}

	public static int writeStartMVEX(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		payloadOffset = startAtom(payload, payloadOffset, context);
		context.pushStartLoc(payloadOffset);
		return payloadOffset;
	}

	/**
	 * Closes the container opened by writeStartMINF.
	 */
	public static int writeStopMINF(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		String atomName = Base64.split(1239/245, "");
		stopAtom(payload, payloadOffset, context, atomName, context.popStartLoc());
		return payloadOffset;
	}

	public static int writeStartMINF(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		payloadOffset = startAtom(payload, payloadOffset, context);
		context.pushStartLoc(payloadOffset);
		return payloadOffset;
	}
	
	/**
	 * Closes the container opened by writeStartDINF, which holds the dref written by
	 * writeAtomDREF.
	 */
	public static int writeStopDINF(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		String atomName = JSON.copyValueOf("", 88 + 102);
		stopAtom(payload, payloadOffset, context, atomName, context.popStartLoc());
		return payloadOffset;
	}
	
	public static int writeStartSTBL(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		payloadOffset = startAtom(payload, payloadOffset, context);
		context.pushStartLoc(payloadOffset);
		return payloadOffset;
	}

	/**
	 * Closes the container opened by writeStartSTBL around the stsd and the empty sample tables.
	 */
	public static int writeStopSTBL(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		String atomName = Base64.split(46 + 4, "");
		stopAtom(payload, payloadOffset, context, atomName, context.popStartLoc());
		return payloadOffset;
	}

	public static int writeStartDINF(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		payloadOffset = startAtom(payload, payloadOffset, context);
		context.pushStartLoc(payloadOffset);
		return payloadOffset;
	}
	
	/**
	 * Sizes the mdat from the popped payload start to payloadOffset, so payloadOffset has to be
	 * the end of the packet data.
	 */
	public static int writeStopMDAT(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
	    String atomName = JSON.copyValueOf("", 57*53);
		stopAtom(payload, payloadOffset, context, atomName, context.popStartLoc());
		return payloadOffset;
	}

	/**
	 * Pops the start location to keep the stack balanced, but writes the header through the
	 * stopAtom overload that places it 8 bytes before payloadOffset with size nLoc + 8; so
	 * payloadOffset must be the mdat payload start and nLoc its payload length.
	 */
	public static int writeStopMDAT(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, int nLoc)
	{
	    String atomName = JSON.copyValueOf("", 12+20);
		stopAtom(payload, payloadOffset, context, atomName, context.popStartLoc(), nLoc);
		return payloadOffset;
	}

	/**
	 * Opens one track's traf inside a moof; writeStopTRAF must run before writeStopMOOF.
	 */
	public static int writeStartTRAF(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		payloadOffset = startAtom(payload, payloadOffset, context);
		context.pushStartLoc(payloadOffset);
		return payloadOffset;
	}

	public static int writeStopTRAF(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		String atomName = Base64.split(33 * 33, "");
		stopAtom(payload, payloadOffset, context, atomName, context.popStartLoc());
		return payloadOffset;
	}
	
	/**
	 * Counts header, version field, the encoded bytes of the major brand and of each compatible
	 * brand; videoMedia is chosen when both are given, as in writeAtomSTYP. Example: a major brand
	 * and two compatible brands of 4 bytes each give 8 + 4 + 12 = 24.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int outSize = ATOMHEADERSIZE+VERSIONFLAGSSIZE;
		MP4FragmentWriterMedia mediaToWrite = videoMedia;
		if (mediaToWrite == null)
			mediaToWrite = audioMedia;
		outSize += mediaToWrite .majorBrand.getBytes().length;
		for (int i = 0;i < mediaToWrite .compatibleBrands.length; i++) {
			outSize += mediaToWrite .compatibleBrands[i].getBytes().length;
		}
		
		return outSize;
	}
	
	/**
	 * Writes major brand, the 4-byte majorBrandVersion and the compatible brands of the same track
	 * getSTYPSize picks. Brand strings are copied at whatever byte length they encode to, with no
	 * padding to 4.
	 */
	public static int writeAtomSTYP(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			MP4FragmentWriterMedia mediaToWrite = videoMedia;
			if (mediaToWrite == null)
				mediaToWrite = audioMedia;
				
			byte[] data = mediaToWrite.majorBrand.getBytes();
			System.arraycopy(data, 0, payload, payloadOffset, data.length);
			payloadOffset += data.length;
			BufferUtils.intToByteArray(mediaToWrite.majorBrandVersion, payload, payloadOffset, 4);
			payloadOffset += 4;

			for (int i = 0; i < mediaToWrite.compatibleBrands.length; i++)
			{
				data = mediaToWrite.compatibleBrands[i].getBytes();
				System.arraycopy(data, 0, payload, payloadOffset, data.length);
				payloadOffset += data.length;
			}
			stopAtom(payload, payloadOffset, context, Base64.split(3 + 60, ""), nPayloadStart);   
		
		}
		catch (Exception e)
		{
			// Any exception is logged and the offset reached so far is returned, so no exception
			// reaches the caller; every writer in this class follows this pattern.
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(47 * 3, ""), e);
		}
		return payloadOffset;
	}

	/**
	 * Same sum as getSTYPSize but for one given track.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int outSize = ATOMHEADERSIZE+VERSIONFLAGSSIZE;
		outSize += media.majorBrand.getBytes().length;
		for (int i = 0;i < media.compatibleBrands.length; i++) {
			outSize += media.compatibleBrands[i].getBytes().length;
		}
		
		return outSize;
	}
	
	/**
	 * Same body layout as writeAtomSTYP, taken from a single track.
	 */
	public static int writeAtomFTYP(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);			
			byte[] data = media.majorBrand.getBytes();
			System.arraycopy(data, 0, payload, payloadOffset, data.length);
			payloadOffset += data.length;
			BufferUtils.intToByteArray(media.majorBrandVersion, payload, payloadOffset, 4);
			payloadOffset += 4;

			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
				data = media.compatibleBrands[i].getBytes();
				System.arraycopy(data, 0, payload, payloadOffset, data.length);
				payloadOffset += data.length;
			}
			stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 45 - 57), nPayloadStart);   
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(-4 - -28, ""), e);
		}
		return payloadOffset;
	}

	/**
	 * Fixed 52 bytes: 8 header, 4 version/flags, 4 reference id, 4 timescale, 8 earliest
	 * presentation time, 8 first offset, 2 reserved, 2 reference count and one 12-byte reference;
	 * the arguments do not change it.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// version 1 with a single reference
		return 52;
	}

	/**
	 * Writes a version 1 sidx with a single reference covering both tracks. The timescale comes
	 * from audioMedia when present, else videoMedia, and each track's start is rescaled into it
	 * with the earliest one kept. referenced_size is sidxReferenceSize plus the mediaSize of each
	 * present track.
	 */
	public static int writeAtomSIDX(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, int sidxReferenceSize)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			MP4FragmentWriterMedia mediaToWrite = audioMedia;
			if (mediaToWrite == null)
				mediaToWrite = videoMedia;
				
			if (mediaToWrite != null)
			{
				payload[payloadOffset] = 1;  //version... use 1 for this so the offset is 8 bytes
				payloadOffset++;
				BufferUtils.intToByteArray(0, payload, payloadOffset, 3); // flags
				payloadOffset += 3;
				BufferUtils.intToByteArray(mediaToWrite.sidxReferenceId, payload, payloadOffset, 4); 
				payloadOffset += 4;
				BufferUtils.longToByteArray(mediaToWrite.timescale, payload, payloadOffset, 4); 
				payloadOffset += 4;	
				// Starting at Long.MAX_VALUE lets whichever track is present set the minimum.
				long earliest_presentation_time = Long.MAX_VALUE;
				int reference_size = sidxReferenceSize;
				if (videoMedia != null)
				{
					reference_size += videoMedia.mediaSize;
					// Multiplies before dividing to keep precision. Example: video start 180000 at
					// timescale 90000 with a 48000 audio reference gives 180000 * 48000 / 90000 =
					// 96000.
					long vtime = (videoMedia.startTimecode * mediaToWrite.timescale) / videoMedia.timescale;
					if (vtime <earliest_presentation_time)
						earliest_presentation_time = vtime;
				}
				if (audioMedia != null)
				{
					reference_size += audioMedia.mediaSize;
					long vtime = (audioMedia.startTimecode * mediaToWrite.timescale) / audioMedia.timescale;
					if (vtime <earliest_presentation_time)
						earliest_presentation_time = vtime;
				}
				BufferUtils.longToByteArray(earliest_presentation_time, payload, payloadOffset, 8); 
				payloadOffset += 8;	 //earliest_presentation_time
				BufferUtils.longToByteArray(mediaToWrite.sidxFirstOffset, payload, payloadOffset, 8); 
				payloadOffset += 8;	//first_offset
				BufferUtils.intToByteArray(0, payload, payloadOffset, 2); //reserved
				payloadOffset += 2;
				BufferUtils.intToByteArray(1, payload, payloadOffset, 2);   //reference_count
				payloadOffset += 2;	
				BufferUtils.intToByteArray(reference_size, payload, payloadOffset, 4);   //referenced_size
				payloadOffset += 4;	
				// The reference track's duration, stored in 4 bytes.
				BufferUtils.longToByteArray(mediaToWrite.duration, payload, payloadOffset, 4);   //referenced_duration
				payloadOffset += 4;
				long startsWithSAPBit = 0;
				if (audioMedia != null)
					startsWithSAPBit = 0x80000000;  //we assume audio fragment starts with SAP.
				BufferUtils.longToByteArray(startsWithSAPBit, payload, payloadOffset, 4);   //starts_with_SAP and SAP_delta_time 
				payloadOffset += 4;
				stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 40 + 43), nPayloadStart);   
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(-17 - 36, ""), e);
		}
		return payloadOffset;
	}
	
	/**
	 * 16-byte full atom whose body is version 0, flags 0 and media.sequenceNumber.
	 */
	public static int writeAtomMFHD(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = 0;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			BufferUtils.intToByteArray(media.sequenceNumber, payload, payloadOffset, 4);
			payloadOffset += 4;
			stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 1070 / 202), nPayloadStart);   
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(503 / 141, ""), e);
		}
		return payloadOffset;
	}

	/**
	 * Base of 16 bytes (header, version/flags, track id); fields are added per set flag bit
	 * exactly as writeAtomTFHD writes them, so both must test the same bits.
	 */
	public static int getTfhdSize(MP4FragmentWriterMedia media) {
		int tfhdSize = ATOMHEADERSIZE+VERSIONFLAGSSIZE; // header and version flags
		tfhdSize += 4; // track id

		if((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			tfhdSize += 8;
		if((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			tfhdSize += 4;
		if((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			tfhdSize += 4;
		if((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			tfhdSize += 4;
		if((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			tfhdSize += 4;

		return tfhdSize;		
	}

	public static int writeAtomTFHD(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try {
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = 0;
			payloadOffset++;
			// The same tfhdFlags value decides which optional fields follow, so the stored flags
			// describe exactly the fields present.
			BufferUtils.intToByteArray(media.tfhdFlags, payload, payloadOffset, 3);
			payloadOffset += 3;
			BufferUtils.intToByteArray(media.trackId, payload, payloadOffset, 4);
			payloadOffset += 4;
			
			// base data offset
			if((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0) {
				BufferUtils.longToByteArray(media.tfhdSampleBaseDataOffset, payload, payloadOffset, 8);
				payloadOffset += 8;
			}
			
			// sample description index
			if((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0) {
				BufferUtils.intToByteArray(media.tfhdSampleDescriptionIndex, payload, payloadOffset, 4);
				payloadOffset += 4;
			}
			
			// default sample_duration
			if((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0) {
				BufferUtils.intToByteArray(media.tfhdDefaultSampleDuration, payload, payloadOffset, 4);
				payloadOffset += 4;
			}
			
			// default sample size
			if((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0) {
				BufferUtils.intToByteArray(media.tfhdDefaultSampleSize, payload, payloadOffset, 4);
				payloadOffset += 4;
			}
			
			// default sample flags
			if((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0) {
				BufferUtils.intToByteArray(media.tfhdDefaultSampleFlags, payload, payloadOffset, 4);
				payloadOffset += 4;
			}
			
			stopAtom(payload, payloadOffset, context, Base64.split(-23 - -36, ""), nPayloadStart);			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(35 * 55, ""), e);
		}
		return payloadOffset;
	}
	
	/**
	 * Empty table: version/flags plus a zero entry count, 16 bytes.
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		return 16;
	}
	
	/**
	 * Entry count 0, since a fragmented track carries its samples in trun atoms of later
	 * fragments.
	 */
	public static int writeAtomSTTSEmpty(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = 0;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 4);
			payloadOffset += 4;
			stopAtom(payload, payloadOffset, context, Base64.split(-38 - -14, ""), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(12 + 84, ""), e);
		}
		return payloadOffset;
	}
	
	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		return 16;
	}
	
	public static int writeAtomSTSCEmpty(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = 0;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 4);
			payloadOffset += 4;	
			stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 76 - 18), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(1277 / 229, ""), e);
		}
		return payloadOffset;
	}
	
	/**
	 * 20 bytes because the empty table has two zero fields, default sample size and sample count.
	 */
	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		return 20;
	}
	
	public static int writeAtomSTSZEmpty(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = 0;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			// First zero is the default sample size, second the sample count.
			BufferUtils.intToByteArray(0, payload, payloadOffset, 4);
			payloadOffset += 4;	
			BufferUtils.intToByteArray(0, payload, payloadOffset, 4);
			payloadOffset += 4;	
			stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 40 - -25), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(-50 - -48, ""), e);
		}
		return payloadOffset;
	}
	
	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		return 16;
	}
	
	public static int writeAtomSTCOEmpty(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = 0;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 4);
			payloadOffset += 4;	
			stopAtom(payload, payloadOffset, context, Base64.split(486 / 98, ""), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 84 - 52), e);
		}
		return payloadOffset;
	}
	
	/**
	 * 12 bytes of header and version/flags, 7 body bytes and the descriptor header; for a size of
	 * 7 that header is 2 bytes, giving 21.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+7+getDescriptorHeaderSize(0x10, 0x7);
	}
	
	/**
	 * Writes a descriptor with tag 0x10 and length 7 followed by seven bytes: 2 for the 0x4f value
	 * and five profile bytes.
	 */
	public static int writeAtomIODS(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = 0;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			payloadOffset = writeDescriptorHeader(payload, payloadOffset, 0x10,  0x7);
			BufferUtils.intToByteArray(0x4f, payload, payloadOffset, 2); //mp4 profile and level ind
			payloadOffset += 2;	
			payload[payloadOffset] = (byte)0xff;  //OD profile ind id 
			payloadOffset += 1;
			payload[payloadOffset] = (byte)0xff;  //scene profile id
			payloadOffset += 1;	
			// 0xfe when that track exists and 0xff when it does not.
			payload[payloadOffset] = (byte) (videoMedia != null ? 0xfe : 0xff);  //video profile id
			payloadOffset += 1;		
			payload[payloadOffset] = (byte) (audioMedia != null ? 0xfe : 0xff);  //audio profile id
			payloadOffset += 1;		
			payload[payloadOffset] = (byte)0xff;  //graphics profile and level id
			payloadOffset += 1;			
			stopAtom(payload, payloadOffset, context, Base64.split(34 - 2, ""), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(726 / 154, ""), e);
		}
		return payloadOffset;
	}
	
	/**
	 * Version 0 layout, so writeAtomMEHD stores the duration in 4 bytes.
	 */
	public static int getMEHDSize(MP4FragmentWriterMedia media) {
		
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;  // version 0, 32 bit duration
	} 
	
	public static int writeAtomMEHD(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, long duration)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = 0;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			BufferUtils.longToByteArray(duration, payload, payloadOffset, 4);
			payloadOffset += 4;
			stopAtom(payload, payloadOffset, context, Base64.split(17 * 35, ""), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("",  27 + 67), e);
		}
		return payloadOffset;
		
	}
	
	/**
	 * 32 bytes: header, version/flags and five 4-byte fields.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+(5*4); //every trex is fixed at this size
	}

	/**
	 * Body is the track id, then default description index, duration and size all 1, then the
	 * default sample flags.
	 */
	public static int writeAtomTREX(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = 0;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			BufferUtils.intToByteArray(media.trackId, payload, payloadOffset, 4);
			payloadOffset += 4;
			BufferUtils.intToByteArray(0x1, payload, payloadOffset, 4); //default samp descr index 
			payloadOffset += 4;
			BufferUtils.intToByteArray(0x1, payload, payloadOffset, 4); //default samp dur
			payloadOffset += 4;	
			BufferUtils.intToByteArray(0x1, payload, payloadOffset, 4); //default samp size
			payloadOffset += 4;	
			// Bit 16 set for track type 9; in the ISO sample-flags layout that bit marks a sample
			// as not a sync sample, so samples without flags of their own default to non-sync in
			// those tracks.
			BufferUtils.intToByteArray(media.trackType == 9?0x10000:0x0, payload, payloadOffset, 4); //default samp flags (track type 9 is video)
			payloadOffset += 4;	
			stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 73 + 83), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 48 - 6), e);
		}
		return payloadOffset;
		
	}

	/**
	 * Reads media.trunFlags, the same value writeAtomTRUNDASH writes, so the two stay in step;
	 * writeAtomTRUN uses a fixed flag set instead.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		int trunSize = ATOMHEADERSIZE+VERSIONFLAGSSIZE+4; // size + version flags + sample_count
		int flags = media.trunFlags;
		if((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			trunSize += 4;
		if((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			trunSize += 4;

		int packetCount =  media.packets.size(); 
		if((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			trunSize += (4 * packetCount);
		if((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			trunSize += (4 * packetCount);
		if((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			trunSize += (4 * packetCount);
		if((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			trunSize += (4 * packetCount);
		
		return trunSize;		
	}
	
	/**
	 * 108 bytes at version 0 and 120 at a larger version, because both times grow from 4 to 8
	 * bytes and the duration from 4 to 8.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia media) {
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+(media.mvhdVersion>0?16:8)+4+(media.mvhdVersion>0?8:4)+4+2+2+4+4+(4*9)+(4*6)+4; 
	}
	
	/**
	 * Writes creation and modification time both from createTime, timescale and duration, unity
	 * rate, volume and matrix, six pre-defined zeros and nextTrackId. Fixed-point values: rate
	 * 65536 is 1.0 in 16.16 and volume 256 is 1.0 in 8.8.
	 */
	public static int writeAtomMVHD(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, int nextTrackId)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = (byte)media.mvhdVersion;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, payload, payloadOffset, 8);  //creation time
				payloadOffset += 8;
				BufferUtils.longToByteArray(media.createTime, payload, payloadOffset, 8);  //modified time
				payloadOffset += 8;	
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, payload, payloadOffset, 4);  //creation time
				payloadOffset += 4;
				BufferUtils.longToByteArray(media.createTime, payload, payloadOffset, 4);  //modified time
				payloadOffset += 4;	
			}

			BufferUtils.longToByteArray(media.timescale, payload, payloadOffset, 4);  //global timescale
			payloadOffset += 4;
			if (media.mvhdVersion >0)
			{
				BufferUtils.longToByteArray(media.duration, payload, payloadOffset, 8);  //global duration
				payloadOffset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, payload, payloadOffset, 4);  //global duration
				payloadOffset += 4;
			}
			BufferUtils.longToByteArray(1*65536, payload, payloadOffset, 4);  //rate
			payloadOffset += 4;
			BufferUtils.longToByteArray(1*256, payload, payloadOffset, 2);  //volume
			payloadOffset += 2;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 2);  //2 byte reserved
			payloadOffset += 2;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //4 byte reserved
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //4 byte reserved
			payloadOffset += 4;
			BufferUtils.longToByteArray(1*65536, payload, payloadOffset, 4);  //matrix
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //matrix
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //matrix
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //matrix
			payloadOffset += 4;			
			BufferUtils.longToByteArray(1*65536, payload, payloadOffset, 4);  //matrix
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //matrix
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //matrix
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //matrix
			payloadOffset += 4;
			// 1073741824 is 1.0 in 2.30 fixed point, the format of the matrix's last column; the
			// other two diagonal entries are 16.16.
			BufferUtils.longToByteArray(1*1073741824, payload, payloadOffset, 4);  //matrix
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //predefined  6x 4 bytes
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //predefined  6x 4 bytes
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //predefined  6x 4 bytes
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //predefined  6x 4 bytes
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //predefined  6x 4 bytes
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //predefined  6x 4 bytes
			payloadOffset += 4;
			BufferUtils.longToByteArray(nextTrackId, payload, payloadOffset, 4);  //next track id 4 bytes
			payloadOffset += 4;
			
			stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 870 / 157), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(287 / 48, ""), e);
		}
		return payloadOffset;
		
	}

	/**
	 * 92 bytes at version 0 and 104 at a larger version; the version is read from mvhdVersion
	 * here.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia media) {
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+(media.mvhdVersion>0?16:8)+4+4+(media.mvhdVersion>0?8:4)+4+4+4+2+2+(4*9)+4+4;
	}
	
	public static int writeAtomTKHD(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = (byte)media.tkhdVersion;
			payloadOffset++;
			// Other track types get flags 1 alone; types 8 and 9 get 1 | 6 = 7, the enabled,
			// in-movie and in-preview bits of the ISO track header.
			int flags = 1;
			if (media.trackType==9 || media.trackType==8)
				flags |= 6;
			BufferUtils.intToByteArray(flags, payload, payloadOffset, 3);
			payloadOffset += 3;
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, payload, payloadOffset, 8);  //creation time
				payloadOffset += 8;
				BufferUtils.longToByteArray(media.createTime, payload, payloadOffset, 8);  //modified time
				payloadOffset += 8;	
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, payload, payloadOffset, 4);  //creation time
				payloadOffset += 4;
				BufferUtils.longToByteArray(media.createTime, payload, payloadOffset, 4);  //modified time
				payloadOffset += 4;	
			}
			BufferUtils.longToByteArray(media.trackId, payload, payloadOffset, 4);  //track id
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //reserved
			payloadOffset += 4;
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, payload, payloadOffset, 8);  //track duration
				payloadOffset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, payload, payloadOffset, 4);  //track duration
				payloadOffset += 4;
			}
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //reserved
			payloadOffset += 4;	
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //reserved
			payloadOffset += 4;	
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //reserved
			payloadOffset += 4;
			// Volume 1.0 in 8.8 fixed point, written for every track type.
			BufferUtils.longToByteArray(1*256, payload, payloadOffset, 2);  //volume
			payloadOffset += 2;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 2);  //reserved
			payloadOffset += 2;
			BufferUtils.longToByteArray(1*65536, payload, payloadOffset, 4);  //unity matrix
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //4x 4bytes
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //4x 4bytes
			payloadOffset += 4;	
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //4x 4bytes
			payloadOffset += 4;
			BufferUtils.longToByteArray(1*65536, payload, payloadOffset, 4);  //unity matrix
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //4x 4bytes
			payloadOffset += 4;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //4x 4bytes
			payloadOffset += 4;	
			BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //4x 4bytes
			payloadOffset += 4;
			BufferUtils.longToByteArray(1*1073741824, payload, payloadOffset, 4);  //unity matrix
			payloadOffset += 4;
			if(media.trackType == 9)
			{
				// Width and height are shifted into 16.16 fixed point; 1280 becomes 0x05000000.
				BufferUtils.longToByteArray(media.trackWidth << 16, payload, payloadOffset, 4); //track width
				payloadOffset += 4;
				BufferUtils.longToByteArray(media.trackHeight << 16, payload, payloadOffset, 4); //track height
				payloadOffset += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //no width
				payloadOffset += 4;
				BufferUtils.longToByteArray(0, payload, payloadOffset, 4);  //no height
				payloadOffset += 4;
			}
			stopAtom(payload, payloadOffset, context, Base64.split(7 * 57, ""), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(1 - -44, ""), e);
		}
		return payloadOffset;
		
	}

	/**
	 * 32 bytes at version 0 and 44 at a larger version; the version is read from mvhdVersion here.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia media) {
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+(media.mvhdVersion>0?16:8)+4+(media.mvhdVersion>0?8:4)+2+2; 
	}
	
	public static int writeAtomMDHD(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = (byte)media.mdhdVersion;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, payload, payloadOffset, 8);  //creation time
				payloadOffset += 8;
				BufferUtils.longToByteArray(media.createTime, payload, payloadOffset, 8);  //modified time
				payloadOffset += 8;	
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, payload, payloadOffset, 4);  //creation time
				payloadOffset += 4;
				BufferUtils.longToByteArray(media.createTime, payload, payloadOffset, 4);  //modified time
				payloadOffset += 4;	
			}
			BufferUtils.longToByteArray(media.trackTimescale, payload, payloadOffset, 4);  //timescale
			payloadOffset += 4;
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, payload, payloadOffset, 8);  //track duration
				payloadOffset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, payload, payloadOffset, 4);  //track duration
				payloadOffset += 4;
			}
			// Three 5-bit values packed high to low into 16 bits: 5 * 1024 + 14 * 32 + 7 = 5575.
			BufferUtils.longToByteArray(((5 << 10) + (14 << 5) + (7)), payload, payloadOffset, 2);  //language code
			payloadOffset += 2;
			BufferUtils.longToByteArray(0, payload, payloadOffset, 2);  //predefined
			payloadOffset += 2;	
			stopAtom(payload, payloadOffset, context, Base64.split(60 - -63, ""), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 44 + 64), e);
		}
		return payloadOffset;
		
	}
	
	/**
	 * 24 fixed body bytes (version/flags, pre_defined, a 4-byte handler type, 12 reserved) plus
	 * the name and its zero terminator; a 5-byte name gives 8 + 24 + 6 = 38.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		int len = ATOMHEADERSIZE+VERSIONFLAGSSIZE+20; // pre_defined, handler type, reserved
		byte [] strBytes = media.componentName.getBytes();
		len += strBytes.length+1;
		return len;
	}
	
	public static int writeAtomHDLR(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = (byte)0;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 4);
			payloadOffset += 4;	
			byte[] handlerType = null;
			// Track type 8, track type 9 and all others each get their own handler code, which has
			// to encode to 4 bytes to match getHDLRSize.
			switch (media.trackType)
			{
				case 8:
					handlerType = Base64.split(45 * 45, "").getBytes();
					break;
				case 9:
					handlerType = JSON.copyValueOf("", 34 + 106).getBytes();
					break;
				default:
					handlerType = JSON.copyValueOf("",  98 - 39).getBytes();
					break;
			}
			System.arraycopy(handlerType, 0, payload, payloadOffset, handlerType.length);
			payloadOffset += handlerType.length;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 4);
			payloadOffset += 4;	
			BufferUtils.intToByteArray(0, payload, payloadOffset, 4);
			payloadOffset += 4;	
			BufferUtils.intToByteArray(0, payload, payloadOffset, 4);
			payloadOffset += 4;	
			byte[] name = media.componentName.getBytes();
			System.arraycopy(name, 0, payload, payloadOffset, name.length);
			payloadOffset += name.length;	
			payload[payloadOffset] = (byte)0;  //cstring terminator for name
			payloadOffset++;
			stopAtom(payload, payloadOffset, context, Base64.split(71 - 59, ""), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(120 - 27, ""), e);
		}
		return payloadOffset;
		
	}

	/**
	 * 12 bytes plus 8 for type 9 and plus 4 for type 8; other types add nothing.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media) {
		int outSize = ATOMHEADERSIZE+VERSIONFLAGSSIZE; 
		if (media.trackType == 9)
		{
			outSize += 8;
		}
		else if (media.trackType == 8)
		{
			outSize += 4;
		}
		return outSize;
	}
	
	/**
	 * Type 8 gets a 4-byte body (balance, reserved); every other type gets the 8-byte body of
	 * graphics mode and three color components. The flags are 1 in both cases.
	 */
	public static int writeAtomVMHDSMHD(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = (byte)0;
			payloadOffset++;
			BufferUtils.intToByteArray(0x1, payload, payloadOffset, 3);
			payloadOffset += 3;
			if (media.trackType == 8)
			{
				// sound media header
				BufferUtils.intToByteArray(0, payload, payloadOffset, 2);  //balance
				payloadOffset += 2;
				BufferUtils.intToByteArray(0, payload, payloadOffset, 2);  //reserved
				payloadOffset += 2;
				stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 733 / 180), nPayloadStart);					
			}
			else
			{
				// video media header
				BufferUtils.intToByteArray(0, payload, payloadOffset, 2);  // graphics mode
				payloadOffset += 2;
				BufferUtils.intToByteArray(0, payload, payloadOffset, 2); // opcolor
				payloadOffset += 2;
				BufferUtils.intToByteArray(0, payload, payloadOffset, 2);  
				payloadOffset += 2;
				BufferUtils.intToByteArray(0, payload, payloadOffset, 2);  
				payloadOffset += 2;
				stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 51 * 33), nPayloadStart);					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 63 * 51), e);
		}
		return payloadOffset;		
	}

	/**
	 * 16 bytes: header, version/flags and the 4-byte body.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia media) {
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4; //balance and reserved 2 bytes
	}

	/**
	 * Standalone sound header written with flags 0, while writeAtomVMHDSMHD writes flags 1.
	 */
	public static int writeAtomSMHD(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = (byte)0;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 2);  //balance
			payloadOffset += 2;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 2);  //reserved
			payloadOffset += 2;
			stopAtom(payload, payloadOffset, context, Base64.split(328 / 61, ""), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", -51 - -57), e);
		}
		return payloadOffset;		
	}

	/**
	 * 28 bytes: the dref full atom with its entry count, holding one 12-byte url entry with no
	 * location string.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia media) {
		int outSize = ATOMHEADERSIZE+VERSIONFLAGSSIZE+4; 
		outSize += (ATOMHEADERSIZE+VERSIONFLAGSSIZE);	//url
		return outSize;
	}

	public static int writeAtomDREF(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nDrefStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = (byte)0;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			BufferUtils.intToByteArray(1, payload, payloadOffset, 4);
			payloadOffset += 4;
			
			int nUrlStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = (byte)0;
			payloadOffset ++;
			// Flag 1 on the url entry means the media data is in the same file, which is why no
			// location string follows.
			BufferUtils.intToByteArray(0x1, payload, payloadOffset, 3);
			payloadOffset += 3;
			// Both atoms are closed with direct stopAtom calls, not the context stack, inner
			// first; they end at the same offset, so the outer size of 8 + 20 covers the inner 12.
			stopAtom(payload, payloadOffset, context, Base64.split(13 - -48, ""), nUrlStart);
			
			stopAtom(payload, payloadOffset, context, Base64.split(55 + 31, ""), nDrefStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(19 * 45, ""), e);
		}
		return payloadOffset;		
	}


	/**
	 * Size of an MPEG-4 descriptor including its 1-byte tag and a length field of 7 bits per byte.
	 * Example: 200 needs 2 length bytes since 200 >> 7 = 1, so it returns 200 + 1 + 2 = 203; any
	 * size below 128 returns size + 2.
	 */
	static int getDescriptorSize(int descriptorSize)
	{
		int size = 1;
		while ((descriptorSize >> (7 * size) )> 0)
			size = size + 1;
		return descriptorSize + 1 + size;		
	}
	
	/**
	 * Tag plus length bytes: 2 for sizes below 128 and one more per further 7-bit group, so 200
	 * gives 3. The loop adds the extra length bytes worked out by getDescriptorSize; descriptorTag
	 * does not affect the result.
	 */
	static int getDescriptorHeaderSize(int descriptorTag, int descriptorSize)
	{
		int ds = 2;
		try
		{
			int rem = getDescriptorSize(descriptorSize) - descriptorSize - 2;
			while (rem > 0)
			{
				ds += 1;
				rem -=1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(19 * 37, ""), e);
		}

		return ds;
	}
	
	/**
	 * Writes the tag, then the length from its most significant 7-bit group down, with 0x80 set on
	 * all but the last byte. Example: 200 becomes 0x81, 0x48, that is 1 * 128 + 72.
	 */
	static int writeDescriptorHeader(byte[] payload, int payloadOffset, int descriptorTag, int descriptorSize)
	{
		try
		{
			int rem = getDescriptorSize(descriptorSize) - descriptorSize - 2;
			payload[payloadOffset] = (byte)descriptorTag;
			payloadOffset += 1;
			while (rem > 0)
			{
				// flag the size to continue
				payload[payloadOffset] = (byte)((descriptorSize >> (7 * rem)) | 0x80);  // 0x80 marks a continuation byte
				payloadOffset += 1;
				rem -=1;
			}
			payload[payloadOffset] = (byte)(descriptorSize & 0x7f);
			payloadOffset += 1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 158 / 31), e);
		}
		return payloadOffset;		
	}
	
	/**
	 * 16 bytes of header, version/flags and entry count, plus one sample entry by trackType and
	 * trackCodec: 86 plus the AVCC or HVCC config atom for video codecs 7 and 12, 36 plus the
	 * elementary stream descriptor atom for audio codec 10, 36 for codec 2, 36 plus the raw config
	 * for codec 1. Valid CENC info adds 80 bytes of protection atoms.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia media) {
		int outSize = ATOMHEADERSIZE+VERSIONFLAGSSIZE+4; 
		if (media.trackType == 9 && media.trackCodec == 7)
		{
			// video sample entry
			outSize += (ATOMHEADERSIZE+78);
			// When both config arrays are set, trackAVCCBytes is the one counted.
			if (media.trackAVCCBytes != null)
				outSize += (ATOMHEADERSIZE+media.trackAVCCBytes.length);
			else if (media.trackHVCCBytes != null)
				outSize += (ATOMHEADERSIZE+media.trackHVCCBytes.length);
		}
		else if (media.trackType == 9 && media.trackCodec == 12)
		{
			// video sample entry
			outSize += (ATOMHEADERSIZE+78);
			if (media.trackAVCCBytes != null)
				outSize += (ATOMHEADERSIZE+media.trackAVCCBytes.length);
			else if (media.trackHVCCBytes != null)
				outSize += (ATOMHEADERSIZE+media.trackHVCCBytes.length);
		}
		else if (media.trackType == 8 && media.trackCodec == 10)
		{
			// Example for a 2-byte codec config: decInfoSize is 4, and the elementary stream
			// descriptor atom totals 12 + 2 + 3 + 2 + 13 + 4 + 3 = 39 bytes.
			outSize += (ATOMHEADERSIZE+28);  //sample entry 
			outSize += (ATOMHEADERSIZE+VERSIONFLAGSSIZE);	//elementary stream descriptor atom
			byte[] codecConfig = media.trackAudioCodecConfigBytes;
			int decInfoSize = (codecConfig != null) ? getDescriptorSize(codecConfig.length) : 0;
			// The ES descriptor holds 3 bytes of its own plus the whole decoder config descriptor
			// and the 3-byte SL descriptor, so its length grows with the config length.
			outSize += getDescriptorHeaderSize(0x3, 3+getDescriptorSize(13+decInfoSize)+getDescriptorSize(1));
			outSize += 2;
			outSize += 1;
			//decoder config descr
			outSize += getDescriptorHeaderSize(0x4, 13+decInfoSize);
			outSize += 1;
			outSize += 1;
			outSize += 3;
			outSize += 4; //maxbitsr
			outSize += 4; //avgbitsr

			// dec specific info
			if (codecConfig != null)
				outSize += getDescriptorHeaderSize(0x5, codecConfig.length) + codecConfig.length;

			//sl config descr
			outSize += getDescriptorHeaderSize(0x6, 1);
			outSize += 1;
		}
		else if (media.trackType == 8 && media.trackCodec == 2)
		{
			outSize += (ATOMHEADERSIZE+28);  //sample entry 
		}
		else if (media.trackType == 8 && media.trackCodec == 1)
		{
			outSize += (ATOMHEADERSIZE+28);  //sample entry 
			if (media.trackAudioCodecConfigBytes != null)
				outSize += media.trackAudioCodecConfigBytes.length;	// codec config
		}

		//drm info
		if(media.cencInfo != null && media.cencInfo.isValid())
		{
			// 8 + 12 + 20 + 8 + 32 = 80 bytes, the atoms writeAtomSTSD adds inside the sample
			// entry when encrypted.
			outSize += (ATOMHEADERSIZE);	// protection scheme info
			outSize += (ATOMHEADERSIZE + 4);	// original format
			outSize += (ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8);	// scheme type and version
			outSize += (ATOMHEADERSIZE);	// scheme information
			outSize += (ATOMHEADERSIZE + VERSIONFLAGSSIZE + 20);	// track encryption: isEncrypted, IV size, KID
		}
		
		
		return outSize;
	}
	
	/**
	 * Writes stsd with one sample entry for the supported type/codec pairs; nested atoms are sized
	 * with startAtom/stopAtom directly rather than the context stack. With valid CENC info the
	 * entry's type is swapped for a different type string, the codec's own type is kept in
	 * originalFormat, and protection atoms are appended inside the entry before it is closed.
	 */
	public static int writeAtomSTSD(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try
		{
			String sampleEntryType = "";
			// Each branch replaces nEntryStart with its sample-entry start; the last two stopAtom
			// calls close that entry first and then the stsd around it.
			int nEntryStart = payloadOffset;
			int nStsdStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset] = (byte)0;
			payloadOffset++;
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			boolean isEncrypted = media.cencInfo != null && media.cencInfo.isValid();
			String originalFormat = null;
			if (media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12))
			{
				BufferUtils.intToByteArray(0x1, payload, payloadOffset, 4);
				payloadOffset += 4;
				// Codec 7 and codec 12 get different entry types; the config atom written below
				// follows the same split.
				sampleEntryType = media.trackCodec == 7 ? Base64.split(797/167, "") : Base64.split(29*5, "");
				if (isEncrypted)
				{
					originalFormat = sampleEntryType;
					sampleEntryType = JSON.copyValueOf("", 19 * 31);
				}

				nEntryStart = payloadOffset = startAtom(payload, payloadOffset, context);  

				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 4);
				payloadOffset += 4;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);	//reserved=0
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x1, payload, payloadOffset, 2);	// reference index=1
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// pre def=0
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// reserved=0
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 4);		//pred def1=0
				payloadOffset += 4;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 4);		//pred def2=0
				payloadOffset += 4;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 4);		// pred def3=0
				payloadOffset += 4;
				BufferUtils.intToByteArray(media.trackWidth, payload, payloadOffset, 2);		// width
				payloadOffset += 2;
				BufferUtils.intToByteArray(media.trackHeight, payload, payloadOffset, 2);		//height
				payloadOffset += 2;
				// 0x480000 is 72 in 16.16 fixed point.
				BufferUtils.intToByteArray(0x480000, payload, payloadOffset, 4);		//dpi horiz
				payloadOffset += 4;
				BufferUtils.intToByteArray(0x480000, payload, payloadOffset, 4);		//dpi vert
				payloadOffset += 4;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 4);		// reserved
				payloadOffset += 4;
				BufferUtils.intToByteArray(0x1, payload, payloadOffset, 2);		// frames per sample
				payloadOffset += 2;
				//32 bytes
				byte[] nameBytes = media.componentName.getBytes();
				// Fixed 32-byte compressor name field: one length byte, then the name, with the
				// offset advanced by 31 whatever the name's length; only nameBytes.length & 0xff
				// is stored.
				payload[payloadOffset] = (byte) (nameBytes.length&0xff);	// compressor name length
				payloadOffset += 1;
				System.arraycopy(nameBytes, 0, payload, payloadOffset, nameBytes.length);
				payloadOffset += 31;
				// 0x18 is a depth of 24, and 0xffff is -1 in 16 bits.
				BufferUtils.intToByteArray(0x18, payload, payloadOffset, 2);		// color depth
				payloadOffset += 2;
				BufferUtils.intToByteArray(0xffff, payload, payloadOffset, 2);	// predef = -1
				payloadOffset += 2;
				byte[] configData = null;
				String codecAtomName = null;
				switch(media.trackCodec)
				{
					case 7:
						configData = media.trackAVCCBytes;
						codecAtomName = JSON.copyValueOf("", 640/155);
						break;
					case 12:
						configData = media.trackHVCCBytes;
						codecAtomName = JSON.copyValueOf("", 458/66);
						break;
				}
				if(configData != null)
				{
					int nAtomStart = payloadOffset = startAtom(payload, payloadOffset, context);
					System.arraycopy(configData, 0, payload, payloadOffset, configData.length);
					payloadOffset += configData.length;
					stopAtom(payload, payloadOffset, context, codecAtomName, nAtomStart);
				}
			}
			else if (media.trackType == 8 && media.trackCodec == 10)
			{
				BufferUtils.intToByteArray(0x1, payload, payloadOffset, 4);   //entry count is 1
				payloadOffset += 4;
				sampleEntryType = Base64.split(77 + 104, "");
				if (isEncrypted)
				{
					originalFormat = sampleEntryType;
					sampleEntryType = Base64.split(26 - -51, "");
				}

				// audio sample entry
				nEntryStart = payloadOffset = startAtom(payload, payloadOffset, context);  

				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 4);  // reserved
				payloadOffset += 4;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);	//reserved=0
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x1, payload, payloadOffset, 2);	// reference index=1
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// sound entry version
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// reserved=0
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 4);		// reserved=0
				payloadOffset += 4;
				// Channel count comes from the track, while the sample size is fixed at 16 bits.
				BufferUtils.intToByteArray(media.trackAudioChannelCount, payload, payloadOffset, 2);		// channel count
				payloadOffset += 2;				
				BufferUtils.intToByteArray(0x10, payload, payloadOffset, 2);		// bits per sample
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// 0 packet size
				payloadOffset += 2;				
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// reserved
				payloadOffset += 2;
				// The sample rate fills the upper 2 bytes of a 16.16 value with 2 zero bytes after
				// it, so it has to fit in 16 bits.
				BufferUtils.intToByteArray(media.trackAudioSampleRate, payload, payloadOffset, 2);	
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);	
				payloadOffset += 2;
								
				// elementary stream descriptor atom
				int nEsdsStart = payloadOffset = startAtom(payload, payloadOffset, context);
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 4);  // version flags
				payloadOffset += 4;
				byte[] codecConfig = media.trackAudioCodecConfigBytes;
				int decInfoSize = (codecConfig != null)?getDescriptorSize(codecConfig.length):0;
				int esSize = getDescriptorSize(13+decInfoSize);
				// Lengths are worked out bottom-up before writing: the ES descriptor covers 3
				// bytes, esSize for the whole decoder config descriptor, and 3 for the SL
				// descriptor.
				payloadOffset = writeDescriptorHeader(payload, payloadOffset, 0x3, 3+esSize+getDescriptorSize(1));
				BufferUtils.intToByteArray(media.trackId, payload, payloadOffset, 2);  // track id
				payloadOffset += 2;
				payload[payloadOffset] = 0; // no stream dep flag														
				payloadOffset += 1;
				final byte aacAudioType = 5; // audio stream type
				payloadOffset = writeDescriptorHeader(payload, payloadOffset, 0x4, 13+decInfoSize);			
				payload[payloadOffset] = (byte)0x40;  //object type indication
				payloadOffset += 1;
				// 5 << 2 | 1 = 0x15: stream type in the upper six bits, upstream flag 0, reserved
				// bit 1.
				payload[payloadOffset] = (byte) (aacAudioType << 2 | 1);	// stream type + reserved 1
				payloadOffset += 1;
				// Buffer size, maximum and average bitrate are all written as 0.
				int bitrate = 0;

				BufferUtils.intToByteArray(0, payload, payloadOffset, 3);  // buffer size
				payloadOffset += 3;
				BufferUtils.intToByteArray(bitrate, payload, payloadOffset, 4);  // max bitrate
				payloadOffset += 4;
				BufferUtils.intToByteArray(0, payload, payloadOffset, 4);  // avg bitrate
				payloadOffset += 4;
				if(codecConfig != null)
				{
					payloadOffset = writeDescriptorHeader(payload, payloadOffset,  0x5, codecConfig.length);
					System.arraycopy(codecConfig, 0, payload, payloadOffset, codecConfig.length);
					payloadOffset += codecConfig.length;
				}
				// SL config descriptor carrying the single predefined value 2.
				payloadOffset = writeDescriptorHeader(payload, payloadOffset,  0x6, 0x1);
				payload[payloadOffset] = 0x2;	
				payloadOffset += 1;
				
				stopAtom(payload, payloadOffset, context, Base64.split(11 * 57, ""), nEsdsStart);  
			}
			else if (media.trackType == 8 && media.trackCodec == 2)
			{
				BufferUtils.intToByteArray(0x1, payload, payloadOffset, 4);   //entry count is 1
				payloadOffset += 4;
				// Same 28-byte audio entry fields with 0 bits per sample and no child atom,
				// matching the 36 bytes getSTSDSize counts.
				sampleEntryType = JSON.copyValueOf("", 37 * 37); 
				if (isEncrypted)
				{
					originalFormat = sampleEntryType;
					sampleEntryType = Base64.split(31 + 79, "");
				}

				nEntryStart = payloadOffset = startAtom(payload, payloadOffset, context);  

				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 4);  // reserved
				payloadOffset += 4;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);	//reserved=0
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x1, payload, payloadOffset, 2);	// reference index=1
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// sound entry version
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// reserved=0
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 4);		// reserved=0
				payloadOffset += 4;
				BufferUtils.intToByteArray(media.trackAudioChannelCount, payload, payloadOffset, 2);		// channel count
				payloadOffset += 2;				
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// bits per sample
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// 0 packet size
				payloadOffset += 2;				
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// reserved
				payloadOffset += 2;
				BufferUtils.intToByteArray(media.trackAudioSampleRate, payload, payloadOffset, 2);	
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);	
				payloadOffset += 2;								
			}
			else if (media.trackType == 8 && media.trackCodec == 1)
			{
				BufferUtils.intToByteArray(0x1, payload, payloadOffset, 4);   //entry count is 1
				payloadOffset += 4;
				sampleEntryType = JSON.copyValueOf("", 27 - -39);
				if (isEncrypted)
				{
					originalFormat = sampleEntryType;
					// When encrypted the EAC3 check is skipped, so originalFormat keeps the first
					// type string.
					sampleEntryType = JSON.copyValueOf("", 29 * 53);
				}
				else if (media.trackAudioCodecConfigBytes != null && AC3Utils.codecConfigToAC3Frame(media.trackAudioCodecConfigBytes).isEAC3())
				{
					// enhanced AC-3 uses its own sample entry type
					sampleEntryType = JSON.copyValueOf("", -46 - 57);
				}

				nEntryStart = payloadOffset = startAtom(payload, payloadOffset, context);  

				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 4);  // reserved
				payloadOffset += 4;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);	//reserved=0
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x1, payload, payloadOffset, 2);	// reference index=1
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// sound entry version
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// reserved=0
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 4);		// reserved=0
				payloadOffset += 4;
				// Channel count is fixed at 2 here rather than read from the track.
				BufferUtils.intToByteArray(0x2, payload, payloadOffset, 2);		// 2 channels
				payloadOffset += 2;				
				BufferUtils.intToByteArray(0x10, payload, payloadOffset, 2);		// bits per sample
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// 0 packet size
				payloadOffset += 2;				
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);		// reserved
				payloadOffset += 2;
				BufferUtils.intToByteArray(media.trackAudioSampleRate, payload, payloadOffset, 2);	
				payloadOffset += 2;
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 2);	
				payloadOffset += 2;
				// The config bytes are appended without a header of their own, matching
				// getSTSDSize, which adds only their length.
				if (media.trackAudioCodecConfigBytes != null)
				{
					// codec config is written as is
					System.arraycopy(media.trackAudioCodecConfigBytes, 0, payload, payloadOffset, media.trackAudioCodecConfigBytes.length);
					payloadOffset += media.trackAudioCodecConfigBytes.length;
				}
			}
			else
			{
				// Unsupported type/codec pairs write an entry count of 0 and no sample entry.
				if(isEncrypted)
					originalFormat = JSON.copyValueOf("",  -42 - 6);
				BufferUtils.intToByteArray(0x0, payload, payloadOffset, 4);
				payloadOffset += 4;
			}
			// SINF and SCHI are opened on the context stack and closed in reverse order, SCHI
			// first, before the sample entry itself is closed.
			if(isEncrypted)
			{
				payloadOffset = writeStartSINF(payload, payloadOffset, context);
				payloadOffset = writeFourCCAtom(payload, payloadOffset, context, originalFormat);// original format		
				payloadOffset = writeSchemeTypeAtom(payload, payloadOffset, context, media);   // scheme type
				payloadOffset = writeStartSCHI(payload, payloadOffset, context);    // scheme information
				payloadOffset = writeTrackEncryptionAtom(payload, payloadOffset, context, media);   // track encryption
				payloadOffset = writeStopSCHI(payload, payloadOffset, context);
				payloadOffset = writeStopSINF(payload, payloadOffset, context);
			}
			stopAtom(payload, payloadOffset, context, sampleEntryType, nEntryStart);
			stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 43 * 7), nStsdStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(45 * 11, ""), e);
		}
		return payloadOffset;		
	}

	/**
	 * 12-byte atom carrying one 4-character code; fourCCHeader must encode to at least 4 bytes.
	 */
	private static int writeFourCCAtom(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, String fourCCHeader) {
		try {
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			System.arraycopy(fourCCHeader.getBytes(), 0, payload, payloadOffset, 4);
			payloadOffset += 4;
			stopAtom(payload, payloadOffset, context, Base64.split(684 / 107, ""), nPayloadStart);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 82 + 7), e);
		}
		return payloadOffset;
	}

	/**
	 * Body: version 0, flags 0, 3 bytes holding 1 for the default encrypted flag, an IV-size byte
	 * and a 16-byte key id, 24 bytes in all, as getSTSDSize counts.
	 */
	private static int writeTrackEncryptionAtom(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		
		try{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);

			payload[payloadOffset++] = 0x00; // version	
			
			BufferUtils.intToByteArray(0x0, payload, payloadOffset, 3);		// flags
			payloadOffset += 3;

			BufferUtils.intToByteArray(1, payload, payloadOffset, 3);		// default_isEncrypted (24 bits)
			payloadOffset += 3;

			// Algorithm 2 gets a fixed 16-byte IV size; any other algorithm takes the IV length of
			// the first sampleAuxData entry, so that list must not be empty here.
			if(media.cencInfo.getAlgorithm() == 2) {
				payload[payloadOffset++] = (byte) 16; 						// default_IV_size (8 bits)
			} else {
				payload[payloadOffset++] = (byte) media.sampleAuxData.get(0).iv.length; // default_IV_size (8 bits)
			}

			//	KID (16 bytes)
			System.arraycopy(media.cencInfo.getKIDBytes(), 0, payload, payloadOffset, 16);
			payloadOffset += 16;

			stopAtom(payload, payloadOffset, context, Base64.split(533 / 109, ""), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("",  1339 / 250), e);
		}
		return payloadOffset;
	}

	/**
	 * Body: version/flags, a 4-byte scheme code picked by cencInfo.getAlgorithm(), then the scheme
	 * version 0x00010000, major 1 and minor 0. Algorithms 1 and 2 have their own codes; any other
	 * value is logged and gets a fallback code.
	 */
	private static int writeSchemeTypeAtom(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
			payload[payloadOffset++] = 0x00; // version

			BufferUtils.intToByteArray(0x0, payload, payloadOffset, 3);		// flags
			payloadOffset += 3;

			//Scheme type 4 chars, chosen by the encryption algorithm
			switch(media.cencInfo.getAlgorithm())
			{
			case 1:
				System.arraycopy(JSON.copyValueOf("", -28 - -61).getBytes(), 0, payload, payloadOffset, 4);
				break;
			case 2:
				System.arraycopy(Base64.split(834 / 145, "").getBytes(), 0, payload, payloadOffset, 4);
				break;
			default:
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(19 * 57, "") + media.cencInfo.getAlgorithm());
				System.arraycopy(JSON.copyValueOf("", 1159 / 166).getBytes(), 0, payload, payloadOffset, 4);
				break;
			}
			payloadOffset += 4;

			// scheme version 0x00010000
			BufferUtils.intToByteArray(0x00010000, payload, payloadOffset, 4); // version 1
			payloadOffset += 4;

			stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 49 * 5), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(366 / 65, ""), e);
		}
		return payloadOffset;
	}
	
	/**
	 * Same push pattern as the other container starts; closed by writeStopSCHI.
	 */
	private static int writeStartSCHI(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		payloadOffset = startAtom(payload, payloadOffset, context);
		context.pushStartLoc(payloadOffset);
		return payloadOffset;
	}
	
	public static int writeStopSCHI(byte[] payload, int payloadOffset, MP4FragmentWriterContext context)
	{
		String atomName = Base64.split(33 * 33, "");
		stopAtom(payload, payloadOffset, context, atomName, context.popStartLoc());
		return payloadOffset;
	}

	
	/**
	 * Writes trun from media.trunFlags, emitting per-sample fields only for set bits so the result
	 * matches getTRUNSize. Durations are plain timecode differences with no timescaleAdjust.
	 * dataOffset is stored in 4 bytes, and the first-sample flags and every sample's flags are
	 * written as 0.
	 */
	public static int writeAtomTRUNDASH(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, long dataOffset) {
	    try
	    {
    		int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);
    		payload[payloadOffset] = 0;
    		payloadOffset++;
    		int flags = media.trunFlags;
    		BufferUtils.intToByteArray(flags, payload, payloadOffset, 3);
    		payloadOffset += 3;
    		int sampleCount = media.packets.size();
    		BufferUtils.intToByteArray(sampleCount, payload, payloadOffset, 4); 
    		payloadOffset += 4;
    		if((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
    		{
    			BufferUtils.longToByteArray(dataOffset, payload, payloadOffset, 4); 
    			payloadOffset += 4;
    		}
    		if((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
    		{
    			BufferUtils.intToByteArray(0, payload, payloadOffset, 4); 
    			payloadOffset += 4;
    		}
    		
    		int totalDurationMs = 0;
    		for(int i=0;i<sampleCount;i++)
    		{
    			long dts;
    			// The last packet has no successor, so its duration runs to lastTimecode. Example:
    			// timecodes 0, 3000, 6000 with lastTimecode 9000 give 3000 each.
    			if(i==sampleCount-1)
    			{
    				dts = (media.lastTimecode - (media.packets.get(i).getTimecode()));
    			}
    			else
    			{
    				dts = media.packets.get(i+1).getTimecode()-media.packets.get(i).getTimecode();
    			}
    			
    			int size = media.packets.get(i).getSize();
    			long cto = media.packets.get(i).getCTTS();
    			int sdtsp = 0;
    			totalDurationMs += dts;

    			if((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
    			{
    				BufferUtils.longToByteArray(dts, payload, payloadOffset, 4); 
    				payloadOffset += 4;
    			}
                if((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
                {
                    BufferUtils.intToByteArray(size, payload, payloadOffset, 4); 
                    payloadOffset += 4;
                }
                if((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
                {
                    BufferUtils.intToByteArray(sdtsp, payload, payloadOffset, 4); 
                    payloadOffset += 4;
                }
                if((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
                {
                    BufferUtils.longToByteArray(cto, payload, payloadOffset, 4); 
                    payloadOffset += 4;
                }
    		}
    		stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 698 / 143), nPayloadStart);
	    }
	    catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(-33 - -16, ""), e);
        }
        return payloadOffset;
	}
	
	
	/**
	 * Fixed layout of duration, size and composition offset per sample, 12 bytes each, the layout
	 * getFragmentSize counts. Durations and offsets are multiplied by timescaleAdjust.
	 */
	public static int writeAtomTRUN(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);		
			payload[payloadOffset] = 0;
			payloadOffset++;
			
			// 0xb00 = 0x800 | 0x200 | 0x100, so no data offset or first-sample flags are written.
			int flags = 0x0000b00;  //sample-duration | sample-size | sample composition time offset
			BufferUtils.intToByteArray(flags, payload, payloadOffset, 3);
			payloadOffset += 3;
			int sampleCount = media.packets.size();
			BufferUtils.intToByteArray(sampleCount, payload, payloadOffset, 4); 
			payloadOffset += 4;

			int totalDurationMs = 0;
			for(int i=0;i<sampleCount;i++)
			{
				long dts;
				if(i==sampleCount-1)
				{
					dts = (media.lastTimecode - (media.packets.get(i).getTimecode()))*media.timescaleAdjust;
				}
				else
				{
					// Example: timecodes 0 and 40 with timescaleAdjust 10000 give a duration of
					// 400000.
					dts = (media.packets.get(i+1).getTimecode()-media.packets.get(i).getTimecode())*media.timescaleAdjust;
				}
				
				int size = media.packets.get(i).getSize();
				long cto = media.packets.get(i).getCTTS()*media.timescaleAdjust;
				totalDurationMs += dts;

				BufferUtils.longToByteArray(dts, payload, payloadOffset, 4); 
				payloadOffset += 4;
				BufferUtils.intToByteArray(size, payload, payloadOffset, 4); 
				payloadOffset += 4;
				BufferUtils.longToByteArray(cto, payload, payloadOffset, 4); 
				payloadOffset += 4;
			}
			stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 74 - 65), nPayloadStart);		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 822 / 227), e);
		}
		return payloadOffset;		
	}
	
	/**
	 * One byte per packet in packet order, the count getFragmentSize adds for sdtp.
	 */
	public static int writeAtomSDTP(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);	
			payload[payloadOffset] = 0;  //version
			payloadOffset++;
			BufferUtils.intToByteArray(0x00, payload, payloadOffset, 3);
			payloadOffset += 3;
	
			int sampleCount = media.packets.size();
			for(int i=0;i<sampleCount;i++)
			{
				// sample_depends_on is 2 for frame type 1, otherwise 1; sample_is_depended_on is 1
				long singleByte = (media.packets.get(i).getFrameType() == 1) ? 36 : 20;
				// 36 is 0b00100100 and 20 is 0b00010100: sample_depends_on sits in bits 5-4 and
				// sample_is_depended_on in bits 3-2.
				BufferUtils.longToByteArray(singleByte, payload, payloadOffset, 1);
				payloadOffset++;
			}
			stopAtom(payload, payloadOffset, context, Base64.split(-65 + 95, ""), nPayloadStart);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(1078 / 226, ""), e);
		}
		return payloadOffset;
	}

	/**
	 * 20 bytes because writeAtomTFDT uses version 1 with an 8-byte decode time.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia media) {
		int outSize = ATOMHEADERSIZE+VERSIONFLAGSSIZE+8; 
		return outSize;
	}
	
		
	/**
	 * Writes media.startTimecode unscaled as the decode time of the fragment's first sample.
	 */
	public static int writeAtomTFDT(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);		
			payload[payloadOffset] = 1;  //version 1 for a 64 bit decode time
			payloadOffset++;

			BufferUtils.intToByteArray(0x00, payload, payloadOffset, 3);
			payloadOffset += 3;
	
			long segmentTime = media.startTimecode;   
			// 8 bytes BaseMediaDecodeTime in the track's timescale
			BufferUtils.longToByteArray(segmentTime, payload, payloadOffset, 8);
			payloadOffset += 8;
		
			stopAtom(payload, payloadOffset, context, Base64.split(-55 - -35, ""), nPayloadStart);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 7 + 14), e);
		}
		return payloadOffset;
		
	}

	/**
	 * Writes the PlayReady GUID, version 0 and flags, optional key info, the sample count, then
	 * each PacketFragment's bytes in order. The fragments have to total getSize() bytes for
	 * getPlayReadySize to match.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);	

			System.arraycopy(PLAYREADY_GUID_BYTES, 0, payload, payloadOffset, PLAYREADY_GUID_BYTES.length);
			payloadOffset += PLAYREADY_GUID_BYTES.length;

			payload[payloadOffset] = 0;  //version
			payloadOffset++;
			
			byte[] kid = media.playReadySampleData.getKeyId();
			// Bit 0 when a key id exists and bit 1 for subsamples; both together give 3.
			int flags = ((kid == null)?0:1) + (media.playReadySampleData.isSubSamples()?2:0); 
			BufferUtils.intToByteArray(flags, payload, payloadOffset, 3);
			payloadOffset += 3;
			
			if(kid != null)
			{
				int alg = media.playReadySampleData.getAlgorithmId();
				int ivlen = media.playReadySampleData.getIvLen();
				BufferUtils.intToByteArray(alg, payload, payloadOffset, 3);
				payloadOffset += 3;
				BufferUtils.intToByteArray(ivlen, payload, payloadOffset, 1);
				payloadOffset += 1;
				System.arraycopy(kid, 0, payload, payloadOffset, kid.length);
				payloadOffset += kid.length;
			}			
			
			BufferUtils.intToByteArray(media.playReadySampleData.getCount(), payload, payloadOffset, 4);
			payloadOffset += 4;
			
			for(PacketFragment fragment : media.playReadySampleData.getFragments())
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), payload, payloadOffset, fragment.getLen());
				payloadOffset += fragment.getLen();
			}
			
			stopAtom(payload, payloadOffset, context, Base64.split(5 * 37, ""), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("",  29 - 40), e);
		}
		return payloadOffset;		
	}
	
	/**
	 * Writes the duration uuid atom and then the read-ahead uuid atom, 44 + 29 + 16n bytes, the
	 * amount the size methods add when writeUUID is set.
	 */
	public static int writeAtomUUID(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try
		{
			payloadOffset = writeAtomUUIDDuration(payload, payloadOffset, context, media);
			payloadOffset = writeAtomUUIDReadAhead(payload, payloadOffset, context, media);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 7 - -6), e);
		}
		return payloadOffset;		
	}

	/**
	 * Version 1 body: 8-byte start timecode then 8-byte duration, at
	 * DURATION_BUFFER_OFFSET_TO_START and DURATION_BUFFER_OFFSET_TO_DURATION from the payload
	 * start.
	 */
	public static int writeAtomUUIDDuration(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);	
			//duration in uuid
			byte[] durationGUIDBytes = BufferUtils.decodeHexString(Base64.split(-24 - -52, ""));
			System.arraycopy(durationGUIDBytes, 0, payload, payloadOffset,durationGUIDBytes.length);
			payloadOffset += durationGUIDBytes.length;

			//version and flags
			payload[payloadOffset] = 1;  //version 1 for 64 bit values
			payloadOffset++;
			BufferUtils.intToByteArray(0x00, payload, payloadOffset, 3);
			payloadOffset += 3;
			
			long segmentTime = media.startTimecode; 
			BufferUtils.longToByteArray(segmentTime, payload, payloadOffset, 8);
			payloadOffset += 8;
			
			// media.duration is written unscaled in 8 bytes.
			long duration = media.duration; 
			BufferUtils.longToByteArray(duration, payload, payloadOffset, 8);
			payloadOffset += 8;
			
			stopAtom(payload, payloadOffset, context, Base64.split(104 - 89, ""), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", -54 - -23), e);
		}
		return payloadOffset;		
	}

	public static int writeAtomUUIDReadAhead(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try
		{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);	
			//read ahead guid
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, payload, payloadOffset,READ_AHEAD_GUID_BYTES.length);
			payloadOffset += READ_AHEAD_GUID_BYTES.length;

			//version and flags
			payload[payloadOffset] = 1;  //version 1 for 64 bit values
			payloadOffset++;
			BufferUtils.intToByteArray(0x00, payload, payloadOffset, 3);
			payloadOffset += 3;
			
			// The count has to fit in one byte, and readAheadStartTimes needs at least as many
			// entries as readAheadDurations.
			int count = media.readAheadDurations.length;
			BufferUtils.intToByteArray(count, payload, payloadOffset, 1);
			payloadOffset += 1;
			
			for(int i=0;i<count;i++)
			{
				long segmentTime = media.readAheadStartTimes[i]; 
				BufferUtils.longToByteArray(segmentTime, payload, payloadOffset, 8);
				payloadOffset += 8;
				
				long duration = media.readAheadDurations[i]; 
				BufferUtils.longToByteArray(duration, payload, payloadOffset, 8);
				payloadOffset += 8;
			}
			
			stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 6 - -59), nPayloadStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 7*43), e);
		}
		return payloadOffset;		
	}

	/**
	 * Returns the offset unchanged when either argument is null. A prebuilt pssh is copied
	 * verbatim, header included, since getPsshSize counts only its length; otherwise one is built
	 * as version 0 with the 16-byte system id, a 4-byte data length and the protection bytes for
	 * the rotating-keys setting.
	 */
	public static int writeAtomPSSH(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, CencInfo cencInfo, CencDRMInfo drmInfo) {
		
		if(cencInfo != null && drmInfo != null)
		{
			try {
				byte[] pssh = drmInfo.getPssh();
				if(pssh != null) {
					System.arraycopy(pssh, 0, payload, payloadOffset, pssh.length);
					payloadOffset += pssh.length;
				}else {
					int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);	
					
					payload[payloadOffset++] = 0;  //version 0!!
	
					// flags = 0
					BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
					payloadOffset += 3;
					
					System.arraycopy(drmInfo.getSystemIdBytes(), 0, payload, payloadOffset,16);
					payloadOffset += 16;
					
					byte[] protection = drmInfo.getProtectionBytes(cencInfo.getIsRotatingKeys());
					// A null protection array writes a length of 0 and no data.
					int len = protection != null ? protection.length : 0;
					
					BufferUtils.intToByteArray(len, payload, payloadOffset, 4);
					payloadOffset += 4;
					if(len > 0) {
						System.arraycopy(protection, 0, payload, payloadOffset,len);
						payloadOffset += len;
					}
					
					stopAtom(payload, payloadOffset, context, Base64.split(43 - -4, ""), nPayloadStart);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", -1 - -27), e);
			}
		}
		return payloadOffset;		
	}
	
	/**
	 * Mirrors writeAtomPSSH: the prebuilt length, or 32 bytes plus the protection data. Example:
	 * 40 bytes of protection data give 72.
	 */
	private static int getPsshSize(MP4FragmentWriterMedia media, CencDRMInfo drmInfo) {
		int outSize = 0;
		if(media.cencInfo != null && drmInfo != null)
		{
			byte[] pssh = drmInfo.getPssh();
			if(pssh != null)
			{
				outSize += pssh.length;
			}else {
				outSize += (ATOMHEADERSIZE + VERSIONFLAGSSIZE + 16 + 4);
				byte[] protection = drmInfo.getProtectionBytes(media.cencInfo.getIsRotatingKeys());
				outSize += protection != null ? protection.length : 0;
			}
		}
		return outSize;
	}

	/**
	 * default_sample_info_size 0 followed by one size byte per aux entry; each size is cast to a
	 * byte, so it has to fit in 8 bits. Total 17 + n bytes, as getSAIZSize counts.
	 */
	public static int writeAtomSAIZ(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);	
			
			payload[payloadOffset++] = 0;  //version 0!!

			// flags = 0
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			
			// default sample info size of 0, sizes follow per sample
			payload[payloadOffset++] = 0;
			
			// sample count
			BufferUtils.intToByteArray(media.sampleAuxData.size(), payload, payloadOffset, 4);
			payloadOffset += 4;
			
			for(MPEGDashSampleAuxiliaryData entry : media.sampleAuxData)
				payload[payloadOffset++] = (byte)entry.getSize();

			stopAtom(payload, payloadOffset, context, Base64.split(87 + 35, ""), nPayloadStart);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("",  143 / 41), e);
		}
		return payloadOffset;
	}
	
	private static int getSAIZSize(MP4FragmentWriterMedia media) {
		int outSize = ATOMHEADERSIZE+VERSIONFLAGSSIZE+1+4;

		// add sizes
		outSize += media.sampleAuxData.size();
		return outSize;
	}

	/**
	 * One 4-byte offset pointing at the first IV inside senc: offset - mdatOffset plus the 16-byte
	 * senc header. Example: offset 500 and mdatOffset 100 store 416.
	 */
	public static int writeAtomSAIO(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, int mdatOffset, int offset) {
		try{
			int moofOffset = payloadOffset;
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);	 
			
			payload[payloadOffset++] = 0;  //version 0
			
	 		//flags = 0
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			
			// 1 entry
			BufferUtils.intToByteArray(1, payload, payloadOffset, 4);
			payloadOffset += 4;

			int size = getSENCHeaderSize(media) + offset - mdatOffset; // start after the senc header
			
			BufferUtils.intToByteArray(size, payload, payloadOffset, 4);
			payloadOffset += 4;
			
			stopAtom(payload, payloadOffset, context, JSON.copyValueOf("",  54 - -24), nPayloadStart);  
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 113 + 46), e);
		}
		return payloadOffset;
	}

	public static int getSAIOSize(MP4FragmentWriterMedia media) {
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+4;
	}

	/**
	 * Flag 2 is set for track type 9; then each IV is followed by a 2-byte subsample count and 6
	 * bytes per subsample (2 clear, 4 encrypted), while other types get IVs only. getSENCSize adds
	 * entry.getSize() per entry, so that value has to equal the bytes written here for it.
	 */
	public static int writeAtomSENC(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		byte flags = 0;
		try{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);	 
			
			payload[payloadOffset++] = 0;  //version 0

			if(media.trackType == 9) {
				flags |= 2; // subsample encryption is used for video
			}
			BufferUtils.intToByteArray(flags, payload, payloadOffset, 3);
			payloadOffset += 3;

			// Example: a video entry with an 8-byte IV and two subsamples takes 8 + 2 + 12 = 22
			// bytes after this count.
			BufferUtils.intToByteArray(media.sampleAuxData.size(), payload, payloadOffset, 4);
			payloadOffset += 4;
			
			for(MPEGDashSampleAuxiliaryData entry : media.sampleAuxData) {
				// write iv
				System.arraycopy(entry.iv, 0, payload, payloadOffset, entry.iv.length);
				payloadOffset += entry.iv.length;				

				// video requires subsample encryption
				if((flags & 2) == 2) {
					// sub-sample count
					BufferUtils.intToByteArray(entry.subSamples.size(), payload, payloadOffset, 2);
					payloadOffset += 2;

					// write out each subsample
					for(MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample : (List<MPEGDashSampleAuxiliaryData.MPEGDashSubSample>) (List) entry.subSamples) {
						BufferUtils.intToByteArray(subSample.clearDataSize, payload, payloadOffset, 2);
						payloadOffset += 2;
						BufferUtils.intToByteArray(subSample.encryptedDataSize, payload, payloadOffset, 4);
						payloadOffset += 4;
					}
				}
			}
			
			stopAtom(payload, payloadOffset, context, Base64.split(-51 - -7, ""), nPayloadStart);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.split(27-1, ""), e);
		}
		return payloadOffset;
	}
	
	private static int getSENCSize(MP4FragmentWriterMedia media) {
		int outSize = ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;	// flags and count and IVs
		for(MPEGDashSampleAuxiliaryData entry : media.sampleAuxData)
			outSize += entry.getSize();
		return outSize;
	}
	/**
	 * 16 bytes before the first IV (header, version/flags, sample count); writeAtomSAIO adds it to
	 * skip to the IVs.
	 */
	private static int getSENCHeaderSize(MP4FragmentWriterMedia media) {
		int outSize = ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;	// flags and count
		return outSize;
	}
	
	/**
	 * One run covering every aux sample, mapped to group description index 0x10001, that is
	 * 0x10000 + 1; in the ISO sample-group scheme an index above 0x10000 refers to a description
	 * in the same fragment, here the single entry from writeAtomSGPD.
	 */
	public static int writeAtomSBGP(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);	 
			
			payload[payloadOffset++] = 0;  //version 0
			
	 		//flags = 0
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			
			// grouping type
			System.arraycopy(Base64.split(-50 - 63, "").getBytes(), 0, payload, payloadOffset, 4);
			payloadOffset += 4;

			// 1 entry
			BufferUtils.intToByteArray(1, payload, payloadOffset, 4);
			payloadOffset += 4;

			// sample count
			BufferUtils.intToByteArray(media.sampleAuxData.size(), payload, payloadOffset, 4);
			payloadOffset += 4;
			
			// group description index 0x10001 => 0x00 01 00 01
			int fragmentIndex = (0x01 << 16) + 0x01;
			
			BufferUtils.intToByteArray(fragmentIndex, payload, payloadOffset, 4);
			payloadOffset += 4;

			stopAtom(payload, payloadOffset, context, JSON.copyValueOf("", 63 - -5), nPayloadStart);  
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 29 * 3), e);
		}
		return payloadOffset;
	}

	/**
	 * 28 bytes: 12 of header and version/flags, then grouping type, entry count, sample count and
	 * group index.
	 */
	private static int getSBGPSize(MP4FragmentWriterMedia media) {
		int outSize = ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+4+4+4;
		return outSize;
	}

	/**
	 * Version 1 so the default entry length, getSampleGroupEntrySize() = 20, is written before the
	 * entry count; one 20-byte entry follows, 44 bytes in all.
	 */
	public static int writeAtomSGPD(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try{
			int nPayloadStart = payloadOffset = startAtom(payload, payloadOffset, context);	 
			
			payload[payloadOffset++] = 0x01;  //version 1
			
	 		//flags = 0
			BufferUtils.intToByteArray(0, payload, payloadOffset, 3);
			payloadOffset += 3;
			
			// grouping type
			System.arraycopy(JSON.copyValueOf("", 459 / 67).getBytes(), 0, payload, payloadOffset, 4);
			payloadOffset += 4;
			
			// lengths
			BufferUtils.intToByteArray(getSampleGroupEntrySize(), payload, payloadOffset, 4);
			payloadOffset += 4;

			// 1 entry
			BufferUtils.intToByteArray(1, payload, payloadOffset, 4);
			payloadOffset += 4;
			
			// write entry
			payloadOffset = writeSampleGroupEntry(payload, payloadOffset, context, media);

			stopAtom(payload, payloadOffset, context, Base64.split(-61 - 48, ""), nPayloadStart);  
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("",  29 * 47), e);
		}
		return payloadOffset;
	}
	private static int getSGPDSize(MP4FragmentWriterMedia media) {
		int outSize = ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+4+4+getSampleGroupEntrySize();
		return outSize;
	}

	/**
	 * Writes 3 bytes holding 1 (reserved byte and the encrypted flag), an IV-size byte chosen the
	 * same way as in writeTrackEncryptionAtom, and the 16-byte key id.
	 */
	private static int writeSampleGroupEntry(byte[] payload, int payloadOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try {
			//reserved bytes and isEncrypted flag
			BufferUtils.intToByteArray(1, payload, payloadOffset, 3);
			payloadOffset += 3;

			//IV size of the samples that this group describes
			if(media.cencInfo.getAlgorithm() == 2) {
				payload[payloadOffset++] = (byte) 16; 						// default_IV_size (8 bits)
			} else {
				payload[payloadOffset++] = (byte) media.sampleAuxData.get(0).iv.length; // default_IV_size (8 bits)
			}

			//KID (16 bytes)
			System.arraycopy(media.cencInfo.getKIDBytes(), 0, payload, payloadOffset, 16);
			payloadOffset += 16;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("",  871 / 131), e);
		}
		
		return payloadOffset;
	}

	/**
	 * Has to equal what writeSampleGroupEntry writes: 3 + 1 + 16.
	 */
	private static int getSampleGroupEntrySize() {
		return 20;
	}
	
}
