/*
 * Holds an ordered list of AMF values and moves it to and from both encodings. The constructor
 * that takes a buffer parses at once. deserialize takes the count from AMF0's 32-bit field or from
 * the AMF3 header. serialize writes either an AMF0 strict array or an AMF3 array whose associative
 * part is empty.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A dense AMF array (AMF0 strict array, AMF3 array without associative part).
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(buf, c);
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData data)
	{
		items.add(data);
	}

	public AMFData get(int index)
	{
		// An index out of range gives null instead of throwing; remove does the same.
		return (index >= 0 && index < items.size()) ? items.get(index) : null;
	}

	public AMFData remove(int index)
	{
		return (index >= 0 && index < items.size()) ? items.remove(index) : null;
	}

	public Object getValue()
	{
		return items;
	}

	public void deserialize(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		try
		{
			// Registered before its items are read, so a nested reference to this array gets the
			// index it would have in the reader's object table.
			c.addObject(this);
			int count;
			if (c.isAMF0())
				count = buf.getInt();
			else
			{
				// deserializeInnerObject may already have read the header to tell a reference from
				// an inline array, and left it in the context; e.g. header 7 gives a count of 3.
				int header = c.isIntData() ? c.clearIntData() : AMF3Utils.deserializeInt(buf);
				count = header >> 1;
				// associative part: skipped up to its empty key
				while (AMF3Utils.deserializeString(buf, c).length() > 0)
					AMFData.deserializeInnerObject(buf, c);
			}
			for (int i = 0; i < count && buf.hasRemaining(); i++)
			{
				AMFData data = AMFData.deserializeInnerObject(buf, c);
				// A null from an unknown marker becomes a null item, so later items keep their
				// positions.
				items.add(data == null ? new AMFDataItem() : data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: at " + buf.position(), e);
		}
	}

	public void serialize(DataOutputStream dos, AMFDataContextSerialize c)
	{
		try
		{
			if (c.isAMF0())
			{
				dos.write(10);
				dos.writeInt(items.size());
			}
			else
			{
				dos.write(9);
				int ref = c.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(dos, ref << 1);
					return;
				}
				// Three items give header (3 << 1) | 1 = 7, where the low bit marks an inline
				// array; the empty string written next ends the associative part.
				AMF3Utils.serializeInt(dos, (items.size() << 1) | 0x01);
				AMF3Utils.serializeZeroLengthString(dos);
			}
			for (AMFData data : items)
				data.serialize(dos, c);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize", e);
		}
	}

	public String toString()
	{
		return items.toString();
	}
}
