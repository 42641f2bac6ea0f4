/*
 * Declares a container that holds shared objects by name and is guarded by the read-write lock
 * that getLock returns. Its per-client calls (removeClient, getClientUpdates and disconnect) and
 * its flush, load and storage-directory calls mirror the ones with the same names on
 * ISharedObject.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public interface ISharedObjects
{
	public WMSReadWriteLock getLock();
	public int size();
	public ISharedObject get(String name);
	public void put(String name, ISharedObject sharedObject);
	/**
	 * Returns the ISharedObject it took out, where remove returns nothing.
	 */
	public ISharedObject removeInternal(String name);
	public void remove(String name);
	public boolean exists(String name);
	public boolean exists(ISharedObject sharedObject);
	public boolean isPersistent();
	public void removeClient(IClient client);
	public void flush();
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	/**
	 * Counterparts of the destroy, connect and disconnect callbacks of ISharedObjectNotify; no
	 * counterpart is declared for create.
	 */
	public void notifySharedObjectDestroy(ISharedObject sharedObject);
	public void notifySharedObjectConnect(ISharedObject sharedObject, IClient client);
	public void notifySharedObjectDisconnect(ISharedObject sharedObject, IClient client);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
