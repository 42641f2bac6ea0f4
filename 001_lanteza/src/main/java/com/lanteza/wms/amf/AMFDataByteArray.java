/*
 * Holds raw bytes read from an AMF3 ByteArray. It writes them back as an AMF3 ByteArray, or in
 * AMF0 as a long string with marker 12 and a 32-bit length.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An AMF3 ByteArray. In AMF0 it has no form of its own: its bytes go out as a long string.
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] bytes = new byte[0];

	public AMFDataByteArray(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		this.type = DATA_TYPE_AMF3_BYTEARRAY;
		deserialize(buf, c);
	}

	public Object getValue()
	{
		return bytes;
	}

	public void deserialize(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		// The header's low bit is the inline flag and the length is header >> 1, so header 9 reads
		// 4 bytes; the header comes from the context when deserializeInnerObject has already read
		// it.
		int header = c.isIntData() ? c.clearIntData() : AMF3Utils.deserializeInt(buf);
		bytes = new byte[header >> 1];
		buf.get(bytes);
		c.addObject(this);
	}

	public void serialize(DataOutputStream dos, AMFDataContextSerialize c)
	{
		try
		{
			if (c.isAMF0())
			{
				dos.write(12);
				dos.writeInt(bytes.length);
				dos.write(bytes);
				return;
			}
			dos.write(12);
			// The first write records this instance, so later writes of it in the same context
			// send only its reference.
			int ref = c.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(dos, ref << 1);
				return;
			}
			AMF3Utils.serializeInt(dos, (bytes.length << 1) | 0x01);
			dos.write(bytes);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize", e);
		}
	}
}
