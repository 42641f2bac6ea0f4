/*
 * Holds an ordered sequence of AMFData values and converts it to and from bytes. deserialize reads
 * values back to back until the buffer is empty, and serialize writes each item in turn through a
 * shared context. The primitive add and set overloads wrap values in AMFDataItem, and the typed
 * getters unwrap them, returning 0, false or null when the index is past the end. Both directions
 * reset the context's object encoding to 0 after every item, so an encoding switch covers one item
 * only. Errors are logged rather than thrown, leaving a partly read or written result.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class AMFDataList extends AMFData
{
    /**
     * Raw list of AMFData elements; getValue returns this same list, so changes made through it
     * show up here.
     */
    private List items = new ArrayList();
    
	public AMFDataList()
	{
		// Type code 10 is what getType on this object reports; every constructor sets it before
		// any deserialize call.
		this.type = 10;
	}
	
	public AMFDataList(byte[] buf)
	{
		this.type = 10;
		deserialize(ByteBuffer.wrap(buf));
	}

	public AMFDataList(byte[] buf, int off, int len)
	{
		this.type = 10;
		deserialize(ByteBuffer.wrap(buf, off, len));
	}

	public AMFDataList(ByteBuffer buf)
	{
		this.type = 10;
		deserialize(buf);
	}

	public AMFDataList(ByteBuffer buf, AMFDataContextDeserialize context)
	{
		this.type = 10;
		deserialize(buf, context);
	}

	public AMFData remove(int i)
	{
		// Only the upper bound is checked: an index past the end yields null, while a negative
		// index still throws from the list.
		if (i < this.items.size())
		{
			return (AMFData)this.items.remove(i);
		}
		return null;
	}
	
	public int size()
	{
		return this.items.size();
	}

	public void add(AMFData data)
	{
		this.items.add(data);
	}

	public void add(String value) 
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(double value) 
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(int value) 
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		this.items.add(new AMFDataItem(value));
	}
	
	public void add(Date value) 
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(boolean value) 
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(int index, AMFData data)
	{
		this.items.add(index, data);
	}

	public void add(int index, String value) 
	{
		this.items.add(index, new AMFDataItem(value));
	}

	public void add(int index, double value) 
	{
		this.items.add(index, new AMFDataItem(value));
	}

	public void add(int index, int value) 
	{
		this.items.add(index, new AMFDataItem(value));
	}
	
	public void add(int index, long value)
	{
		this.items.add(index, new AMFDataItem(value));
	}

	public void add(int index, Date value) 
	{
		this.items.add(index, new AMFDataItem(value));
	}

	public void add(int index, boolean value) 
	{
		this.items.add(index, new AMFDataItem(value));
	}

	public void set(int index, AMFData data)
	{
		this.items.set(index, data);
	}

	public void set(int index, String value) 
	{
		this.items.set(index, new AMFDataItem(value));
	}

	public void set(int index, double value) 
	{
		this.items.set(index, new AMFDataItem(value));
	}

	public void set(int index, int value) 
	{
		this.items.set(index, new AMFDataItem(value));
	}
	
	public void set(int index, long value)
	{
		this.items.set(index, new AMFDataItem(value));
	}

	public void set(int index, Date value) 
	{
		this.items.set(index, new AMFDataItem(value));
	}

	public void set(int index, boolean value) 
	{
		this.items.set(index, new AMFDataItem(value));
	}

	public int getType(int index)
	{
		try
		{
			// An index at or past the end, or a null element, maps to -1 instead of an exception;
			// a negative index throws inside the try, is logged, and also gives -1.
			if (index >= this.items.size())
				return -1;
			AMFData item = (AMFData)this.items.get(index);
			return (item==null)?-1:item.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.split(461 / 99, ""),e);
		}
		return -1;
	}
	
	public AMFData get(int index)
	{
		try
		{
			// As in getType, an index past the end gives null, and a negative one is caught,
			// logged and gives null.
			if (index >= this.items.size())
				return null;
			return (AMFData)this.items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.split(123 - 16, ""),e);
		}
		return null;
	}
	
	public String getString(int index)
	{
		// The cast assumes a scalar item; an element of another AMFData subclass throws
		// ClassCastException here, because the cast sits outside get's try block.
		AMFDataItem item = (AMFDataItem)get(index);
		return (item!=null)?item.toString():null;
	}

	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		// A missing element reads as 0, so callers cannot tell it apart from a stored zero.
		return (item!=null)?item.intValue():0;
	}
	
	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (item!=null)?item.longValue():0;
	}
	
	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (item!=null)?item.doubleValue():0;
	}
	
	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (item!=null)?item.floatValue():0;
	}

	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (item!=null)?item.shortValue():0;
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (item!=null)?item.byteValue():0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (item!=null)?item.booleanValue():false;
	}

	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		// Only an item with type code 11 is returned as a date; any other scalar gives null
		// instead of being converted.
		if (item != null && item.getType() == 11)
			return (Date)item.getValue();
		return null;
	}
	
    public AMFDataObj getObject(int index)
	{
		// Cast without a type check: an element of another type throws ClassCastException, and a
		// missing one returns null.
		return (AMFDataObj)get(index);
	}
	
	public void deserialize(ByteBuffer buf)
	{
		this.deserialize(buf, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		try
		{
			// Reading runs until the buffer is exhausted, so the buffer's limit must end at the
			// last value; any trailing bytes are parsed as more items.
			while (buf.hasRemaining())
			{
				AMFData data = AMFData.deserializeInnerObject(buf, c);
				// A null result is logged and adds no element.
				if (data != null)
					items.add(data);	
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.copyValueOf("", 47 * 59));
				// Resetting to encoding 0 keeps a switch made while reading one value from
				// carrying over to the next.
				c.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.copyValueOf("", 215 / 62)+buf.position()+""+buf.limit()+JSON.copyValueOf("", 27 * 39),e);
			// The full byte dump is built and logged only when debug logging is enabled.
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.split(1267 / 242, "")+DebugUtils.formatBytes(buf.array())+Base64.split(28 + 35, ""));
		}
	}
	
	public void serialize(DataOutputStream dos)
	{
		this.serialize(dos, AMFData.createContextSerialize(0), null);
	}

	public void serialize(DataOutputStream dos, int objectEncoding)
	{
		this.serialize(dos, AMFData.createContextSerialize(objectEncoding), null);
	}

	public void serialize(DataOutputStream dos, AMFDataContextSerialize c)
	{
		this.serialize(dos, c, null);
	}

	public void serialize(DataOutputStream dos, AMFDataContextSerialize c, byte[] leadingBytes)
	{
		try
		{
			// Leading bytes, if given, are written unchanged before any item.
			if (leadingBytes != null)
				dos.write(leadingBytes);
			
	    	int encoding = c.getTargetEncoding();

			ListIterator i = items.listIterator();
			while (i.hasNext())
			{
				AMFData data = (AMFData)i.next();
		    	// For example, with a target encoding of 3 and a current encoding of 0, an item
		    	// that triggerAMF3Switch accepts is preceded by the marker and written with
		    	// encoding 3. Items it rejects stay at the current encoding.
		    	if (c.getObjectEncoding() < encoding && triggerAMF3Switch(data))
		    	{
		    		// switch-to-AMF3 marker
		    		dos.write(17);
		    		c.setObjectEncoding(encoding);
		    	}

		    	data.serialize(dos, c);
		    	// Because of this reset, every item that needs the higher encoding gets its own
		    	// marker.
		    	c.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.copyValueOf("", 23 * 17),e);
		}
	}
	
	public byte[] serialize()
	{
		return this.serialize(AMFData.createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return this.serialize(AMFData.createContextSerialize(objectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize c)
	{
		return this.serialize(c, null);
	}
	
	public byte[] serialize(AMFDataContextSerialize c, byte[] leadingBytes)
	{
		// Builds the bytes in memory; because the stream overload logs instead of throwing, a
		// failure returns whatever was written before it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		this.serialize(dos, c, leadingBytes);
		return bytes.toByteArray();
	}

	public Object getValue()
	{
		return items;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.copyValueOf("", 55 * 7));
		int count = 0;
		ListIterator i = items.listIterator();
		while (i.hasNext())
		{
			AMFData data = (AMFData)i.next();
			// Items with type code 3 get a different separator between index and text than other
			// items.
			if (data.getType() == 3)
				sb.append(""+count+Base64.split(307 / 90, "")+data.toString()+"\n");
			else
				sb.append(""+count+Base64.split(55 - -50, "")+data.toString()+"\n");
			count++;
		}
		return sb.toString();
	}
}
