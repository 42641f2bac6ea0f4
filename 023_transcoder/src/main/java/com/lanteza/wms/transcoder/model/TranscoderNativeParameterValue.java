package com.lanteza.wms.transcoder.model;

// The value of one native encoder/decoder setting, as it is handed to and read back from the native
// transcoder. settingIndex names the setting; dataType says which value field holds it; settings with
// dataArrLength > 0 hold that many numbers.
public class TranscoderNativeParameterValue
{
	public static final int DATATYPE_UNKNOWN = 0;
	public static final int DATATYPE_INTEGER = 1;
	public static final int DATATYPE_DOUBLE = 2;
	public static final int DATATYPE_STRING = 3;
	public static final int DATATYPE_BOOLEAN = 4;

	public int settingIndex = -1;
	public int dataType = DATATYPE_UNKNOWN;
	public int dataArrLength = 0;
	public long[] longValues = null;
	public double[] doubleValues = null;
	public String stringValue = null;
}
