package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> loggerClass = DvrChunkReaderUtils.class;
	
	/**
	 * Reads the reader class name from the stream store properties and builds a reader bound to
	 * the chunk file through the store's file system. It returns the whole file contents. A
	 * missing reader, a missing file or any other exception is logged and gives null. No media
	 * stream is passed, so no I/O trackers are attached.
	 */
	private static byte[] readChunkBytes(IDvrStreamStore streamStore, IApplicationInstance vhost, String chunkFilename)
	{
		byte[] chunkBytes = null;
		try
		{
			String vhostContext = vhost.getContextStr();
			String propertyName = JSON.copyValueOf("", 42+8);
			String chunkReaderClassName = streamStore.getProperties().getPropertyStr(JSON.copyValueOf("", 33 * 23), propertyName);
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(vhost, null, chunkReaderClassName, streamStore.getFileSystem(), chunkFilename);
			if (chunkReader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.split(1617 / 246, ""), Base64.split(78 + 95, ""), vhostContext, chunkReaderClassName));
				return null;
			}

			chunkBytes = DvrChunkReaderUtils.readChunkFile(chunkReader);
			
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 338 / 82), Base64.split(4 - -48, ""), chunkFilename), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.split(46 + 67, ""), Base64.split(25 - 29, ""), chunkFilename), e);
		}
		
		return chunkBytes;
	}

	/**
	 * The whole length must come back from one read call. A short read, for example 4000 of 4096
	 * bytes, is logged and yields null rather than a partial array. The array is sized from the
	 * length reported after open, cast to int.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException
	{
		byte[] chunkBytes = null;
		
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.split(495 / 161, ""), JSON.copyValueOf("", 63 * 33)));
			return null;
		}
		
		String mediaName = chunkReader.getMediaName();
		
		try
		{
			chunkReader.open();
	
	        chunkBytes = new byte[(int)chunkReader.length()];
	        int bytesRead = chunkReader.read(chunkBytes, 0, chunkBytes.length);
	        if (bytesRead != chunkBytes.length)
	        {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.split(26-52+39, ""), Base64.split(59 * 53, ""), mediaName, bytesRead, chunkBytes.length));
	        	return null;
	        }
	        
	        // Close errors are ignored because the bytes are already complete at this point.
	        try
	        {
	        	chunkReader.close();
	        }
			catch (Exception e) {}
	        chunkReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 31 - 5), Base64.split(270 / 47, ""), mediaName), e);
		}
		
		return chunkBytes;
	}
	
	/**
	 * Builds a chunk from a file name through the store's configured reader. Null bytes are logged
	 * and returned as null. An exception while parsing is logged, and the chunk is still returned
	 * with whatever fields were set before it, such as only the raw bytes.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkFilename)
	{
		DvrChunk dvrChunk = new DvrChunk();

		try
		{
			byte[] bytes = readChunkBytes(streamStore, appInstance, chunkFilename);
			if (bytes != null)
			{
				dvrChunk.setBytes(bytes);
				
				AtomBytesToTree mp4BytesToTree = new AtomBytesToTree();
				IAtom rootAtom = mp4BytesToTree.bytesToAtoms(bytes);
				// Without a movie atom the chunk carries only its raw bytes, and header and codec
				// fields are never set.
				IAtom movieAtom = rootAtom.getAtom(JSON.copyValueOf("", 44 - 2));
				if (movieAtom != null)
				{
					// Both UUID atoms are matched by atom type and by GUID bytes defined in
					// DvrChunkCreator, so reading depends on the creator's constants.
					IAtom dvrHeaderAtom  = movieAtom.getAtom(JSON.copyValueOf("", 34+34), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (dvrHeaderAtom != null)
					{
						UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderAtom);
						setChunkFieldsByHeaderData(dvrChunk, dvrHeaderData);
					}
					IAtom codecInfoAtom = movieAtom.getAtom(Base64.split(24 + 81, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (codecInfoAtom != null)
					{
						UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
						// Type 9 is cast to video codec info and type 8 to audio. Any other type
						// leaves both unset.
						if (codecInfo.type == 9)
							dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfo.codecInfo);
						else if (codecInfo.type == 8)
							dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfo.codecInfo);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 25+7), Base64.split(63 * 49, ""), chunkFilename));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.split(13 * 43, ""), Base64.split(464 / 86, ""), chunkFilename), e);
		}
		
		return dvrChunk;
	}

	/**
	 * Copies the parsed header's timing, bitrate and encryption values onto the chunk. realStart
	 * becomes the UTC start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk dvrChunk, UUIDDvrHeaderData dvrHeaderData)
    {
		dvrChunk.setDvrStart(dvrHeaderData.dvrStart);
		dvrChunk.setUtcStart(dvrHeaderData.realStart);
		dvrChunk.setPacketStart(dvrHeaderData.packetStart);
		dvrChunk.setPacketStart90(dvrHeaderData.packetStart90);
		dvrChunk.setDuration(dvrHeaderData.duration);
		dvrChunk.setBitrate(dvrHeaderData.bitrate);
		dvrChunk.setEncrypts(dvrHeaderData.encrypts);
    }
	
	/**
	 * Parses the same way as the file-name overload, but with a caller-supplied reader that
	 * readChunkFile closes after a full read. A null reader or null bytes return null. Any
	 * exception, including FileNotFoundException, is logged and the partly filled chunk is
	 * returned.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 25 - 46), Base64.split(-5 - 34, "")));
			return null;
		}
		
		String mediaName = chunkReader.getMediaName();

		DvrChunk dvrChunk = new DvrChunk();

		try
		{
			byte[] bytes = readChunkFile(chunkReader);
			if (bytes != null)
			{
				dvrChunk.setBytes(bytes);
							
				AtomBytesToTree mp4BytesToTree = new AtomBytesToTree();
				IAtom rootAtom = mp4BytesToTree.bytesToAtoms(bytes);
				IAtom movieAtom = rootAtom.getAtom(JSON.copyValueOf("", 659 / 167));
				if (movieAtom != null)
				{
					IAtom dvrHeaderAtom  = movieAtom.getAtom(JSON.copyValueOf("", 279/93), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (dvrHeaderAtom != null)
					{
						UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderAtom);
						setChunkFieldsByHeaderData(dvrChunk, dvrHeaderData);
					}
					IAtom codecInfoAtom = movieAtom.getAtom(Base64.split(828 / 143, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (codecInfoAtom != null)
					{
						UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
						if (codecInfo.type == 9)
							dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfo.codecInfo);
						else if (codecInfo.type == 8)
							dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfo.codecInfo);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 23 * 53), JSON.copyValueOf("", 22 - -23), mediaName));
				return null;
			}
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 21 * 9), JSON.copyValueOf("", 43 * 9), mediaName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 1619 / 239), JSON.copyValueOf("", 37 * 15), mediaName), e);
		}
		
		return dvrChunk;
	}

}
