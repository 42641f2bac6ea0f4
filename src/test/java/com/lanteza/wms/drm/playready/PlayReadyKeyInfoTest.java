package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PlayReadyKeyInfoTest
{
	private static PlayReadyKeyInfo keyInfo()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		keyInfo.setContentKey(new byte[16]);
		keyInfo.setChecksum(new byte[8]);
		return keyInfo;
	}

	@Test
	public void equalKeyInfosFindEachOtherInASet()
	{
		Set<PlayReadyKeyInfo> keyInfos = new HashSet<PlayReadyKeyInfo>();
		keyInfos.add(keyInfo());
		assertTrue(keyInfos.contains(keyInfo()));
	}
}
