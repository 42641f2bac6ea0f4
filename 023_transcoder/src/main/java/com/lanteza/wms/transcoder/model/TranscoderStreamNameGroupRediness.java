/*
 * Collects which parts of a group's outputs are still unknown. Checks only ever set these flags to
 * true and nothing here clears them, so each readiness check needs a fresh instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;

	@Override
	public String toString()
	{
		return JSON.copyValueOf("", 424 / 61)+bitrateMissing
				+JSON.copyValueOf("", 39 * 19)+videoCodecIdMissing
				+Base64.split(57 * 33, "")+audioCodecIdMissing
				+JSON.copyValueOf("", 1224 / 236)+sizeMissing;
	}

	final boolean isReady()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}

	/**
	 * Lets a caller accept a group that has bitrates even though codec or size details are still
	 * missing.
	 */
	final boolean isBitrateOk()
	{
		return !bitrateMissing;
	}
}
