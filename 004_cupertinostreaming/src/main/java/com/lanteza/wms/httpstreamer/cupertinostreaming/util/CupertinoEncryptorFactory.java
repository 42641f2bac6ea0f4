/*
 * Maps an encryption method code to a new encryptor and registers the Bouncy Castle security
 * provider before the first one is created. createEncryptor does not call init, so the encryptor
 * it returns still needs init with the encryption info and a segment number.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;

	private static void initSecurityProvider()
	{
		// Checking and clearing the flag under the lock means concurrent first callers register
		// the provider only once. A failure is only logged and the flag is still cleared, so
		// registration is not retried.
		synchronized(initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch ( Exception e )
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 51 * 55)+e.toString());
				}
				initProvider = false;
			}
		}
	}

	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		ICupertinoEncryptor encryptor = null;
		initSecurityProvider();
		// METHOD_NONE and unknown codes leave the result null.
		switch(encInfo.getEncMethod())
		{
			case CupertinoEncInfo.METHOD_AES_128:
				encryptor = new CupertinoEncryptorAES128();
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
				encryptor = new CupertinoEncryptorSampleAES();
				break;
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
				encryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				encryptor = new CupertinoEncryptorChunkPlayReady();
				break;
			default:
				break;
		}
		return encryptor;
	}
}
