/*
 * Builds and reads the MPEG-4 elementary stream descriptor payload for an AAC audio track.
 * setAACCodecConfig stores the raw decoder-specific bytes, decodes them with AACUtils and copies
 * channel count and sample rate into the audio base class. extractAACCodecInfoFromStream feeds it
 * from a stream's audio codec config packet and registers the result on a track. getESDSData
 * writes the descriptor chain from the stored fields, and parse with parseDescriptors fills the
 * same fields back from bytes, so writing and reading share one layout.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{

	/**
	 * Fixed bytes of the payload other than the decoder-specific descriptor: 4 leading bytes, 5
	 * for the ES descriptor header (tag, length, 2-byte id, flags), 15 for the decoder config
	 * descriptor and 3 for the SL descriptor.
	 */
	private static int ESDS_BASE_SIZE = 27;
	/**
	 * Written as the first four bytes of getESDSData, and set by parse from the four bytes that
	 * follow the matched label.
	 */
	private int trackId = 0;
	private String label = Base64.split(11 + 113, "");
	
	private byte[] codecConfig = null;
	private AACFrame aacFrame = null;
	
	// esds packet data
	private short configShort = 0;
	private byte esFlags = 0;
	/**
	 * 0x40 and 0x15 are the object type and stream type that parseDescriptors requires; any other
	 * pair makes it return 0.
	 */
	private byte objectTypeIndication = 0x40;
	private byte streamType = 0x15;
	private int bufferSizeDB = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;
	private byte slConfig = 0x02;
	
	public AACFrame getAACCodecConfigInfo()
	{
		return aacFrame;
	}

	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}

	/**
	 * A null argument clears the stored bytes and decoded frame but keeps the channel count and
	 * sample rate already set on the base class; a config that AACUtils cannot decode to a frame
	 * also leaves them unchanged.
	 */
	public void setAACCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
		
		if (codecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		else
			aacFrame = null;
		
		if (aacFrame != null)
		{
			super.setAudioChannelCount(aacFrame.getChannels());
			super.setAudioSampleRate(aacFrame.getSampleRate());
			
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(Base64.split(34 + 44, "")+aacFrame.toString());
		}
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timeCode)
	{
		extractAACCodecInfoFromStream(stream, track, timeCode, null);
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timeCode, AMFPacket codecConfigPacket)
	{
	    try
	    {
	    	// The packet is taken from the stream at timeCode only when the caller passes none.
	    	if (codecConfigPacket == null)
	    		codecConfigPacket = stream.getAudioCodecConfigPacket(timeCode);

	    	// Packets under 4 bytes are ignored; otherwise the first 2 bytes of the data are
	    	// dropped and the rest is the AAC config, so 4 bytes of data give a 2-byte config.
	    	if (codecConfigPacket != null && codecConfigPacket.getSize() >= 4)
			{   
			    byte[] data = codecConfigPacket.getData();

				byte[] codecConfig = new byte[data.length-2];
				System.arraycopy(data,2,codecConfig,0,codecConfig.length);
					
				QTWriterCodecConfigAAC mediaCodecConfig = new QTWriterCodecConfigAAC();
				mediaCodecConfig.setAACCodecConfig(codecConfig);
	    		track.addCodecConfig(mediaCodecConfig, true);
	    		// Sample type 1 marks the track as AAC here; the H.264, H.265, MP3 and Speex paths
	    		// set 0, 6, 2 and 5.
	    		track.setSampleType(1);
	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(-2 - -64, "")+mediaCodecConfig.getAudioSampleRate()+JSON.copyValueOf("", 7 * 45)+mediaCodecConfig.getAudioChannelCount());
			}
	    	
	    }
	    catch (Exception e)
	    {
	        // Exceptions are logged with the track's output path and not rethrown, so the caller
	        // continues without a new config.
	        WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.copyValueOf("", 813 / 236)+track.getContext().getOutPath()+Base64.split(-34 - 21, ""), e);
	    }		
	}

	/**
	 * The ES id comes from the trackId parameter, while the first four bytes come from the field
	 * of the same name. With a 2-byte config, computeSize is 4, dataLen is 31, the ES length byte
	 * is 25 (all bytes after the first six) and the decoder config length is 17.
	 */
	public byte[] getESDSData(int trackId)
	{
		int dataLen = ESDS_BASE_SIZE + computeSize();
		byte[] pldata = new byte[dataLen];
		int cpos = 0;
		BufferUtils.intToByteArray(this.trackId, pldata, cpos, 4);
		cpos += 4;

		// start MP4ESDescriptor
		// 3 is ES
		pldata[cpos++] = 3;
		// Each descriptor length is stored in a single byte.
		pldata[cpos++] = (byte)(dataLen - 6);
		
		BufferUtils.intToByteArray(trackId, pldata, cpos, 2);
		cpos += 2;
		pldata[cpos++] = esFlags;

		// start MP4DecoderConfigDesc
		// tag=4
		pldata[cpos++] = 4;
		pldata[cpos++] = (byte)(computeSize() + 13);
		
		pldata[cpos++] = objectTypeIndication;
		pldata[cpos++] = streamType;
		
		BufferUtils.intToByteArray(bufferSizeDB, pldata, cpos, 3);
		cpos += 3;
		
		BufferUtils.intToByteArray(maxBitrate, pldata, cpos, 4);
		cpos += 4;
		
		BufferUtils.intToByteArray(avgBitrate, pldata, cpos, 4);
		cpos += 4;

		// end MP4DecoderConfigDesc

		if (computeSize() != 0)
		{
			// start MP4DecSpecificInfoDescriptor
			// 0x05 is DecoderSpecificInfo
			pldata[cpos++] = 5;
			// CodecConfig data
			pldata[cpos++] = (byte)codecConfig.length;
			System.arraycopy(codecConfig, 0, pldata, cpos, codecConfig.length);
			cpos += codecConfig.length;

		}
		// start MP4SLDescriptor
		pldata[cpos++] = 6;
		pldata[cpos++] = 1;
		pldata[cpos++] = slConfig;

		return pldata;
	}

	
	
	/**
	 * Equal when the decoded frames, the raw config bytes and the base class state all match.
	 */
	@Override
	public boolean equals(Object value)
	{
		if (value instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC videoCodecConfig = (QTWriterCodecConfigAAC)value;
			if (aacFrame.equals(videoCodecConfig.aacFrame) && Arrays.equals(codecConfig,videoCodecConfig.codecConfig))
				return super.equals(value);
		}
		return false;
	}
 
	@Override
	public int parse(byte[] data)
	{
		// Returns the offset after the descriptors, or 0 when the base class parse fails, the
		// label does not match or a descriptor is rejected.
		int spos = super.parse(data);
		if (spos > 0)
		{
		    @SuppressWarnings("unused")
			int boxSize = BufferUtils.byteArrayToInt(data, spos);

			// Skips the 4-byte box size before the label.
			spos += 4;
			String label = BufferUtils.byteArrayToString(data, spos, 4);
			spos += 4;
			
			if (label.equals(JSON.copyValueOf("", -33 - 60)))
			{
				trackId = BufferUtils.byteArrayToInt(data, spos);
				spos += 4;

				spos = parseDescriptors(data, spos);
			}
			else
				spos = 0;
		}

		return spos;
	}
	
	/**
	 * Size of the decoder-specific descriptor: config bytes plus its tag and length bytes, or 0
	 * with no config.
	 */
	private final int computeSize()
	{
		if (codecConfig != null)
			return codecConfig.length + 2;
		return 0;
	}
	
	/**
	 * Reads the ES, decoder config, decoder-specific and SL descriptors in that fixed order,
	 * returning 0 on any unexpected tag or value, so a partial read never yields a nonzero offset.
	 */
	private final int parseDescriptors(byte[] data, int idx)
	{
		int cpos = idx;
		byte tag = data[cpos++];
		byte len = data[cpos++];
		if (tag == 3)
		{
			configShort = (short)BufferUtils.byteArrayToShort(data, cpos);
			cpos += 2;
			esFlags = data[cpos++];

			tag = data[cpos++];
			len = data[cpos++];
			objectTypeIndication = data[cpos++];
			streamType = data[cpos++];

			if (tag == 4 && objectTypeIndication == 0x40 && streamType == 0x15)
			{
				bufferSizeDB = BufferUtils.byteArrayToInt(data, cpos, 3);
				cpos += 3;
				
				maxBitrate = BufferUtils.byteArrayToInt(data, cpos);
				cpos += 4;
				
				avgBitrate = BufferUtils.byteArrayToInt(data, cpos);
				cpos += 4;

				tag = data[cpos++];
				len = data[cpos++];

				if (tag == 0x05)
				{
					// len is a signed byte, so a length above 127 reads as negative and is
					// rejected here, as is one that runs past the end of the array.
					if (len < 0 || len > data.length - cpos)
						return 0;

					byte[] codecConfig = new byte[len];
					System.arraycopy(data, cpos, codecConfig, 0, len);
					setAACCodecConfig(codecConfig);
					
					cpos += len;
				}
				else
					return 0;

				tag = data[cpos++];
				len = data[cpos++];

				slConfig = data[cpos++];

				// The SL descriptor must be tag 6, length 1 and value 2, the same bytes
				// getESDSData writes by default.
				if (tag != 0x6 || len != 0x1 || slConfig != 0x2)
					return 0;
			}
			else
				return 0;

		}
		else
			return 0;

		return cpos;
	}
}
