/*
 * Rebuilds encryption info objects from the byte form stored with DVR chunks. Input starts with a
 * version byte and a type byte, followed by a two-byte flags field only when the version is 2 or
 * more. Type 2 yields a PlayReadyKeyInfo and type 1 a CupertinoEncInfo. Each variable field is a
 * two-byte signed length followed by that many bytes, and a length of zero or less leaves the
 * field null. An unknown type, or any exception while reading, produces null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class;
	
	public static IDvrEncryptionInfo deserialize(byte[] buffer)
	{
		// Wraps the whole array, so reading starts at index 0.
		return deserialize(ByteBuffer.wrap(buffer));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			byte type = 0;
			byte version = byteBuffer.get();
			type = byteBuffer.get();
			short flags = 0;
			if (version >= 2)
				flags = byteBuffer.getShort();
			
			int algoId;
			int ivlen;
			byte[] keyIdBytes;
			byte[] seedBytes;
			byte[] contentKeyBytes;
			byte[] checksumBytes;
			String licenseURL;
			PlayReadyKeyInfo playReadyKeyInfo;
			
			switch(type)
			{
				
			case 2:	// PlayReady
				// PlayReady order is algorithm id and IV length as four-byte ints, then key id,
				// seed, content key, checksum and license URL, each length-prefixed.
				algoId = byteBuffer.getInt();
				ivlen = byteBuffer.getInt();
				keyIdBytes = null;
				short keyIdLen = byteBuffer.getShort();
				if (keyIdLen > 0)
				{
					keyIdBytes = new byte[keyIdLen];
					byteBuffer.get(keyIdBytes,0,keyIdLen);
				}
				seedBytes = null;
				short seedLen = byteBuffer.getShort();
				if (seedLen > 0)
				{
					seedBytes = new byte[seedLen];
					byteBuffer.get(seedBytes,0,seedLen);
				}
				contentKeyBytes = null;
				short contentKeyLen = byteBuffer.getShort();
				if (contentKeyLen > 0)
				{
					contentKeyBytes = new byte[contentKeyLen];
					byteBuffer.get(contentKeyBytes,0,contentKeyLen);
				}
				checksumBytes = null;
				short checksumLen = byteBuffer.getShort();
				if (checksumLen > 0)
				{
					checksumBytes = new byte[checksumLen];
					byteBuffer.get(checksumBytes,0,checksumLen);
				}
				licenseURL = null;
				short licenseURLLen = byteBuffer.getShort();
				if (licenseURLLen > 0)
				{
					byte[] licenseBuffer = new byte[licenseURLLen];
					byteBuffer.get(licenseBuffer,0,licenseURLLen);
					// new String(byte[]) decodes with the platform default charset, so the result
					// depends on the JVM's setting.
					licenseURL = new String(licenseBuffer);
				}
					
				playReadyKeyInfo = new PlayReadyKeyInfo();
				playReadyKeyInfo.setAlgorithmId(algoId);
				playReadyKeyInfo.setIvLen(ivlen);
				playReadyKeyInfo.setKeyId(keyIdBytes);
				playReadyKeyInfo.setSeed(seedBytes);
				playReadyKeyInfo.setContentKey(contentKeyBytes);
				playReadyKeyInfo.setChecksum(checksumBytes);
				playReadyKeyInfo.setLicenseURL(licenseURL);
				return playReadyKeyInfo;
				
			case 1:	// Cupertino

				String method = null;
				short methodLen = byteBuffer.getShort();
				if (methodLen > 0)
				{
					byte[] methodBytes = new byte[methodLen];
					byteBuffer.get(methodBytes,0,methodLen);
					method = new String(methodBytes);
				}
				String uri = null;
				short uriLen = byteBuffer.getShort();
				if (uriLen > 0)
				{
					byte[] uriBytes = new byte[uriLen];
					byteBuffer.get(uriBytes,0,uriLen);
					uri = new String(uriBytes);
				}
				byte[] ivBytes = null;
				short ivLen = byteBuffer.getShort();
				if (ivLen > 0)
				{
					ivBytes = new byte[ivLen];
					byteBuffer.get(ivBytes,0,ivLen);
				}
				// Versions below 2 end after the IV and use the three-argument constructor; no
				// further bytes are read.
				if (version < 2)
					return new CupertinoEncInfo(method, ivBytes, uri);
				
				CupertinoEncInfo cupertinoEncInfo;
				// Only bit 0 of flags matters here; for example, flags 0x0003 sets forceMPEGTSMode
				// to true.
				boolean forceMPEGTSMode = (flags & 1) == 1;
				short streamType = byteBuffer.getShort();

				String format = null;
				short formatLen = byteBuffer.getShort();
				if (formatLen > 0)
				{
					byte[] formatBytes = new byte[formatLen];
					byteBuffer.get(formatBytes,0,formatLen);
					format = new String(formatBytes);
				}
				String formatVersions = null;
				short formatVersionsLen = byteBuffer.getShort();
				if (formatVersionsLen > 0)
				{
					byte[] formatVersionsBytes = new byte[formatVersionsLen];
					byteBuffer.get(formatVersionsBytes,0,formatVersionsLen);
					formatVersions = new String(formatVersionsBytes);
				}
				byte[] encIVBytes = null;
				short encIVLen = byteBuffer.getShort();
				if (encIVLen > 0)
				{
					encIVBytes = new byte[encIVLen];
					byteBuffer.get(encIVBytes,0,encIVLen);
				}
				byte[] playReadyKeyInfoBytes = null;
				playReadyKeyInfo = null;
				// Nested PlayReady info is stored in this same format and parsed recursively. It
				// is kept only when it comes back as a PlayReadyKeyInfo and is otherwise dropped
				// without error.
				short playReadyKeyInfoLen = byteBuffer.getShort();
				if (playReadyKeyInfoLen > 0)
				{
					playReadyKeyInfoBytes = new byte[playReadyKeyInfoLen];
					byteBuffer.get(playReadyKeyInfoBytes,0,playReadyKeyInfoLen);
					IDvrEncryptionInfo keyInfo = deserialize(playReadyKeyInfoBytes);
					if (keyInfo != null && keyInfo instanceof PlayReadyKeyInfo)
						playReadyKeyInfo = (PlayReadyKeyInfo)keyInfo;
				}
				cupertinoEncInfo = new CupertinoEncInfo(streamType, method, ivBytes, uri, format, formatVersions, forceMPEGTSMode);
				if (playReadyKeyInfo != null)
					cupertinoEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
				if (encIVBytes != null)
					cupertinoEncInfo.setEncIVBytes(encIVBytes);
				return cupertinoEncInfo;
			}
		}
		catch (Exception ex)
		{
			// Truncated input, for example, raises a buffer underflow that is logged here and then
			// falls through to return null.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 704/209), ex);
		}
		
		return null;
	}
}
