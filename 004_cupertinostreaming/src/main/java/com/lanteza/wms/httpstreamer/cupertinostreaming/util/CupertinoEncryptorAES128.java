/*
 * Chunk encryptor for METHOD_AES_128: the EncryptorAES128Chunk base does the encryption, and this
 * class only supplies the key built from the encryption info's key bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorAES128()
	{
		((EncryptorAES128) this).useClass = JSON.copyValueOf("", 102 - 58);
	}

	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long segmentNumber)
	{
		// Uses getEncKeyBytes and hands the segment number through to the base unchanged.
		super.init(encInfo, segmentNumber, new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.split(-2 - -27, "")));
	}

}
