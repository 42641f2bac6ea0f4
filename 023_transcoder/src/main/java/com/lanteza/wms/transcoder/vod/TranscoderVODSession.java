/*
 * Lists and sizes the transcoder renditions of one HTTP VOD session. index builds the destination
 * list once from the template, and setSourceVideoInfo (before or after it) sizes each video
 * destination from the source's display size. getVideoTranscoderAVCCBytes borrows a VOD encoder
 * from the virtual host's pool to produce a destination's video codec config and caches it on that
 * destination. One lock guards the list, the source info and those caches.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// The transcoder renditions of one HTTP VOD session: the destinations of the transcoder template
// (those of one stream name group when one is asked for), sized from the source file's video.
public class TranscoderVODSession
{
	private Object lock = new Object();
	private IApplicationInstance appInstance = null;
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private List<TranscoderVODDestination> destinations = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioBitrate = 0;
	private int videoBitrate = 0;

	public TranscoderVODSession(IApplicationInstance appInstance, LiveStreamTranscoder liveStreamTranscoder)
	{
		this.appInstance = appInstance;
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public Object getLock()
	{
		return lock;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	// builds the destinations once; nameGroupName (may be null) limits them to that group's members
	public void index(IHTTPStreamerApplicationContext appContext, String nameGroupName)
	{
		synchronized(lock)
		{
			// Later calls return at once, even with another nameGroupName, so the first call's
			// group choice stays in force.
			if (destinations != null)
				return;
			destinations = new ArrayList<TranscoderVODDestination>();

			TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
			Set<String> memberNames = null;
			if (nameGroupName != null)
			{
				TranscoderStreamNameGroup nameGroup = transcoderStream.getNameGroups().getNameGroup(nameGroupName);
				// An unknown group name leaves memberNames null, so every enabled destination is
				// kept, as if no group had been asked for.
				if (nameGroup != null)
				{
					memberNames = new HashSet<String>();
					for (TranscoderStreamNameGroupMember member : nameGroup.getMembers())
						memberNames.add(member.getName());
				}
			}

			// The kept destinations stay in the order getDestinations returns them.
			for (TranscoderStreamDestination streamDestination : transcoderStream.getDestinations())
			{
				if (!streamDestination.isEnable())
					continue;
				if (memberNames != null && !memberNames.contains(streamDestination.getName()))
					continue;
				TranscoderVODDestination destination = new TranscoderVODDestination(streamDestination);
				// Sized now if source video info came first; otherwise setSourceVideoInfo sizes it
				// later, so the two calls may come in either order.
				sizeDestination(destination);
				destinations.add(destination);
			}
		}
	}

	/**
	 * Reads codecInfoVideo without taking the lock; both callers already hold it. Does nothing for
	 * destinations without a holder or while the source's display width or height is unknown or 0.
	 */
	private void sizeDestination(TranscoderVODDestination destination)
	{
		TranscoderVideoFrameSizeHolder frameSizeHolder = destination.getVideoFrameSizeHolder();
		if (frameSizeHolder != null && codecInfoVideo != null && codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
			frameSizeHolder.calculateActualSize(codecInfoVideo.getDisplayWidth(), codecInfoVideo.getDisplayHeight());
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		List<TranscoderVODDestination> list = new ArrayList<TranscoderVODDestination>();
		synchronized(lock)
		{
			// Before index runs the list is null, and callers get an empty list.
			if (destinations != null)
				list.addAll(destinations);
		}
		return list;
	}

	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized(lock)
		{
			// Stored only; audio info does not resize any destination.
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
			// Resizes the destinations that already exist; a later index sizes new ones from these
			// same values.
			if (destinations != null)
			{
				for (TranscoderVODDestination destination : destinations)
					sizeDestination(destination);
			}
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}
	}

	public int getAudioBitrate()
	{
		synchronized(lock)
		{
			return audioBitrate;
		}
	}

	public int getVideoBitrate()
	{
		synchronized(lock)
		{
			return videoBitrate;
		}
	}

	// the codec config (AVCC) the VOD transcoder gives this destination's video; null if it gives none
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination destination)
	{
		// Filled under the lock, then used outside it.
		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		synchronized(lock)
		{
			// A cached config is returned without asking the encoder again; a null result is not
			// cached, so a failed attempt is tried again on the next call.
			if (destination.getVideoCodecConfig() != null)
				return destination.getVideoCodecConfig();

			TranscoderStreamDestinationVideo video = destination.getStreamDestination().getVideo();
			if (video == null || video.isPassThrough() || video.isDisable())
				return null;

			settings.videoCodec = video.getCodec();
			settings.videoProfile = TranscoderStreamUtils.videoProfileToId(video.getProfile());
			settings.videoBitrate = video.getBitrate();
			settings.keyFrameInterval = video.getKeyFrameIntervalInterval();
			TranscoderVideoFrameSizeHolder frameSizeHolder = destination.getVideoFrameSizeHolder();
			if (frameSizeHolder != null)
			{
				// Without a holder, width and height keep their initial values in
				// TranscoderNativeVODTranscoderSettings.
				settings.videoWidth = (int)frameSizeHolder.getActualWidth();
				settings.videoHeight = (int)frameSizeHolder.getActualHeight();
			}
			// Example: source info with frame rate 0, or none yet, falls back to the live
			// transcoder's source stream frame rate.
			settings.videoFrameRate = codecInfoVideo == null ? 0 : codecInfoVideo.getFrameRate();
			if (settings.videoFrameRate <= 0)
				settings.videoFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();
		}

		byte[] codecConfig = null;
		// The encoder is borrowed outside the lock, so the session's getters are not held up while
		// it works.
		TranscoderVODEncoder encoder = appInstance.getVHost().getTranscoderVODContext().getEncoder();
		try
		{
			TranscoderPacket configPacket = new TranscoderPacket();
			// A 0 return counts as success only with a non-empty buffer; exactly len bytes are
			// copied into a new array that the caller owns.
			if (encoder.getVideoCodecConfig(settings, configPacket) == 0 && configPacket.buffer != null && configPacket.len > 0)
			{
				codecConfig = new byte[(int)configPacket.len];
				System.arraycopy(configPacket.buffer, 0, codecConfig, 0, codecConfig.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODSession.class).error("TranscoderVODSession.getVideoTranscoderAVCCBytes: ", e);
		}
		finally
		{
			// Given back even when the call throws, so a failing config request does not keep the
			// encoder lent out.
			encoder.release();
		}

		synchronized(lock)
		{
			// Stores the result, null included; with two concurrent callers for one destination,
			// the later store is the one kept.
			destination.setVideoCodecConfig(codecConfig);
		}
		return codecConfig;
	}

	public void shutdown(IMediaStream stream)
	{
		// Passes the stream to the live transcoder's shutdown.
		liveStreamTranscoder.shutdown(stream);
	}
}
