/*
 * Adapts the media stream for recording by passing each incoming audio, video and data packet to a
 * RecordReceiver, together with the stream's current timecode and size for that track. The shared
 * timecode and size fields are read under the inherited lock, and the receiver is then called
 * outside it. init must run before packets arrive, because it configures the receiver and then
 * initializes it. Length and size come from the superclass in play mode and from the receiver
 * otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	/**
	 * Assigned only in the constructor, so the delegating methods below can use it without a null
	 * check.
	 */
	private RecordReceiver receiver = null;

	public MediaStreamRecord()
	{
		receiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap mediaStreamMap, int jj, WMSProperties properties)
	{
		super.init(mediaStreamMap, jj, properties);

		// Both settings default to false when they are absent, and they are set on the receiver
		// before receiver.init() runs.
		boolean versionFile = getProperties().getPropertyBoolean(Base64.split(34 + 60, ""), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(JSON.copyValueOf("", 459 / 137), false);

		receiver.setVersionFile(versionFile);
		receiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		receiver.init();
	}

	public void resetRecord()
	{
		receiver.resetRecord();
	}

	public void addVideoData(byte[] buffer, int offset, int length)
	{
		long tcVideo = 0;
		int videoSize = 0;
		// The timecode and size are copied under one lock so that the receiver gets a matching
		// pair; the receiver call runs after the lock is released.
		synchronized (lock)
		{
			tcVideo = videoTC;
			videoSize = this.videoSize;
		}
		receiver.addVideoData(buffer, offset, length, videoSize, tcVideo);
	}

	public void addDataData(byte[] buffer, int offset, int length)
	{
		long tcData = 0;
		int dataSize = 0;
		synchronized (lock)
		{
			tcData = dataTC;
			dataSize = this.dataSize;
		}
		receiver.addDataData(buffer, offset, length, dataSize, tcData);
	}

	public void addAudioData(byte[] buffer, int offset, int length)
	{
		long tcAudio = 0;
		int audioSize = 0;
		synchronized (lock)
		{
			tcAudio = audioTC;
			audioSize = this.audioSize;
		}
		receiver.addAudioData(buffer, offset, length, audioSize, tcAudio);
	}

	public int getAudioMissing()
	{
		int audioSize = 0;
		synchronized (lock)
		{
			audioSize = this.audioSize;
		}
		// The receiver works out the shortfall from this size snapshot, and the video and data
		// variants follow the same pattern.
		return receiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		int videoSize = 0;
		synchronized (lock)
		{
			videoSize = this.videoSize;
		}
		return receiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized (lock)
		{
			dataSize = this.dataSize;
		}
		return receiver.getDataMissing(dataSize);
	}

	public void publish()
	{
		receiver.publish();
		// super.reset() is called directly because this class overrides reset() with an empty
		// body.
		super.reset();
	}

	public boolean play()
	{
		return false;
	}

	public void resetNoLookup()
	{
	}

	@Override
	public void reset()
	{
	}

	public void trim()
	{
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// Receiver statistics are refreshed only when the stream is not in play mode.
		if (!isPlay())
		{
			receiver.updateLoggingValues();
		}
	}

	@Override
	public double length()
	{
		double dur = 0;
		if (isPlay())
		{
			dur = super.length();
		}
		else
		{
			dur = receiver.length();
		}
		return dur;
	}

	@Override
	public long size()
	{
		long longSize = 0;
		if (isPlay())
		{
			longSize = super.size();
		}
		else
		{
			longSize = receiver.size();
		}
		return longSize;
	}

	public void startPublishing()
	{
		receiver.startPublishing();
	}

	public void stopPublishing()
	{
		receiver.stopPublishing();
	}

	public void setVersionFile(boolean flag)
	{
		receiver.setVersionFile(flag);
	}

	public void startAudioPacket()
	{
		receiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		receiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		receiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return receiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return receiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		receiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		receiver.setAudioCodecId(audioCodecId);
	}
}
