/*
 * Reassembles VP8 frames from the RTP packets of a video track and hands each finished frame to
 * sendPacket. Packets sharing an RTP timestamp are appended as fragments to one RTPPacket, which
 * is sent when the marker bit arrives or when a packet with a new timestamp shows up. Sequence
 * numbers must advance by exactly one; a forward gap or more than 30 rejected packets switches to
 * a waiting state that skips packets until one carries the marker bit. The first key frame with
 * enough bytes supplies width and height for a codec config set on the track, and getAdjTimecode
 * converts the last accepted timestamp through rtcpHandler's time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{    
    private RTPSequence sequence = new RTPSequence();
    /**
     * Frame being assembled, null between frames; ensurePacket creates it and each send or drop
     * clears it.
     */
    private RTPPacket packet = null;
    private byte[] frameBuffer = null;
    private byte[] configBuffer = null;
    private Object lock = new Object();
    /**
     * RTP timestamp of the last packet that passed the sequence check or ended a waiting period;
     * getAdjTimecode reads it.
     */
    private long frameTimecode = -1; 
    /**
     * Sequence number of the last accepted packet; -1 lets the first packet through
     * unconditionally.
     */
    private long lastSequence = -1;
    /**
     * While true, incoming packets are counted in frameCount and skipped until one with the marker
     * bit set.
     */
    private boolean waitingForKeyframe = false;
    private int frameCount = 0;
    private boolean pictureIdFlag = false;
    private int dropCount = 0;
    private byte[] codecConfigCache = null;
    private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
    private boolean codecConfigFound = false;
    private long startTimecode = -1;
    /**
     * Timestamp of the frame currently being collected; a different value flushes that frame.
     */
    private long lastTimestamp = -1;
    private RTPPacket pendingPacket = null;
    /**
     * Consecutive packets rejected for not following lastSequence; any accepted packet resets it.
     */
    private int outOfOrderCount = 0;
    private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
    
    /**
     * Cleared once a key frame has produced a codec config, so dimensions are parsed only once per
     * instance.
     */
    private boolean needsCodecConfig = true;
    
    public RTPDePacketizerVP8()
    {
        super();
    }
    
    public void init(RTPContext rtpContext, RTPDePacketizerItem item)
    {
        super.init(rtpContext,item);
        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(Base64.split(286/92,""));
    }
    
    public boolean canHandle(RTPTrack track)
    {
        if (!track.isVideo())
            return false;
        
        String sampleType = track.getSampleType();
        if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.split(4-(-63),"")))
            return true;
        
        return false;
    }
    
    public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] rtcpData,int off, int rtcpLen)
    {
        super.handleRTCPPacket(sockAddr,track,rtcpData,off,rtcpLen);
        
        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",-34-8)+track.getTrackId()+""+rtcpLen+Base64.split(409/79, "")+DebugUtils.formatBytesShort(rtcpData,off,Math.min(rtcpLen,16))+"");
        
        int rtcpPort = track.getRTCPInPortNum();
        if (!checkRTCPSSRC(sockAddr, track, rtcpData, off, rtcpLen))
            return;
        
        rtcpHandler.handleRTCPPacket(sockAddr, track, rtcpData, off, rtcpLen);
    }

    /**
     * Creates a packet only when none exists, so the timecode and initial frame type come from the
     * first fragment of a frame and later fragments share them.
     */
    private final void ensurePacket(long timecode)
    {
        if (packet == null)
        {                        
            packet = new RTPPacket();
            packet.setType(9);
            packet.setCodec(8);
    
            // inter frame until a key frame is detected
            packet.setFrameType(2);
            packet.setTimecode(timecode);
        }
    }
    
    /**
     * Builds a log prefix of the stream name, or fixed text when track is null, followed by the
     * current local time in the system default zone and locale.
     */
    public static String logTimeContext(RTPTrack track)
    {
        String result = "";
        
        Date date = new Date();
        FastDateFormat localFormat = FastDateFormat.getInstance(JSON.copyValueOf("",17*3), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        
        return (track == null ? JSON.copyValueOf("",807/200) : track.getStream().getStreamName()) + JSON.copyValueOf("",31-62) + localFormat.format(date)+JSON.copyValueOf("",824/253);
    }
    
    /**
     * Latches: once the track reports a codec config, this returns true without asking the track
     * again.
     */
    protected boolean isCodecConfig(RTPTrack track)
    {
    	if (!codecConfigFound)
    		codecConfigFound = track.isCodecConfig();
    	return codecConfigFound;
    }
    
    protected byte[] getCodecConfig(RTPTrack track)
    {
        return track.getCodecConfig();
    }    
    
    
    public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] rtpData, int off, int rtpLen)
    {
        super.handleRTPPacket(sockAddr, track, rtpData, off, rtpLen);
        
        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(Base64.split(1561/242, "")+track.getTrackId()+""+rtpLen+Base64.split(53*5, "")+DebugUtils.formatBytesShort(rtpData,off,Math.min(rtpLen,16))+"");
        
        int rtpPort = track.getRTPInPortNum();
        
        receiverReportHandler.handleRTPPacket(sockAddr, track, rtpData, off, rtpLen);
        
        if (!checkRTPSSRC(sockAddr, track, rtpData, off, rtpLen))
            return;
        
        rtpLen = removeRTPPadding(rtpData, off, rtpLen);
        sequence.handleRTPPacket(track, rtpData, off, rtpLen);
        
        long tstamp = BufferUtils.byteArrayToLong(rtpData, off + 4, 4); 
        timestamp.set(tstamp);
        
        int codecId = 8; // vp8
        setVideoCodecId(track, codecId);

        try
        {
            int offset = 12;
            offset = skipRTPExtensions(rtpData, off, rtpLen, offset);
            
            int b = 0;
            
            // The marker bit, the top bit of the second RTP header byte, flags the last packet of
            // a frame.
            boolean isLast = ((rtpData[off+1]>>7)&0x01)==1;
            
            // A new timestamp means a new frame, so a partly built frame is sent as it stands,
            // before the sequence check, even if its marker packet never came.
            if (timestamp.get() != lastTimestamp)
        	{
            	if (packet != null)
            		sendPacket(track,packet,false);
            	packet = null;
            	lastTimestamp = timestamp.get();
            }
            
            if (waitingForKeyframe)
            {
                // Waiting ends on a packet that closes a frame; its sequence becomes lastSequence,
                // so the next packet, which starts a new frame, must follow it directly.
                if (isLast)
                {
                    frameTimecode = timestamp.get();
                    lastSequence = sequence.longValue();
                    waitingForKeyframe = false;
                }
                frameCount++;
                packet = null;
                if (debugLog)
                	WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.copyValueOf("",328/75)+frameCount);
                return;
            }
    
            long newSequence = sequence.longValue();
            // Example: with lastSequence 100, packet 101 is accepted; 103 is a forward gap and
            // starts waiting; 99 or a repeated 100 is dropped and counted.
            if (lastSequence==-1 || lastSequence + 1 == newSequence)
            {
                frameTimecode = timestamp.get();
                lastSequence = sequence.longValue();
                outOfOrderCount = 0;
            }
            else
            {
                outOfOrderCount++;
                // More than 30 rejections in a row also forces a resync, so a run of old or
                // duplicate packets can't block the stream indefinitely.
                if (outOfOrderCount > 30){
                    waitingForKeyframe = true;
                    frameCount = 0;
                    packet = null;
                    if (debugLog)
                        WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.split(23*13, "")+newSequence+Base64.split(734/131, "")+lastSequence+JSON.copyValueOf("",106-72)+outOfOrderCount);
                    lastSequence = sequence.longValue();
                    return;
                }
                
                // A forward jump means packets were lost; the partial frame is discarded and the
                // state waits for a frame boundary.
                if (newSequence > lastSequence){
                    waitingForKeyframe = true;
                    frameCount = 0;
                    packet = null;
                    if (debugLog)
                        WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.split(111+89, "")+newSequence+JSON.copyValueOf("",29*7)+lastSequence+JSON.copyValueOf("",107-46)+outOfOrderCount);
                    lastSequence = sequence.longValue();
                    return;
                }
                
                if (debugLog)
                    WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.copyValueOf("",24+98)+newSequence+Base64.split(8-(-13), "")+lastSequence+JSON.copyValueOf("",1336/243)+outOfOrderCount);
                
                // Older or duplicate packets are dropped without changing lastSequence.
                return;
            }
            
            if (offset < rtpLen)
            {
                // First descriptor byte: X (extension present), N (non-reference), S (start of
                // partition) and a 3-bit partition index.
                byte b1 = rtpData[off+offset+b];
                offset += 1;
        
                boolean extensions = ((b1>>7)&0x01)==1;
                boolean hasNonReferenceFlag = ((b1>>5)&0x01)==1;
                boolean startOfPartition = ((b1>>4)&0x01)==1;
                int partitionId = (b1) & 0x07;
                
                boolean pictureIdPresent = false;
                boolean tl0PictureIndexPresent = false;
                boolean tidPresent = false;
                boolean keyIdxPresent = false;
                
                if (extensions)
                {
                    // skip optional first extensions byte
                    if (offset >= rtpLen)
                        return;
                    
                    // The extension byte flags the optional PictureID, TL0PICIDX and TID/KEYIDX
                    // fields, which are read in that order below.
                    b1 = rtpData[off+offset+b];
                    offset += 1;
                    
                    pictureIdPresent = ((b1>>7)&0x01)==1;
                    tl0PictureIndexPresent = (b1>>6&0x01)==1;
                    tidPresent = ((b1>>5)&0x01)==1;
                    keyIdxPresent = ((b1>>4)&0x01)==1;
                }

                if (pictureIdPresent)
                {
                    // skip optional picture id byte
                    if (offset >= rtpLen)
                        return;
                    
                    b1 = rtpData[off+offset+b];
                    offset += 1;
                    boolean mBit = ((b1>>7)&0x01)==1; // use 16 bits
                    int pidBits = b1 & 0x7F;
                    // With the M bit set, the picture id spans 15 bits over two bytes instead of 7
                    // bits in one.
                    if (mBit)
                    {
                        // read extra byte
                        if (offset >= rtpLen)
                            return;
                        
                        b1 = rtpData[off+offset+b];
                        offset += 1;
                        
                        int pid = (pidBits << 8) | (((int)b1)&0xFF);
                    }
                }
                
                if (tl0PictureIndexPresent)
                {
                    // skip optional "tl0PicIdx" byte
                    if (offset >= rtpLen)
                        return;
                    
                    b1 = rtpData[off+offset+b];
                    offset += 1;
                }
                
                int tid = 0;
                int keyIdx = 0;
                // TID and KEYIDX share one byte, which is consumed if either flag is set; TID is
                // its top two bits.
                if ((tidPresent || keyIdxPresent))
                {
                    // skip optional "tid" "keyIdx" byte
                    if (offset >= rtpLen)
                        return;
                    
                    b1 = rtpData[off+offset+b];
                    if (tidPresent)
                        tid = (b1>>6)&0x03;
                    if (keyIdxPresent)
                        keyIdx = (b1>>8)&0x07;
                    offset += 1;
                }

                // Only a packet with payload left after the descriptor creates or extends a frame.
                if (offset < rtpLen)
                {
                    ensurePacket(timestamp.get());
                    // a cleared lowest bit in the first payload byte of partition 0 marks a key frame
                    if (startOfPartition)
                    {
                        if (partitionId==0)
                        {
                        	if (((rtpData[off+offset]) & 0x01)==0)
                        	{
                        		packet.setFrameType(1);
                        		
                        		// Only a key frame long enough for the size bytes builds the
                        		// config; a shorter one leaves needsCodecConfig set for a later
                        		// key frame.
                        		if (needsCodecConfig)
                        		{
	                        		// try to get the width and height
	                        		if (offset+10 < rtpLen)
	                        		{
	                        			// Bytes 6 to 9 of the key-frame payload hold 14-bit width
	                        			// and height, low byte first, with the top two bits masked
	                        			// off. Example: bytes 0x80 0x02 0xE0 0x01 give width
	                        			// (2<<8)|0x80 = 640 and height (1<<8)|0xE0 = 480.
	                        			int horiz = rtpData[off+offset+7] & 0x3F;
	                        			int width = (horiz << 8) | (((int)rtpData[off+offset+6]) & 0xFF);
	                        			
	                        			int vert = rtpData[off+offset+9] & 0x3F;
	                        			int height = (vert << 8) | (((int)rtpData[off+offset+8]) & 0xFF);
	                        			
	                        	        MediaCodecInfoVideo info = new MediaCodecInfoVideo();
	                        	        info.setCodecId(8);
	                        	        info.setVideoWidth(width);
	                        	        info.setVideoHeight(height);
	                        	        info.setDisplayWidth(width);
	                        	        info.setDisplayHeight(height);

	                        	        byte[] codecBytes = WebMUtils.videoCodecConfigToWebMTrack(info,0,0);
	                        	        
	                        	        // Display size equals the coded size, and the generated
	                        	        // config replaces whatever the track held.
	                        	        track.setCodecConfig(codecBytes);
	                        	        
	                        	        needsCodecConfig = false;
	                        		}
                        		}
                        	}
                        }
                    }

                    // The fragment covers the rest of the packet after the payload descriptor.
                    int fragOffset = offset;
                    PacketFragment fragment = new PacketFragment(rtpData, off+fragOffset, rtpLen - fragOffset);
                    
                    packet.addFragment(fragment);
                    
                    // The marker bit completes the frame, so it is sent and cleared and the next
                    // packet starts a new one.
                    if (isLast)
                    {
                    	if (packet != null)
                        {
                        	sendPacket(track,packet,false);
                        }
                        packet = null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.split(7-(-50),""), e);
        }
    }
    
    /**
     * Registers this object as the timecode provider among rtcpHandler's listeners, which
     * getAdjTimecode relies on.
     */
    public void startup(RTPTrack track)
    {
        timecodeEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timecodeEventHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

    }
    
    public void shutdown(RTPTrack track)
    {
    }

    /**
     * Stays -1 until a packet has been accepted and rtcpHandler's sync is ready for that
     * timestamp.
     */
    public long getAdjTimecode(RTPTrack track)
    {
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(track, frameTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, track.getTimescale());
		}
		return -1;
    }
}
