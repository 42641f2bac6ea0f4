/*
 * Round-trips a start holder with no origin context through serialize and deserialize, checking
 * type, sequence, audio codec and the absent context.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MPEGDashRepeaterHolderTest
{
	@Test
	public void startWithNoOriginContextSerializesAndReadsBack()
	{
		// By the reads below, 7 is the sequence and 4 the audio codec; this constructor yields a
		// start message.
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder(7, 3, 1, 2, 4, 100, null, null);

		MPEGDashRepeaterHolderSerialized serialized = holder.serialize();
		assertNotNull(serialized.getHeader());

		MPEGDashRepeaterHolder read = MPEGDashRepeaterHolder.deserialize(serialized.getHeader(), 0, serialized.getHlen());
		assertEquals(MPEGDashRepeaterHolder.REPEATER_START, read.getRepeaterType());
		assertEquals(7, read.getSequence());
		assertEquals(4, read.getAudioCodec());
		assertNull(read.getOriginRepeaterContext());
	}
}
