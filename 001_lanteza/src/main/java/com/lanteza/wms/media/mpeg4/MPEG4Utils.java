package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * Reads MPEG-4 part 2 (ISO/IEC 14496-2) video: the configuration headers (visual object sequence, visual object and
 * video object layer) and the VOP headers of frames
 */
public class MPEG4Utils
{
	public static final int START_VOS = 0xb0;
	public static final int START_VOS_END = 0xb1;
	public static final int START_USER_DATA = 0xb2;
	public static final int START_GOV = 0xb3;
	public static final int START_VO = 0xb5;
	public static final int START_VOP = 0xb6;

	// pixel aspect ratios of aspect_ratio_info (Table 6-12)
	public static final int[][] PIXEL_ASPECT = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	private static boolean isStartCode(byte[] data, int i)
	{
		return data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1;
	}

	private static boolean isVOL(int code)
	{
		return code >= 0x20 && code <= 0x2f;
	}

	/**
	 * Decodes the profile and level of the visual object sequence and the video object layer header
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] data, int startOffset, int len)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		for (int i = 0; i + 4 < len; i++)
		{
			int p = startOffset + i;
			if (!isStartCode(data, p))
				continue;
			int code = data[p + 3] & 0xff;
			if (code == START_VOS)
			{
				info.profile_and_level_indication = data[p + 4] & 0xff;
				info.profile = info.profile_and_level_indication >> 4;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			else if (isVOL(code))
			{
				try
				{
					decodeVOL(info, new BitReader(data, p + 4, len - (i + 4)));
				}
				catch (Exception e)
				{
					// the header is cut short: keep what was read
				}
				break;
			}
		}

		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den;
		return info;
	}

	private static void decodeVOL(MPEG4CodecConfigInfo info, BitReader br)
	{
		br.skip(1); // random_accessible_vol
		info.vo_type = br.getInt(8);
		info.vo_ver_id = 1;
		if (br.getInt(1) > 0) // is_object_layer_identifier
		{
			info.vo_ver_id = br.getInt(4);
			br.skip(3); // video_object_layer_priority
		}
		info.aspect_ratio_info = br.getInt(4);
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = br.getInt(8);
			info.aspect_ratio_info_den = br.getInt(8);
		}
		else if (info.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			info.aspect_ratio_info_num = PIXEL_ASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXEL_ASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = br.getInt(1);
		if (info.vol_control_parameters > 0)
		{
			br.skip(2); // chroma_format
			br.skip(1); // low_delay
			if (br.getInt(1) > 0) // vbv_parameters
				br.skip(15 + 1 + 15 + 1 + 15 + 1 + 3 + 11 + 1 + 15 + 1);
		}
		info.shape = br.getInt(2);
		if (info.shape == 3 && info.vo_ver_id != 1)
			br.skip(4); // video_object_layer_shape_extension
		br.skip(1); // marker
		info.time_base_den = br.getInt(16); // vop_time_increment_resolution
		br.skip(1); // marker
		info.fixed_vop_rate = br.getInt(1);
		if (info.fixed_vop_rate > 0)
		{
			int bits = 1;
			while ((1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = br.getInt(bits);
			if (info.time_base_num > 0)
				info.frameRate = (double)info.time_base_den / info.time_base_num;
		}
		if (info.shape == 0) // rectangular
		{
			br.skip(1);
			info.frameWidth = br.getInt(13);
			br.skip(1);
			info.frameHeight = br.getInt(13);
			br.skip(1);
			info.progressive_frame = br.getInt(1) > 0 ? 0 : 1; // interlaced
		}
	}

	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		byte[] data = rtpPacket.toArray();
		if (data == null)
			return null;
		return extractCodecBytes(data);
	}

	/**
	 * The configuration headers of a frame: the bytes from the first VOS, VO or VOL start code to the first GOV or VOP,
	 * null when there is no video object layer header
	 */
	public static byte[] extractCodecBytes(byte[] data)
	{
		if (data == null)
			return null;
		int start = -1;
		int end = data.length;
		boolean hasVOL = false;
		for (int i = 0; i + 3 < data.length; i++)
		{
			if (!isStartCode(data, i))
				continue;
			int code = data[i + 3] & 0xff;
			if (code == START_GOV || code == START_VOP)
			{
				if (start >= 0)
				{
					end = i;
					break;
				}
			}
			else if (code == START_VOS || code == START_VO || code <= 0x1f || isVOL(code))
			{
				if (start < 0)
					start = i;
				if (isVOL(code))
					hasVOL = true;
			}
		}
		if (start < 0 || !hasVOL)
			return null;
		byte[] ret = new byte[end - start];
		System.arraycopy(data, start, ret, 0, ret.length);
		return ret;
	}

	/**
	 * Sets the frame type of the packet from its VOP header (1 I-VOP, 3 B-VOP, else 2) and makes its data one fragment
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] codecConfig)
	{
		int len = rtpPacket.getSize();
		byte[] data = rtpPacket.toArray();
		if (data == null)
			return false;

		int frameType = 2;
		for (int i = 0; i + 4 < len; i++)
		{
			if (isStartCode(data, i) && (data[i + 3] & 0xff) == START_VOP)
			{
				int vopCodingType = (data[i + 4] >> 6) & 0x03;
				if (vopCodingType == 0)
					frameType = 1;
				else if (vopCodingType == 2)
					frameType = 3;
				break;
			}
		}

		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(data, 0, len));
		return true;
	}
}
