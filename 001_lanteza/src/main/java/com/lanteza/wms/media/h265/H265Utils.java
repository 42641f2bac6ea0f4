/*
 * Reads and builds H.265 (HEVC) codec configuration. VPS and SPS parameter sets are decoded bit by
 * bit into an H265CodecConfigInfo, and hvcC configuration records are walked to find those sets. A
 * new hvcC record is assembled from the raw VPS, SPS and PPS units held in an
 * RTPPacketCodecConfigInfo. The frame helpers scan buffers of length-prefixed NAL units (4-byte
 * prefixes by default) to classify frames, pull out parameter sets or SEI units, and log unit
 * types. decodeSPS and decodeVPS both delegate to decodeProfileTierLevel and catch their own
 * failures, so callers may get a partly filled config rather than an exception.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

public class H265Utils
{
	/**
	 * Logger key for every error logged from the decoders in this class.
	 */
	public static final Class<H265Utils> CLASS = H265Utils.class;
	/**
	 * Passed with a number to Base64.split or JSON.copyValueOf to produce the log messages and
	 * labels used below.
	 */
	public static final String CLASSNAME = "";

	/**
	 * aspect_ratio_idc value meaning the SAR follows as two explicit 16-bit fields instead of
	 * coming from the H264Utils.pixel_aspect table.
	 */
	public static final int EXTENDED_SAR = 255;
	/**
	 * Byte width of each NAL unit's length prefix in the frame helpers when the caller gives none;
	 * it matches the 0x03 length-size bits that codecConfigInfoToHVCC writes.
	 */
	public static final int DEFAULT_NALUNITSIZE_LENGTH = 4;
	/**
	 * Bytes of fixed hvcC header before the numOfArrays byte. The builder below writes exactly 22
	 * header bytes, and decodeHVCC reads the length-size bits from header byte 21 and numOfArrays
	 * at byte 22.
	 */
	public static final int HVCC_HEADER_SIZE = 22;
	
	public static final String CODEC_ID_STR = "";
	public static final String CODEC_ID_STR_ALT = "";
	public static final String CODEC_DATA_ID_STR = "";
	
	/**
	 * NAL unit types, compared against bits 1-6 of a unit's first header byte, taken as (b >> 1) &
	 * 0x3f. Types 19-20 mark key frames in extractFrameType, 32-34 are the parameter sets, and
	 * 39-40 are the SEI units collected by getSEINALUnits.
	 */
	public static final int NAL_TYPE_SLICE_ORD_0 = 0;
	public static final int NAL_TYPE_SLICE_ORD_1 = 1;
	public static final int NAL_TYPE_SLICE_TSA_2 = 2;
	public static final int NAL_TYPE_SLICE_TSA_3 = 3;
	public static final int NAL_TYPE_SLICE_STSA_4 = 4;
	public static final int NAL_TYPE_SLICE_STSA_5 = 5;
	public static final int NAL_TYPE_SLICE_RADL_6 = 6;
	public static final int NAL_TYPE_SLICE_RADL_7 = 7;
	public static final int NAL_TYPE_SLICE_RASL_8 = 8;
	public static final int NAL_TYPE_SLICE_RASL_9 = 9;
	public static final int NAL_TYPE_SLICE_BLA_16 = 16;
	public static final int NAL_TYPE_SLICE_BLA_17 = 17;
	public static final int NAL_TYPE_SLICE_BLA_18 = 18;
	public static final int NAL_TYPE_SLICE_IDR_19 = 19;
	public static final int NAL_TYPE_SLICE_IDR_20 = 20;
	public static final int NAL_TYPE_SLICE_CRA = 21;
	public static final int NAL_TYPE_SLICE_VPS = 32;
	public static final int NAL_TYPE_SLICE_SPS = 33;
	public static final int NAL_TYPE_SLICE_PPS = 34;
	public static final int NAL_TYPE_SLICE_AUD = 35;
	public static final int NAL_TYPE_SLICE_EOS = 36;
	public static final int NAL_TYPE_SLICE_EOB = 37;
	public static final int NAL_TYPE_SLICE_FILLER = 38;
	public static final int NAL_TYPE_SLICE_SEI_PREFIX = 39;
	public static final int NAL_TYPE_SLICE_SEI_SUFFIX = 40;

	/**
	 * Reads a profile_tier_level structure from the reader's current position and returns it; the
	 * codecConfig argument is not read. The general part always takes 96 bits (2+1+5, 32 flags, 4
	 * flags, 44 reserved, 8 level). Sub-layer arrays are allocated only when lMaxSubLayersMinus1
	 * is above zero, so with zero they are left untouched by this method. The read order must
	 * follow the bitstream exactly, because every field is read only by position.
	 */
	public static H265CodecConfigInfoProfileTierLevel decodeProfileTierLevel(H265CodecConfigInfo codecConfig, BitReader reader, int lMaxSubLayersMinus1) 
	{
		H265CodecConfigInfoProfileTierLevel tierLevel = new H265CodecConfigInfoProfileTierLevel();

		tierLevel.general_profile_space = reader.getInt(2); 
		tierLevel.general_tier_flag = reader.getInt(1);
		tierLevel.general_profile_idc = reader.getInt(5);
	
		for (int j = 0; j < 32; j++) 
		{
			tierLevel.general_profile_compatibility_flag[j] = reader.getInt(1);
		}

		tierLevel.general_progressive_source_flag = reader.getInt(1);
		tierLevel.general_interlaced_source_flag = reader.getInt(1);
		tierLevel.general_non_packed_constraint_flag = reader.getInt(1);
		tierLevel.general_frame_only_constraint_flag = reader.getInt(1);
		
		// The 44 reserved bits do not fit an int, so they are read as a long.
		tierLevel.general_reserved_zero_44bits = reader.getLong(44);

		tierLevel.general_level_idc = reader.getInt(8);
		
		// One presence pair per sub-layer below the highest, so the arrays are sized by the
		// minus-one value itself; for example 2 gives two entries.
		if (lMaxSubLayersMinus1 > 0)
		{
			tierLevel.sub_layer_profile_present_flag = new int[lMaxSubLayersMinus1];
			tierLevel.sub_layer_level_present_flag = new int[lMaxSubLayersMinus1];
			for (int i=0; i<lMaxSubLayersMinus1;i++)
			{
				tierLevel.sub_layer_profile_present_flag[i] = reader.getInt(1); 
				tierLevel.sub_layer_level_present_flag[i] = reader.getInt(1);
			}			
		}

		if (lMaxSubLayersMinus1 > 0)
		{
			// Two-bit fillers pad the presence pairs out to eight slots, so presence pairs and
			// fillers take 16 bits together; with lMaxSubLayersMinus1 = 2 that is 4 flag bits plus
			// fillers for indices 2..7 (12 bits). Slots below lMaxSubLayersMinus1 are never
			// filled.
			tierLevel.reserved_zero_2bits = new int[8];			
			for (int i=lMaxSubLayersMinus1; i<8;i++)
				tierLevel.reserved_zero_2bits[i] = reader.getInt(2);
		}
		
		if (lMaxSubLayersMinus1 > 0)
		{
			tierLevel.sub_layer_profile_space = new int[lMaxSubLayersMinus1];
			tierLevel.sub_layer_tier_flag = new int[lMaxSubLayersMinus1];
			tierLevel.sub_layer_profile_idc = new int[lMaxSubLayersMinus1];
			tierLevel.sub_layer_profile_compatibility_flag = new int[lMaxSubLayersMinus1][];
			tierLevel.sub_layer_progressive_source_flag = new int[lMaxSubLayersMinus1];
			tierLevel.sub_layer_interlaced_source_flag = new int[lMaxSubLayersMinus1];
			tierLevel.sub_layer_non_packed_constraint_flag = new int[lMaxSubLayersMinus1];
			tierLevel.sub_layer_frame_only_constraint_flag = new int[lMaxSubLayersMinus1];
			tierLevel.sub_layer_reserved_zero_44bits = new long[lMaxSubLayersMinus1];
			tierLevel.sub_layer_level_idc = new int[lMaxSubLayersMinus1];
			
		    // Per-sub-layer data comes only after all presence flags have been read, and each part
		    // is read only when its flag was set: 88 bits for the profile part, 8 bits for the
		    // level.
		    for(int i = 0; i < lMaxSubLayersMinus1; i++ )
		    {
		        if (tierLevel.sub_layer_profile_present_flag[i] > 0)
		        {
		        	tierLevel.sub_layer_profile_space[i] = reader.getInt(2);
		        	tierLevel.sub_layer_tier_flag[i] = reader.getInt(1);
		        	tierLevel.sub_layer_profile_idc[i] = reader.getInt(5);
		            
		            // Each sub-layer with a profile gets its own 32-entry compatibility array, so
		            // rows for sub-layers without a profile stay unallocated.
		            tierLevel.sub_layer_profile_compatibility_flag[i] = new int[32];
		            for (int j = 0; j < 32; j++)
		            	tierLevel.sub_layer_profile_compatibility_flag[i][j] = reader.getInt(1);
		            
		            tierLevel.sub_layer_progressive_source_flag[i] = reader.getInt(1);
		            tierLevel.sub_layer_interlaced_source_flag[i] = reader.getInt(1);
		            tierLevel.sub_layer_non_packed_constraint_flag[i] = reader.getInt(1);
		            tierLevel.sub_layer_frame_only_constraint_flag[i] = reader.getInt(1);
		            tierLevel.sub_layer_reserved_zero_44bits[i] = reader.getLong(44);
		        }
		        if (tierLevel.sub_layer_level_present_flag[i] > 0)
		            tierLevel.sub_layer_level_idc[i] = reader.getInt(8);
		    }		    
		}

		return tierLevel;
	}
	
	/**
	 * Decodes an SPS whose emulation-prevention bytes were already removed, filling size,
	 * cropping, bit depth, chroma and VUI fields on codecConfig. Fields not needed are read and
	 * discarded only to advance the reader. Any exception, including the range checks below, is
	 * caught and logged, and fields set before the failure keep their values.
	 */
	public static void decodeSPS(H265CodecConfigInfo codecConfig, BitReader reader)
	{
		try
		{		
			// Together with skip(), the 6-, 6- and 3-bit reads consume the two-byte NAL unit
			// header, so the reader must start at the unit's first byte.
			reader.skip();
			int nal_unit_type = reader.getInt(6);
			codecConfig.sps_nuh_layer_id = reader.getInt(6);
			codecConfig.sps_nuh_temporal_id_plus1 = reader.getInt(3);

			codecConfig.sps_video_parameter_set_id = reader.getInt(4);
			codecConfig.sps_max_sub_layers_minus1 = reader.getInt(3);

			codecConfig.sps_temporal_id_nesting_flag = reader.getInt(1);
		
			// The sub-layer count read just above sizes the sub-layer part of the
			// profile/tier/level structure, so it must be read first.
			codecConfig.sps_profile_tier_level = decodeProfileTierLevel(codecConfig, reader, codecConfig.sps_max_sub_layers_minus1);
		
			codecConfig.sps_seq_parameter_set_id = reader.readExpGolomb();
		
			codecConfig.chroma_format_idc = reader.readExpGolomb();
			
			// separate_colour_plane_flag is present only for chroma_format_idc 3.
			if (codecConfig.chroma_format_idc == 3)
				codecConfig.separate_colour_plane_flag = reader.getInt(1);

			// Chroma subsampling factors turn conformance window offsets into luma pixels. A
			// chroma_format_idc outside 0-3 matches no case and leaves the previous factors in
			// place.
			switch (codecConfig.chroma_format_idc) 
			{
				case 0:
					codecConfig.sps_subWidthC = 1;
					codecConfig.sps_subHeightC = 1;
					break;
				case 1:
					codecConfig.sps_subWidthC = 2;
					codecConfig.sps_subHeightC = 2;
					break;
				case 2:
					codecConfig.sps_subWidthC = 2;
					codecConfig.sps_subHeightC = 1;
					break;
				case 3:
					codecConfig.sps_subWidthC = 1;
					codecConfig.sps_subHeightC = 1;
					break;
			}
		
			codecConfig.pic_width_in_luma_samples = reader.readExpGolomb();
			codecConfig.pic_height_in_luma_samples = reader.readExpGolomb(); 
			
			int conformance_window_flag = reader.getInt(1);
			
			// When the window flag is clear, the offsets keep whatever values codecConfig already
			// holds.
			if (conformance_window_flag > 0)
			{
			    codecConfig.conf_win_left_offset = reader.readExpGolomb();
			    codecConfig.conf_win_right_offset = reader.readExpGolomb();
			    codecConfig.conf_win_top_offset = reader.readExpGolomb();
			    codecConfig.conf_win_bottom_offset = reader.readExpGolomb();
			}

			codecConfig.sps_cropLeft = codecConfig.conf_win_left_offset * codecConfig.sps_subWidthC;
			codecConfig.sps_cropRight = codecConfig.conf_win_right_offset * codecConfig.sps_subWidthC;
			codecConfig.sps_cropTop = codecConfig.conf_win_top_offset * codecConfig.sps_subHeightC;
			codecConfig.sps_cropBottom = codecConfig.conf_win_bottom_offset * codecConfig.sps_subHeightC;		
		
			// Example: a 1920x1088 coded picture in 4:2:0 with conf_win_bottom_offset 4 gives
			// sps_cropBottom 8 and sps_adjHeight 1080.
			codecConfig.sps_adjWidth = codecConfig.pic_width_in_luma_samples - (codecConfig.sps_cropLeft + codecConfig.sps_cropRight);
			codecConfig.sps_adjHeight = codecConfig.pic_height_in_luma_samples - (codecConfig.sps_cropTop + codecConfig.sps_cropBottom);
			
			codecConfig.sps_bit_depth_luma_minus8 = reader.readExpGolomb();
			codecConfig.sps_bit_depth_chroma_minus8 = reader.readExpGolomb();
			codecConfig.sps_log2_max_pic_order_cnt_lsb_minus4 = reader.readExpGolomb();
			
			// With the flag set, ordering info is present for every sub-layer from 0; otherwise it
			// is present only for the highest one. Example: sps_max_sub_layers_minus1 2 gives
			// three passes when set and one pass (i = 2) when clear, each reading three values
			// that are discarded.
			int sub_layer_ordering_info_present_flag = reader.getInt(1);
		    int last_ordering_info = 0;
		    if (sub_layer_ordering_info_present_flag > 0)
		    	last_ordering_info = 0;
		    else
		    	last_ordering_info = codecConfig.sps_max_sub_layers_minus1;
			
		    for ( int i = last_ordering_info ; i <= codecConfig.sps_max_sub_layers_minus1; i++ ) 
		    {
		    	reader.readExpGolomb();
		    	reader.readExpGolomb();
		    	reader.readExpGolomb();
		    }
	    
		    // Six Exp-Golomb values for coding and transform block sizes and hierarchy depths,
		    // read only to move past them.
		    reader.readExpGolomb();
		    reader.readExpGolomb();
		    reader.readExpGolomb();
		    reader.readExpGolomb();
		    reader.readExpGolomb();
		    reader.readExpGolomb();

		    // Scaling lists are skipped. There are four size ids with six matrices each, except
		    // two for size id 3. A matrix either carries one delta value or an explicit list of
		    // coef_num signed values, plus a DC value for size ids 2 and 3.
		    int scaling_list_enabled_flag = reader.getInt(1);
		    if (scaling_list_enabled_flag > 0)
		    {
		    	int sps_scaling_list_data_present_flag = reader.getInt(1);
				if (sps_scaling_list_data_present_flag > 0)
				{
					int sizeId, matrixId;
					for (sizeId = 0; sizeId < 4; sizeId++) 
					{
						for (matrixId = 0; matrixId < (sizeId == 3 ? 2 : 6); matrixId++)
						{
							int pred_mode_flag = reader.getInt(1);
							if (pred_mode_flag == 0) 
							{
								reader.readExpGolomb();
							} 
							else 
							{
								int i;
								// coef_num is 16 for size id 0 and capped at 64 otherwise; size id
								// 2 would give 1 << 8 = 256 without the cap.
								int coef_num = Math.min(64, 1 << (4 + (sizeId << 1)));
								int nextCoef = 8;
								if (sizeId > 1)
									reader.readExpGolombSigned();
								
								for (i = 0; i < coef_num; i++) 
								{
									reader.readExpGolombSigned();
								}
							}
						}
					}
				}
		    }
		    
		    // Two single-bit enable flags, skipped.
		    reader.getInt(1);
		    reader.getInt(1);
		    
		    // PCM parameters are present only when enabled: two 4-bit bit depths, two Exp-Golomb
		    // sizes and a one-bit flag.
		    int pcm_enabled_flag = reader.getInt(1);
		    if (pcm_enabled_flag > 0)
		    {
		    	reader.getInt(4);
		    	reader.getInt(4);
		    	reader.readExpGolomb();
		    	reader.readExpGolomb();
		    	reader.getInt(1);
		    }
		    
		    // The count is bounded to 0..64 before it sizes the array; a value outside the range
		    // throws and is logged by the catch, so the VUI fields are not reached.
		    int num_short_term_ref_pic_sets = reader.readExpGolomb();
		    if (num_short_term_ref_pic_sets < 0 || num_short_term_ref_pic_sets > 64)
		    	throw new IllegalArgumentException("num_short_term_ref_pic_sets out of range: " + num_short_term_ref_pic_sets);
		    if (num_short_term_ref_pic_sets > 0)
		    {
		    	int i;
				// Each set's delta count is kept so that a later set predicted from it knows how
				// many entries to read.
				int num_delta_pocs[] = new int[num_short_term_ref_pic_sets];
				
				for (i = 0; i < num_short_term_ref_pic_sets; i++) 
				{
					// The first set is never predicted from another, so its prediction flag is not
					// in the stream.
					int inter_ref_pic_set_prediction_flag = 0;
					if (i > 0)
						inter_ref_pic_set_prediction_flag = reader.getInt(1);
					
					if (inter_ref_pic_set_prediction_flag > 0)
					{
						int delta_idx_minus1 = 0;

                        if (i == num_short_term_ref_pic_sets)
                            delta_idx_minus1 = reader.readExpGolomb();
                        
                        reader.getInt(1);
                        
                        // With delta_idx_minus1 at zero, the reference is the previous set; for
                        // example i = 3 refers to set 2.
                        int ref_rps_idx = i - (delta_idx_minus1 + 1);
                        reader.readExpGolomb();
						
                        int j;
                        
                        // A predicted set carries one entry per delta of its reference set plus
                        // one, each with a used flag and, when that flag is zero, a second flag.
                        for (j = 0; j <= num_delta_pocs[ref_rps_idx]; j++) 
                        {
                            int used_by_curr_pic_flag = reader.getInt(1);
                            if (used_by_curr_pic_flag == 0) 
                            {
                                int use_delta_flag = reader.getInt(1);
                            }
                        }						
					}
					else
					{
						int num_negative_pics = reader.readExpGolomb();
						int num_positive_pics = reader.readExpGolomb();
						// Both picture counts are bounded to 0..16 before the loops; a value
						// outside the range throws and is logged by the catch.
						if (num_negative_pics < 0 || num_negative_pics > 16 || num_positive_pics < 0 || num_positive_pics > 16)
							throw new IllegalArgumentException("short term ref pic count out of range: " + num_negative_pics + "/" + num_positive_pics);
						// Stored so that later predicted sets can size their loops from this set.
						num_delta_pocs[i] = num_negative_pics + num_positive_pics;
						
						for (int j=0; j<num_negative_pics; j++)
						{
							reader.readExpGolomb();
							reader.getInt(1);
						}

						for (int j=0; j<num_positive_pics; j++)
						{
							reader.readExpGolomb();
							reader.getInt(1);
						}
					}
				}
		    }
		    
		    // The count of long-term reference pictures is bounded to 0..32 before the loop, and
		    // out-of-range values throw like the checks above.
		    int lengthLongTermRefPicsSPS = reader.getInt(1);
		    if (lengthLongTermRefPicsSPS > 0)
		    {
		    	int k;
		    	int lengthLongTermRefPicsSPS2 = reader.readExpGolomb();
		    	if (lengthLongTermRefPicsSPS2 < 0 || lengthLongTermRefPicsSPS2 > 32)
		    		throw new IllegalArgumentException("num_long_term_ref_pics_sps out of range: " + lengthLongTermRefPicsSPS2);
		    	for (k = 0; k < lengthLongTermRefPicsSPS2; k++) 
		    	{
		    		reader.readExpGolomb();
		    		reader.getInt(1);
		    	}
		    }

		    // Two more single-bit SPS flags, skipped.
		    reader.getInt(1);
		    reader.getInt(1);
		    
		    // The VUI object is created only when VUI is present, so without it codecConfig keeps
		    // its previous vuiProfile.
		    int vuiflag = reader.getInt(1);
		    if (vuiflag > 0)
		    {
		    	codecConfig.vuiProfile = new H265CodecConfigInfoVUIProfile();				

				codecConfig.vuiProfile.aspect_ratio_info_present_flag = reader.getInt(1);
				if (codecConfig.vuiProfile.aspect_ratio_info_present_flag > 0) 
				{
					codecConfig.vuiProfile.aspect_ratio_idc = reader.getInt(8);
					// For any other idc, the SAR is looked up in the H264Utils.pixel_aspect table;
					// an idc past the end of that table throws, and the catch below logs it.
					if (codecConfig.vuiProfile.aspect_ratio_idc == EXTENDED_SAR) 
					{
						codecConfig.vuiProfile.sar_width = reader.getInt(16);
						codecConfig.vuiProfile.sar_height = reader.getInt(16);
					} 
					else 
					{
						codecConfig.vuiProfile.sar_width = H264Utils.pixel_aspect[codecConfig.vuiProfile.aspect_ratio_idc][0];
						codecConfig.vuiProfile.sar_height = H264Utils.pixel_aspect[codecConfig.vuiProfile.aspect_ratio_idc][1];
					}
				}

				codecConfig.vuiProfile.overscan_info_present_flag = reader.getInt(1);	
				if (codecConfig.vuiProfile.overscan_info_present_flag > 0)
				{
					codecConfig.vuiProfile.overscan_appropriate_flag = reader.getInt(1);	
				}
				
				codecConfig.vuiProfile.video_signal_type_present_flag = reader.getInt(1);	
				if (codecConfig.vuiProfile.video_signal_type_present_flag > 0)
				{
					codecConfig.vuiProfile.video_format = reader.getInt(3);	
					codecConfig.vuiProfile.video_full_range_flag = reader.getInt(1);	
					codecConfig.vuiProfile.colour_description_present_flag = reader.getInt(1);	
					if (codecConfig.vuiProfile.colour_description_present_flag > 0)
					{
						codecConfig.vuiProfile.colour_primaries = reader.getInt(8);	
						codecConfig.vuiProfile.transfer_characteristics = reader.getInt(8);	
						codecConfig.vuiProfile.matrix_coeffs = reader.getInt(8);	
					}
				}
				
				codecConfig.vuiProfile.chroma_loc_info_present_flag = reader.getInt(1);	
				if (codecConfig.vuiProfile.chroma_loc_info_present_flag > 0)
				{
					codecConfig.vuiProfile.chroma_sample_loc_type_top_field = reader.readExpGolomb();	
					codecConfig.vuiProfile.chroma_sample_loc_type_bottom_field = reader.readExpGolomb();	
				}

				codecConfig.vuiProfile.neutral_chroma_indication_flag = reader.getInt(1);				
				codecConfig.vuiProfile.field_seq_flag = reader.getInt(1);
				codecConfig.vuiProfile.frame_field_info_present_flag = reader.getInt(1);
				codecConfig.vuiProfile.default_display_window_flag = reader.getInt(1);
				if (codecConfig.vuiProfile.default_display_window_flag > 0)
				{
				    codecConfig.vuiProfile.def_disp_win_left_offset = reader.readExpGolomb();
				    codecConfig.vuiProfile.def_disp_win_right_offset = reader.readExpGolomb();
				    codecConfig.vuiProfile.def_disp_win_top_offset = reader.readExpGolomb();
				    codecConfig.vuiProfile.def_disp_win_bottom_offset = reader.readExpGolomb();
				}
				
				// Timing info is the last part decoded here; any VUI fields after it are not read.
				codecConfig.vuiProfile.vui_timing_info_present_flag = reader.getInt(1);
				if (codecConfig.vuiProfile.vui_timing_info_present_flag > 0)
				{
					codecConfig.vuiProfile.vui_num_units_in_tick = reader.getInt(32);
					codecConfig.vuiProfile.vui_time_scale = reader.getInt(32);
					codecConfig.vuiProfile.vui_poc_proportional_to_timing_flag = reader.getInt(1);
				}
		    }		    
        
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.split( 5, CLASSNAME), e);
		}
	}
    
	/**
	 * Decodes a VPS whose emulation-prevention bytes were already removed, storing its header
	 * fields, profile/tier/level and timing info on codecConfig. It reads the two-byte NAL header
	 * the same way decodeSPS does, and catches and logs any exception, keeping the fields set
	 * before the failure.
	 */
	public static void decodeVPS(H265CodecConfigInfo codecConfig, BitReader reader)
	{
		try
		{
			reader.skip();
			int nal_unit_type = reader.getInt(6);
			codecConfig.vps_nuh_layer_id = reader.getInt(6);
			codecConfig.vps_nuh_temporal_id_plus1 = reader.getInt(3);
			// The 4+2+6+3+1+16 bits after the NAL header form the fixed 32-bit VPS prefix that
			// precedes profile_tier_level.
			codecConfig.vps_video_parameter_set_id = reader.getInt(4);
			codecConfig.vps_reserved_three_2bits = reader.getInt(2);
			codecConfig.vps_max_layers_minus1 = reader.getInt(6);
			codecConfig.vps_max_sub_layers_minus1 = reader.getInt(3);
			codecConfig.vps_temporal_id_nesting_flag = reader.getInt(1);
			codecConfig.vps_reserved_0xffff_16bits = reader.getInt(16);

			codecConfig.vps_profile_tier_level = decodeProfileTierLevel(codecConfig, reader, codecConfig.vps_max_sub_layers_minus1);
			
			// Same rule as in decodeSPS: ordering info is present for every sub-layer when the
			// flag is set, otherwise only for the highest, three discarded values each.
			int vps_sub_layer_ordering_info_present_flag = reader.getInt(1);
		    int last_ordering_info = 0;
		    if (vps_sub_layer_ordering_info_present_flag > 0)
		    	last_ordering_info = 0;
		    else
		    	last_ordering_info = codecConfig.vps_max_sub_layers_minus1;
			
		    for ( int i = last_ordering_info ; i <= codecConfig.vps_max_sub_layers_minus1; i++ ) 
		    {
		    	reader.readExpGolomb();
		    	reader.readExpGolomb();
		    	reader.readExpGolomb();
		    }
			
		    int vps_max_layer_id = reader.getInt(6);
		    int vps_num_layer_sets_minus1 = reader.readExpGolomb();
		    
	        // Layer sets from index 1 carry vps_max_layer_id + 1 inclusion flags each, read and
	        // discarded; for example max id 0 and one extra set give a single flag.
	        for(int i = 1; i <= vps_num_layer_sets_minus1; i++ )
	        {
	            for(int j = 0; j <= vps_max_layer_id; j++ )
	            {
	                int layer_id_included_flag = reader.getInt(1);
	            }
	        }		    

	        int vps_timing_info_present_flag = reader.getInt(1);
	        if (vps_timing_info_present_flag > 0)
	        {
				codecConfig.vps_num_units_in_tick = reader.getInt(32);
				codecConfig.vps_time_scale = reader.getInt(32);
				
				codecConfig.vps_poc_proportional_to_timing_flag = reader.getInt(1);
				
				// The tick count per POC difference is present only when POC is proportional to
				// timing.
				if (codecConfig.vps_poc_proportional_to_timing_flag > 0)
				{
					codecConfig.vps_num_ticks_poc_diff_one_minus1 = reader.readExpGolomb();
				}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf( "", 5), e);
		}
	}
	
	/**
	 * Decodes a whole array as one hvcC record.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] data) 
	{
		return decodeHVCC(data, 0, data.length);
	}

	/**
	 * Decodes from offset to the end of the array.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] data, int offset) 
	{
		return decodeHVCC(data, offset, data.length - offset);
	}

	/**
	 * Walks an hvcC record of size bytes at offset, decoding its VPS and SPS units into a new
	 * config and calling postParse. Units with any other array type, PPS included, are skipped. It
	 * always returns a config object, and an exception is logged and leaves it partly filled. When
	 * several SPS units appear, later ones overwrite the fields set by earlier ones.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] data, int offset, int size) 
	{
		H265CodecConfigInfo codecConfig = new H265CodecConfigInfo();
		try
		{
			// position relative to offset, just past the fixed header
			int len = HVCC_HEADER_SIZE;
			
			// A record too short to hold the numOfArrays byte decodes nothing, but postParse still
			// runs on the empty config.
			if (len+1 < size)
			{
				// The low two bits of the last header byte hold the length-prefix size minus one;
				// for example 0x03 gives 4-byte prefixes.
				codecConfig.nalUnitLen = (data[offset + len - 1] & 0x03) + 1;
			    int numOfArrays    = data[offset + len++];
			    
			    // Each array is one byte whose low six bits give the NAL type, a 2-byte unit
			    // count, then per unit a 2-byte length and its bytes. The loop guards stop once
			    // too few bytes remain for the next array or unit header.
			    for (int i = 0; i < numOfArrays && (len + 3) < size; i++) 
			    {
			        int array_completeness = data[offset + len++]; 
			        int numNalus = BufferUtils.byteArrayToInt(data, offset + len, 2);
			        len += 2;
			        
		            for (int i_nalu = 0; i_nalu < numNalus && (len + 2) < size; i_nalu++) 
		            {
		                int naluLen = BufferUtils.byteArrayToInt(data, offset + len, 2);
		                len += 2;
		                
		                // A unit whose declared length runs past size ends the reading of the
		                // current array instead of reading beyond the record.
		                if (len + naluLen > size) break;
		
		                switch (array_completeness & 0x3f)
		                {
			                case NAL_TYPE_SLICE_VPS:
			                {
			                	// Each unit is passed through H264Utils.nalUnescape into its own
			                	// buffer before reading, so the decoders see a fresh buffer
			                	// starting at the unit's NAL header.
			                	byte[] vpsNALU = H264Utils.nalUnescape(data, offset + len, naluLen);
			                	BitReader reader = new BitReader(vpsNALU, 0, vpsNALU.length);
								decodeVPS(codecConfig, reader);
			                	break;		                                	
			                }
			                case NAL_TYPE_SLICE_SPS:
			                {
			                	byte[] spsNALU = H264Utils.nalUnescape(data, offset + len, naluLen);
			                	BitReader reader = new BitReader(spsNALU, 0, spsNALU.length);
								decodeSPS(codecConfig, reader);			                	
			                	break;
			                }
			                case NAL_TYPE_SLICE_PPS:
			                    break;
		                }
		                
		                len += naluLen;
		            }
			    }
			}
			
			// postParse runs only if no exception came first; its work is not shown here.
			codecConfig.postParse();

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.split(154, CLASSNAME), e);
		}
		
	    return codecConfig;
	}
	
	/**
	 * Walks the same hvcC array layout as decodeHVCC but copies every VPS, SPS and PPS unit
	 * verbatim into an H265CodecConfigParts, keeping their order in the record. Units of other
	 * types are stepped over, and exceptions are logged, returning whatever parts were collected
	 * before the failure.
	 */
	public static H265CodecConfigParts breakApartHVCC(byte[] data, int offset, int size) 
	{
		H265CodecConfigParts codecConfigParts = new H265CodecConfigParts();
		try
		{
			// position relative to offset, just past the fixed header
			int len = HVCC_HEADER_SIZE;
			int vpsCount = 0;
			int spsCount = 0;
			int ppsCount = 0;
			
			while (len+1 < size)
			{
			    int numOfArrays    = data[offset + len++];
			    
			    for (int i = 0; i < numOfArrays && (len + 3) < size; i++) 
			    {
			        int array_completeness = data[offset + len++]; 
			        int numNalus = BufferUtils.byteArrayToInt(data, offset + len, 2);
			        len += 2;
			        
		            for (int i_nalu = 0; i_nalu < numNalus && (len + 2) < size; i_nalu++) 
		            {
		                int naluLen = BufferUtils.byteArrayToInt(data, offset + len, 2);
		                len += 2;
		                
		                if (len + naluLen > size) break;
		
		                switch (array_completeness & 0x3f)
		                {
			                case NAL_TYPE_SLICE_VPS:
			                {
	    						vpsCount++;
	    						// Each unit is copied out, so the parts do not share the caller's
	    						// buffer.
	    						byte[] nalUnit = new byte[naluLen];
	    						System.arraycopy(data, offset + len, nalUnit, 0, naluLen);
	    						codecConfigParts.addVPS(nalUnit);
			                	break;		                                	
			                }
			                case NAL_TYPE_SLICE_SPS:
			                {
	    						spsCount++;
	    						byte[] nalUnit = new byte[naluLen];
	    						System.arraycopy(data, offset + len, nalUnit, 0, naluLen);
	    						codecConfigParts.addSPS(nalUnit);
			                	break;
			                }
			                case NAL_TYPE_SLICE_PPS:
			                {
			                	ppsCount++;
			                	byte[] nalUnit = new byte[naluLen];
			                	System.arraycopy(data, offset + len, nalUnit, 0, naluLen);
			                	codecConfigParts.addPPS(nalUnit);
			                	break;
			                }
		                }
		                
		                len += naluLen;
		            }
			    }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf(CLASSNAME, 1647), e);
		}
		
	    return codecConfigParts;
	}
    
	/**
	 * Builds an hvcC record from raw parameter-set units. It returns null when the VPS or SPS is
	 * missing or when decoding them yields no profile/tier/level. The SPS comes from the psps list
	 * when present, else from the single sps. The length is summed first and the bytes are then
	 * written in the same order, so the two passes must stay in step.
	 */
	public static final byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo codecConfigInfo) 
	{
    	byte[] descriptor = null;
    	if (codecConfigInfo.vps == null || codecConfigInfo.sps == null)
    		return descriptor;
    	
		H265CodecConfigInfo codecConfig = new H265CodecConfigInfo();
    	
        int numOfArrays = 0;
        // 22 header bytes plus the numOfArrays byte.
        int descriptorLength = HVCC_HEADER_SIZE + 1;
		if (codecConfigInfo.vps != null)
		{
			// A single-unit array costs 5 bytes (type byte, 2-byte count, 2-byte length) plus the
			// unit. Example: a 24-byte VPS, one 40-byte SPS in psps and one 7-byte PPS total 23 +
			// 29 + 45 + 12 = 109 bytes.
			descriptorLength += 5 + codecConfigInfo.vps.length;
			numOfArrays++;
			byte[] vpsNALU = H264Utils.nalUnescape(codecConfigInfo.vps, 0, codecConfigInfo.vps.length);
			BitReader reader = new BitReader(vpsNALU, 0, vpsNALU.length);
			decodeVPS(codecConfig, reader);
		}
		if (codecConfigInfo.psps != null)
		{
			// A list-based array pays its type byte and count once, then 2 length bytes per unit.
			descriptorLength += 3;
			for (byte[] sps : codecConfigInfo.psps)
			{
				descriptorLength += 2 + sps.length;
				numOfArrays++;
			}
			// Only the primary sps is decoded for header fields, even when psps holds several
			// units.
			byte[] spsNALU = H264Utils.nalUnescape(codecConfigInfo.sps, 0, codecConfigInfo.sps.length);
			BitReader reader = new BitReader(spsNALU, 0, spsNALU.length);
			decodeSPS(codecConfig, reader);
		}
		else if (codecConfigInfo.sps != null)
		{
			descriptorLength += 5 + codecConfigInfo.sps.length;
			numOfArrays++;
			byte[] spsNALU = H264Utils.nalUnescape(codecConfigInfo.sps, 0, codecConfigInfo.sps.length);
			BitReader reader = new BitReader(spsNALU, 0, spsNALU.length);
			decodeSPS(codecConfig, reader);
		}
		if (codecConfigInfo.ppss != null)
		{
			descriptorLength += 3;
			for (byte[] pps : codecConfigInfo.ppss)
			{
				descriptorLength += 2 + pps.length;
				numOfArrays++;
			}
		}

		// The profile fields written below come from whatever decodeVPS and decodeSPS stored, so a
		// config that decoded no profile/tier/level yields no record.
		H265CodecConfigInfoProfileTierLevel profileTier = codecConfig.getProfileTier();
		
		if (profileTier == null)
			return descriptor;
		
		descriptor = new byte[descriptorLength];
		
		int offset = 0;
		
        // configurationVersion 1.
        descriptor[offset++] = 1; 
        // Profile space in bits 7-6, tier in bit 5, profile idc in bits 4-0.
        descriptor[offset++] = (byte) ((profileTier.general_profile_space << 6) | (profileTier.general_tier_flag << 5) | profileTier.general_profile_idc);

        // The 32 compatibility flags arrive packed in one int and are written most significant
        // byte first.
        int generalProfileCompatibilityFlags = profileTier.getCompatibilityFlags();
        descriptor[offset++] = (byte) ((generalProfileCompatibilityFlags >> 24) & 0xff); 
        descriptor[offset++] = (byte) ((generalProfileCompatibilityFlags >> 16) & 0xff);
        descriptor[offset++] = (byte) ((generalProfileCompatibilityFlags >> 8) & 0xff);
        descriptor[offset++] = (byte) (generalProfileCompatibilityFlags & 0xff); 

        // The four source and constraint flags fill the top nibble. Its low nibble and the
        // following five zero bytes give the 44 reserved constraint bits (4 + 40).
        descriptor[offset++] = (byte) ((profileTier.general_progressive_source_flag << 7) | (profileTier.general_interlaced_source_flag << 6) | 
        							   (profileTier.general_non_packed_constraint_flag << 5) | (profileTier.general_frame_only_constraint_flag << 4));

        int generalReserved44bits = 0;
        descriptor[offset++] = (byte) generalReserved44bits;
        descriptor[offset++] = (byte) generalReserved44bits;
        descriptor[offset++] = (byte) generalReserved44bits;
        descriptor[offset++] = (byte) generalReserved44bits;
        descriptor[offset++] = (byte) generalReserved44bits;
        
        descriptor[offset++] = (byte) profileTier.general_level_idc;

        int minSpatialSegmentationIdc = 0;
        // min_spatial_segmentation_idc 0 under the reserved 1111 bits.
        descriptor[offset++] = (byte) (0xf0 | (minSpatialSegmentationIdc >> 8));          /* reserved '1111'b                  + 4 bits                */
        descriptor[offset++] = (byte) (minSpatialSegmentationIdc & 0xFF);                  /* bits 0-7 of min_spatial_segmentat..                */

        int parallelismType = 0;
        descriptor[offset++] = (byte) (0xfc | parallelismType);                             /* reserved '111111'b                + 2 bits                 */

        // The OR with the reserved ones assumes chroma_format_idc fits in 2 bits and each bit
        // depth minus 8 fits in 3 bits.
        descriptor[offset++] = (byte) (0xfc | codecConfig.chroma_format_idc);               /* reserved '111111'b                + 2 bits                 */

        descriptor[offset++] = (byte) (0xf8 | codecConfig.sps_bit_depth_luma_minus8);       /* reserved '11111'b                 + 3 bits                 */

        descriptor[offset++] = (byte) (0xf8 | codecConfig.sps_bit_depth_chroma_minus8);     /* reserved '11111'b                 + 3 bits                 */

        // Average frame rate is written as 0.
        int avgFrameRate = 0;
        descriptor[offset++] = (byte) ((avgFrameRate >> 8)); /* avgFrameRate                                   2 bytes                  */
        descriptor[offset++] = (byte) (avgFrameRate & 0xff);  /* 16 bits                                                            	 */

        int constantFrameRate = 0;
        int numTemporalLayers = codecConfig.sps_temporal_id_nesting_flag;
        // The low two bits 0x03 declare 4-byte length prefixes, matching
        // DEFAULT_NALUNITSIZE_LENGTH.
        descriptor[offset++] = (byte) ((constantFrameRate << 6) | (numTemporalLayers << 3) |
	                                     (codecConfig.sps_temporal_id_nesting_flag << 2) | 0x03);       /* nalu_length_size_minus_one = 3    2 bits                 */

        descriptor[offset++] = (byte) numOfArrays; /* numOfArrays                                    1 byte                              */

        // Bit 7 is the array_completeness flag, set on every array written here.
        int array_completeness = 1 << 7;
        
		if (codecConfigInfo.vps != null)
		{
			byte[] vps = codecConfigInfo.vps;

	        // & binds tighter than |, so the low six bits take the NAL type from the unit's first
	        // header byte. Example: a VPS starting with 0x40 gives type 32 and an array byte of
	        // 0xA0.
	        descriptor[offset++] = (byte) (array_completeness | (vps[0] >> 1) & 0x3f);
	        
	        BufferUtils.intToByteArray(1, descriptor, offset, 2);
	        offset += 2;

	        BufferUtils.intToByteArray(vps.length, descriptor, offset, 2);
	        offset += 2;
    		System.arraycopy(vps, 0, descriptor, offset, vps.length);
    		offset += vps.length;
		}
		
		if (codecConfigInfo.psps != null)
		{
	        // The type byte and the unit count are written once, before the first unit; the type
	        // is taken from that first unit.
	        boolean init = true;
			for (byte[] sps : codecConfigInfo.psps)
			{
		        if (init)
		        {
			        descriptor[offset++] = (byte) (array_completeness | (sps[0] >> 1) & 0x3f);
			        
			        BufferUtils.intToByteArray(codecConfigInfo.psps.size(), descriptor, offset, 2);
			        offset += 2;
			        
			        init = false;
		        }

		        BufferUtils.intToByteArray(sps.length, descriptor, offset, 2);
		        offset += 2;

	    		System.arraycopy(sps, 0, descriptor, offset, sps.length);
	    		offset += sps.length;
			}
		}
		else if (codecConfigInfo.sps != null)
		{
			byte[] sps = codecConfigInfo.sps;

	        descriptor[offset++] = (byte) (array_completeness | (sps[0] >> 1) & 0x3f);
	        
	        BufferUtils.intToByteArray(1, descriptor, offset, 2);
	        offset += 2;

	        BufferUtils.intToByteArray(sps.length, descriptor, offset, 2);
	        offset += 2;

    		System.arraycopy(sps, 0, descriptor, offset, sps.length);
    		offset += sps.length;
		}
		
		if (codecConfigInfo.ppss != null)
		{
	        boolean init = true;
			for (byte[] pps : codecConfigInfo.ppss)
			{
		        if (init)
		        {
			        descriptor[offset++] = (byte) (array_completeness | (pps[0] >> 1) & 0x3f);
			        
			        BufferUtils.intToByteArray(codecConfigInfo.ppss.size(), descriptor, offset, 2);
			        offset += 2;
			        
			        init = false;
		        }

		        BufferUtils.intToByteArray(pps.length, descriptor, offset, 2);
		        offset += 2;

	    		System.arraycopy(pps, 0, descriptor, offset, pps.length);
	    		offset += pps.length;
			}
		}
        
        // If the checks matched in both passes, offset now equals descriptorLength.
        return descriptor;  
	}
	
	/**
	 * Scans length-prefixed NAL units and returns a frame-type code: 2 by default and 1 for an IDR
	 * unit. An access unit delimiter can set 1 or 3 from its third byte. Later units override
	 * earlier ones, so the last matching unit decides.
	 */
	public static final int extractFrameType(byte[] data, int offset, int length, int nalUnitSize) 
	{
		int frameType = 2;
		int foffset = 0;
		
		do
		{
			int rsize = BufferUtils.byteArrayToInt(data, offset+foffset, nalUnitSize);
			// Scanning stops when a prefix is negative or its unit would run past length. foffset
			// is relative to offset, so the check compares against length, not the array size.
			if (rsize < 0 || (foffset+rsize+nalUnitSize) > length)
				break; // out of bounds
	
			// The type comes from the first header byte after the prefix.
			int nal_unit_type = (data[offset+foffset+nalUnitSize] >> 1) & 0x3f;
			switch (nal_unit_type)
			{
				case NAL_TYPE_SLICE_IDR_19:
				case NAL_TYPE_SLICE_IDR_20:
					frameType = 1;
					break;
				case NAL_TYPE_SLICE_AUD:
					// The third byte read here is the first byte after the delimiter's two-byte
					// NAL header.
					if (rsize >= 3)
					{
						if (data[offset+foffset+nalUnitSize+2] == 0x10)
							frameType = 1;
						else if (data[offset+foffset+nalUnitSize+2] == 0x50)
							frameType = 3;
					}
					break;
			}
	
			foffset+=rsize+nalUnitSize;
		}while(foffset<length);
		
		return frameType;
	}

    /**
     * Scans with the default 4-byte length prefix.
     */
    public static final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int length) 
    {
    	return extractCodecConfigFromFrame(data, offset, length, DEFAULT_NALUNITSIZE_LENGTH);
    }
    
    /**
     * Collects parameter sets from a length-prefixed frame into the RTPPacketCodecConfigInfo shape
     * that codecConfigInfoToHVCC takes. It returns null when no VPS, SPS or PPS is found. Copies
     * include the NAL header but not the length prefix. The first VPS is kept and later ones only
     * log a warning. Every SPS and PPS is appended to its list.
     */
    public static final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int length, int nalUnitSize) 
    {
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		
		int foffset = 0;
		
		do
		{
			int rsize = BufferUtils.byteArrayToInt(data, offset+foffset, nalUnitSize);
			// Same bounds rule as extractFrameType: a negative prefix or a unit running past
			// length ends the scan.
			if (rsize < 0 || (foffset+rsize+nalUnitSize) > length)
				break; // out of bounds
	
			int nal_unit_type = (data[offset+foffset+nalUnitSize] >> 1) & 0x3f;
			switch (nal_unit_type)
			{
				case NAL_TYPE_SLICE_VPS:
				{
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					
			        if (codecConfigInfo.vps == null)
			        {
			        	codecConfigInfo.vps = new byte[rsize];
			        	System.arraycopy(data, offset+foffset+nalUnitSize, codecConfigInfo.vps, 0, rsize);
			        }
			        else
			        {
			        	WMSLoggerFactory.getLogger(null).warn(Base64.split( 1395, CLASSNAME));
			        }
					break;
				}
				case NAL_TYPE_SLICE_SPS:
				{
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					
					byte[] nalUnit = new byte[rsize];
		        	System.arraycopy(data, offset+foffset+nalUnitSize, nalUnit, 0, rsize);										
	
	                if (codecConfigInfo.psps == null)
	                {
	                	codecConfigInfo.psps = new ArrayList<byte[]>();
	                    // the first SPS also becomes the primary one
	                    codecConfigInfo.sps = nalUnit;
	                }
	                // The first SPS is both the primary sps and the first psps entry, so the list
	                // always holds the primary.
	                codecConfigInfo.psps.add(nalUnit);
	                break;
				}
				case NAL_TYPE_SLICE_PPS:
				{
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					
		        	byte[] nalUnit = new byte[rsize];
					System.arraycopy(data, offset+foffset+nalUnitSize, nalUnit, 0, rsize);										

	                if (codecConfigInfo.ppss == null)
	                	codecConfigInfo.ppss = new ArrayList<byte[]>();
	                
	                codecConfigInfo.ppss.add(nalUnit);
	                break;
				}
			}
			
			foffset+=rsize+nalUnitSize;
		}while(foffset<length);
        
        return codecConfigInfo;
    }

    /**
     * Uses the default 4-byte length prefix.
     */
    public static final void getSEINALUnits(byte[] data, int offset, int length, List<IPacketFragment> nalUnits) 
    {
    	getSEINALUnits(data, offset, length, nalUnits, DEFAULT_NALUNITSIZE_LENGTH);
    }

	/**
	 * Appends a copy of every SEI prefix or suffix unit, without its length prefix, to the
	 * caller's list, keeping stream order. Units of other types are skipped, and the list is never
	 * cleared.
	 */
	public static final void getSEINALUnits(byte[] data, int offset, int length, List<IPacketFragment> nalUnits, int nalUnitSize) 
	{
		int foffset = 0;
		
		do
		{
			int rsize = BufferUtils.byteArrayToInt(data, offset+foffset, nalUnitSize);
			if (rsize < 0 || (foffset+rsize+nalUnitSize) > length)
				break; // out of bounds
	
			int nal_unit_type = (data[offset+foffset+nalUnitSize] >> 1) & 0x3f;
			switch (nal_unit_type) 
			{
				case NAL_TYPE_SLICE_SEI_PREFIX:
				case NAL_TYPE_SLICE_SEI_SUFFIX:
				{
					// After the bounds check above, this condition always holds.
					if (foffset+nalUnitSize+rsize <= length)
					{
						byte[] nalUnit = new byte[rsize];
						System.arraycopy(data, offset+foffset+nalUnitSize, nalUnit, 0, rsize);
						nalUnits.add(new PacketFragment(nalUnit, 0, nalUnit.length));
					}
				}
			}
			foffset+=rsize+nalUnitSize;
		}while(foffset<length);
	}
	
    /**
     * Logs with the default 4-byte length prefix.
     */
    public static final void debugNALUnits(byte[] data, int offset, int length) 
    {
    	debugNALUnits(data, offset, length, DEFAULT_NALUNITSIZE_LENGTH);
    }

	/**
	 * Logs the buffer length, then each unit's type name and size, and finally a frame-type guess.
	 * Only units of type 1 are parsed further, by reading two Exp-Golomb values from the start of
	 * the data after the unit's first byte. It returns nothing and works only through the logger.
	 */
	public static final void debugNALUnits(byte[] data, int offset, int length, int nalUnitSize) 
	{
		int frameType = 2;
		
    	WMSLogger logger = WMSLoggerFactory.getLogger(null);
    	logger.info(Base64.split( 5, CLASSNAME) + length);

		int foffset = 0;
		do
		{
			int rsize = BufferUtils.byteArrayToInt(data, offset+foffset, nalUnitSize);
			if (rsize < 0 || (foffset+rsize+nalUnitSize) > length)
				break; // out of bounds
	
			int nal_unit_type = (data[offset+foffset+nalUnitSize] >> 1) & 0x3f;

			logger.info(Base64.split( 64, CLASSNAME) + nalTypeToString(nal_unit_type) + JSON.copyValueOf( "", 1953) + rsize);
			
			switch (nal_unit_type)
			{
				case NAL_TYPE_SLICE_ORD_1:
				{
					int sliceHeaderSize = 20;
					byte[] sliceData = new byte[sliceHeaderSize];
					byte[] sliceRBSPData = new byte[sliceHeaderSize];
					int sz = sliceData.length;
					// The copy is capped at 20 bytes and at rsize - 1 so it stays inside this
					// unit; for example rsize 12 copies 11 bytes.
					if (sz > (rsize-1))
						sz = rsize-1;
					
					System.arraycopy(data, offset+foffset+nalUnitSize+1, sliceData, 0, sz);
					
					int rbspDataSize = 0;
					for(int i=0;i<sz;i++)
					{
						// A 0x03 that follows two zero bytes is dropped before bit reading, so the
						// reader sees the bytes without those inserted 0x03 values.
						if (i>=2 && sliceData[i] == 0x03 && sliceData[i-1] == 0x00 && sliceData[i-2] == 0x00)
							continue;
						
						sliceRBSPData[rbspDataSize++] = sliceData[i];
					}
					
					BitReader reader = new BitReader(sliceRBSPData, rbspDataSize);
					reader.readExpGolomb(); // first_mb_in_slice
					int slice_type = reader.readExpGolomb(); // slice_type
					
					logger.info(JSON.copyValueOf( "", 567) + slice_type);
					
					// Slice types 2 and 7 give frame type 1, and 1 and 6 give 3; any other value
					// keeps the current guess.
					switch(slice_type)
					{
						case 2:
						case 7:
						{
							frameType = 1;
							break;							
						}
						case 1:
						case 6:
						{
							frameType = 3;
							break;							
						}
					}
					break;
				}
				case 5:
				{
					frameType = 1;
					break;
				}
				case 9:
				{
					// For type 9 the byte after the first header byte is compared, using the same
					// two values that extractFrameType checks.
					if (rsize >= 2)
					{
						if (data[offset+foffset+nalUnitSize+1] == 0x10)
							frameType = 1;
						else if (data[offset+foffset+nalUnitSize+1] == 0x50)
							frameType = 3;
					}
					break;
				}
			}

			foffset+=rsize+nalUnitSize;
		}while(foffset<length);

		// The last unit that set a frame type decides the logged result.
		logger.info(Base64.split( 32, CLASSNAME) + FLVUtils.frameTypeToString(frameType));
	}
	
	/**
	 * Returns a display label for each NAL type constant above and one fallback label for any
	 * other value, so callers always get a string.
	 */
	public static String nalTypeToString(int nal_unit_type)
	{
		switch (nal_unit_type)
		{
			case NAL_TYPE_SLICE_ORD_0:
				return Base64.split( 6, CLASSNAME);
			case NAL_TYPE_SLICE_ORD_1:
				return Base64.split( 84, CLASSNAME);
			case NAL_TYPE_SLICE_TSA_2:
				return JSON.copyValueOf( "", 6);
			case NAL_TYPE_SLICE_TSA_3:
				return JSON.copyValueOf( "", 525);
			case NAL_TYPE_SLICE_STSA_4:
				return Base64.split( 2565, CLASSNAME);
			case NAL_TYPE_SLICE_STSA_5:
				return Base64.split( 18, CLASSNAME);
			case NAL_TYPE_SLICE_RADL_6:
				return Base64.split( 187, CLASSNAME);
			case NAL_TYPE_SLICE_RADL_7:
				return JSON.copyValueOf( "", 41);
			case NAL_TYPE_SLICE_RASL_8:
				return JSON.copyValueOf( "", 3);
			case NAL_TYPE_SLICE_RASL_9:
				return Base64.split( 231, CLASSNAME);
			case NAL_TYPE_SLICE_BLA_16:
				return JSON.copyValueOf( "", 153);
			case NAL_TYPE_SLICE_BLA_17:
				return Base64.split( -44, CLASSNAME);
			case NAL_TYPE_SLICE_BLA_18:
				return JSON.copyValueOf( "", 138);
			case NAL_TYPE_SLICE_IDR_19:
				return Base64.split( 3, CLASSNAME);
			case NAL_TYPE_SLICE_IDR_20:
				return Base64.split( 989, CLASSNAME);
			case NAL_TYPE_SLICE_CRA:
				return JSON.copyValueOf( "", -8);
			case NAL_TYPE_SLICE_VPS:
				return JSON.copyValueOf( "", 113);
			case NAL_TYPE_SLICE_SPS:
				return JSON.copyValueOf( "", 5);
			case NAL_TYPE_SLICE_PPS:
				return Base64.split( 2257, CLASSNAME);
			case NAL_TYPE_SLICE_AUD:
				return Base64.split( 1961, CLASSNAME);
			case NAL_TYPE_SLICE_EOS:
				return JSON.copyValueOf( "", 19);
			case NAL_TYPE_SLICE_EOB:
				return JSON.copyValueOf( "", 190);
			case NAL_TYPE_SLICE_FILLER:
				return JSON.copyValueOf( "", 3);
			case NAL_TYPE_SLICE_SEI_PREFIX:
				return Base64.split( 107, CLASSNAME);
			case NAL_TYPE_SLICE_SEI_SUFFIX:
				return JSON.copyValueOf( "", 119);
			default:
				return JSON.copyValueOf( "", 6);
		}
	}
}
