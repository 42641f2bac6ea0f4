/*
 * Carries one control or media event of a live MPEG-DASH repeater stream and converts it to and
 * from a compact byte form. Each constructor fixes the event type (start, end, packet or reset),
 * createRepeaterMessage builds a text-message event, and codec-info events are filled in through
 * setters. serialize writes a header that begins with a two-byte length, then a version, the type,
 * the timecode and the sequence, followed by fields that depend on the type; it returns a packet
 * event's media bytes separately. deserialize reads the same layout back and expects a packet
 * event's bytes to sit right after the header in the same buffer.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class MPEGDashRepeaterHolder
{
	/**
	 * Type codes written as one byte into the serialized header and switched on in both serialize
	 * and deserialize, so a new type needs a case in both.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;

	/**
	 * Text-message event; serialize does not set the carrier type to 9 for it, so the carrier
	 * keeps 100 as its type.
	 */
	public static final int REPEATER_MSG = 100;
	
	
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private LiveStreamPacketizerPacketHolder holder = null;
	private long sequence = 0;
	private long chunkId = 0;
	/**
	 * Decides which type-specific fields serialize writes and deserialize reads; 0 only remains on
	 * a holder built with the no-argument constructor and never set.
	 */
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private CencInfo encInfo = null;
	/**
	 * Written as an empty string when null and turned back into null on reading, so null survives
	 * a round trip.
	 */
	private String originRepeaterContext = null;
	
	public MPEGDashRepeaterHolder()
	{
		
	}

	/**
	 * Start event: the only constructor that records stream mode, codecs, origin context and
	 * encryption info, and all of these are serialized only for REPEATER_START.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, String originRepeaterContext, CencInfo encInfo)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encInfo = encInfo;
		this.originRepeaterContext = originRepeaterContext;
		
		this.repeaterType = REPEATER_START;
	}


	/**
	 * End event: the serialized form carries only the common header fields.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Packet event: the timecode is copied from the packet holder, so holder must be non-null
	 * here.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId, LiveStreamPacketizerPacketHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Reset event: the timecode stays 0, and serialize writes no type-specific fields for it.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		
		this.repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Maps a type code to a display label; any code without a case gets the label assigned before
	 * the switch.
	 */
	static public String repeaterTypeToString(int type)
	{
		String ret = Base64.split(3 * 5, "");
		
		switch(type)
		{
		
			case REPEATER_START:
				ret = Base64.split(44 + 48, "");
				break;
				
			case REPEATER_END:
				ret = JSON.copyValueOf("", 1565 / 241);
				break;				

			case REPEATER_TS:
				ret = Base64.split(448 / 79, "");
				break;				

			case REPEATER_RESET:
				ret = JSON.copyValueOf("", 15 * 53);
				break;				
			
			case REPEATER_SETCODECINFOVIDEO:
				ret = JSON.copyValueOf("", 753 / 242);
				break;				

			case REPEATER_SETCODECINFOAUDIO:
				ret = JSON.copyValueOf("", -17 - -47);
				break;				

			case REPEATER_MSG:
				ret = Base64.split(124 - 104, "");
				break;				

		}

		return ret;
	}
	
	/**
	 * Parses one serialized event starting at data[doffset] with dlen bytes available. Fewer than
	 * 4 bytes, or a length prefix larger than the rest, gives a holder with default fields (type
	 * 0) rather than null. Any exception, including a block length past the end of the header, is
	 * logged and returns null. chunkId is not part of the format and stays 0.
	 */
	static public MPEGDashRepeaterHolder deserialize(byte[] data, int doffset, int dlen)
	{
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder();
		try
		{
			int reqlen = 0;
			if (dlen >= 4)
			{
				// The two-byte prefix counts the header bytes after itself; for an end event that
				// is 1+1+8+8 = 18, so dlen must be at least 20.
				int serializeLen = BufferUtils.byteArrayToInt(data, doffset+reqlen , 2);
				reqlen += 2;
				if (serializeLen>(dlen-reqlen))
				{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.copyValueOf("", 29 * 55) + serializeLen + "" + dlen);
				}
				else
				{
					// The stream is limited to serializeLen bytes, so header reads can never run
					// into the packet bytes that follow.
					ByteArrayInputStream is = new ByteArrayInputStream(data, doffset+reqlen , serializeLen);
					DataInputStream dis = new DataInputStream(is);
					reqlen += serializeLen;
					// The version byte written by serialize (1) is skipped without being checked.
					dis.readByte(); // serialize version
					int repeaterType = repeaterHolder.repeaterType = dis.readByte();
					repeaterHolder.timecode = dis.readLong();
					repeaterHolder.sequence = dis.readLong();
					switch(repeaterType)
					{
						case REPEATER_START:
							repeaterHolder.streamMode = dis.readInt();
							repeaterHolder.videoCodec = dis.readInt();
							repeaterHolder.audioCodec = dis.readInt();
							repeaterHolder.originRepeaterContext = dis.readUTF();
							// An empty UTF string stands for a null origin context, matching how
							// serialize writes null.
							if (repeaterHolder.originRepeaterContext != null && repeaterHolder.originRepeaterContext.length() <= 0)
								repeaterHolder.originRepeaterContext = null;
							// Each length-prefixed block is checked against the bytes left in the
							// header, so an oversized length fails here instead of allocating a
							// large array.
							int encInfoLen = readBlockLength(dis);
							if (encInfoLen > 0)
							{
								byte encInfoBytes[] = new byte[encInfoLen];
								dis.read(encInfoBytes);
								repeaterHolder.encInfo = CencInfo.deserialize(encInfoBytes);
							}
							break;
							
						// The packet's own timecode, type, codec and key flag come from the
						// header; the packet body is everything in the buffer after the header.
						case REPEATER_TS:
							long tc = dis.readLong();
							byte dataType = dis.readByte();
							byte codecType = dis.readByte();
							boolean isKey = dis.readByte() == 0?false:true;
							// packet data follows the serialized header
							int pdlen = dlen - reqlen;
							byte packetData[] = new byte[pdlen];
							System.arraycopy(data, doffset+reqlen, packetData, 0, pdlen);
							AMFPacket packet = AMFPacket.deserializePacket(packetData);
							// Any non-zero key byte counts as a key packet.
							repeaterHolder.holder = new LiveStreamPacketizerPacketHolder(packet, dataType, codecType, false, tc, 0);
							repeaterHolder.holder.setKey(isKey);
							break;
							
						case REPEATER_SETCODECINFOVIDEO:
							repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
							int codecInfoLen = readBlockLength(dis);
							if (codecInfoLen > 0)
							{
								byte encInfoBytes[] = new byte[codecInfoLen];
								dis.read(encInfoBytes);
								repeaterHolder.codecInfoVideo.deserialize(encInfoBytes, 0, codecInfoLen);
							}
							break;
							
						case REPEATER_SETCODECINFOAUDIO:
							repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoLen = readBlockLength(dis);
							if (codecInfoLen > 0)
							{
								byte encInfoBytes[] = new byte[codecInfoLen];
								dis.read(encInfoBytes);
								repeaterHolder.codecInfoAudio.deserialize(encInfoBytes, 0, codecInfoLen);
							}
							break;
						case REPEATER_MSG:
							repeaterHolder.repeaterMessage = dis.readUTF();
							break;

					}					
				}
			}
		}
		catch(Exception e)
		{
			// Reached for any read or packet-parse failure; the caller sees null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.split(-16 + 33, ""), e);
			repeaterHolder = null;
		}		
		
		return repeaterHolder;
	}
	
	/**
	 * Reads a four-byte block length and throws EOFException if it exceeds the bytes remaining in
	 * the header stream, which deserialize turns into a null result.
	 */
	private static int readBlockLength(DataInputStream dis) throws IOException
	{
		int len = dis.readInt();
		if (len > dis.available())
			throw new EOFException();
		return len;
	}
	
	/**
	 * The message is written with writeUTF, so it must not be null by the time serialize runs.
	 */
	static public MPEGDashRepeaterHolder createRepeaterMessage(String msg)
	{
		MPEGDashRepeaterHolder ret = new MPEGDashRepeaterHolder();
		ret.setRepeaterType(REPEATER_MSG);
		ret.setRepeaterMessage(msg);
		return ret;
	}
	
	/**
	 * Builds the header into a byte array and reports the carrier type as 9 for all types except
	 * REPEATER_MSG and REPEATER_RESET, which keep their own code. For a packet event the packet
	 * bytes go into data/doffset/dlen rather than into the header. If writing throws, the error is
	 * logged and the carrier is returned without its header fields assigned.
	 */
	public MPEGDashRepeaterHolderSerialized serialize()
	{
		MPEGDashRepeaterHolderSerialized mprhs = new MPEGDashRepeaterHolderSerialized();
		
		mprhs.timecode = timecode;
		
		mprhs.type = repeaterType;
		try
		{
			// length placeholder, filled in once the header is complete
			int datalen = 0;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			// Placeholder for the length prefix, overwritten once the final header size is known.
			dos.writeShort(datalen);
			dos.writeByte(1);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			switch(repeaterType)
			{
				case REPEATER_START:
					mprhs.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeUTF(originRepeaterContext == null ? "" : originRepeaterContext);
					if (encInfo != null)
					{
						byte encInfoBytes[] = encInfo.serialize();
						dos.writeInt(encInfoBytes.length);
						dos.write(encInfoBytes);
					}
					else
						dos.writeInt(0);
					break;
					
				case REPEATER_END:
					mprhs.type = 9;
					break;
					
				case REPEATER_TS:
					mprhs.type = 9;
					// These four fields are read back in the same order by the REPEATER_TS case of
					// deserialize.
					dos.writeLong(this.holder.getTimecode());
					dos.writeByte(this.holder.getType());
					dos.writeByte(this.holder.getCodec());
					dos.writeByte(this.holder.isKey()?1:0);
					// If the packet serializes to null, only the header is produced and a reader
					// would see an empty packet body.
					byte tsdata[] = this.holder.getPacket().serializePacket();
					if (tsdata != null)
					{
						mprhs.data = tsdata;
						mprhs.doffset = 0;
						mprhs.dlen = tsdata.length;
					}
					break;
					
				case REPEATER_SETCODECINFOVIDEO:
					mprhs.type = 9;
					if (codecInfoVideo != null)
					{
						int serializedLen = codecInfoVideo.getSerializeSize();
						dos.writeInt(serializedLen);
						byte tmpData[] = new byte[serializedLen]; 
						codecInfoVideo.serialize(tmpData,0);
						dos.write(tmpData);
					}
					else
						dos.writeInt(0);
					break;
							
				case REPEATER_SETCODECINFOAUDIO:
					mprhs.type = 9;
					if (codecInfoAudio != null)
					{
						int serializedLen = codecInfoAudio.getSerializeSize();
						dos.writeInt(serializedLen);
						byte tmpData[] = new byte[serializedLen]; 
						codecInfoAudio.serialize(tmpData,0);
						dos.write(tmpData);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;

			}
			byte serializedData[] = os.toByteArray();
			int hlen = serializedData.length;			
			
			// Fills the prefix with the header size minus the prefix itself; for a start event
			// with empty context and no encryption info that is 18+12+2+4 = 36, total 38.
			BufferUtils.intToByteArray(hlen-2, serializedData, 0, 2);

			mprhs.header = serializedData;
			mprhs.hoffset = 0;
			mprhs.hlen = hlen;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.split(61 + 22, ""), e);
		}		
		
		
		return mprhs;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public LiveStreamPacketizerPacketHolder getHolder()
	{
		return holder;
	}

	public void setHolder(LiveStreamPacketizerPacketHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(long chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext)
	{
		this.originRepeaterContext = originRepeaterContext;
	}
}
