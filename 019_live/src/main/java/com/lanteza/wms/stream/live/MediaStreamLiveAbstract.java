/*
 * Turns a MediaStream into a live stream whose packet data, timecodes, codec config packets and
 * statistics go to an ILiveReceiver that a subclass assigns. init wires up the receiver after the
 * base init. The data-adding and missing-bytes methods read the per-kind size and timecode from
 * the base class under its lock and pass the copies on. The remaining methods forward directly,
 * and shutdown and close stop the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

// a live stream that hands its packets to the live receiver its subclass chooses
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Starts null, so a subclass must assign it before init runs; init and the forwarding methods
	 * call it without a null check.
	 */
	protected ILiveReceiver liveReceiver = null;

	@Override
	public void init(MediaStreamMap streams, int trackId, WMSProperties props)
	{
		super.init(streams, trackId, props);
		
		// The receiver is given this stream before any limit is passed to it.
		liveReceiver.init(this);
		
		// The latency limit comes from the stream properties, with 8000 passed as the default.
		int liveLatencyMax = getProperties().getPropertyInt(JSON.copyValueOf("", 54 - 4), 8000);
		liveReceiver.setMaximumLiveLatency(liveLatencyMax);
		
		// The packets-per-second limit is read the same way, with 200 as the default.
		int liveMaxVideoPacketPerSecond = getProperties().getPropertyInt(JSON.copyValueOf("", 1047 / 178), 200);
		liveReceiver.setMaximumPacketsPerSecond(liveMaxVideoPacketPerSecond);
		
		// The track id is passed on as the receiver's source id.
		liveReceiver.setSrc(trackId);
		// The receiver can be registered as metadata provider because ILiveReceiver extends
		// IMediaStreamMetaDataProvider.
		setMetaDataProvider(liveReceiver);
	}

	/**
	 * Publishing start and stop are empty hooks here, which a subclass can override.
	 */
	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	public int getVideoMissing()
	{
		int videoSizeCopy = 0;

        // Only the read of the base class's size is locked; the receiver is called after the lock
        // is released.
        synchronized(lock)
        {
        	videoSizeCopy = videoSize;
        }

		return liveReceiver.getVideoMissing(videoSizeCopy);
	}

	public int getDataMissing()
	{
		int dataSizeCopy = 0;
		
        synchronized(lock)
        {
	        dataSizeCopy = dataSize;
        }

		return liveReceiver.getDataMissing(dataSizeCopy);
	}

	public int getAudioMissing()
	{
		int audioSizeCopy = 0;
        
        synchronized(lock)
        {
	        audioSizeCopy = audioSize;
        }

        return liveReceiver.getAudioMissing(audioSizeCopy);
	}

	public void addVideoData(byte[] srcBuff, int srcOffset, int srcLen)
	{
		int videoSizeCopy = 0;
		long videoTCCopy = 0;

        // Timecode and size are read in one locked block, so the receiver gets a matching pair
        // even if another thread updates them between reads.
        synchronized(lock)
        {
	        videoTCCopy = videoTC;
	        videoSizeCopy = videoSize;
        }
		
		liveReceiver.addVideoData(srcBuff, srcOffset, srcLen, videoSizeCopy, videoTCCopy);
	}

	public void addDataData(byte[] srcBuff, int srcOffset, int srcLen)
	{
		long dataTCCopy = 0;
		int dataSizeCopy = 0;

        synchronized(lock)
        {
	        dataTCCopy = dataTC;
	        dataSizeCopy = dataSize;
        }	

		liveReceiver.addDataData(srcBuff, srcOffset, srcLen, dataSizeCopy, dataTCCopy);
	}

	public void addAudioData(byte[] srcBuff, int srcOffset, int srcLen)
	{
		long audioTCCopy = 0;
		int audioSizeCopy = 0;

        synchronized(lock)
        {
	        audioTCCopy = audioTC;
	        audioSizeCopy = audioSize;
        }

		liveReceiver.addAudioData(srcBuff, srcOffset, srcLen, audioSizeCopy, audioTCCopy);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	@Override
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	@Override
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	@Override
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}

	@Override
	public void shutdown()
	{
		// The receiver is shut down before the base stream, and close below follows the same
		// order.
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are refreshed only when this stream is not in play mode; RTP
		// session values are refreshed only when both the RTP stream and its session exist.
		if(!isPlay())
		{
			liveReceiver.updateLoggingValues();
		}
		RTPStream rtpStream = this.getRTPStream();
		if(rtpStream!=null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if(rtpSession!=null)
			{
				rtpSession.updateLoggingValues();
			}
		}
	}

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}
	
	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}
	
	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}
	
	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}
	
	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}
	
	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}
	
	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}
	
	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}
	
	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}
	
	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}
	
	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}
	
	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}
	
	/**
	 * Codec config packets pass through with their timecode; the matching getters above read them
	 * back by timecode.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
    {
    	liveReceiver.addAudioCodecConfigPacket(timecode,packet);
    }

    public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
    {
    	liveReceiver.addVideoCodecConfigPacket(timecode,packet);
    }
    
    public void flush()
	{
		liveReceiver.flush();
	}

    public void startAudioPacket()
    {
    	liveReceiver.startAudioPacket();
    }
    
    public void startVideoPacket()
    {
    	liveReceiver.startVideoPacket();
    }
    
    public void startDataPacket()
    {
    	liveReceiver.startDataPacket();
    }
    
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}
	
	/**
	 * The publish codec ids live on the receiver, so the getters and setters here share its state.
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		liveReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId)
	{
		liveReceiver.setAudioCodecId(codecId);
	}

	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		return liveReceiver.isPublishStreamReady(checkAudio, checkVideo);
	}

	/**
	 * Extra data maps pass unchanged to the receiver, with one method per packet kind.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraContainer)
	{
		liveReceiver.addAudioExtraData(extraContainer);
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraContainer)
	{
		liveReceiver.addVideoExtraData(extraContainer);
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraContainer)
	{
		liveReceiver.addDataExtraData(extraContainer);
	}

}
