package com.lanteza.wms.dvr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IndexRangeTest
{
	@Test
	public void intersectionOfDisjointRangesIsEmpty()
	{
		IndexRange range = IndexRange.intersection(new IndexRange(0, 3), new IndexRange(5, 8));
		assertTrue(range.isEmpty());
		assertFalse(range.isInRange(5));
	}
}
