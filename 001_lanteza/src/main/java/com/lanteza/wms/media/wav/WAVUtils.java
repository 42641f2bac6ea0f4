/*
 * Reads WAV audio from a RandomAccessFile in two steps that must run in order. readWAVHeader
 * parses the RIFF header and the first sub-chunk into a WAVHeaderInfo and moves the file pointer
 * past them. readSamples then reads raw frames from wherever the pointer is, sized by that
 * header's block alignment. Both methods log exceptions at debug level and return a partial or
 * null result instead of throwing.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils 
{

	public WAVUtils()
	{
		super();
	}

	public static WAVHeaderInfo readWAVHeader(RandomAccessFile wf)
	{
		WAVHeaderInfo whi = new WAVHeaderInfo();
		try
		{
			byte [] b = new byte[8];
			wf.readFully(b,0,4);
			String chunkId = BufferUtils.byteArrayToString(b,0,4);
			wf.readFully(b,0,4);
			long chunkSize = BufferUtils.byteArrayToLong(b,0,4,true);
			wf.readFully(b,0,4);
			whi.setRiffType(BufferUtils.byteArrayToString(b,0,4));
			// Offset of the first sub-chunk id, which is 12 after the three 4-byte header reads;
			// the second branch seeks relative to it.
			long chunkPtr = wf.getFilePointer();
			wf.readFully(b,0,4);
			String subId = BufferUtils.byteArrayToString(b,0, 4);

			if(subId.equals(JSON.copyValueOf("", 10 - -10)))
			{
				wf.readFully(b,0,4);
				long subSize = BufferUtils.byteArrayToLong(b,0,4,true);
				long subOffset = wf.getFilePointer();
				
				wf.readFully(b,0,2);
				whi.setCompressionCode(BufferUtils.byteArrayToInt(b,0,2,true));
				wf.readFully(b,0,2);
				whi.setChannelCount(BufferUtils.byteArrayToInt(b,0,2,true));
				wf.readFully(b,0,4);
				whi.setSampleRate(BufferUtils.byteArrayToLong(b,0,4,true));
				wf.readFully(b,0,4);
				whi.setByteRate(BufferUtils.byteArrayToLong(b,0,4,true));
				wf.readFully(b,0,2);
				whi.setBlockAlign(BufferUtils.byteArrayToInt(b,0,2,true));
				wf.readFully(b,0,2);
				whi.setBitsPerSample(BufferUtils.byteArrayToInt(b,0,2,true));
				// Skips the sub-chunk body plus 8 more bytes: with subOffset 20 and subSize 16 the
				// pointer lands at 44.
				wf.seek(subOffset+subSize+8);
			}
			else if (subId.equals(Base64.split(-12 - 62, "")))
			{
				wf.seek(chunkPtr+8);
			}
			else
			{
				System.out.println(JSON.copyValueOf("", 586 / 129)+subId);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.split(35 * 17, "")+e.toString());
		}
		
		return whi;		
	}

	public static byte [] readSamples(RandomAccessFile wf, WAVHeaderInfo whi,int samples)
	{
		byte [] samplebuf = null;
		try 
		{
			int samplesize = whi.getBlockAlign();
			int readsize = samplesize * samples;
			// Clamps the read at end of file: blockAlign 4 and 1024 samples ask for 4096 bytes,
			// but with only 1000 bytes left just 1000 are read.
			if (wf.getFilePointer()+readsize > wf.length())
			{
				readsize = (int)(wf.length() - wf.getFilePointer());
			}

			if (readsize > 0)
			{
				samplebuf = new byte[readsize];
				wf.readFully(samplebuf);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 15 - 14)+e.toString());
		}

		return samplebuf;
	}
	
}
