/*
 * Converts FLV-tagged media packets from a live stream into Apple HTTP streaming payloads: MPEG
 * transport stream chunks for video, audio and ID3 timed metadata, or bare MP3, AC3 and
 * ADTS-framed AAC byte arrays. Codec configuration packets are fed in through the two ingest
 * methods (or inline in the audio lists), which store the AAC config and the H.264/H.265 parameter
 * sets in instance state that later frame conversions read. Each TS conversion fills the matching
 * per-PID context with PID, stream id and timestamps, then hands the collected fragments to
 * CupertinoTransportStreamUtils.tsWrap; those contexts carry continuity state across calls until
 * resetCounters. Every conversion and ingest method catches and logs its own exceptions, returning
 * null or whatever it had built.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamPIDContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameResult;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamWaitingAudio;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CupertinoPacketizerLive
{
	/**
	 * Default elementary stream PIDs are 0x100, 0x101 and 0x102; the same values are written into
	 * the PMT by getTSHeader and into each PES by the TS wrappers, so changing one through a
	 * setter must happen before the header is built.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	/**
	 * Counter passed to fillPAT and fillPMT and bumped once per getTSHeader call, so successive
	 * headers carry increasing values until resetCounters sets it back to zero.
	 */
	private long tsPacketCounter = 0;
	private boolean forceH264BaselineProfile = false;
	/**
	 * A negative value means no override; zero or more replaces the profile object type in the
	 * stored AAC config before each ADTS header is written.
	 */
	private int forceAACProfile = -1;
	/**
	 * Latest AAC config decoded from a sequence header; shared by both AAC paths and the ingest
	 * method, and mutated in place for every frame.
	 */
	private AACFrame aacCodecConfig = null;
	private boolean enableDataEvents = true;
	private boolean alwaysSendZeroPacketLen = false;
	private ICupertinoEncryptor encryptor = null;
	/**
	 * Holds the H.264/H.265 parameter sets set by videoCodecConfigIngest plus per-frame settings;
	 * prepareVideoFrame reads it for every video frame.
	 */
	private CupertinoTransportStreamVideoFrameContext videoFrameContext = new CupertinoTransportStreamVideoFrameContext();
	/**
	 * Each PID keeps its own context so that continuity state survives between calls; the wrapper
	 * methods overwrite the remaining fields before every tsWrap.
	 */
	private CupertinoTransportStreamPIDContext videoPIDContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext audioPIDContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext dataPIDContext = new CupertinoTransportStreamPIDContext();
	
	
	/**
	 * Call when a new stream or segment sequence must restart numbering: clears the header counter
	 * and the continuity state of all three PIDs together.
	 */
	public void resetCounters()
	{
		tsPacketCounter = 0;
		this.videoPIDContext.resetContinuity();
		this.audioPIDContext.resetContinuity();
		this.dataPIDContext.resetContinuity();
	}

	public static byte[] getAudioID3TagHeader(long timecode, int id3TagLen, MediaCodecInfoAudio aacCodecConfig, boolean enableDataEvents)
	{
		return CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode, id3TagLen, aacCodecConfig, enableDataEvents);
	}
	
	/**
	 * Short form with no codec configs and isLast false.
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		return getTSHeader(videoCodec, null, audioCodec, null, false);
	}

	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo videoCodecConfig, int audioCodec, MediaCodecInfoAudio audioCodecConfig, boolean isLast)
	{
		byte tsHeaderBuffer[] = null;
		
		try	
		{
			// Room for exactly two 188-byte TS packets: the PAT at offset 0 and the PMT at offset
			// 188.
			tsHeaderBuffer = new byte[188*2];
			
			int index = 0;
			TransportStreamUtils.fillPAT(tsHeaderBuffer, index, tsPacketCounter);
			int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
			int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);
			
			index += 188;
			// When data events are off, -1 is passed in place of the data PID; enableDataEvents
			// must therefore match whether dataPacketsToTS output will be sent.
			TransportStreamUtils.fillPMT(tsHeaderBuffer, index, tsPacketCounter, false, videoPID, audioPID, (enableDataEvents?dataPID:-1), videoStreamType, audioStreamType,
					videoCodecConfig, audioCodecConfig, isLast);
			tsPacketCounter++;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.split(58 - 16, ""), ex);
		}
		
		return tsHeaderBuffer;
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		byte id3TagBuffer[] = null; 
		try
		{
			// Null or empty frame sets yield null rather than an empty tag.
			if (id3Frames != null && id3Frames.getSize() > 0)
			{
				id3TagBuffer = id3Frames.serialize(true, false, 0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.split(55 * 59, ""), e);
		}
		return id3TagBuffer;
	}
	
	/**
	 * Assumes every packet in the list is an audio packet with a one-byte FLV tag header; the
	 * codec is not checked here. An empty list gives a total of 0 and so returns null.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> packets)
	{
		byte mpgFrameBuffer[] = null;
		try
		{
			
			// concatenate raw frames, skipping the FLV audio tag byte
			int packetLen = 0;
			for(CupertinoPacketHolder packetHolder : packets)
			{				
				AMFPacket packet = packetHolder.getPacket();				
				// A 418-byte tag contributes 417 bytes of frame data.
				packetLen += (packet.getSize()-1);
			}

			if (packetLen>0)
			{
				mpgFrameBuffer = new byte[packetLen];
				int offset = 0;
				for(CupertinoPacketHolder packetHolder : packets)
				{	
					AMFPacket packet = packetHolder.getPacket();				
					packetLen = packet.getSize();
					// Copy starts at index 1 of the backing array, so packet data is taken to
					// begin at the FLV tag byte.
					System.arraycopy(packet.getData(), 1, mpgFrameBuffer, offset, packetLen-1);
					offset += (packetLen-1);
				}	
			}			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.split(17 * 33, ""), ex);
		}
		return mpgFrameBuffer;
	}

	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		byte id3TagBuffer[] = null; 
		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
			{
				id3TagBuffer = id3Frames.serialize(true, false, 0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.split(39*53, ""), e);
		}
		return id3TagBuffer;
	}

	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		byte id3TagBuffer[] = null; 
		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
			{
				id3TagBuffer = id3Frames.serialize(true, false, 0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.split(-19 - -3, ""), e);
		}
		return id3TagBuffer;
	}

	/**
	 * Same concatenation as audioPacketsToMP3: one FLV tag byte stripped per packet, no codec
	 * check, null when the list is empty.
	 */
	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> packets)
	{
		byte ac3FrameBuffer[] = null;
		try
		{
			
			// concatenate raw frames, skipping the FLV audio tag byte
			int packetLen = 0;
			for(CupertinoPacketHolder packetHolder : packets)
			{				
				packetLen += (packetHolder.getPacket().getSize()-1);
			}

			if (packetLen>0)
			{
				ac3FrameBuffer = new byte[packetLen];
				int offset = 0;
				for(CupertinoPacketHolder packetHolder : packets)
				{	
					AMFPacket packet = packetHolder.getPacket();				
					packetLen = packet.getSize();
					System.arraycopy(packet.getData(), 1, ac3FrameBuffer, offset, packetLen-1);
					offset += (packetLen-1);
				}	
			}			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.split(78 + 122, ""), ex);
		}
		return ac3FrameBuffer;
	}

	/**
	 * Produces a run of ADTS frames: sequence headers only refresh the stored config, and each raw
	 * frame gets a fresh 7-byte ADTS header in front of its payload. Frames that arrive before any
	 * config are dropped, and non-AAC packets in the list are ignored.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> packets)
	{
		byte aacFrameBuffer[] = null;
		try
		{
			
			// pack frames into aac
			CupertinoTransportStreamWaitingAudio waitingAudio = new CupertinoTransportStreamWaitingAudio();
			
			for(CupertinoPacketHolder packetHolder : packets)
			{
				AMFPacket packet = packetHolder.getPacket();
				long tc = packetHolder.getTimecode90(); 
				
 				int flvTagFirstByte = packet.getFirstByte();
 				int flvTagSecondByte = packet.getSecondByte();

				byte originalBuffer[] = packet.getData();
				int packetLen = packet.getSize();
	
				int audioCodecId = FLVUtils.getAudioCodec(flvTagFirstByte);
				
				// Codec id 10 is the AAC case; second byte 1 marks a raw frame, 0 a config record,
				// and any other value is skipped.
				if (audioCodecId == 10 && flvTagSecondByte != 1)
				{
					if (flvTagSecondByte == 0)
						aacCodecConfig = AACUtils.decodeAACCodecConfig(originalBuffer, 2);
				}
				else
				{				
					// Raw frames cannot get an ADTS header without a config, so they are skipped
					// until one has been seen here or through audioCodecConfigIngest.
					if (audioCodecId == 10 && aacCodecConfig == null)
						continue;
					
					if (audioCodecId == 10)
					{
						// ADTS frame length covers the 7-byte header plus the payload after the
						// two FLV header bytes, e.g. a 302-byte tag gives 300 payload bytes and a
						// length of 307.
						aacCodecConfig.setSize(packetLen-2+7);
						byte aacAdtsHeader[] = new byte[7];
						if (forceAACProfile >= 0)
							aacCodecConfig.setProfileObjectType(forceAACProfile);
						
						AACUtils.frameToDTSBuffer(aacCodecConfig, aacAdtsHeader, 0);
						
						byte[] analysedPacket = originalBuffer;
						int offset = 2;
						int length = packetLen - offset;
						
						// Handle AAC encryption
						if (encryptor != null)
						{
							// The encryptor may return a replacement buffer, used whole from
							// offset 0; a null result keeps the plaintext slice. The ADTS header
							// length is passed so the encryptor knows the frame will be prefixed.
							byte[] encryptedAACPacket = encryptor.encryptAudioFrame(audioCodecId, analysedPacket, offset, length, aacAdtsHeader.length);
							
							if (encryptedAACPacket != null)
							{
								analysedPacket = encryptedAACPacket;
								length = encryptedAACPacket.length;
								offset = 0;
							}
						}

						// Header fragment must precede its payload fragment, since the output is
						// built by copying fragments in list order.
						waitingAudio.fragments.add(new PacketFragment(aacAdtsHeader, 0, aacAdtsHeader.length));
						waitingAudio.size += aacAdtsHeader.length;

						waitingAudio.fragments.add(new PacketFragment(analysedPacket, offset, length));
						waitingAudio.size += length;
						
						waitingAudio.codec = audioCodecId;
						waitingAudio.count ++;
						// Keeps the first accepted frame's timecode and always updates the last
						// one.
						if (waitingAudio.timecode == -1) waitingAudio.timecode = tc;
						waitingAudio.lastTimecode = tc;						
					}
				}				
			}

			// Size stays 0 when no frame was accepted, in which case null is returned.
			if (waitingAudio.size>0)
			{
				aacFrameBuffer = new byte[waitingAudio.size];
				int offset = 0;
				Iterator<PacketFragment> fragments =  waitingAudio.fragments.iterator();
				while(fragments.hasNext())
				{
					PacketFragment packetFragment = fragments.next();
					System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), aacFrameBuffer, offset, packetFragment.getLen());
					offset += packetFragment.getLen();
				}				
			}			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.copyValueOf("", 117 - 111), ex);
		}
		return aacFrameBuffer;
	}
	
	/**
	 * Wraps one serialized ID3 tag into TS packets on the data PID, stamped with the caller's
	 * video timecode as PTS so the metadata lines up with the video.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long videoTimecode)
	{
		byte tsBucket[] = null;
		try
		{
			
			// wrap the serialized ID3 frames into ts
			if (id3Frames != null && id3Frames.getSize() > 0)
			{
				byte id3TagBuffer[] = id3Frames.serialize(true, false, 0); 
				if (id3TagBuffer != null)
				{
					List<PacketFragment> id3PacketFragments= new ArrayList<PacketFragment>();
					id3PacketFragments.add(new PacketFragment(id3TagBuffer, 0, id3TagBuffer.length));

					// No DTS or PCR is carried on this PID (-1 for both), and the data is always
					// flagged as a sync point.
					dataPIDContext.sendZeroLengthPES = false;
					dataPIDContext.pts = videoTimecode;
					dataPIDContext.dts = -1;
					dataPIDContext.pcr = -1;
					dataPIDContext.pid = dataPID;
					// -67 is 0xBD written as a signed byte.
					dataPIDContext.streamId = -67;
					dataPIDContext.signalSyncFrame = true;				

					
					tsBucket = CupertinoTransportStreamUtils.tsWrap(dataPIDContext, id3PacketFragments, id3TagBuffer.length);
				}			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.copyValueOf("", 44 + 107), e);
		}
		
		return tsBucket;
	}

	/**
	 * Collects AAC (with ADTS headers), or codec id 1 and 2 frames (with only the FLV tag byte
	 * removed), into one PES on the audio PID, timed by the first accepted frame. Config handling
	 * and dropping of AAC frames before a config match audioPacketsToAAC.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> packets)
	{
		byte tsBuckets[] = null;
		try
		{
			
			// pack frames into ts
			CupertinoTransportStreamWaitingAudio waitingAudio = new CupertinoTransportStreamWaitingAudio();
			
			for(CupertinoPacketHolder packetHolder : packets)
			{
				AMFPacket packet = packetHolder.getPacket();
				long tc = packetHolder.getTimecode90(); 
				
 				int flvTagFirstByte = packet.getFirstByte();
 				int flvTagSecondByte = packet.getSecondByte();

				byte originalBuffer[] = packet.getData();
				int packetLen = packet.getSize();
	
				int audioCodecId = FLVUtils.getAudioCodec(flvTagFirstByte);
				
				if (audioCodecId == 10 && flvTagSecondByte != 1)
				{
					if (flvTagSecondByte == 0)
						aacCodecConfig = AACUtils.decodeAACCodecConfig(originalBuffer, 2);
				}
				else
				{
					if (audioCodecId == 10 && aacCodecConfig == null)
						continue;
					
					if (audioCodecId == 10)
					{
						aacCodecConfig.setSize(packetLen-2+7);
						byte aacAdtsHeader[] = new byte[7];
						if (forceAACProfile >= 0)
							aacCodecConfig.setProfileObjectType(forceAACProfile);
						
						AACUtils.frameToDTSBuffer(aacCodecConfig, aacAdtsHeader, 0);						
						
						byte[] analysedPacket = originalBuffer;
						int offset = 2;
						int length = packetLen - offset;
						
						// Handle AAC encryption
						if (encryptor != null)
						{
							byte[] encryptedAACPacket = encryptor.encryptAudioFrame(audioCodecId, analysedPacket, offset, length, aacAdtsHeader.length);
							
							if (encryptedAACPacket != null)
							{
								analysedPacket = encryptedAACPacket;
								length = encryptedAACPacket.length;
								offset = 0;
							}
						}

						waitingAudio.fragments.add(new PacketFragment(aacAdtsHeader, 0, aacAdtsHeader.length));
						waitingAudio.size += aacAdtsHeader.length;

						waitingAudio.fragments.add(new PacketFragment(analysedPacket, offset, length));
						waitingAudio.size += length;
						
						waitingAudio.codec = audioCodecId;
						waitingAudio.count ++;
						if (waitingAudio.timecode == -1) waitingAudio.timecode = tc;
						waitingAudio.lastTimecode = tc;						
					}
					else if (audioCodecId == 2 || audioCodecId == 1)
					{
						int offset = 1;
						int length = packetLen - offset;
						
						byte[] analysedPacket = originalBuffer;
						
						// Handle encryption
						if (encryptor != null)
						{
							byte[] encryptedPacket = encryptor.encryptAudioFrame(audioCodecId, analysedPacket, offset, length, 0);
							
							if (encryptedPacket != null)
							{
								analysedPacket = encryptedPacket;
								length = encryptedPacket.length;
								offset = 0;
							}
						}
						
						
						waitingAudio.fragments.add(new PacketFragment(analysedPacket, offset, length));
						waitingAudio.size += length;
						
						waitingAudio.codec = audioCodecId;
						waitingAudio.count ++;
						if (waitingAudio.timecode == -1) waitingAudio.timecode = tc;
						waitingAudio.lastTimecode = tc;						
					}
				}				
			}

			if (waitingAudio.size>0)
			{
				// Audio never uses the zero-length PES option, carries no DTS or PCR, and is
				// always flagged as a sync point; -64 is 0xC0 as a signed byte.
				audioPIDContext.sendZeroLengthPES = false;
				audioPIDContext.pts = waitingAudio.timecode;
				audioPIDContext.dts = -1;
				audioPIDContext.pcr = -1;
				audioPIDContext.pid = audioPID;
				audioPIDContext.streamId = -64;
				audioPIDContext.signalSyncFrame = true;
        
				tsBuckets = CupertinoTransportStreamUtils.tsWrap(audioPIDContext, waitingAudio.fragments, waitingAudio.size);
			}			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.split(12 + 5, ""), ex);
		}
		return tsBuckets;
	}
	
	/**
	 * Converts a single video tag into TS packets, or returns null if the tag is under 5 bytes, is
	 * not codec 7 with second byte 1, or prepareVideoFrame yields no fragments. The parameter sets
	 * from videoCodecConfigIngest must already be in videoFrameContext.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
	{
		byte tsBucket[] = null;
		
		try
		{
			AMFPacket packet = packetHolder.getPacket();
			// Five bytes is the FLV video tag header this path reads: codec byte, packet type and
			// the composition time offset.
			if (packet.getSize() < 5)
				return null;
			
			int flvTagFirstByte = packet.getFirstByte();
			int flvTagSecondByte = packet.getSecondByte();
			int videoCodecId = FLVUtils.getVideoCodec(flvTagFirstByte);
			if (videoCodecId == 7 && flvTagSecondByte == 1)
			{
				byte originalBuffer[] = packet.getData();
				long tc = packetHolder.getTimecode90();
				boolean isVideoKeyframe = FLVUtils.isVideoKeyFrame(packet);
				int offset = FLVUtils.getVideoTimecodeOffset(originalBuffer);
				// TS timestamps count a 90 kHz clock, so a composition offset of 40 becomes 3600
				// ticks and PTS = DTS + 3600.
				offset *= 90;
				long dts = tc;
				long pts = dts + offset;
				
				// Copied into the shared context on every frame so setter changes take effect on
				// the next frame.
				videoFrameContext.forceH264BaselineProfile = forceH264BaselineProfile;
				videoFrameContext.encryptor = encryptor;
				CupertinoTransportStreamVideoFrameResult result = CupertinoTransportStreamUtils.prepareVideoFrame(videoFrameContext, packet);
				if (result != null && result.fragCount > 0)
				{
					// Only video honours alwaysSendZeroPacketLen; PCR rides on the video PID and
					// equals the DTS.
					videoPIDContext.sendZeroLengthPES = alwaysSendZeroPacketLen;	
					videoPIDContext.pts = pts;
					videoPIDContext.dts = dts;
					videoPIDContext.pcr = dts;
					videoPIDContext.pid = videoPID;
					// -32 is 0xE0 as a signed byte; the sync flag follows the FLV keyframe bit.
					videoPIDContext.streamId = -32;
					videoPIDContext.signalSyncFrame = isVideoKeyframe;
	      
					tsBucket = CupertinoTransportStreamUtils.tsWrap(videoPIDContext, result.pendingFragments, result.fragSize);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.copyValueOf("", 1388 / 237), ex);
		}
		
		return tsBucket;
	}
	
	/**
	 * Refreshes the stored AAC config from an AAC sequence header (second byte 0) without
	 * producing output; other packets are ignored.
	 */
	public void audioCodecConfigIngest(AMFPacket packet)
	{
		try
		{
			if (packet.getSize() < 2)
				return;
			
 			int flvTagFirstByte = packet.getFirstByte();
 			int flvTagSecondByte = packet.getSecondByte();
			int audioCodecId = FLVUtils.getAudioCodec(flvTagFirstByte);
			byte originalBuffer[] = packet.getData();
			int packetLen = packet.getSize();
			if (audioCodecId == 10 && flvTagSecondByte != 1)
			{
				if (flvTagSecondByte == 0)
					aacCodecConfig = AACUtils.decodeAACCodecConfig(originalBuffer, 2);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.split(-21 + 77, ""), ex);
		}
	}
	
	/**
	 * Stores parameter sets from a config record for codec 7 (H.264 AVCC) or 12 (H.265 HVCC);
	 * other codecs leave the context unchanged. The record starts after the 5-byte FLV video
	 * header, so its length is the tag size minus 5.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		try
		{
			int videoCodecId = -1;

			if (packet.getSize() < 2)
				return;
			
			int flvTagFirstByte = packet.getFirstByte();
			int flvTagSecondByte = packet.getSecondByte();
			videoCodecId = FLVUtils.getVideoCodec(flvTagFirstByte);

			byte originalBuffer[] = packet.getData();
			int packetLen = packet.getSize();
			
			if (FLVUtils.isVideoCodecConfig(flvTagFirstByte, flvTagSecondByte))
			{
				switch(videoCodecId)
				{
					case 7:
						videoFrameContext.h264CodecConfigPart = H264Utils.breakApartAVCC(originalBuffer, 5, packetLen-5);
						videoFrameContext.h26xCodecConfigInfo = H264Utils.decodeAVCC(originalBuffer, 5, packetLen-5);
						break;
					case 12:
						videoFrameContext.h265CodecConfigPart = H265Utils.breakApartHVCC(originalBuffer, 5, packetLen-5);
						videoFrameContext.h26xCodecConfigInfo = H265Utils.decodeHVCC(originalBuffer, 5, packetLen-5);
						break;
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.split(-58 - 14, ""), ex);
		}
	}

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public int getForceAACProfile()
	{
		return forceAACProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public ICupertinoEncryptor getEncryptor()
	{
		return encryptor;
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}

	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}
	
	public boolean getAlwaysSendZeroPacketLen()
	{
		return this.alwaysSendZeroPacketLen;
	}
}
