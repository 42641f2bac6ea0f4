/*
 * Keeps a named set of string-keyed slots, each holding an AMF value, a last-operation code and
 * version stamps, and turns changes into binary messages queued on clients' response-function
 * lists. Each set or delete raises the object-wide version and stamps it on the slot;
 * getClientUpdates compares those stamps with the version a client last received, emits only newer
 * entries and then records the current version for that client. Deleted slots stay in the map as
 * tombstones until purge drops them, so a client that lags can still be sent the delete. Slot data
 * and scalar fields are guarded by rwLock, while the client map and reference count use
 * clientLock, which becomes the parent's lock once setParent runs. Persistent objects read an XML
 * file when constructed and write it back through flush when the reference count falls to zero.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{

	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;
	
	/**
	 * Slot name to ISharedObjectSlot. Deleted slots stay here with last operation 10 until purge
	 * removes them, so readers that want only live slots must filter on last operation 3.
	 */
	private Map slots = new HashMap();
	/**
	 * Raised once for each slot set or delete, plus once more at the end of each clear. Each
	 * changed slot records the value reached at that moment as its soVersion.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Holds the version reached at the end of each clear(). getClientUpdates reads only the last
	 * entry.
	 */
	private List clearVersions = new ArrayList();
	private String storageDir = null;
	/**
	 * Guards slots, version, name, persistent and storageDir, and is the client lock until a
	 * parent is set.
	 */
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
 
	private ISharedObjects parent = null;
	
	/**
	 * Integer client id to SharedObjectClient. That record also carries the version last sent to
	 * that client.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts added clients plus acquire() calls, minus removals and release() calls. Reaching zero
	 * triggers flush (when persistent) and the destroy path.
	 */
	private int refCount = 0;
	/**
	 * Both constructors point this at rwLock. setParent swaps it for the parent's lock so that
	 * client bookkeeping shares the parent's lock.
	 */
	private WMSReadWriteLock clientLock = null;

	/**
	 * Non-persistent object with no storage directory, so nothing is loaded.
	 */
	public SharedObject(String name)
	{
		initialize(name, false, null);
		clientLock = rwLock;
	}

	/**
	 * When persistent is true, load() runs straight away and fills slots from the file under
	 * storageDir. Load errors are logged and leave the object empty.
	 */
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		initialize(name, persistent, storageDir);
		clientLock = rwLock;
	}
	
	/**
	 * name and storageDir must be assigned before load(), because getFilePath builds the path from
	 * them. load() takes the write lock again while this method already holds it, so this path
	 * depends on the lock allowing nested acquisition by the same thread.
	 */
	private final void initialize(String name, boolean persistent, String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			
			if (this.persistent)
				load();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 58 - -45), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Counts only live slots, so tombstones are excluded. For example, three map entries with one
	 * deleted give 2.
	 */
	public int size()
	{
		int slotCount = 0;
		
        rwLock.readLock().lock();
		try
		{
			Iterator iter = slots.keySet().iterator();
			while (iter.hasNext())
			{
				String key = (String)iter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				// last operation 3 marks a slot holding a value, 10 a deleted slot
				if (slot.getLastOperation() == 3)
				{
					slotCount++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", -43 - -34), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	
		return slotCount;

	}

	/** 
	 * Removes deleted entries from memory.  
	 * 
	 * When calling the purge() function, any stored slots deleted below 
	 * the given version number are removed from the shared object.
	 *  
	 * @param version  Purges any slots deleted below this shared object version
	 *
	 * @return number of slots that were purged
	 */
	public int purge(int version)
	{
		// Works in two passes: keys are first collected and then removed, because removing from
		// the map while iterating its key set would break the iterator. With version 10, a slot
		// deleted at soVersion 7 is removed, a slot deleted at 12 is kept, and live slots are
		// never touched.
		int deleteCount = 0;
		
        rwLock.writeLock().lock();
		try
		{
			List slotsToDelete = new ArrayList();
			Iterator iter = slots.keySet().iterator();
			while (iter.hasNext())
			{
				String key = (String)iter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getSoVersion() < version && slot.getLastOperation() == 10)
					slotsToDelete.add(key);
			}
			
			if (slotsToDelete.size() > 0)
			{
				iter = slotsToDelete.iterator();
				while (iter.hasNext())
				{
					String key = (String)iter.next();
					slots.remove(key);
					deleteCount++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(-27 - 30, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		return deleteCount;
	}

	/**
	 * Deletes every live slot in place, using client id 0 for a server-side change. Listeners are
	 * called while the write lock is held. For example, at version 5 with two live slots, the
	 * slots are stamped 6 and 7 and version 8 is recorded as the clear.
	 */
	public void clear()
	{
        rwLock.writeLock().lock();
		try
		{
			Iterator iter = slots.keySet().iterator();
			while (iter.hasNext())
			{
				String key = (String)iter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
				{
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[])null);
					notifySlotDelete(slot);
				}
			}
			// The extra increment makes the recorded clear version higher than every slot stamped
			// in the loop. getClientUpdates then sends one clear entry and skips those individual
			// deletes.
			version++;
			clearVersions.add(new Integer(version));
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(-6 - -42, ""), e);
        }
        finally 
        {
            rwLock.writeLock().unlock();
        }
	}

	/**
	 * Returns a new list of the live slots only. The list holds the same slot objects that are
	 * stored in the map.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List slotArray = new ArrayList();
		
		rwLock.readLock().lock();
		try
		{
			Iterator iter = slots.keySet().iterator();
			while (iter.hasNext())
			{
				String key = (String)iter.next();
				ISharedObjectSlot value = (ISharedObjectSlot)slots.get(key);
				if (value.getLastOperation() == 3)
				{
					slotArray.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", -36 - -5), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return slotArray;
	}

	public List<String> getSlotNames()
	{
		List slotArray = new ArrayList();
		
        rwLock.readLock().lock();
		try
		{
	
			Iterator iter = slots.keySet().iterator();
			while (iter.hasNext())
			{
				String key = (String)iter.next();
				ISharedObjectSlot value = (ISharedObjectSlot)slots.get(key);
				if (value.getLastOperation() == 3)
				{
					slotArray.add(key);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", -66 - -29), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return slotArray;
	}

	/**
	 * Unlike containsSlot, this returns tombstones as well, so callers checking presence must test
	 * the last operation.
	 */
	public ISharedObjectSlot getSlot(String slotKey)
	{
        ISharedObjectSlot retval = null;
        
        rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotKey);
			retval = slot;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(16 - -29, ""), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return retval;
	}

	/**
	 * Stores or replaces the slot directly. It does not touch the version and does not notify
	 * listeners.
	 */
	public void putSlot(String slotKey, ISharedObjectSlot slot)
	{
        rwLock.writeLock().lock();
		try
		{
			slots.put(slotKey, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 224 / 35), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}		
	}

	/**
	 * Returns a snapshot taken under the client lock, so callers can iterate it while clients are
	 * added or removed.
	 */
	public List<SharedObjectClient> getClients()
    {
	    List retval = new ArrayList();
        // The lock is copied into a local so that the same lock is unlocked even if setParent
        // swaps clientLock in between.
        WMSReadWriteLock lock = clientLock;
    	lock.readLock().lock();
        try
        {
    	    retval.addAll(clients.values());
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(799 / 151, ""), e);
        }
        finally 
        {
            lock.readLock().unlock();
        }
        return retval;
	}

	public boolean isClient(IClient client)
	{
        boolean retval = false;
        WMSReadWriteLock lock = clientLock;
        lock.readLock().lock();
		try
		{
		    // Membership is decided by client id, not by object identity.
		    retval = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(31 * 21, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}		
		return retval;
	}

	/**
	 * A client whose id is already present is ignored and does not raise refCount. Registration on
	 * the client and the parent's connect callback run after the lock is released, so those
	 * callbacks do not run under clientLock.
	 */
	public void addClient(IClient client)
	{
		boolean isAdded = false;
        WMSReadWriteLock lock = clientLock;
        lock.writeLock().lock();
		try
		{
			Integer idx = new Integer(client.getClientId());
			if (!clients.containsKey(idx))
			{
				clients.put(idx, new SharedObjectClient(client));
				refCount++;
				isAdded = true;
			}
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 84 - 13), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }

		if (isAdded)
			((Client)client).registerSharedObject(this);
		
		if (isAdded && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this, client);

	}

	/**
	 * Does nothing for an id that is not present. When the last reference goes, the object flushes
	 * if persistent, is removed from the parent by name, and then receives disconnect and destroy
	 * notifications in that order, after the lock is released.
	 */
	public void removeClient(IClient client)
	{
		boolean notifyDisconnect = false;
		boolean notifyDestroy = false;
        WMSReadWriteLock lock = clientLock;
        lock.writeLock().lock();
        try
        {
            Integer idx = new Integer(client.getClientId());
            if (clients.containsKey(idx))
            {
                clients.remove(new Integer(client.getClientId()));
                refCount--;
                notifyDisconnect = true;

                // Flushing before the destroy notification means the file is written before the
                // parent learns that the object is gone.
                if (refCount == 0 && persistent)
                {
                	flush();
                }
                
                if (refCount == 0)
                {
                	notifyDestroy = true;
					if (parent != null)
						((SharedObjects)parent).removeInternal(getName());
                }
            }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(194 / 63, ""), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }

        if (notifyDisconnect)
			((Client)client).unregisterSharedObject(this);
        
        if (notifyDisconnect && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
		
		if (notifyDestroy && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Raises refCount without adding a client, so the object survives with no clients until a
	 * matching release().
	 */
	public void acquire()
	{
        WMSReadWriteLock lock = clientLock;
        lock.writeLock().lock();
		try
		{
			refCount++;
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(-9 - 56, ""), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
	}

	/**
	 * The count is compared with zero exactly, so the flush and destroy path runs only on the call
	 * that brings it to zero.
	 */
	public void release()
	{
		boolean notifyDestroy = false;
        WMSReadWriteLock lock = clientLock;
        lock.writeLock().lock();
		try
		{
			refCount--;
			if (refCount == 0 && persistent)
			{
				flush();
			}
			
			if (refCount == 0)
			{
				notifyDestroy = true;
				if (parent != null)
					((SharedObjects)parent).removeInternal(getName());
			}
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(831 / 130, ""), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }

		if (notifyDestroy && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	public int getRefCount()
	{
		int count = 0;
        WMSReadWriteLock lock = clientLock;
        lock.readLock().lock();
		try
		{
			count = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", -36 - -27), e);
		}
		finally
		{
			lock.readLock().unlock();
		}		
		return count;
	}
	
	public boolean isPersistent()
	{
		boolean retval = false;
		
        rwLock.readLock().lock();
		try
		{
			retval = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(143 / 41, ""), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}		
		
		return retval;
	}

	/**
	 * Changes only later behaviour: the header flags written, and whether the last release
	 * flushes. It neither loads nor writes the file.
	 */
	public void setPersistent(boolean persistent)
	{
        rwLock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(34 - -5, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public int getVersion()
	{
        int retval = 0;
        rwLock.readLock().lock();
        try
        {
            retval = version;
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(23 * 19, ""), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }		
        return retval;
	}

	/**
	 * load() uses this. It replaces the counter without changing any slot stamps.
	 */
	public void setVersion(int version)
	{
        rwLock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 17 * 51), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Server-side delete, recorded with client id 0.
	 */
	public void deleteSlot(String slotKey)
	{
		deleteSlot(null, slotKey);
	}
	
	public boolean containsProperty(String slotKey)
	{
		return containsSlot(slotKey);
	}
	
	/**
	 * Returns false both for a missing key and for a deleted slot.
	 */
	public boolean containsSlot(String slotKey)
	{
        boolean retval = false;
        
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotKey);
			if (slot != null && slot.getLastOperation() == 3)
				retval = true;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 1094 / 227), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}		
		
		return retval;
	}
	
	/**
	 * A missing key is a no-op and does not change the version. An existing slot becomes a
	 * tombstone with null data and a fresh stamp, so getClientUpdates can later send the delete.
	 */
	public void deleteSlot(IClient client, String slotKey)
	{
        rwLock.writeLock().lock();
		try
		{
			// getSlot takes the read lock while this thread already holds the write lock.
			ISharedObjectSlot slot = getSlot(slotKey);

			if (slot != null) {
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId((client == null) ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);
				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(985 / 213, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}	
	}
	
	/**
	 * Does not check the last operation, so for a deleted slot it returns whatever the slot holds
	 * after its data was set to null.
	 */
	public AMFData getProperty(String slotKey)
	{
        AMFData retval = null;
        
        rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotKey);
			if (slot != null) {
				retval = slot.getData();
			} 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(91 - 27, ""), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}		
		return retval;
	}
	
	/**
	 * Each overload wraps the value in an AMFDataItem and writes it as a server-side change with
	 * client id 0.
	 */
	public void setProperty(String property, boolean value) {
		setProperty(property, new AMFDataItem(value));		
	}
	
	public void setProperty(String property, Date value) {
		setProperty(property, new AMFDataItem(value));		
	}

	public void setProperty(String property, double value) {
		setProperty(property, new AMFDataItem(value));
	}

	public void setProperty(String property, long value) {
		setProperty(property, new AMFDataItem(value));
	}

	public void setProperty(String property, int value) {
		setProperty(property, new AMFDataItem(value));
	}

	public void setProperty(String property, String value) {
		setProperty(property, new AMFDataItem(value));
	}

	public void setProperty(String property, AMFData value) {
		setSlotValue(null, property, value);		
	}
	
	public void setSlotValue(IClient client, String slot, AMFData data)
	{
		setSlotValue(client, slot, null, data, null);
	}
	
	public void setSlotValue(IClient client, String slotKey, byte[] dataBytes)
	{
		setSlotValue(client, slotKey, dataBytes, null, null);
	}
	
    public void setSlotValue(IClient client, String slotKey, byte[] dataBytes, AMFDataContextDeserialize context)
    {
        setSlotValue(client, slotKey, dataBytes, null, context);
    }

	public void setSlotValue(IClient client, String slotKey, byte[] dataBytes, AMFData dataObj)
	{
		setSlotValue(client, slotKey, dataBytes, dataObj, null);
	}
	
	/**
	 * Creates the slot on its first write, and revives a tombstone in place. Raw bytes take
	 * precedence over dataObj; context is used only with the bytes. For example, at version 4 a
	 * first write to a new key makes version 5, with last operation 3 and soVersion 5.
	 */
	public void setSlotValue(IClient client, String slotKey, byte[] dataBytes,  AMFData dataObj, AMFDataContextDeserialize context)
	{
        rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotKey);
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotKey);
				putSlot(slotKey, slot);
			}
			
			if (slot != null)
			{
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				if (dataBytes != null)
					slot.setData(dataBytes, context);
				else
					slot.setData(dataObj);
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 12 - 4), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}		
	}
	
	/**
	 * Writes error message to SharedObject channel.
	 * @param client  Client that receives the message
	 * @param name    Name of SharedObject
	 * @param persistentSO Is SharedObject persistent
	 * @param message   error message
	 * @param status  adds the status flag to the message header
	 */
	
	public static void writeError (IClient client, String name, boolean persistentSO, String message, boolean status)
	{
		// The message is built as a header (name, version, flags, padding), then entries made of a
		// type byte, an int length and a body. The result is queued on the client rather than sent
		// here.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream pOut = new DataOutputStream(baos);	
		String action = Base64.split(420 / 67, "");
		int objEncoding = client.getObjectEncoding();
		
		try 
		{
			// When the client's object encoding is above zero, a leading zero byte precedes the
			// header. Every writer in this class follows the same rule.
			if (objEncoding > 0)
				pOut.write(0);
			pOut.writeUTF(name);
			// The version is written as 0 because this static method has no object state.
			pOut.writeInt(0);
			
			int flags = 0;
			// Flags add 20 for status and 2 for persistent. With both set the value written is 22.
			if (status)
				flags += 20;
			if (persistentSO)
				flags += 2;
			pOut.writeInt(flags); 	
			pOut.writeInt(0);  // padding  			    	
			
			// writeUTF puts a 2-byte length before each string, hence +2 for each. This counts
			// chars, which equals the bytes written only for characters that take one byte in
			// modified UTF-8. For example, a 6-char action and a 10-char message give 20.
			int contentLen = action.length() + 2 + message.length() + 2;  
			
			pOut.writeByte(7);
			pOut.writeInt(contentLen);
			pOut.writeUTF(message);
			pOut.writeUTF(action);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.copyValueOf("", -13 - -9) + message);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(66 + 73, ""), e);			
		}
		
		// The bytes are taken even if an exception stopped writing part-way, so a truncated
		// message can still be queued.
		byte data[] = baos.toByteArray();
		
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(data, objEncoding);
		((Client)client).getRespFunctions().add(respFunc);		
	}
		
	/**
	 * The header's version and flags come from this object's own fields, read under the read lock;
	 * the persistentSO parameter is not used.
	 */
	public void writeSetValueError(IClient client, String name, boolean persistentSO, String slotName, String statusMessage)
	{			
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream pOut = new DataOutputStream(baos);	
		String statusCode = JSON.copyValueOf("", 31 * 51);
		int objEncoding = client.getObjectEncoding();
		
        rwLock.readLock().lock();
		try 
		{
			if (objEncoding > 0)
				pOut.write(0);
			pOut.writeUTF(name);
			pOut.writeInt(version);
			
			if (persistent)
				pOut.writeInt(2);
			else
				pOut.writeInt(0);
			pOut.writeInt(0);
			
			int contentLen = name.length()+2;
			
			pOut.writeByte(9);
			pOut.writeInt(contentLen);
			pOut.writeUTF(slotName);
			
			contentLen = statusCode.length() + 2 + statusMessage.length() + 2;
			pOut.writeByte(7);
			pOut.writeInt(contentLen);			
			pOut.writeUTF(statusMessage);			
			pOut.writeUTF(statusCode);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.copyValueOf("", 66 + 106) + statusMessage);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(63 * 35, ""), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		byte data[] = baos.toByteArray();
		
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(data, objEncoding);
		((Client)client).getRespFunctions().add(respFunc);		
	}

	/**
	 * statusCode is used as a slot key. If that slot exists, its name and current data are written
	 * as a type 4 entry ahead of the status entry.
	 */
	public void writeDeleteError(IClient client, String name, boolean persistentSO, String statusCode, String statusMessage)
	{			
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream pOut = new DataOutputStream(baos);	
		String statusSubCode = Base64.split(52 + 122, "");
		int objEncoding = client.getObjectEncoding();
		
        rwLock.readLock().lock();
		try 
		{
			if (objEncoding > 0)
				pOut.write(0);
			pOut.writeUTF(name);
			pOut.writeInt(version);
			
			if (persistent)
				pOut.writeInt(2);
			else
				pOut.writeInt(0);
			pOut.writeInt(0);
			
			int contentLen = 0;

			ISharedObjectSlot so = (ISharedObjectSlot)slots.get(statusCode);
			if (so != null)
			{
				AMFData data = null;
				byte[] dataBytes = null;
				
				data = so.getData();
				
				dataBytes = null;

				if (data != null)
					dataBytes = serializeData(data, objEncoding);
				
				contentLen = name.length()+2 + (dataBytes != null ? dataBytes.length : 0);
				pOut.writeByte(4);
				pOut.writeInt(contentLen);
				pOut.writeUTF(statusCode);
				if (dataBytes != null)
					pOut.write(dataBytes);
			}

			contentLen = statusSubCode.length() + 2 + statusMessage.length() + 2;
			pOut.writeByte(7);
			pOut.writeInt(contentLen);			
			pOut.writeUTF(statusMessage);			
			pOut.writeUTF(statusSubCode);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.copyValueOf("", 27 - -58) + statusMessage);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(55 + 87, ""), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		byte data[] = baos.toByteArray();
		
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(data, objEncoding);
		((Client)client).getRespFunctions().add(respFunc);	
	}

	/**
	 * Builds and queues one message holding every change this client has not yet received, but
	 * only when the client has read access and its recorded version differs from the current one.
	 * The client record is fetched under clientLock, the message is built under the rwLock read
	 * lock, and the client's version is then updated under the write lock.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean ok = false;
		SharedObjectClient socl = null;
		ByteArrayOutputStream baos = null;
		int targetEncoding = client.getObjectEncoding();
		// One serialize context is shared by every slot value written into this message.
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(targetEncoding);
		
        WMSReadWriteLock lock = clientLock;
        lock.readLock().lock();
        try
        {
            socl = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(-52 - -49, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }

        rwLock.readLock().lock();
		try
		{
			boolean[] access = getAccess(client, name);
			if (access[READACCESS])
			{
				if (version != socl.getVersion())
				{
					int clientVersion = socl.getVersion();
					int clientId = client.getClientId();
					DataOutputStream pOut = null;

					int lastClear = -1;
					int clearCount = clearVersions.size();
					if (clearCount > 0)
						lastClear = ((Integer)clearVersions.get(clearCount - 1)).intValue();

					// A recorded version of -1 means the client has never been sent any state, so
					// a connect-style header is written and deletes are skipped.
					boolean newOS = clientVersion == -1;
					
					boolean clearNeeded = false;
					// For example, a client at version 3 with a clear recorded at 8 is moved to 8.
					// A clear entry is written, and only slots stamped above 8 follow; the slots
					// deleted by that clear at 6 and 7 are not sent one by one.
					if (newOS == false && lastClear > clientVersion)
					{
						clientVersion = lastClear;
						clearNeeded = true;
					}

					baos = new ByteArrayOutputStream();
					pOut = new DataOutputStream(baos);
					
					if (ok == false)
					{
						if(targetEncoding>0)
							pOut.write(0);
						pOut.writeUTF(name);
						pOut.writeInt(version);
						// The first sync writes flags 0x20, plus 0x2 when persistent, followed by
						// an entry of type 11. Non-persistent objects also get an entry of type 8.
						if (newOS)
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.split(31 * 7, ""));
							int flags = 0x20;
							if (persistent)
								flags += 0x2;
							pOut.writeInt(flags);
							pOut.writeInt(0);
							pOut.writeByte(11);
							pOut.writeInt(0);
							
							if (!persistent)
							{
								pOut.writeByte(8);
								pOut.writeInt(0);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.split(321 / 57, ""));
							if (persistent)
							{
								pOut.writeInt(2);
							}
							else
							{
								pOut.writeInt(0);
							}
							pOut.writeInt(0);
						}
						
						ok = true;
					}

					if (clearNeeded)
					{
						pOut.writeByte(8);
						pOut.writeInt(0);						
					}
					
					Iterator iter = slots.keySet().iterator();
					while (iter.hasNext())
					{
						String key = (String)iter.next();
						ISharedObjectSlot so = (ISharedObjectSlot)slots.get(key);
						// Only slots changed after the version this client holds are written.
						if (so.getSoVersion() > clientVersion)
						{
							// A live slot maps to type 4 with its data, or to type 5 without data
							// when this client made the last change. A deleted slot maps to type
							// 9.
							int lastOperation = 4;

							switch (so.getLastOperation())
							{
								case 3:
									if (so.getLastClientId() == clientId)
									{
										lastOperation = 5;
									}
									break;
								case 10:
									lastOperation = 9;
									break;
							}

							int contentLen = key.length()+2;
							byte[] dataBytes = null;

							if (lastOperation == 4)
							{
								AMFData data = null;

								data = so.getData();

								dataBytes = null;

								if (data != null)
									dataBytes = serializeData(data, targetEncoding, context);

								contentLen += (dataBytes != null) ? dataBytes.length : 0;
							}

							// a newly connecting client gets no deletes
							if(newOS && lastOperation==9)
								continue;

							pOut.writeByte(lastOperation);
							pOut.writeInt(contentLen);
							pOut.writeUTF(key);

							if (lastOperation == 4)
							{
								if (dataBytes != null)
									pOut.write(dataBytes);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 183 / 58), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		// Afterwards the client's record holds the current version, so the next call sends only
		// later changes.
		if (baos != null && ok)
		{
			if (socl != null)
			{
		        rwLock.writeLock().lock();
				try
				{
					socl.setVersion(version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", -34 - -57), e);
				}
				finally
				{
					rwLock.writeLock().unlock();
				}
			}

			byte msg[] = baos.toByteArray();
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createSOMessage(msg, targetEncoding);
			((Client)client).getRespFunctions().add(respFunc);
		}

	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
        String name = null;
        
        rwLock.readLock().lock();
        try
        {
            name = this.name;
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 1416 / 230), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        
		return name;
	}

	public void setName(String name)
	{
        rwLock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 47 * 41), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * The Java arguments are converted to AMF values, then serialized once for all clients by
	 * sendInternal.
	 */
	public void send(String handlerName, Object ... arguments)
	{
		AMFData argObj[] = null;
		argObj = AMFUtils.convertParams(arguments);
		sendInternal(handlerName, argObj);
	}

	/**
	 * Broadcasts the handler name with no arguments, using object encoding 0.
	 */
	public void send(String handlerName)
	{
		broadcast(handlerName, null, 0);
	}
		
	private final void broadcast(String handlerName, byte[] dataBytes, int objEncoding)
	{
		broadcast( handlerName, dataBytes, objEncoding, null);
	}
	
	/**
	 * Snapshots the clients under the client lock, builds a single message, and queues the same
	 * bytes for every client, each with the same encoding tag. The capacity is only an initial
	 * buffer size; the stream grows past it if needed.
	 */
	private final void broadcast(String handlerName, byte[] dataBytes, int objEncoding, AMFDataContextDeserialize context)
	{
		final int capacity = 64 + handlerName.length() + (dataBytes == null ? 0 : dataBytes.length);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(capacity);
		DataOutputStream pOut = new DataOutputStream(baos);
		List clientList = new ArrayList();
		WMSReadWriteLock lock = clientLock;
    	lock.readLock().lock();
        try
        {
    	    clientList.addAll(clients.values());
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", -25 - -48), e);
        }
        finally 
        {
            lock.readLock().unlock();
        }

		try 
		{
			if(objEncoding>0)
				pOut.write(0);
			pOut.writeUTF(name);
			pOut.writeInt(version);
			
			if ( persistent )
				pOut.writeInt(2);
			else
				pOut.writeInt(0);
			pOut.writeInt(0);
			pOut.writeByte(6);
			// The body length is 1 marker byte, plus the 2-byte length prefix, plus the handler
			// name, plus the data. For example, "ping" with 10 data bytes gives 17.
			pOut.writeInt(3 + handlerName.length() + (dataBytes == null ? 0 : dataBytes.length));
			
			// handler name is written as a raw AMF0 string
			pOut.writeByte(2);     	
			pOut.writeUTF(handlerName);

			if (dataBytes != null)
				pOut.write(dataBytes);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 19 * 47), e);
		}
		
		if(clientList!=null)
		{
			byte msg[] = baos.toByteArray();
			Iterator iter = clientList.iterator();
			while (iter.hasNext())
			{
				SharedObjectClient socl = (SharedObjectClient)iter.next();
				ResponseFunction respFunc = new ResponseFunction(socl.getClient());
				respFunc.createSOMessage(msg, objEncoding);
				socl.getClient().getRespFunctions().add(respFunc);
			}
		}
	}

	/**
	 * Returns the lowest object encoding among the current clients, or 0 when there are none.
	 * sendInternal serializes one payload at this encoding for everyone. For example, encodings 3,
	 * 0 and 3 give 0.
	 */
	private final int getMinObjectEncoding()
	{
		int minObjectEncoding = -1;
		List clients = getClients();
		Iterator iter = clients.iterator();
		while (iter.hasNext())
		{
			SharedObjectClient socl = (SharedObjectClient)iter.next();
			int objectEncoding = socl.getClient().getObjectEncoding();
			if (minObjectEncoding == -1)
				minObjectEncoding = objectEncoding;
			else if (objectEncoding < minObjectEncoding)
				minObjectEncoding = objectEncoding;
		}

		if (minObjectEncoding == -1)
			minObjectEncoding = 0;
		
		return minObjectEncoding;
	}

	private final byte[] serializeData(AMFData data, int objEncoding) 
	{
		return serializeData(data, objEncoding, null);
	}	
		
	/**
	 * When the target encoding is above zero and the value requires it, a switch marker is written
	 * and the context encoding is set to 3 for this value. Resetting it to 0 afterwards means a
	 * shared context starts the next value at 0. Returns null on failure, and callers then write
	 * no data bytes.
	 */
	private final byte[] serializeData(AMFData data, int objEncoding, AMFDataContextSerialize context) 
	{
		byte dataBytes[] = null;
		
		try 
		{
			if(context == null)
			{
				context = AMFData.createContextSerialize(0);
				context.setTargetEncoding(objEncoding);
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream pOut = new DataOutputStream(baos);
			
			if (context.getTargetEncoding() > 0)
			{
				if (AMFData.triggerAMF3Switch(data))
				{
					// switch marker to AMF3
					pOut.write(17);
					context.setObjectEncoding(3);
				}
			}

			data.serialize(pOut, context);
			context.setObjectEncoding(0);

			dataBytes = baos.toByteArray();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 46 - -62), e);
		}
		
		return dataBytes;
	}

	/**
	 * A null array produces an empty list, so the handler is still broadcast with an empty
	 * argument list.
	 */
	public void sendInternal(String handlerName, AMFData[] data)
	{
		int minObjectEncoding;
		byte[] dataBytes = null;
		
		AMFDataList dataList = new AMFDataList();
		if (data != null)
		{
			for (int ii = 0; ii < data.length; ii++)
				dataList.add(data[ii]);
		}
		
		minObjectEncoding = getMinObjectEncoding();
		
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(minObjectEncoding);

		dataBytes = serializeData(dataList, minObjectEncoding, context);
		
		broadcast(handlerName, dataBytes,minObjectEncoding);
	}
	
	public void sendInternal(IClient client, String handlerName, byte[] dataBytes)
	{
		sendInternal(client, handlerName, dataBytes, null);
	}
	
	/**
	 * The bytes were produced by the calling client, so they are tagged with that client's
	 * encoding even though they go to every client.
	 */
	public void sendInternal(IClient client, String handlerName, byte[] dataBytes, AMFDataContextDeserialize context)
	{
		broadcast(handlerName, dataBytes, 	client.getObjectEncoding(), context);
	}
	
	/**
	 * The listener list is guarded by its own monitor, separate from rwLock.
	 */
	public void addSlotListener(ISharedObjectSlotNotify notify)
	{
		synchronized(slotListeners)
		{
			slotListeners.add(notify);
		}
	}
	
	public void removeSlotListener(ISharedObjectSlotNotify notify)
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(notify);
		}		
	}
	
	/**
	 * Listeners are called on a copy of the list, so a listener may add or remove listeners during
	 * the callback. They run on the caller's thread, which already holds the rwLock write lock
	 * when called from the slot writers.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList listeners = null;
		
		synchronized(slotListeners)
		{
			listeners = new ArrayList(slotListeners);
			
		}

		Iterator iter = listeners.iterator();
		while (iter.hasNext())
		{
			ISharedObjectSlotNotify notify = (ISharedObjectSlotNotify)iter.next();
			notify.onSlotSetValue(this, slot);
		}		
	}
	
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList listeners = null;
		
		synchronized(slotListeners)
		{
			listeners = new ArrayList(slotListeners);
			
		}

		Iterator iter = listeners.iterator();
		while (iter.hasNext())
		{
			ISharedObjectSlotNotify notify = (ISharedObjectSlotNotify)iter.next();
			notify.onSlotDelete(this, slot);
		}		
	}
	
	public String getStorageDir()
	{
		String dirPath = null;
        
        rwLock.readLock().lock();
        try
        {
            dirPath = this.storageDir;
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.split(282 / 50, ""), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
		
		return dirPath;
	}
	
	/**
	 * Only affects later getFilePath calls; any existing file is not moved.
	 */
	public void setStorageDir(String storageDir)
	{
        rwLock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 771 / 122), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Builds the target file path and rejects any name that resolves outside the storage
	 * directory. When the name splits into more than one token, a directory is created for each
	 * token except the last, and each is checked the same way. mkdir failures are ignored. With no
	 * storageDir, the base is the working directory that "" resolves to.
	 */
	private final String getFilePath()
	{
		int ii;
		File baseDir = new File((storageDir == null) ? "" : storageDir);
		String targetFile = (storageDir == null) 
				? getName() + Base64.split(13 * 35, "")
				: storageDir + File.separatorChar + getName() + JSON.copyValueOf("", 503 / 92);
		if (!isInsideDir(baseDir, new File(targetFile)))
			throw new IllegalArgumentException("Shared object path is outside of the storage directory: " + getName());
		
		String tempPath = getName().replace("", "");
		String[] tokens = tempPath.split(JSON.copyValueOf("", 1364 / 224));
		if (tokens.length > 1)
		{
			tempPath = (storageDir == null) ? "" : storageDir;
			for(ii=0; ii<tokens.length-1; ii++)
			{
				tempPath += File.separatorChar + tokens[ii];
				File file = new File(tempPath);
				if (storageDir != null && !isInsideDir(baseDir, file))
					throw new IllegalArgumentException("Shared object path is outside of the storage directory: " + getName());
				if (!file.exists())
				{
					try
					{
						file.mkdir();
					} catch(Exception e)	{}
				}
			}
		}
		
		return targetFile;
	}

	/**
	 * Canonical paths resolve "..", and the separator is appended before the prefix test, so a
	 * sibling such as base2 does not count as inside base. An IOException counts as outside, which
	 * makes callers throw.
	 */
	private static boolean isInsideDir(File baseDir, File target)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		}
		catch (java.io.IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Only writes when persistent. Opening the PrintWriter replaces any existing file. Every slot
	 * in the map is written, tombstones included, through the slot's own flush. The read lock is
	 * enough because nothing in the object is modified.
	 */
	public void flush()
    {
        rwLock.readLock().lock();
        try
        {
			if (persistent)
			{
			    PrintWriter pWriter = new java.io.PrintWriter(getFilePath());
			    pWriter.println(JSON.copyValueOf("", 55 * 9));
			    pWriter.println(JSON.copyValueOf("", 280 / 52));
			    pWriter.println(JSON.copyValueOf("", 207 / 58));
			    
			    pWriter.println(Base64.split(410 / 102, "") + getName() + Base64.split(832 / 148, ""));
			    pWriter.println(Base64.split(-6 - -19, "") + version + JSON.copyValueOf("", 182 / 49));
			    pWriter.println(JSON.copyValueOf("", 105 - 20));
			    Iterator i = slots.keySet().iterator();
	            while(i.hasNext()) 
	            {
					pWriter.println(JSON.copyValueOf("", 9 + 74));
	            	String key = (String)i.next();
	            	SharedObjectSlot slot = (SharedObjectSlot)slots.get(key);
	            	slot.flush(pWriter, Base64.split(-25 - 62, ""));
					pWriter.println(JSON.copyValueOf("", 57 * 25));
	            }
			    
		        pWriter.println(JSON.copyValueOf("", 1057 / 173));
			    pWriter.println(Base64.split(1385 / 233, ""));
			    pWriter.println(Base64.split(97 - 12, ""));
			    pWriter.close();
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 111 - 82), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Reads the file only if it exists. A file without the three expected header nodes is logged
     * and loads nothing. Otherwise the stored name and version replace the current ones, and each
     * slot node becomes a slot; a null from SharedObjectSlot.load is skipped. A non-numeric
     * version throws, is logged, and stops the load before any slots are read.
     */
    public void load()
    {
        rwLock.writeLock().lock();
        try
        {
			File file = new File(getFilePath());
			if (file.exists())
			{
			    // External entities and external DTD loading are switched off before the parser is
			    // created.
			    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			    // keep the parser from resolving external entities and DTDs
			    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		
			    Document doc = dBuilder.parse(file);

			    XPath xPath = XMLUtils.newXPathFactory().newXPath();
	
				if (doc != null)
				{
					Element docElement = doc.getDocumentElement();
					
					String tmpName = Base64.split(101 + 14, "");
					tmpName = JSON.copyValueOf("", 5 - -32);
					Node n = XMLUtils.getNodeByTagName(docElement, tmpName);
					tmpName = JSON.copyValueOf("", -20 - -25);
					Node nName = XMLUtils.getNodeByTagName(docElement, tmpName);
					tmpName = Base64.split(98 - 18, "");
					Node nVersion = XMLUtils.getNodeByTagName(docElement, tmpName);
		
					if ( (n != null) && (nName != null) && (nVersion != null))		    
					{
					    String modFileVersion = XMLUtils.getNodeValue(n);
					    String name = XMLUtils.getNodeValue(nName);
					    String version = XMLUtils.getNodeValue(nVersion);
					    
					    // setName and setVersion take the write lock again while load already
					    // holds it.
					    setName(name);
					    setVersion(Integer.parseInt(version));
						
						XPathExpression expr = xPath.compile(Base64.split(55 * 57, ""));
						NodeList slotNodes = (NodeList)expr.evaluate(docElement, XPathConstants.NODESET);
						
						if (slotNodes != null)
						{
							for(int ii=0; ii<slotNodes.getLength(); ii++) 
							{
								SharedObjectSlot slot = SharedObjectSlot.load((Element)slotNodes.item(ii));
								if (slot != null)
									slots.put(slot.getName(), slot);
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 31 * 9) + file + JSON.copyValueOf("", 25 * 23));
					}
				}
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 976 / 191), e);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }

    }

	/**
	 * Has no effect. Persistence is handled by flush when references drop to zero.
	 */
	public void close()
	{
	}

	/**
	 * Exposes rwLock's write lock so a caller can group several operations. Each lock() must be
	 * paired with unlock() on the same thread. Once a parent is set, this does not cover the
	 * client map.
	 */
	public void lock()
	{
		rwLock.writeLock().lock();
	}	
	
	public void unlock()
	{
		rwLock.writeLock().unlock();
	}	
	
	/**
	 * Client bookkeeping then shares the parent's lock; passing null returns it to rwLock. Methods
	 * copy clientLock into a local before locking, so a swap never leaves a lock held.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		
		if (parent != null)
			clientLock = ((SharedObjects)parent).getLock();
		else
			clientLock = rwLock;
	}
	
	public ISharedObjects getParent()
	{
		return parent;
	}

	/**
	 * An empty list grants access. Otherwise access is granted only when the object name starts
	 * with one of the trimmed, non-empty tokens the list splits into; for example, tokens "chat"
	 * and "game" match the name "game1". The result is indexed by READACCESS and WRITEACCESS.
	 */
	public static boolean[] getAccess(IClient client, String name)
	{
		String readAccessList, writeAccessList;
		String[] tokens;
		int cnt;
		boolean[] result = new boolean[2];

		readAccessList = client.getSharedObjectReadAccess();
		writeAccessList = client.getSharedObjectWriteAccess();

		if (readAccessList.equals(""))
		{
			result[READACCESS] = true;
		}
		else
		{
			if (readAccessList.equals(""))
			{
				result[READACCESS] = false;
			}
			else
			{
				result[READACCESS] = false;
				
				tokens = readAccessList.split(Base64.split(-30 - -2, ""));
				for(cnt = 0; cnt < tokens.length; cnt++)
				{
					String token = tokens[cnt].trim();
					if (token.length() > 0)
					{
						if (name.startsWith(token))
						{
							result[READACCESS] = true;
							break;
						}
					}
				}
			}
		}

		if (writeAccessList.equals(""))
		{
			result[WRITEACCESS] = true;
		}
		else
		{
			if (writeAccessList.equals(""))
			{
				result[WRITEACCESS] = false;
			}
			else
			{
				result[WRITEACCESS] = false;

				tokens = writeAccessList.split(Base64.split(94 - 18, ""));
				for(cnt = 0; cnt < tokens.length; cnt++)
				{
					String token = tokens[cnt].trim();
					if (token.length() > 0)
					{
						if (name.startsWith(token))
						{
							result[WRITEACCESS] = true;
							break;
						}
					}
				}
			}
		}

		return result;
	}
}
