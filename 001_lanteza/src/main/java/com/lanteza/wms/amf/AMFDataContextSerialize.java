package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one serialization: the current object encoding (0 = AMF0, 3 = AMF3), the encoding a
 * switch goes to, and the AMF3 reference tables of objects and strings written so far.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	private Map<Object, Integer> objectRefs = new IdentityHashMap<Object, Integer>();
	private Map<String, Integer> stringRefs = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * Reference number of an object written before, else -1 (and the object is recorded, to be referenced from now on).
	 */
	public int getObjectReference(Object obj)
	{
		Integer ref = objectRefs.get(obj);
		if (ref != null)
			return ref.intValue();
		objectRefs.put(obj, Integer.valueOf(objectRefs.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 UTF-8-vr: a reference to an equal string written before, else the string (the empty string is never referenced).
	 */
	public void writeString(DataOutputStream dos, String str) throws IOException
	{
		if (str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(dos);
			return;
		}
		Integer ref = stringRefs.get(str);
		if (ref != null)
		{
			AMF3Utils.serializeInt(dos, ref.intValue() << 1);
			return;
		}
		stringRefs.put(str, Integer.valueOf(stringRefs.size()));
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		AMF3Utils.serializeInt(dos, (bytes.length << 1) | 0x01);
		dos.write(bytes);
	}
}
