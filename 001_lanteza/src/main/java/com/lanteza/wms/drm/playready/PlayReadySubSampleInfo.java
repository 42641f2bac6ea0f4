package com.lanteza.wms.drm.playready;

/**
 * One sub-sample of a PlayReady sample: clear bytes followed by encrypted bytes.
 */
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
