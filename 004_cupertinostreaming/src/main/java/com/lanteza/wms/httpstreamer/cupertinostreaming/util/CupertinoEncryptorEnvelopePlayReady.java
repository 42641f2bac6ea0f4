/*
 * Builds PlayReady envelope output for a segment. init makes a tag from the segment number, draws
 * a random 8-byte nonce and starts a PlayReadyEncryptor with it. encryptChunk then encrypts each
 * chunk and puts envelope bytes, built from the tag and the same nonce, in front of the first
 * result only. It handles whole chunks only, so the sample methods return null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;

public class CupertinoEncryptorEnvelopePlayReady implements ICupertinoEncryptor
{
	private String envelopeTag = JSON.copyValueOf("", 207 / 67);
	private byte[] nonce = new byte[8];
	private PlayReadyEncryptor encryptor = null;
	/**
	 * Cleared by the first encryptChunk call that has an encryptor.
	 */
	private boolean envelopePending = true;
	private PlayReadyKeyInfo keyInfo = null;
	
	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long segmentNumber)
	{
		this.envelopeTag = JSON.copyValueOf("", 699 / 208)+segmentNumber+JSON.copyValueOf("", 84 + 38); 
		keyInfo = encInfo.getPlayReadyKeyInfo();
		if (keyInfo != null)
		{
			encryptor = new PlayReadyEncryptor();
			encryptor.init(keyInfo);
			SecureRandom random = new SecureRandom();
			nonce = new byte[8];
			random.nextBytes(nonce);
			encryptor.startEncrypt(nonce);
		}
	}

	@Override
	public void close()
	{
		// Drops the encryptor, so encryptChunk returns null after close.
		if (encryptor != null)
			encryptor.stopDecrypt();
		encryptor = null;
	}
	
	@Override
	public boolean isChunkEncryptor()
	{
		return true;
	}

	@Override
	public boolean isSampleEncryptor()
	{
		return false;
	}
	
	@Override
	public byte[] encryptChunk(byte[] buffer, int offset, int length, boolean chunkEnd)
	{
		// Stays null before init, when there is no key info, or after close.
		byte[] newBuffer = null;
		if (encryptor != null)
		{
			// the envelope header is prepended to the first encrypted chunk only
			byte[] tagBytes = null;
			if (envelopePending)
			{
				tagBytes = keyInfo.getProtectionEnvelopeBytes(envelopeTag, nonce);
				envelopePending = false;
			}
			
			byte[] chunkData = encryptor.encryptChunkCTRChunk(buffer, offset, length);
			// Later chunks, or a null encryption result, pass the encrypted data through without
			// any envelope bytes.
			if (chunkData != null && tagBytes != null)
			{
				newBuffer = new byte[tagBytes.length+chunkData.length];
				int outOffset = 0;
				System.arraycopy(tagBytes, 0, newBuffer, outOffset, tagBytes.length);
				outOffset += tagBytes.length;
				System.arraycopy(chunkData, 0, newBuffer, outOffset, chunkData.length);
				outOffset += chunkData.length;
			}
			else
				newBuffer = chunkData;
		}
		return newBuffer;
	}

	@Override
	public byte[] encryptVideoNALUnit(byte[] buffer, int offset, int length)
	{
		// Not a sample encryptor, so it produces no output here.
		return null;
	}

	@Override
	public byte[] encryptAudioFrame(int timecodeMSec, byte[] buffer, int offset, int length, int packetSize)
	{
		return null;
	}

}
