/*
 * Collects the payload fragments of one frame, keeping size as the running total of their lengths.
 * On write it sends an FLV style tag header and then the fragments to the track's media stream,
 * using the audio or video calls chosen by type. toArray flattens the fragments for the
 * H.264/H.265 helpers, and replaceData puts the helper's result back as a single fragment. clone
 * gives the copy its own fragment list, but the fragment objects themselves are shared.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * One media frame put together from the payloads of RTP packets: its data fragments, type
 * (8 audio, 9 video), codec, frame type and timecodes. write() hands it to the track's stream.
 */
public class RTPPacket implements Cloneable
{
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;

	/**
	 * Stays 0 until set, and write drops a frame whose type is neither TYPE_AUDIO nor TYPE_VIDEO.
	 */
	private int type = 0;
	private int codec = 0;
	/**
	 * Only the low 4 bits reach the header: the upper nibble of the first byte for video, the
	 * lower nibble for audio.
	 */
	private int frameType = 0;
	private long timecode = 0;
	private long timecodeMillis = 0;
	/**
	 * Written as a 24 bit big endian composition offset in the extended video header unless write
	 * is called with cts0.
	 */
	private long timeoffset = 0;
	/**
	 * Kept equal to the fragment total by addFragment and clearFragments, but setSize and incSize
	 * can change it on their own. toArray and the header total then follow this value.
	 */
	private int size = 0;
	private boolean debugLog = false;
	/**
	 * On by default, so codec 7 video is rewritten through fixH264VideoNALLenStartcodeMix on each
	 * write.
	 */
	private boolean fixH264WrappingProblems = true;
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	/**
	 * Both stay -1 when the no-argument constructor is used.
	 */
	private long rxTime = -1;
	private long seqNum = -1;

	public RTPPacket()
	{
	}

	// a packet received at rxTime with the RTP sequence number seqNum
	public RTPPacket(long rxTime, long seqNum)
	{
		this.rxTime = rxTime;
		this.seqNum = seqNum;
	}

	public void addFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addFragment(PacketFragment fragment)
	{
		// The cast sends the call to the IPacketFragment overload; without it this method would
		// call itself.
		addFragment((IPacketFragment)fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public IPacketFragment getLastFragment()
	{
		// Null when no fragment has been added.
		return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	// the data of all fragments in one array
	public byte[] toArray()
	{
		byte[] data = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			// Copies fragments in order until size bytes are filled. For example, with fragments
			// of 3 and 5 bytes and size 6, it copies 3 bytes and then min(5, 3) = 3. If size is
			// larger than the total, the remaining bytes stay zero.
			int len = Math.min(fragment.getLen(), size - pos);
			if (len <= 0)
				break;
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, len);
			pos += len;
		}
		return data;
	}

	private void replaceData(byte[] data)
	{
		// Clearing first resets size to 0, so after addFragment size equals data.length.
		clearFragments();
		addFragment(new PacketFragment(data, 0, data.length));
	}

	// Annex B (start code delimited) NAL units to 4 byte length prefixed ones
	public void h264StartCodesToLengths()
	{
		replaceData(H264Utils.fixH264VideoNALLenStartcodeMix(toArray(), 0, size, 3));
	}

	public void h265StartCodesToLengths()
	{
		// H.265 frames go through the same conversion as H.264.
		h264StartCodesToLengths();
	}

	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		// Null for an empty frame; otherwise the parameter sets are read from the flattened data.
		// rtpTrack is not used.
		return size > 0 ? H264Utils.extractCodecConfigFromFrame(toArray(), 0, size) : null;
	}

	public RTPPacketCodecConfigInfo getH265CodecConfigInfo(RTPTrack rtpTrack)
	{
		return size > 0 ? H265Utils.extractCodecConfigFromFrame(toArray(), 0, size) : null;
	}

	// video codecs whose packets carry a packet type and a composition time offset
	private static boolean hasExtendedVideoHeader(int codec)
	{
		// Codec ids 7, 8, 10, 11 and 12 get the 5 byte video header; every other video codec gets
		// 1 byte.
		return codec == 7 || codec == 8 || codec == 10 || codec == 11 || codec == 12;
	}

	// the FLV style tag header that goes before the data
	protected byte[] getHeader(boolean cts0)
	{
		if (type == TYPE_AUDIO)
		{
			// The codec goes in the upper 4 bits and the frameType nibble below it. For example,
			// codec 10 with frameType 0xF gives 0xAF, and codec 10 adds a second byte of 1.
			byte first = (byte)((codec << 4) | (frameType & 0x0F));
			return codec == 10 ? new byte[] {first, 1} : new byte[] {first};
		}

		// For example, frameType 1 and codec 7 give 0x17.
		byte first = (byte)(((frameType & 0x0F) << 4) | (codec & 0x0F));
		if (!hasExtendedVideoHeader(codec))
			return new byte[] {first};

		// Only the low 24 bits are kept, big endian. For example, timeoffset 40 gives 0x00, 0x00,
		// 0x28; with cts0 all three bytes are 0.
		int cto = cts0 ? 0 : (int)timeoffset;
		return new byte[] {first, 1, (byte)(cto >> 16), (byte)(cto >> 8), (byte)cto};
	}

	public void write(RTPTrack rtpTrack, long timecode)
	{
		write(rtpTrack, timecode, false);
	}

	// writes the frame to the stream of the track at the given timecode (milliseconds); cts0 leaves out the composition offset
	public void write(RTPTrack rtpTrack, long timecode, boolean cts0)
	{
		IMediaStream stream = rtpTrack.getRTPStream().getStream();
		// The frame is dropped with no error when the track's stream is null.
		if (stream == null || (type != TYPE_AUDIO && type != TYPE_VIDEO))
			return;

		// H.264 units that came with 4 byte start codes in place of their lengths get lengths
		if (type == TYPE_VIDEO && codec == 7 && fixH264WrappingProblems && size > 0)
			replaceData(H264Utils.fixH264VideoNALLenStartcodeMix(toArray(), 0, size, 1));

		byte[] header = getHeader(cts0);
		int totalSize = header.length + size;

		if (debugLog)
			WMSLoggerFactory.getLogger(RTPPacket.class).debug("" + type + "" + codec + "" + frameType + "" + timecode + "" + timeoffset + "" + totalSize);

		if (type == TYPE_AUDIO)
		{
			// Timecode and total size are given to the stream before the packet starts; the header
			// is added next, then each fragment in order.
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(totalSize);
			stream.startAudioPacket();
			stream.addAudioData(header, 0, header.length);
			for (IPacketFragment fragment : fragments)
				stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		}
		else
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(totalSize);
			stream.startVideoPacket();
			stream.addVideoData(header, 0, header.length);
			for (IPacketFragment fragment : fragments)
				stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		}
	}

	@Override
	public RTPPacket clone()
	{
		try
		{
			RTPPacket packet = (RTPPacket)super.clone();
			// super.clone copies the list reference, so a new list is needed; otherwise adding or
			// clearing fragments on one packet would change the other.
			packet.fragments = new ArrayList<IPacketFragment>(fragments);
			return packet;
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen, since the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Changes size without touching the fragments.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	public void incSize(int len)
	{
		this.size += len;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}
}
