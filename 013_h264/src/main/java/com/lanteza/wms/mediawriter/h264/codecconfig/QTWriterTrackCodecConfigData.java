package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Sample description of a data track: one sample entry of the same layout for each of its data types.
 */
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	private List<String> dataTypes = new ArrayList<String>();

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	@Override
	public boolean equals(Object value)
	{
		if (!(value instanceof QTWriterTrackCodecConfigData))
			return false;
		return dataTypes.equals(((QTWriterTrackCodecConfigData)value).dataTypes) && super.equals(value);
	}

	@Override
	public int hashCode()
	{
		return dataTypes.hashCode();
	}
}
