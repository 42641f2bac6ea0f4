/*
 * Declares a named shared object made of named slots that hold AMFData values, along with its
 * connected clients, a version number, a storage directory with flush and load, and lock and
 * unlock calls. Values come in either already decoded or as raw bytes, optionally with a
 * deserialize context. Each object can point back to its ISharedObjects container through
 * setParent and getParent.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	public int size();
	public void clear();
	/**
	 * Each entry pairs a connected client with the object version last sent to that client, as
	 * SharedObjectClient keeps it.
	 */
	public List<SharedObjectClient> getClients();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public void acquire();
	public void release();
	public int getRefCount();
	public boolean isPersistent();
	public int getVersion();
	public void setVersion(int version);
	public void deleteSlot(String slotKey);
	public void deleteSlot(IClient client, String slotKey);
	public AMFData getProperty(String slotKey);
	public void setProperty(String property, boolean value);
	public void setProperty(String property, Date value);
	public void setProperty(String property, double value);
	public void setProperty(String property, long value);
	public void setProperty(String property, int value);
	public void setProperty(String property, String value);
	public void setProperty(String property, AMFData value);
	/**
	 * The overloads differ only in how the value arrives: decoded AMFData, raw bytes, raw bytes
	 * with a context, raw bytes with an already decoded object, or all three.
	 */
	public void setSlotValue(IClient client, String slot, AMFData data);
	public void setSlotValue(IClient client, String slotKey, byte[] dataBytes);
	public void setSlotValue(IClient client, String slotKey, byte[] dataBytes, AMFDataContextDeserialize context);
	public void setSlotValue(IClient client, String slotKey, byte[] dataBytes, AMFData dataObj);
	public void setSlotValue(IClient client, String slotKey, byte[] dataBytes, AMFData dataObj, AMFDataContextDeserialize context);
	public void writeSetValueError(IClient client, String name, boolean persistentSO, String slotName, String statusMessage);
	public void writeDeleteError(IClient client, String name, boolean persistentSO, String statusCode, String statusMessage);
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public String getName();
	public void setName(String name);
	/**
	 * The varargs form takes plain Java objects, while sendInternal takes AMFData values, or raw
	 * bytes for one client.
	 */
	public void send(String handlerName, Object ... arguments);
	public void send(String handlerName);
	public void sendInternal(String handlerName, AMFData[] data);
	public void sendInternal(IClient client, String handlerName, byte[] dataBytes);
	public void sendInternal(IClient client, String handlerName, byte[] dataBytes, AMFDataContextDeserialize context);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void flush();
	public void load();
	public void close();
	public void lock();
	public void unlock();
	public void setParent(ISharedObjects parent);
	public ISharedObjects getParent();
}
