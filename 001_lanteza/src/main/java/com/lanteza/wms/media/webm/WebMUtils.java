/*
 * Converts between codec settings and WebM track descriptions built with the EBML writer helpers.
 * getWebMHeader writes a full stream header: the EBML header, a segment, segment info and a tracks
 * group holding at most one audio and one video track entry. Its AMFPacket overload first parses
 * the packets through the webmTrackTo...CodecConfig methods. Those parsers pass a byte range to
 * WebMReaderParser.parseTracks and collect values through a local listener class that writes into
 * a new MediaCodecInfo object. The two ...ToWebMTrack methods write one track entry on its own,
 * optionally starting at a given stream position.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * Codec info is built only for non-null packets. A null packet leaves the matching info null,
	 * so the other overload writes no track of that kind.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioHeader, int audioTimecode, AMFPacket videoHeader, int videoTimecode)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		MediaCodecInfoVideo videoCodecInfo = null;
		
		if (audioHeader != null)
			audioCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(audioHeader);
		
		if (videoHeader != null)
			videoCodecInfo = WebMUtils.webmTrackToVideoCodecConfig(videoHeader);

		return getWebMHeader(stream, audioCodecInfo, audioTimecode, videoCodecInfo, videoTimecode);
	}
	
	/**
	 * The stream's published codec ids decide which tracks appear, not which codec infos were
	 * passed, so a non-null info still yields no track when the id does not match. On any
	 * exception the error is logged with the stream's context string and null is returned.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecInfo, int audioTimecode, MediaCodecInfoVideo videoCodecInfo, int videoTimecode)
	{
		byte[] header = null;

		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		int width = 0;
		int height = 0;
		double fps = 0.0;
		int audioChannels = 0;
		int audioSampleRate = 0;
		int audioSampleSize = 16;
		
		byte[] codecConfig = null;
		
		if (audioCodecInfo != null)
		{
			audioChannels = audioCodecInfo.getAudioChannels();
			audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
			codecConfig = audioCodecInfo.getCodecConfig();
		}
		
		if (videoCodecInfo != null)
		{
			width = videoCodecInfo.getDisplayWidth();
			height = videoCodecInfo.getDisplayHeight();
			fps = videoCodecInfo.getFrameRate();
		}

		try
		{
			WebMWriterOutputStream ba = new WebMWriterOutputStream(0x2000);
			
			// EBML header
			WebMWriterGroupItem ebmlGroup = WebMWriterUtils.pushGroupStart(ba,440786851L);
			WebMWriterUtils.writeString(ba, 17026L, JSON.copyValueOf("", 48 - 39));
			WebMWriterUtils.writeUnsignedInt(ba, 17031L, 2);
			WebMWriterUtils.writeUnsignedInt(ba, 17029L, 2);
			WebMWriterUtils.popGroupStart(ba, ebmlGroup);
	
			// segment with unknown size
			WebMWriterUtils.writeGroupStart(ba, 408125543L,72057594037927935L);
	
			// segment info
			WebMWriterGroupItem segmentInfo = WebMWriterUtils.pushGroupStart(ba,357149030L);
			byte[] id = WebMWriterUtils.generateUUID(16);
			
			WebMWriterUtils.writeBytes(ba,29604L,id);
			WebMWriterUtils.writeUnsignedInt(ba,2807729L,1000000);
			WebMWriterUtils.writeString(ba,19840L,JSON.copyValueOf("", 47 * 21));	
			WebMWriterUtils.writeString(ba,22337L,JSON.copyValueOf("", 30 - 15));
			WebMWriterUtils.writeUnsignedLong(ba,17505L,(new Date()).getTime());
			WebMWriterUtils.writeDouble(ba,17545L,100000000000L);	
			WebMWriterUtils.popGroupStart(ba, segmentInfo);
			
			// tracks
			WebMWriterGroupItem grpTracks = WebMWriterUtils.pushGroupStart(ba, 374648427L);
			
			// The audio entry requires codec id 9, the id webmTrackToAudioCodecConfig assigns,
			// plus a positive channel count and sample rate. The codec config bytes are written
			// only when present.
			if (audioCodecId == 9 && (audioChannels > 0 && audioSampleRate > 0 && audioSampleSize > 0))
			{
				WebMWriterGroupItem grpTrack = WebMWriterUtils.pushGroupStart(ba, 174L);
				WebMWriterUtils.writeUnsignedInt(ba, 215L, audioTimecode);
				WebMWriterUtils.writeUnsignedInt(ba, 131L, 2);
				WebMWriterUtils.writeBytes(ba, 29637L, WebMWriterUtils.generateUUID());

				WebMWriterGroupItem grpAudioTrack = WebMWriterUtils.pushGroupStart(ba, 225L);
				WebMWriterUtils.writeUnsignedInt(ba, 159L, audioChannels);
				WebMWriterUtils.writeDouble(ba, 181L, audioSampleRate);
				WebMWriterUtils.popGroupStart(ba, grpAudioTrack);
			
				WebMWriterUtils.writeString(ba, 134L, Base64.split(97 - 14, ""));
				if (codecConfig != null)
					WebMWriterUtils.writeBytes(ba, 25506L, codecConfig);
				
				WebMWriterUtils.writeString(ba, 21358L, Base64.split(53 * 35, ""));
				WebMWriterUtils.popGroupStart(ba, grpTrack);
			}
			
			// The video entry requires codec id 8, matching webmTrackToVideoCodecConfig, and a
			// positive width and height. Each dimension is written twice in the video group.
			if (videoCodecId == 8 && (width > 0 && height > 0))
			{
				WebMWriterGroupItem grpTrack = WebMWriterUtils.pushGroupStart(ba, 174L);
				WebMWriterUtils.writeUnsignedInt(ba, 215L, videoTimecode);
				WebMWriterUtils.writeUnsignedInt(ba, 131L, 1);
				WebMWriterUtils.writeBytes(ba, 29637L, WebMWriterUtils.generateUUID());

				// Frame duration from fps: 25 fps gives 1000000000000 / 25000 = 40000000, and
				// 29.97 fps gives 1000000000000 / 29970 = 33366700 after integer division.
				if (fps > 0)
					WebMWriterUtils.writeUnsignedLong(ba, 2352003L, 1000000000000L/(long)(fps*1000));				
					
				WebMWriterGroupItem grpVideoTrack = WebMWriterUtils.pushGroupStart(ba, 224L);
				WebMWriterUtils.writeUnsignedInt(ba, 176L, width);
				WebMWriterUtils.writeUnsignedInt(ba, 186L, height);
				WebMWriterUtils.writeUnsignedInt(ba, 21680L, width);
				WebMWriterUtils.writeUnsignedInt(ba, 21690L, height);
				WebMWriterUtils.popGroupStart(ba, grpVideoTrack);
			
			
				WebMWriterUtils.writeString(ba, 134L, JSON.copyValueOf("", 14 - -15));
				WebMWriterUtils.writeString(ba, 21358L, JSON.copyValueOf("", 387 / 89));
				WebMWriterUtils.popGroupStart(ba, grpTrack);
			}
			
			WebMWriterUtils.popGroupStart(ba, grpTracks);	
		
			header = ba.getBuffer(true);
		}
		catch(Exception e) {WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.split(283 / 60, "")+stream.getContextStr()+"");}			
		
		return header;

	}
	
	/**
	 * Skips the first 5 bytes of the packet payload and parses the rest. A payload of 5 bytes or
	 * fewer yields null instead of an info object.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoHeader)
	{
		MediaCodecInfoVideo videoCodecInfo = null;
		int videoPacketOffset = 5;
		byte[] videoHeadersBytes = videoHeader.getData();
		if (videoHeadersBytes.length > videoPacketOffset)
			videoCodecInfo = WebMUtils.webmTrackToVideoCodecConfig(videoHeadersBytes, videoPacketOffset, videoHeadersBytes.length - videoPacketOffset);
		
		return videoCodecInfo;
	}
	
	/**
	 * Works like the video overload but skips 2 bytes, so a payload of 2 bytes or fewer yields
	 * null.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioHeader)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		int audioPacketOffset = 2;
		byte[] audioHeadersBytes = audioHeader.getData();
		if (audioHeadersBytes.length > audioPacketOffset)
			audioCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(audioHeadersBytes, audioPacketOffset, audioHeadersBytes.length - audioPacketOffset);
		
		return audioCodecInfo;
	}
	
	/**
	 * Always returns a non-null info with codec id 8. Its size and rate fields are set only by
	 * listener callbacks during parseTracks. If parsing throws, the error is logged and the info
	 * is returned with whatever was set before the failure.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] videoHeaders, int offset, int size)
	{
		MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
		videoCodecInfo.setCodecId(8);
		try
		{
			// The reader is bounded to the slice of the caller's array from offset up to offset +
			// size.
			WebMRandomAccessReaderBuffer ra = new WebMRandomAccessReaderBuffer(videoHeaders, offset, offset + size);
			
			WebMReaderContext readerContext = new WebMReaderContext();
			
			class WebMVideoTrackListener extends WebMReaderParserNotifyBase
			{
				/**
				 * Holds the same object the enclosing method returns, so the callbacks update the
				 * result directly.
				 */
				MediaCodecInfoVideo videoCodecInfo = null;
				
				public WebMVideoTrackListener(MediaCodecInfoVideo videoCodecInfo)
				{
					this.videoCodecInfo = videoCodecInfo;
				}

				/**
				 * Copies the reported dimensions, truncated from long to int. The frame rate is
				 * set only when positive, so a reported zero does not clear a rate derived
				 * earlier.
				 */
				@Override
				public void onTrackVideo(long trackNumber, long trackUID, long videoWidth, long videoHeight, long[] cropping, double fps, boolean zLibCompression)
				{
					videoCodecInfo.setDisplayWidth((int)videoWidth);
					videoCodecInfo.setVideoHeight((int)videoHeight);
					videoCodecInfo.setDisplayWidth((int)videoWidth);
					videoCodecInfo.setDisplayHeight((int)videoHeight);
					if (fps > 0.0)
						videoCodecInfo.setFrameRate(fps);
				}
				
				/**
				 * Derives a frame rate from the default duration only when none is set yet, so a
				 * positive rate from onTrackVideo wins if it arrived first. For example, 40000000
				 * gives 1000000000000 / 40000000 = 25000, and divided by 1000.0 that is 25.0;
				 * 33366700 gives 29970, so 29.97.
				 */
				@Override
				public void onTrack(long trackNumber, long trackUID, byte[] settings, long trackDefaultDuration, String trackName, String trackLanguage, byte[] codecInfo)
				{
					if (videoCodecInfo.getFrameRate() <= 0.0 && trackDefaultDuration > 0)
					{
						double fps = (1000000000000L/trackDefaultDuration)/1000.0;
						videoCodecInfo.setFrameRate(fps);
					}
				}
			}
			
			readerContext.setParserListener(new WebMVideoTrackListener(videoCodecInfo));
			
			WebMReaderParser.parseTracks(ra, readerContext, size - offset);	
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.split(-39 - -2, "") + ex.toString());
		}
		
		return videoCodecInfo;
	}
	
	/**
	 * The audio counterpart always returns a non-null info with codec id 9, filled by callbacks
	 * during parseTracks. On a parse exception it logs and returns what was set so far.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] audioHeaders, int offset, int size)
	{
		MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
		audioCodecInfo.setCodecId(9);
		try
		{
			WebMRandomAccessReaderBuffer ra = new WebMRandomAccessReaderBuffer(audioHeaders, offset, offset + size);
		
			WebMReaderContext readerContext = new WebMReaderContext();
		
			class WebMAudioTrackListener extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioCodecInfo = null;
			
				public WebMAudioTrackListener(MediaCodecInfoAudio audioCodecInfo)
				{
					this.audioCodecInfo = audioCodecInfo;
				}
			
				/**
				 * Stores the track's codec bytes as the codec config. A null array leaves any
				 * earlier config in place.
				 */
				@Override
				public void onTrack(long trackNumber, long trackUID, byte[] settings, long trackDefaultDuration, String trackName, String trackLanguage, byte[] codecInfo)
				{
					if (codecInfo != null)
						audioCodecInfo.setCodecConfig(codecInfo);
				}
				
				/**
				 * The sample rate is truncated to int, and both values are copied only when
				 * positive. The reported bit depth and encoding are not used.
				 */
				@Override
				public void onTrackAudio(double samplingFreq, double bitDepth, long channels, long encoding)
				{
					if (samplingFreq > 0.0)
						audioCodecInfo.setAudioSampleFrequency((int) samplingFreq);
					
					if (channels > 0)
						audioCodecInfo.setAudioChannels((int) channels);
				}
			}
		
			readerContext.setParserListener(new WebMAudioTrackListener(audioCodecInfo));
		
			WebMReaderParser.parseTracks(ra, readerContext, size - offset);	
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.copyValueOf("", 55 - -23) + ex.toString());
		}
		
		return audioCodecInfo;
	}

	/**
	 * Writes one video track entry with the same layout as getWebMHeader's video branch, and also
	 * writes fps as a double inside the video group when it is positive. A positive position moves
	 * the stream's start before writing. The buffer is returned even when an exception stopped
	 * writing, so it may hold only the elements written before that point.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecInfo, int videoTimecode, int position)
	{
		// get info from header
		int width = videoCodecInfo.getDisplayWidth();
		int height = videoCodecInfo.getDisplayHeight();
		double fps = videoCodecInfo.getFrameRate();

		WebMWriterOutputStream ba = new WebMWriterOutputStream(200);

		if (position > 0)
			ba.setPosition(position);

		try
		{
			WebMWriterGroupItem groupTrack = WebMWriterUtils.pushGroupStart(ba, 174L);
			WebMWriterUtils.writeUnsignedInt(ba, 215L, videoTimecode);
			WebMWriterUtils.writeUnsignedInt(ba, 131L, 1);
			WebMWriterUtils.writeBytes(ba, 29637L, WebMWriterUtils.generateUUID());

			if (fps > 0)
				WebMWriterUtils.writeUnsignedLong(ba, 2352003L, (int) (1000000000000L / (long) (fps * 1000)));

			WebMWriterGroupItem grpVideoTrack = WebMWriterUtils.pushGroupStart(ba, 224L);
			WebMWriterUtils.writeUnsignedInt(ba, 176L, width);
			WebMWriterUtils.writeUnsignedInt(ba, 186L, height);
			WebMWriterUtils.writeUnsignedInt(ba, 21680L, width);
			WebMWriterUtils.writeUnsignedInt(ba, 21690L, height);
			if (fps > 0)
				WebMWriterUtils.writeDouble(ba, 2327523L, fps);
			WebMWriterUtils.popGroupStart(ba, grpVideoTrack);

			WebMWriterUtils.writeString(ba, 134L, JSON.copyValueOf("", 62 - 21));
			WebMWriterUtils.writeString(ba, 21358L, Base64.split(4 - 31, ""));
			WebMWriterUtils.popGroupStart(ba, groupTrack);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.split(59 * 63, "") + ex.toString());
		}

		return ba.getBuffer(true);
	}

	/**
	 * Audio counterpart of videoCodecConfigToWebMTrack. Unlike getWebMHeader, it writes a fixed
	 * bit depth of 16 in the audio group and does not check that the channel count or sample rate
	 * is positive.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecInfo, int audioTimecode, int position)
	{
		// get info from header
		int channels = audioCodecInfo.getAudioChannels();
		int samplingFreq = audioCodecInfo.getAudioSampleFrequency();
		int bitDepth = 16;
		byte[] configData = audioCodecInfo.getCodecConfig();

		// The initial size is 200 bytes plus the codec config length, for example 240 for a
		// 40-byte config.
		int bufLen = 200;
		if (configData != null)
			bufLen += configData.length;
		// write audio track
		WebMWriterOutputStream ba = new WebMWriterOutputStream(bufLen);

		if (position > 0)
			ba.setPosition(position);

		try
		{
			WebMWriterGroupItem grpTrack = WebMWriterUtils.pushGroupStart(ba, 174L);
			WebMWriterUtils.writeUnsignedInt(ba, 215L, audioTimecode);
			WebMWriterUtils.writeUnsignedInt(ba, 131L, 2);
			WebMWriterUtils.writeBytes(ba, 29637L, WebMWriterUtils.generateUUID());

			WebMWriterGroupItem grpAudioTrack = WebMWriterUtils.pushGroupStart(ba, 225L);
			WebMWriterUtils.writeUnsignedInt(ba, 159L, channels);
			WebMWriterUtils.writeDouble(ba, 181L, samplingFreq);
			WebMWriterUtils.writeUnsignedInt(ba, 25188L, bitDepth);
			WebMWriterUtils.popGroupStart(ba, grpAudioTrack);

			WebMWriterUtils.writeString(ba, 134L, JSON.copyValueOf("", 1165 / 238));
			if (configData != null)
				WebMWriterUtils.writeBytes(ba, 25506L, configData);

			WebMWriterUtils.writeString(ba, 21358L, Base64.split(1279 / 231, ""));

			WebMWriterUtils.popGroupStart(ba, grpTrack);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.copyValueOf("", 27 * 15) + ex.toString());
		}

		return ba.getBuffer(true);
	}
}
