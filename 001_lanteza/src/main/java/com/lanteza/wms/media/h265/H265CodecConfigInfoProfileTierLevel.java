package com.lanteza.wms.media.h265;

/**
 * profile_tier_level() of an H.265 video or sequence parameter set
 */
public class H265CodecConfigInfoProfileTierLevel
{
	public int general_profile_space = 0;
	public int general_tier_flag = 0;
	public int general_profile_idc = 0;
	public int[] general_profile_compatibility_flag = new int[32];
	public int general_progressive_source_flag = 0;
	public int general_interlaced_source_flag = 0;
	public int general_non_packed_constraint_flag = 0;
	public int general_frame_only_constraint_flag = 0;
	public long general_reserved_zero_44bits = 0;
	public int general_level_idc = 0;

	public int[] sub_layer_profile_present_flag = null;
	public int[] sub_layer_level_present_flag = null;
	public int[] reserved_zero_2bits = null;
	public int[] sub_layer_profile_space = null;
	public int[] sub_layer_tier_flag = null;
	public int[] sub_layer_profile_idc = null;
	public int[][] sub_layer_profile_compatibility_flag = null;
	public int[] sub_layer_progressive_source_flag = null;
	public int[] sub_layer_interlaced_source_flag = null;
	public int[] sub_layer_non_packed_constraint_flag = null;
	public int[] sub_layer_frame_only_constraint_flag = null;
	public long[] sub_layer_reserved_zero_44bits = null;
	public int[] sub_layer_level_idc = null;

	/**
	 * The 32 general_profile_compatibility_flags as written in the bitstream: flag 0 is the top bit
	 */
	public int getCompatibilityFlags()
	{
		return getCompatibilityFlags(false);
	}

	/**
	 * With reverse, flag j is bit j (the order of the codecs string, ISO/IEC 14496-15 E.3)
	 */
	public int getCompatibilityFlags(boolean reverse)
	{
		int flags = 0;
		for (int j = 0; j < 32; j++)
		{
			if (general_profile_compatibility_flag[j] != 0)
				flags |= reverse ? (1 << j) : (1 << (31 - j));
		}
		return flags;
	}
}
