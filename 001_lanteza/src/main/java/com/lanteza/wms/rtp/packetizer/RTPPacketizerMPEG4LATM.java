/*
 * Turns AAC audio into RTP packets and describes the track for SDP. handleAMFPacket drops AAC
 * packets that are not raw frames. It reads the sample rate, channels and frame size from the
 * stream's codec config the first time it needs them, then derives an RTP timestamp that counts
 * samples from frame to frame. Each frame goes out in its own packet behind a length prefix.
 * getDescribeInfo reads values from the stream's RTP audio track and from the audio config packet,
 * then builds the SDP text. It also rewrites timescale, channels and sampleCount, which
 * handleAMFPacket then uses for timestamps.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * A negative value means the rate is not known yet; only while it is negative does
	 * handleAMFPacket read the codec config, and getDescribeInfo overwrites it.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame; adding it to lastAACTimecode predicts the next frame's timestamp.
	 */
	protected int sampleCount = 1024;
	
    /**
     * The rate and the timestamp in sample units used for the previous frame; -1 means no frame
     * has been stamped yet.
     */
    protected int   lastAACSampleRate = -1;
    protected long  lastAACTimecode   = -1;
    
    public RTPPacketizerMPEG4LATM()
	{
    	this.sdpTypeId = 96;
    }

    public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTC)
    {
        int bytesGenerated = 0;

        bytesGenerated += rtcpSender.sendRTCP(os, this, stream, rtpTrack, amfPacket, absTC);
        
        try
        {
            // Packets under 4 bytes produce nothing beyond the RTCP bytes already counted.
            if (amfPacket.getSize() >= 4)
            {
                int tag0 = amfPacket.getFirstByte();
                int tag1 = amfPacket.getSecondByte();
                if (FLVUtils.getAudioCodec(tag0) == FLVUtils.AUDIOCODINGFORMAT_AAC)
                {
                	// In FLV, AAC packet type 1 marks a raw frame, so the sequence header (type 0)
                	// is never sent as media.
                	if (tag1 != 1)
                		return bytesGenerated;
                }
                
	    		if (timescale < 0)
	    		{
	    			// take sample rate, channels and frame size from the audio codec config
	    			AMFPacket cfgPacket = stream.getAudioCodecConfigPacket(absTC);
	    			if (cfgPacket != null && cfgPacket.getSize()>=4)
	    			{
	    				// Offset 2 skips the two FLV tag bytes in front of the
	    				// AudioSpecificConfig.
	    				AACFrame frame = AACUtils.decodeAACCodecConfig(cfgPacket.getData(), 2);
	    				if (frame != null)
	    				{
		    				timescale = frame.getSampleRate();
		    				channels = frame.getChannels();
		    				sampleCount= frame.getSampleCount();
	    				}
	    			}
	    		}
	    		
	    		// Until a rate is known, from the config or from getDescribeInfo, frames are
	    		// dropped.
	    		if (timescale>0)
	    		{
		            // Converts milliseconds to sample units, for example absTC 1000 at 44100 Hz
		            // gives 44100.
		            long timecode = (long)Math.round((absTC*timescale)/1000.0);
		            // The first frame, or a change of rate, restarts the sample count from the
		            // wall-clock time.
		            if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
		            {
		            	lastAACSampleRate = timescale;
		            	lastAACTimecode = (long)Math.round((absTC*lastAACSampleRate)/1000.0);
		            }
		            else
		            {
		            	long incrementedTC = lastAACTimecode + sampleCount;
		            	// The gap in milliseconds between the predicted time and absTC. For
		            	// example, with lastAACTimecode 44100, sampleCount 1024 and 44100 Hz, the
		            	// predicted time is 45124, or about 1023 ms. If absTC is 1023 the gap is
		            	// 0, so counting continues. If absTC is 1030 the gap is 7, so the stamp
		            	// resyncs to round(1030*44.1)=45423.
		            	int nominalTC = (int)Math.abs(Math.round((incrementedTC*1000.0)/lastAACSampleRate)-absTC);
		            	if (nominalTC > 1)
		            		lastAACTimecode = (long)Math.round((absTC*lastAACSampleRate)/1000.0);
		            	else
		            	{
		            		// within a millisecond of the expected time: continue the sample count
		            		lastAACTimecode = incrementedTC;
		            		timecode = lastAACTimecode;
		            	}
		            }
		            
	                byte[] data = amfPacket.getData();
	                // Payload starts after the two FLV tag bytes.
	                int fptr = 2;
	                int dataSize = amfPacket.getSize() - fptr;
	                
	                byte[] plData = new byte[6];
	                int plDataSize = dataSize;
	                int plptr = 0;
	                // The length prefix is one 0xFF per full 255 bytes plus a final byte for the
	                // rest, for example 600 bytes gives FF FF 5A.
	                while(plDataSize > 255)
	                {
	                	plData[plptr++] = (byte) 0xff;
	                	plDataSize -= 255;
	                }
	                // A remainder of exactly 255 is written as FF 00, because a lone FF would mean
	                // more length bytes follow. For example, 510 bytes gives FF FF 00.
	                if (plDataSize == 255)
	                {
	                	plData[plptr++] = (byte)(0xff & 0xff);
	                	plData[plptr++] = (byte)(0 & 0xff);
	                }
	                else
	                	plData[plptr++] = (byte)(plDataSize & 0xff);
	                
	                // The packet holds the RTP header area, then the prefix, then the raw frame.
	                int outSize = RTP_PACKET_HEADER_SIZE + plptr + dataSize;
	                
	                byte[] outBuffer = new byte[outSize];
	                PendingBlock vp = new PendingBlock(outBuffer, outSize, timecode);
	                // The block is queued before it is filled; the same array is then filled, so
	                // its bytes are complete by the time writePendingBlocks runs.
	                addPendingBlock(vp);
	                
	                int ptr = RTP_PACKET_HEADER_SIZE;
	                System.arraycopy(plData, 0, outBuffer, ptr, plptr);
	                
	                ptr+= plptr;
	
	                System.arraycopy(data, fptr, outBuffer, ptr, dataSize);
	
	                bytesGenerated += writePendingBlocks(os, rtpTrack, sdpTypeId);
	    		}
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.split(19 - 15, ""), e);
        }

        return bytesGenerated;
    }
    
    public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
    {
        return 0;
    }


	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack,IMediaStream stream, AMFPacket videoConfigPacket, AMFPacket audioConfigPacket, int videoBitRate, int audioBitRate)
	{
		StringBuffer sbSDP = new StringBuffer();

		// channels starts at 0 and timescale is seeded from audioBitRate; a decoded config only
		// replaces timescale when that value is not positive.
		channels = 0;
		this.timescale = audioBitRate;
		 
        try
        {
            long timecode = (videoConfigPacket == null) ? 0 : videoConfigPacket.getAbsTimecode();
            
            // audio track
            String config = null;
            int bitRate = 0;
            // These defaults survive only if the stream, track or codec check fails. Once the
            // codec matches, a missing track value sets its field to -1, and a -1 field is left
            // out of the parameter list.
            int sizeLength = 15;
            int indexLength = 2;
            int indexDeltaLength = -1;
            int timeScale = -1;
            int channelCount = -1;
            if (stream != null)
            {
                RTPStream rtpStream = stream.getRTPStream();
                if (rtpStream != null)
                {
                    RTPTrack trackAudio = rtpStream.getAudioTrack();
                    if (trackAudio != null)
                    {
                        // check codec
                        String codecName = trackAudio.getTrackInfo(JSON.copyValueOf("", 65 + 93));
                        // Track info is read only when the codec name matches; otherwise the
                        // defaults and the built config are used.
                        if (codecName != null && codecName.equalsIgnoreCase(JSON.copyValueOf("", 38 + 74)))
                        {
	                        // get bit rate
	                        String bitRateStr = trackAudio.getTrackInfo(JSON.copyValueOf("", 1135 / 225));
	                        if (bitRateStr != null)
	                        {
	                            // A value that does not parse leaves bitRate at 0, which is still
	                            // listed.
	                            try
	                            {
	                                bitRate = Integer.parseInt(bitRateStr);
	                            }
	                            catch (Exception e)
	                            {
	                            }
	                        }
	                        else
	                            bitRate = -1;
	
	
	                        String configStr = trackAudio.getTrackInfo(Base64.split(-43 - -26, ""));
	                        if (configStr != null)
	                        {
	                            config = configStr;
	                        }
	
	                        String indexDeltaLengthStr = trackAudio.getTrackInfo(Base64.split(959 / 196, ""));
	                        if (indexDeltaLengthStr != null)
	                        {
	                            try
	                            {
	                                indexDeltaLength = Integer.parseInt(indexDeltaLengthStr);
	                            }
	                            catch (Exception e)
	                            {
	                            }
	                        }
	                        else
	                            indexDeltaLength = -1;
	
	                        String sizeLengthStr = trackAudio.getTrackInfo(Base64.split(-29 - 62, ""));
	                        if (sizeLengthStr != null)
	                        {
	                            try
	                            {
	                                sizeLength = Integer.parseInt(sizeLengthStr);
	                            }
	                            catch (Exception e)
	                            {
	                            }
	                        }
	                        else
	                            sizeLength = -1;
	
	                        String indexLengthStr = trackAudio.getTrackInfo(JSON.copyValueOf("", 29 - 14));
	                        if (indexLengthStr != null)
	                        {
	                            try
	                            {
	                                indexLength = Integer.parseInt(indexLengthStr);
	                            }
	                            catch (Exception e)
	                            {
	                            }
	                        }
	                        else
	                            indexLength = -1;
	
	                        // Values kept to override the rate and channels after the config
	                        // packet is read.
	                        timeScale = trackAudio.getTimescale();
	                        channelCount = trackAudio.getChannelCount();
                        }
                    }
                }
            }
            
        	// Fallback values for the config fields when no config packet decodes, with each one's
        	// bit width.
        	int objType = 2;			// 5 bits
        	int sampleRateIndex = 4;	// 4 bits
        	int channelConfig = 2;		// 4 bits
        	int frameLengthFlag = 0;	// 3 bits
        	int bufferFullness = 0xff;  // 8 bits

            if (audioConfigPacket != null && audioConfigPacket.getSize()>=4)
            {
        		// Drops the two FLV tag bytes so the config can be decoded from offset 0.
        		byte rawConfig[] = new byte[audioConfigPacket.getSize()-2];
        		System.arraycopy(audioConfigPacket.getData(), 2, rawConfig, 0, rawConfig.length);
	    		AACFrame frame = AACUtils.decodeAACCodecConfig(rawConfig, 0);
	    		if (frame != null)
	    		{
    				if (this.timescale<=0)
    					this.timescale = frame.getSampleRate();
    				channels = frame.getChannels();
	            	objType = frame.getProfileObjectType();			// 5 bits
	            	sampleRateIndex = frame.getRateIndex();			// 4 bits
	            	channelConfig = frame.getChannelIndex();		// 4 bits
    	    	}
    		}
            
            // When the track supplied no config string, one is built here.
            if (config == null)
            {
            	// StreamMuxConfig carrying the AudioSpecificConfig, hex encoded
            	byte rawConfig[] = new byte[6];

            	// The fields written below total 1+1+6+4+3+5+4+4+3+1+1+1+8+6 = 48 bits, which
            	// fills the 6-byte buffer exactly.
            	BitWriter bw = new BitWriter(rawConfig);
            	bw.putInt(1, 0);	// audioMuxVersion
            	bw.putInt(1, 1);	// allStreamsSameTimeFraming
            	bw.putInt(6, 0);	// numSubFrames
            	bw.putInt(4, 0);	// numProgram
            	bw.putInt(3, 0);	// numLayer
            	bw.putInt(5, objType);
            	bw.putInt(4, sampleRateIndex);
            	bw.putInt(4, channelConfig);
            	bw.putInt(3, frameLengthFlag);
            	bw.putInt(1, 0);
            	bw.putInt(1, 0);
            	bw.putInt(1, 0);
            	bw.putInt(8, bufferFullness);
            	bw.putInt(6, 0);
            	
            	config = BufferUtils.encodeHexString(rawConfig);
            }
            
            // A positive track timescale replaces the rate and channels decided above.
            if (timeScale > 0)
            {
            	// a higher track timescale doubles the samples counted per packet
            	if (timeScale > this.timescale)
            		sampleCount <<= 1;
            	this.timescale = timeScale;
            	channels = channelCount;
            }
            
            // audio track sdp
            sbSDP.append(Base64.split(584 / 168, "") + sdpTypeId + JSON.copyValueOf("", -37 - -39) + this.timescale + "" + channels + JSON.copyValueOf("", 33 * 51));
            String infoStr = "";

            // size length
            if (sizeLength >= 0)
                infoStr += Base64.split(462 / 148, "") + sizeLength;

            // index length
            if (indexLength >= 0)
                infoStr += Base64.split(775 / 160, "") + indexLength;

            // audio bit rate
            if (bitRate >= 0)
                infoStr += JSON.copyValueOf("", -28 - 50) + bitRate;

            // config
            if (config != null)
                infoStr += Base64.split(29 * 23, "") + config.toUpperCase();

            // index delta length
            if (indexDeltaLength >= 0)
                infoStr += JSON.copyValueOf("", 285 / 92) + indexDeltaLength;

            // Removes the separator in front of the first parameter.
            if (infoStr.length() > 0)
                infoStr = infoStr.substring(1);
            sbSDP.append(Base64.split(7 + 60, "") + sdpTypeId + " " + infoStr + JSON.copyValueOf("", 96 - 42));
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.copyValueOf("", 11 + 37), e);
        }
		
		// The info is built even after an exception, so its SDP string may be partial or empty.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sbSDP.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}
}
