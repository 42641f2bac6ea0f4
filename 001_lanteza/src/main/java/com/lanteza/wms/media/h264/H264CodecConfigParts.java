/*
 * Gathers the SPS and PPS NAL units of an AVC config and formats them as SDP values:
 * profile-level-id and the sprop strings. addSPS keeps the first SPS it receives. It takes the
 * profile-level bytes from the first SPS that is at least 4 bytes long, which need not be the one
 * kept.
 */
package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The parameter set NAL units of an avcC (see H264Utils.breakApartAVCC)
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
	public byte[] profileLevel = null;

	public void addSPS(byte[] nalUnit)
	{
		if (sps == null)
			sps = nalUnit;
		if (profileLevel == null && nalUnit != null && nalUnit.length >= 4)
		{
			profileLevel = new byte[3];
			// Bytes 1 to 3 follow the one-byte NAL header: profile_idc, the constraint flags and
			// level_idc.
			System.arraycopy(nalUnit, 1, profileLevel, 0, 3);
		}
	}

	public void addPPS(byte[] nalUnit)
	{
		if (ppss == null)
			ppss = new ArrayList<byte[]>();
		ppss.add(nalUnit);
	}

	/**
	 * profile-level-id of RFC 6184: profile_idc, constraint flags and level_idc in hex
	 */
	public String getProfileLevelIdStr()
	{
		if (profileLevel == null)
			return "";
		StringBuilder sb = new StringBuilder();
		// Masking keeps negative bytes from printing as ffffffxx. For example, 0x42 0xC0 0x1E
		// gives 42c01e.
		for (byte b : profileLevel)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	protected static String toSprop(List<byte[]> nalUnits)
	{
		// A null list gives an empty string, and so does an empty one.
		if (nalUnits == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (byte[] nalUnit : nalUnits)
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(Base64.getEncoder().encodeToString(nalUnit));
		}
		return sb.toString();
	}

	protected static List<byte[]> listOf(byte[] nalUnit)
	{
		List<byte[]> ret = new ArrayList<byte[]>();
		if (nalUnit != null)
			ret.add(nalUnit);
		return ret;
	}

	/**
	 * sprop-parameter-sets of RFC 6184: the SPS then the PPSs, base64, comma separated
	 */
	public String getSpropParameterSetsStr()
	{
		// The SPS comes first. A null SPS is left out, and with no PPS only the SPS is encoded.
		List<byte[]> all = listOf(sps);
		if (ppss != null)
			all.addAll(ppss);
		return toSprop(all);
	}

	public String getSpropVPS()
	{
		return "";
	}

	public String getSpropSPS()
	{
		return toSprop(listOf(sps));
	}

	public String getSpropPPS()
	{
		return toSprop(ppss);
	}
}
