/*
 * Wraps the base encryption-info lookup with logging and returns the base result unchanged. A
 * context string is built from the chunk group id, stream name, chunk sequence number and manifest
 * entry. The base delegate is then asked for the info, and one info line is logged according to
 * the result's concrete type. Null, Cupertino, PlayReady and CENC results each have their own
 * message, and any other type is logged with its encryption type. An exception thrown inside that
 * logging is caught and logged as a warning, so the result is still returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
	private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;


	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int chunkGroupId, int chunkSequenceNumber, DvrManifestEntry entry, 
		IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore)
	{
		// The context string is built before the lookup and outside the try, so every message
		// below shares it, but streamStore must be non-null here.
		String contextStr = String.format(Base64.split(3363,""), chunkGroupId, streamStore.getStreamName(), chunkSequenceNumber, entry);
		IDvrEncryptionInfo encInfo = super.getEncryptionInfo(chunkGroupId, chunkSequenceNumber, entry, appContext, streamStore);
		try
		{
			// Content is NOT encrypted.
			if (encInfo == null)
			{
				// A null result means unencrypted content; it is logged and returned as null.
				WMSLoggerFactory.getLogger(loggerClass).info(contextStr + JSON.copyValueOf("",2091));
			}
			// Content is encrypted by Cupertino Encryption.
			else if (encInfo instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo cupertinoEncInfo = (CupertinoEncInfo) encInfo;
				// Cupertino and CENC messages also include isValid(), so an invalid key shows up
				// in the log.
				WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(JSON.copyValueOf("",139),
					contextStr, cupertinoEncInfo.isValid(), cupertinoEncInfo));
			}
			// Content is encrypted by PlayReady Encryption.
			else if (encInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo playReadyInfo = (PlayReadyKeyInfo) encInfo;
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("",47),
					contextStr, playReadyInfo));
			}
            // Content is encrypted by CENC Encryption.
            else if (encInfo instanceof CencInfo)
            {
                CencInfo psshInfo = (CencInfo) encInfo;
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("",1595),
                    contextStr, psshInfo.isValid(), psshInfo));
            }
			else
			{
				// This is the fallback for any other IDvrEncryptionInfo implementation, and it is
				// the only branch that calls getEncryptionType.
				WMSLoggerFactory.getLogger(loggerClass).info
					(String.format(Base64.split(247,""), contextStr, encInfo.getEncryptionType(), encInfo));
			}
		}
		catch (Exception e)
		{
			// The warning logs the context and the info object with the exception, and execution
			// falls through to return encInfo as usual.
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.split(772/138,""), contextStr, encInfo), e);
		}
		return encInfo;
	}
}
