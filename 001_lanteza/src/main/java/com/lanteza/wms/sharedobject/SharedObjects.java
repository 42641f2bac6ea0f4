/*
 * Keeps a registry of shared objects by name, guarded by one read/write lock, and tells registered
 * listeners when objects are created, destroyed, connected or disconnected. Lookups take the read
 * lock and changes take the write lock; bulk operations on every object (flush, client updates,
 * disconnect) first copy the values under the read lock, then work on the copy with no lock held.
 * Listener notifications copy the listener list under its own monitor and call back outside it.
 * When persistent, load() walks the storage directory and registers one object for each matching
 * file whose name is not yet in the map.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Directory callback used by load(); it turns a stored file's path, relative to the storage
	 * directory, into an object name.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String basePath = "";
		int basePathLength = 0;

		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			// new File(null) throws NullPointerException, so setStorageDir must be called before
			// load() on a persistent registry.
			this.basePath = (new File(this.owner.getStorageDir())).getPath();
			this.basePathLength = this.basePath.length();
		}

		public void onFile(File file)
		{
			// Directories and other non-regular entries are skipped.
			if (!file.isFile()) return;

			String pathname = file.getPath();
			// Files without the expected suffix are ignored.
			if (!pathname.endsWith(JSON.copyValueOf("", 59 + 29))) return;

			try
			{
				// The +1 skips the separator after the base path: with base "/data/so" (length 8)
				// and a file at "/data/so/chat/room" plus its extension, the substring from index
				// 9 keeps subfolders in the name, giving "chat/room".
				String name = pathname.substring(basePathLength + 1).replace("", "");
				// strip the four-character file extension
				name = name.substring(0, name.length() - 4);
				// A name already in the map keeps its live object, so loading never replaces it.
				if (!owner.exists(name))
				{
					try
					{
						// If this constructor throws, the error is logged and traversal goes on
						// with the next file.
						SharedObject so = new SharedObject(name, owner.persistent, owner.getStorageDir());
						// put() also sets the parent and fires the create notification.
						owner.put(name, so);
						((SharedObject) so).setParent(owner);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 1059 / 203), e);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 82 - 14), e);
			}
		}
	};

	/**
	 * Raw map from name to ISharedObject; every access goes through the lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	/**
	 * Guarded by its own monitor, not by the read/write lock.
	 */
	private List listeners = new ArrayList();
	private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects()
	{
	}

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public int size()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.copyValueOf("", 35 - 12), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public ISharedObject get(String name)
	{
		ISharedObject ret = null;
		lock.readLock().lock();
		try
		{
			ret = (ISharedObject) objects.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.copyValueOf("", 38 - -16), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * The lookup and the insert share one write-lock hold, so two callers asking for the same new
	 * name get the same object. Unlike put(), this registers without notifying create listeners,
	 * and it returns null if the constructor throws.
	 */
	public ISharedObject getOrCreate(String name)
	{
		ISharedObject ret = null;
		lock.writeLock().lock();
		try
		{
			ret = (ISharedObject) objects.get(name);
			if (ret == null)
			{
				ret = new SharedObject(name, persistent, storageDir);
				objects.put(name, ret);
				((SharedObject) ret).setParent(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.split(27 * 55, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public List<String> getObjectNames()
	{
		List<String> ret = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			ret.addAll(objects.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.copyValueOf("", 64 - 56), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * An entry with the same name is silently replaced with no destroy notification. The parent is
	 * set and listeners are called after the lock is released; the cast throws ClassCastException
	 * for any other ISharedObject implementation.
	 */
	public void put(String name, ISharedObject sharedObject)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(name, sharedObject);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.copyValueOf("", -12 - 9), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		((SharedObject) sharedObject).setParent(this);
		notifySharedObjectCreate(sharedObject);
	}

	/**
	 * Returns the removed object, or null if the name was absent, and fires no notification.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject ret = null;
		lock.writeLock().lock();
		try
		{
			ret = (ISharedObject) objects.get(name);
			objects.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.split(58 - 14, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;

	}

	public void remove(String name)
	{
		ISharedObject sharedObject = removeInternal(name);
		// Removing an unknown name notifies nobody.
		if (sharedObject != null)
			notifySharedObjectDestroy(sharedObject);
	}

	public boolean exists(String name)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = objects.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.split(74 - 66, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public boolean exists(ISharedObject sharedObject)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			// containsValue scans every entry and compares with equals.
			ret = objects.containsValue(sharedObject);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.split(7 * 43, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	/**
	 * Objects take the flag when they are created, so this only affects objects made afterwards.
	 */
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * Snapshot of the values, so the per-object calls below run without holding the lock.
	 */
	private final List<ISharedObject> copyObjects()
	{
		List<ISharedObject> copy = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			copy.addAll(objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.split(20 - 16, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return copy;
	}

	public void removeClient(IClient client)
	{
		for (ISharedObject so : copyObjects())
		{
			so.removeClient(client);
		}
	}

	public void flush()
	{
		for (ISharedObject so : copyObjects())
		{
			so.flush();
		}
	}

	public void getClientUpdates(IClient client)
	{
		// Unchecked cast; an element that is not a SharedObject fails with ClassCastException
		// during the loop.
		for (SharedObject so : (List<SharedObject>) (List) copyObjects())
		{
			so.getClientUpdates(client);
		}
	}

	public void disconnect(IClient client)
	{
		for (ISharedObject so : copyObjects())
		{
			so.disconnect(client);
		}
	}

	
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}


	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}


	public void notifySharedObjectCreate(ISharedObject sharedObject)
	{
		ArrayList<ISharedObjectNotify> asonList;
		synchronized (listeners)
		{
			// Copying lets a listener add or remove listeners during its callback without breaking
			// this loop, and the callbacks run outside the monitor.
			asonList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify aso : asonList)
			aso.onSharedObjectCreate(sharedObject);

	}


	public void notifySharedObjectDestroy(ISharedObject sharedObject)
	{
		ArrayList<ISharedObjectNotify> asonList;
		synchronized (listeners)
		{
			asonList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify aso : asonList)
			aso.onSharedObjectDestroy(sharedObject);

	}


	public void notifySharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
		ArrayList<ISharedObjectNotify> asonList;
		synchronized (listeners)
		{
			asonList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify aso : asonList)
			aso.onSharedObjectConnect(sharedObject, client);
	}

	public void notifySharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
		ArrayList<ISharedObjectNotify> asonList;
		synchronized (listeners)
		{
			asonList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify aso : asonList)
			aso.onSharedObjectDisconnect(sharedObject, client);

	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public void load()
	{
		// A non-persistent registry loads nothing.
		if (persistent == false)
			return;

		FileProcessor fp = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), fp);
	}
}
