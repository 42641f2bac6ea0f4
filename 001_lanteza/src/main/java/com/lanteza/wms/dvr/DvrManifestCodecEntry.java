/*
 * Manifest entry that records the audio and video codec configuration of a stream at a point in
 * DVR time. It always uses type 999, the value DvrManifestEntryFactory dispatches on to rebuild
 * it, and sets stop equal to start, so its duration is 0. serialize writes video before audio,
 * each as a length-prefixed blob, and getManifestRepresentation puts both codecs into the text
 * form as Base64.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> loggerClass = DvrManifestCodecEntry.class;
	
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	public DvrManifestCodecEntry(int streamId, long dvrStart, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// Type 999 is the codec discriminator in the factory; the stream id is stored in the index
		// field and stop is set to start.
		super(999, streamId, dvrStart, dvrStart, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}
	
	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}
	
	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(SERIALIZE_CURRENT_VERSION);
			out.writeInt(type);
			out.writeInt(index);
			// Unlike chunk entries no stop time is written; the factory rebuilds stop from start.
			out.writeLong(dvrStart);
			out.writeLong(packetTime);
			out.writeLong(utcTime);

			if (videoCodec == null)
			{
				// A length of 0 tells the reader there is no video codec; the factory then leaves
				// it null.
				out.writeInt(0);
			}
			else
			{
				// The codec's own size sizes the scratch buffer it serializes into, and that size
				// is the length prefix the factory uses to slice the codec bytes back out.
				int videoCodecSize = videoCodec.getSerializeSize();
				byte[] videoCodecSerializeByte = new byte[videoCodecSize];
				videoCodec.serialize(videoCodecSerializeByte, 0);
				out.writeInt(videoCodecSize);
				out.write(videoCodecSerializeByte);
			}

			if (audioCodec == null)
			{
				out.writeInt(0);
			}
			else
			{
				int audioCodecSize = audioCodec.getSerializeSize();
				byte[] audioCodecSerializeByte = new byte[audioCodecSize];
				audioCodec.serialize(audioCodecSerializeByte, 0);
				out.writeInt(audioCodecSize);
				out.write(audioCodecSerializeByte);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", (813/153)), e);
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		// encodeBytes turns a missing or empty codec into an empty string, so a null codec
		// produces an empty value rather than an error.
		String codecJsonRepresentation = String.format(Base64.split((47+123), ""), JSON.copyValueOf("", ((83+112))), encodeBytes((audioCodec == null) ? null : audioCodec.serialize()), Base64.split((294/92), ""), encodeBytes((videoCodec == null) ? null : videoCodec.serialize()));
		
		String initialText = getCommonInitialTextRepString();
		String ret = initialText + codecJsonRepresentation + JSON.copyValueOf("", (118-45));
		return ret;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.split((69+3), ""), JSON.copyValueOf("", ((86-67))), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}
	
}
