/*
 * Encrypts sample data with AES in counter mode: the class builds each counter block itself and
 * XORs the cipher's output with the input. init seeds a 64-bit IV counter from SecureRandom and
 * prepares the cipher. Before each sample, startEncryption must be called to take the next IV and
 * reset the block index; encryptData then handles that sample's data.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CencEncryptorAESCTR implements ICencEncryptor
{

	/**
	 * IV sizes in bytes; only the 8-byte size is used here, filling the first half of the 16-byte
	 * counter block.
	 */
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	
	private long ivCounter = 0;
	private byte[] currentIv = null;
	/**
	 * Counter block layout: bytes 0–7 hold the IV, bytes 8–11 stay zero, bytes 12–15 hold
	 * blockIndex big-endian.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keyStream = new byte[16];
	private int blockIndex = 0;
	private int blockSize = 16;
	private boolean ready = false;

	
	public static boolean initProvider = true;
	/**
	 * Registers the security provider at most once while the flag stays true; the flag is cleared
	 * even if registration throws, so a failure is logged and not retried.
	 */
	public static void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).info(Base64.split(48+6,"")+e.toString());
			}
			initProvider = false;
		}
	}

	@Override
	public void init(IEncryptionInfo encInfo)
	{
		this.initProvider();
		
		// Random starting value for the IV counter; each startEncryption takes the current value
		// and then increments it.
		SecureRandom seed = new SecureRandom();
		byte[] ivData = new byte[CTR_IVSIZESMALL];
		seed.nextBytes(ivData);
		ivCounter = BufferUtils.byteArrayToLong(ivData);
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.split(19*35,""));
		
		try 
		{
			// A failure here is only logged and leaves the encryptor without a working cipher for
			// encryptData.
			cipher = Cipher.getInstance(JSON.copyValueOf("",23-46),"");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(JSON.copyValueOf("",25-(-41)),e);
		}
	}
	
	
	@Override
	public byte[] startEncryption()
	{
		// The returned IV matches the bytes just copied into the counter block, and the increment
		// gives the next sample a different IV.
		currentIv = BufferUtils.longToByteArray(ivCounter);
		System.arraycopy(currentIv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		ivCounter++;
		blockIndex = 0;
		return currentIv;
	}
	
	
	@Override
	public byte[] encryptData(byte[] chunk,int frameOffset,int frameSize)
	{
		int inputLength = frameSize;
		
		byte[] encryptedData = new byte[inputLength];
		
		try
		{
			// write the block index into the counter part of the counter block
			counterBlock[12] = (byte)((blockIndex >> 24) & 0xff);
			counterBlock[13] = (byte)((blockIndex >> 16) & 0xff);
			counterBlock[14] = (byte)((blockIndex >> 8) & 0xff);
			counterBlock[15] = (byte)(blockIndex & 0xff);
			
			int offset = 0;
			int inputOffset = frameOffset;
			int length = inputLength;
			
			int dataLength = 0;
			
			// Example: frameSize 40 runs three passes of 16, 16 and 8 bytes and advances
			// blockIndex by 3; frameSize 0 still runs one pass and advances it by 1. Keystream
			// left over from a partial last block is dropped, and blockIndex carries into the next
			// call until startEncryption resets it.
			do 
			{
				dataLength = cipher.update(counterBlock, 0, 16, keyStream, 0);

				if ((offset + blockSize) > length)
				{
					dataLength = (length - offset);
				}
				else
				{
					dataLength = blockSize;
				}

				for (int i=0; i<dataLength;i++)
				{
					encryptedData[i+offset] = (byte) (keyStream[i] ^ chunk[i+inputOffset]);
				}

				blockIndex++;
				// write the next block index into the counter part of the counter block
				counterBlock[12] = (byte)((blockIndex >> 24) & 0xff);
				counterBlock[13] = (byte)((blockIndex >> 16) & 0xff);
				counterBlock[14] = (byte)((blockIndex >> 8) & 0xff);
				counterBlock[15] = (byte)(blockIndex & 0xff);
				
				offset = offset + dataLength;
				inputOffset = inputOffset + dataLength;
				
			} while(offset < length);

			
		} 
		catch (Exception e)
		{
			// On failure the array is returned as filled so far.
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(JSON.copyValueOf("",(-37-(-21))),e);
		}

		
		return encryptedData;
	}
	
	@Override
	public int getBlockSize()
	{
		return blockSize;
	}
}
