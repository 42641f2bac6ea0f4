package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TranscoderNativeParameterHolderTest
{
	private static TranscoderNativeParameterHolder holder(int dataType, int dataArrLength)
	{
		TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
		holder.variableName = "v";
		holder.groupName = "g";
		holder.settingIndex = 30004;
		holder.dataType = dataType;
		holder.dataArrLength = dataArrLength;
		return holder;
	}

	@Test
	public void templateTextBecomesTheNativeValue()
	{
		TranscoderNativeParameterValue value = holder(TranscoderNativeParameterValue.DATATYPE_INTEGER, 0).toParamValue(" 0x10 ");
		assertEquals(30004, value.settingIndex);
		assertArrayEquals(new long[] {16}, value.longValues);

		value = holder(TranscoderNativeParameterValue.DATATYPE_DOUBLE, 2).toParamValue("1.5, 2");
		assertArrayEquals(new double[] {1.5, 2.0}, value.doubleValues, 0);

		assertArrayEquals(new long[] {1}, holder(TranscoderNativeParameterValue.DATATYPE_BOOLEAN, 0).toParamValue("TRUE").longValues);
		assertEquals("a b", holder(TranscoderNativeParameterValue.DATATYPE_STRING, 0).toParamValue(" a b ").stringValue);
	}

	@Test
	public void textThatIsNoValueOfTheSettingGivesNone()
	{
		assertNull(holder(TranscoderNativeParameterValue.DATATYPE_INTEGER, 0).toParamValue("fast"));
		assertNull(holder(TranscoderNativeParameterValue.DATATYPE_INTEGER, 3).toParamValue("1,2"));
		assertNull(holder(TranscoderNativeParameterValue.DATATYPE_BOOLEAN, 0).toParamValue("yes"));
		assertNull(holder(TranscoderNativeParameterValue.DATATYPE_UNKNOWN, 0).toParamValue("1"));
	}

	@Test
	public void valueToStringShowsWhatTheNativeSideHolds()
	{
		TranscoderNativeParameterHolder holder = holder(TranscoderNativeParameterValue.DATATYPE_BOOLEAN, 2);
		holder.longValues = new long[] {1, 0};
		assertEquals("true,false", holder.valueToString());
		assertEquals("boolean[2]", holder.dataTypeToString());
	}
}
