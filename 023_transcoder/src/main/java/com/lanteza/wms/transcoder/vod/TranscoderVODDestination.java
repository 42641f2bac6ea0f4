/*
 * Wraps one transcoder destination for VOD use. When its video is actually encoded, it also builds
 * a frame-size holder from the destination's size, fit, crop, source rectangle, fourcc and scale
 * settings, with rounding chosen from the codec. The session later fills in the holder's actual
 * size and caches the destination's video codec config here.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

// One rendition of a VOD transcoder session: a destination of the transcoder template and, for video,
// the frame size it gets from the source's size.
public class TranscoderVODDestination
{
	private TranscoderStreamDestination streamDestination = null;
	private TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;
	private byte[] videoCodecConfig = null;

	public TranscoderVODDestination(TranscoderStreamDestination streamDestination)
	{
		this.streamDestination = streamDestination;
		TranscoderStreamDestinationVideo video = streamDestination.getVideo();
		// Pass-through and disabled video get no holder, so getVideoFrameSizeHolder returns null
		// for them.
		if (video != null && !video.isPassThrough() && !video.isDisable())
		{
			TranscoderVideoFrameSize frameSize = new TranscoderVideoFrameSize(video.getFrameSizeWidth(), video.getFrameSizeHeight(), video.getFrameSizeFitMode(),
					video.getCrop(), video.getSrcRect(), video.getFourcc(), video.getScaleMode(), TranscoderStreamUtils.codecIdToFrameSizeRound(video.getCodec()));
			videoFrameSizeHolder = new TranscoderVideoFrameSizeHolder(frameSize);
		}
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public boolean isAudioOnly()
	{
		TranscoderStreamDestinationVideo video = streamDestination.getVideo();
		// Pass-through video does not count as audio only; only missing or disabled video does.
		return video == null || video.isDisable();
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}

	/**
	 * Package-private; TranscoderVODSession reads and writes it under its own lock.
	 */
	byte[] getVideoCodecConfig()
	{
		return videoCodecConfig;
	}

	void setVideoCodecConfig(byte[] videoCodecConfig)
	{
		this.videoCodecConfig = videoCodecConfig;
	}
}
