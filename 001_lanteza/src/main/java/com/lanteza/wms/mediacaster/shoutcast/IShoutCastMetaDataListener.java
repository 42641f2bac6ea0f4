/*
 * Registry of IShoutCastMetaDataNotify listeners, with a boolean result on removal.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify notify);
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify notify);
}
