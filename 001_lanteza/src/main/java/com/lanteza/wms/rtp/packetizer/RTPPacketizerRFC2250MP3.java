/*
 * Packs MP3 audio into RTP packets, using 14, the static RTP payload type for MPEG audio. Each
 * packet's data after the FLV tag byte is split into fragments of at most 1356 bytes, each behind
 * a 4-byte payload header. All fragments share one timestamp in the track's timescale and are
 * written together. getDescribeInfo parses a 4-byte MP3 frame header with the javazoom decoder to
 * find the sampling rate and channel count, and then builds the SDP line.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
    /**
     * This limit includes the 4-byte payload header, leaving 1356 data bytes per packet.
     */
    protected int maxPacketSize = 1360;
	
    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
	

	public RTPPacketizerRFC2250MP3()
	{
    	this.sdpTypeId= 14;
	}

    
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTC)
	{
	    int bytesGenerated = 0;
        bytesGenerated += rtcpSender.sendRTCP(os, this, stream, rtpTrack, amfPacket, absTC);

	    try
	    {
	        if (amfPacket.getSize() >= 2)
	        {
	            int tag0 = amfPacket.getFirstByte();
	            if (FLVUtils.getAudioCodec(tag0) == FLVUtils.AUDIOCODINGFORMAT_MP3)
	            {
		            byte[] data = amfPacket.getData();
		            // Skips the single FLV audio tag byte.
		            int fptr = 1;
		            int dataSize = amfPacket.getSize() - fptr;
		            int frameCounter = 0;
		            // This local shadows the field, so timestamps use the track's timescale rather
		            // than the value getDescribeInfo set.
		            int timescale = rtpTrack.getTimescale();
		            
		        	// Runs at least once; for example, 3000 bytes gives fragments of 1356, 1356
		        	// and 288.
		        	do
		        	{
				        int thisPacketMaxSize = maxPacketSize - 4;
				        
				        if (thisPacketMaxSize > dataSize - frameCounter)
				        	thisPacketMaxSize = dataSize - frameCounter;
				        
				        int outSize = RTP_PACKET_HEADER_SIZE + 4 + thisPacketMaxSize;
				
				        byte[] outBuffer = new byte[outSize];

				        // timestamp: absTC converted to the track timescale
				        PendingBlock vp = new PendingBlock(outBuffer, outSize, absTC*timescale/1000);
                        addPendingBlock(vp);
				        
                        BufferUtils.intToByteArray(frameCounter, outBuffer, 2, 2);
				        
				        System.arraycopy(data, fptr+frameCounter, outBuffer, RTP_PACKET_HEADER_SIZE+4, thisPacketMaxSize);
				        frameCounter += thisPacketMaxSize;
		        	}
		        	while(frameCounter<dataSize);
		        	
		        	bytesGenerated += writePendingBlocks(os, rtpTrack, sdpTypeId);
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.copyValueOf("", 23 + 51), e);
	    }

	    return bytesGenerated;
    }

    
    public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack) 
    {
        return 0;
    }


    public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoConfigPacket, AMFPacket audioConfigPacket, int videoBitRate, int audioBitRate)
    {
		StringBuffer sbSDP = new StringBuffer();
		channels = 0;
		// channels starts at 0 and timescale is seeded from audioBitRate; the header rate is used
		// only if that value is not positive.
		this.timescale = audioBitRate;
		 
        try
        {
            if (videoConfigPacket != null)
            {
            	byte[] byteArray = videoConfigPacket.getData();
    		    int frameSize = videoConfigPacket.getSize() - 1;
        		
    		    byte[] headerBytes = new byte[4];
                // The four header bytes are copied from just after the tag byte, so the packet
                // needs at least five bytes.
                System.arraycopy(byteArray, 1, headerBytes, 0, headerBytes.length);

		        MP3HeaderData headerData = new MP3HeaderData();

		        int headerInt = MP3BufferedDecoder.syncHeader((byte)0,headerBytes, headerData);
		    	// A zero result skips decoding, leaving channels at 0 and the timescale as seeded.
		    	if (headerInt != 0)
		    	{
		            MP3BufferedDecoder.decodeHeader(headerInt, 0, headerData);
		            
		            if (this.timescale<=0)
		            	this.timescale = MP3BufferedDecoder.frequency(headerData);
		            
		            channels = 0;
		            // Stereo, joint stereo and dual channel all count as 2 channels and mono as 1;
		            // any other mode leaves 0.
		            switch (headerData.h_mode) {
					case 0: // stereo
						channels = 2;
						break;
					case 1: // joint stereo
						channels = 2;
						break;
					case 2: // dual channel
						channels = 2;
						break;
					case 3: // mono
						channels = 1;
						break;
					default:
						break;
					}
		    	}
            }
            
            // audio track sdp
            sbSDP.append(Base64.split(-16 - -58, "") + sdpTypeId + JSON.copyValueOf("", 260 / 76) + this.timescale + "" + channels + JSON.copyValueOf("", 95 + 51));
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(JSON.copyValueOf("", 625 / 168), e);
        }
		
		// Returned even after an exception, in which case the SDP string may be empty.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sbSDP.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
    }

}
