package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * An AMF value. Types are the AMF0 type markers; AMF3 values are read into the same types.
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_AMF3_XML = 34;
	public static final int DATA_TYPE_AMF3_BYTEARRAY = 35;

	public static final int TYPE_NUMBER = DATA_TYPE_NUMBER;
	public static final int TYPE_BOOLEAN = DATA_TYPE_BOOLEAN;
	public static final int TYPE_STRING = DATA_TYPE_STRING;
	public static final int TYPE_NULL = DATA_TYPE_NULL;
	public static final int TYPE_DATE = DATA_TYPE_DATE;

	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void deserialize(ByteBuffer buf, AMFDataContextDeserialize c);

	public abstract void serialize(DataOutputStream dos, AMFDataContextSerialize c);

	public void deserialize(ByteBuffer buf)
	{
		deserialize(buf, createContextDeserialize());
	}

	public void serialize(DataOutputStream dos)
	{
		serialize(dos, createContextSerialize(0));
	}

	public byte[] serialize()
	{
		return serialize(0);
	}

	public byte[] serialize(int objectEncoding)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bytes), createContextSerialize(objectEncoding));
		return bytes.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True when the value is an object or array, which goes in AMF3 once the target encoding is AMF3.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		switch (data.getType())
		{
		case DATA_TYPE_OBJECT:
		case DATA_TYPE_MIXED_ARRAY:
		case DATA_TYPE_ARRAY:
		case DATA_TYPE_AMF3_XML:
		case DATA_TYPE_AMF3_BYTEARRAY:
			return true;
		}
		return false;
	}

	/**
	 * Reads the next value (its type marker first) in the context's encoding; an AMF0 switch marker (17)
	 * reads the value after it in AMF3. Returns null at the end of the data or on a marker it does not know.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		if (!buf.hasRemaining())
			return null;
		int marker = buf.get() & 0xff;
		if (c.isAMF0())
		{
			switch (marker)
			{
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:
			case 11:
			case 12:
			case 15:
				return AMFDataItem.deserializeValue(marker, buf, c);
			case 3:
				return new AMFDataObj(buf, c);
			case 7:
			{
				Object obj = c.getObject(buf.getShort() & 0xffff);
				return (obj instanceof AMFData) ? (AMFData)obj : new AMFDataItem();
			}
			case 8:
				return new AMFDataMixedArray(buf, c);
			case 10:
				return new AMFDataArray(buf, c);
			case 16:
			{
				int len = buf.getShort() & 0xffff;
				buf.position(buf.position() + len);	// class name
				return new AMFDataObj(buf, c);
			}
			case 17:
			{
				// the switch holds for the one value that follows: AMF0 goes on after it
				c.setObjectEncoding(3);
				AMFData data = deserializeInnerObject(buf, c);
				c.setObjectEncoding(0);
				return data;
			}
			}
		}
		else
		{
			switch (marker)
			{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 11:
				return AMFDataItem.deserializeValue(marker, buf, c);
			case 9:
			case 10:
			case 12:
			{
				int header = AMF3Utils.deserializeInt(buf);
				if ((header & 0x01) == 0)
				{
					Object obj = c.getObject(header >> 1);
					return (obj instanceof AMFData) ? (AMFData)obj : new AMFDataItem();
				}
				c.setIntData(header);
				if (marker == 10)
					return new AMFDataObj(buf, c);
				if (marker == 12)
					return new AMFDataByteArray(buf, c);
				// a dense array has no associative part: its first key is the empty string
				if (buf.hasRemaining() && buf.get(buf.position()) == 0x01)
					return new AMFDataArray(buf, c);
				return new AMFDataMixedArray(buf, c);
			}
			}
		}
		WMSLoggerFactory.getLogger(AMFData.class).warn("AMFData.deserializeInnerObject: unknown type marker " + marker + " at " + (buf.position() - 1));
		return null;
	}
}
