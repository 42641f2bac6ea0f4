/*
 * Turns RTP packets carrying MPEG-4 LATM audio into AAC frames for a track. On the first RTP
 * packet, loadStreamMuxConfig parses a hex StreamMuxConfig from the track info into nested config
 * objects and packs a two-byte codec config onto the track; if that fails, a config is built from
 * the track's timescale and channel count instead. Each later RTP packet has its header timestamp
 * read, and once the RTCP handler reports time sync, its payload is split into frames: by length
 * bytes when frameLengthType is 0, or by a fixed size when it is 1. Each frame is written with a
 * timecode that advances by the track's samples per frame. The last timestamp is kept for
 * getAdjTimecode, and startup registers this object as the RTCP event handler's timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static int DEFAULT_TIMESCALE = 32000;
	/**
	 * Channel configuration used by getCodecConfig when no AudioSpecificConfig was parsed.
	 */
	public final static int DEFAULT_CHANNELS = 2;
	
	public final static int MAX_LENTEST_COUNT = 10;
			
	/**
	 * Holds the fields readStreamMuxConfig reads, in bitstream order. A default-constructed
	 * instance, as used on the fallback path, has frameLengthType 0, so handleRTPPacket then reads
	 * length bytes before each frame.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;													// uimsbf
		int audioMuxVersionA = 0;													// uimsbf
		/**
		 * Read with readEscapedValue only when audioMuxVersion is 1 and audioMuxVersionA is 0.
		 */
		int taraBufferFullness = 0;													// escaped

		boolean allStreamsSameTimeFraming = false;									// uimsbf
		int numSubFrames = 0;														// uimsbf
		int numProgram = 0;															// uimsbf

		/**
		 * Chooses how handleRTPPacket sizes frames: 0 means length bytes precede each frame, 1
		 * means every frame is frameLength bytes, and any other value means no frames are written.
		 */
		int frameLengthType = 0;													// uimsbf
		int frameLength = 0;														// uimsbf
		int bufferFullness = 0;														// uimsbf

		/**
		 * Stays null when audioMuxVersion is 1 or parsing stops before this field is reached;
		 * getCodecConfig then uses default index and channel values.
		 */
		AudioSpecificConfig audioSpecificConfig = null;
		
    	/**
    	 * Appends the fields in parse order after labels taken from helper calls; a null
    	 * audioSpecificConfig is shown as a placeholder string.
    	 */
    	@Override
		public String toString()
    	{
    		StringBuffer sb = new StringBuffer();
			sb.append(JSON.copyValueOf("", 10 + 68));
    		sb.append(JSON.copyValueOf("", -8 - -29)+audioMuxVersion);
    		sb.append(JSON.copyValueOf("", 870 / 153)+audioMuxVersionA);
    		sb.append(Base64.split(17 * 47, "")+taraBufferFullness);
    		
    		sb.append(JSON.copyValueOf("", 1 - 56)+allStreamsSameTimeFraming);
    		sb.append(JSON.copyValueOf("", 1094 / 159)+numSubFrames);
    		sb.append(JSON.copyValueOf("", 8 + 15)+numProgram);

    		sb.append(Base64.split(117 + 116, "")+frameLengthType);
    		sb.append(JSON.copyValueOf("", -2 - 48)+frameLength);
    		sb.append(JSON.copyValueOf("", 34 - 11)+bufferFullness);

    		sb.append(Base64.split(7 + 30, "")+(audioSpecificConfig == null?Base64.split(-35 - -43, ""):audioSpecificConfig.toString()));
    		sb.append("");
    		return sb.toString();
    	}
    	
    	public int getNumberSubFrames()
    	{
    		return numSubFrames;
    	}
    	
    	/**
    	 * Packs 5 bits of object type, 4 bits of sampling index and 4 bits of channels. The object
    	 * type is always the fixed 0x10 prefix, whatever audioObjectType was parsed. Example:
    	 * index 3 with 2 channels gives res[0] = 0x10 + 1 = 0x11 and res[1] = 0x80 + 0x10 = 0x90.
    	 */
    	public byte[] getCodecConfig()
    	{
    		byte[] res = new byte[2];
    		
    		// Index 5 is the default when no AudioSpecificConfig was parsed.
    		int sampleRateIndex = audioSpecificConfig==null?5:audioSpecificConfig.samplingFrequencyIndex;
    		int channelConfig = audioSpecificConfig==null?DEFAULT_CHANNELS:audioSpecificConfig.channelConfiguration;
    		
    		res[0] = 0x10;//object type LC - 5 bits
    		// The high three bits of the 4-bit index fill the low bits of the first byte.
    		res[0] += (sampleRateIndex >>1);//sample rate index - 4 bits
    		
    		res[1] = (byte)0;//last bit of sample rate
    		// The compound assignment narrows to a byte, so only the index's lowest bit survives,
    		// landing in bit 7: 3<<7 = 384 keeps 0x80, while 4<<7 = 512 keeps 0.
    		res[1] += (sampleRateIndex<<7);//last bit of sample rate
    		res[1] += (channelConfig<<3);//channels - 4 bits
    		//rest is zeros    		
    		return res;
    	}
	}
	
	/**
	 * Filled by readAudioSpecificConfig. Only samplingFrequencyIndex and channelConfiguration
	 * reach the codec config.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		/**
		 * Either the explicit 24-bit value read when the index is 15, or a lookup in the AACUtils
		 * table.
		 */
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int epConfig = 0;
		GASpecificConfig gaSpecificConfig = null;
		
    	@Override
		public String toString()
    	{
    		StringBuffer sb = new StringBuffer();
    		sb.append(JSON.copyValueOf("", 110 - 57));
    		sb.append(Base64.split(1565 / 244, "")+audioObjectType);
    		sb.append(Base64.split(248 / 78, "")+extensionAudioObjectType);
    		sb.append(JSON.copyValueOf("", 62 - 20)+samplingFrequencyIndex);
    		sb.append(JSON.copyValueOf("", 14 - 24)+samplingFrequency);
    		sb.append(JSON.copyValueOf("", 76 + 49)+extensionSamplingFrequencyIndex);
    		sb.append(JSON.copyValueOf("", 53 - -38)+extensionSamplingFrequency);
    		sb.append(JSON.copyValueOf("", 266 / 75)+channelConfiguration);
    		sb.append(Base64.split(187 / 59, "")+sbrPresentFlag);
    		sb.append(JSON.copyValueOf("", 23 * 51)+epConfig);
    		sb.append(Base64.split(-12 - -30, "")+(gaSpecificConfig==null?JSON.copyValueOf("", -66 - -2):gaSpecificConfig.toString()));
    		sb.append("");
    		return sb.toString();
    	}
	}
	
	/**
	 * Filled by readGASpecificConfig. layerNumber is set only for object types 6 and 20.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNumber = 0;
		
    	@Override
		public String toString()
    	{
    		StringBuffer sb = new StringBuffer();
    		sb.append(JSON.copyValueOf("", 15 - 13));
    		sb.append(Base64.split(31 * 15, "")+frameLengthFlag);
    		sb.append(JSON.copyValueOf("", 758 / 156)+dependsOnCoreCoder);
    		sb.append(Base64.split(85 + 85, "")+coreCoderDelay);
    		sb.append(JSON.copyValueOf("", 260 / 44)+extensionFlag);
    		sb.append(Base64.split(381 / 97, "")+layerNumber);
    		sb.append("");
    		return sb.toString();
    	}		
	}

	/**
	 * Cleared after the first frame is written, even if the track had no codec config, and never
	 * set back to true in this class.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();	
	private RTPSequence sequence = new RTPSequence();
	
    /**
     * Stays -1 until a packet has passed config setup; getAdjTimecode returns -1 while it is
     * unset.
     */
    private long lastTimecode = -1;
    /**
     * Once true it is never reset, so a fallback config is kept for the rest of the stream.
     */
    private boolean configReady = false;
    private boolean fallbackConfigUsed = false;
	private int frameCounter = 0;
	private int packetCounter = 0;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Built with a width of 32, matching the RTP header timestamp. set() takes each packet's wire
	 * value, and setAbs() advances it per frame.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	public RTPDePacketizerMPEG4LATM()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.split(53 * 55, ""));
	}
	
	/**
	 * Accepts only audio tracks whose sample type, lowercased with the English locale so results
	 * do not vary by default locale, starts with a fixed prefix. A null sample type is rejected.
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType == null)
				return false;
			
			if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.split(111 - 9, "")))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs base handling and an optional dump of at most the first 16 bytes. Packets that fail the
	 * SSRC check are dropped; the rest go to rtcpHandler, whose time sync gates frame output in
	 * handleRTPPacket.
	 */
	@Override
	public void handleRTCPPacket(SocketAddress localSocket, RTPTrack track, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		super.handleRTCPPacket(localSocket, track, packetBuffer, packetOffset, packetLen);
		
		if (debugLog)
		{
			int headerLen = Math.min(packetLen,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.split(60 - -6, "")+track.getTrackId()+""+packetLen+Base64.split(3 * 23, "")+DebugUtils.formatBytesShort(packetBuffer, packetOffset, headerLen)+"");
		}
	
		if (!checkRTCPSSRC(localSocket, track, packetBuffer, packetOffset, packetLen))
			return;

		rtcpHandler.handleRTCPPacket(localSocket, track, packetBuffer, packetOffset, packetLen);
	}

    /**
     * Reads a 2-bit count n, then n+1 bytes, big-endian. Example: count 1 followed by bytes 0x01,
     * 0x02 gives (1<<8)+2 = 258.
     */
    private final int readEscapedValue(BitReader bitReader)
    {
    	int res = 0;
    	int first = bitReader.getInt(2);
    	for(int i=0; i<=first; i++)
    	{
    		res = (res<<8)+bitReader.getInt(8);
    	}
    	return res;
    }
    
    /**
     * Any read failure is logged and the partly filled result is returned. A channel configuration
     * of 0 or an extension flag of 1 is only warned about, and no further bits are consumed for
     * them.
     */
    private final GASpecificConfig readGASpecificConfig(BitReader bitReader,AudioSpecificConfig audioSpecificConfig)
    {
		GASpecificConfig res = new GASpecificConfig();
    	try
    	{
    	    res.frameLengthFlag = bitReader.getInt(1);
    	    res.dependsOnCoreCoder = bitReader.getInt(1);
    	    if (res.dependsOnCoreCoder == 1)
    	    	res.coreCoderDelay  = bitReader.getInt(14);
    	    res.extensionFlag = bitReader.getInt(1);
    	    
    	    if (audioSpecificConfig.channelConfiguration == 0)
    	    {
    	    	WMSLoggerFactory.getLogger(null).warn(Base64.split(1463 / 227, ""));
    	    }

    	    if ((audioSpecificConfig.audioObjectType == 6) || (audioSpecificConfig.audioObjectType == 20))
    	    {
    	    	res.layerNumber = bitReader.getInt(3);
    	    }
    	    if (res.extensionFlag == 1)
    	    {
    	    	WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 9 * 51));
    	    }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 122 + 115),e);
    	}
    	
    	return res;
    }

    /**
     * Exceptions are logged and the partly filled object is returned, so callers always get a
     * non-null result.
     */
    private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitReader)
    {
    	AudioSpecificConfig res = new AudioSpecificConfig();
    	try
    	{
		    res.audioObjectType = bitReader.getInt(5);
		    // Escape value: 31 followed by 6 bits v gives type 32+v, for example 31 then 2 gives
		    // 34.
		    if (res.audioObjectType == 31)
		    	res.audioObjectType = 32+bitReader.getInt(6);
		    res.samplingFrequencyIndex = bitReader.getInt(4);
		    if (res.samplingFrequencyIndex == 0xf)
		    {
			    res.samplingFrequency = bitReader.getInt(24);
		    }
		    else
			    res.samplingFrequency = AACUtils.AAC_SAMPLERATES[res.samplingFrequencyIndex];

		    res.channelConfiguration = bitReader.getInt(4);
		    
		    // For type 5, extensionAudioObjectType keeps 5 because it is copied before
		    // audioObjectType is read again for the underlying type.
		    if (res.audioObjectType == 5)
		    {
		    	res.extensionAudioObjectType = res.audioObjectType;
		    	res.sbrPresentFlag = 1;
		        res.extensionSamplingFrequencyIndex = bitReader.getInt(4);
		        if (res.extensionSamplingFrequencyIndex == 0xf)
		        {
			        res.extensionSamplingFrequency = bitReader.getInt(24);
			    }
		        else
		            res.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[res.extensionSamplingFrequencyIndex];
		        
		        res.audioObjectType = bitReader.getInt(5);
		        if (res.audioObjectType == 31)
		        	res.audioObjectType = 32+bitReader.getInt(6);
		    }
		    
		    // Only these GA object types get a GASpecificConfig; any other type leaves it null
		    // after a warning.
		    switch(res.audioObjectType)
		    {
		        case 1:
		        case 2:
		        case 3:
		        case 4:
		        case 6:
		        case 7:
		        case 17:
		        case 19:
		        case 20:
		        case 21:
		        case 22:
		        case 23:
		        	res.gaSpecificConfig = readGASpecificConfig(bitReader,res);
		            break;
		        default:
		        	WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", -33 - -48)+res.audioObjectType);
		            break;
		    }

		    // For these types only a warning is logged; no further bits are read.
		    switch(res.audioObjectType)
		    {
		        case 17:
		        case 19:
		        case 20:
		        case 21:
		        case 22:
		        case 23:
		        case 24:
		        case 25:
		        case 26:
		        case 27:
			    	WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 712 / 198));
		        	break;
		        default:
		            break;
		    }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 22 - 56),e);
    	}
		return res;
    }
    
    /**
     * Parses at most one program and one layer: the breaks below stop after the first layer when
     * numLayer > 0 and after the first program when numProgram > 0. When audioMuxVersionA is 1,
     * everything after the version bits stays at its default of 0.
     */
    private final StreamMuxConfig readStreamMuxConfig(BitReader bitReader)
    {
    	StreamMuxConfig res = new StreamMuxConfig();
    	try
    	{
		    res.audioMuxVersion = bitReader.getInt(1);
		    res.audioMuxVersionA = 0;
		    if (res.audioMuxVersion == 1)
		    	res.audioMuxVersionA = bitReader.getInt(1);
		    res.taraBufferFullness = 0;
		    if (res.audioMuxVersionA == 0)
		    {
		    	if (res.audioMuxVersion == 1)
		    		res.taraBufferFullness = readEscapedValue(bitReader);
		    	
		    	res.allStreamsSameTimeFraming = (bitReader.getInt(1)==1);
		    	if (!res.allStreamsSameTimeFraming)
		    		WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 766 / 131)+res.allStreamsSameTimeFraming);
		    		
		    	res.numSubFrames = bitReader.getInt(6);
		    	res.numProgram = bitReader.getInt(4); //allow only 1
		    	universalTrigger:			    	
		    	for(int prg=0; prg<=res.numProgram; prg++)
		    	{
			    	int numLayer = bitReader.getInt(3); //allow only 1
			    	
			    	for(int lay=0; lay<=numLayer; lay++)
			    	{
			    		boolean useSameConfig = false;
			    		// Only a later program or layer reads this bit; because of the breaks
			    		// below, only program 0 layer 0 is ever parsed.
			    		if ((prg > 0) || (lay > 0))
			    			useSameConfig = (bitReader.getInt(1)==1);
			    		
			    		if (!useSameConfig)
			    		{
			    			// Version 1 leaves audioSpecificConfig null apart from a warning.
			    			if (res.audioMuxVersion == 0)
			    			{
			    				res.audioSpecificConfig = readAudioSpecificConfig(bitReader);
			    			}
			    			else
			    			{
			    		    	WMSLoggerFactory.getLogger(null).warn(Base64.split(37 * 49, ""));
			    			}
						}
			
			    		// Type 0 is followed by an 8-bit buffer fullness and type 1 by a 9-bit
			    		// frame length; for other types nothing further is read here.
			    		res.frameLengthType = bitReader.getInt(3);
					    if (res.frameLengthType == 0)
					    {
					    	res.bufferFullness = bitReader.getInt(8);
					    }
					    else if (res.frameLengthType == 1)
					    {
					    	res.frameLength = bitReader.getInt(9);
					    }
					    else
					    	WMSLoggerFactory.getLogger(null).warn(Base64.split(49 * 43, "")+res.frameLengthType);
	
					    if (numLayer > 0)
					    {
					    	WMSLoggerFactory.getLogger(null).warn(Base64.split(-21 - 28, "")+numLayer);
					    	break;
					    }
		    		}
			    	if (res.numProgram > 0)
			    	{
				    	WMSLoggerFactory.getLogger(null).warn(Base64.split(7 * 19, "")+res.numProgram);
				    	break universalTrigger;
			    	}
		    	}
		    }
    	}
    	
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).warn(Base64.split(126 - 70, ""),e);
    	}
		
    	return res;
    }
        
	/**
	 * Looks up a hex string in the track info and decodes it. Returns false only when the key is
	 * absent or decoding yields null. readStreamMuxConfig catches its own errors and always
	 * returns an object, so malformed bits still produce true and a codec config built from
	 * defaults.
	 */
	private final boolean loadStreamMuxConfig(RTPTrack track)
    {
    	boolean res = false;
	    String config = track.getTrackInfo(JSON.copyValueOf("", 7 - 2));
	    if (config != null)
	    {
	    	byte [] configBytes = BufferUtils.decodeHexString(config);
	    	if (configBytes != null)
	    	{
				BitReader bitReader = new BitReader(configBytes);
	    		try
	    		{
		    	    streamMuxConfig = readStreamMuxConfig(bitReader);
	    		}
	    		catch(Exception e)
	    		{
		    		WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 1024 / 251),e);
		    		return res;
	    		}
	    		
		    	if (streamMuxConfig != null)
		    	{
		    		WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 41 + 30)+streamMuxConfig.toString());
		    		// make codec config
		    		byte[] codecConfig = streamMuxConfig.getCodecConfig();
		    		track.setCodecConfig(codecConfig);
		    		res = true;
		    	}
	    	}
	    }
	    return res;
    }
	
	/**
	 * Uses the same packing as StreamMuxConfig.getCodecConfig, but takes caller values. Example:
	 * index 4 with 2 channels gives 0x12, 0x10.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelNumber)
	{
		byte[] res = new byte[2];
		
		res[0] = 0x10;//object type LC - 5 bits
		res[0] += (samplingFrequencyIndex >>1);//sample rate index - 4 bits
		
		res[1] = (byte)0;//last bit of sample rate
		res[1] += (samplingFrequencyIndex<<7);//last bit of sample rate
		res[1] += (channelNumber<<3);//channels - 4 bits
		//rest is zeros
		
		return res;
	}
    
	/**
	 * Every packet goes to the receiver report handler before the SSRC filter. Padding is removed
	 * before sequence tracking, and the 32-bit timestamp at header bytes 4 to 7 replaces the
	 * running timestamp on each accepted packet.
	 */
	@Override
	public void handleRTPPacket(SocketAddress localSocket, RTPTrack track, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		super.handleRTPPacket(localSocket, track, packetBuffer, packetOffset, packetLen);
		
		if (debugLog)
		{
			int headerLen = Math.min(packetLen,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 15 * 5)+track.getTrackId()+""+packetLen+Base64.split(63 * 33, "")+DebugUtils.formatBytesShort(packetBuffer, packetOffset, headerLen)+"");
		}
		
		receiverReportHandler.handleRTPPacket(localSocket, track, packetBuffer, packetOffset, packetLen);
			
		if (!checkRTPSSRC(localSocket, track, packetBuffer, packetOffset, packetLen))
			return;

		// remove padding and read timecode
		packetLen = removeRTPPadding(packetBuffer, packetOffset, packetLen);
		sequence.handleRTPPacket(track, packetBuffer, packetOffset, packetLen);
		long timecode = BufferUtils.byteArrayToLong(packetBuffer, packetOffset+4, 4); 
	    timestamp.set(timecode);

	    setAudioCodecId(track, 10); // AAC
	    if (!configReady)
	    {
	    	// The config is attempted only on the first packet that reaches here; both the success
	    	// and fallback paths set configReady to true.
	    	configReady = loadStreamMuxConfig(track);
	    	if(!configReady)
	    	{
	    		fallbackConfigUsed = true;
	    		streamMuxConfig = new StreamMuxConfig();
	    		// Maps the track timescale to an index and uses the track channel count; the
	    		// default StreamMuxConfig makes frames length-prefixed.
	    		track.setCodecConfig(getFakeCodecConfig(AACUtils.sampleRateToIndex(track.getTimescale()), track.getChannelCount()));
	    		configReady = true;
	    	}
		}
	    
	    try
	    {
	        boolean markerBit = ((((packetBuffer[packetOffset+1] >> 7) & 0x01) == 1)?true:false);
	        
	        // get packet payload
	    	int payloadOffset = skipRTPExtensions(packetBuffer, packetOffset, packetLen, 12); // get offset to packet payload
	    	if (configReady)
	    	{
		    	int len = packetLen-payloadOffset;
		    	int off = 0;
				int timescale = track.getTimescale();

				// some encoders sends mediaPackets for every subframe
				// some packs few subframes
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, timestamp.get());
				// Until RTCP sync is ready, payloads are dropped, but the timestamp and
				// lastTimecode are still updated.
				if (!timeSyncReady)
				{
					checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{
			    	do
			    	{
						int lf = 0;
						
						if (streamMuxConfig.frameLengthType == 0)
						{
					    	//read audio frame len (escaped value)
							int lengthByte;
							// Sums length bytes while each equals 255, so 0xFF 0x2C gives 255+44 =
							// 299 and consumes 2 bytes. The loop also stops once the sum exceeds
							// the remaining length or nothing remains.
							do
							{
						    	lengthByte = packetBuffer[packetOffset+payloadOffset+off] & 0xff;
						    	lf += lengthByte;
						    	off++;
						    	len--;
							}
							while(lengthByte == 255 && lf <= len && len > 0);
						}
				    	else if (streamMuxConfig.frameLengthType == 1)
				    		lf = streamMuxConfig.frameLength;
				    	
						// A zero or oversized length abandons the rest of the packet without
						// writing a partial frame.
						if (lf==0 || lf>len)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 589 / 186)+lf+""+len);
							break;
						}
						
					    // write codec config
						long adjMediaTimestamp = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					    // The codec config is written once, ahead of the first frame and with that
					    // frame's adjusted time.
					    if (codecConfigPending)
					    {
					    	byte[] codecConfig = track.getCodecConfig();
					    	if (codecConfig != null)
					    	{
					    		if (debugLog)
					    		{
					    			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 58 + 14) + DebugUtils.formatBytesShort(codecConfig));
					    			AACFrame aacFrameConfig = AACUtils.decodeAACCodecConfig(codecConfig,0);
					    			if (aacFrameConfig != null)
					    				WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 169 / 32) + aacFrameConfig.toString());
					    		}
								RTPUtils.writeCodecConfig(track, adjMediaTimestamp, codecConfig);
					    	}
					    	codecConfigPending = false;
					    }
			    	
					    // write frame
					    RTPPacket rtpPacket = new RTPPacket();
			
					    rtpPacket.setType(8); // audio tag
					    rtpPacket.setCodec(10); // AAC
					    rtpPacket.setFrameType(15);
					
					    rtpPacket.setTimecode(timestamp.get());
			
					    // Covers lf bytes starting right after this frame's length bytes.
					    PacketFragment fragment = new PacketFragment(packetBuffer, packetOffset+payloadOffset+off, lf);
					    rtpPacket.addFragment(fragment);
					    
					    if (debugLog)
					    	rtpPacket.setDebugLog(true);	
	
					    rtpPacket.write(track, adjMediaTimestamp);
					    // packet timecode
					    long timecodeStep = track.getSamplesPerFrame();
					    timestamp.setAbs(timestamp.get()+timecodeStep);
					    
					    off += lf;
					    len -= lf;
				    }
			    	while(len > 0);
				}
	    	}

	    	// Holds the timestamp after the last step, that is, the next expected timecode.
	    	lastTimecode = timestamp.get(); 
	    }
        catch (Exception e)
        {
        	// Any exception here drops the remainder of the packet after logging.
        	WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.split(28 + 67, ""),e);
        }
	}

	/**
	 * Makes this object the timecode source for RTCP events, then hooks the listener and the
	 * application-level handler into rtcpHandler.
	 */
	@Override
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has been processed and time sync is ready for lastTimecode;
	 * otherwise returns it converted with the track timescale.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		long res = -1;
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			res = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return res;
	}	

}
