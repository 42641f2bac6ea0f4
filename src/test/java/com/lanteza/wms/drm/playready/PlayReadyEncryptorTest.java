package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PlayReadyEncryptorTest
{
	// streams whose encryptors start close together must not share a counter IV
	@Test
	public void encryptorsStartedTogetherGetDifferentIVs()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(new byte[16]);
		Set<String> ivs = new HashSet<String>();
		for (int i = 0; i < 50; i++)
		{
			PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
			encryptor.init(keyInfo);
			assertTrue(ivs.add(Arrays.toString(encryptor.startEncrypt())));
		}
	}
}
