/*
 * Splits a chunked PNG-style file into numbered output files, reading each chunk's 4-byte length
 * and 4-byte type in turn. One saved header chunk is reused: each time a particular chunk type
 * appears, the current output is closed with a trailer chunk and a new file is started with that
 * header. Chunks of two other types are copied into the open file under the fDAT type, and every
 * chunk that is written gets a freshly computed CRC.
 */
package com.lanteza.wms.media.png;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils 
{
	/**
	 * Computes a CRC-32 over the type bytes followed by every byte of chunk except the last four,
	 * then writes the value into those last four bytes. The chunk must end with a 4-byte CRC slot,
	 * and that slot is overwritten.
	 */
	private static void writeChunkCrc(byte[] chunkType, byte[] chunk)
	{
		CRC32 crc = new CRC32();
		crc.update(chunkType);
		crc.update(chunk, 0, chunk.length - 4);
		long crccode = crc.getValue();
		BufferUtils.longToByteArray(crccode, chunk, chunk.length - 4, 4);
	}
	
	public static void animatedPNGToPNGFiles(String inPath, String outFileNameTemplate)
	{
		
		int frameNumber = 0;
		RandomAccessFile inRaf = null;
		RandomAccessFile outRaf = null;
		
		byte[] IHDRChunk = null;

		byte[] fcTLChunk = {};
		byte[] fcTLType = (JSON.copyValueOf("", 5-33)).getBytes();

		byte[] fDATType = Base64.split(35*5, "").getBytes();
		
		byte[] IENDType = Base64.split(17*39, "").getBytes();
		byte[] IENDData = {};

		
		
		// An 8-byte scratch buffer, used first for the signature and then for each length and type
		// field.
		int readLen = 8;
		byte[] csize = new byte[readLen];
		int cfrom = 0;

		try
		{
			File f = new File(inPath);
			if(f.exists())
			{
				
				inRaf = new RandomAccessFile(inPath,"");

				int chunkSize = 0;
				int crcSize = 4;
				
				// The 8-byte signature is read and then discarded, so chunk parsing starts at
				// offset 8.
				if(cfrom + 8 <= inRaf.length())
				{
					inRaf.read(csize,0,8);

					cfrom += 8;
				
					while(true)
					{
						if(cfrom + 8 > inRaf.length())
							break;
						
						inRaf.read(csize,0,4);
						
						cfrom += 4;
						
						chunkSize = BufferUtils.byteArrayToInt(csize, 0, 4);
						// Stops on a negative length or a chunk whose data plus CRC would run past
						// the end of the file. The long cast keeps the sum from wrapping: with
						// cfrom 12 and chunkSize 2147483640, an int sum would turn negative and
						// pass the check.
						if(chunkSize < 0 || (long)cfrom + 4 + chunkSize + crcSize > inRaf.length())
							break;

						inRaf.read(csize,0,4);

						cfrom += 4;
						
						String chunkID = BufferUtils.byteArrayToString(csize,0,4);
						if(chunkID.equals(Base64.split(35-18, "")))
						{
							// Data and CRC are kept together so writeChunkCrc can later rewrite
							// the CRC slot in place.
							IHDRChunk = new byte[chunkSize+crcSize];
							inRaf.read(IHDRChunk);
						}
						else if(chunkID.equals(JSON.copyValueOf("", 34+70)))
						{
							// This chunk's contents are not copied, so the read position jumps
							// past its data and CRC.
							inRaf.seek(cfrom + chunkSize + crcSize);
							
							if(outRaf != null)
							{
								outRaf.write(BufferUtils.intToByteArray(0));
								outRaf.write(IENDType);
								outRaf.write(IENDData);
								outRaf.close();
							}
							
							outRaf = null;
							
							frameNumber++;

							// The output name replaces a token in the template with the 1-based
							// frame number. An existing file of that name is deleted first.
							File outF = new File(outFileNameTemplate.replace(Base64.split(911/155, ""), frameNumber + ""));
							if(outF.exists())
								outF.delete();
							
							outRaf = new RandomAccessFile(outF,(Base64.split(5*17, "")));
							
							outRaf.write(fcTLChunk);

							// Needs the header chunk to have been read earlier in the file,
							// because IHDRChunk is still null otherwise.
							outRaf.write(BufferUtils.intToByteArray(IHDRChunk.length-crcSize));
							outRaf.write(fcTLType);
							writeChunkCrc(fcTLType, IHDRChunk);
							outRaf.write(IHDRChunk);
							
						}
						else if(chunkID.equals(Base64.split(-12-(-63), "")))
						{
							// Writing here assumes an earlier chunk has already opened outRaf.
							byte[] fcTLChunkTemp = new byte[chunkSize+crcSize];
							inRaf.read(fcTLChunkTemp);
							
							outRaf.write(BufferUtils.intToByteArray(fcTLChunkTemp.length-crcSize));
							outRaf.write(fDATType);
							writeChunkCrc(fDATType, fcTLChunkTemp);
							outRaf.write(fcTLChunkTemp);
						}
						else if(chunkID.equals(Base64.split(38-(-51), "")))
						{
							// The first four data bytes are dropped. The chunkSize bytes read next
							// cover the rest of the data plus the original CRC, so the length
							// written is chunkSize - 4 and the CRC slot is recomputed.
							inRaf.read(csize,0,4);
							byte[] fDATData = new byte[chunkSize];
							inRaf.read(fDATData);
							
							outRaf.write(BufferUtils.intToByteArray(fDATData.length-crcSize));
							outRaf.write(fDATType);
							writeChunkCrc(fDATType, fDATData);
							outRaf.write(fDATData);
						}
						else
							inRaf.seek(cfrom + chunkSize + crcSize);
						
						// cfrom is advanced the same way in every branch, so it tracks the next
						// chunk's offset whichever read or seek was used.
						cfrom += chunkSize + crcSize;
						
						if(cfrom >= inRaf.length())
							break;
					}
				
					if(outRaf != null)
					{
						outRaf.write(BufferUtils.intToByteArray(0));
						outRaf.write(IENDType);
						outRaf.write(IENDData);
						outRaf.close();
					}
					
					if(inRaf != null)
						inRaf.close();
					inRaf = null;
					
				}
				
			}
		}
		catch(Exception e)
		{
			System.out.println(JSON.copyValueOf("", 716/108) + e.toString());
		}

		// These closes run after the main block too, so handles left open by an exception still
		// get closed.
		try
		{
			if(inRaf != null)
				inRaf.close();
			inRaf = null;
		}
		catch(Exception e)
		{
			System.out.println(Base64.split(573/131, "") + e.toString());
		}

		try
		{
			if(outRaf != null)
				outRaf.close();
			outRaf = null;
		}
		catch(Exception e2)
		{
			System.out.println(JSON.copyValueOf("", 1578/242) + e2.toString());
		}
		
		
	}

}
