/*
 * Declares the callbacks that a listener on a LiveStreamTranscoder receives. Each one takes the
 * transcoder it concerns as its first argument. The others carry the object just created,
 * initialised or set up: a destination, an encode session of one kind (video, audio or data) or a
 * stream name group. Some carry instead a computed source bitrate or codec details of a decoded or
 * encoded track.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

// What a listener added with LiveStreamTranscoder.addActionListener is told about.
public interface ILiveStreamTranscoderActionNotify
{
	/**
	 * The only callback that receives the stream name, transcoder name, application instance and
	 * item. Every later callback gets the transcoder alone, so a listener that needs these values
	 * must keep them from here.
	 */
	public void onInitStart(LiveStreamTranscoder liveStreamTranscoder, String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);

	public void onInitStop(LiveStreamTranscoder liveStreamTranscoder);

	public void onShutdownStart(LiveStreamTranscoder liveStreamTranscoder);

	public void onShutdownStop(LiveStreamTranscoder liveStreamTranscoder);

	public void onResetStream(LiveStreamTranscoder liveStreamTranscoder);

	public void onInitBeforeLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);

	public void onInitAfterLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);

	/**
	 * The bitrate is passed as a long; this interface does not fix its unit.
	 */
	public void onCalculateSourceVideoBitrate(LiveStreamTranscoder liveStreamTranscoder, long sourceVideoBitrate);

	public void onCalculateSourceAudioBitrate(LiveStreamTranscoder liveStreamTranscoder, long sourceAudioBitrate);

	/**
	 * The create, init and setup callbacks come in video, audio and data forms, each passing the
	 * session object concerned. Data has no setup callback and no codec-info callback.
	 */
	public void onSessionDestinationCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDestination sessionDestination);

	public void onSessionVideoEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionAudioEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	public void onSessionDataEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionVideoEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionAudioEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	public void onSessionDataEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionVideoEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionAudioEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	/**
	 * The encode codec-info callbacks pass their session along with the codec info. The decode
	 * ones below pass only the transcoder and the codec info.
	 */
	public void onSessionVideoEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfoVideo);

	public void onSessionAudioEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfoAudio);

	public void onSessionVideoDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoVideo codecInfoVideo);

	public void onSessionAudioDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoAudio codecInfoAudio);

	/**
	 * Register and unregister each pass the stream name group concerned.
	 */
	public void onRegisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);

	public void onUnregisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);
}
