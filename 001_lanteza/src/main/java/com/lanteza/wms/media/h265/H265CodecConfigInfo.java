/*
 * Holds fields parsed from HEVC video and sequence parameter sets and derives from them the frame
 * size, display size, frame rate, profile, level and a codecs string for the base video-codec
 * type. A parser fills the public fields, and then postParse must run. The frame and display
 * getters and getFrameRate return only what postParse computed, which is 0 by default. Profile and
 * level lookups prefer vps_profile_tier_level and fall back to sps_profile_tier_level. The
 * per-layer getters read only the VPS profile-tier-level.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H265CodecConfigInfo extends CodecConfigInfoVideoBase
{
	// VPS
	public int vps_nuh_layer_id = 0;													///< vps_nuh_layer_id
	public int vps_nuh_temporal_id_plus1 = 0;									///< vps_nuh_temporal_id_plus1
	public int vps_video_parameter_set_id = 0; 								///< vps_video_parameter_set_id
	public int vps_reserved_three_2bits = 0;  								///< vps_reserved_three_2bits is a reserved field
	public int vps_max_layers_minus1 = 0;															///< vps_max_layers_minus1
	public int vps_max_sub_layers_minus1 = 0;													///< vps_max_sub_layers_minus1
	public int vps_temporal_id_nesting_flag = 0;											///< vps_temporal_id_nesting_flag
	public int vps_reserved_0xffff_16bits = 0; 								///< 0xFFFF
	public H265CodecConfigInfoProfileTierLevel vps_profile_tier_level = null;				///< vps_profile_tier_level()
	public int vps_num_units_in_tick = 0;                     ///< vps_num_units_in_tick
	public int vps_time_scale = 0;                            ///< vps_time_scale
	public int vps_poc_proportional_to_timing_flag = 0;       ///< vps_poc_proportional_to_timing_flag
	public int vps_num_ticks_poc_diff_one_minus1 = 0;                                         ///< vps_num_ticks_poc_diff_one_minus1
	public int vps_num_hrd_parameters = 0;                          ///< vps_num_hrd_parameters

	// SPS
	public int sps_nuh_layer_id = 0;													///< sps_nuh_layer_id
	public int sps_nuh_temporal_id_plus1 = 0;									///< sps_nuh_temporal_id_plus1
	public int sps_video_parameter_set_id = 0;				///< sps_video_parameter_set_id
	public int sps_max_sub_layers_minus1 = 0;									///< sps_max_sub_layers_minus1
	public int sps_temporal_id_nesting_flag = 0;											///< sps_temporal_id_nesting_flag
	
	// HEVC Sequence Parameter Set
	public int sps_bit_depth_luma_minus8 = 0;///< sps_bit_depth_luma_minus8
	public int sps_bit_depth_chroma_minus8 = 0;///< sps_bit_depth_chroma_minus8
	public int sps_log2_max_pic_order_cnt_lsb_minus4 = 0;                             ///< sps_log2_max_pic_order_cnt_lsb_minus4
	public H265CodecConfigInfoProfileTierLevel sps_profile_tier_level = null;	///< sps_profile_tier_level

	// SPS
	public int sps_seq_parameter_set_id = 0;				///< sps_seq_parameter_set_id
	public int chroma_format_idc = 0; 				///< chroma_format_idc
	public int separate_colour_plane_flag = 0;	///< separate_colour_plane_flag
	public int pic_width_in_luma_samples = 0; 			///< pic_width_in_luma_samples
	public int pic_height_in_luma_samples = 0;			///< pic_height_in_luma_samples
	public int conf_win_left_offset = 0;					///< conf_win_left_offset
	public int conf_win_right_offset = 0;				///< conf_win_right_offset
	public int conf_win_top_offset = 0;					///< conf_win_top_offset
	public int conf_win_bottom_offset = 0;				///< conf_win_bottom_offset
	public H265CodecConfigInfoVUIProfile vuiProfile = null;

	public int sps_subWidthC = 1;
	public int sps_subHeightC = 1;
	/**
	 * Of the sps_ size fields, only sps_adjWidth and sps_adjHeight are read in this class:
	 * postParse copies them into the frame and display sizes when both are positive.
	 */
	public int sps_adjWidth = 0;
	public int sps_adjHeight = 0;
	public int sps_cropLeft = 0;
	public int sps_cropRight = 0;
	public int sps_cropTop = 0;
	public int sps_cropBottom = 0;
	
	/**
	 * Derived outputs: postParse writes these four and frameRate, and the getters below return
	 * them unchanged.
	 */
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;
	public int nalUnitLen = 4; // NAL unit length size in bytes
	
	public H265CodecConfigInfo()
	{
		super();
	}
	
	/**
	 * Returns the VPS profile-tier-level when present, otherwise the SPS one, or null when neither
	 * was parsed; getCodecStr relies on this order.
	 */
	public H265CodecConfigInfoProfileTierLevel getProfileTier()
	{
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level;
		else if (sps_profile_tier_level != null)
			return sps_profile_tier_level;
		return null;
	}
	
	public void postParse()
	{
		// Both cropped dimensions must be positive, otherwise the four sizes keep their previous
		// values, so a parse without them leaves all four at 0.
		if (sps_adjWidth > 0 && sps_adjHeight > 0)
		{
			frameWidth = sps_adjWidth;
			frameHeight = sps_adjHeight;
			displayWidth = sps_adjWidth;
			displayHeight = sps_adjHeight;
		}
		
		// Scales displayWidth by the sample aspect ratio with integer division: 1440 wide with SAR
		// 4:3 gives 1440*4/3 = 1920, and displayHeight is left as is. The flag and both SAR terms
		// must be positive, which also keeps the divisor non-zero.
		if (vuiProfile != null && vuiProfile.aspect_ratio_info_present_flag > 0 && vuiProfile.sar_width > 0 && vuiProfile.sar_height > 0)
		{
			displayWidth = (displayWidth * vuiProfile.sar_width) / vuiProfile.sar_height;
		}
		
		if (vuiProfile != null)
		{
			if (vuiProfile.vui_num_units_in_tick > 0 && vuiProfile.vui_time_scale > 0)
			{
				// The rate is time_scale / num_units_in_tick rounded to two decimals: for 60000
				// and 1001, 6000000/1001 = 5994.005 rounds to 5994, and /100.0 gives 59.94. Both
				// values must be positive, which rules out division by zero; otherwise frameRate
				// keeps its previous value.
				frameRate = Math.round((double)(vuiProfile.vui_time_scale*100) / vuiProfile.vui_num_units_in_tick)/100.0;
			}
		}
	}

	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	/**
	 * Uses the same VPS-then-SPS preference as getProfileTier and returns 0 when neither is set;
	 * getLevel below does the same for general_level_idc.
	 */
	@Override
	public int getProfile()
	{
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_profile_idc;
		else if (sps_profile_tier_level != null)
			return sps_profile_tier_level.general_profile_idc;
		return 0;
	}

	@Override
	public int getLevel()
	{
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_level_idc;
		else if (sps_profile_tier_level != null)
			return sps_profile_tier_level.general_level_idc;
		return 0;
	}

	@Override
	public int getCodec()
	{
		return 12;
	}
	
	/**
	 * Builds a codecs string from the preferred profile-tier-level in this order: a prefix, the
	 * profile-space marker, general_profile_idc in decimal, the compatibility flags from
	 * getCompatibilityFlags(true) in hex, a tier marker chosen by general_tier_flag, and
	 * general_level_idc in decimal. With no profile-tier-level it returns a fixed fallback string.
	 */
	public String getCodecStr()
	{
		String codecsStr = "";

		H265CodecConfigInfoProfileTierLevel profileTier = getProfileTier();
		if (profileTier == null)
			return Base64.split(55 - 42, "");

		String spaceStr = "";
		
		switch(profileTier.general_profile_space)
		{
			case 1:
				spaceStr = "";
				break;
			case 2:
				spaceStr = "";
				break;
			case 3:
				spaceStr = "";
				break;
			case 0:
			default:
				break;		
		}

		
		codecsStr = Base64.split(19 * 51, "");
		codecsStr += "";
		codecsStr += spaceStr;
		codecsStr += profileTier.general_profile_idc;
		codecsStr += "";
		codecsStr += Integer.toHexString(profileTier.getCompatibilityFlags(true));
		codecsStr += "";

		if(profileTier.general_tier_flag > 0)
		{
			codecsStr += "";
		}else
		{
			codecsStr += "";
		}
		
		codecsStr += profileTier.general_level_idc;
		
        // Constraint flags are appended up to the last one that is set, each group after its own
        // prefix literal. If frame-only is set, all four flags are written; otherwise non-packed
        // writes three, interlaced two and progressive one. If none is set, only a closing literal
        // is added. For example, progressive=1 with the rest 0 appends only the progressive value.
        if (profileTier.general_frame_only_constraint_flag > 0) {
            codecsStr += Base64.split(11 * 3, "");
            codecsStr += profileTier.general_progressive_source_flag;
            codecsStr += "";
            codecsStr += profileTier.general_interlaced_source_flag;
            codecsStr += "";
            codecsStr += profileTier.general_non_packed_constraint_flag;
            codecsStr += "";
            codecsStr += profileTier.general_frame_only_constraint_flag;
            
        }else if (profileTier.general_non_packed_constraint_flag > 0) {
        	codecsStr += Base64.split(56 - -63, "");
            codecsStr += profileTier.general_progressive_source_flag;
            codecsStr += "";
            codecsStr += profileTier.general_interlaced_source_flag;
            codecsStr += "";
            codecsStr += profileTier.general_non_packed_constraint_flag;
            
            
        } else if (profileTier.general_interlaced_source_flag > 0) {
        	codecsStr += Base64.split(257 / 50, "");
            codecsStr += profileTier.general_progressive_source_flag;
            codecsStr += "";
            codecsStr += profileTier.general_interlaced_source_flag;
        } else if (profileTier.general_progressive_source_flag > 0) {
        	codecsStr += Base64.split(7 * 43, "");
            codecsStr += profileTier.general_progressive_source_flag;
        } else {
        	codecsStr += Base64.split(1019 / 148, "");
        }
		
		
		return codecsStr;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}
	
	/**
	 * The four per-layer getters share one rule. If layer is non-negative and the matching
	 * sub_layer array in vps_profile_tier_level exists and is longer than layer, that entry is
	 * returned. Otherwise they return the general value, or 0 when there is no VPS
	 * profile-tier-level; the SPS one is never consulted. For example, layer 2 with a 2-element
	 * array falls back to the general value.
	 */
	public int getProfileSpace(int layer)
	{
		if (layer >= 0 && vps_profile_tier_level != null && vps_profile_tier_level.sub_layer_profile_space != null && vps_profile_tier_level.sub_layer_profile_space.length > layer)
		{
			return vps_profile_tier_level.sub_layer_profile_space[layer];
		}
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_profile_space;
		return 0;
	}

	public int getProfileId(int layer)
	{
		if (layer >= 0 && vps_profile_tier_level != null && vps_profile_tier_level.sub_layer_profile_idc != null && vps_profile_tier_level.sub_layer_profile_idc.length > layer)
		{
			return vps_profile_tier_level.sub_layer_profile_idc[layer];
		}
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_profile_idc;
		return 0;
	}

	public int getTierFlag(int layer)
	{
		if (layer >= 0 && vps_profile_tier_level != null && vps_profile_tier_level.sub_layer_tier_flag != null && vps_profile_tier_level.sub_layer_tier_flag.length > layer)
		{
			return vps_profile_tier_level.sub_layer_tier_flag[layer];
		}
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_tier_flag;
		return 0;
	}

	public int getLevelId(int layer)
	{
		if (layer >= 0 && vps_profile_tier_level != null && vps_profile_tier_level.sub_layer_level_idc != null && vps_profile_tier_level.sub_layer_level_idc.length > layer)
		{
			return vps_profile_tier_level.sub_layer_level_idc[layer];
		}
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_level_idc;
		return 0;
	}

	/**
	 * 6 values: first is Progressive Source Flag, second is Interlaced Source Flag,
	 * third is Non-packed Constraint Flag, fourth is Frame Only Constraint Flag,
	 * the remaining ones are 0
	 */
	public int[] getInteropConstraints(int layer)
	{
		// Uses the sub-layer flags only when 0 <= layer < vps_max_sub_layers_minus1, a bound taken
		// from the VPS field and not from the array lengths; otherwise it uses the general flags.
		// Entries 4 and 5 stay 0, and all six are 0 when there is no VPS profile-tier-level.
		int[] iopc = new int[6];
		if (vps_profile_tier_level != null)
		{
			if (layer >= 0 && layer < vps_max_sub_layers_minus1)
			{
				iopc[0] = vps_profile_tier_level.sub_layer_progressive_source_flag[layer];
				iopc[1] = vps_profile_tier_level.sub_layer_interlaced_source_flag[layer];
				iopc[2] = vps_profile_tier_level.sub_layer_non_packed_constraint_flag[layer];
				iopc[3] = vps_profile_tier_level.sub_layer_frame_only_constraint_flag[layer];
				iopc[4] = 0;
			}
			else
			{
				iopc[0] = vps_profile_tier_level.general_progressive_source_flag;
				iopc[1] = vps_profile_tier_level.general_interlaced_source_flag;
				iopc[2] = vps_profile_tier_level.general_non_packed_constraint_flag;
				iopc[3] = vps_profile_tier_level.general_frame_only_constraint_flag;
				iopc[4] = 0;
			}
		}
		return iopc;
	}
	
	/**
	 * Returns a new copy, so callers may change it without touching the parsed arrays. It uses the
	 * same layer bound as getInteropConstraints and returns 32 zeros when there is no VPS
	 * profile-tier-level.
	 */
	public int[] getProfileCompatibilityFlag(int layer)
	{
		int[] pcf = null;
		if (vps_profile_tier_level != null)
		{
			if (layer >= 0 && layer < vps_max_sub_layers_minus1)
			{
				pcf = new int[vps_profile_tier_level.sub_layer_profile_compatibility_flag[layer].length];
				System.arraycopy(vps_profile_tier_level.sub_layer_profile_compatibility_flag[layer], 0, pcf, 0, vps_profile_tier_level.sub_layer_profile_compatibility_flag[layer].length);
			}
			else
			{
				pcf = new int[vps_profile_tier_level.general_profile_compatibility_flag.length];
				System.arraycopy(vps_profile_tier_level.general_profile_compatibility_flag, 0, pcf, 0, vps_profile_tier_level.general_profile_compatibility_flag.length);
			}
		}
		else
			pcf = new int[32];
		return pcf;
	}
}
