package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * The parameter set NAL units of an H.264/H.265 stream: the SPS (psps for all H.265 ones), PPSs and the H.265 VPS.
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> psps = null;
	public List<byte[]> ppss = null;
	public byte[] vps = null;
}
