/*
 * Sample-level counterpart of CupertinoEncryptorAES128, built on the EncryptorAES128Sample base
 * and keyed from the encryption info's key bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Sample;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends EncryptorAES128Sample implements ICupertinoEncryptor
{
	public CupertinoEncryptorSampleAES()
	{
		((EncryptorAES128) this).useClass = JSON.copyValueOf("", 1073 / 202);
	}

	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long segmentNumber)
	{
		// getEncKeyBytes falls back to a PlayReady key only for CHUNK_PLAYREADY, so for SAMPLE_AES
		// the key bytes must be set.
		super.init(encInfo, segmentNumber, new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.copyValueOf("", 55 * 15)));
	}

}
