/*
 * Holds a stream's encryption method code and its PlayReady decryption keys, stored by the hex
 * form of each key id.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MediaReaderEncInfo
{
	/**
	 * Values for encMethod; the field starts at METHOD_NONE.
	 */
	public static final int METHOD_NONE = 0;
	public static final int METHOD_SAMPLE_PLAYREADY = 1;

	private int encMethod = 0;
	private Map<String, PlayReadyKeyInfo> playReadyKeys = new HashMap();
	
	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo keyInfo)
	{
		// Keys without an id all share one fixed name, so a second id-less key replaces the first.
		String keyName = com.lanteza.util.JSON.copyValueOf("", 23*5);
		byte[] keyId = keyInfo.getKeyId();
		if (keyId != null)
			keyName = com.lanteza.util.BufferUtils.encodeHexString(keyId);
		playReadyKeys.put(keyName, keyInfo);
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return getPlayReadyDecryptorKey(null);
	}
	
	public PlayReadyKeyInfo getPlayReadyDecryptorKey(String keyName)
	{
		PlayReadyKeyInfo keyInfo = null;
		
		// With no name it returns whichever key the HashMap iterates first, or null when no key
		// was added.
		if (keyName == null)
		{
			if (playReadyKeys.size() > 0)
			{
				Collection<PlayReadyKeyInfo> values = playReadyKeys.values();
				keyInfo = values.iterator().next();
			}
		}
		else
		{
			keyInfo = playReadyKeys.get(keyName);
		}
		
		return keyInfo;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}
}
