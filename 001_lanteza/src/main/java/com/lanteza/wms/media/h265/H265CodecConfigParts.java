/*
 * Collects the parameter set NAL units of an hvcC by adding a video parameter set and a list of
 * all SPS units to the H.264 parent's fields.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.wms.media.h264.H264CodecConfigParts;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter set NAL units of an hvcC (see H265Utils.breakApartHVCC)
 */
public class H265CodecConfigParts extends H264CodecConfigParts
{
	public byte[] vps = null;
	public List<byte[]> psps = null;

	public void addVPS(byte[] nalUnit)
	{
		// Only the first VPS is kept; later ones are ignored.
		if (vps == null)
			vps = nalUnit;
	}

	@Override
	public void addSPS(byte[] nalUnit)
	{
		// sps keeps the first SPS, while psps gathers every SPS in the order added.
		if (sps == null)
			sps = nalUnit;
		if (psps == null)
			psps = new ArrayList<byte[]>();
		psps.add(nalUnit);
	}

	@Override
	public String getSpropVPS()
	{
		return toSprop(listOf(vps));
	}

	@Override
	public String getSpropSPS()
	{
		// Falls back to the single sps when no SPS came through addSPS.
		return toSprop(psps != null ? psps : listOf(sps));
	}
}
