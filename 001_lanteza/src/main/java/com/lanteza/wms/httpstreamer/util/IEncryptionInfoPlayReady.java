/*
 * Encryption info that also carries the PlayReady key information.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public interface IEncryptionInfoPlayReady extends IEncryptionInfo
{
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
}
