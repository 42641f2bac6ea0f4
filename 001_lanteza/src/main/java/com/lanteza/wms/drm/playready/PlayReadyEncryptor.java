/*
 * Encrypts and decrypts media byte ranges with a content key, choosing a path by algorithm ID. For
 * ID 1, the cipher encrypts a 16-byte counter block into keystream, and the keystream is XORed
 * with the data. For ID 2, the cipher runs with an IV over whole 16-byte blocks. init or
 * initDecrypt must run first to set the key and cipher, then startEncrypt or startDecrypt loads
 * the IV before the chunk calls. The counter block, block counter and keystream fields are shared
 * by every chunk method, so calls for one sample must run in order.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	public static boolean initProvider = true;
	
    public static final int CTR_IVSIZESMALL = 8;
    public static final int CTR_IVSIZELARGE = 16;

    private SecretKeySpec keySpec = null;
    private Cipher cipher = null;
    private PlayReadyKeyInfo keyInfo = null;
    /**
     * Source of generated IVs: startEncrypt turns it into ivBytes and then adds one, so
     * consecutive samples get consecutive IV values.
     */
    private long iv = 0;
    /**
     * Index of the next keystream block in the current sample, written big-endian into
     * counterBlock bytes 12 to 15.
     */
    private int blockCounter = 0;
    private byte[] ivBytes = null;
    private int algorithmId = 1;
    private int blockSize = 16;
    /**
     * Bytes 0 to 7 hold the IV and bytes 12 to 15 the block counter; bytes 8 to 11 are never
     * written and stay zero.
     */
    private byte[] counterBlock = new byte[16];
    private byte[] keystreamBlock = new byte[16];
    /**
     * Only encryptChunkCTRChunk reads this, so keystream left over from a partial block carries
     * into its next call.
     */
    private int keystreamOffset = 0;
    
    /**
     * The static flag is cleared even when registration throws, so a failure is logged once and
     * never retried.
     */
    public static void initProvider()
    {
    	if(initProvider)
    	{
    		try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(JSON.copyValueOf("",535/119) + e.toString());
			}    		
    		initProvider = false;
    	}
    }

	/**
	 * Algorithm 1 initializes the cipher in encrypt mode, because counter-mode decryption XORs the
	 * same keystream that encryption made. Algorithm 2 only gets an instance here, since it is
	 * initialized with the IV on each chunk. An unknown ID is logged and leaves cipher unchanged,
	 * and exceptions are logged, not thrown.
	 */
	public void initDecrypt(PlayReadyKeyInfo keyInfo)
    {
    	this.keyInfo = keyInfo;
    	algorithmId = keyInfo.getAlgorithmId();
    	
    	initProvider();

    	byte[] contentKey = keyInfo.getContentKey();
        keySpec = new SecretKeySpec(contentKey, Base64.split(-8+20,""));
        
        try
        {
        	switch(algorithmId)
        	{
        	case 1:
        	{
        		cipher = Cipher.getInstance(JSON.copyValueOf("",55*49), "");
        		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        	}
        	break;
        	case 2:
        	{
        		cipher = Cipher.getInstance(Base64.split(-26-(-43),""), "");
        	}
        	break;
        	default:
        	{
        		WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.copyValueOf("",86-61) + algorithmId);
        	}
        	}
        }
        catch(Exception e)
        {
        	 WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.copyValueOf("",401/97),e);
        }   	
	}    
    
    public void init(PlayReadyKeyInfo keyInfo)
    {
    	init(keyInfo, null);		
    }
    
    /**
     * Same cipher setup as initDecrypt, plus the IV counter: it comes from the given bytes, or
     * from 8 SecureRandom bytes when iv is null.
     */
    public void init(PlayReadyKeyInfo keyInfo, byte[] iv)
    {
    	this.keyInfo = keyInfo;
    	this.algorithmId = keyInfo.getAlgorithmId();
    	initProvider();

    	if (iv != null)
        {
    		this.iv = BufferUtils.byteArrayToLong(iv);
        }
    	else
    	{
    		Random r = new SecureRandom();
            byte ivFill[] = new byte[8];
            r.nextBytes(ivFill);
    		this.iv = BufferUtils.byteArrayToLong(ivFill);
    	}
    	
    	byte[] contentKey = keyInfo.getContentKey();
        keySpec = new SecretKeySpec(contentKey, Base64.split(45*59,""));
        
        try
        {
        	switch(algorithmId)
        	{
        	case 1:
	        {
	    		cipher = Cipher.getInstance(JSON.copyValueOf("",35*15), "");
	            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
	        }
	        break;
        	case 2:
	        {
	        	cipher = Cipher.getInstance(JSON.copyValueOf("",117-53), "");	          	
	        }
	        break;
	        	
        	default:
        	{
        		WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.copyValueOf("",5*25) + algorithmId);
        	}
        	
        	}
        }
        catch(Exception e)
        {
  		  	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.split(-23-(-50),""),e);
        }
    }

    /**
     * Replaces the counter used by the next startEncrypt(); null is ignored.
     */
    public void setIV(byte[] iv)
    {
    	if (iv != null)
        {
    		this.iv = BufferUtils.byteArrayToLong(iv);
        }
    }
    
    /**
     * Algorithm 1 gets the 8 bytes of c, and algorithm 2 gets 16 bytes holding those 8 bytes
     * twice. Any other ID returns null.
     */
    private final byte[] ivBytesFromCounter(long c)
	{
		byte iv[] = null;
		switch(algorithmId)
		{
			case 1:
			{
				iv = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(c, iv, 0, CTR_IVSIZESMALL);
			}
			break;
			case 2:
			{
				iv = new byte[CTR_IVSIZELARGE];

				BufferUtils.longToByteArray(c, iv, 0, CTR_IVSIZESMALL);
				BufferUtils.longToByteArray(c, iv, CTR_IVSIZESMALL, CTR_IVSIZESMALL);
			}
			break;
		}
		return iv;			
	}
    
    /**
     * The returned IV is what PlayReadyUtils stores in the encryption result. Only its first 8
     * bytes enter the counter block.
     */
    public byte[] startEncrypt()
    {
		ivBytes = ivBytesFromCounter(iv);
		System.arraycopy(ivBytes, 0, counterBlock, 0, CTR_IVSIZESMALL);
		iv++;
		blockCounter = 0;
		keystreamOffset = 0;
		return ivBytes;
    }

    /**
     * Leaves the iv field untouched; the array must hold at least 8 bytes.
     */
    public byte[] startEncrypt(byte[] iv)
    {
    	ivBytes = iv;
		System.arraycopy(ivBytes, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockCounter = 0;
		keystreamOffset = 0;
		return iv;
    }
    
    public void startDecrypt(byte[] iv)
    {
    	System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockCounter = 0;
    }
    
    public void stopEncrypt()
    {
    }
    
    public void stopDecrypt()
    {
    }
    
    /**
     * The cipher is re-initialized with ivBytes on every call, so each chunk starts from the
     * sample IV. Example: for length 37, bytes 0 to 31 are encrypted and the last 5 stay plaintext
     * from the copy.
     */
    private final byte[] encryptCbc(byte[] src, int offset, int length)
	{
    	byte[] dst = new byte[length];
    	
    	// if we don't copy the unencrypted bytes on the end the result chunk comes out too short
    	System.arraycopy(src, offset, dst, 0, dst.length);
    	try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));
			int len = length - (length % 16);
			cipher.doFinal(src, offset, len, dst, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.copyValueOf("",57+65), e);
		}
    	return dst;
	}  
    
    private final void encryptCbcInPlace(byte[] src, int offset, int length)
	{
    	try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));
			int len = length - (length % 16);
			cipher.doFinal(src, offset, len, src, offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.split(55*49,""), e);
		}
	} 

    public byte[] encryptChunkCTRChunk(byte[] src, int srcOffset, int srcLength)
	{
    	byte[] dst = new byte[srcLength];

       	return encryptChunkCTRChunk(src, srcOffset, srcLength, dst, 0);
	}
	
	/**
	 * A new keystream block is made only when keystreamOffset reaches a block boundary. Example
	 * with blockSize 16: a first call of 20 bytes makes blocks 0 and 1 and ends at offset 20. The
	 * next call then starts at keystreamBlock[4] without a new cipher.update.
	 */
	public byte[] encryptChunkCTRChunk(byte[] src, int srcOffset, int srcLength, byte[] dst, int dstOffset)
	{
    	try
		{
	    	int ivLen = CTR_IVSIZESMALL;
	    	int dstIdx = dstOffset;
	    	int srcIdx = srcOffset;
	    	for(int i=0; i<srcLength; i++)
	    	{
    			if ((keystreamOffset%blockSize) == 0)
    			{
    				// write the block counter big-endian into the last four bytes of the counter block
                	counterBlock[ivLen+4] = (byte)((blockCounter>>24)&0xFF);
                    counterBlock[ivLen+5] = (byte)((blockCounter>>16)&0xFF);
                    counterBlock[ivLen+6] = (byte)((blockCounter>>8)&0xFF);
                    counterBlock[ivLen+7] = (byte)(blockCounter&0xFF);                    	

    				cipher.update(counterBlock, 0, 16, keystreamBlock, 0);
    				blockCounter++;
    			}
    			
    			dst[dstIdx++] = (byte)(keystreamBlock[keystreamOffset%blockSize]^src[srcIdx]);
		    	
    			srcIdx++;
    			keystreamOffset++;
	    	}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.copyValueOf("",23-11), e);
		}		
		return dst;
     }

    /**
     * Unlike encryptChunkCTRChunk, each call starts a fresh keystream block, and a partial last
     * block drops its unused keystream. So 20 bytes use two counter values. With length 0 the
     * do-while body still runs once and adds one to blockCounter.
     */
    private final byte[] encryptCtr(byte[] src, int offset, int length)
	{
    	byte[] dst = new byte[length];

    	try
		{
        	int ivLen = CTR_IVSIZESMALL;

        	counterBlock[ivLen+4] = (byte)((blockCounter>>24)&0xFF);
        	counterBlock[ivLen+5] = (byte)((blockCounter>>16)&0xFF);
        	counterBlock[ivLen+6] = (byte)((blockCounter>>8)&0xFF);
        	counterBlock[ivLen+7] = (byte)(blockCounter&0xFF);       
            
        	int srcOffset = offset;
        	int dstOffset = 0;
        	
        	do
        	{
            	int endIdx = blockSize;
    	    	if (dstOffset + endIdx > length)
    	    		endIdx = length-dstOffset;

            	cipher.update(counterBlock, 0, 16, keystreamBlock, 0);

            	for(int i=0; i<endIdx; i++)
            	{
            		dst[dstOffset+i] = (byte)(keystreamBlock[i]^src[srcOffset+i]);
            	}
            	
            	blockCounter++;
            	counterBlock[ivLen+4] = (byte)((blockCounter>>24)&0xFF);
            	counterBlock[ivLen+5] = (byte)((blockCounter>>16)&0xFF);
            	counterBlock[ivLen+6] = (byte)((blockCounter>>8)&0xFF);
            	counterBlock[ivLen+7] = (byte)(blockCounter&0xFF);            	

            	dstOffset+=endIdx;
            	srcOffset+=endIdx;
        	} while (dstOffset < length);
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.copyValueOf("",-64-(-43)), e);
		}
    	return dst;
	}
    private final void encryptCtrInPlace(byte[] src, int offset, int length)
	{    	
    	try
		{
        	int ivLen = CTR_IVSIZESMALL;
        	
        	counterBlock[ivLen+4] = (byte)((blockCounter>>24)&0xFF);
        	counterBlock[ivLen+5] = (byte)((blockCounter>>16)&0xFF);
        	counterBlock[ivLen+6] = (byte)((blockCounter>>8)&0xFF);
        	counterBlock[ivLen+7] = (byte)(blockCounter&0xFF);
            
        	int srcOffset = offset;
        	int dstOffset = 0;
        	
        	do
        	{
            	int endIdx = blockSize;
    	    	if (dstOffset + endIdx > length)
    	    		endIdx = length-dstOffset;
            	
            	cipher.update(counterBlock, 0, 16, keystreamBlock, 0);
            	for(int i=0; i<endIdx; i++)
            	{
            		src[srcOffset+i] = (byte)(keystreamBlock[i]^src[srcOffset+i]);
            	}
            	
            	blockCounter++;
            	counterBlock[ivLen+4] = (byte)((blockCounter>>24)&0xFF);
            	counterBlock[ivLen+5] = (byte)((blockCounter>>16)&0xFF);
            	counterBlock[ivLen+6] = (byte)((blockCounter>>8)&0xFF);
            	counterBlock[ivLen+7] = (byte)(blockCounter&0xFF);            	

            	dstOffset+=endIdx;
            	srcOffset+=endIdx;
        	} while (dstOffset < length); 	        		
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.split(31-(-64),""), e);
		}
	}    

    /**
     * Sub-samples lie back to back from offset, each with bytesClear clear bytes followed by
     * bytesEncrypted encrypted ones. The keystream runs on across sub-sample boundaries: when one
     * sub-sample's encrypted count is reached inside a block, idx jumps the next one's clear bytes
     * and the same block continues.
     */
    private final void decryptCtrSubSamples(byte[] src, int offset, int length, PlayReadySubSampleInfo[] subSamples)
	{
    	try
		{
	    	int ivLen = CTR_IVSIZESMALL;

	    	// Only the low three counter bytes are written; byte 12 keeps whatever counterBlock
	    	// already held.
	    	counterBlock[ivLen+5] = (byte)((blockCounter>>16)&0xFF);
	    	counterBlock[ivLen+6] = (byte)((blockCounter>>8)&0xFF);
	    	counterBlock[ivLen+7] = (byte)(blockCounter&0xFF);     

	    	int ssIdx = 0;
	    	int idx = subSamples[ssIdx].bytesClear;
	    	int ssLen = 0;
	    	
	    	do
        	{
            	int endIdx = blockSize;
    	    	if (idx + endIdx > length)
    	    		endIdx = length-idx;

            	cipher.update(counterBlock, 0, 16, keystreamBlock, 0);
            	
            	for(int i=0; i<endIdx; i++)
            	{
            		src[offset+idx+i] = (byte)(keystreamBlock[i]^src[offset+idx+i]);
            		ssLen++;
            		
            		// move on to the next sub-sample and skip its clear bytes
            		if (ssLen >= subSamples[ssIdx].bytesEncrypted)
            		{
            			// Example: sub-samples (5 clear, 20 encrypted) and (3 clear, 12 encrypted)
            			// start at idx 5. The second block decrypts 21 to 24, ssLen reaches 20,
            			// and idx goes from 21 to 24. i=4 then lands on 28, skipping clear bytes
            			// 25 to 27.
            			ssIdx++;
            			// This breaks only the inner loop; the while condition then ends the outer
            			// one.
            			if (ssIdx >= subSamples.length)
            				break;
            			ssLen = 0;
            			idx += subSamples[ssIdx].bytesClear;
            		}
               	}
            	
             	blockCounter++;
       	    	counterBlock[ivLen+5] = (byte)((blockCounter>>16)&0xFF);
       	    	counterBlock[ivLen+6] = (byte)((blockCounter>>8)&0xFF);
       	    	counterBlock[ivLen+7] = (byte)(blockCounter&0xFF);
       	    	
       	    	idx+=endIdx;
        	} while (ssIdx<subSamples.length && idx < length);
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.copyValueOf("",9+47), e);
		}		
	}
    
    
    private final void decryptCtr(byte[] src, int offset, int length)
	{
 
    	try
		{
        	int ivLen = CTR_IVSIZESMALL;
        	
        	counterBlock[ivLen+5] = (byte)((blockCounter>>16)&0xFF);
        	counterBlock[ivLen+6] = (byte)((blockCounter>>8)&0xFF);
        	counterBlock[ivLen+7] = (byte)(blockCounter&0xFF);    
                    	
        	int srcOffset = offset;
        	int dstOffset = 0;
        	
        	do
        	{
            	int endIdx = blockSize;
    	    	if (dstOffset + endIdx > length)
    	    		endIdx = length-dstOffset;

            	cipher.update(counterBlock, 0, 16, keystreamBlock, 0);
            	
            	for(int i=0; i<endIdx; i++)
            	{
            		src[srcOffset+i] = (byte)(keystreamBlock[i]^src[srcOffset+i]);
            	}
            	
            	blockCounter++;
            	counterBlock[ivLen+5] = (byte)((blockCounter>>16)&0xFF);
            	counterBlock[ivLen+6] = (byte)((blockCounter>>8)&0xFF);
            	counterBlock[ivLen+7] = (byte)(blockCounter&0xFF);            	

            	dstOffset+=endIdx;
            	srcOffset+=endIdx;
        	} while (dstOffset < length); 
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.split(122+126,""), e);
		}	
	}
    
    /**
     * An ID other than 1 or 2 returns null, which PlayReadyUtils checks before adding a fragment.
     */
    public byte[] encryptChunk(byte[] chunk, int offset, int length)
    {
    	byte[] src = null;
    	switch(algorithmId)
		{
	    	case 1:
	    	{
	    		src = encryptCtr(chunk,offset, length);
	    	}
	    	break;
	    	case 2:
	    	{
	    		src = encryptCbc(chunk,offset, length);
	    	}
	    	break;
		}
    	return src;
    }
    
    /**
     * For algorithm 2 the trailing partial block is rewritten unchanged, because encryptCbc copied
     * it as plaintext.
     */
    public void encryptChunkInPlace(byte[] chunk, int offset, int length)
    {
    	switch(algorithmId)
		{
	    	case 1:
	    	{
	    		encryptCtrInPlace(chunk,offset, length);
	    	}
	    	break;
	    	case 2:
	    	{
	    		byte[] src = encryptCbc(chunk,offset, length);
	    		if (src != null)
	    		{
	    			System.arraycopy(src,0,chunk,offset,src.length);
	    		}
	    	}
	    	break;
		}
    }

    public void decryptChunk(byte[] chunk, int offset, int length)
    {
    	switch(algorithmId)
		{
	    	case 1:
	    	{
	    		decryptCtr(chunk,offset, length);
	    	}
	    	break;
	    	case 2:
	    	{
	    		encryptCbcInPlace(chunk,offset, length);
	    	}
	    	break;
		}
    }

    /**
     * A null subSamples decrypts the whole range; sub-sample layouts apply only to algorithm 1.
     */
    public void decryptChunk(byte[] chunk, int offset, int length, PlayReadySubSampleInfo subSamples[])
    {
    	switch(algorithmId)
		{
	    	case 1:
	    	{
	    		if (subSamples == null)
	    			decryptCtr(chunk,offset, length);
	    		else
	    		{
	    			decryptCtrSubSamples(chunk,offset, length, subSamples);
	    		}
	    	}
	    	break;
	    	case 2:
	    	{
	    		encryptCbcInPlace(chunk,offset, length);
	    	}
	    	break;
		}
    }
    
    public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	/**
	 * Changes which branch the chunk methods take without rebuilding the cipher that init made for
	 * the earlier ID.
	 */
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	/**
	 * PlayReadyUtils uses this to trim each NAL unit's encrypted length to a multiple of
	 * getBlockSize(), counting the remainder as clear bytes.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}
	
	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * Sets how many keystream bytes each counter step yields; keystreamBlock stays 16 bytes, and
	 * cipher.update always processes 16.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
}
