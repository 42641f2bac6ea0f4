/*
 * Rebuilds manifest entries from their binary records by reading a version byte and a type, then
 * dispatching to the matching layout. Type 999 gives a codec entry, 8, 9 and 18 give chunk
 * entries, 0 gives an onMetadata entry and 998 a time-map entry; any other type gives null. Fields
 * are read with relative ByteBuffer gets in the exact order the entry classes write them, so the
 * buffer ends up positioned after the record. Any read failure, such as a short buffer, is logged
 * and turned into a null result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory>	loggerClass	= DvrManifestEntryFactory.class;
	
	public static DvrManifestEntry deserialize(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		return deserialize(buffer);
	}
	
	public static DvrManifestEntry deserialize(ByteBuffer buffer)
	{
		DvrManifestEntry entryRet = null;
		
		try
		{
			long packetTime = 0;
			long utcTime = 0;
			
			// The version byte decides whether the record carries packet and UTC times; version 1
			// records lack them and those times stay 0.
			byte headerMajor = buffer.get();
			
			int type = buffer.getInt(); //type
			
			switch (type)
			{
			// Mirrors DvrManifestCodecEntry.serialize: stream id, start, optional times, then
			// video and audio each behind a length, with 0 meaning absent.
			case 999: // codec entry
				{
					int streamId = buffer.getInt();
					long dvrStart = buffer.getLong();
					
					if (headerMajor > 1)
					{
						packetTime = buffer.getLong();
						utcTime = buffer.getLong();
					}
	
					MediaCodecInfoVideo videoCodec = null;
					int videoCodecSize = buffer.getInt();
					if (videoCodecSize > 0)
					{
						byte[] videCodecData = new byte[videoCodecSize];
						buffer.get(videCodecData, 0, videoCodecSize);
	
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(videCodecData, 0, videoCodecSize);
					}
	
					MediaCodecInfoAudio audioCodec = null;
					int audioCodecSize = buffer.getInt();
					if (audioCodecSize > 0)
					{
						byte[] audCodecData = new byte[audioCodecSize];
						buffer.get(audCodecData, 0, audioCodecSize);
	
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(audCodecData, 0, audioCodecSize);
					}
	
					entryRet = new DvrManifestCodecEntry(streamId, dvrStart, packetTime, utcTime, audioCodec, videoCodec);
				}
				break;
			// All three types share one layout; the type value is passed on so the rebuilt entry
			// keeps it.
			case 8: // chunk entries
			case 9:
			case 18:
				{
					int streamId = buffer.getInt();
					long dvrStart = buffer.getLong();
					long dvrStop = buffer.getLong();
					
					if (headerMajor > 1)
					{
						packetTime = buffer.getLong();
						utcTime = buffer.getLong();
					}
	
					String chunkContainer = null;
					int containerSize = buffer.getInt();
					if (containerSize > 0)
					{
						byte[] containerData = new byte[containerSize];
						buffer.get(containerData, 0, containerSize);
						chunkContainer = new String(containerData);
					}
	
					String chunkArtifactStr = null;
					int artifactSize = buffer.getInt();
					if (artifactSize > 0)
					{
						byte[] artifactData = new byte[artifactSize];
						buffer.get(artifactData, 0, artifactSize);
						chunkArtifactStr = new String(artifactData);
					}
	
					// The size field is always consumed to keep the buffer aligned, but an
					// artifact is built only when both container and name were non-empty.
					int chunkSize = buffer.getInt();
					DvrChunkArtifact chunkArtifact = null;
					if (chunkContainer != null && chunkArtifactStr != null)
					{
						chunkArtifact = new DvrChunkArtifact(chunkContainer, chunkArtifactStr, chunkSize);
					}
					
					DvrEncryptionInfoHolder encryptions = null;
					
					// A length of 0 means no encryption data, leaving the entry's holder null
					// rather than empty.
					int encryptionBufferLen = buffer.getInt();
					if (encryptionBufferLen >0)
					{
						byte[] encryptionData = new byte[encryptionBufferLen];
						buffer.get(encryptionData, 0, encryptionBufferLen);
						
						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserialize(encryptionData);
					}
					
					entryRet = new DvrManifestChunkEntry(type, streamId, dvrStart, dvrStop, packetTime, utcTime, chunkArtifact, encryptions);
				}
				break;
			// No braces here, so the locals declared in this case are in scope for the whole
			// switch; the time-map case below assigns to this dvrStart instead of declaring its
			// own.
			case 0: // onMetadata entry
				int understreamId = buffer.getInt();
				long dvrStart = buffer.getLong();
				
				if (headerMajor >1)
				{
					packetTime = buffer.getLong();
					utcTime = buffer.getLong();
				}
				
				String chunkContainer = null;
				int containerSize = buffer.getInt();
				if (containerSize > 0)
				{
					byte[] containerData = new byte[containerSize];
					buffer.get(containerData, 0, containerSize);
					chunkContainer = new String(containerData);
				}

				String chunkArtifactStr = null;
				int artifactSize = buffer.getInt();
				if (artifactSize > 0)
				{
					byte[] artifactData = new byte[artifactSize];
					buffer.get(artifactData, 0, artifactSize);
					chunkArtifactStr = new String(artifactData);
				}

				int chunkSize = buffer.getInt();
				DvrChunkArtifact chunkArtifact = null;
				if (chunkContainer != null && chunkArtifactStr != null)
				{
					chunkArtifact = new DvrChunkArtifact(chunkContainer, chunkArtifactStr, chunkSize);
				}
				
				int metaDataLen = buffer.getInt();
				
				
				// An onMetadata record with no metadata bytes yields no entry, so the method
				// returns null for it.
				if (metaDataLen  > 0)
				{
					byte[] metadata = new byte[metaDataLen];
					buffer.get(metadata, 0, metaDataLen);
					entryRet = new DvrManifestOnMetadataEntry(understreamId, dvrStart, packetTime, utcTime, chunkArtifact, metadata);
				}
					
				break;
			// Version 2 time-map records add a chunk index before the packet and UTC times;
			// version 1 records leave it at 0.
			case 998: // time map entry
				{
					int tmIndex = buffer.getInt();
					dvrStart = buffer.getLong();
					int chunkIndex = 0;
	
					if (headerMajor > 1)
					{
						chunkIndex = buffer.getInt();
						packetTime = buffer.getLong();
						utcTime = buffer.getLong();
					}
					
					int tmStorageLen = buffer.getInt();
					TimeMapRecord timeMapStorage = null;
					if (tmStorageLen > 0)
					{
						byte[] tmStorageBuffer = new byte[tmStorageLen];
						buffer.get(tmStorageBuffer, 0, tmStorageLen);
	
						timeMapStorage = new TimeMapRecord();
						timeMapStorage.deserialize(tmStorageBuffer, 0, tmStorageLen);
					}
	
					entryRet = new DvrManifestTimeMapEntry(tmIndex, chunkIndex, dvrStart, packetTime, utcTime, timeMapStorage);
				}
				break;
			default:
				entryRet = null;
				break;
			}
		}
		catch (Exception e)
		{
			// Any exception, including running past the end of the buffer, is logged and reported
			// as a null entry.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split((45*41), ""), e);
			return null;
		}
	
		return entryRet;
	}
	
}
