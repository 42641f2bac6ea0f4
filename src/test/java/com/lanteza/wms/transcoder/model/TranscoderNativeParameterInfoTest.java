package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

public class TranscoderNativeParameterInfoTest
{
	@Test
	public void parameterTablesLoadAndUnknownSettingsAreLeftOut()
	{
		// loading the tables must not fail on a type entry without an array length
		assertNull(TranscoderNativeParameterInfo.resolveVideoEncodeParameters(Collections.singletonMap("noSuchSetting", "1"), 0, 0));
		assertNull(TranscoderNativeParameterInfo.resolveAudioEncodeParameters(Collections.singletonMap("noSuchSetting", "1"), 0, 0));
	}
}
