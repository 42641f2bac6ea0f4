/*
 * Turns FLV-framed H.264 video packets into RTP payloads that follow RFC 3984, and builds the SDP
 * lines that describe the track. A codec config packet only updates the stored AVCC data,
 * including the NAL length-prefix size. A media packet is split into NAL units by reading each
 * length prefix. Each unit is then sent as a single NAL packet, combined with others into a STAP-A
 * packet, or split across FU-A packets. Every payload is queued with addPendingBlock, leaving 12
 * bytes at the front for the RTP header, and writePendingBlocks sends the queue at the end of each
 * media packet. Whether single or multi mode handles the packets is decided once, on the first
 * packet.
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
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Largest RTP payload in bytes, not counting the 12 header bytes reserved at the front of each
	 * block. NAL units longer than this are fragmented.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units waiting to be combined in multi mode. Each entry points into the current packet's
	 * buffer by offset and length, and the list is emptied before handleAMFPacketMultiOptimization
	 * returns normally.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * In multi mode, chooses between fragments of even size (true) and fragments of maximum size
	 * with a short last one (false).
	 */
	protected boolean isBalanced = true;
	/**
	 * Number of entries in pendingFragments and the sum of their NAL lengths. Callers reset both
	 * to zero after each flush, so they stay in step with the list.
	 */
	protected int pendingCount = 0;	
	protected int pendingSize = 0;
	protected long lastTimecode = -1;
	protected boolean singleOptimization = true;
	protected boolean inited = false;

	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	public RTPPacketizerRFC3984H264()
	{
		super();
		// Dynamic payload type, used in the SDP lines and passed to writePendingBlocks for each
		// packet.
		sdpTypeId = 97;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long markerId)
	{
		// The stream property is read only on the first packet, so later changes to it have no
		// effect on this packetizer.
		if(!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(Base64.split(349/109,""), singleOptimization);
			}
			inited = true;
		}
		
		if(singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, stream, track, amfPacket, markerId);
		return handleAMFPacketMultiOptimization(outputStream, stream, track, amfPacket, markerId);
	}

	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long markerId)
	{
		int numpackets = 0;
		// RTCP is handled before the payload, and its packet count is included in the returned
		// total.
		numpackets += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, markerId);
		
		try
		{
			// Nine bytes is the 5-byte FLV video header plus one 4-byte length prefix, so shorter
			// packets are ignored.
			if(amfPacket.getSize() >= 9)
			{
		
				byte[] buffer = amfPacket.getData();
				int bufferSize = amfPacket.getSize();
				
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				int videocodecid = FLVUtils.getVideoCodec(firstByte);
				// Skips the FLV AVC header: codec/frame byte, packet-type byte and a 3-byte
				// composition offset.
				int flvOffset = 5;
	
				if(FLVUtils.isVideoCodecConfig(firstByte, secondByte))
				{
					// Packet type 0 is the AVC sequence header. Its parsed form must arrive before
					// media packets, or a 4-byte prefix is assumed.
					if (secondByte == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(buffer, flvOffset, bufferSize - flvOffset);				
						h264CodecConfigInfo = H264Utils.decodeAVCC(buffer, flvOffset);
					}					
				}
				else if(!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int ts = track.getTimescale();
					// Converts milliseconds to timescale ticks. For example, markerId 1000 with
					// offset 40 at timescale 90000 gives 1040*90000/1000 = 93600.
					long hutc = ((markerId+FLVUtils.getVideoTimecodeOffset(buffer)) * ts) / 1000;
					long utc = hutc;
					
					lastTimecode = utc;
					int NALULengthSize = 4;
					
					if(h264CodecConfigInfo != null)
						NALULengthSize = h264CodecConfigInfo.getNALUnitLen();
										
					while(true)
					{
						// Stops when too few bytes remain for another length prefix.
						if(NALULengthSize + flvOffset > bufferSize) 
							break;
						
						int NALULength = BufferUtils.byteArrayToInt(buffer, flvOffset, NALULengthSize);
						flvOffset += NALULengthSize;

						// A zero, negative or overrunning length ends parsing, but the units
						// already gathered are still flushed and written.
						if(NALULength <= 0 || flvOffset + NALULength > bufferSize)
							break;
						
						if(NALULength > maxPacketSize)
						{
							// Queued small units are flushed first so they go out before this
							// unit's fragments.
							if(pendingCount > 0)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, utc);
								pendingCount = 0;
								pendingSize = 0;
							}
							
							// If the NALU must to be fragmented...
							if (isBalanced)
							{
								// Compute the number of fragments (-2 for the FU indicator and FU header)
								int fragmentCount = (NALULength - 1)/(maxPacketSize - 2) + (((NALULength - 1) % (maxPacketSize - 2)) > 0 ? 1 : 0);
								// compute the average fragment size
								int fragmentSize = (NALULength - 1)/fragmentCount + (((NALULength - 1) % fragmentCount) > 0 ? 1 : 0);
	
								// Send fragments
								int position = 1;
								// The NAL header byte keeps its top three bits (F and NRI) for the
								// FU indicator, with type 28, and its low five bits (NAL type) for
								// the FU header. Position starts at 1 because this byte is not
								// copied but rebuilt from those two bytes.
								int nri = buffer[flvOffset];
								boolean firstSent = false;
	
								byte[] blockData;
								do
								{
									int len = fragmentSize;
									if (position + len > NALULength)
										len = NALULength - position;
	
									// Each block holds 12 header bytes, 2 FU bytes and the
									// fragment data.
									blockData = new byte[14 + len];
									RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(blockData, 14 + len, utc);
									addPendingBlock(pendingBlock);
	
									blockData[12] = (byte)((nri & 0xe0) + 28);
									// Sets bit 128 (start) on the first fragment and bit 64 (end)
									// on the one that reaches the end of the NAL unit. For
									// example, a 3000-byte unit leaves 2999 bytes to send: 3
									// fragments of about 999.7, rounded up to 1000, so 1000, 1000
									// and 999.
									blockData[13] = (byte)((!firstSent ? 128 : 0) + ((position + len == NALULength) ? 64 : 0) + (nri & 0x1f));
									System.arraycopy(buffer, flvOffset + position, blockData, 14, len);
	
									firstSent = true;
									position += len;
								}
								while (position < NALULength);
							}
							else
							{
								// Fixed-size fragments, with the remainder in the last one. For
								// example, a 3000-byte unit becomes 1358, 1358 and 283 bytes.
								int position = 1;
								int nri = buffer[flvOffset];
								int numPackets = 0;
								do
								{
									int len = maxPacketSize - 2;
									if (position + len > NALULength)
										len = NALULength - position;
	
									byte[] pData = new byte[14 + len];
									RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(pData, 14 + len, utc);
									addPendingBlock(pendingBlock);
	
									pData[12] = (byte)((nri & 0xe0) + 28);
									pData[13] = (byte)((numPackets == 0 ? 128 : 0) + ((position + len == NALULength) ? 64 : 0) + (nri & 0x1f));
									System.arraycopy(buffer, flvOffset + position, pData, 14, len);
	
									numPackets++;
									position += len;
								}
								while (position < NALULength);
							}
						}
						else
						{
							// 1 - initial byte
							// + 2 fragment length bytes for each fragment plus fragment length
							// total fragment length + 2 bytes for length + length
							if(1 + 2*(pendingCount + 1) + (pendingSize + NALULength) > maxPacketSize)
							{
								// For example, two queued units totalling 1000 bytes plus a new
								// 400-byte unit need 1+6+1400 = 1407 bytes, which is over 1360, so
								// the queue is flushed first.
								flushPendingFragments(outputStream, pendingCount, pendingSize, utc);
								pendingCount = 0;
								pendingSize = 0;
							}
							// The fragment refers to the packet buffer rather than copying it, so
							// it must be flushed before this call returns.
							pendingFragments.add(new PacketFragment(buffer, flvOffset, NALULength));
							pendingCount++;
							pendingSize += NALULength;
						}
						flvOffset += NALULength;
						if(flvOffset >= bufferSize)
							break;
					}

					// Leftover units are flushed at the end of each media packet, so a STAP-A
					// never mixes two packets' timestamps.
					if(pendingCount > 0)
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, utc);
						pendingCount = 0;
						pendingSize = 0;
					}
					// Sends every block queued above, and adds the count of packets written.
					numpackets += writePendingBlocks(outputStream, track, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed. The count returned covers only what was added
			// before the failure.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.copyValueOf("",793/168), e);
		}
		return numpackets;
	}


	/**
	 * A single queued unit goes out as a plain NAL packet. Two or more go out as one STAP-A, with
	 * a 2-byte length before each unit. The array is sized from ccount and csize while the loop
	 * walks the list, so both must describe the list. For example, units of 100 and 50 bytes need
	 * 12+1+4+150 = 167 bytes.
	 */
	private final void flushPendingFragments(OutputStream outputStream, int ccount, int csize, long utc)
	{
		int size = pendingFragments.size();
		if (size > 0)
		{
			if (size == 1)
			{
				PacketFragment f = pendingFragments.remove(0);

				byte[] pData = new byte[12 + f.getLen()];
				RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(pData, 12 + f.getLen(), utc);
				addPendingBlock(pendingBlock);

				System.arraycopy(f.getBuffer(), f.getOffset(), pData, 12, f.getLen());
			}
			else
			{
				byte[] pData = new byte[ 1 + (ccount * 2) + csize + 12];
				RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(pData, 12 + 1 + (ccount * 2) + csize, utc);
				addPendingBlock(pendingBlock);

				// 0x18 is NAL type 24, STAP-A.
				pData[12] = 0x18;

				PacketFragment f;
				int pos = 1;
				while(size > 0)
				{
					f = pendingFragments.remove(0);
					BufferUtils.intToByteArray(f.getLen(), pData, 12 + pos, 2);
					pos += 2;
					System.arraycopy(f.getBuffer(), f.getOffset(), pData, 12 + pos, f.getLen());
					pos += f.getLen();
					size--;
				}
			}
		}
	}

	/**
	 * Sends nothing and returns zero. The handle methods already write their queued blocks before
	 * returning.
	 */
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		int numpackets = 0;
		return numpackets;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstPacket, AMFPacket configPacket, int keyFrameCount, int timescale)
	{
		StringBuffer describeInfo = new StringBuffer();
		
		// A timescale that is zero or less falls back to 90000.
		if(timescale <= 0)
			timescale = 90000;
		
		try
		{
			String srcType = JSON.copyValueOf("",57*59);
	
			String h264spsstr = srcType;
			String videoSize = null;
			String videoSizeAlt = null;
			double frameRate = 0.0;
			boolean useDisplayWidthHeight = false;
	
			if(track != null)
			{
				RTPStream rtpStream = track.getRTPStream();
				if(rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if(appInstance != null)
					{
						// An application RTP property decides whether display dimensions are used
						// instead of coded frame dimensions.
						useDisplayWidthHeight = appInstance.getRTPProperties().getPropertyBoolean(JSON.copyValueOf("",-46- -48), useDisplayWidthHeight);
					}
				}
			}
			
			long utc = firstPacket==null?0L:firstPacket.getAbsTimecode();
			int currentPos = 5;
			// A usable config needs at least 7 bytes: the 5-byte header and a little AVCC data.
			if(configPacket != null && configPacket.getSize() >= currentPos + 2)
			{
				H264CodecConfigParts configParts = H264Utils.breakApartAVCC(configPacket.getData(), 5, configPacket.getSize() - 5);
				if(configParts != null)
				{						
					// If decoding fails, frame rate and size stay unset, but the profile and
					// parameter sets below are still added.
					try
					{
						H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(configPacket.getData(), 5);
						if(h264Config != null)
						{
							frameRate = h264Config.frameRate;
							if(useDisplayWidthHeight)
							{
								videoSize = new Integer(h264Config.displayWidth).toString() + new Integer(h264Config.displayHeight).toString();
								videoSizeAlt = Base64.split(19*57,"") + new Integer(h264Config.displayHeight).toString() + new Integer(h264Config.displayWidth).toString();
							}
							else
							{
								videoSize = new Integer(h264Config.width).toString() + new Integer(h264Config.height).toString();
								videoSizeAlt = JSON.copyValueOf("",502/83) + new Integer(h264Config.height).toString() + new Integer(h264Config.width).toString();
							}
						}
					}
					catch(Exception e)
					{
	
					}
	
					String profileStr = configParts.getProfileLevelIdStr();
					// The profile-level id and parameter sets are added to the format parameters
					// only when they are not empty.
					if (profileStr.length() > 0)
						h264spsstr += (JSON.copyValueOf("",391/71) + profileStr.toUpperCase());
	
					String spsStr = configParts.getSpropParameterSetsStr();
					if (spsStr.length() > 0)
						h264spsstr += (JSON.copyValueOf("",53*41) + spsStr);
				}
			}
			
			// When the config packet gave no sizes, values come from the stream's video track
			// instead.
			if(stream != null && (videoSizeAlt==null || videoSize==null))
			{
				RTPStream rtpStream = stream.getRTPStream();
				if(rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if(videoTrack != null)
					{
						if(videoSizeAlt == null)
						{
							String sizeStr = videoTrack.getTrackInfo(Base64.split(7*63,""));
							if (sizeStr != null)
								videoSizeAlt = sizeStr;
						}
	
						if(videoSize == null)
						{
							int width = videoTrack.getFrameWidth();
							int height = videoTrack.getFrameHeight();
							if(useDisplayWidthHeight)
							{
								width = videoTrack.getDisplayWidth();
								height = videoTrack.getDisplayHeight();
							}
	
							// Dimensions are written only when both are positive.
							if(width > 0 && height > 0)
                                videoSize = new Integer(width).toString() + new Integer(height).toString();

						}
					}
				}	
			}

			int _sdpTypeId = sdpTypeId;
			// The first line carries the payload type and timescale, the second the format
			// parameters built above. Size and frame-rate lines follow only when those values are
			// known.
			describeInfo.append(JSON.copyValueOf("",6-28) + _sdpTypeId + JSON.copyValueOf("",-7-46) + timescale + JSON.copyValueOf("",-102+119));
			describeInfo.append((JSON.copyValueOf("",61*43) + _sdpTypeId + " ") + h264spsstr + (JSON.copyValueOf("",1452/245)));
			
			if(videoSizeAlt != null)
				describeInfo.append(JSON.copyValueOf("",336/71) + videoSizeAlt + (JSON.copyValueOf("",5*29)));
			if(videoSize != null)
				describeInfo.append((JSON.copyValueOf("",19*41) + _sdpTypeId + " " + videoSize + (Base64.split(77-29,""))));
			if(frameRate > 0)
				describeInfo.append((Base64.split(1267/222,"") + frameRate + (JSON.copyValueOf("",1437/215))));
				
		}
		catch (Exception e)
		{
			// Any error is logged and the SDP built so far is still returned, together with the
			// timescale and payload type.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.copyValueOf("",-63-13), e);
		}
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();

		rtpDescribeInfo.setSDPStr(describeInfo.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}	

	/**
	 * Runs two passes over the packet. The first counts NAL units and measures the STAP-A size.
	 * The second either packs all units into one STAP-A or sends each one as a single NAL packet
	 * or as FU-A fragments.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long markerId)
	{
		int numpackets = 0;
		numpackets += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, markerId);
		
		try
		{
			if(amfPacket.getSize() >= 9)
			{
		
				byte[] buffer = amfPacket.getData();
				int bufferSize = amfPacket.getSize();
				
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				int videocodecid = FLVUtils.getVideoCodec(firstByte);
				int flvOffset = 5;
	
				if(FLVUtils.isVideoCodecConfig(firstByte, secondByte))
				{
					if (secondByte == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(buffer, flvOffset, bufferSize - flvOffset);				
						h264CodecConfigInfo = H264Utils.decodeAVCC(buffer, flvOffset);
					}					
				}
				else if(!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int ts = track.getTimescale();
					long hutc = ((markerId+FLVUtils.getVideoTimecodeOffset(buffer)) * ts) / 1000;
					long utc = hutc;
					
					lastTimecode = utc;
					int NALULengthSize = 4;
					
					if(h264CodecConfigInfo != null)
						NALULengthSize = h264CodecConfigInfo.getNALUnitLen();
					
					// The first pass uses its own offset so that flvOffset still points at the
					// first unit for the second pass.
					int flvFOffset = flvOffset;
					int flvFCount = 0;
					int flvFSize = 0;
					boolean skipSingle = false;
					
					while(true)
					{
						if(NALULengthSize + flvFOffset > bufferSize) 
							break;
						
						int NALULength = BufferUtils.byteArrayToInt(buffer, flvFOffset, NALULengthSize);
						flvFOffset += NALULengthSize;

						if(NALULength <= 0 || flvFOffset + NALULength > bufferSize)
							break;
						
						flvFCount++;
						// Each unit adds its 2-byte STAP-A length prefix plus its data.
						flvFSize += 2 + NALULength;
							
						if(NALULength > maxPacketSize)
							skipSingle = true;
						
						flvFOffset += NALULength;
						
						if(flvFOffset >= bufferSize)
							break;
					}
					
					// Adds the one-byte STAP-A header. For example, units of 20, 30 and 1000 bytes
					// give 22+32+1002+1 = 1057, which is at most 1360, so one STAP-A block of 1069
					// bytes is built.
					flvFSize += 1;
					// A lone unit, a unit over maxPacketSize, or a total that is too large sends
					// each unit separately instead.
					if(!skipSingle && flvFCount > 1 && flvFSize <= maxPacketSize)
					{
						byte[] blockData = new byte[12 + flvFSize];
						RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(blockData, 12 + flvFSize, utc);
						addPendingBlock(pendingBlock);
						
						// pos counts bytes after the 12 reserved header bytes.
						int pos = 0;
						blockData[12 + pos++] = 0x18;	// type is STAP-A
	
						while(true)
						{
							if(NALULengthSize + flvOffset > bufferSize) 
								break;
							
							int NALULength = BufferUtils.byteArrayToInt(buffer, flvOffset, NALULengthSize);
							flvOffset += NALULengthSize;

							if(NALULength <= 0 || flvOffset + NALULength > bufferSize)
								break;
							
							BufferUtils.intToByteArray(NALULength, blockData, 12 + pos, 2);
							pos += 2;

							System.arraycopy(buffer, flvOffset, blockData, 12 + pos, NALULength);
							pos += NALULength;

							flvOffset += NALULength;
							if(flvOffset >= bufferSize)
								break;
						}
					}
					else
					{
						while(true)
						{
							if(NALULengthSize + flvOffset > bufferSize) 
								break;
							
							int NALULength = BufferUtils.byteArrayToInt(buffer, flvOffset, NALULengthSize);
							flvOffset += NALULengthSize;

							if(NALULength <= 0 || flvOffset + NALULength > bufferSize)
								break;
							
							if(NALULength <= maxPacketSize) 
							{
								// A unit that fits goes out whole, keeping its own NAL header byte
								// as the payload's first byte.
								byte[] blockData = new byte[12 + NALULength];
								RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(blockData, 12 + NALULength, utc);
								addPendingBlock(pendingBlock);
								
								System.arraycopy(buffer, flvOffset, blockData, 12, NALULength);
							}
							else
							{
								// If the NALU must to be fragmented...
								// Send fragments
								int position = 1;
								int nri = buffer[flvOffset];
								boolean firstSent = false;
	
								byte[] blockData;
								do
								{
									// Maximum-size fragments. For example, a 3000-byte unit is
									// sent as 1358, 1358 and 283 bytes after its header byte.
									int partialSize = maxPacketSize - 2;
									if (position + partialSize > NALULength)
										partialSize = NALULength - position;
	
									blockData = new byte[14 + partialSize];
									RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(blockData, 14 + partialSize, utc);
									addPendingBlock(pendingBlock);
	
									blockData[12] = (byte)((nri & 0xe0) + 28);	// type is FU-A
									blockData[13] = (byte)((!firstSent ? 128 : 0) + ((position + partialSize >= NALULength) ? 64 : 0) + (nri & 0x1f));
									System.arraycopy(buffer, flvOffset + position, blockData, 14, partialSize);
	
									firstSent = true;
									position += partialSize;
								}
								while (position < NALULength);
							}
							
							flvOffset += NALULength;
							if(flvOffset >= bufferSize)
								break;
						}
					}
					// Sends the blocks queued by either branch and counts them.
					numpackets += writePendingBlocks(outputStream, track, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, and the partial count is returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.copyValueOf("",27+2), e);
		}
		return numpackets;
	}

}
