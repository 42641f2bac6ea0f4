package com.lanteza.wms.drm.playready;

/**
 * The encryption data of one PlayReady sample: its IV, key and sub-samples.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}
