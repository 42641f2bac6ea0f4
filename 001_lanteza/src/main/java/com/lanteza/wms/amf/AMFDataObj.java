/*
 * Keeps named AMF values in a map, with a separate key list giving their order, and reads and
 * writes them as AMF0 or AMF3 objects. put and remove keep the map and the list in step. The typed
 * getters read through getItem and coerce with AMFDataItem's accessors. deserialize registers the
 * object in the context before its members so that nested references resolve, and serialize walks
 * the key list so members go out in insertion order.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members kept in the order they were put.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		this.type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(buf, c);
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public String getKey(int index)
	{
		return (index >= 0 && index < order.size()) ? order.get(index) : null;
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	public AMFData remove(String name)
	{
		// The key leaves the order list too; removing an absent key changes nothing.
		order.remove(name);
		return members.remove(name);
	}

	public void put(String name, AMFData data)
	{
		// Replacing a key keeps the position it was first put at.
		if (!members.containsKey(name))
			order.add(name);
		members.put(name, data);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, double value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	private AMFDataItem getItem(String name)
	{
		AMFData data = members.get(name);
		return (data instanceof AMFDataItem) ? (AMFDataItem)data : null;
	}

	public String getString(String name)
	{
		AMFDataItem item = getItem(name);
		// A missing member, a non-item or an item with a null value gives null; numbers come back
		// through toString, so 3.0 reads as "3".
		return (item == null || item.getValue() == null) ? null : item.toString();
	}

	public int getInt(String name)
	{
		AMFDataItem item = getItem(name);
		// A missing or non-item member gives 0 here and in getLong and getDouble; getBoolean gives
		// false.
		return item == null ? 0 : item.intValue();
	}

	public long getLong(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.longValue();
	}

	public double getDouble(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.doubleValue();
	}

	public boolean getBoolean(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? false : item.booleanValue();
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = members.get(name);
		return (data instanceof AMFDataObj) ? (AMFDataObj)data : null;
	}

	public AMFDataArray getArray(String name)
	{
		AMFData data = members.get(name);
		return (data instanceof AMFDataArray) ? (AMFDataArray)data : null;
	}

	public Object getValue()
	{
		return members;
	}

	/**
	 * True, with the marker read, when the next byte is the AMF0 object end marker (9).
	 */
	protected boolean isObjEnd(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		if (buf.hasRemaining() && buf.get(buf.position()) == 9)
		{
			buf.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		try
		{
			c.addObject(this);
			if (c.isAMF0())
			{
				// Three bytes is the smallest member or end: a 16-bit key length plus one marker
				// byte.
				while (buf.remaining() >= 3)
				{
					int len = buf.getShort() & 0xffff;
					// An empty key followed by marker 9 ends the object; an empty key followed by
					// any other byte is read as a member named "".
					if (len == 0 && isObjEnd(buf, c))
						break;
					byte[] rawKey = new byte[len];
					buf.get(rawKey);
					String key = new String(rawKey, StandardCharsets.UTF_8);
					AMFData data = AMFData.deserializeInnerObject(buf, c);
					// An unknown marker or the end of the data stops reading, and the members read
					// so far are kept.
					if (data == null)
						break;
					put(key, data);
				}
				return;
			}

			// Header bits are 0x01 inline (tested by deserializeInnerObject before it leaves the
			// header in the context), 0x02 inline traits, 0x08 dynamic, and header >> 4 the sealed
			// member count; with 0x02 clear, header >> 2 indexes the traits table.
			int header = c.isIntData() ? c.clearIntData() : AMF3Utils.deserializeInt(buf);
			Object[] traits;
			if ((header & 0x02) == 0)
				traits = c.getTraits(header >> 2);
			else
			{
				String className = AMF3Utils.deserializeString(buf, c);
				boolean dynamic = (header & 0x08) != 0;
				String[] sealed = new String[header >> 4];
				for (int i = 0; i < sealed.length; i++)
					sealed[i] = AMF3Utils.deserializeString(buf, c);
				traits = new Object[]{className, Boolean.valueOf(dynamic), sealed};
				c.addTraits(traits);
			}
			// An unknown traits reference leaves the object empty but registered.
			if (traits == null)
				return;
			// Sealed values come in trait order with no names on the wire; dynamic members follow
			// as name-value pairs up to an empty name.
			for (String key : (String[])traits[2])
				put(key, AMF3Data(buf, c));
			if (((Boolean)traits[1]).booleanValue())
			{
				while (true)
				{
					String key = AMF3Utils.deserializeString(buf, c);
					if (key.length() == 0)
						break;
					put(key, AMF3Data(buf, c));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: at " + buf.position(), e);
		}
	}

	private static AMFData AMF3Data(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		AMFData data = AMFData.deserializeInnerObject(buf, c);
		// A null item stands in for an unknown value, so the key is kept and no member read from
		// the wire is null.
		return data == null ? new AMFDataItem() : data;
	}

	public void serialize(DataOutputStream dos, AMFDataContextSerialize c)
	{
		try
		{
			if (c.isAMF0())
			{
				dos.write(3);
				for (String key : order)
				{
					byte[] rawKey = key.getBytes(StandardCharsets.UTF_8);
					dos.writeShort(rawKey.length);
					dos.write(rawKey);
					members.get(key).serialize(dos, c);
				}
				// An empty key followed by marker 9 ends the AMF0 object.
				dos.writeShort(0);
				dos.write(9);
				return;
			}

			dos.write(10);
			int ref = c.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(dos, ref << 1);
				return;
			}
			// inline object with inline traits: anonymous, dynamic, no sealed members
			AMF3Utils.serializeInt(dos, 0x0b);
			AMF3Utils.serializeZeroLengthString(dos);
			for (String key : order)
			{
				// An empty key is skipped because an empty name ends the dynamic members when read
				// back.
				if (key.length() == 0)
					continue;
				c.writeString(dos, key);
				members.get(key).serialize(dos, c);
			}
			// The empty name ends the dynamic members.
			AMF3Utils.serializeZeroLengthString(dos);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize", e);
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		int count = 0;
		for (String key : order)
		{
			if (count++ > 0)
				sb.append(", ");
			sb.append(key).append(": ").append(members.get(key));
		}
		sb.append("}");
		return sb.toString();
	}
}
