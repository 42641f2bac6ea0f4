package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FrameBaseTest
{
	@Test
	public void aFrameBodyEndsAtItsSizeAndNotInTheNextFrame()
	{
		// two text frames back to back, the first one's text without a terminator
		byte[] b = {'T', 'I', 'T', '2', 0, 0, 0, 3, 0, 0, 3, 'a', 'b',
			'T', 'P', 'E', '1', 0, 0, 0, 2, 0, 0, 3, 'c'};
		ID3DeserializeFrameResult r = ID3V2FrameBase.deserializeFrame(b, 0, b.length);
		assertEquals(13, r.len);
		assertEquals("ab", ((ID3V2FrameTextInformation)r.frame).getValue());
	}
}
