/*
 * Feeds one client's live playback from a source stream's packet buffer, writing audio, video and
 * data messages to the client's output with timecodes rebased to the first sent packet. Each play
 * call takes the lock and resumes after lastSeq. On the first pass it waits for the buffer to
 * fill, picks a start key frame, and sends metadata and codec configuration before the packets
 * themselves. LiveTracker objects attached to the client's write listener report write progress,
 * which gives an estimate of client lag that drives dropping of audio and of video frame types. A
 * switch posted by switchName is advanced over later calls until its key frame is reached, then
 * playAll moves playback to the new stream. A zero play length takes the single key frame path
 * instead.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance serves one playing stream; its fields carry position, timing and throttle state
 * from one play call to the next.
 */
public class LivePlayer implements ILivePlayer
{

	/**
	 * Records the source timecode span and byte total of one play call's output; it is stored on
	 * the client write listener's pending tracker so later calls can see how much of that output
	 * has gone out.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;

		public LiveTracker()
		{
			// Numbers trackers in creation order per player, which lets the lag check ignore
			// trackers made before the current start (see trackerStartSeq).
			trackerSeq = ++trackerSeqSource;
		}
	}

	protected long trackerSeqSource = 0;

	protected IMediaStreamPlay stream = null;
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;

	/**
	 * Sequence number of the last buffered packet handled; the next call starts at the packet
	 * after it, and -1 means start from the buffer's first packet.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Source timecode of the first packet sent since reset; outgoing timecodes are measured from
	 * it so playback starts near zero.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;

	/**
	 * True until the first written packet has been preceded by metadata, codec configuration and a
	 * start key frame.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	
	/**
	 * While true, video is skipped until a key frame arrives; set after a reset, a sequence gap, a
	 * video re-enable, or key-frame-only filtering.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Last lag estimate, in timecode milliseconds, reported through getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Video frame-type mask from the previous call: bit 0 key frames, bit 1 inter frames, bit 2
	 * disposable frames, so 7 passes everything.
	 */
	protected int lastTCFilter = 7;
	
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span of buffered audio and video that the instant-on scan counted as client buffer; it is
	 * subtracted from the lag estimate so deliberately sent buffer does not count as lag.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * Sequence of the first tracker made after the current start; older trackers are ignored by
	 * the lag check.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	/**
	 * When set, the first send is held back until the buffer spans the wait time described in
	 * playAllInternal.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound, in milliseconds, on the buffer-fill wait; it is combined with the stream's
	 * buffer time by Math.min.
	 */
	protected int maximumLiveLatency = 8000;
	
	protected boolean disableLowBandwidthThrottling = false;
	
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds in timecode milliseconds. Above 500, disposable frames are dropped; above
	 * 1500, inter frames are dropped too; above 3000, all video is dropped. Audio drops above
	 * behindDropAudio.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	/**
	 * Starts equal to the key-frame threshold; init re-applies that link after reading a
	 * configured key-frame value.
	 */
	protected int behindDropAudio = behindDropKFrames;
	
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	
	protected double playStart = 0.0;
	/**
	 * Requested play length from setName. A value of 0 selects the single key frame path, a
	 * positive value stops playback once the outgoing timecode reaches it, and the default -1
	 * plays without end.
	 */
	protected double playLen = -1;
	protected int playTransition = 0;
	/**
	 * Set once playback has ended; both play paths then return 0 until a reset.
	 */
	protected boolean playlistEnd = false;
	
	/**
	 * Set when a call found the buffer empty; afterwards instant-on start selection runs only when
	 * waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;
	/**
	 * Monitor for all playback state changes in the play, close and reset paths.
	 */
	protected Object lock = new Object();

	/**
	 * Pending stream switch, held in an AtomicReference so switchName can post it without the lock
	 * while play calls read and clear it.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	/**
	 * When set, packets keep their source timecodes instead of being rebased to firstPacketTC.
	 */
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * Counters that bracket one play call: packetOutput opens a burst when they are equal, and the
	 * caller closes it when they differ at the end.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * Passed to StreamUtils.packetOutput with each packet; recomputed from the rolling average
	 * packet size against referenceWritePacketSizeThreshold.
	 */
	protected boolean referenceWrite = true;
	
	/**
	 * Ring of the last eight sent or filtered packet sizes; avgPacketSizeTotal holds their sum and
	 * avgPacketSizeCount the number ever recorded.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	
	/**
	 * When false, isBurstCapable keeps its value instead of being tested per client.
	 */
	private boolean checkBurstCapable = true;
	
