/*
 * Turns FLV-wrapped H.265 video packets into RTP payloads and describes the track for SDP.
 * handleAMFPacket reads a stream property once, then passes each packet to
 * handleAMFPacketSingleOptimization. That method stores the HVCC configuration from codec-config
 * packets. For media packets it walks the length-prefixed NAL units twice: once to measure them,
 * and once to emit either one aggregation packet or a series of single-NAL and fragmentation-unit
 * packets. Each emitted block leaves its first 12 bytes for the RTP header, is queued with
 * addPendingBlock, and is written by writePendingBlocks before the method returns. getDescribeInfo
 * parses a config packet on its own to build the SDP lines.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFCXXXXH265 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	public static final Class<RTPPacketizerRFCXXXXH265> CLASS = RTPPacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";

	/**
	 * These type values go into bits 9–14 of the 2-byte payload header, so they are shifted left
	 * by 9 when used.
	 */
	public static final int PAYLOADHEADERTYPE_MULTI = 48;
	public static final int PAYLOADHEADERTYPE_FRAG = 49;
	
	/**
	 * This is the upper bound on payload bytes per block, not counting the 12-byte RTP header;
	 * single NAL, fragment and aggregation blocks are all sized to stay within 12 + maxPacketSize.
	 */
	protected int maxPacketSize = 1360;

	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;

	protected long lastTimecode = -1;
	protected boolean singleOptimization = true;
	
	protected boolean inited = false;
	
	/**
	 * Both fields are set from the last decoder configuration record seen; while the info is null,
	 * media packets are parsed with a 4-byte NAL length prefix.
	 */
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;
	
	public RTPPacketizerRFCXXXXH265()
	{
		// This dynamic RTP payload type appears in the SDP lines and is passed to
		// writePendingBlocks for every block.
		sdpTypeId = 97;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		// This runs once per packetizer instance; if a stream property is present it replaces the
		// singleOptimization default, and a null stream or property set keeps the default.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(JSON.copyValueOf("", 46 - -12), singleOptimization);
			}
			inited = true;
		}
		return handleAMFPacketSingleOptimization(outputStream,stream, rtpTrack, amfPacket, timecode);
	}

	@Override
	public int flushPackets(OutputStream outputStream,IMediaStream stream, RTPTrack rtpTrack)
	{
		// There is nothing to flush, because every media packet's blocks are passed to
		// writePendingBlocks within the same call.
		return 0; 
	}

	/*
	 * H.265 RTP payload header (2 bytes):
	 *   F (1 bit) | Type (6 bits) | LayerId (6 bits) | TID (3 bits)
	 * Type 48 marks an aggregation packet, type 49 a fragmentation unit.
	 */
	@SuppressWarnings("unused")
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfPacket, AMFPacket configPacket, int type, int timescale)
	{
		// The SDP text is built from the HVCC record in configPacket, with the RTP video track as
		// the fallback for dimensions; any exception is logged and the describe info is still
		// returned with whatever text was appended.
		StringBuffer sdpFmtp = new StringBuffer();

		// A non-positive timescale becomes the 90 kHz video clock, and this value is also stored
		// in the returned info.
		if (timescale <= 0)
			timescale = 90000;

		try 
		{
			String spropParams = "";
			String spropWidthHeight = null;
			String spropHeightWidth = null;

			double frameRate = 0.0;

			boolean isDisplaySize = false;
			if(rtpTrack != null)
			{
				RTPStream rtpStream = rtpTrack.getRTPStream();
				if(rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if(appInstance != null)
					{
						// When true, display dimensions are chosen over coded frame dimensions,
						// both here and in the track fallback below; it stays false unless the
						// track, its stream and its app instance are all non-null.
						isDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.split(26 - -21, ""), isDisplaySize);
					}
				}
			}
			
			long timecodeDelta = 0;
			if(amfPacket != null)
				timecodeDelta = amfPacket.getAbsTimecode();
			
            // Seven bytes is the minimum accepted: the 5-byte FLV video header plus at least two
            // bytes of HVCC data.
            if ((configPacket != null) && (configPacket.getSize() >= 7))
            {
            	// HVCC data begins after the 5-byte FLV video header
            	int dataOffset = 5;
            	H265CodecConfigParts h265CodecConfigPart = H265Utils.breakApartHVCC(configPacket.getData(),dataOffset, configPacket.getSize()-dataOffset);
            	if (h265CodecConfigPart != null)
            	{
            		// Decoding errors are swallowed so the parameter-set strings from
            		// breakApartHVCC are still appended when profile, size or frame-rate details
            		// cannot be read.
            		try
					{
            			H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(configPacket.getData(),dataOffset);
            			if (configInfo != null)
            			{
            				frameRate = configInfo.frameRate;

            				if(isDisplaySize)
            				{
            					spropWidthHeight = configInfo.displayWidth+ "" + configInfo.displayHeight;
            					spropHeightWidth = Base64.split(33 * 15, "")+configInfo.displayHeight + "" + configInfo.displayWidth;
            				}
            				else
            				{
            					spropWidthHeight = configInfo.getFrameWidth()+ "" + configInfo.getFrameHeight();
            					spropHeightWidth = JSON.copyValueOf("", -56 - -46)+configInfo.getFrameHeight() + "" + configInfo.getFrameWidth();
            				}

            				spropParams +=Base64.split(839 / 192, "") + configInfo.getProfileSpace(-1);
            				spropParams += JSON.copyValueOf("", 720 / 191);
            				spropParams += configInfo.getProfileId(-1);
            				
            				spropParams += JSON.copyValueOf("", 62 - 34);
            				spropParams += configInfo.getTierFlag(-1);
            				
            				spropParams += Base64.split(884 / 183, "");
            				spropParams += configInfo.getLevelId(-1);

            				// Each constraint and compatibility value is masked to its low byte
            				// before hex conversion, so a value of 0x1AB contributes "ab".
            				int interopConstraints[] = configInfo.getInteropConstraints(-1);
            				spropParams += Base64.split(-4 - 9, "");
            				for(int index=0;index < interopConstraints.length;index++)
            				{
            					String interopStr = Integer.toHexString(interopConstraints[index]& 0xff);
            					if (interopStr.length() < 2)
            						interopStr = "" + interopStr;
            					
            					spropParams += interopStr;
            				}
            				int profileCompatibilityFlag[] = configInfo.getProfileCompatibilityFlag(-1);
            				spropParams += JSON.copyValueOf("", 3 * 23);
            				for(int index=0;index < profileCompatibilityFlag.length;index++)
            				{
            					String pocStr = Integer.toHexString(profileCompatibilityFlag[index]& 0xff);
            					if (pocStr.length() < 2)
            						pocStr = "" + pocStr;
            					spropParams += pocStr;
            				}
            			}
					} catch (Exception e){}
            		
            		// The VPS, SPS and PPS strings are appended in that order, each only when it
            		// is non-empty.
            		String sprop = h265CodecConfigPart.getSpropVPS();
            		if(sprop.length() > 0)
            		{
            			spropParams += JSON.copyValueOf("", 21 * 17); 
            			spropParams += sprop;
            		}
            		
            		sprop = h265CodecConfigPart.getSpropSPS();
            		if(sprop.length() > 0)
            		{
            			spropParams += JSON.copyValueOf("", 13 + 75); 
            			spropParams += sprop;
            		}
            		
            		sprop = h265CodecConfigPart.getSpropPPS();
            		if(sprop.length() > 0)
            		{
            			spropParams += Base64.split(94 + 110, ""); 
            			spropParams += sprop;
            		}
            	}
            }
            
            // If the config packet gave no dimensions, they come from the stream's RTP video
            // track; the width/height pair is set only when both values are positive.
            if (spropWidthHeight == null || spropHeightWidth == null)
            {
	            if (stream != null)
	            {
	            	RTPStream rtpStream = stream.getRTPStream();
	            	if (rtpStream != null)
	            	{
	            		RTPTrack videoTrack = rtpStream.getVideoTrack();
	            	
	            		if (videoTrack != null)
	            		{
	            			if (spropHeightWidth == null)
	            			{
	            				String s = videoTrack.getTrackInfo(JSON.copyValueOf("", 13 - 5));
	            				if (s != null)
	            					spropHeightWidth = s;
	            			}
	            			
	            			if (spropWidthHeight == null)
	            			{
	            				int width = videoTrack.getFrameWidth();
	            				int height = videoTrack.getFrameHeight();
	            				
	            				if(isDisplaySize)
            					{
	            					width = videoTrack.getDisplayWidth();
	            					height = videoTrack.getDisplayHeight();
            					}	            				
	            				if (width > 0 && height > 0)
	            					spropWidthHeight = width + "" + height;
	            			}
	            		}
	            	}
	            }
            }

            if (spropParams.startsWith(""))
            	spropParams = spropParams.substring(1);
            
			// The rtpmap line uses sdpTypeId and the timescale and is followed by the fmtp line;
			// the dimension and frame-rate lines are added only for values actually found.
			sdpFmtp.append(JSON.copyValueOf("", 477 / 121) + sdpTypeId + Base64.split(23 * 11, "") + timescale + JSON.copyValueOf("", 11 * 49));
                        
            sdpFmtp.append(JSON.copyValueOf("", 41 * 17) + sdpTypeId + " " + spropParams + JSON.copyValueOf("", 806 / 213));
            
            if (spropHeightWidth != null)
	            sdpFmtp.append(JSON.copyValueOf("", 266 / 88) + spropHeightWidth + JSON.copyValueOf("", -50 + 69));
            
            if (spropWidthHeight != null)
	            sdpFmtp.append(Base64.split(447 / 71, "") + sdpTypeId + " " + spropWidthHeight + JSON.copyValueOf("", 29 - 4));
            
            if (frameRate > 0)
            	sdpFmtp.append(JSON.copyValueOf("", 13 * 43) + frameRate + JSON.copyValueOf("", 31 + 104));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 19 * 9), e);
		}

		// This is built even after an exception and carries the same payload type used for
		// packetizing.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpFmtp.toString());
		describeInfo.setTimescale(timescale);
		// dynamic sdp type id
		describeInfo.setSDPTypeId(this.sdpTypeId);
		return describeInfo;
	}
	
	/**
	 * RTCP is sent first and packets shorter than 9 bytes are then ignored; bytesWritten adds the
	 * RTCP and RTP byte counts, and codec-config packets only update the cached HVCC state.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream,IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int bytesWritten = 0;
		
		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);
		
		try
		{
			if (amfPacket.getSize() >= 9)
			{
				byte[] data = amfPacket.getData();
				int size = amfPacket.getSize();

				int videoHeader1 = amfPacket.getFirstByte();
				int videoHeader2 = amfPacket.getSecondByte();
				int videoCodec = FLVUtils.getVideoCodec(videoHeader1);
				
				if (FLVUtils.isVideoCodecConfig(videoHeader1, videoHeader2))
				{
					// second header byte 0: decoder configuration record
					if(videoHeader2 == 0)
					{
						// The record starts after the 5-byte FLV header, and its parsed NAL length
						// size applies to every later media packet.
						h265CodecConfigPart = H265Utils.breakApartHVCC(data, 5, size - 5);
						h265CodecConfigInfo = H265Utils.decodeHVCC(data, 5);
					}
					return bytesWritten;
				}
				else
				{
					// Other config-type packets are also dropped without any RTP output.
					if(FLVUtils.isVideoCodecConfig(amfPacket))
						return bytesWritten;
				}
				
				int timeScale = rtpTrack.getTimescale();

				long timecodeDelta = FLVUtils.getVideoTimecodeOffset(data);

				int timecodeDataOffset = 5;

				timecode += timecodeDelta;

				// Example: a timecode of 1000 ms plus an offset of 40 at a 90000 timescale gives
				// 1040 * 90000 / 1000 = 93600; the long multiply keeps the product from
				// overflowing int.
				long rtpTimecode = timecode * (long) timeScale / 1000L;
				lastTimecode = rtpTimecode;

				int fragSize = 0;
				int nal_header_f_bit = 0;

				int nal_offset = 0;
				int nal_length = 0;
				int nal_count = 0;

				int payloadHeader1;
				
				//
				// Group min LayerId and TID for the aggregation packet header
				//
				int layerIdMin = Integer.MAX_VALUE;
				int tidMin = Integer.MAX_VALUE;
				
				//
				// Scan all NALs to decide whether they fit into one aggregation packet
				//
				boolean fragmenationRequired = false;
				int nalsGroupSize = 0;
				boolean fbitFound = false;
				
				// Example: with a 4-byte prefix, the bytes 00 00 05 DC announce a 1500-byte NAL.
				int nalSizeBytes = 4;
				if (h265CodecConfigInfo != null)
					nalSizeBytes = h265CodecConfigInfo.getNALUnitLen();
				
				nal_offset = timecodeDataOffset;
				// The first pass only measures; it stops at a truncated prefix, at a NAL of 2
				// bytes or less, or at one running past the packet end.
				while ((nal_offset + nalSizeBytes) <= size)
				{
					nal_length = (int) BufferUtils.byteArrayToInt(data, nal_offset, nalSizeBytes);
					nal_offset += nalSizeBytes;
	
					if (nal_length <= 2 || (nal_offset + nal_length) > size)
						break;
	
					int nalHeader = BufferUtils.byteArrayToInt(data, nal_offset, 2);
					// The NAL header holds F in bit 15, the type in bits 9–14, LayerId in bits 3–8
					// and TID in bits 0–2.
					nal_header_f_bit = ((nalHeader >> 15) & 1) == 1 ? 1 : 0;
					int layerId = (nalHeader >> 3) & 0x3f;
					int tid = nalHeader & 7;
					
					if(nal_header_f_bit > 0)
						fbitFound = true;
					
					if(layerId < layerIdMin)
						layerIdMin = layerId;
					
					if(tid < tidMin)
						tidMin = tid;
					
					nal_count++;
					
					// 2-byte size field per aggregated NAL
					nalsGroupSize+=nal_length+2;
					if(nal_length > maxPacketSize)
						fragmenationRequired = true;
	
					nal_offset += nal_length;
					if (nal_offset >= size)
						break;
				}
				// payload header of the aggregation packet
				nalsGroupSize += 2;

				// Example: NALs of 100 and 200 bytes give 102 + 202 + 2 = 306, which is within
				// 1360 with two NALs, so they go out as one 318-byte aggregation packet; a lone
				// NAL, any NAL over maxPacketSize, or a group over the limit takes this branch
				// instead.
				if (fragmenationRequired || nal_count <= 1 || nalsGroupSize > maxPacketSize)
				{
					nal_offset = timecodeDataOffset;
					while ((nal_offset + nalSizeBytes) <= size)
					{
						nal_length = (int) BufferUtils.byteArrayToInt(data, nal_offset, nalSizeBytes);
						nal_offset += nalSizeBytes;
		
						if (nal_length <= 0 || (nal_offset + nal_length) > size)
							break;
		
						// A NAL that fits is sent whole, with its own 2-byte header, as a single
						// NAL unit packet.
						if (nal_length <= maxPacketSize)
						{
							// single NAL unit packet after the 12-byte RTP header
							int nalOutputSize = 12 + nal_length;
							byte[] nalOutput = new byte[nalOutputSize];
							addPendingBlock(new PendingBlock(nalOutput, nalOutputSize, rtpTimecode));
			
							System.arraycopy(data, nal_offset, nalOutput, 12, nal_length);
						}
						else
						{
							/*
							 * Fragmentation units: payload header with type 49 (LayerId and TID
							 * copied from the NAL header), then an FU header byte with
							 * S (start), E (end) and the original NAL unit type.
							 * The original 2-byte NAL header itself is not sent.
							 */
							int position_in_fragment = 0;
							int fragmentNalHeader = BufferUtils.byteArrayToInt(data, nal_offset + position_in_fragment, 2);
							position_in_fragment += 2;
		
							int nalType = (fragmentNalHeader >> 9) & 0x3f;
							// Clearing bits 9–14 and inserting type 49 keeps F, LayerId and TID
							// from the original header.
							int payloadHeader = (fragmentNalHeader & ~0x7e00) | (PAYLOADHEADERTYPE_FRAG << 9);
							
							int fragmentIndex = 0;
							do
							{
								// Taking three bytes off the limit leaves room for the payload and
								// FU headers. Example: a 3000-byte NAL at 1360 yields fragments of
								// 1357, 1357 and 284 bytes after the skipped header, with S set on
								// the first and E on the last.
								int current_packet_size = maxPacketSize - 3;
								if (position_in_fragment + current_packet_size > nal_length)
									current_packet_size = nal_length - position_in_fragment;

								// RTP header + payload header + FU header
								int fuOutputSize = 15 + current_packet_size;
								byte[] fuOutput = new byte[fuOutputSize];
								addPendingBlock(new PendingBlock(fuOutput, fuOutputSize, rtpTimecode));
								
								// payload Header
								BufferUtils.intToByteArray(payloadHeader, fuOutput, 12, 2);
								
								// fu header
								fuOutput[14] = (byte) ((fragmentIndex == 0 ? 0x80 : 0)
										| (position_in_fragment + current_packet_size >= nal_length ? 0x40 : 0)
										| nalType & 0x3f);
		
								System.arraycopy(data, nal_offset + position_in_fragment, fuOutput, 15, current_packet_size);
		
								fragmentIndex++;
								position_in_fragment += current_packet_size;
							}
							while (position_in_fragment < nal_length);
						}
						nal_offset += nal_length;
		
						if (nal_offset >= size)
							break;
					}

				}
				else
				{
					// aggregation packet header: F | type 48 | LayerId | TID
					payloadHeader1 = (fbitFound ? 0x8000 : 0) | (PAYLOADHEADERTYPE_MULTI << 9) | (layerIdMin << 3) | tidMin;
					
					int nalGroupOutputSize = 12 + nalsGroupSize;
					byte[] nalGroupOutput = new byte[nalGroupOutputSize];
					addPendingBlock(new PendingBlock(nalGroupOutput, nalGroupOutputSize, rtpTimecode));

					fragSize = 0;
					BufferUtils.intToByteArray(payloadHeader1, nalGroupOutput, 12 + fragSize, 2);
					fragSize += 2;

					nal_offset = timecodeDataOffset;
					// The second pass writes each NAL after the payload header as a 2-byte length
					// followed by the NAL bytes.
					while ((nal_offset + nalSizeBytes) <= size)
					{
						nal_length = (int) BufferUtils.byteArrayToInt(data, nal_offset, nalSizeBytes);
						nal_offset += nalSizeBytes;
		
						if (nal_length <= 0 || (nal_offset + nal_length) > size)
							break;
	
						BufferUtils.intToByteArray(nal_length, nalGroupOutput, 12 + fragSize, 2);
						fragSize += 2;
	
						System.arraycopy(data, nal_offset, nalGroupOutput, 12 + fragSize, nal_length);
						fragSize += nal_length;

						nal_offset += nal_length;
						if (nal_offset >= size)
							break;
					}
				}
				
				// The blocks queued by either branch are written here, all with the same RTP
				// timestamp.
				bytesWritten += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			}

		}
		catch (Exception e)
		{
			// Any exception inside the block, such as a null rtpTrack or amfPacket, is logged, and
			// only the bytes counted so far are returned.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 57 * 19), e);
		}

		return bytesWritten;
	}
	
}
