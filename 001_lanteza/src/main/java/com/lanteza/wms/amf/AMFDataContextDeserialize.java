package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one parse: the current object encoding (0 = AMF0, 3 = AMF3), the reference tables
 * (objects, AMF3 strings and traits) and a header value read ahead for the object that comes next.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<Object> objects = new ArrayList<Object>();
	private List<String> strings = new ArrayList<String>();
	private List<Object[]> traits = new ArrayList<Object[]>();
	private boolean hasIntData = false;
	private int intData = 0;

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

	public void addObject(Object obj)
	{
		objects.add(obj);
	}

	public Object getObject(int index)
	{
		return (index >= 0 && index < objects.size()) ? objects.get(index) : null;
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		return (index >= 0 && index < strings.size()) ? strings.get(index) : null;
	}

	/**
	 * Traits of an AMF3 object: {class name, Boolean dynamic, String[] sealed member names}.
	 */
	public void addTraits(Object[] objTraits)
	{
		traits.add(objTraits);
	}

	public Object[] getTraits(int index)
	{
		return (index >= 0 && index < traits.size()) ? traits.get(index) : null;
	}

	public boolean isIntData()
	{
		return hasIntData;
	}

	public void setIntData(int intData)
	{
		this.intData = intData;
		this.hasIntData = true;
	}

	public int clearIntData()
	{
		hasIntData = false;
		return intData;
	}
}