	/**
	 * Keeps the play wrapper; its parent stream supplies the client, properties, name and control
	 * messages used throughout.
	 */
	public LivePlayer(IMediaStreamPlay mediaStream)
	{
		stream = mediaStream;
	}

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Replaces the monitor used by the play, close and reset paths so it can be shared with other
	 * code. A thread already inside synchronized(lock) keeps the old monitor, so this belongs
	 * before play calls start.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Capable when the client exists and its version test with an empty version list returns zero
	 * or more; with no client the answer is false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}
	
	/**
	 * Same test as the enhanced-seek check, kept separate so the two answers can differ in
	 * subclasses.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}
	
	/**
	 * Writes the stream's burst-start bytes ahead of a call's first packet when the client is
	 * burst capable; protocol 4 outputs go through the session's wrapWrite instead of a plain
	 * write. Exceptions from either write are caught and dropped, so packet output continues.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] bb = stream.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, bb, 0, bb.length);
				}
				else
					out.write(bb);
			}
			catch(Exception e)
			{}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart, written after the call's last packet with the stream's
	 * burst-stop bytes.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] bb = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, bb, 0, bb.length);
				}
				else
					out.write(bb);
			}
			catch(Exception e)
			{}
		}
	}
	
	/**
	 * Wraps StreamUtils.packetOutput so the burst start goes out before the first packet of each
	 * play call. That first packet is detected by packetsSent still equalling the count saved at
	 * the call's start. Returns the bytes written.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket amfPacket, long absTC, AMFObj amfPktInfo, byte[] workBuffer, int chunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, stream);
		packetsSent++;
		return StreamUtils.packetOutput(out, stream, amfPacket, absTC, amfPktInfo, workBuffer, chunkSize, referenceWrite);
	}

	/**
	 * Writes a switch preamble at timecode tcOut. The sequence is: an empty audio message, an
	 * end-of-sequence video header when firstByte names codec 7 or 12, play status code 1 and play
	 * start, another empty audio message, and an optional metadata response and packet. Then comes
	 * the codec configuration wrapped in end-of-sequence and seek markers, followed by
	 * truncPacket. Returns total bytes and adds to packetStats.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats, long tcOut, byte firstByte, AMFPacket metaPacket, AMFPacket truncPacket, AMFPacket codecConfigPacket)
	{   	
		int totalBytesOut = 0;
		
		// The cast requires the stream's client to be a Client; its send chunk size sizes the work
		// buffer and each write.
		int sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
        checkWorkBuffer(sendChunkSize);

        // packetStats: [0,1] audio bytes/frames, [2,3] video, [4,5] data, [6,7] filtered-out video
        AMFPacket audioStartPacket = new AMFPacket(8, stream.getSrc(), 0);
    	if (audioStartPacket != null)
    	{
    		packetStats[0] += 0;
    		packetStats[1] += 1;
    	
    		totalBytesOut += packetOutput(out, stream, audioStartPacket, tcOut, amfPktInfoAudio, workBuffer, sendChunkSize);
	     	amfPktInfoAudio.setNew(true);
    	}

    	AMFPacket videoStartKeyPacket = null;

    	// The low nibble of the first video byte is the FLV codec id; only codec ids 7 and 12 get
    	// the five-byte header.
    	int codec = firstByte & 0x0F;
    	if (codec == 7 || codec == 12)
    	{
	    	videoStartKeyPacket = new AMFPacket(9, stream.getSrc(), 5);
	    	if (videoStartKeyPacket != null)
	    	{
	    		byte[] videoStartHeader = new byte[5];
	    		// Adding 0x10 to the codec id gives a key-frame first byte, so codec 7 gives 0x17.
	    		// Byte 1 value 2 is the end-of-sequence packet type, and the last three bytes are
	    		// a zero composition offset.
	    		videoStartHeader[0] = (byte)(0x10 + (byte)(firstByte & 0x0F));
	    		videoStartHeader[1] = 2;
	    		videoStartHeader[2] = 0;
	    		videoStartHeader[3] = 0;
	    		videoStartHeader[4] = 0;
	    		videoStartKeyPacket.addData(videoStartHeader, 0, videoStartHeader.length);
	    	}
    	}

    	if (videoStartKeyPacket != null)
    	{
    		packetStats[2] += videoStartKeyPacket.getSize();
    		packetStats[3] += 1;
    		
	    	totalBytesOut += packetOutput(out, stream, videoStartKeyPacket, tcOut, amfPktInfoVideo, workBuffer, sendChunkSize);
	     	amfPktInfoVideo.setNew(true);
    	}		
    	
		// Status code 1 goes out before the play start notice; both byte counts join the returned
		// total.
		totalBytesOut += stream.sendPlayStatus(out, tcOut, 1, 0.0, 0.0);
		totalBytesOut += stream.sendPlayStart(out, stream.getName(), true, true, tcOut, null);
		
		if (audioStartPacket != null)
		{
			packetStats[0] += 0;
			packetStats[1] += 1;
		
			totalBytesOut += packetOutput(out, stream, audioStartPacket, tcOut, amfPktInfoAudio, workBuffer, sendChunkSize);
	     	amfPktInfoAudio.setNew(true);
		}

		if (metaPacket != null)
		{
	    	// Metadata is preceded by a data-type (18) response built from the stream's response
	    	// object, carrying one named value at tcOut.
	    	ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
	    	response.createSeekMessage(JSON.copyValueOf("", 63 * 39));
	    	response.setSrc(stream.getSrc());
	    	response.setType(18);
	    	response.setTimecode(tcOut);
	    	AMFDataObj params = new AMFDataObj();
	      	params.put(JSON.copyValueOf("", 39 * 51), new AMFDataItem(JSON.copyValueOf("", 22 - 42)));
	      	response.addBody(params);
	      	totalBytesOut += response.write(out, true, sendChunkSize);
	      	
	    	totalBytesOut += packetOutput(out, stream, metaPacket, tcOut, amfPktInfoData, workBuffer, sendChunkSize);
		}
		
    	if (codecConfigPacket != null)
    	{
	    	// The codec for the configuration is read from its own first byte, not from firstByte.
	    	int codecConfigCodec = codecConfigPacket.getFirstByte() & 0x0F;
	    	
	    	AMFPacket videoStartPacket = null;
	    	if (codecConfigCodec == 7 || codecConfigCodec == 12)
	    	{
		    	videoStartPacket = new AMFPacket(9, stream.getSrc(), 5);
		    	if (videoStartPacket != null)
		    	{
		    		byte[] videoStartHeader = new byte[5];
		    		videoStartHeader[0] = (byte)(0x10 + (byte)(codecConfigCodec & 0x0F));
		    		videoStartHeader[1] = 2;
		    		videoStartHeader[2] = 0;
		    		videoStartHeader[3] = 0;
		    		videoStartHeader[4] = 0;
		    		videoStartPacket.addData(videoStartHeader, 0, videoStartHeader.length);
		    	}
	    	}
	    	
	    	// Seek markers bracket the configuration only when the client passed the enhanced-seek
	    	// check and a start header was built for codec 7 or 12.
	    	if (isEnhancedSeekCapable)
	    	{
				AMFPacket enhancedSeekPacket = getEnhanceSeekPacket(stream, codecConfigCodec, true);
				if (videoStartPacket != null)
					totalBytesOut += packetOutput(out, stream, enhancedSeekPacket, tcOut, amfPktInfoVideo, workBuffer, sendChunkSize);
	    	}
	    	
	    	if (videoStartPacket != null)
	    	{
	    		packetStats[2] += videoStartPacket.getSize();
	    		packetStats[3] += 1;
	    		
	    		totalBytesOut += packetOutput(out, stream, videoStartPacket, tcOut, amfPktInfoVideo, workBuffer, sendChunkSize);
	    	}
	    	
			// The configuration itself is counted and sent whatever its codec.
			packetStats[2] += codecConfigPacket.getSize();
			packetStats[3] += 1;

			totalBytesOut += packetOutput(out, stream, codecConfigPacket, tcOut, amfPktInfoVideo, workBuffer, sendChunkSize);
	    	
	    	if (isEnhancedSeekCapable)
	    	{
	    		AMFPacket enhancedSeekPacket = getEnhanceSeekPacket(stream, codecConfigCodec, false);
	    		if (videoStartPacket != null)
	    			totalBytesOut += packetOutput(out, stream, enhancedSeekPacket, tcOut, amfPktInfoVideo, workBuffer, sendChunkSize);
	    	}
		
			// truncPacket goes out only inside this branch, so it is skipped when no configuration
			// packet is given.
			if (truncPacket != null)
				totalBytesOut += packetOutput(out, stream, truncPacket, tcOut, amfPktInfoVideo, workBuffer, sendChunkSize);
    	}
    	
    	return totalBytesOut;
	}
	
	/**
	 * Reads per-player settings from the parent stream's properties, passing each field's current
	 * value as the default, so absent properties leave the field initializers in force. Debug
	 * logging state is also captured here and helps decide whether timing debug records are kept.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap) 
	{
		// Uses the player's own parent stream, not the stream argument.
		WMSProperties wmsProperties = this.stream.getParent().getProperties();
		
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (wmsProperties != null)
		{
			disableLowBandwidthThrottling = wmsProperties.getPropertyBoolean(Base64.split(23 * 61, ""), disableLowBandwidthThrottling);
			instantOn = wmsProperties.getPropertyBoolean(Base64.split(-55 - 13, ""), instantOn);
			instantOnBufferTime = wmsProperties.getPropertyInt(JSON.copyValueOf("", -23 - 12), instantOnBufferTime);
			waitForBufferFill = wmsProperties.getPropertyBoolean(Base64.split(551 / 134, ""), waitForBufferFill);
			waitForBufferKeyFrame = wmsProperties.getPropertyBoolean(Base64.split(47 * 7, ""), waitForBufferKeyFrame);
			behindDropDFrames = wmsProperties.getPropertyInt(Base64.split(-2 - 56, ""), behindDropDFrames);
			behindDropPFrames = wmsProperties.getPropertyInt(Base64.split(6 + 108, ""), behindDropPFrames);
			behindDropKFrames = wmsProperties.getPropertyInt(JSON.copyValueOf("", 19 * 33), behindDropKFrames);
			// The audio threshold follows the configured key-frame threshold unless its own
			// property overrides it on the next line.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = wmsProperties.getPropertyInt(Base64.split(20 + 6, ""), behindDropAudio);			
			maximumLiveLatency = wmsProperties.getPropertyInt(Base64.split(602 / 91, ""), maximumLiveLatency);
			sendOriginalTimecodes = wmsProperties.getPropertyBoolean(JSON.copyValueOf("", 47 + 46), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = wmsProperties.getPropertyInt(JSON.copyValueOf("", 47 * 31), referenceWritePacketSizeThreshold);
			referenceWrite = wmsProperties.getPropertyBoolean(Base64.split(127 + 125, ""), referenceWrite);
			checkBurstCapable = wmsProperties.getPropertyBoolean(JSON.copyValueOf("", 23 * 11), checkBurstCapable);
			
			// Timing records are built when a property asks for them or debug logging is on;
			// without them no per-packet timing logs are written.
			if (wmsProperties.getPropertyBoolean(JSON.copyValueOf("", 23 * 15), false) || isDebugLog)
				packetTimecodeDebug = new PacketTimecodeDebug();
		}
	}
	
	/**
	 * Tests the frame type in bits 4 and 5 of the first byte against the filter mask: type 1
	 * checks bit 0, type 2 bit 1, type 3 bit 2. For example, first byte 0x27 has type 2, so filter
	 * 3 passes it and filter 1 does not.
	 */
	protected boolean testVideoFrame(int filter, int videoFrameType)
	{
		return (filter & (1 << ((videoFrameType & 0x30) >> 4) - 1)) != 0;
	}
	
	/**
	 * Allocates the shared work buffer when absent and replaces it only when a larger chunk size
	 * appears, so it never shrinks; a 4096-byte buffer is kept when the chunk size drops to 128.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean recreate = false;
		
		if (workBuffer == null)
		{
			recreate = true;
		}
		else if (workBuffer.length < chunkSize)
		{
			recreate = true;
		}
		
		if (recreate)
			workBuffer = new byte[chunkSize];
	}
	
	/**
	 * Builds a two-byte video message: the first byte is frame type 5 with the codec's low nibble
	 * (0x57 for codec 7), and the second byte is 0 for the start and 1 for the end of a seek.
	 * Callers pass either a codec id or a whole first byte; only the low nibble is used.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int codec, boolean start)
	{
		AMFPacket resetPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte[] fourccHeader = new byte[2];
		fourccHeader[0] = (byte)(0x50 | (byte)(codec & 0x0F));
		fourccHeader[1] = (byte)(start ? 0 : 1);
		resetPacket.addData(fourccHeader, 0, fourccHeader.length);
		return resetPacket;
	}
	
	/**
	 * Serves a zero-length play. Under the lock it sends, at timecode 0, the play start if not yet
	 * sent, any start metadata, the codec configuration, the newest key frame, an empty audio
	 * message, an end-of-sequence header for codec 7 or 12, then play status code 2 and play stop.
	 * playlistEnd is then set. With no key frame buffered yet, nothing is sent and the next call
	 * tries again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats)
	{
		int totalBytesOut = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		// Saved outside the lock so the burst end at the bottom is sent only if this call wrote
		// packets.
		startPacketsSent = packetsSent;		
		synchronized(lock)
		{
			int sendChunkSize = ((Client)this.stream.getParent().getClient()).getSendChunkSize();
	        checkWorkBuffer(sendChunkSize);

	        // Capability checks repeat on each key-frame call, unlike playAllInternal, which
	        // checks once per reset.
	        isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
	        if (checkBurstCapable)
	        	isBurstCapable = isBurstCapable(this.stream.getParent());
	        
			int codec = -1;
	        AMFPacket targetPacket = null;
	        targetPacket = getLastKeyFrame(stream);
	        	        
	        if (targetPacket != null)
	        {
	        	long audioTCOut = 0;
	        	long videoTCOut = 0;
	        	long dataTCOut = 0;
	        	
	        	codec = FLVUtils.getVideoCodec(targetPacket.getFirstByte());

            	// A stop notice is owed after a previous start, so stop precedes the new start
            	// when sendPlayStop is still set.
            	if (!sentPlayStart)
	        	{
            		if (sendPlayStop)
            		{            			
            			totalBytesOut += this.stream.getParent().sendPlayStop(out, videoTCOut, this.stream.getParent().getName());     
            			sendPlayStop = false;
            		}
            		
            		totalBytesOut += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), videoTCOut, firstPacketTC);
	        		sentPlayStart = true;
	        		sendPlayStop = true;
	        		
					this.stream.getParent().setSendPlayStopLogEvent(true);
					
    				// A global log value is set to zero before the play event is logged and
    				// listeners are notified with the stored play arguments.
    				WMSLoggerFactory.putGlobalLogValue(Base64.split(20 - 6, ""), new Long(0));
    				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.split(30 - 8, ""), "", 200, this.stream.getParent().getName());    			
    				this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
	        		
	        		amfPktInfoData.setNew(true);
	        		amfPktInfoAudio.setNew(true);
	        		amfPktInfoVideo.setNew(true);
	        	}

            	if (sendFirstKeyFrame)
            	{
	            	IMediaStreamMetaDataProvider metaProvider = stream.getMetaDataProvider();
					if (metaProvider != null)
					{
						List<AMFPacket> metaList = new ArrayList<AMFPacket>();
						// The provider fills metaList for a start at timecode 0; when it adds
						// anything, a data response precedes those packets, all at timecode 0.
						metaProvider.onStreamStart(metaList, audioTCOut);
						
						if (metaList.size() > 0)
						{
							ResponseFunction response = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
					    	response.createSeekMessage(JSON.copyValueOf("", 49 + 30));
					    	response.setSrc(this.stream.getParent().getSrc());
					    	response.setType(18);
					    	response.setTimecode(dataTCOut);
					    	AMFDataObj params = new AMFDataObj();
					      	params.put(Base64.split(26 - 52, ""), new AMFDataItem(Base64.split(55 * 31, "")));
					      	response.addBody(params);
					      	totalBytesOut += response.write(out, true, sendChunkSize);
					      	
		    	        	for (AMFPacket audioPacket : metaList)
		    	        	{
			    	        	totalBytesOut += packetOutput(out, this.stream.getParent(), audioPacket, dataTCOut, amfPktInfoData, workBuffer, sendChunkSize);
		    	        	}
						}
					}
	            	
            		boolean doVideoReset = false;
            		
        			if (sendFirstVideoFrame)
        			{
        				// The configuration matching the key frame's timecode is sent first, once
        				// per reset, and doVideoReset lets seek markers bracket the key frame when
        				// the client allows.
        				AMFPacket codecConfigPacket = stream.getVideoCodecConfigPacket(targetPacket.getAbsTimecode());
	        			if (codecConfigPacket != null)
	        			{
	        	        	totalBytesOut += packetOutput(out, this.stream.getParent(), codecConfigPacket, videoTCOut, amfPktInfoVideo, workBuffer, sendChunkSize);        			
	        			}
	        			
	        			sendFirstVideoFrame = false;
	        			
	        			doVideoReset = true;
        			}

            		if (doVideoReset && isEnhancedSeekCapable)
        			{
    					totalBytesOut += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), targetPacket.getFirstByte(), true), videoTCOut, amfPktInfoVideo, workBuffer, sendChunkSize);
        			}
	        			
					packetStats[2] += targetPacket.getSize();
					packetStats[3] += 1;
	    	
					totalBytesOut += packetOutput(out, this.stream.getParent(), targetPacket, videoTCOut, amfPktInfoVideo, workBuffer, sendChunkSize);

            		if (doVideoReset && isEnhancedSeekCapable)
        			{
    					totalBytesOut += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), targetPacket.getFirstByte(), false), videoTCOut, amfPktInfoVideo, workBuffer, sendChunkSize);
        			}

            		// An empty audio message follows the key frame; it counts one audio frame and
            		// no bytes.
            		AMFPacket audioResetPacket = new AMFPacket(8, stream.getSrc(), 0);
            		if (audioResetPacket != null)
            		{
            			packetStats[0] += 0;
            			packetStats[1] += 1;
            			
            			totalBytesOut += packetOutput(out, this.stream.getParent(), audioResetPacket, audioTCOut, amfPktInfoAudio, workBuffer, sendChunkSize);
            			amfPktInfoAudio.setNew(true);
            		}
            		
	        		// Only codec ids 7 and 12, read from the key frame, get the five-byte end
	        		// marker below; it is counted as five video bytes.
	        		if (codec == 7 || codec == 12)
					{
						// video key frame header with packet type 2 (end of sequence)
						AMFPacket endPacket = new AMFPacket(9, stream.getSrc(), 5);
			    	
						if (endPacket != null)
						{
							packetStats[2] += 5;
							packetStats[3] += 1;
		    		
							byte[] data = new byte[5];
							data[0] = 0x17;
							data[1] = 2;
							data[2] = 0x00;
							data[3] = 0x00;
							data[4] = 0x00;
						
							endPacket.addData(data, 0, data.length);
							totalBytesOut += packetOutput(out, this.stream.getParent(), endPacket, videoTCOut, amfPktInfoVideo, workBuffer, sendChunkSize);
						}
					}
            		
        			// The stop event is logged and listeners told once, guarded by the parent's
        			// flag that the start path set.
        			if (this.stream.getParent().isSendPlayStopLogEvent())
    				{
        				this.stream.getParent().setSendPlayStopLogEvent(false);
        				
        				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.copyValueOf("", 45 * 51), "", 200, this.stream.getParent().getName());
        				this.stream.getParent().notifyActionStop();
    				}
        			
					// Status code 2 and play stop close the one-frame playback; sendPlayStop is
					// cleared because no later start is owed a stop.
					totalBytesOut += this.stream.getParent().sendPlayStatus(out, videoTCOut, 2, 0.0, 0.0);				
                	totalBytesOut += this.stream.getParent().sendPlayStop(out, videoTCOut, this.stream.getParent().getName());     
            		sendPlayStop = false;

					sendFirstKeyFrame = false;
            	}
               	// Set whenever a key frame was found, even if sendFirstKeyFrame was already false,
               	// which ends this playback mode.
               	playlistEnd = true;
	        }		
		}
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());
		
		return totalBytesOut;
	}

	protected List getPlayPackets(IMediaStream mediaStream)
	{
		return mediaStream.getPlayPackets();
	}

	/**
	 * Protected hooks over the stream's buffer accessors; the play paths read the buffer through
	 * them in places, so subclasses can change what they return.
	 */
	protected AMFPacket getLastKeyFrame(IMediaStream mediaStream)
	{
		return mediaStream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream mediaStream)
	{
		return mediaStream.getLastPacket();
	}

	/**
	 * Scans the buffer from newest to oldest and returns the last audio and last video timecodes,
	 * each -1 when that type is absent, stopping once both are found. Packets audio 900, video
	 * 950, audio 980 give {980, 950}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		long[] timeCodes = new long[2];
		timeCodes[0] = -1;
		timeCodes[1] = -1;

		for (int i = playPackets.size() - 1; i >= 0; i--)
		{
			AMFPacket amfPacket = (AMFPacket)playPackets.get(i);
			
			int packetType = amfPacket.getType();
			long absTC = amfPacket.getAbsTimecode();
			if (packetType == 8)
			{
				if (timeCodes[0] == -1)
					timeCodes[0] = absTC;
			}
			else if (packetType == 9)
			{
				if (timeCodes[1] == -1)
					timeCodes[1] = absTC;
			}
			
			if (timeCodes[0] >= 0 && timeCodes[1] >= 0)
				break;
		}	
		
		return timeCodes;
	}
	
	/**
	 * Runs one delivery pass. If that pass reached a pending switch's target, it renames the
	 * player's stream, sets lastSeq just before the chosen key frame, and runs a second pass on
	 * the new stream in the same call. The flags set here give the new stream's first packet a
	 * switch notice and put codec configuration before its first audio and video.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats)
	{
		int totalBytesOut = 0;
		
		// Counted before both passes, so one burst start and one burst end frame everything this
		// call writes.
		startPacketsSent = packetsSent;
		totalBytesOut += playAllInternal(stream, out, amfPktInfoAudio, amfPktInfoVideo, amfPktInfoData, packetStats);
		
        IMediaStream switchStream = null;
		LivePlayerSwitch playerSwitchAction = liveSwitch.get();
		if (playerSwitchAction != null && playerSwitchAction.switchTimecodeFound)
		{
       	    sendPlaySwitch = true;
       	    sendFirstAudioFrame = true;
        	sendFirstVideoFrame = true;
       	    // switchVideoKeyFrameSeq is one below the key frame's sequence, so the next pass
       	    // starts exactly at that key frame.
       	    lastSeq = playerSwitchAction.switchVideoKeyFrameSeq;
       	    
       	    ((MediaStream)this.stream.getParent()).setJustName(playerSwitchAction.getName());
       	    switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		    this.stream.getParent().getPlayer().switchPlay();
		    // Clearing the switch lets a new switchName request start over.
		    liveSwitch.set(null);
		}

		if (switchStream != null)
			totalBytesOut += playAllInternal(switchStream, out, amfPktInfoAudio, amfPktInfoVideo, amfPktInfoData, packetStats);
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());
			
		return totalBytesOut;
	}
			
	/**
	 * Sends the packets buffered after lastSeq and returns the bytes written. It reads receive
	 * settings, waits for buffer fill before the first send, picks a start point, estimates client
	 * lag from the previous tracker, advances any pending switch, then writes each packet at its
	 * rebased timecode. The first written packet is preceded by play start, metadata,
	 * configuration and the start key frame; lastSeq, the size average and a new LiveTracker carry
	 * state onward.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats)
	{
		int totalBytesOut = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		boolean sendAudioFrame = true;
		boolean sendVideoFrame = true;
		int sendVideoFPS = -1;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		
		// Receive flags and frame rate are read under the parent stream's monitor so the three
		// values come from one moment.
		synchronized(this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			sendVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		long currentDiff = 0;
		long currentTimeMillis = System.currentTimeMillis();
		// Logs the wall time between successive calls when timing debug is on; calls at 1000 and
		// 1040 log 40, and the first call logs 0.
		if (packetTimecodeDebug != null)
		{
			currentDiff = 0;
			if (packetTimecodeDebug.lastCallTime >= 0)
				currentDiff = currentTimeMillis - packetTimecodeDebug.lastCallTime;
			
			packetTimecodeDebug.lastCallTime = currentTimeMillis;
			String logStr = Base64.split(85 + 29, "") + this.stream.getParent().getContextStr() + Base64.split(189 / 36, "") + currentDiff;
			
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(logStr);
			else
				WMSLoggerFactory.getLogger(null).info(logStr);
		}
		
		synchronized(lock)
		{
			LivePlayerSwitch playerSwitchAction = liveSwitch.get();
			
			List playPackets = getPlayPackets(stream);

            AMFPacket targetVideoKeyFrame = stream.getLastKeyFrame();
            
            // Runs once after each reset; a client reporting live repeater capabilities also
            // switches on original timecodes.
            if (checkStreamProperties)
            {
		        isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
		        if (checkBurstCapable)
		        	isBurstCapable = isBurstCapable(this.stream.getParent());
		        checkStreamProperties = false;
		        
		        IClient client = this.stream.getParent().getClient();
		        if (client != null && client.getLiveRepeaterCapabilities() > 0)
		        	sendOriginalTimecodes = true;
            }
            
            Client client = (Client)this.stream.getParent().getClient();
            int sendChunkSize = client.getSendChunkSize();

            AMFPacket targetVideoPacket = null;
            
            // packetStats: [0,1] audio bytes/frames, [2,3] video, [4,5] data, [6,7] filtered-out video
            int sendVideoFilter = 7;
            // Both throttle settings start permissive on each call and are tightened only by the
            // lag estimate or the receive frame rate.
            boolean dropAudio = false;
            
            long bandwidthDiff = 0;
            
            LiveTracker liveTracker = null;
            ClientWriteListener clientWriteListener = client.getWriteListener();
            // Key under which this player's tracker is stored on the client's write trackers; it
            // is built from a fixed prefix and the parent's source id, so different streams on one
            // client keep separate entries.
            String trackerKey = Base64.split(15 * 7, "") + this.stream.getParent().getSrc();
            
            int playPacketSize = playPackets.size();
            // Labelled block: break sendPackets skips all sending for this call, while the average
            // and tracker steps after it still run.
            sendPackets:
            {
	            // An empty buffer is remembered, which later disables instant-on start selection
	            // unless waitForBufferFill is set.
	            if (playPacketSize == 0)
	            	bufferEmptyOnce = true;
	            else
	            {
	            	AMFPacket packet1 = (AMFPacket)playPackets.get(0);
	
	            	// The buffer-fill wait applies only before the first key frame is sent.
	            	// waitingTime is the smaller of the stream's buffer time and
	            	// maximumLiveLatency, so buffer time 3000 and latency 8000 give 3000.
	            	if (waitForBufferFill && sendFirstKeyFrame)
	            	{
	            		boolean waitingForBufferFill = true;
	            		long waitingTime = Math.min((long)this.stream.getParent().getBufferTime(), (long)maximumLiveLatency);
	            		// The first call only starts the clock; the wait is abandoned once more
	            		// wall time than waitingTime has passed, unless waitForBufferKeyFrame
	            		// keeps it going.
	            		if (waitForBufferFillStarTime == -1)
	            			waitForBufferFillStarTime = currentTimeMillis;
	            		else if ((currentTimeMillis - waitForBufferFillStarTime) > waitingTime && !waitForBufferKeyFrame)
	            			waitingForBufferFill = false;
	            		
	            		if (waitingForBufferFill && waitingTime > 0)
	            		{
	            			// Holds back while the buffer spans less than waitingTime, and a
	            			// waitingTime of 0 skips the wait. Packets at 10000 to 12500 with
	            			// waitingTime 3000 span 2500, so nothing is sent.
	            			if ((((AMFPacket)playPackets.get(playPacketSize-1)).getAbsTimecode() - packet1.getAbsTimecode()) < waitingTime)
	            				break sendPackets;
	            			
	            			// With no key frame yet and more than two video packets buffered,
	            			// sending keeps waiting; the count stops at three since that settles
	            			// the test.
	            			if (waitForBufferKeyFrame && targetVideoKeyFrame == null)
	            			{
	            				int videoPacketCount = 0;
	            				for(int i = 0; i < playPacketSize; i++)
	            				{
	            					AMFPacket videoPacket = (AMFPacket)playPackets.get(i);
	            					if (videoPacket.getType() == 9 && ++videoPacketCount > 2)
	            						break;
	            				}
	            				if (videoPacketCount > 2)
	            					break sendPackets;
	            			}
	            		}
	            	}
	            	
	                long firstPacketSeq = packet1.getSeq();
	
	                // send playlist packets
	                int startIdx = lastSeq == -1 ? 0 : (int)((lastSeq - firstPacketSeq) + 1);
	                // startIdx is the buffer index after lastSeq, so first buffered seq 100 and
	                // lastSeq 104 give 5. A lastSeq older than the buffer gives a negative value,
	                // which is clamped to 0.
	                if (startIdx < 0)
	                	startIdx = 0;
	
	                // When lastSeq is already the newest packet, startIdx equals the size and
	                // nothing is sent.
	                if (startIdx < playPacketSize)
	                {
	                    // Instant-on start selection runs only for the first key frame with
	                    // instantOn set, and only while the buffer was never seen empty or
	                    // waitForBufferFill is on.
	                    if ((!bufferEmptyOnce || waitForBufferFill) && (instantOn && sendFirstKeyFrame))
	                    {
	                        long firstTC = -1;
	                        int pos = -1;
	                        trackerBufferTime = 0;
	                        long bufferTime = this.stream.getParent().getBufferTime();
		                	// Scans newest to oldest over audio and video only. firstTC is the
		                	// newest timecode, trackerBufferTime tracks the span until pos is set,
		                	// and pos is the first index whose span exceeds the buffer time.
		                	// Newest 20000, buffer time 3000 and a packet at 16900 set pos there
		                	// with span 3100.
		                	for(int i = playPacketSize - 1; i >= 0; i--)
		                	{
		                    	AMFPacket amfPacket = (AMFPacket)playPackets.get(i);
		                    	int type = amfPacket.getType();
		                        if (type == 9 || type == 8)
		                        {
		                        	long tc = amfPacket.getAbsTimecode();
		                        	if (firstTC == -1)
		                        		firstTC = tc;
		                        	else
		                        	{
		                        		if (pos == -1)
		                        			trackerBufferTime = firstTC - tc;
		                        		if (pos == -1 && firstTC - tc > bufferTime)
		                        			pos = i;
		                        	}
		                        	
		                        	if (type == 9)
		                        	{
	                                    boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
	                                    // With enhanced seek, the scan goes on past pos to find a
	                                    // key frame at or before it. It stops at the first one
	                                    // whose span reaches instantOnBufferTime, or at the first
	                                    // one when that setting is 0 or less; otherwise older key
	                                    // frames replace earlier choices.
	                                    if (isEnhancedSeekCapable)
	                                    {
			                                if (pos != -1 && isVideoKeyFrame)
			                                {
			                                	targetVideoPacket = amfPacket;
			                                	if (instantOnBufferTime <= 0 || (firstTC - tc) >= instantOnBufferTime)
			                                		break;
			                                }
	                                    }
	                                    else if (isVideoKeyFrame)
	                                    	targetVideoPacket = amfPacket;
		                        	}
		                        	
		                        	if (!isEnhancedSeekCapable && pos != -1)
		                        		break;
		                        }
		                	}
		                	// With no span beyond the buffer time, sending starts at index 0.
		                	startIdx = pos < 0 ? 0 : pos;
	                    }
	
	                    // A buffer whose first packet does not follow lastSeq means packets were
	                    // missed, so video waits for the next key frame.
	                    if (startIdx == 0 && (lastSeq != -1 && ((AMFPacket)playPackets.get(startIdx)).getSeq() != lastSeq+1))
	                    	waitForKeyFrame = true;
	                    
	                    // For the lag estimate, the write listener's last tracker tells how many
	                    // of that write's bytes have been sent; only trackers from this player's
	                    // current start count.
	                    ClientResponseTracker lastWriteTracker = clientWriteListener.getLastTracker();
	                    LiveTracker prevLiveTracker = lastWriteTracker == null ? null : (LiveTracker)lastWriteTracker.getInfo(trackerKey);
	                    if (prevLiveTracker != null && lastSentLiveTracker != null && prevLiveTracker.trackerSeq >= trackerStartSeq)
	                    {
	                        long trackerSent = lastWriteTracker.getSent();
	                        long trackerSize = lastWriteTracker.getSize();
	                        // Interpolates the timecode the client has received by bytes sent:
	                        // firstTC 1000, lastTC 2000 and 250 of 1000 bytes give 1250. If the
	                        // newest tracker ends at 5000 with trackerBufferTime 500, the lag is
	                        // 3250, above the default 3000, so audio and all video drop.
	                        long trackerCurrentTC = prevLiveTracker.firstTC + (((prevLiveTracker.lastTC - prevLiveTracker.firstTC) * trackerSent)/trackerSize);
	                        bandwidthDiff = lastSentLiveTracker.lastTC - trackerCurrentTC;
	                        bandwidthDiff -= trackerBufferTime;
	                        
	                        if (!disableLowBandwidthThrottling)
	                        {
		                        // Filters tighten with lag: above behindDropKFrames no video (mask
		                        // 0), above behindDropPFrames key frames only (1), above
		                        // behindDropDFrames key and inter frames (3), and otherwise all
		                        // frames (7).
		                        if (bandwidthDiff > behindDropAudio)
		                        	dropAudio = true;
		                        
		                        if (bandwidthDiff > behindDropKFrames)
		                        	sendVideoFilter = 0;
		                        else if (bandwidthDiff > behindDropPFrames)
		                        	sendVideoFilter = 1;
		                        else if (bandwidthDiff > behindDropDFrames)
		                        	sendVideoFilter = 3;
	                        }
	                        
	                        // The debug line is written only when the mask differs from the
	                        // previous call's.
	                        if (lastTCFilter != sendVideoFilter)
	                        {
	                        	WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.copyValueOf("", -63 - 48) + trackerKey + JSON.copyValueOf("", 39 * 61) + lastTCFilter + "" + sendVideoFilter + Base64.split(17 + 95, "") + bandwidthDiff + JSON.copyValueOf("", 658 / 176) + lastSentLiveTracker.lastTC + JSON.copyValueOf("", 1146 / 215) + prevLiveTracker.lastTC + Base64.split(146 / 31, "") + trackerBufferTime + JSON.copyValueOf("", 29 - -60) + lastTC);
	                        }
	                        
	                        lastTCFilter = sendVideoFilter;
	                    }
	                    
	                    // Left at 0 when no usable tracker exists.
	                    lastTCOffset = bandwidthDiff;
	                    
	                    // A receive frame rate of -2 drops disposable frames and -3 keeps only key
	                    // frames, each applied only when lag throttling left a looser mask; -3
	                    // also makes video restart at a key frame.
	                    if (sendVideoFPS < -1)
	                    {
	                    	if (sendVideoFPS == -2 && sendVideoFilter == 7)
	                    		sendVideoFilter = 3;
	                    	else if (sendVideoFPS == -3 && (sendVideoFilter == 7 || sendVideoFilter == 3))
	                    	{
	                    		sendVideoFilter = 1;
	                    		waitForKeyFrame = true;
	                    	}
	                    }
	                    
	                    // A pending switch is advanced across calls: first its timecode offset is
	                    // decided, then a starting sequence in the new stream, then the key frame
	                    // to switch on.
	                    if (playerSwitchAction != null)
	                    {
	    				    List switchPlayPackets = null;
	    					IMediaStream switchStream = this.stream.getParent().getStreams().getStream(playerSwitchAction.getName());
	    					
	    					// Timecode difference, in milliseconds, up to which the two streams
	    					// count as aligned.
	    					long tcOffset = 300;
	    					
	    					if (switchStream != null)
	    						switchPlayPackets = switchStream.getPlayPackets();
	    					
	    					// switchMode -1: not decided yet
	    					if (playerSwitchAction.switchMode == -1)
	    					{
	    		            	// Transition 12 forces offset mode without comparing timecodes,
	    		            	// leaving the offset at 0.
	    		            	if (playerSwitchAction.getPlayerTransition() == 12)
	    		            		playerSwitchAction.switchMode = 1;
	    		            	
	    		            	long switchTCOffset = 0;
	    		            	if (playerSwitchAction.switchMode == -1)
	    		            	{
	        		            	int switchMode = 1;
	        		            	if (switchPlayPackets != null && switchPlayPackets.size() > 0)
	        		            	{
	                					// Compares the newest audio and newest video timecodes of
	                					// both buffers and takes the delta with the smaller
	                					// magnitude. Video 10000 vs 10150 and audio 10020 vs 10400
	                					// give deltas 150 and 380, so 150 is chosen, which is
	                					// within 300 and selects mode 0.
	                					long[] srcTimeCodes = getLastPacketTimecodes(playPackets);
	                					long[] dstTimeCodes = getLastPacketTimecodes(switchPlayPackets);
	
	                					long timeCodeDelta[] = new long[2];
	                					
	                					boolean[] foundTC = new boolean[2];
	                					timeCodeDelta[0] = -1;
	                					timeCodeDelta[1] = -1;
	                					
	                					if (srcTimeCodes[0] >= 0 && dstTimeCodes[0] >= 0)
	                					{
	                						timeCodeDelta[0] = dstTimeCodes[0] - srcTimeCodes[0];
	                						foundTC[0] = true;
	                					}
	                					if (srcTimeCodes[1] >= 0 && dstTimeCodes[1] >= 0)
	                					{
	                						timeCodeDelta[1] = dstTimeCodes[1] - srcTimeCodes[1];
	                						foundTC[1] = true;
	                					}
	                					
	                					if (foundTC[0] && foundTC[1])
	                					{
		                					if (Math.abs(timeCodeDelta[1]) < Math.abs(timeCodeDelta[0]))
		                						switchTCOffset = timeCodeDelta[1];
		                					else
		                						switchTCOffset = timeCodeDelta[0];	                						
	                					}
	                					else if (foundTC[1])
	                						switchTCOffset = timeCodeDelta[1];
	                					else
	                						switchTCOffset = timeCodeDelta[0];
	                					
	                					if (Math.abs(switchTCOffset) <= tcOffset)
	                						switchMode = 0;
	        		            	}	  
	        		            	// An empty or missing new stream leaves mode 1 with offset 0.
	        		            	playerSwitchAction.switchMode = switchMode;      		            	
	    		            	}
	    		            	
	        		            // Mode 0 treats the streams as aligned and uses offset 0; mode 1
	        		            // shifts the switch target by the measured delta.
	        		            switch (playerSwitchAction.switchMode)
	        		            {
	        		            	case 0:
	        		            		playerSwitchAction.switchTimecodeOffset = 0;
	        		            		break;
	        		            	case 1:
	        		            		playerSwitchAction.switchTimecodeOffset = switchTCOffset;
	        		            		break;
	        		            }	            
	    					}
	
	    					// Picks where to start reading the new stream. It first takes the
	    					// source's pending span from startIdx, the larger of its video and
	    					// audio spans. Scanning the new stream back from its newest packet, it
	    					// then picks the first packet lying that span or more behind the
	    					// newest of its type. With span 800 and newest new-stream video at
	    					// 20000, the first video at 19200 or earlier is chosen; if none is
	    					// found, index 0 is used.
	    					if (playerSwitchAction.lastSeq == -1 && switchPlayPackets != null)
	    					{
	    						int len = switchPlayPackets.size();
	    						if (len > 0)
	    						{
	    							long srcEndTC = -1;
	    							long srcEndAudioTC = -1;
	    							long srcStartTC = -1;
	    							long srcStartAudioTC = -1;
	    							
	    							for(int i = startIdx; i < playPacketSize; i++)
	    							{
	    								AMFPacket amfPacket = (AMFPacket)playPackets.get(i);
	        			                int type = amfPacket.getType();
		                            long absTC = amfPacket.getAbsTimecode();
		                            if (type == 8)
		                            {
		                            	if (srcStartAudioTC == -1)
		                            		srcStartAudioTC = absTC;
		                            	srcEndAudioTC = absTC;
		                            }
		                            else if (type == 9)
		                            {
		                            	if (srcStartTC == -1)
		                            		srcStartTC = absTC;
		                            	srcEndTC = absTC;        	                            	
		                            }
	    							}
	    							
	    							long minSrcSpan = Math.max(srcEndTC - srcStartTC, srcEndAudioTC - srcStartAudioTC);
	    							
	    							srcStartAudioTC = -1;
	    							srcStartTC = -1;
	    							int startPacketIdx = -1;
	    							
	    							for(int i = len-1; i >= 0; i--)
	    							{
	    								AMFPacket amfPacket = (AMFPacket)switchPlayPackets.get(i);
	        			                int type = amfPacket.getType();
	        			                long absTC = amfPacket.getAbsTimecode();
		                            if (type == 8)
		                            {
		                            	if (srcStartAudioTC == -1)
		                            		srcStartAudioTC = absTC;
		                            	else if (srcStartAudioTC - absTC >= minSrcSpan)
		                            	{
		                            		startPacketIdx = i;        	                            		
		                            		break;
		                            	}
		                            }
		                            else if (type == 9)
		                            {
		                            	if (srcStartTC == -1)
		                            		srcStartTC = absTC;
		                            	else if (srcStartTC - absTC >= minSrcSpan)
		                            	{
		                            		startPacketIdx = i;        	                            		
		                            		break;
		                            	}
		                            }
	    							}
	    							
	    							if (startPacketIdx < 0)
	    								startPacketIdx = 0;
	    							
	   				                AMFPacket packet = (AMFPacket)switchPlayPackets.get(startPacketIdx);
	    							playerSwitchAction.lastSeq = packet.getSeq();
	    						}
	    					}
	    					
	    					// Scans the new stream after lastSeq for key frames, advancing lastSeq
	    					// over every packet looked at, so later calls see only new packets.
	    					// The last key frame found sets switchVideoKeyFrameSeq to one below
	    					// its sequence and the target to its timecode plus the offset; a key
	    					// frame at 30000 with offset 150 targets 30150.
	    					if (playerSwitchAction.lastSeq >= 0 && playerSwitchAction.switchVideoKeyFrameSeq < 0 && switchPlayPackets != null)
	    					{
	    						int len = switchPlayPackets.size();
	    						if (len > 0)
	    						{
			                        AMFPacket packetFirst = (AMFPacket)switchPlayPackets.get(0);
			                        long switchFirstSeq = packetFirst.getSeq();
		
			                        // lastSeq is at least 0 here, so this is the index after it in
			                        // the new buffer, clamped to 0.
			                        int switchStartIdx = playerSwitchAction.lastSeq == -1 ? 0 : (int)((playerSwitchAction.lastSeq - switchFirstSeq) + 1);
									if (switchStartIdx < 0)
										switchStartIdx = 0;
			                        
			                        if (switchStartIdx < len)
			    					{
				                        for(int i = switchStartIdx; i < len; i++)
				                        {
				                        	AMFPacket amfPacket = (AMFPacket)switchPlayPackets.get(i);
				                        	long seq = amfPacket.getSeq();
				                        	int type = amfPacket.getType();       	                            
				                        	
				                        	playerSwitchAction.lastSeq = seq;
				                        	
		        							if (type == 9 && FLVUtils.isVideoKeyFrame(amfPacket))
		        							{
			                                    long currentVideoTC = amfPacket.getAbsTimecode();
	        									
	             								playerSwitchAction.switchVideoKeyFrameSeq = seq - 1;
	             								playerSwitchAction.switchTimecodeTarget = currentVideoTC + playerSwitchAction.switchTimecodeOffset;
		        							}
				                        }
			    					}
	    						}
	    					}
	                    }
	
	                    // When video reception is turned back on after the start, video resumes
	                    // only at a key frame.
	                    if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
	                    {
	        				if (receiveVideo)
	        					waitForKeyFrame = true;
	        				lastReceiveVideo = receiveVideo;
	                    }
	                    
	        			// The chunk size can change between calls, so the work buffer is checked
	        			// again before writing.
	        			checkWorkBuffer(sendChunkSize);
	                    long nextSeq = -1;
	                    
	                    // Main send loop from startIdx; each packet is either written at tcOut
	                    // with its packet-info object or skipped by leaving amfPktInfo null.
	                    for(int i = startIdx; i < playPacketSize; i++)
	                    {
	                    	AMFPacket amfPacket = (AMFPacket)playPackets.get(i);
	                        AMFObj amfPktInfo = null;
	                        long absTC = amfPacket.getAbsTimecode();
	                        long tcOut = 0;
	                        int type = amfPacket.getType();
	                        int pktLen = 0;
	                        
	                        if (playerSwitchAction != null)
	                        {
								// Source playback stops at the first video packet reaching the
								// switch target once a key frame is known; that packet and all
								// later ones are left for the new stream, and playAll completes
								// the switch.
								if (type == 9 && playerSwitchAction.switchVideoKeyFrameSeq >= 0 && absTC >= playerSwitchAction.switchTimecodeTarget && !playerSwitchAction.switchTimecodeFound)
									playerSwitchAction.switchTimecodeFound = true;
								if (playerSwitchAction.switchTimecodeFound)
									break;
	                        }
	                        
	                        switch (type)
	                        {
	                        	// Audio packet
	                            case 8:
	                            {
	                            	// Audio is skipped when the client declined audio or the lag
	                            	// estimate dropped it; skipped audio adds nothing to the size
	                            	// average.
	                            	if (!receiveAudio || dropAudio)
	                            		break;
	                            	
	                        		// The first packet of any type sets the timecode origin; with
	                        		// origin 50000, a packet at 50400 goes out at 400.
	                        		if (firstPacketTC == -1)
	                        		{
	                        			tcOut = 0;
	                        			firstPacketTC = absTC;
	                        		}
	                        		else
	                        			tcOut = absTC - firstPacketTC;
	                        		
	                        		if (sendOriginalTimecodes)
	                        			tcOut = absTC;
	                        		
	                        		// Audio older than the origin is not sent.
	                        		if (tcOut < 0)
	                        			break;
	                        		
	                                amfPktInfo = amfPktInfoAudio;
	                                lastTC = tcOut;
	                                lastAudioTC = tcOut;
	                                pktLen = amfPacket.getSize();
	                        		
	                            	packetStats[0] += pktLen;
	                            	packetStats[1] += 1;
	                            }
	                            break;
	
	                            // Video packet
	                            case 9:
	                            {
									int firstByte = amfPacket.getFirstByte();
									int videoCodec = FLVUtils.getVideoCodec(firstByte);
	
		                            // With video declined, only codec 7 and 12 packets continue,
		                            // and they are cut to at most five bytes if sent.
		                            if (!receiveVideo && videoCodec != 7 && videoCodec != 12)
		                            	break;
		                            
									boolean sendVideo = sendVideoFilter == 7;
									if (!sendVideo)
										sendVideo = testVideoFrame(sendVideoFilter, firstByte);
									
									if (sendVideo)
									{
	                        			// Until a key frame arrives, non-key video is skipped
	                        			// entirely rather than counted as filtered.
	                        			if (waitForKeyFrame)
	                        			{
	                        				if (!FLVUtils.isVideoKeyFrame(amfPacket))
	                        					break;
	                        				
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.split(781 / 181, ""));
	                       					waitForKeyFrame = false;
	                        			}
	
	                            		if (firstPacketTC == -1)
	                            		{
	                                		tcOut = 0;
	                            			firstPacketTC = absTC;
	                            		}
	                            		else
	                            			tcOut = absTC - firstPacketTC;
	
	                            		if (sendOriginalTimecodes)
	                            			tcOut = absTC;
	                            		
	                            		if (tcOut < 0)
	                            			break;
	                    				amfPktInfo = amfPktInfoVideo;
	                            		lastTC = tcOut;
	                    				lastVideoTC = tcOut;
	                            		
	                            		// A copy is cut down, so the buffered packet shared with
	                            		// other players stays whole.
	                            		if (!receiveVideo && (videoCodec == 7 || videoCodec == 12))
	                            		{
											int dataLen = Math.min(amfPacket.getSize(), 5);
											amfPacket = amfPacket.clone();
											amfPacket.truncatePacket(dataLen);
	                            		}
	                            		
	                            		pktLen = amfPacket.getSize();
	                                	packetStats[2] += pktLen;
	                                	packetStats[3] += 1;
									}
									else
									{
										// Frames removed by the mask are counted in slots 6 and 7
										// and still feed the size average, although they are not
										// written.
										pktLen = amfPacket.getSize();
	                                	packetStats[6] += pktLen;
	                                	packetStats[7] += 1;
									}
	                            }
	                            break;
	
	                            // Data packet
	                            case 15:
	                            // Types 15 and 18 are data messages; data older than the origin is
	                            // sent at timecode 0 instead of being dropped.
	                            case 18:
	                            {
	                            	if (firstPacketTC == -1)
	                            	{
	                            		tcOut = 0;
	                            		firstPacketTC = absTC;
	                            	}
	                            	else
	                            		tcOut = absTC - firstPacketTC;
	                            	
	                            	if (sendOriginalTimecodes)
	                            		tcOut = absTC;
	                            	
	                            	if (tcOut < 0)
	                            		tcOut = 0;
	                                amfPktInfo = amfPktInfoData;
	                                lastTC = tcOut;
	                                lastDataTC = tcOut;
	                            	
	                            	packetStats[4] += amfPacket.getSize();
	                            	packetStats[5] += 1;
	                            }
	                            break;
	                            
	                            // Other message types are logged and not written.
	                            default:
	                            {
	                            	WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.split(115 + 77, "") + amfPacket.getType());
	                            }
	                            break;
	                        }
	                        
	                        if (pktLen > 0)
	                        {
	                        	// Rolling sum over the last eight sizes: the slot about to be
	                        	// overwritten is subtracted first, so count 10 replaces slot 2.
	                        	avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
	                        	avgPacketSizeTotal += pktLen;
	                        	avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = pktLen;
	                        	avgPacketSizeCount++;
	                        }
	                        
	                        if (amfPktInfo != null)
	                        {
	                        	// The play start notice goes before the first written packet at
	                        	// that packet's timecode, giving firstPacketTC as the start unless
	                        	// original timecodes are sent.
	                        	if (!sentPlayStart)
	                        	{  
	                        		if (sendPlayStop)
	                        		{            			
	                        			totalBytesOut += this.stream.getParent().sendPlayStop(out, tcOut, this.stream.getParent().getName());     
	                        			sendPlayStop = false;
	                        		}
	                        		
	                        		totalBytesOut += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), tcOut, sendOriginalTimecodes ? 0 : firstPacketTC);
	                        		sentPlayStart = true;
	                        		sendPlayStop = true;
	
	        						this.stream.getParent().setSendPlayStopLogEvent(true);
	        						
	            				WMSLoggerFactory.putGlobalLogValue(Base64.split(26 + 2, ""), new Long(0));
	            				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.split(936 / 142, ""), "", 200, this.stream.getParent().getName());
	            				this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
	                        		
	                        		amfPktInfoData.setNew(true);
	                        		amfPktInfoAudio.setNew(true);
	                        		amfPktInfoVideo.setNew(true);
	                        	}
	
	                        	// After a switch, the new stream's first written packet is
	                        	// preceded by a switch notice and any start metadata from the new
	                        	// stream's provider, all at tcOut.
	                        	if (sendPlaySwitch)
	                        	{
	                        		sendPlaySwitch = false;
	    							totalBytesOut += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), tcOut);
	                	            IMediaStreamMetaDataProvider metaProvider = stream.getMetaDataProvider();
	                	            if (metaProvider != null)
	                	            {
	            						List<AMFPacket> metaList = new ArrayList<AMFPacket>();
	            						metaProvider.onStreamStart(metaList, amfPacket.getAbsTimecode());
	            						
	            						if (metaList.size() > 0)
	            						{
	    		    	        			for (AMFPacket metaPacket : metaList)
	    		    	        			{
	    		    	    	            	totalBytesOut += packetOutput(out, this.stream.getParent(), metaPacket, tcOut, amfPktInfoData, workBuffer, sendChunkSize);
	    		    	        			}
	            						}
	                	            }
	                        	}
	                        	
	                        	// One tracker per call covers the source timecodes of every
	                        	// written packet, first to last.
	                        	if (liveTracker == null)
	                        	{
	                        		liveTracker = new LiveTracker();
	                        		liveTracker.firstTC = absTC;
	                        	}
	                        	liveTracker.lastTC = absTC;
	                        	
	                        	boolean doVideoReset = false;
	                        	
	                        	// Start sequence for the first written packet: a data response and
	                        	// metadata, the codec configuration, and the start key frame. With
	                        	// enhanced seek, the video between that key frame and this packet
	                        	// follows.
	                        	if (sendFirstKeyFrame)
	                        	{
	    		            	    	IMediaStreamMetaDataProvider metaProvider = stream.getMetaDataProvider();
	    		    	        		if (metaProvider != null)
	    		    	        		{
	    		    						List<AMFPacket> metaList = new ArrayList<AMFPacket>();
	    		    						metaProvider.onStreamStart(metaList, amfPacket.getAbsTimecode());
	    		    						
	    		    						if (metaList.size() > 0)
	    		    						{
	    		    							ResponseFunction response = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
	    		    					    	response.createSeekMessage(JSON.copyValueOf("", 7 * 13));
	    		    					    	response.setSrc(this.stream.getParent().getSrc());
	    		    					    	response.setType(18);
	    		    					    	response.setTimecode(tcOut);
	    		    					    	AMFDataObj params = new AMFDataObj();
	    		    					      	params.put(Base64.split(96 + 43, ""), new AMFDataItem(JSON.copyValueOf("", -16 - -26)));
	    		    					      	response.addBody(params);
	    		    					      	totalBytesOut += response.write(out, true, sendChunkSize);
	    		    					      	
	    		    		    	        	for (AMFPacket audioPacket : metaList)
	    		    		    	        	{
	    		    			    	        	totalBytesOut += packetOutput(out, this.stream.getParent(), audioPacket, tcOut, amfPktInfoData, workBuffer, sendChunkSize);
	    		    		    	        	}      							
	    		    						}
	    		    	        		}
	    		    	        		
	    		    	        		// true when the start key frame was found by the instant-on scan of the buffer
	    		    	        		boolean bufferKeyFrameFound = true;
	                        		// Without an instant-on choice, the stream's newest key frame
	                        		// is used and the catch-up video below is skipped.
	                        		if (targetVideoPacket == null)
	                        		{
	                        			targetVideoPacket = getLastKeyFrame(stream);
	                        			bufferKeyFrameFound = false;
	                        		}
	                        		
	                        		if (!receiveVideo)
	                        			targetVideoPacket = null;
	                        		
	                        		if (targetVideoPacket != null)
	                        		{
	                        			if (sendFirstVideoFrame)
	                        			{
	                        				// The configuration is looked up for the key frame's
	                        				// timecode and written with the current packet's info
	                        				// object.
	                        				AMFPacket codecConfigPacket = stream.getVideoCodecConfigPacket(targetVideoPacket.getAbsTimecode());
	    		    	        			if (codecConfigPacket != null)
	    		    	        			{
	    		    	        	        	totalBytesOut += packetOutput(out, this.stream.getParent(), codecConfigPacket, tcOut, amfPktInfo, workBuffer, sendChunkSize);        			
	    		    	        			}
	    		    	        			
	                        				sendFirstVideoFrame = false;
	        			        			
	                        				doVideoReset = true;
	                        			}
	                        			
	                        			if (doVideoReset && isEnhancedSeekCapable)
	                        			{
	    									totalBytesOut += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), targetVideoPacket.getFirstByte(), true), tcOut, amfPktInfo, workBuffer, sendChunkSize);
	                        			}
	    		    	        			
	                        			packetStats[2] += targetVideoPacket.getSize();
	                        			packetStats[3] += 1;
	       		                        // The start key frame is written at the current packet's
	       		                        // tcOut, whatever its own timecode.
	       		                        totalBytesOut += packetOutput(out, this.stream.getParent(), targetVideoPacket, tcOut, amfPktInfoVideo, workBuffer, sendChunkSize);
	                        			amfPktInfoVideo.setNew(true);
	                        			
	                        			int videoCodecC = FLVUtils.getVideoCodec(targetVideoPacket);
	                        			
	                        			if (isEnhancedSeekCapable)
	                        			{
		                        			// startPos is the buffer index right after the start
		                        			// key frame; video from there up to, but not
		                        			// including, the current packet is resent at tcOut
		                        			// inside the seek markers.
		                        			int startPos = (int)(targetVideoPacket.getSeq() - firstPacketSeq) + 1;
		                        			
		    								// A key frame taken from the buffer scan lets video
		    								// follow it directly without waiting for another.
		    								if (bufferKeyFrameFound)
		    			                       	waitForKeyFrame = false;
		    								
	                        				if (bufferKeyFrameFound && startPos >= 0 && startPos < playPacketSize)
		                        			{
		                        				int allVideoCount = 0;
	
		                        				for (int l = startPos; l < i; l++)
		                        				{
		                        					AMFPacket resetPacket = (AMFPacket)playPackets.get(l);
	
		                        					if (resetPacket.getType() != 9)
		                        						continue;
	
				                        			// For other codecs, or packets under five bytes,
				                        			// disposable frames (type 3) are left out of the
				                        			// catch-up.
				                        			if ((videoCodecC != 7 && videoCodecC != 12) || resetPacket.getSize() < 5)
				                        			{
			                        					if (FLVUtils.getFrameType(resetPacket.getFirstByte()) == 3)
			                        						continue;
				                        			}
				                        			else
				                        			{
						                        		// clone the packet if we need to modify timecode
			                        					AMFPacket clonePacket = resetPacket;
				                        				// Codec 7 and 12 catch-up frames are copied, and the
				                        				// three-byte composition offset at byte 2 is shifted
				                        				// by their distance from the current packet, since
				                        				// all go out at one tcOut. A frame at 4900 with
				                        				// offset 0 and a current packet at 5000 gets offset
				                        				// -100.
				                        				resetPacket = clonePacket.clone(true);
				                        				byte[] data = resetPacket.getData();
				                        				long videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
			
				                        				videoTimecodeOffset += resetPacket.getAbsTimecode()-amfPacket.getAbsTimecode();
			
				                        				BufferUtils.intToByteArray((int)videoTimecodeOffset, data, 2, 3);
				                        			}
	
		                        					packetStats[2] += resetPacket.getSize();
		                        					packetStats[3] += 1;
		                        					totalBytesOut += packetOutput(out, this.stream.getParent(), resetPacket, tcOut, amfPktInfoVideo, workBuffer, sendChunkSize);
		                        					allVideoCount++;
		                        				}
		                        			}
	                        			}
	        							
	    			        			if (doVideoReset && isEnhancedSeekCapable)
	    			        			{
	    									totalBytesOut += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), targetVideoPacket.getFirstByte(), false), tcOut, amfPktInfo, workBuffer, sendChunkSize);
	    			        			}
	    			        			doVideoReset = false;
	                        		}
	
	                                // From now on, lag estimates use only trackers from this call
	                                // onward; receive settings are recorded as the baseline for
	                                // change checks.
	                                trackerStartSeq = liveTracker.trackerSeq;
	                                sendFirstKeyFrame = false;
	
	                                lastReceiveAudio = receiveAudio;
	                                lastReceiveVideo = receiveVideo;
	                                lastReceiveVideoFPS = sendVideoFPS;
	                        	}
	                        	else
	                        	{
	                        		// After the start, toggling audio reception sends a seek
	                        		// notice if audio came back on, and an empty audio message in
	                        		// either case.
	                        		if (lastReceiveAudio != receiveAudio)
	                        		{
										if (receiveAudio)
				                            totalBytesOut += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), tcOut);
										
										AMFPacket audioResetPacket = new AMFPacket(8, stream.getSrc(), 0);
				                    	if (audioResetPacket != null)
				                    	{
		        		                    packetStats[0] += 0;
		        		                    packetStats[1] += 1;
		        		                    
				                        	totalBytesOut += packetOutput(out, this.stream.getParent(), audioResetPacket, tcOut, amfPktInfoAudio, workBuffer, sendChunkSize);
				                    	}
				                    	lastReceiveAudio = receiveAudio;
	                        		}
	                        	}
	                        	
	                        	// The first audio and the first video since a reset or switch get
	                        	// their codec configuration before them; an audio start also gets
	                        	// an empty audio message.
	                        	if (sendFirstAudioFrame || sendFirstVideoFrame)
	                        	{
	                        		if (type == 8 && sendFirstAudioFrame)
	                        		{
	                        			AMFPacket audioResetPacket = new AMFPacket(8, stream.getSrc(), 0);
				                    	if (audioResetPacket != null)
				                    	{
				                    		packetStats[0] += 0;
				                    		packetStats[1] += 1;
		
				                        	totalBytesOut += packetOutput(out, this.stream.getParent(), audioResetPacket, tcOut, amfPktInfoAudio, workBuffer, sendChunkSize);
			            	     			amfPktInfoAudio.setNew(true);
				                    	}  
									
										audioResetPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
										if (audioResetPacket != null)
										{
								        	totalBytesOut += packetOutput(out, this.stream.getParent(), audioResetPacket, tcOut, amfPktInfo, workBuffer, sendChunkSize);
										}
										
	                        			sendFirstAudioFrame = false;
	                        		}
	                        		else if (type == 9 && sendFirstVideoFrame)
	                        		{
										AMFPacket videoResetPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
										if (videoResetPacket != null)
										{
								        	totalBytesOut += packetOutput(out, this.stream.getParent(), videoResetPacket, tcOut, amfPktInfo, workBuffer, sendChunkSize);
										}
										
										sendFirstVideoFrame = false;
	    			        			
	                        			doVideoReset = true;
	                        		}
	                        	}
	                        		
	                    		// Timing debug: the first 30 packets of each type reset the
	                    		// baseline, and after that each packet logs wallDiff, the expected
	                    		// wall time minus now. A baseline of wall 10000 at tc 0 and a
	                    		// packet at tc 2000 sent at 11500 give 500, so the packet is 500
	                    		// ms early.
	                    		if (packetTimecodeDebug != null)
	                    		{
	                    			currentTimeMillis = System.currentTimeMillis();
	                    			
	                    			if (type == 8)
	                    			{
	                    				if (packetTimecodeDebug.audioCount < 30)
	                    				{
	                        				packetTimecodeDebug.audioStartWall = currentTimeMillis;
	                        				packetTimecodeDebug.audioStartTC = tcOut;
	                        				packetTimecodeDebug.audioCount++;
	                        				packetTimecodeDebug.audioLastTC = tcOut;
	                    				}
	                    				else
	                    				{
	                        				String firstByteHex = StringUtils.intToHexStr((int)amfPacket.getFirstByte() & 0xFF, 2);
	                        				String sizeStr = StringUtils.intToStr(amfPacket.getSize(), 5);
	                        				long wallDiff = packetTimecodeDebug.audioStartWall + (tcOut - packetTimecodeDebug.audioStartTC) - currentTimeMillis;
	                        				String wallDiffStr = wallDiff + "";
	                        				if (wallDiff > 0)
	                        					wallDiffStr = " " + wallDiff;
	                        				long tcDiff = tcOut - packetTimecodeDebug.audioLastTC;
	
	                        				String logStr = JSON.copyValueOf("", 52 + 118) + this.stream.getParent().getContextStr() + JSON.copyValueOf("", 61 * 57) + firstByteHex + JSON.copyValueOf("", 384 / 108) + sizeStr + Base64.split(1030 / 150, "") + tcOut + "" + tcDiff + "" + currentTimeMillis + "" + wallDiffStr;
	                    					
	                            			if (isDebugLog)
	                            				WMSLoggerFactory.getLogger(null).debug(logStr);
	                            			else
	                            				WMSLoggerFactory.getLogger(null).info(logStr);
	                        				
	                        				packetTimecodeDebug.audioLastTC = tcOut;
	                    				}
	                    			}
	                    			else if (type == 9)
	                    			{
	                    				if (packetTimecodeDebug.videoCount < 30)
	                    				{
	                    					packetTimecodeDebug.videoStartWall = currentTimeMillis;
	                    					packetTimecodeDebug.videoStartTC = tcOut;
	                        				packetTimecodeDebug.videoLastTC = tcOut;
	                    					packetTimecodeDebug.videoCount++;
	                    				}
	                    				else
	                    				{
	                        				String firstByteHex = StringUtils.intToHexStr((int)amfPacket.getFirstByte() & 0xFF, 2);
	                        				String sizeStr = StringUtils.intToStr(amfPacket.getSize(), 5);
	                        				long wallDiff = packetTimecodeDebug.videoStartWall + (tcOut - packetTimecodeDebug.videoStartTC) - currentTimeMillis;
	                        				String wallDiffStr = wallDiff + "";
	                        				if (wallDiff > 0)
	                        					wallDiffStr = " " + wallDiff;
	                        				long tcDiff = tcOut - packetTimecodeDebug.videoLastTC;
	                        					
	                        				String logStr = JSON.copyValueOf("", 68 + 64) + this.stream.getParent().getContextStr() + Base64.split(21 * 21, "") + firstByteHex + JSON.copyValueOf("", 851 / 247) + sizeStr + Base64.split(-6 - 9, "") + tcOut + "" + tcDiff + "" + currentTimeMillis + "" + wallDiffStr;
	                        				
	                        				if (isDebugLog)
	                        					WMSLoggerFactory.getLogger(null).debug(logStr);
	                        				else
	                        					WMSLoggerFactory.getLogger(null).info(logStr);
	                        					                            				
	                        				packetTimecodeDebug.videoLastTC = tcOut;
	                    				}
	                    			}
	                    		}
	                    		
	                        	// Seek markers around the packet are written only when this packet
	                        	// triggered a fresh video configuration and the client allows
	                        	// them.
	                        	if (doVideoReset && isEnhancedSeekCapable)
	                        	{
									totalBytesOut += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), true), tcOut, amfPktInfo, workBuffer, sendChunkSize);
	                        	}
	                    		
	                        	totalBytesOut += packetOutput(out, this.stream.getParent(), amfPacket, tcOut, amfPktInfo, workBuffer, sendChunkSize);
	                        	
	                        	if (doVideoReset && isEnhancedSeekCapable)
	                        	{
									totalBytesOut += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), false), tcOut, amfPktInfo, workBuffer, sendChunkSize);
	                        	}
	                        }
	                        
	                        // Recorded for each packet that passed the switch check, written or
	                        // skipped, so those packets are not revisited.
	                        nextSeq = amfPacket.getSeq();
	                        
	                        // A positive play length ends playback once the rebased timecode
	                        // reaches it; playLen 30000.4 rounds to 30000. Stop events, status
	                        // code 2 and play stop follow, and later calls return 0.
	                        if (playLen > 0 && tcOut >= Math.round(playLen))
	                        {
	                        	if (this.stream.getParent().isSendPlayStopLogEvent())
	                    		{
	                        		this.stream.getParent().setSendPlayStopLogEvent(false);
	                        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.split(67 + 1, ""), "", 200, this.stream.getParent().getName());
	                        		this.stream.getParent().notifyActionStop();
	                    		}
								
	                			totalBytesOut += this.stream.getParent().sendPlayStatus(out, tcOut, 2, 0.0, 0.0);				
	                            totalBytesOut += this.stream.getParent().sendPlayStop(out, tcOut, this.stream.getParent().getName());                
	                        	playlistEnd = true;
	                        	break;
	                        }
	                    }
	
	                    // Key-frame-only or no-video masks leave gaps in the inter-frame chain, so
	                    // the next call waits for a key frame.
	                    if (sendVideoFilter == 0 || sendVideoFilter == 1)
	                    	waitForKeyFrame = true;
	                    
	                    if (nextSeq != -1)
	                    	lastSeq = nextSeq;
	                }
	            }
            }
            
            long avgPacketSize = 0;
            // The average is used only after more than 16 sizes are recorded. A total of 2400
            // gives 300, below the default threshold 500, so reference writes stop; a threshold of
            // 0 or less leaves the setting as it is.
            if (avgPacketSizeCount > (avgPacketSizes.length << 1))
            {
            	avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
            	if (referenceWritePacketSizeThreshold > 0)
            		referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
            }
            
            // Per-call debug summary with bytes, average size, mask, time since the previous call,
            // lag and write mode.
            if (isDebugLog)
            {
            	currentTimeMillis = System.currentTimeMillis();
            	long timeDiff = lastSendTime == -1 ? 0 : currentTimeMillis - lastSendTime;
            	lastSendTime = currentTimeMillis;
            	WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.copyValueOf("", -16 - 19) + this.stream.getParent().getClientId() + JSON.copyValueOf("", 267 / 51) + totalBytesOut + "" + avgPacketSize + Base64.split(11 + 127, "") + sendVideoFilter + JSON.copyValueOf("", 737 / 179) + timeDiff + JSON.copyValueOf("", 100 - 12) + bandwidthDiff + JSON.copyValueOf("", 31 - 42) + referenceWrite);
            }
            
            // The call's tracker is attached to the write listener's pending tracker under
            // trackerKey, with totalLen set to this call's byte count; the next call reads it back
            // through the listener's last tracker.
            if (liveTracker != null)
            {
            	liveTracker.totalLen = totalBytesOut;
            	lastSentLiveTracker = liveTracker;
            	clientWriteListener.getPendingTracker().putInfo(trackerKey, liveTracker);
            }
		}
		
		return totalBytesOut;
	}

	/**
	 * Dispatches on the requested play length: zero sends a single key frame, anything else runs
	 * continuous playback.
	 */
	@Override
	public int play(IMediaStream stream, OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats)
	{
		if (playLen == 0)
			return playKeyFrame(stream, out, amfPktInfoAudio, amfPktInfoVideo, amfPktInfoData, packetStats);
		return playAll(stream, out, amfPktInfoAudio, amfPktInfoVideo, amfPktInfoData, packetStats);
	}

	/**
	 * Looks up the live source by the parent stream's name and plays it; returns 0 when the parent
	 * is closed or no such stream exists.
	 */
	@Override
	public int play(OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats)
	{
		int totalBytesOut = 0;

		if (!stream.getParent().isOpen())
			return 0;
		
		IMediaStream streamObj = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (streamObj != null) 
		{
			totalBytesOut += play(streamObj, out, amfPktInfoAudio, amfPktInfoVideo, amfPktInfoData, packetStats);
		}
		
		return totalBytesOut;
	}

	/**
	 * Reports only whether the parent stream is open; the given stream is not consulted.
	 */
	@Override
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;		
		
		return true;
	}

	/**
	 * Reports whether a source with the parent's name exists, sending a stream-not-found notice at
	 * most once until the next reset re-arms sendStreamNotFound.
	 */
	@Override
	public boolean play()
	{
		boolean streamFound = false;

		IMediaStream streamObj = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (streamObj != null)
		{
			streamFound = true;
		}
		else if (sendStreamNotFound)
			stream.getParent().sendStreamNotFound(stream.getParent().getName());
		
		sendStreamNotFound = false;
		
		return streamFound;
	}

	/**
	 * Clears only the position, so the next play starts at the buffer's first packet; other state
	 * stays until a reset.
	 */
	@Override
	public void close()
	{
		synchronized(lock)
		{
            lastSeq = -1;
		}
	}

	/**
	 * Returns playback state to its initial values under the lock and clears any pending switch.
	 * With lookupLastPacket, lastSeq is set to the source's newest packet, so playback resumes
	 * with packets arriving afterwards instead of the buffered backlog.
	 */
	protected void resetInternal(boolean isReset, boolean lookupLastPacket)
	{
		synchronized(lock)
		{
            lastSeq = -1;
    		lastAudioTC = -1;
    		lastVideoTC = -1;
    		lastDataTC = -1;
    		lastTC = -1;
    		firstPacketTC = -1;
	        
    		sendFirstKeyFrame = true;
            checkStreamProperties = true;
    		sendFirstVideoFrame = true;
            sendFirstAudioFrame = true;
            sentPlayStart = false;
        	lastSendTime = -1;
    		
    		waitForKeyFrame = true;
    		lastTCOffset = 0;
    		
    		lastSentLiveTracker = null;
    		trackerStartSeq = -1;
    		trackerBufferTime = 0;
                		
            lastReceiveAudio = true;
            lastReceiveVideo = true;
            lastReceiveVideoFPS = -1;
           
            playlistEnd = false;
        	bufferEmptyOnce = false;
        	
            sendStreamNotFound = true;
        	
        	waitForBufferFillStarTime = -1;
        	
    		liveSwitch.set(null);
    		sendPlaySwitch = false;

            if (lookupLastPacket)
            {
                IMediaStream streamObj = stream.getParent().getStreams().getStream(stream.getParent().getName());
                if (streamObj != null)
                {
                    AMFPacket vidPacket = getLastPacket(streamObj);
		
                    if (vidPacket != null)
                    {
                        lastSeq = vidPacket.getSeq();
                    }
                }
            }
		}
	}
	
	/**
	 * Logs a pending stop event with the last timecode, then resets leaving lastSeq at -1, so the
	 * next play starts from the oldest buffered packet.
	 */
	@Override
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.split(19 * 43, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.copyValueOf("", 41 * 57), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}		
		
        resetInternal(true, false);
	}
	
	/**
	 * Like resetNoLookup, but positions playback after the newest buffered packet.
	 */
	@Override
	public void reset(boolean flush)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.split(43 * 9, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.copyValueOf("", 79 - 35), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}		
		
		resetInternal(flush, true);
	}
	
	/**
	 * Pause, seek, buffer-time and shutdown calls leave this player unchanged; the live position
	 * follows only the buffer and lastSeq.
	 */
	@Override
	public void pause(int mode, long timecode)
	{

	}

	@Override
	public void pauseRaw(int mode, long position)
	{

	}

	@Override
	public void seek(int timecode)
	{

	}

	@Override
	public void setBufferTime(int bufferTime)
	{

	}

	@Override
	public void shutdown()
	{

	}

	@Override
	public void stopName(String playName, String currentStreamName, String currentStreamType, String nextStreamName, double start, double len, int transition)
	{

	}

	/**
	 * Stores a switch request that playAllInternal resolves on later calls. When the parent's
	 * stream type definition enables a certain property, the name is first mapped through the
	 * media caster utilities; without a definition the name is kept.
	 */
	@Override
	public void switchName(String playName, String currentStreamName, String currentStreamType, String nextStreamName, double start, double len, int transition)
	{
		IMediaStream stream = this.stream.getParent();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();		
		String streamType = this.stream.getParent().getStreamType();
		boolean mapMediaCasterName = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			mapMediaCasterName = streamDef.getProperties().getPropertyBoolean(Base64.split(104 + 108, ""), mapMediaCasterName);
		}	
		
		if (mapMediaCasterName)
			playName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, stream.getClient(), playName);
		liveSwitch.set(new LivePlayerSwitch(playName, currentStreamName, transition));
	}

	/**
	 * Only stores the arguments; length chooses the play path and end point, and all three are
	 * passed to play listeners.
	 */
	@Override
	public void setName(String name, String streamName, String originalStreamName, String cloneStreamName, double start, double len, int transition)
	{
		playStart = start;
		playLen = len;
		playTransition = transition;
	}

	@Override
	public void interruptPlay()
	{

	}

	@Override
	public void startPlay()
	{

	}

	@Override
	public void switchPlay()
	{
	}

	/**
	 * Publishes the last sent timecode, with -1 raised to 0, as a global log value unless the
	 * checked value is already set.
	 */
	@Override
	public void updateLoggingValues()
	{
		long lastTS = lastTC;
		if (lastTS < 0)
			lastTS = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.copyValueOf("", 3 + 29)))
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 11 * 7), new Long(lastTS));
	}

	/**
	 * Live playback reports no length or size, so both return 0.
	 */
	@Override
	public double length()
	{
		return 0;
	}

	@Override
	public long size()
	{
		return 0;
	}

	/**
	 * Lag estimate from the latest usable tracker, positive when the client is behind the newest
	 * sent packet.
	 */
	@Override
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	/**
	 * Last rebased timecodes per type, -1 after a reset until one is sent.
	 */
	@Override
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	@Override
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	@Override
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}
	
	/**
	 * Mask from the latest lag check; it changes only on calls where a tracker was usable.
	 */
	@Override
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
	
	/**
	 * Per-player timing baselines for debug logs: for video and for audio, the wall time and
	 * timecode at the baseline, the last logged timecode and the baseline count; plus the last
	 * call time.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartWall = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;

		long audioStartWall = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		
		long lastCallTime = -1;
	}
	
	/**
	 * Stays null unless init enables timing debug; every debug step checks it first.
	 */
	private PacketTimecodeDebug packetTimecodeDebug = null;
}
