package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Gives the encryption of a recorded chunk: the one of the requested encryption type that was stored with the chunk.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkSequenceNumber, DvrManifestEntry entry,
			IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore)
	{
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry) entry).getEncryptions();
		if (encryptions == null)
			return null;
		return encryptions.getEncryption(encryptionType);
	}
}
