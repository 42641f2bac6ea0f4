/*
 * Builds the playlist entry for one output of a stream-name group. It looks up the transcoder's
 * stream destination and session destination that share this member's name, and copies into its
 * MediaListRendition whatever is already known: the name, audio and video bitrates, codec strings
 * and display size. checkRediness can be called again and again. Each call fills in what it can
 * and raises flags in the caller's TranscoderStreamNameGroupRediness for anything still unknown.
 * After one call finds nothing missing it latches isAllReady, and later calls return at once. The
 * two codec getters use the same lookup, giving -1 when nothing can be found.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Monitor for name, isAllReady and the rendition reference. setLock replaces it, after which
	 * this member synchronizes on the caller's monitor instead of its own.
	 */
	protected Object lock = new Object();
	/**
	 * Key used to find both the TranscoderStreamDestination and the TranscoderSessionDestination;
	 * it stays empty until setName is called.
	 */
	protected String name = "";
	/**
	 * Filled field by field by checkRediness. Setters run only when a value is known, so a value
	 * found in an earlier call stays even if a later call cannot find it.
	 */
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * These two flags decide whether checkRediness looks at each media type at all, and whether
	 * the codec getters return anything other than -1.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Set only by checkRediness, and no shown code clears it.
	 */
	protected boolean isAllReady = false;
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Gives -1 when audio is off for this member, when either destination named by name is absent,
	 * or when the destination has no audio section. A destination codec of -1 is replaced by the
	 * session's source audio codec, which may itself be -1.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int audioCodec = -1;
		if(isAudio)
		{
			TranscoderStreamDestination streamDestinationStream = transcoderStream.getDestination(name);
			
			TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = session.getSessionDestination(name);
			if(streamDestinationStream!=null && sessionDestination!=null)
			{
				TranscoderStreamDestinationAudio streamDestAudio = streamDestinationStream.getAudio();
				if(streamDestAudio!=null)
				{
					audioCodec = streamDestAudio.getCodec();
					if(audioCodec == -1)
						audioCodec = session.getSourceAudioCodec();
				}
			}
		}
		return audioCodec;
	}
	
	/**
	 * Mirrors getAudioCodec for video: -1 unless both destinations and a video section exist, and
	 * a -1 destination codec falls back to the session's source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int videoCodec = -1;

		if(isVideo)
		{
			TranscoderStreamDestination streamDestinationStream = transcoderStream.getDestination(name);
			
			TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = session.getSessionDestination(name);

			if(streamDestinationStream!=null && sessionDestination!=null)
			{
				TranscoderStreamDestinationVideo streamDestVideo = streamDestinationStream.getVideo();
				if(streamDestVideo!=null)
				{
					videoCodec = streamDestVideo.getCodec();
					if(videoCodec == -1)
						videoCodec = session.getSourceVideoCodec();
				}
			}
		}
		return videoCodec;
	}
    
	public void checkRediness(TranscoderStreamNameGroupRediness status, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		synchronized(lock)
		{
			if(isAllReady)
				return;
		}
		
		// If either destination is missing, nothing below runs: the status stays untouched and
		// isAllReady stays false, so a later call tries again.
		TranscoderStreamDestination streamDestinationStream = transcoderStream.getDestination(name);
		
		TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination sessionDestination = session.getSessionDestination(name);
		if(streamDestinationStream!=null && sessionDestination!=null)
		{
			// The rendition name is the destination's stream extension followed at once by its
			// stream name, with no separator.
			String streamName = sessionDestination.getDstStreamExt()+"" +sessionDestination.getDstStreamName();
			mediaListRendition.setName(streamName);

			boolean isBitrateAudioMissing = false;
			boolean isAudioCodecIdMissing = false;
			boolean isBitrateVideoMissing = false;
			boolean isVideoCodecIdMissing = false;
			boolean isSizeMissing = false;
	
			// A disabled destination skips both the audio and video checks, so every flag stays
			// false and the member latches ready.
			if(streamDestinationStream.isEnable() && isAudio)
			{
				TranscoderStreamDestinationAudio streamDestAudio = streamDestinationStream.getAudio();
				// A missing audio section flags nothing here, unlike the video branch below, which
				// marks bitrate, codec and size as missing.
				if(streamDestAudio != null)
				{
					int audioCodec = streamDestAudio.getCodec();
					// A codec of -1 means the destination sets no codec of its own. The bitrate
					// and codec string then come from the session's source, and the bitrate is
					// used only once the session reports it as available.
					if(audioCodec == -1)
					{
						if(session.isSourceAudioBitrateAvailable())
							mediaListRendition.setBitrateAudio((int)session.getSourceAudioBitrate());
						else
							isBitrateAudioMissing = true;
	
						int sourceAudioCodec = session.getSourceAudioCodec();
						if(sourceAudioCodec != -1)
						{
							// For source codec 10 or 2 the codec string comes from the session's
							// audio codec info, which may still be null. Any other source codec
							// gets a string built from the id alone and is never flagged as
							// missing.
							if(sourceAudioCodec == 10)
							{
								MediaCodecInfoAudio audioInfo = session.getSessionAudio().getCodecInfo();
								if(audioInfo != null)
									mediaListRendition.setAudioCodecId(audioInfo.toCodecsStr());
								else
									isAudioCodecIdMissing = true;
							}
							else if(sourceAudioCodec == 2)
							{
								MediaCodecInfoAudio audioInfo = session.getSessionAudio().getCodecInfo();
								if(audioInfo != null)
									mediaListRendition.setAudioCodecId(audioInfo.toCodecsStr());
								else
									isAudioCodecIdMissing = true;
							}
							else
							{
								
								MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
								audioInfo.setCodecId(sourceAudioCodec);
								mediaListRendition.setAudioCodecId(audioInfo.toCodecsStr());
							}
						}
						else
							isAudioCodecIdMissing = true;
					}
					else if(audioCodec == 10 || audioCodec == 9)
					{
						// A configured bitrate of 0 or less counts as missing. The codec string
						// comes from the session's encoder registered under this member's name,
						// which may not exist yet.
						int streamDestBitrate = streamDestAudio.getBitrate();
						if(streamDestBitrate > 0)
							mediaListRendition.setBitrateAudio(streamDestBitrate);
						else
							isBitrateAudioMissing = true;

						MediaCodecInfoAudio audioInfo = null;
						TranscoderSessionAudioEncode sessionEncodeAudio = session.getSessionAudio().getEncode(name);
						if(sessionEncodeAudio != null)
							audioInfo = sessionEncodeAudio.getCodecInfo();
						
						if(audioInfo != null)
							mediaListRendition.setAudioCodecId(audioInfo.toCodecsStr());
						else
							isAudioCodecIdMissing = true;
					}
					else
					{
						// For any other destination codec the string is built from the codec id
						// alone, so only the bitrate can be missing.
						int streamDestBitrate = streamDestAudio.getBitrate();
						if(streamDestBitrate > 0)
							mediaListRendition.setBitrateAudio(streamDestBitrate);
						else
							isBitrateAudioMissing = true;
						
						MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
						audioInfo.setCodecId(audioCodec);
						mediaListRendition.setAudioCodecId(audioInfo.toCodecsStr());
					}
				}
			}
	
			if(streamDestinationStream.isEnable() && isVideo)
			{
				TranscoderStreamDestinationVideo streamDestVideo = streamDestinationStream.getVideo();
				// Without a video section, all three video-related values are flagged as missing.
				if(streamDestVideo == null)
				{
					isBitrateVideoMissing = true;
					isVideoCodecIdMissing = true;
					isSizeMissing = true;
				}
				else
				{
					int videoCodec = streamDestVideo.getCodec();
					if(videoCodec == -1)
					{
						if(session.isSourceVideoBitrateAvailable())
							mediaListRendition.setBitrateVideo((int)session.getSourceVideoBitrate());
						else
							isBitrateVideoMissing = true;
	
						int sourceVideoCodec = session.getSourceVideoCodec();
						if(sourceVideoCodec != -1)
						{
							// Source codec 7 or 12 takes both the codec string and the display
							// size from the session's video info. Any other source codec sets only
							// a string built from the id, and the size is neither set nor flagged.
							if(sourceVideoCodec == 7
									|| sourceVideoCodec == 12)
							{
								MediaCodecInfoVideo videoInfo = session.getSessionVideo().getCodecInfo();
								if(videoInfo != null)
								{
									mediaListRendition.setVideoCodecId(videoInfo.toCodecsStr());
									mediaListRendition.setSize(videoInfo.getDisplayWidth(), videoInfo.getDisplayHeight());
								}
								else
								{
									isVideoCodecIdMissing = true;
									isSizeMissing = true;
								}
							}
							else
							{
								MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
								videoInfo.setCodecId(sourceVideoCodec);
								mediaListRendition.setVideoCodecId(videoInfo.toCodecsStr());
							}
						}
						else
						{
							isVideoCodecIdMissing = true;
							isSizeMissing = true;
						}
					}
					else if(videoCodec == 7
							|| videoCodec == 12
							|| videoCodec == 8)
					{
						// Example: a configured bitrate of 0 and no encoder yet under this name
						// flags bitrate, codec id and size, so the member stays not ready.
						int streamDestBitrate = streamDestVideo.getBitrate();
						if(streamDestBitrate > 0)
							mediaListRendition.setBitrateVideo(streamDestBitrate);
						else
							isBitrateVideoMissing = true;
						
						MediaCodecInfoVideo videoInfo = null;
						TranscoderSessionVideoEncode sessionEncodeVideo = session.getSessionVideo().getEncode(name);
						if(sessionEncodeVideo != null)
							videoInfo = sessionEncodeVideo.getCodecInfo();
						
						if(videoInfo != null)
						{
							mediaListRendition.setVideoCodecId(videoInfo.toCodecsStr());
							mediaListRendition.setSize(videoInfo.getDisplayWidth(), videoInfo.getDisplayHeight());
						}
						else
						{
							isVideoCodecIdMissing = true;
							isSizeMissing = true;
						}
					}
					else
					{
						// Here, too, the size is neither set nor flagged, so this path can become
						// ready without a size.
						int streamDestBitrate = streamDestVideo.getBitrate();
						if(streamDestBitrate > 0)
							mediaListRendition.setBitrateVideo(streamDestBitrate);
						else
							isBitrateVideoMissing = true;
	
						MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
						videoInfo.setCodecId(videoCodec);
						mediaListRendition.setVideoCodecId(videoInfo.toCodecsStr());
					}
				}
			}
	
			// Status flags are only ever set to true. One status object passed to several members
			// therefore collects every gap, and audio and video bitrate gaps share a single flag.
			if(isBitrateAudioMissing || isBitrateVideoMissing)
				status.bitrateMissing = true;
			if(isAudioCodecIdMissing)
				status.audioCodecIdMissing = true;
			if(isVideoCodecIdMissing)
				status.videoCodecIdMissing = true;
			if(isSizeMissing)
				status.sizeMissing = true;
			
			synchronized(lock)
			{
				// Only this call's local flags decide the latch, not the shared status, which may
				// already hold gaps from other members.
				if(!isBitrateAudioMissing && !isAudioCodecIdMissing && !isBitrateVideoMissing && !isVideoCodecIdMissing && !isSizeMissing)
					isAllReady = true;
			}
		}
	}

	/**
	 * Falls back to a prefixed form of the field only when getName() returns null, which can only
	 * happen after setName(null). Then every occurrence of a fixed literal token in the name is
	 * replaced by streamName.
	 */
	public String getName(String streamName)
	{
		String strName = getName();
		if(strName == null)
			strName = JSON.copyValueOf("", 91 - 81) + name;
			
		return strName.replace(Base64.split(1005 / 199, ""), streamName);
	}
	
	public String getName()
	{
		String strName = null;
		synchronized(lock)
		{
			strName = name;
		}
		return strName;
	}
	
	public void setName(String name)
	{
		synchronized(lock)
        {
			this.name = name;
        }
	}

	/**
	 * Hands back the live rendition object itself, so a caller sees later checkRediness updates.
	 */
	public MediaListRendition getMediaListRendition()
	{
		MediaListRendition r = null;
		synchronized(lock)
        {
			r = mediaListRendition;
        }
		return r;
	}

}
