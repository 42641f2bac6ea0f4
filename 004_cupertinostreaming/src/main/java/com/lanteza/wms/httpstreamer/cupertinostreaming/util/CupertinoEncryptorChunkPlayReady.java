/*
 * Chunk encryptor for METHOD_CHUNK_PLAYREADY. It uses the same EncryptorAES128Chunk base as the
 * AES-128 encryptor, but takes its key from the PlayReady content key.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorChunkPlayReady()
	{
		((EncryptorAES128) this).useClass = JSON.copyValueOf("",-29 - -42);
	}

	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long segmentNumber)
	{
		PlayReadyKeyInfo keyInfo = encInfo.getPlayReadyKeyInfo();
		// Without PlayReady key info the base init is never called, so the base stays
		// uninitialized for this encryptor.
		if (keyInfo != null)
			super.init(encInfo, segmentNumber, new SecretKeySpec(keyInfo.getContentKey(), Base64.split(85 + 87, "")));
	}

}
