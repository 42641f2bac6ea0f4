/*
 * Relays packets from a named live stream in the same application instance to a Publisher, one
 * batch per call to play. The constructor notes the sequence and timecode of the newest packet.
 * The first play call that finds packets picks a start point: the newest packet, or, with
 * startOnPreviousKeyFrame, an earlier video key frame within startOnPreviousBufferTime. Later
 * calls forward every packet whose sequence is past lastSeq, waiting for a key frame after a gap.
 * sendPacket makes each timecode relative to lastTimecode plus timeOffset, and sends metadata and
 * codec config once before the first media.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode after it is made relative to lastTimecode.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean needsInitialSetup = true;
	/**
	 * Sequence number of the last packet forwarded; play compares the newest packet's sequence
	 * against it to find unsent packets.
	 */
	private long lastSeq = -1;
	/**
	 * Source timecode that maps to send time zero (before timeOffset); set once during initial
	 * setup.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video packets are dropped until a key frame arrives; audio and data packets
	 * still pass.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	private long duration = 0;
	private boolean playing = true;
	private long playStartTime = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Maximum span, in milliseconds of accumulated video gaps, that initial setup walks back
	 * looking for a key frame.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Span of video between the chosen start key frame and the newest video packet; later calls
	 * hold back that much of the live edge.
	 */
	private long keyFrameLeadTime = 0;
	private boolean stopIfStreamMissing = true;
	
	public PublishingProviderLive(Publisher pub, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;
		// If the stream is missing or has no packets yet, lastSeq and lastTimecode stay -1 and
		// debugEnabled stays false.
		IMediaStream liveStream = pub.getAppInstance().getStreams().getStream(this.streamName);
		if (liveStream == null)
			return;
		
		List<AMFPacket> lplayPackets = liveStream.getPlayPackets();
		if (lplayPackets.size() == 0)
			return;
		
		AMFPacket firstPlayAFMPacket = lplayPackets.get(lplayPackets.size()-1);
		lastSeq = firstPlayAFMPacket.getSeq();
		lastTimecode = firstPlayAFMPacket.getAbsTimecode();
		
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}
	
	public void close()
	{
		
	}
	
	public boolean play(Publisher pub)
	{
		MediaStreamMap streams = pub.getAppInstance().getStreams();
		
		long curTimecode = System.currentTimeMillis();
		
		// Duration is measured in wall-clock milliseconds from the first play call, not in media
		// time.
		if (playStartTime < 0)
			playStartTime = curTimecode;
		
		// check duration
		if (duration > 0 && (curTimecode - playStartTime) >= duration)
			playing = false;
		else
		{
			IMediaStream liveStream = streams.getStream(streamName);
			if (liveStream == null)
			{
				if (stopIfStreamMissing)
					playing = false;
			}
			else
			{
				List<AMFPacket> lplayPackets = liveStream.getPlayPackets();
				
				if (lplayPackets.size() > 0)
				{
					if (realTimeStart < 0)
						realTimeStart = curTimecode;

					if (needsInitialSetup)
					{
						// The default start is the newest packet, paired with the stream's last
						// key frame.
						AMFPacket firstVideoData = lplayPackets.get(lplayPackets.size()-1);
						AMFPacket firstKeyFrame = liveStream.getLastKeyFrame();
						
						if (startOnPreviousKeyFrame)
						{	
							long startTimecode = -1;
							long endTimecode = 0;
							long lastKeyFrameTimecode = 0;
							long lastKeyFrameEndTimecode = 0;
							// Walks video packets from newest to oldest, summing gaps. A negative
							// gap counts as 0 and a gap over 1500 ms counts as 33, so a timecode
							// jump does not use up the window. Example: 10000, 9967, 7000 adds 33
							// then 33.
							for (int i=lplayPackets.size()-1;i>=0;i--)
							{
								AMFPacket amfpacket = lplayPackets.get(i);
								if (amfpacket != null && amfpacket.getType() == 9)
								{
									long packetTimecode = amfpacket.getAbsTimecode();
									
									// break out once we reach our max buffer size
									if (startTimecode >= 0)
									{
										long timeDiff = startTimecode - packetTimecode;
										if (timeDiff < 0)
											timeDiff = 0;
										if (timeDiff > 1500)
											timeDiff = 33;
										endTimecode += timeDiff;
										if (endTimecode >= startOnPreviousBufferTime)
											break;
									}
									
									startTimecode = packetTimecode;
									
									// Found a key frame inside the window: it becomes the start,
									// and no separate key frame is sent. The forward loop sums the
									// gaps from it to the newest video packet. Example: key frame
									// 5000, then 5033 and 5066 gives keyFrameLeadTime 66.
									if (FLVUtils.isVideoKeyFrame(amfpacket))
									{
										firstVideoData = amfpacket;
										firstKeyFrame = null;
										endTimecode = lastKeyFrameTimecode = amfpacket.getAbsTimecode();
										lastKeyFrameEndTimecode = lastKeyFrameTimecode;
										for (int j=i+1;j<lplayPackets.size();j++)
										{
											amfpacket = lplayPackets.get(j);
											if (amfpacket != null && amfpacket.getType() == 9)
											{
												long packetTC = amfpacket.getAbsTimecode();
												long timeDiff = packetTC - lastKeyFrameEndTimecode;
												if (timeDiff < 0)
													timeDiff = 0;
												if (timeDiff > 1500)
													timeDiff = 33;
												endTimecode += timeDiff;
												lastKeyFrameEndTimecode = packetTC;
											}
										}
										keyFrameLeadTime = endTimecode - lastKeyFrameTimecode;
										break;
									}
								}
							}
						}
						
						if (firstVideoData != null)
						{
							// One less than the start packet's sequence, so the forwarding loop
							// below treats the start packet itself as new.
							lastSeq = firstVideoData.getSeq() - 1;
							lastTimecode = firstVideoData.getAbsTimecode();
						}
						
						// Without a walked-back key frame, an empty audio packet and then the last
						// key frame go out stamped at the start time. Both land at send time zero,
						// and the first call also flushes metadata.
						if (firstKeyFrame != null)
						{
							sendPacket(liveStream, pub, null, lastTimecode);
							sendPacket(liveStream, pub, firstKeyFrame, lastTimecode);
						}
				
						needsInitialSetup = false;
					}
					
					AMFPacket firstPlayAFMPacket = lplayPackets.get(lplayPackets.size()-1);
					if (firstPlayAFMPacket.getSeq() != lastSeq)
					{
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.copyValueOf("", 9*3) + lplayPackets.size() + "" + firstPlayAFMPacket.getSeq() + "" + lastSeq);
						long seqDiff = firstPlayAFMPacket.getSeq() - lastSeq;
						// Index of the first unsent packet, given consecutive sequences ending at
						// the newest. Example: 50 packets, newest 1000, lastSeq 990 gives 40. If
						// lastSeq is 900 the result is negative: packets were missed, so it
						// restarts at 0 and waits for a key frame.
						int i = (int)(lplayPackets.size() - seqDiff);
						if (i < 0)
						{
							waitingForKeyFrame = true;
							i = 0;
						}
						
						int lend = lplayPackets.size();
						// Moves lend back from the newest video packet while the summed gaps stay
						// below keyFrameLeadTime-1. The held-back tail keeps the lag set at
						// startup and is sent by later calls.
						if (keyFrameLeadTime > 0)
						{
							long endTimecode = 0;
							long lastKeyFrameTimecode = -1;
							for (int j=lplayPackets.size()-1;j>=0;j--)
							{
								AMFPacket amfpacket = lplayPackets.get(j);
								if (amfpacket != null && amfpacket.getType() == 9)
								{
									long packetTC = amfpacket.getAbsTimecode();
									if (lastKeyFrameTimecode >= 0)
									{
										long timeDiff = lastKeyFrameTimecode-packetTC;
										if (timeDiff < 0)
											timeDiff = 0;
										if (timeDiff > 1500)
											timeDiff = 33;
										endTimecode += timeDiff;
										if (endTimecode >= keyFrameLeadTime-1)
											break;
										lend = j+1;
									}
									lastKeyFrameTimecode = packetTC;
								}
							}
						}
						
						for(;i<lend;i++)
						{
							AMFPacket amfPacket = lplayPackets.get(i);
							if (waitingForKeyFrame && amfPacket.getType() == 9)
							{
								if (FLVUtils.isVideoKeyFrame(amfPacket))
									waitingForKeyFrame = false;
								else
									continue;
							}
							sendPacket(liveStream, pub, amfPacket, -1);
							// lastSeq advances only for packets actually sent, so skipped or
							// held-back packets are looked at again on the next call.
							lastSeq = amfPacket.getSeq();
						}
					}
				}
			}
		}
		
		// Nothing sets playing back to true, so once it returns false it stays false.
		return playing;
	}
	
	private final void sendPacket(IMediaStream liveStream, Publisher pub, AMFPacket amfPacket, long atTimecode)
	{
		// a negative atTimecode means: use the packet's own timecode
		long sendTimecode = (atTimecode < 0 ? amfPacket.getAbsTimecode() : atTimecode) - lastTimecode;
		if (sendTimecode < 0)
			return;
		sendTimecode += timeOffset;

		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = liveStream.getMetaDataProvider();
					
					if (metaDataProvider != null)
					{
						List<AMFPacket> mdList = new ArrayList<AMFPacket>();
						// Metadata is sent at most once, stamped with the first packet's send
						// time. The flag is cleared even when sendOnMetadata is off or the
						// provider throws.
						metaDataProvider.onStreamStart(mdList, atTimecode);
						for(AMFPacket amfpacket : mdList)
						{
							if (amfpacket == null || amfpacket.getSize() <= 0)
								continue;
							
							byte[] metaData = amfpacket.getData();
							if (metaData == null)
								continue;
														
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.split(49 * 21, "") + sendTimecode);
							pub.addDataData(metaData, metaData.length, sendTimecode);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.split(588 / 196, ""), e);
				}
			}
			
			metadataPending = false;
		}
		
		if (amfPacket == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.copyValueOf("", 27*31) + sendTimecode + Base64.split(578 / 170, ""));
			// A null packet becomes a zero-length audio packet at the requested time.
			pub.addAudioData(new byte[0], 0, sendTimecode);
		}
		else
		{
			switch(amfPacket.getType())
			{
				case 9:
					
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.split(567 / 183, "") + (FLVUtils.isVideoKeyFrame(amfPacket) ? "" : "") + "" + sendTimecode + "" +  amfPacket.getSeq());
					
					if (sendVideoConfig)
					{
						// Before the first video packet, the codec config valid at that packet's
						// timecode is sent with the same send time. The flag is cleared even if no
						// config exists.
						AMFPacket vcp = liveStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
						if (vcp != null)
							pub.addVideoData(vcp.getData(), vcp.getSize(), sendTimecode);
						sendVideoConfig = false;
					}	
					
					pub.addVideoData(amfPacket.getData(), amfPacket.getSize(), sendTimecode);
					break;
					
				case 8:
					
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.copyValueOf("", 103 + 58) + sendTimecode + "" +  amfPacket.getSeq());

					if (sendAudioConfig)
					{
						// Audio does the same with its codec config, once, before the first audio
						// packet.
						AMFPacket acp = liveStream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
						if (acp != null)
							pub.addAudioData(acp.getData(), acp.getSize(), sendTimecode);
						sendAudioConfig = false;
					}	
					
					pub.addAudioData(amfPacket.getData(), amfPacket.getSize(), sendTimecode);
					break;
					
				case 15:
				case 18:
					
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.copyValueOf("", 39*59) + sendTimecode + "" +  amfPacket.getSeq());
					pub.addDataData(amfPacket.getData(), amfPacket.getSize(), sendTimecode);
					break;
			}
		}
	}

	public boolean seek(long seekTC)
	{
		return false;
	}
	
	public boolean seek(long seekTC, int seekTCType)
	{
		return false;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long rts)
	{
		this.realTimeStart = rts;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}
}
