/*
 * Declares one named slot of a shared object: its AMFData value, set either decoded or from raw
 * bytes with an optional deserialize context, two int versions (one for the slot and one for the
 * whole object), and the last operation and client id.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public void init(String _name, AMFData _data, int _version);
	public AMFData getData();
	public void setData(byte[] value);
	public void setData(byte[] value, AMFDataContextDeserialize context);
	public void setData(AMFData _data);
	public String getName();
	public void setName(String name);
	public int getSlotVersion();
	public void setSlotVersion(int slotVersion);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion);
	public int getLastOperation();
	public void setLastOperation(int lastOperation);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
}
