/*
 * Callbacks on a store's life: creation, init, destruction, loading by a manager, and deletion of
 * its storage, which names the file system and carries the isOnlySlice flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore store);
	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem dfs, boolean isOnlySlice);
	public void dvrStreamStoreDestroy(IDvrStreamStore store);
	public void dvrStreamStoreCreate(IDvrStreamStore store);
	public void dvrStreamStoreInit(IDvrStreamStore store);
}
