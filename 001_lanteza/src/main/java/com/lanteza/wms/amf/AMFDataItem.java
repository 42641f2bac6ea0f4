/*
 * Holds one scalar AMF value as a type code plus a Java object, and converts it between AMF0, AMF3
 * and Java types. readValue decodes the value that follows a type marker in the context's current
 * encoding. serializeAMF0 and serializeAMF3 choose the marker from the type, and the accessors
 * coerce the stored object into numbers, booleans or text. AMF3 dates and XML share the context's
 * object reference table with containers: they are registered after reading and looked up by
 * identity when written.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A simple AMF value: number (held as a Double), boolean, string, date, XML, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		this.type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		// A null string makes a null item, not a string item with no value; the Date constructor
		// does the same.
		this.type = (value == null) ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this.type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		// Integers are kept as Double, as are numbers read by readValue, so all numeric accessors
		// go through one path.
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		this.type = (value == null) ? DATA_TYPE_NULL : DATA_TYPE_DATE;
		this.value = value;
	}

	/**
	 * The item that the AMF0 bytes (type marker first) hold.
	 */
	public AMFDataItem(byte[] buf)
	{
		this(ByteBuffer.wrap(buf));
	}

	public AMFDataItem(ByteBuffer buf)
	{
		this.type = DATA_TYPE_NULL;
		// deserialize(ByteBuffer) parses with a new AMF0 context, so no reference or string table
		// from another parse is visible.
		deserialize(buf);
	}

	static AMFDataItem deserializeValue(int marker, ByteBuffer buf, AMFDataContextDeserialize c)
	{
		AMFDataItem item = new AMFDataItem();
		item.readValue(marker, buf, c);
		return item;
	}

	public void deserialize(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		// A leading AMF0 switch marker (17) puts the context in AMF3 and the value after it is
		// read as AMF3; this method does not switch the context back.
		if (c.isAMF0() && buf.hasRemaining() && buf.get(buf.position()) == 17)
		{
			buf.get();
			c.setObjectEncoding(3);
		}
		readValue(buf.get() & 0xff, buf, c);
	}

	private void readValue(int marker, ByteBuffer buf, AMFDataContextDeserialize c)
	{
		if (c.isAMF0())
		{
			switch (marker)
			{
			case 0:
				set(DATA_TYPE_NUMBER, Double.valueOf(buf.getDouble()));
				break;
			case 1:
				set(DATA_TYPE_BOOLEAN, Boolean.valueOf(buf.get() != 0));
				break;
			case 2:
				set(DATA_TYPE_STRING, readUTF8(buf, buf.getShort() & 0xffff));
				break;
			case 12:
				set(DATA_TYPE_STRING, readUTF8(buf, buf.getInt()));
				break;
			case 15:
				set(DATA_TYPE_XML, readUTF8(buf, buf.getInt()));
				break;
			case 11:
				set(DATA_TYPE_DATE, new Date((long)buf.getDouble()));
				buf.getShort();	// time zone, not used
				break;
			case 6:
				set(DATA_TYPE_UNDEFINED, null);
				break;
			// AMF0 null (5) and any marker not listed here give a null item.
			default:
				set(DATA_TYPE_NULL, null);
				break;
			}
			return;
		}
		switch (marker)
		{
		case 0:
			set(DATA_TYPE_UNDEFINED, null);
			break;
		case 2:
		case 3:
			set(DATA_TYPE_BOOLEAN, Boolean.valueOf(marker == 3));
			break;
		case 4:
			set(DATA_TYPE_NUMBER, Double.valueOf(AMF3Utils.deserializeSignedInt(buf)));
			break;
		case 5:
			set(DATA_TYPE_NUMBER, Double.valueOf(buf.getDouble()));
			break;
		case 6:
			set(DATA_TYPE_STRING, AMF3Utils.deserializeString(buf, c));
			break;
		case 7:
		case 8:
		case 11:
		{
			int header = AMF3Utils.deserializeInt(buf);
			if ((header & 0x01) == 0)
			{
				Object obj = c.getObject(header >> 1);
				if (obj instanceof AMFDataItem)
					set(((AMFDataItem)obj).type, ((AMFDataItem)obj).value);
				break;
			}
			if (marker == 8)
				set(DATA_TYPE_DATE, new Date((long)buf.getDouble()));
			else
				set(marker == 7 ? DATA_TYPE_XML : DATA_TYPE_AMF3_XML, readUTF8(buf, header >> 1));
			// Registered after the inline value is read, so later references in the same parse can
			// point to it.
			c.addObject(this);
			break;
		}
		default:
			set(DATA_TYPE_NULL, null);
			break;
		}
	}

	private void set(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	private static String readUTF8(ByteBuffer buf, int len)
	{
		byte[] bytes = new byte[len];
		buf.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void writeUTF8(DataOutputStream dos, String str, boolean longLength) throws IOException
	{
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		if (longLength)
			dos.writeInt(bytes.length);
		else
			dos.writeShort(bytes.length);
		dos.write(bytes);
	}

	public void serialize(DataOutputStream dos, AMFDataContextSerialize c)
	{
		try
		{
			if (c.isAMF0())
				serializeAMF0(dos);
			else
				serializeAMF3(dos, c);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize", e);
		}
	}

	private void serializeAMF0(DataOutputStream dos) throws IOException
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			dos.write(0);
			dos.writeDouble(doubleValue());
			break;
		case DATA_TYPE_BOOLEAN:
			dos.write(1);
			dos.write(booleanValue() ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
		{
			String str = (String)value;
			// A UTF-16 char is at most 3 UTF-8 bytes, so up to 21845 chars (3 × 21845 = 65535)
			// always fit the 16-bit length without encoding twice; longer strings are measured,
			// and only those over 65535 bytes go out with marker 12.
			boolean isLong = str.length() > 21845 && str.getBytes(StandardCharsets.UTF_8).length > 65535;
			dos.write(isLong ? 12 : 2);
			writeUTF8(dos, str, isLong);
			break;
		}
		case DATA_TYPE_XML:
		case DATA_TYPE_AMF3_XML:
			dos.write(15);
			// AMF0 has one XML marker, so both XML types go out as marker 15 with a 32-bit length.
			writeUTF8(dos, (String)value, true);
			break;
		case DATA_TYPE_DATE:
			dos.write(11);
			dos.writeDouble(((Date)value).getTime());
			// The time zone field is written as zero; readValue skips it.
			dos.writeShort(0);
			break;
		case DATA_TYPE_UNDEFINED:
			dos.write(6);
			break;
		default:
			dos.write(5);
			break;
		}
	}

	private void serializeAMF3(DataOutputStream dos, AMFDataContextSerialize c) throws IOException
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
		{
			double d = doubleValue();
			// Marker 4 is used only for whole values in the 29-bit range -268435456 to 268435455,
			// e.g. 5.0. Values such as 1.5, NaN, 2^28 and -0.0 (whose 1 / d is negative infinity)
			// go as double marker 5, so they are kept exactly.
			if (d == Math.rint(d) && d >= -0x10000000 && d <= 0x0fffffff && !(d == 0 && 1 / d < 0))
			{
				dos.write(4);
				AMF3Utils.serializeInt(dos, (int)d);
			}
			else
			{
				dos.write(5);
				dos.writeDouble(d);
			}
			break;
		}
		case DATA_TYPE_BOOLEAN:
			dos.write(booleanValue() ? 3 : 2);
			break;
		case DATA_TYPE_STRING:
			dos.write(6);
			c.writeString(dos, (String)value);
			break;
		case DATA_TYPE_XML:
		case DATA_TYPE_AMF3_XML:
		{
			byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
			dos.write(type == DATA_TYPE_XML ? 7 : 11);
			if (writeReference(dos, c))
				break;
			// The inline header is the byte length shifted left with the low bit set; 10 bytes
			// give 21.
			AMF3Utils.serializeInt(dos, (bytes.length << 1) | 0x01);
			dos.write(bytes);
			break;
		}
		case DATA_TYPE_DATE:
			dos.write(8);
			if (writeReference(dos, c))
				break;
			// Header 1 marks an inline date; its other bits carry nothing.
			AMF3Utils.serializeInt(dos, 0x01);
			dos.writeDouble(((Date)value).getTime());
			break;
		case DATA_TYPE_UNDEFINED:
			dos.write(0);
			break;
		default:
			dos.write(1);
			break;
		}
	}

	/**
	 * AMF3 dates and XML go in the object reference table, as the reader counts them: writes the
	 * reference when this item went out before.
	 */
	private boolean writeReference(DataOutputStream dos, AMFDataContextSerialize c) throws IOException
	{
		// Identity based: only the same instance is referenced, and two items holding equal dates
		// are each written in full.
		int ref = c.getObjectReference(this);
		if (ref >= 0)
			AMF3Utils.serializeInt(dos, ref << 1);
		return ref >= 0;
	}

	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		// An unparsable string, a null or any other value gives 0; a date gives its milliseconds.
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return 0;
	}

	public long longValue()
	{
		if (value instanceof String)
		{
			try
			{
				// Strings are parsed as long first, so large whole numbers keep every digit; "1.5"
				// fails here and falls back to doubleValue, giving 1.
				return Long.parseLong(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return (long)doubleValue();
	}

	public int intValue()
	{
		// The narrowing casts here and in shortValue and byteValue keep only the low bits of the
		// long, so out-of-range values wrap.
		return (int)longValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)longValue();
	}

	public byte byteValue()
	{
		return (byte)longValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return false;
	}

	public String toString()
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
		{
			double d = doubleValue();
			// Whole numbers under 1e15 print without a fraction, so 3.0 prints as "3"; others use
			// Double.toString, so 1e20 prints as "1.0E20".
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long)d);
			return Double.toString(d);
		}
		case DATA_TYPE_NULL:
			return "null";
		case DATA_TYPE_UNDEFINED:
			return "undefined";
		default:
			return String.valueOf(value);
		}
	}
}
