/*
 * Ingests a remote live audio stream and republishes it. Received bytes are decoded, and the
 * resulting MP3 or AAC frames and metadata are written as audio and data packets into a
 * server-side stream that this receiver creates and keeps open. init loads settings, publishes the
 * stream and resolves the stream name to a URL, which schedules a Reconnector on the vhost thread
 * pool; that task sleeps and calls connectSession until a session opens or the URL is gone. onData
 * lazily builds the decoder and a FrameReceiver, which derives timecodes from sample counts and
 * writes packets under the inherited lock. reconnectPending and watchdogRunning are guarded by
 * reconnectLock so the watchdog and reconnector do not overlap; sessionClosed, resetConnection and
 * a watchdog timeout all lead back to scheduleReconnect, while disconnectStream clears the URL to
 * end that cycle.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	private static final Class ownerClass = ShoutCastReceiver.class;
	
	
	public static final int DEFAULT_SHOUTCASTMP3GROUPCOUNT = 1;
	public static final int DEFAULT_SHOUTCASTAACGROUPCOUNT = 1;
	
	public static final String DEFAULT_CHARACTERENCODING = "";
	public static final boolean DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK = false;
	
	/**
	 * Keeps the low 40 bits of the wall clock, 2^40-1 = 1099511627775 ms, roughly 34.8 years of
	 * range, so a clock-based starting timecode stays bounded.
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = (1L << 40)-1;

	private ShoutCastDecoder decoder = null;
	private FrameReceiver frameReceiver = null;
	private ShoutCastURL streamUrl = null;
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	private boolean hasStreamUrl = false;
	/**
	 * True from the moment scheduleReconnect queues a Reconnector until that task returns after
	 * success or after giving up; guarded by reconnectLock.
	 */
	private boolean reconnectPending = false;								
	/**
	 * Set for the duration of doWatchdog; while true, the Reconnector sleeps again instead of
	 * attempting a connection.
	 */
	private boolean watchdogRunning = false;								
	private Object reconnectLock = new Object(); 
	/**
	 * Latest header-data packet, offered to each new player first by MetaDataProvider;
	 * connectSession clears it on every connect.
	 */
	private AtomicReference headerPacket = new AtomicReference(null);
	/**
	 * Metadata packets in order of arrival, each stamped with an absolute timecode; guarded by
	 * lock and pruned in MetaDataProvider.onStreamStart.
	 */
	private LinkedList metaDataPackets = new LinkedList();
	private String characterEncoding = JSON.copyValueOf("", 126 - 15);
	/**
	 * Number of MP3 frames batched into one audio packet; any value above 1 routes frames through
	 * PacketBuffer in onFrameMP3.
	 */
	private int mp3GroupCount = DEFAULT_SHOUTCASTMP3GROUPCOUNT;
	private int aacGroupCount = DEFAULT_SHOUTCASTAACGROUPCOUNT;
	/**
	 * Guarded by synchronizing on the set itself; the notify methods iterate over a copy.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	private boolean sendOnMetaDataEvents = true;
	/**
	 * When true, the first frame's timecode starts from the masked wall clock instead of 0.
	 */
	private boolean setTimecodesBasedOnSystemClock = DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK;
	private boolean icyMetaData = true;
	
	
	/**
	 * Supplies the packets that a player starting on this stream receives before live data: the
	 * header packet, then the metadata packet in effect at the start timecode.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		@Override
		public void onStreamStart(List atStart, long timecode)
		{
			AMFPacket headerPacket = (AMFPacket)ShoutCastReceiver.this.headerPacket.get();
			if (headerPacket != null)
			{
				atStart.add(headerPacket);
			}
			
			// lock is the inherited caster lock, the same one onMetaData holds while appending, so
			// the list cannot change during the scan and prune.
			synchronized(lock)
			{
				long seekTo = -1;
				AMFPacket seekToPacket = null;
				
				// Finds the last packet whose absolute timecode is at or before the start
				// timecode, stopping at the first later one, so the list must be in ascending
				// timecode order. Example: packets at 1000, 5000 and 9000 with a start of 6000
				// give seekTo 5000.
				Iterator m = metaDataPackets.iterator();
				while(m.hasNext())
				{
					AMFPacket xPacket = (AMFPacket)m.next();
					if (timecode < xPacket.getAbsTimecode())
						break;
					seekTo = xPacket.getAbsTimecode();
					seekToPacket = xPacket;
				}
				
				if (seekToPacket != null)
				{
					atStart.add(seekToPacket);
					
					// Drops leading packets more than 10 minutes (600000 ms) older than the start,
					// stopping at the chosen packet or the first recent one. Example: start
					// 700000, packets 1000 and 650000 with seekTo 650000: the first (699000 old)
					// is removed and the loop stops at the second.
					m = metaDataPackets.iterator();
					while(m.hasNext())
					{
						AMFPacket xPacket = (AMFPacket)m.next();
						long timeDiff = timecode - xPacket.getAbsTimecode();
						if (xPacket.getAbsTimecode() == seekTo || timeDiff <= 10*60*1000)
							break;
						m.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Format of the last MP3 frame put into the packet buffer, so a format change can force a
	 * flush; -1 means not yet set.
	 */
	class PacketInfo
	{
		int frequency = -1;
		int samplesPerFrame = -1;
		int channels = -1; 
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1; 

		public boolean isSet()
		{
			// True once either an MP3 or an AAC frequency has been recorded.
			return (frequency != -1 || aacFrequency != -1);
		}
		
		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return  (aacFrequency == frequency) && 
					(aacSamplesPerFrame == samplesPerFrame) && 
					(aacChannels == channels);
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return  (this.frequency == frequency) && 
					(this.samplesPerFrame == samplesPerFrame) && 
					(this.channels == channels);
		}
		
		public int getMP3frequency()
		{
			return frequency;
		}

		public void setMP3frequency(int frequency)
		{
			this.frequency = frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return samplesPerFrame;
		}

		public void setMP3samplesPerFrame(int samplesPerFrame)
		{
			this.samplesPerFrame = samplesPerFrame;
		}

		public int getMP3channels()
		{
			return channels;
		}

		public void setMP3channels(int channels)
		{
			this.channels = channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}
		
	/**
	 * Collects several MP3 frames so flush can write them as one audio packet behind a single
	 * header.
	 */
	class PacketBuffer
	{
		byte buffer[] = null;
		int bufferLength = 0;
		int packetCount = 0;
		long bufferTimecodeBase = 0;
		int frameMultiplier = 0;
		/**
		 * firstTimecode is the absolute timecode of the first frame in the current batch (-1 when
		 * empty); lastTimecode is that of the previously flushed batch.
		 */
		long firstTimecode = -1;
		long lastTimecode = -1;
		
		public PacketBuffer(int frameMultiplier)
		{
			this.frameMultiplier = frameMultiplier;
		}
		
		public void flush(IMediaStream stream, byte[] header)
		{
			if (buffer != null && bufferLength > 0)
			{
				// The first flushed batch is written with absolute timecode 0; later batches carry
				// the difference between batch start times. Example: batches starting at 5000 and
				// 5078 give a second delta of 78.
				if (lastTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(firstTimecode - lastTimecode, false);
				lastTimecode = firstTimecode;
				firstTimecode = -1;
				// Packet size is the header plus all batched bytes, and the header is written
				// before them.
				stream.setAudioSize(header.length + bufferLength);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(buffer, 0, bufferLength);
			}
			// Counters are reset even when nothing was written; the byte array is kept for the
			// next batch.
			bufferLength = 0;
			packetCount = 0;
		}
		
		public void setTimecode(long timecode)
		{
			if (firstTimecode < 0)
				firstTimecode = timecode;
		}
		
		public void setSize(int frameSize)
		{
			if (buffer == null)
				buffer = new byte[Math.max(frameSize, 512)*frameMultiplier << 1];
		}

		public void inc()
		{
			packetCount++;
		}

		/**
		 * Appends at bufferLength; callers must keep each batch within the capacity fixed when the
		 * array was first created.
		 */
		public void add(byte[] data, int offset, int length)
		{
			if (buffer == null)
				buffer = new byte[Math.max(length, 512)*frameMultiplier << 1];
			System.arraycopy(data, offset, buffer, bufferLength, length);
			bufferLength += length;
		}
		

	}
	
	/**
	 * Receives decoded frames, metadata and header data from ShoutCastDecoder and writes them into
	 * the current stream under lock, converting cumulative sample counts into millisecond
	 * timecodes.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long baseTimecode = 0;
		long sampleCounter = 0;
		/**
		 * Absolute timecode in ms of the last frame written; metadata packets are stamped with it.
		 */
		long timecode = 0;
		int pendingCount = 0;
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		/**
		 * Timecode at which the current MP3 format began; after a format change, sampleCounter
		 * restarts from 0 and timecodes are measured from here.
		 */
		long mp3BaseTimecode = 0;
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
		}
		
		private final long samplesToMillis(long samples, int sampleRate)
		{
			// Converting the whole count each time keeps integer rounding from adding up. Example:
			// 1152 samples at 44100 Hz give 26 ms, while 100 frames (115200 samples) give 2612 ms
			// rather than 2600.
			return (samples * 1000) / sampleRate;
		}
		
		/**
		 * Builds a data message of type 0x12: the object name followed by a mixed array of the
		 * map's entries. Four specific keys are stored as numbers, and an unparsable value there
		 * becomes 0; every other key is stored as a string.
		 */
		private final AMFPacket createMetaDataPacket(Map<String, String> data, String objectName, int streamId)
		{
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray srcData = new AMFDataMixedArray();
		
			// The logger is kept only when debug is enabled, so the per-key logging below is
			// skipped otherwise.
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null)
				logger.debug(Base64.split(13 - 56, ""));
			
			for(String key:data.keySet())
			{
				String value = data.get(key);
				if (logger != null)
					logger.debug(Base64.split(960 / 225, "")+key+JSON.copyValueOf("", 31 + 91)+value);
				if (key.equals(JSON.copyValueOf("", 113 + 45)))
				{
					int iValue = 0;
					try
					{
						iValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					}
					srcData.put(key, new AMFDataItem((double)iValue));
				}
				else if (key.equals(JSON.copyValueOf("", 422 / 77)))
				{
					int iValue = 0;
					try
					{
						iValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					}
					srcData.put(key, new AMFDataItem((double)iValue));
				}
				else if (key.equals(Base64.split(63 - 41, "")))
				{
					int iValue = 0;
					try
					{
						iValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					}
					srcData.put(key, new AMFDataItem((double)iValue));
				}
				else if (key.equals(Base64.split(58 + 48, "")))
				{
					int iValue = 0;
					try
					{
						iValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					}
					srcData.put(key, new AMFDataItem((double)iValue));
				}
				else
				{
					srcData.put(key, new AMFDataItem(value));
				}
			}
			
			dataList.add(new AMFDataItem(objectName));
			dataList.add(srcData);
			
			// The packet size is the serialized length, and the whole serialization is copied in
			// as the body.
			byte[] packetData = dataList.serialize();
			int packetSize = packetData.length;
			AMFPacket srcPacket = new AMFPacket(0x12, streamId, packetSize);
			srcPacket.addData(packetData, 0, packetSize);
			
			return srcPacket;
		}
		
		@Override
		public void onMetaData(Map<String, String> data)
		{
			try
			{
				// Listeners are notified before the lock is taken; any exception is logged so that
				// packet output still goes ahead.
				notifyMetaDataMetaData(data);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(
						JSON.copyValueOf("", 7 * 55), 
						JSON.copyValueOf("", 53 * 59), 
						getContextStr(), 
						e.toString()),e);
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// The first packet is stored with the current timecode for players that join
					// later; the second is written into the live stream at once.
					AMFPacket srcPacket1 = createMetaDataPacket(data, JSON.copyValueOf("", 59 * 35), stream.getSrc());
					srcPacket1.setAbsTimecode(timecode);
					metaDataPackets.add(srcPacket1);
					
					AMFPacket srcPacket2 = createMetaDataPacket(data, Base64.split(23 - 55, ""), stream.getSrc());
					new AMFDataList(srcPacket2.getData());
					
					stream.setDataType(0x12);
					// Written with the last audio frame's timecode and the flag true, the same
					// flag the first audio frame uses.
					stream.setDataTC(timecode, true);
					stream.setDataSize(srcPacket2.getSize());
					stream.startDataPacket();
					stream.addDataData(srcPacket2.getData(), 0, srcPacket2.getSize());
				}
			}
			
		}

		@Override
		public void onHeaderData(Map<String, String> data)
		{
			try
			{
				notifyMetaDataHeaderData(data);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(
						JSON.copyValueOf("", 61 - 44), 
						JSON.copyValueOf("", 91 + 40), 
						getContextStr(), 
						e.toString()),e);
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// Header data is not written into the live stream; it only replaces the packet
					// that MetaDataProvider hands to new players.
					AMFPacket srcPacket1 = createMetaDataPacket(data, JSON.copyValueOf("", 47 * 31), stream.getSrc());
					headerPacket.set(srcPacket1);
				}
			}
		}

		@Override
		public void onCodecConfigAAC(AACFrame fi, byte[] frameData, long offset)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					// FLV-style AAC sequence header: 0xAF marks AAC audio, 0x00 marks codec
					// configuration, and encodeAACCodecConfig fills the two config bytes starting
					// at index 2. It is written at absolute timecode 0.
					byte srcData[] = new byte[4];
					
					srcData[0] = (byte)0xAF;
					srcData[1] = (byte)0x00;
					
					int channels = fi.getChannelIndex();
					int soundRate = fi.getRateIndex();
					
					AACUtils.encodeAACCodecConfig(fi, srcData, 2);
					
					stream.setAudioTC(0, true);
					stream.setAudioSize(srcData.length);
					stream.startAudioPacket();
					stream.addAudioData(srcData, 0, srcData.length);
				}
			}
		}

		@Override
		public void onFrameAAC(AACFrame fi, byte[] frameData, long offset)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int samplesPerFrame = fi.getSampleCount();
					int frequency = fi.getSampleRate();
					int channels = fi.getChannels();
					
					// The first frame latches its format; the mismatch test below then sees equal
					// values and does not reset the counter.
					if (aacFrequency == -1)
					{
						aacFrequency = frequency;
						aacChannels = channels;
						aacSamplesPerFrame = samplesPerFrame;
						notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
					}
					
					// On a format change, timing restarts from the current timecode with a zero
					// sample count, so the old and new sample rates are never mixed in one count.
					if (aacFrequency != frequency || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels)
					{
						aacFrequency = frequency;
						aacSamplesPerFrame = samplesPerFrame;
						aacChannels = channels;
						notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
						aacBaseTimecode = timecode;
						sampleCounter = 0;
					}
						
					long currTimecode = 0;
					if (firstFrame)
					{
						long baseTimecode = 0;
						if (setTimecodesBasedOnSystemClock)
						{
							baseTimecode = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;
						}
						// The counter starts at the sample equivalent of the base. Example: base
						// 5000 ms at 48000 Hz gives 240000, which later converts back to 5000 ms.
						sampleCounter = (baseTimecode * aacFrequency) / 1000;
						currTimecode = baseTimecode;
						timecode = currTimecode;
					}
					else
					{
						sampleCounter += samplesPerFrame;
						// currTimecode is the delta from the previous frame to the absolute time
						// computed from samples, and timecode += delta keeps timecode equal to
						// that absolute value. Example: 1024 samples at 44100 Hz give 23 ms, then
						// 46 ms, so both deltas are 23.
						currTimecode = (aacBaseTimecode+samplesToMillis(sampleCounter, frequency))-timecode;
						timecode += currTimecode;
					}
					stream.setAudioTC(currTimecode, firstFrame);

					byte srcData[] = new byte[2];
					
					srcData[0] = (byte)0xAF;
					srcData[1] = (byte)0x01;
					
					// Skips the first 7 bytes of each frame, the size of an ADTS header without
					// CRC, so that only raw AAC data follows the 0xAF 0x01 prefix.
					stream.setAudioSize(srcData.length + fi.getSize() - 7);
							
					stream.startAudioPacket();
					stream.addAudioData(srcData, 0, srcData.length);
					stream.addAudioData(frameData, (int)(offset+7), fi.getSize()-7);
							
					firstFrame = false;
				}
			}
		}

		@Override
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] srcData, byte[] encData, byte[] srcData2)
		{
			synchronized(lock)
			{
				// Unlike the AAC path, the MP3 format is tracked and listeners are notified even
				// when no stream is set.
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}
				
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
					mp3BaseTimecode = timecode;
					sampleCounter = 0;
				}
					
				IMediaStream stream = getStream();
				if (stream != null)
				{
					long currTimecode = 0;
					if (firstFrame)
					{
						long baseTimecode = 0;
						if (setTimecodesBasedOnSystemClock)
						{
							baseTimecode = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;
						}
						sampleCounter = (baseTimecode * mp3Frequency) / 1000;
						currTimecode = baseTimecode;
						timecode = currTimecode;
					}
					else
					{
						sampleCounter += samplesPerFrame;
						currTimecode = (mp3BaseTimecode+samplesToMillis(sampleCounter, frequency))-timecode;
						timecode += currTimecode;
					}

					if (mp3GroupCount > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(mp3GroupCount);
						
						// A batch still pending in the previous format is written before this
						// frame is added, so one packet never mixes formats.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
							packetBuffer.flush(stream, encData);
						
						// Only the first frame of a batch sets its timecode; flush later turns
						// batch start times into deltas, so currTimecode is not used on this path.
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(srcData.length+srcData2.length);
						
						packetBuffer.add(srcData, 0, srcData.length);
						packetBuffer.add(srcData2, 0, srcData2.length);
						packetBuffer.inc();
						
						// Example: with a group count of 3, the first two frames are buffered and
						// the third flushes all three as one packet.
						if (packetBuffer.packetCount >= mp3GroupCount)
							packetBuffer.flush(stream, encData);
						
						// Recorded after the frame is buffered, so the next frame is compared
						// against this one.
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						// Without grouping, each frame becomes its own packet: encData first, then
						// srcData and srcData2.
						stream.setAudioTC(currTimecode, firstFrame);
						stream.setAudioSize(srcData.length + encData.length+srcData2.length);
						stream.startAudioPacket();
						stream.addAudioData(encData, 0, encData.length);
						stream.addAudioData(srcData, 0, srcData.length);
						stream.addAudioData(srcData2, 0, srcData2.length);
					}
					firstFrame = false;
				}
			}
		}

		@Override
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}

	}
	
	/**
	 * Runs on the vhost thread pool and keeps trying to connect until it succeeds, the URL is
	 * cleared, or the stream item becomes invalid. Each exit clears reconnectPending so a later
	 * scheduleReconnect can start another task.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void run()
		{
			try
			{
				// reset the stream
				resetStream();
				resetStreamTimecodes();
				
				synchronized (lock)
				{
					setStreamRunning(false);
				}
				
				while(true)
				{
					long currTime = System.currentTimeMillis();
					
					int delay = getReconnectDelay(currTime);
					// always wait at least 100 ms
					delay = Math.max(delay, 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.split(1264 / 197, "")+delay);
					if (delay > 0)
						Thread.sleep(delay);
					
					// skip this attempt while the watchdog is running
					synchronized (reconnectLock)
					{
						if (watchdogRunning)
							continue;
					}
					
					boolean connectionValid = getMediaCasterStreamItem().isValid();
					currTime = System.currentTimeMillis();
					setConnectLastAttempt(currTime);
					resetStreamTimeout();
								
					synchronized (lock)
					{
						// Giving up here is how disconnectStream stops reconnection: it nulls
						// streamUrl and clears hasStreamUrl.
						if (streamUrl == null || !hasStreamUrl || !connectionValid)
						{
							synchronized (reconnectLock)
							{
								reconnectPending = false;
							}
							return;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						// connectSession blocks for up to the connection timeout while lock is
						// held, so other users of lock wait during the attempt.
						IoSession session = connectSession();
						if (session != null)
						{
							setConnectLastSuccess(currTime);
							addSession(session);
							synchronized (reconnectLock)
							{
								reconnectPending = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(
						JSON.copyValueOf("", 1510 / 242), 
						JSON.copyValueOf("", 104 - 53), 
						getContextStr(), 
						e.toString()),e);
			}
		}
	}
	
	/**
	 * Sets the caster type code and creates the one session handler reused for every connection;
	 * connectSession reconfigures it before each connect.
	 */
	public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.split(100 + 117, ""));
	}
	
	/**
	 * Runs in order: base init, settings from properties, creation and publishing of a clientless
	 * stream, setStream, then URL resolution. The stream must be set before resolveStreamUrl,
	 * because scheduleReconnect and connectSession reach the vhost through getStream().
	 */
	@Override
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String extension)
	{
		super.init(streamItem, mediaCasterItem, appInstance, streamName, extension);
		
		// load stream specific settings
		ShoutCastStreamContext streamContext = new ShoutCastStreamContext();
		streamContext.loadSettings(getProperties());
		applyStreamContext(streamContext);
		
		// check if we should send ICY metadata
		icyMetaData = getProperties().getPropertyBoolean(JSON.copyValueOf("", 21 * 63), icyMetaData);
		
		// create our own stream instance and keep it open for the lifetime of the receiver
		
		// setup the stream
		MediaStreamMap streams = appInstance.getStreams();
		// The stream takes the next free index in the application's stream map and the caster
		// item's stream type.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterItem.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, JSON.copyValueOf("", 29 * 51), "", 200, null);
		
		// The resolved name is used only to find the source URL; the stream itself is published
		// under streamName.
		String resolveName = mediaCasterItem.idStringToName(streamName);
		
		boolean isRecord = false;
		// Recording is forced off, while the stream's current append flag is passed back
		// unchanged.
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(extension);
		stream.setQueryStr("");
		// New players receive the stored header and metadata packets through this provider.
		stream.setMetaDataProvider(new MetaDataProvider());
		streams.notifyPlayPublish(stream);
		stream.startPublishing();
        
        // Three global log values, taken from the vhost, application and instance names, are set
        // before the publish log entry is written.
        WMSLoggerFactory.putGlobalLogValue(Base64.split(709 / 201, ""), appInstance.getVHost().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.split(504 / 75, ""), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 35 - 29), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", 5 * 41), "", 200, streamName);
        stream.notifyActionPublish(streamName, isRecord, isAppend);
		setStream(stream);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.copyValueOf("", -33 - 63)+mp3GroupCount);
		resolveStreamUrl(resolveName);
	}

	private final void applyStreamContext(ShoutCastStreamContext streamContext)
	{
		// Each setting falls back to its current value when the context has none. Settings applied
		// later, from JSON in resolveStreamUrl, override those from properties.
		setCharacterEncoding(streamContext.characterEncoding.get(getCharacterEncoding()));
		mp3GroupCount = streamContext.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = streamContext.aacGroupCount.get(aacGroupCount);
		setTimecodesBasedOnSystemClock = streamContext.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock);
		setStreamTimeout(streamContext.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(streamContext.reconectWaitTime.get(reconnectWaitTime));
	}
	
	private final IoSession connectSession()
	{
		synchronized(lock)
		{
			if (streamUrl == null)
				return null;
			
			// A redirect target, once set by doRedirect, replaces the configured URL for every
			// later connect.
			ShoutCastURL currStreamUrl = redirectUrl == null ? streamUrl : redirectUrl; 
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.copyValueOf("", 1138 / 209)+currStreamUrl.toLogString());
			
	        // Header and metadata packets from the previous connection are dropped, so new players
	        // are not given stale data.
	        headerPacket.set(null);
	        metaDataPackets.clear();
			
			MediaCasterConnection connector = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			
			sessionHandler.setICYMetadata(icyMetaData);
			sessionHandler.setPath(currStreamUrl.getPathWithQuery());
			sessionHandler.setAuthority(currStreamUrl.getAuthority());
			// Nulling the decoder makes onData build a fresh one for the new session's bytes.
			decoder = null;
			
			// blocking connection to the streaming server
			int timeout = getMediaCasterDef().getConnectionTimeout();
			IoSession session = null;
			try
			{
				session = connector.connect(sessionHandler, currStreamUrl.getIp(), currStreamUrl.getPort(), timeout);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(
						JSON.copyValueOf("", 41 - 3), 
						Base64.split(1275 / 215, ""), 
						contextStr, 
						e.toString()),e);
			}
			// Null when there is no URL or the connect threw; the Reconnector treats null as a
			// failed attempt and retries.
			return session;
		}
	}

	/**
	 * Splits a URL into host, port, path, query and authority; it returns null when no host is
	 * found, either because parsing threw or because the URI has no host.
	 */
	private final ShoutCastURL parseUrl(String streamUrl)
	{
		String streamHostname = null;
		int streamPort = -1;
		String streamPath = null;
		String streamQuery = null;
		String streamAuthority = null;
		
		try
		{
			URI uri = new URI(streamUrl);
			streamHostname = uri.getHost();
			streamPort = uri.getPort();
			streamPath = uri.getPath();
			streamQuery = uri.getQuery();
			String streamAuth = uri.getAuthority();
			if (streamAuth != null)
			{
				int x = streamAuth.indexOf("");
				if (x >= 0)
				{
					streamAuthority = streamAuth.substring(0, x);
				}
			}
		}
		catch(Exception e)
		{
			streamHostname = null;
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(
					Base64.split(25 * 35, ""), 
					JSON.copyValueOf("", -58 - 24), 
					contextStr, 
					streamUrl, 
					e.toString()),e);
		}
		// Port -1 from URI means none was given, and 80 is used instead.
		if (streamPort == -1)
			streamPort = 80;
		if (streamPath == null)
			streamPath = "";
		else if (streamPath.length() == 0)
			streamPath = "";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.copyValueOf("", 1099 / 196)+streamUrl+JSON.copyValueOf("", 10 - 9)+streamHostname+Base64.split(923 / 192, "")+streamPort+JSON.copyValueOf("", -64 - 57)+streamPath);
		
		if (streamHostname != null)
		{
			ShoutCastURL currStreamUrl = new ShoutCastURL(streamHostname, streamPort, streamPath, streamAuthority);
			if (streamQuery != null)
			{
				currStreamUrl.setQuery(streamQuery);
			}
			return currStreamUrl;
		}
		return null;
	}

	private final void scheduleReconnect()
	{
		boolean start = false;
		// Test-and-set under reconnectLock, so at most one Reconnector is pending however many
		// callers ask.
		synchronized (reconnectLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				start = true;
			}
		}
		
		if (start)
		{
			Reconnector r = new Reconnector(this);
			// Executed outside reconnectLock; it needs getStream() to be non-null in order to
			// reach the vhost thread pool.
			getStream().getStreams().getVHost().getThreadPool().execute(r);
		}
	}
	
	/**
	 * Maps the given name through the application's alias resolution, optionally as JSON carrying
	 * a URI and settings. It stores the parsed URL and schedules the first connect, and returns
	 * true only when a URL was parsed.
	 */
	private final boolean resolveStreamUrl(String streamUrl)
	{
		boolean success = false;
		
		String streamUrlIn = null;
		synchronized(lock)
		{
			streamUrlIn = streamUrl;
			// The parameter shadows the field, so from here on streamUrl is the resolved text, and
			// this.streamUrl is the parsed field.
			streamUrl = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamUrl, this);
			
			if (streamUrl != null && streamUrl.trim().startsWith(""))
			{
				try
				{
					String jsonText = streamUrl;
					JSON srcJson = new JSON(streamUrl);
					
					streamUrl = ShoutCastStreamContext.getURI(srcJson);
					if (streamUrl == null)
					{
						WMSLoggerFactory.getLogger(ownerClass).error(String.format(
								JSON.copyValueOf("", 25 * 21), 
								Base64.split(107 + 32, ""), 
								contextStr, 
								jsonText));
					}
					else
					{
						ShoutCastStreamContext streamContext = new ShoutCastStreamContext();
						// Settings found in the JSON are applied here, overriding those loaded
						// from properties in init.
						streamContext.loadSettings(srcJson);
						applyStreamContext(streamContext);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(
							JSON.copyValueOf("", 45 * 39), 
							Base64.split(63 * 45, ""), 
							contextStr, 
							e.toString()),e);

					// A JSON failure leaves no URL, which leads to the warning branch below.
					streamUrl = null;
				}
			}
			
			if (streamUrl != null)
			{
				this.streamUrl = parseUrl(streamUrl);
				if (this.streamUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.split(1476 / 246, "")+this.streamUrl.toLogString());
					hasStreamUrl = true;
					success = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.copyValueOf("", 12 + 101));
					hasStreamUrl = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.split(569 / 101, "")+streamUrlIn);
				hasStreamUrl = true;
			}
		}
				
		return success;
	}
	
	/**
	 * Tears the receiver down: it forgets the URL, closes the last session, unpublishes and
	 * removes the stream, then clears it.
	 */
	private final void disconnectStream()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.copyValueOf("", 6 - 2)+streamUrl);

			// forget about the stream
			streamUrl = null; // prevents reconnect
            redirectUrl = null;
			hasStreamUrl = false; // prevents reconnect
			setStreamRunning(false);
			
			// close the session
			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.copyValueOf("", 53 * 45));
				session.close();
			}
			
	        IMediaStream stream = getStream();
	        if (stream != null)
	        {
	        	MediaStreamMap streams = getAppInstance().getStreams();
	        	// The stream id is captured before the stream is closed, so the stream can still
	        	// be removed from the map even if unpublishing throws.
	        	int id = getStream().getSrc();
	        	
	        	try
				{
	        		IApplicationInstance appInstance = getAppInstance();
	        		if (appInstance != null)
	        		{
	                    WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 593 / 134), appInstance.getVHost().getName());
	                    WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 34 - 8), appInstance.getApplication().getName());
	                    WMSLoggerFactory.putGlobalLogValue(Base64.split(21 * 9, ""), appInstance.getName());
	        		}
	        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(45 * 3, ""), "", 200, stream.getName());

					stream.close();
					stream.publish();
		        	stream.stopPublishing();
	                stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(
							JSON.copyValueOf("", 482 / 124), 
							Base64.split(248 / 46, ""), 
							contextStr, 
							e.toString()),e);
				}

	        	streams.removeStream(id);
	        	setStream(null);
	        }

		}
	}
	
	/**
	 * Called for each received buffer. The decoder and FrameReceiver are created on first use, and
	 * the FrameReceiver survives a new decoder unless resetStream dropped it.
	 */
	@Override
	public void onData(ByteBuffer pBuffer)
	{
		synchronized (lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
				{
					frameReceiver = new FrameReceiver();
				}
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			byte[] pData = null;
			
			int len = pBuffer.limit();
			
			try
			{
				// If array() throws, the bytes are copied out of the buffer instead; either way
				// the decoder reads from index 0 up to the limit.
				pData = pBuffer.array();
			}
			catch(Exception e)
			{
				
			}
			
			if (pData == null)
			{
				pData = new byte[pBuffer.limit()];
				pBuffer.get(pData);
			}
			
			decoder.addData(pData, 0, len);
			
			// increment I/O stats
			IMediaStream stream = getStream();
			if (stream != null)
			{
				// I/O counters count the buffer's bytes as one incoming message, on both the
				// stream and the application.
				stream.getMediaIOPerformance().incrementMessagesIn(len, 1);
			}
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				appInstance.getIOPerformanceCounter().incrementMessagesIn(len, 1);
			}
		}
	}

	@Override
	public void sessionOpened(IoSession session)
	{
	}

	/**
	 * Timecodes are reset only when the stream supports timecode control; otherwise only a warning
	 * is logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(JSON.copyValueOf("", 5 * 25));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.split(5 * 23, ""));
			}
		}
	}

	/**
	 * The decoder's buffered state is reset and the FrameReceiver dropped, so the next decoder
	 * starts with firstFrame true and zero counters. The two watchdog markers are cleared so stall
	 * detection starts over.
	 */
	public void resetStream()
	{
		if (decoder != null)
		{
			decoder.reset();
		}
		frameReceiver = null;
		
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.split(473 / 74, ""));

		synchronized(lock)
		{
			// Only the closure of the current session, with a URL still set, triggers a reconnect;
			// closures of older sessions are just removed.
			boolean currentSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.split(27 * 25, "")+currentSession+Base64.split(96 + 58, "")+hasStreamUrl);
			if (currentSession && hasStreamUrl)
			{
				scheduleReconnect();
			}
		}
	}
	
	/**
	 * The restart flag is ignored; shutdown always fully disconnects.
	 */
	@Override
	public void shutdown(boolean restart)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.copyValueOf("", -29 - -46)+streamUrl);
		disconnectStream();
	}

	/**
	 * No per-player work is done; players get their start packets through MetaDataProvider.
	 */
	@Override
	public void registerPlayer(IMediaStreamPlay play)
	{
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay play)
	{
	}

	/**
	 * Marks the stream as not running, closes the last session and reconnects if a URL is set.
	 * reconnectPending prevents a second Reconnector if the session closure also asks for one.
	 */
	public void resetConnection()
	{
		synchronized (lock)
		{
			setStreamRunning(false);
			
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.split(43 - -61, "")+session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			if (hasStreamUrl)
			{
				scheduleReconnect();
			}
		}
	}
	
	@Override
	public void forceReset()
	{
		resetConnection();
	}
	
	public void doRedirect(String streamUrl)
	{
		synchronized(lock)
		{
			// If parsing fails, redirectUrl becomes null and connectSession falls back to the
			// configured URL.
			redirectUrl = parseUrl(streamUrl);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.copyValueOf("", 128 / 35)+redirectUrl);
	}
	
	
	@Override
	public boolean doWatchdog()
	{
		synchronized(reconnectLock)
		{
			// Returns false without checking while a reconnect is pending, so the watchdog never
			// resets a connection that is still being made.
			if (reconnectPending)
				return false;
			watchdogRunning = true;
		}
		
		boolean ret = false;
		try
		{
			ret = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(
					JSON.copyValueOf("", 49 * 51), 
					Base64.split(-56 + 84, ""), 
					contextStr, 
					e.toString()),e);
		}
		
		
		// Cleared even after an exception, since that exception is caught above; otherwise the
		// Reconnector would skip every attempt.
		synchronized(reconnectLock)
		{
			watchdogRunning = false;
		}
		
		return ret;
	}
	
	
	/**
	 * Detects a stalled stream and resets the connection once the stall lasts longer than
	 * streamTimeout. The reason code records the outcome: 1 timeout disabled, 2 no session, 4 no
	 * stream, 100 checked, 101 stall seen. It always returns false.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			boolean streamTimeoutError = false;
			int reason = 0;

			long currTime = System.currentTimeMillis();
			
			if (streamTimeout <= 0)
			{
				reason = 1;
			}
			else
			{
				synchronized (lock)
				{
					IoSession session = getLastSession();
					if (session == null)
					{
						reason = 2;
					}
					else
					{
						IMediaStream stream = getStream();
						if(stream == null)
						{
							reason = 4;
						}
						else
						{
							boolean streamHasIssue = false;
							
							reason = 100;
							List packets = stream.getPlayPackets();
							// No play packets, or a newest packet whose sequence number has not
							// changed since the last run, counts as a stall.
							if(packets.size() == 0)
							{
								streamHasIssue = true;
							}
							else
							{
								// if the last packet is the same, look for a timeout period before claiming a stream disconnection
								AMFPacket packet = (AMFPacket)packets.get(packets.size()-1);
								long seq = packet.getSeq();
								if (seq != streamLastSeq)
								{
									streamLastSeq = seq;
								}
								else
								{
									streamHasIssue = true;
								}
							}
							
					
							if (streamHasIssue)
							{
								// if the stream timed out, then reset the connection which will trigger a reconnect
								reason = 101;
								// The first stalled run records the time, and later stalled runs
								// compare against it. Example: streamTimeout 12000, stall seen at
								// t=0; at t=10000 there is no reset, at t=15000 there is.
								if (streamMissingTime == -1)
								{
									streamMissingTime = currTime;
								}
								else
								{
									if ((currTime-streamMissingTime) > streamTimeout)
									{
										streamTimeoutError = true;
									}
								}
							}
							else
							{
								// Any progress clears the stall time, so only an unbroken stall
								// can time out.
								streamMissingTime = -1;
							}
							
							if (streamTimeoutError)
							{
								setStreamRunning(false);
								resetStreamTimeout();
								
								// The reset goes ahead only when resetMediaCaster() returns true;
								// forceReset then closes the session and schedules the reconnect
								// while lock is still held.
								if (resetMediaCaster())
								{
									setStreamTimeoutLastReset(currTime);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.split(-67 + 86, "")+streamUrl+Base64.split(1208 / 238, ""));
									forceReset();
								}
							}
							else if(!streamHasIssue)
							{
								setStreamRunning(true);
							}
						}
					}
				}
			}
			
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(currTime);
		
		}
		return false;
	}
	
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding=characterEncoding;
	}

	
	@Override
	public void addMetaDataListener(IShoutCastMetaDataNotify notify)
	{
		synchronized(metaDataListeners)
		{
			// HashSet ignores a listener that is already registered.
			metaDataListeners.add(notify);
		}
	}

	@Override
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify notify)
	{
		synchronized(metaDataListeners)
		{
			return metaDataListeners.remove(notify);
		}
	}

	public void notifyMetaDataHeaderData(Map<String, String> mediaDataMap)
	{
		// Listeners are called on a snapshot outside the set's lock, so a listener may add or
		// remove listeners during its callback.
		List<IShoutCastMetaDataNotify> notifyList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}
		for(IShoutCastMetaDataNotify listener:notifyList)
		{
			listener.onHeaderData(this, mediaDataMap);
		}
	}
	
	public void notifyMetaDataMetaData(Map<String, String> mediaDataMap)
	{
		List<IShoutCastMetaDataNotify> notifyList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}
		for(IShoutCastMetaDataNotify listener:notifyList)
		{
			listener.onMetaData(this, mediaDataMap);
		}
	}
	
	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> notifyList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}
		for(IShoutCastMetaDataNotify listener:notifyList)
		{
			listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> notifyList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}
		for(IShoutCastMetaDataNotify listener:notifyList)
		{
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}
	
	/**
	 * MetaDataProvider assumes ascending absolute timecodes, so packets added here should not
	 * carry a timecode earlier than the last one in the list.
	 */
	public void addPacketToMetaDataPackets(AMFPacket srcPacket1)
	{
		synchronized(lock)
		{
			metaDataPackets.add(srcPacket1);
		}
	}
	
	/**
	 * The packet replaces any earlier header and is itself cleared by the next connectSession.
	 */
	public void setHeaderMetaDataPacket(AMFPacket srcPacket1)
	{
		synchronized(lock)
		{
			headerPacket.set(srcPacket1);
		}
	}

	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return setTimecodesBasedOnSystemClock;
	}

	/**
	 * Takes effect at the next first frame, which happens only after a reset drops the
	 * FrameReceiver.
	 */
	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock)
	{
		this.setTimecodesBasedOnSystemClock=setTimecodesBasedOnSystemClock;
	}

	
}
