/*
 * Round-trips an add-manifest-entries holder with no origin context through serialize and
 * deserialize. It checks that type and sequence come back and the context stays absent.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DvrRepeaterHolderTest
{
	@Test
	public void addEntriesWithNoOriginContextSerializeAndReadBack()
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 7, "s", null, null);

		DvrRepeaterHolderSerialized serialized = holder.serialize(null, null, null);
		assertNotNull(serialized.getHeader());

		// Reads from offset 0 over the header length the serialized form reports.
		DvrRepeaterHolder read = DvrRepeaterHolder.deserialize(serialized.getHeader(), 0, serialized.getHlen(), null, null);
		assertEquals(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, read.getRepeaterType());
		assertEquals(7, read.getSequence());
		assertNull(read.getOriginRepeaterContext());
	}
}
