/*
 * Splits each video packet whose codec id is 9 into RTP packets. The payload after the first three
 * bytes is cut into pieces of at most 1436 bytes, and each piece gets a two-byte payload header.
 * All fragments of one packet share one timestamp and are written together. getDescribeInfo uses
 * its audioBitRate argument as the clock rate, falling back to 90000.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
    /**
     * This limit includes the 2-byte payload header, so each packet carries up to 1436 data bytes.
     */
    protected int maxPacketSize = 1438;
	
    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
    protected boolean isBalanced = true;
    
    public RTPPacketizerRFC2190H263()
	{
    	this.sdpTypeId= 96;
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
	            int tag1 = amfPacket.getSecondByte();
	            if (FLVUtils.getVideoCodec(tag0) == 9)
	            {
		            byte[] data = amfPacket.getData();
		            // Skips the first three bytes of the packet, the first being the FLV tag byte.
		            int fptr = 3;
		            int dataSize = amfPacket.getSize() - fptr;
		            int frameCounter = 0;
		            int timescale = rtpTrack.getTimescale();
		            
		        	// Runs at least once, so an empty payload still yields one header-only packet.
		        	// For example, 3000 bytes gives fragments of 1436, 1436 and 128.
		        	do
		        	{
		        		int thisPacketMaxSize = maxPacketSize - 2;
		        		
				        if (thisPacketMaxSize > dataSize - frameCounter)
				        	thisPacketMaxSize = dataSize - frameCounter;
				        
				        int outSize = RTP_PACKET_HEADER_SIZE + 2 + thisPacketMaxSize;
				
				        byte[] outBuffer = new byte[outSize];

				        // timestamp: absTC converted to the track timescale
				        PendingBlock vp = new PendingBlock(outBuffer, outSize, absTC*timescale/1000);
                        addPendingBlock(vp);
				        
				        
				        // 2-byte payload header: 0x04 on the first fragment, 0 on the rest
				        outBuffer[RTP_PACKET_HEADER_SIZE+0] = (byte) (frameCounter==0 ? 0x04 : 0x00);
				        System.arraycopy(data, fptr+frameCounter, outBuffer, RTP_PACKET_HEADER_SIZE+2, thisPacketMaxSize);
				        frameCounter += thisPacketMaxSize;
		        	}
		        	while(frameCounter<dataSize);
		        	
		        	// Writes every fragment queued for this packet in one call.
		        	bytesGenerated += writePendingBlocks(os, rtpTrack, sdpTypeId);
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.copyValueOf("", 84 + 2), e);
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

		// A non-positive value falls back to 90000. That value is used both in the SDP text and as
		// the reported timescale.
		if (audioBitRate<=0)
			audioBitRate = 90000;
		
        try
        {
			int videoTypeID = sdpTypeId;
			sbSDP.append(Base64.split(403 / 80, "") + videoTypeID + Base64.split(56 - 49, "") + audioBitRate + Base64.split(54 + 40, ""));
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.split(1041 / 253, ""), e);
        }
        
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sbSDP.toString());
		describeInfo.setTimescale(audioBitRate);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
    }
}
